package com.syviro

import com.syviro.bus.EventBus

import kotlinx.serialization.Serializable

@Serializable
class FfmpegStatus(
    private val channelId: Int,
    private val isHls: Boolean
) {
    var time = "00:00:01"
    var fps = 0.0

    @Volatile
    var frame = 0L // Number of frames recorded

    private val frameLimit = if (this.isHls) 750L else 0L

    suspend fun collect(line: String) {
        when {
            line.startsWith("frame") -> {
                // An unparsable value returns early and keeps the previous count.
                this.frame = line.replace("frame=", "").toLongOrNull() ?: return
            }
            line.startsWith("fps") -> {
                this.fps = line.replace("fps=", "").toDoubleOrNull() ?: return
            }
            line.startsWith("out_time=") -> {
                // Drops fractional seconds, e.g. "00:01:02.500000" becomes "00:01:02".
                this.time = line.replace("out_time=", "").replace(Regex("\\.\\d+"), "")
            }
            line.startsWith("progress") -> {
                // HLS stays Buffering until 750 frames are counted; other sources have a limit of
                // 0, so every progress line reports Online.
                if (!this.isHls || this.frame >= this.frameLimit) {
                    EventBus.emitState(this.channelId, PlayerState.Online(this.channelId, this))
                } else {
                    EventBus.emitState(this.channelId, PlayerState.Buffering(this.channelId, this))
                }
            }
        }
    }
}
