/*
 * Pairs a list of playable channels with a Boolean flag, hasMore.
 */
package com.syviro.model

data class PagedChannelModel(
    val channels: List<PlayableChannel>,
    val hasMore: Boolean
)
