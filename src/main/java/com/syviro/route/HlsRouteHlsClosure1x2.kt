package com.syviro.route

import com.syviro.bus.EventBus
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.response.respondFile
import io.ktor.util.pipeline.PipelineContext
import java.io.File

// Serves a segment that the channel's playlist names
internal class HlsRouteHlsClosure1x2 : suspend (PipelineContext<Unit, ApplicationCall>, Unit) -> Unit {
    override suspend fun invoke(pipeline: PipelineContext<Unit, ApplicationCall>, subject: Unit) {
        val call = pipeline.context
        val chId = call.parameters["chId"]?.toIntOrNull() ?: throw Exception("No channel ID in request")
        if (EventBus.isChannelOnline(chId)) {
            call.respondFile(File("/tmp/ramdisk/$chId"), call.parameters["ts"]!!)
        } else {
            call.respond(HttpStatusCode.NotFound)
        }
    }
}
