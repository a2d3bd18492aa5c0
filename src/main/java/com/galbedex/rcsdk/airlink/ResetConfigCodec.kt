/*
 * Issues the config reset for the SKY or RC side purely through getRequest, which sends the bare
 * command name with no arguments. encode is empty, and decode returns a new EmptyMsg whatever the
 * reply holds.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.codec.MessageCodec
import com.galbedex.rcsdk.common.EmptyMsg

class ResetConfigCodec(private val remote: Boolean) : MessageCodec<EmptyMsg> {
    override fun encode(t: EmptyMsg?): ByteArray {
        return ByteArray(0)
    }

    override fun decode(bytes: ByteArray): EmptyMsg {
        return EmptyMsg()
    }

    override fun getRequest(): ByteArray {
        val request = if (remote) {
            "CMD_AIRLINK_SKY_RESET_CONFIG"
        } else {
            "CMD_AIRLINK_RC_RESET_CONFIG"
        }
        return CommandBuilder.encode(request)
    }
}
