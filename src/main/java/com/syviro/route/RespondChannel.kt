package com.syviro.route

import io.ktor.http.content.OutgoingContent
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.responseType
import io.ktor.util.InternalAPI
import io.ktor.util.pipeline.PipelineContext
import io.ktor.util.reflect.typeInfo
import kotlinx.coroutines.CoroutineScope

@OptIn(InternalAPI::class)
internal suspend inline fun PipelineContext<Unit, ApplicationCall>.respondChannel(
    pool: BufferPool,
    chId: Int,
    scope: CoroutineScope
) {
    val call = this.context
    val message = TsStreamContent(pool, chId, scope, this)
    if (message !is OutgoingContent && message !is ByteArray)
        call.response.responseType = typeInfo<TsStreamContent>()
    call.response.pipeline.execute(call, message)
}
