package com.syviro.route

import io.ktor.server.application.ApplicationCall
import io.ktor.util.pipeline.PipelineContext
import kotlinx.coroutines.CoroutineScope

internal class TsRouteTsClosure1x2(
    private val pipeline: PipelineContext<Unit, ApplicationCall>,
    private val pool: BufferPool,
    private val chId: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        pipeline.respondChannel(pool, chId, scope)
    }
}
