/*
 * Sets and queries open- or closed-loop power mode for the sky or RC side. It sends "0" for
 * OPEN_LOOP_MODE and "1" for every other mode, UNKNOWN included; null encodes to an empty array.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.codec.MessageCodec
import com.galbedex.rcsdk.common.airlink.PowerMode

class PowerModeCodec(private val remote: Boolean) : MessageCodec<PowerMode> {
    override fun encode(t: PowerMode?): ByteArray {
        return t?.let {
            val commandName = if(remote){
                "CMD_AIRLINK_SKY_SET_POWER_MODE"
            }else{
                "CMD_AIRLINK_RC_SET_POWER_MODE"
            }
            CommandBuilder.encode(commandName,if(it == PowerMode.OPEN_LOOP_MODE) "0" else "1") } ?: byteArrayOf()
    }

    override fun getRequest(): ByteArray {
        val commandName = if(remote){
            "CMD_AIRLINK_SKY_GET_POWER_MODE"
        }else{
            "CMD_AIRLINK_RC_GET_POWER_MODE"
        }
        return CommandBuilder.encode(commandName) }

    override fun decode(bytes: ByteArray): PowerMode {
        // The reply is parsed again for each comparison. An argument 1 of "0" maps to
        // OPEN_LOOP_MODE, "1" to CLOSE_LOOP_MODE, and any other text to UNKNOWN.
        return if(CommandBuilder.parse(bytes).args()[1] == "0") PowerMode.OPEN_LOOP_MODE
        else if(CommandBuilder.parse(bytes).args()[1] == "1") PowerMode.CLOSE_LOOP_MODE
        else PowerMode.UNKNOWN
    }
}
