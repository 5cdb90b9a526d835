/*
 * A suspend function object that posts a Stop event for the engine's channel id; the given scope
 * is unused.
 */
package com.syviro.engine

import com.syviro.PlayerEvent
import com.syviro.bus.EventBus
import kotlinx.coroutines.CoroutineScope

internal class FfmpegEngineStartDecodeClosure2x2x2x1(
    private val engine: FfmpegEngine
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        EventBus.emitEvent(PlayerEvent.Stop(engine.playableChannel.id))
    }
}
