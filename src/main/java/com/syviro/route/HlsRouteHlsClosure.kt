/*
 * Serves HLS for a channel whose numeric ID comes from the enclosing route. The playlist is read
 * from that channel's ramdisk directory, but only while EventBus reports the channel online. Any
 * other single path segment goes to HlsRouteHlsClosure1x2.
 */
package com.syviro.route

import com.syviro.bus.EventBus
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.response.respondFile
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import java.io.File

internal object HlsRouteHlsClosure : (Route) -> Unit {
    override fun invoke(route: Route) {
        route.get("/playlist.m3u8") {
            // A missing or non-numeric chId throws, so the request fails with an exception rather
            // than a 404.
            val chId = context.parameters["chId"]?.toIntOrNull() ?: throw Exception("No channel ID in request")
            if (EventBus.isChannelOnline(chId)) {
                // Each online channel writes its playlist into its own ramdisk directory
                context.respondFile(File("/tmp/ramdisk/$chId/playlist.m3u8"))
            } else {
                // An offline channel gets 404 even if a playlist file is still on disk.
                context.respond(HttpStatusCode.NotFound)
            }
        }
        route.get("{ts}", HlsRouteHlsClosure1x2())
    }
}
