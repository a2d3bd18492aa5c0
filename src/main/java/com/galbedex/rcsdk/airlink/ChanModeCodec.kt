/*
 * Encodes the channel-mode set command in its SKY or RC form depending on remote, writing the
 * Boolean as a single "1" or "0" argument.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.codec.MessageCodec

/**
 * 设置信道模式
 */
class ChanModeCodec(val remote: Boolean) : MessageCodec<Boolean> {

    override fun encode(t: Boolean?): ByteArray {
        val command = if (remote) {
            "CMD_AIRLINK_SKY_SET_CHANMODE"
        } else {
            "CMD_AIRLINK_RC_SET_CHANMODE"
        }
        // Only true sends "1"; both false and null send "0", whereas FrameChangeCodec treats null
        // as "1".
        return when (t) {
            true -> CommandBuilder.encode(command, "1")
            else -> CommandBuilder.encode(command, "0")
        }
    }

    override fun decode(bytes: ByteArray): Boolean {
        return false
    }

    override fun getRequest(): ByteArray {
        return ByteArray(0)
    }
}
