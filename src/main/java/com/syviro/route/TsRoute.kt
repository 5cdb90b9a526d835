/*
 * Serves GET /{chId}/ts as a live MPEG-TS stream: it checks the channel's provider format, emits a
 * start event and, if the bus then reports the channel online, runs the streaming work on the IO
 * dispatcher.
 */
package com.syviro.route

import com.syviro.PlayerEvent
import com.syviro.bus.EventBus
import com.syviro.db.repository.DbRepository
import com.syviro.getLogger
import com.syviro.showError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.plugins.origin
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext

fun Route.ts() {
    // One pool is created per route registration and shared by every request to it.
    val pool = BufferPool()

    get("/{chId}/ts") {
        this.context.request.headers.forEach(TsRouteTsClosure1x1)
        // A missing or non-numeric id throws instead of answering with a status code.
        val chId = this.context.parameters["chId"]?.toIntOrNull()
            ?: throw Exception("No channel ID in request")

        // check if channel format MPEG-TS
        val channel = DbRepository.getPlayableChannel(chId)

        if(channel.provider.format != "MPEG-TS") {
            call.respond(HttpStatusCode.NotFound)
            return@get
        }

        EventBus.activeChannelsIds.also{ println(it) }
        EventBus.statesMap.also{println(it)}
        // Start is emitted before the online check, so an offline channel still receives it before
        // the 404.
        EventBus.emitEvent(PlayerEvent.Start(chId))
        if(!EventBus.isChannelOnline(chId)) {
            call.respond(HttpStatusCode.NotFound)
        } else {
            try {
                withContext(Dispatchers.IO, TsRouteTsClosure1x2(this, pool, chId))
            } catch (e: Exception) {
                    // Any failure here is treated as a client disconnect: it is logged, then the
                    // pipeline is finished and the request coroutine cancelled.
                    e.printStackTrace()
                    getLogger("Main.TsRoute").showError("Client ${this.context.request.origin.host} disconnected. Channel id: $chId", tag = "Ts")
                    println("Client ${this.context.request.origin.host} disconnected")
                    this.finish()
                    this.coroutineContext.cancel()
            }
        }
    }
}
