/*
 * Adds state/save and state/load endpoints that hand their work to ChannelsState and reply with
 * plain text.
 */
package com.syviro.route

import com.syviro.util.ChannelsState
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route

fun Route.state(state: ChannelsState) {
    route("state") {
        get("/save") {
            val count = state.saveState()
            // A count of zero or less is reported as "Nothing to save".
            val response = if (count > 0) "Saving $count channels" else "Nothing to save"
            context.respondText(response)
        }

        get ("/load") {
            // An absent or unparsable delay falls back to 500, so "?delay=abc" behaves like no
            // parameter.
            val delay = context.request.queryParameters["delay"]?.toLongOrNull() ?: 500L
            // The reply goes out before loadState runs, so it cannot report how loading went.
            context.respondText("Starting channels with delay $delay")
            state.loadState(delay)
        }
    }
}
