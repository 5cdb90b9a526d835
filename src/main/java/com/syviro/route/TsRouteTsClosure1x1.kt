package com.syviro.route

import com.syviro.getLogger
import com.syviro.showInfo

// Logs each header of a TS request
internal object TsRouteTsClosure1x1 : (String, List<String>) -> Unit {
    private val logger = getLogger("Main.TsRoute")

    override fun invoke(name: String, values: List<String>) {
        logger.showInfo("$name: ${values.joinToString()}", "Ts")
    }
}
