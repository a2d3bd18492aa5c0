/*
 * Sets and reads the RF enable state for the SKY or RC side picked by remote. encode writes true
 * as "1" and false as "0", getRequest sends the matching GET command, and decode turns the reply's
 * second argument back into a Boolean.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.codec.MessageCodec

/**
 * 设置/获取 RF 使能状态
 */
class RfEnableCodec(val remote: Boolean) : MessageCodec<Boolean> {

    override fun encode(t: Boolean?): ByteArray {
        // Null sends nothing, since an empty array is returned.
        t ?: return ByteArray(0)
        val command = if (remote) {
            "CMD_AIRLINK_SKY_SET_RF_ENABLE"
        } else {
            "CMD_AIRLINK_RC_SET_RF_ENABLE"
        }
        val status = if (t) "1" else "0"
        return CommandBuilder.encode(command, status)
    }

    override fun decode(bytes: ByteArray): Boolean {
        val command = CommandBuilder.parse(bytes)
        // Only an exact "1" reads as enabled; "0", "01" or any other text gives false.
        return command.args()[1] == "1"
    }

    override fun getRequest(): ByteArray {
        val command = if (remote) {
            "CMD_AIRLINK_SKY_GET_RF_ENABLE"
        } else {
            "CMD_AIRLINK_RC_GET_RF_ENABLE"
        }
        return CommandBuilder.encode(command)
    }
}
