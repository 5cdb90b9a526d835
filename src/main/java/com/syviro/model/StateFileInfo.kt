/*
 * Pairs a list of playable channels with a Long value, created.
 */
package com.syviro.model

data class StateFileInfo(
    val created: Long,
    val channels: List<PlayableChannel>
)
