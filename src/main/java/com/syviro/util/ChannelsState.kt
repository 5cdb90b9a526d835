/*
 * Stores the ids of active channels in shutdown.state as a semicolon-joined list. On load, it
 * replays each id through EventBus as a PlayerEvent.Start event.
 */
package com.syviro.util

import com.syviro.PlayerEvent
import com.syviro.bus.EventBus
import java.io.File
import kotlinx.coroutines.delay

class ChannelsState {
    /**
     * A relative path, so it resolves against the process working directory.
     */
    private val stateFile = File("shutdown.state")

    // Restarts the channels saved at shutdown, waiting after each start
    suspend fun loadState(delay: Long) {
        if (stateFile.exists()) {
            val stateStr = stateFile.readBytes().toString(Charsets.UTF_8)
            if (stateStr.isNotEmpty()) {
                // Each piece must be an integer, so "3;7" gives [3, 7]; any other piece makes
                // toInt throw.
                val ids = stateStr.split(";").map { it.toInt() }
                for (id in ids){
                    EventBus.emitEvent(PlayerEvent.Start(id = id))
                    delay(delay)
                }
            }
        }
    }

    /**
     * Returns the active channel count. When the count is zero, nothing is written, so any earlier
     * file stays as it was.
     */
    fun saveState(): Int {
        val ids = EventBus.activeChannelsIds
        val size = ids.size
        if (size > 0) {
            println("Saving state")
            stateFile.writeBytes(ids.joinToString(";").toByteArray())
        }

        return size
    }
}
