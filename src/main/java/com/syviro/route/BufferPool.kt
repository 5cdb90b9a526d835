/*
 * Pools up to 128 reusable 32768-byte arrays using Ktor's DefaultPool.
 */
package com.syviro.route

import io.ktor.utils.io.pool.DefaultPool

class BufferPool : DefaultPool<ByteArray>(128) {
    override fun produceInstance() = ByteArray(32768)
}
