package com.syviro.engine

import com.syviro.FfmpegStatus
import com.syviro.PlayerState
import com.syviro.bus.EventBus
import com.syviro.model.PlayableChannel
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FfmpegEngine(val playableChannel: PlayableChannel) {
    private val id = playableChannel.id
    private val isHls = playableChannel.provider.format == "HLS"
    private lateinit var process: Process

    @Volatile
    private var stopped = false

    // MPEG-TS that ffmpeg writes to its stdout
    val output: InputStream
        get() = process.inputStream

    // Reads ffmpeg's progress in the caller's thread until the first report, so that the caller
    // sees the channel's state when this returns; throws with ffmpeg's last message when it ends before that
    suspend fun startDecode() {
        process = ProcessBuilder(command()).start()
        EventBus.emitState(id, PlayerState.Initialize(id))
        val status = FfmpegStatus(id, isHls)
        val lines = process.errorStream.bufferedReader().lineSequence().iterator()
        var message = "ffmpeg ended"
        while (lines.hasNext()) {
            val line = lines.next()
            if (line.startsWith("progress")) {
                CoroutineScope(Dispatchers.IO).launch {
                    lines.forEach { if (!stopped) status.collect(it) }
                    process.waitFor()
                    if (!stopped) FfmpegEngineStartDecodeClosure2x2x2x1(this@FfmpegEngine)(this)
                }
                return status.collect(line)
            }
            status.collect(line)
            message = line
        }
        throw IOException(message)
    }

    // An ended ffmpeg keeps its stdout open, so that a client reads what is left of the stream
    fun stop() {
        stopped = true
        if (process.isAlive) process.destroy()
    }

    private fun command(): List<String> {
        val channel = playableChannel
        val key = channel.keys.firstOrNull()?.let { listOf("-decryption_key", it.key) } ?: emptyList()
        val out = if (isHls) {
            val dir = File("/tmp/ramdisk/$id").apply { mkdirs() }
            listOf("-f", "hls", "-hls_flags", "delete_segments", "$dir/playlist.m3u8")
        } else {
            listOf("-f", "mpegts", "pipe:1")
        }
        return listOf("ffmpeg", "-hide_banner", "-loglevel", "error", "-nostats", "-progress", "pipe:2") + key +
            listOf("-i", channel.url, "-map", "0:v:${channel.vIndex ?: 0}", "-map", "0:a:m:language:${channel.lang}?") +
            listOf("-c", "copy") + out
    }
}
