package com.syviro

// Player events
sealed class PlayerEvent(val id: Int) {
    // Start/re-start channel
    class Start(id: Int) : PlayerEvent(id)

    // Stop channel
    class Stop(id: Int) : PlayerEvent(id)
}
