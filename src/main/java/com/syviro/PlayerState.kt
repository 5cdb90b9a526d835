/*
 * Models a player's lifecycle as a closed set of serializable states, each tagged with an integer
 * id.
 */
package com.syviro

import kotlinx.serialization.Serializable

@Serializable
sealed class PlayerState(val name: String) {
    @Serializable
    class Offline(val id: Int) : PlayerState("Offline")
    @Serializable
    class Online(val id: Int, val status: FfmpegStatus) : PlayerState("Online")
    @Serializable
    data class Buffering(val id: Int, val status: FfmpegStatus) : PlayerState("Buffering")
    @Serializable
    class Initialize(val id: Int) : PlayerState("Initialize")
    @Serializable
    data class Error(val id: Int, val message: String) : PlayerState("Error")
}
