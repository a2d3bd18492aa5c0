/*
 * Writes and reads a configuration string for the sky or RC side, chosen by remote. encode passes
 * the string through as the single argument, or returns an empty array for null. decode returns
 * reply argument 1 unchanged.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.codec.MessageCodec

class ConfigCodec(private val remote: Boolean) : MessageCodec<String> {
    override fun encode(t: String?): ByteArray {
        return t?.let {
            val commandName = if(remote){
                "CMD_AIRLINK_SKY_SET_CONFIG"
            }else{
                "CMD_AIRLINK_RC_SET_CONFIG"
            }
            CommandBuilder.encode(commandName,it)
        } ?: byteArrayOf()
    }

    override fun getRequest(): ByteArray{
        val commandName = if(remote){
            "CMD_AIRLINK_SKY_GET_CONFIG"
        }else{
            "CMD_AIRLINK_RC_GET_CONFIG"
        }
        return CommandBuilder.encode(commandName) }

    override fun decode(bytes: ByteArray): String {
        val result = CommandBuilder.parse(bytes)
        // A reply with only one argument throws IndexOutOfBoundsException here.
        return result.args()[1]
    }
}
