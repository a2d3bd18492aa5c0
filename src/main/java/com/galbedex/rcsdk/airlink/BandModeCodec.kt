/*
 * Sends the sky or RC band-mode switch as "1" for true and "0" otherwise, null included. There is
 * no query: getRequest is empty and decode always returns false.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.codec.MessageCodec

class BandModeCodec(val remote: Boolean): MessageCodec<Boolean> {
    override fun encode(t: Boolean?): ByteArray {

        var commandName = if(remote){
            "CMD_AIRLINK_SKY_SET_BAND_MODE"
        }else{
            "CMD_AIRLINK_RC_SET_BAND_MODE"
        }
        return if(t == true){
            CommandBuilder.encode(commandName,"1")
        }else{
            CommandBuilder.encode(commandName,"0")
        }
    }

    override fun getRequest(): ByteArray {
        return ByteArray(0)
    }

    override fun decode(bytes: ByteArray): Boolean {
        return false
    }
}
