/*
 * Encodes a channel-set command in its SKY or RC form, chosen by the remote flag given at
 * construction; replies are not parsed.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.codec.MessageCodec

/**
 * 设置信道
 */
class ChanCodec(private val remote: Boolean) : MessageCodec<Int> {

    override fun encode(t: Int?): ByteArray {
        // A null channel yields an empty array rather than a command.
        t ?: return ByteArray(0)
        val request = if (remote) {
            "CMD_AIRLINK_SKY_SET_CHAN"
        } else {
            "CMD_AIRLINK_RC_SET_CHAN"
        }
        // For channel 3 the arguments are "1" and "3".
        return CommandBuilder.encode(request, "1", "${t}")
    }

    override fun decode(bytes: ByteArray): Int {
        return 0
    }

    override fun getRequest(): ByteArray {
        return ByteArray(0)
    }
}
