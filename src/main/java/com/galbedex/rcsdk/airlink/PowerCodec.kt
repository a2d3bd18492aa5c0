/*
 * Sets and reads a power value, sent as a decimal integer string, for the sky or RC side; null
 * encodes to an empty array. decode parses reply argument 1 with toInt, so a non-numeric or
 * out-of-range value throws NumberFormatException instead of returning a default.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.codec.MessageCodec

class PowerCodec(private val remote: Boolean) : MessageCodec<Int> {
    override fun encode(t: Int?): ByteArray {
        return t?.let {
            val commandName = if(remote){
                "CMD_AIRLINK_SKY_SET_POWER"
            }else{
                "CMD_AIRLINK_RC_SET_POWER"
            }
            CommandBuilder.encode(commandName,it.toString())
        } ?: byteArrayOf()
    }

    override fun getRequest(): ByteArray {
        val commandName = if(remote){
            "CMD_AIRLINK_SKY_GET_POWER"
        }else{
            "CMD_AIRLINK_RC_GET_POWER"
        }
        return CommandBuilder.encode(commandName)
    }

    override fun decode(bytes: ByteArray): Int {
        val result = CommandBuilder.parse(bytes)
        return result.args()[1].toInt()
    }
}
