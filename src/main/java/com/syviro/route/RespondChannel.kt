/*
 * Responds with a channel's stream by wrapping the pool, channel id, scope and this pipeline
 * context in TsStreamContent and running the response pipeline.
 */
package com.syviro.route

import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext
import kotlinx.coroutines.CoroutineScope

internal suspend inline fun PipelineContext<Unit, ApplicationCall>.respondChannel(
    pool: BufferPool,
    chId: Int,
    scope: CoroutineScope
) {
    val call = this.context
    val message = TsStreamContent(pool, chId, scope, this)
    call.response.pipeline.execute(call, message)
}
