/*
 * Only sends a time value to the GR03 SOC. There is no query request, and any reply decodes to 0.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.codec.MessageCodec

/**
 * GR03 SOC 设置时间
 */
class Gr03SocTimeCodec :
    MessageCodec<Long> {


    override fun decode(bytes: ByteArray): Long {
        return 0
    }

    override fun encode(t: Long?): ByteArray {
        // A null time yields an empty byte array rather than a command.
        return if (t == null) {
            byteArrayOf()
        } else CommandBuilder.encode("CMD_AIRLINK_SET_GR03_SOC_TIME", t.toString())
    }

    override fun getRequest(): ByteArray {
        return byteArrayOf()
    }
}
