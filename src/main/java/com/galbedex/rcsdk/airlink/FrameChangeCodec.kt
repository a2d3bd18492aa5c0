/*
 * Builds the frame-change set command, choosing the SKY or RC name from the remote field. Because
 * remote is a var, flipping it between calls changes which side later encodes target. decode
 * returns false whatever the bytes hold and getRequest is empty, so nothing is queried.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.codec.MessageCodec

/**
 * 设置帧变化状态
 */
class FrameChangeCodec(var remote: Boolean) : MessageCodec<Boolean> {

    /**
     * Null or true sends flag 1; false sends 0.
     */
    override fun encode(t: Boolean?): ByteArray {
        val command = if (remote) {
            "CMD_AIRLINK_SKY_SET_FRAME_CHANGE"
        } else {
            "CMD_AIRLINK_RC_SET_FRAME_CHANGE"
        }
        // 未传值或为 true 时发送 1，否则发送 0
        return if (t == null || t) {
            CommandBuilder.encode(command, "1")
        } else {
            CommandBuilder.encode(command, "0")
        }
    }

    override fun decode(bytes: ByteArray): Boolean {
        return false
    }

    override fun getRequest(): ByteArray {
        return ByteArray(0)
    }
}
