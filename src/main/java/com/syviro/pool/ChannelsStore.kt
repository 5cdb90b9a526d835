package com.syviro.pool

import com.syviro.PlayerState
import com.syviro.bus.EventBus
import com.syviro.db.repository.DbRepository
import com.syviro.engine.FfmpegEngine
import com.syviro.model.PlayableChannel
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException

// One ffmpeg engine for each playing channel
class ChannelsStore {
    private val engines = ConcurrentHashMap<Int, FfmpegEngine>()

    // Returns once the channel has reported its first progress, or ends in PlayerState.Error
    suspend fun play(id: Int) {
        try {
            val engine = FfmpegEngine(DbRepository.getPlayableChannel(id))
            engines[id] = engine
            engine.startDecode()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            engines.remove(id)
            EventBus.emitState(id, PlayerState.Error(id, e.message ?: "Channel $id can't start"))
        }
    }

    fun stopPlayer(id: Int) {
        engines.remove(id)?.stop()
    }

    fun getOutput(channelId: Int): InputStream? = engines[channelId]?.output

    fun getInfo(channelId: Int): PlayableChannel? = engines[channelId]?.playableChannel
}
