/*
 * Keeps one process-wide bus for player events and per-channel player states. Callers emit
 * PlayerEvent values, and a collector started at initialization handles them in order by asking
 * ChannelsStore to play or stop a channel. States live in statesMap, and each change re-emits that
 * same map to states subscribers.
 */
package com.syviro.bus

import com.syviro.PlayerEvent
import com.syviro.PlayerState
import com.syviro.pool.ChannelsStore
import com.syviro.showError
import com.syviro.showInfo
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

object EventBus {

    /**
     * With this capacity, emit practically never suspends on a slow collector.
     */
    private val _events = MutableSharedFlow<PlayerEvent>(extraBufferCapacity = Int.MAX_VALUE)
    val events: SharedFlow<PlayerEvent> = _events.asSharedFlow()

    /**
     * Each emission is the live map itself, not a copy. The one buffered slot lets emitState
     * return before a slow subscriber reads.
     */
    private val _states = MutableSharedFlow<ConcurrentHashMap<Int, PlayerState>>(extraBufferCapacity = 1)
    val states: SharedFlow<ConcurrentHashMap<Int, PlayerState>> = _states.asSharedFlow()

    private val channelsStore = ChannelsStore()

    val statesMap = ConcurrentHashMap<Int, PlayerState>()
    /**
     * Live key view: a channel counts as active while it has any state, including Error.
     */
    val activeChannelsIds: Set<Int> = statesMap.keys

    private suspend fun stop(id: Int) {
        statesMap.remove(id)
        channelsStore.stopPlayer(id)
    }

    fun isChannelOnline(channelId: Int) = statesMap[channelId] is PlayerState.Online

    suspend fun getOutput(channelId: Int) = channelsStore.getOutput(channelId)

    suspend fun getInfo(channelId: Int) = channelsStore.getInfo(channelId)


    suspend fun emitEvent(event: PlayerEvent) {
        _events.emit(event)
        logger.info("Emitting event = $event")
    }

    suspend fun emitState(channelId: Int, state: PlayerState) {
        statesMap[channelId] = state
        _states.emit(statesMap)
    }

    private val logger = LoggerFactory.getLogger(this::class.java.name)

    init {
        // Handles player events for the lifetime of the process
        CoroutineScope(Dispatchers.Unconfined).launch {
            logger.showInfo("HANDLE EVENT", null)
            events.collect { event ->
                when (event) {
                    is PlayerEvent.Stop -> {
                        stop(id = event.id)
                        // Stop removes the entry without going through emitState, so the map is
                        // re-emitted here.
                        _states.emit(statesMap)
                    }

                    is PlayerEvent.Start -> {
                        // Example: a channel whose state is Online is not restarted, and the
                        // attempt is only logged.
                        if (!activeChannelsIds.contains(event.id) || statesMap[event.id] is PlayerState.Error) {
                            channelsStore.play(event.id)
                        } else {
                            logger.showError("Channel ${event.id} already started")
                        }
                    }
                }
            }
        }
    }
}
