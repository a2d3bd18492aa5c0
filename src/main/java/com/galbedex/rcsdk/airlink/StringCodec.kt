/*
 * Decode-only codec returning the reply bytes as a UTF-8 string; encode and getRequest produce
 * empty arrays.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.codec.MessageCodec

/**
 * String消息解码器
 */
class StringCodec : MessageCodec<String> {

    override fun encode(t: String?): ByteArray {
        return ByteArray(0)
    }

    override fun decode(bytes: ByteArray): String {
        // Malformed UTF-8 sequences are replaced rather than rejected, so decode does not fail on
        // bad bytes.
        return String(bytes, Charsets.UTF_8)
    }

    override fun getRequest(): ByteArray {
        return ByteArray(0)
    }
}
