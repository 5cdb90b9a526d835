/*
 * A kotlinx-serializable channel record; url is the only mutable field, and lang defaults to "ru".
 */
package com.syviro.model

import kotlinx.serialization.Serializable

@Serializable
data class PlayableChannel(
    val id: Int,
    val name: String,
    var url: String,
    val lang: String = "ru",
    val vIndex: Int? = null,
    val provider: ProviderEntry,
    val keys: List<KeyEntry>
)
