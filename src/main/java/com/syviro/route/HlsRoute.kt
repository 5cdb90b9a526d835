package com.syviro.route

import io.ktor.server.routing.Route
import io.ktor.server.routing.route

fun Route.hls() {
    route("/{chId}/hls", HlsRouteHlsClosure)
}
