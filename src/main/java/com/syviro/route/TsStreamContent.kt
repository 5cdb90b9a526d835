/*
 * Copies a channel's output stream from the event bus into the HTTP response through a pooled
 * buffer, then emits a stop event for the channel when copying ends.
 */
package com.syviro.route

import com.syviro.PlayerEvent
import com.syviro.bus.EventBus
import io.ktor.http.ContentType
import io.ktor.http.content.OutgoingContent
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.application
import io.ktor.server.application.log
import io.ktor.util.pipeline.PipelineContext
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.close
import io.ktor.utils.io.writeFully
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive

class TsStreamContent internal constructor(
    private val pool: BufferPool,
    private val chId: Int,
    private val scope: CoroutineScope,
    private val pipeline: PipelineContext<Unit, ApplicationCall>
) : OutgoingContent.WriteChannelContent() {
    override val contentType: ContentType
        get() = ContentType.parse("video/mpeg")

    override suspend fun writeTo(channel: ByteWriteChannel) {
        val bb = pool.borrow()
        println("SIZE: ${bb.size}")
        try {
            val output: InputStream? = EventBus.getOutput(chId)
            // Loops until the stream returns -1 or the scope is cancelled; a null stream yields
            // -1, so nothing is written, while a 0-byte read keeps looping.
            do {
                val bytes = output?.read(bb, 0, bb.size) ?: -1
                if (bytes > 0) {
                    // A short read is copied into a slice so only filled bytes go out: 300 bytes
                    // read into a 1000-byte buffer writes 300.
                    val chunk = if (bytes < bb.size) bb.sliceArray(0..<bytes) else bb
                    channel.writeFully(chunk)
                }
            } while (bytes >= 0 && scope.isActive)
        } catch (e: Exception) {
            pipeline.application.log.error(e.message ?: "Unknown error")
        } finally {
            pool.recycle(bb)
            EventBus.emitEvent(PlayerEvent.Stop(chId))
            channel.close()
            pipeline.finish()
            scope.coroutineContext.cancel()
        }
    }
}
