/*
 * Sets and queries the automatic power flag on the sky or RC side. A null flag encodes to an empty
 * array, true to "1" and false to "0". decode treats only an exact "1" in reply argument 1 as
 * true, so " 1" or "01" read as false.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.codec.MessageCodec

class PowerAutoCodec(private val remote: Boolean) : MessageCodec<Boolean> {
    override fun encode(t: Boolean?): ByteArray {
        return t?.let {
            val commandName = if(remote){
                "CMD_AIRLINK_SKY_SET_POWER_AUTO"
            }else{
                "CMD_AIRLINK_RC_SET_POWER_AUTO"
            }
            CommandBuilder.encode(commandName,if(it) "1" else "0") } ?: byteArrayOf()
    }

    override fun getRequest(): ByteArray {
        val commandName = if(remote){
            "CMD_AIRLINK_SKY_GET_POWER_AUTO"
        }else{
            "CMD_AIRLINK_RC_GET_POWER_AUTO"
        }
        return CommandBuilder.encode(commandName) }

    override fun decode(bytes: ByteArray): Boolean {
        val result = CommandBuilder.parse(bytes)
        return result.args()[1] == "1"
    }
}
