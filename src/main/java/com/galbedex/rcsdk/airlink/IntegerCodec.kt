/*
 * Decode-only codec that reads reply bytes as UTF-8 decimal text; encode and getRequest produce
 * empty arrays.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.codec.MessageCodec

/**
 * Int消息解码器
 */
class IntegerCodec : MessageCodec<Int> {

    override fun encode(t: Int?): ByteArray {
        return ByteArray(0)
    }

    override fun decode(bytes: ByteArray): Int {
        // Text that is not a plain integer, such as "12a", decodes to 0.
        return String(bytes, Charsets.UTF_8).toIntOrNull() ?: 0
    }

    override fun getRequest(): ByteArray {
        return ByteArray(0)
    }
}
