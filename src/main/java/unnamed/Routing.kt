/*
 * Sets up the ktor routing for this Application: it serves a single-page app, a websocket that
 * streams state snapshots from EventBus, a lookup of info by numeric id, and the api, ts and hls
 * route groups.
 */
package unnamed

import com.syviro.bus.EventBus
import com.syviro.route.hls
import com.syviro.route.state
import com.syviro.route.ts
import com.syviro.util.ChannelsState
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.call
import io.ktor.server.http.content.singlePageApplication
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.sendSerialized
import io.ktor.server.websocket.webSocket
import kotlinx.coroutines.flow.collectLatest

fun Application.configureRouting(state: ChannelsState) {
    routing {
        singlePageApplication(RoutingConfigureRoutingClosure1x1)
        webSocket("/state") {
            // collectLatest cancels an unfinished send when a newer state arrives; each state map
            // is sent as a list of its values only.
            EventBus.states.collectLatest {
                sendSerialized(it.values.toList())
            }
        }
        get("/info/{id}") {
            // A missing or non-integer id, such as "abc", becomes null and gets a 400 response.
            val id = call.parameters["id"]?.toIntOrNull()
            if(id == null) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond("No id in request")
                return@get
            }
            val model = EventBus.getInfo(id)
            if (model != null) {
                call.respond(model)
            } else {
                // An id with no info gets a 404 with no body.
                call.respond(HttpStatusCode.NotFound)
            }
        }
        route("api") {
            // The state routes are mounted under the "api" prefix.
            state(state)

        }
        ts()
        hls()
    }
}
