package com.syviro.route

import io.ktor.http.content.OutgoingContent
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.setResponseType
import io.ktor.util.pipeline.PipelineContext
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

suspend inline fun PipelineContext<Unit, ApplicationCall>.respondChannel(
    pool: BufferPool,
    chId: Int,
    scope: CoroutineScope
) {
    val call = this.context
    val message = ChannelStream(pool, chId, scope, this)
    if (message !is OutgoingContent && message !is ByteArray)
        call.response.setResponseType(typeInfo<ChannelStream>())
    call.response.pipeline.execute(call, message)
}
