package unnamed

import io.ktor.server.http.content.SPAConfig

// Serves the page from the program's resources
internal object RoutingConfigureRoutingClosure1x1 : (SPAConfig) -> Unit {
    override fun invoke(config: SPAConfig) {
        config.useResources = true
        config.filesPath = "web"
    }
}
