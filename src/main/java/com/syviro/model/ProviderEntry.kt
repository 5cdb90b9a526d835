package com.syviro.model

import kotlinx.serialization.Serializable

@Serializable
data class ProviderEntry(
    val id: Int,
    val name: String,
    val format: String // "MPEG-TS" or "HLS"
)
