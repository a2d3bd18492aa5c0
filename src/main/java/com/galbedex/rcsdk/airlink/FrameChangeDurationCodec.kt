/*
 * Packs a SetFrameChangeDuration into the SKY or RC frame-change-duration command as two
 * arguments: a change flag and a duration in milliseconds. Replies are not parsed, and decode
 * returns a fixed (false, -1).
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.codec.MessageCodec
import com.galbedex.rcsdk.common.airlink.SetFrameChangeDuration

/**
 * 设置帧变化持续时间
 */
class FrameChangeDurationCodec(var remote: Boolean) : MessageCodec<SetFrameChangeDuration> {

    override fun encode(t: SetFrameChangeDuration?): ByteArray {
        val command = if (remote) {
            "CMD_AIRLINK_SKY_SET_FRAME_CHANGE_DURATION"
        } else {
            "CMD_AIRLINK_RC_SET_FRAME_CHANGE_DURATION"
        }

        // A null object and isChange false both give "0".
        val isChangeStr = if (t?.isChange == true) {
            "1"
        } else {
            "0"
        }

        // With t null the arguments become "0" and "5000".
        val duration = t?.durationMs ?: 5000

        return CommandBuilder.encode(command, isChangeStr, duration.toString())
    }

    override fun decode(bytes: ByteArray): SetFrameChangeDuration {
        return SetFrameChangeDuration(false, -1)
    }

    override fun getRequest(): ByteArray {
        return ByteArray(0)
    }
}
