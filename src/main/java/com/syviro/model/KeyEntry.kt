package com.syviro.model

import kotlinx.serialization.Serializable

// A channel's decryption key, in hex
@Serializable
data class KeyEntry(
    val key: String
)
