/*
 * Builds set-only frames that turn automatic MCS on or off and set its duration, for the sky or
 * the RC side as picked by remote. getRequest yields an empty array and decode returns a fixed
 * value, so nothing is read back.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.codec.MessageCodec
import com.galbedex.rcsdk.common.airlink.SetAutoAndDuration

class AutoDurationCodec(val remote: Boolean) : MessageCodec<SetAutoAndDuration>{

    override fun getRequest(): ByteArray {
        return ByteArray(0)
    }

    override fun encode(t: SetAutoAndDuration?): ByteArray {
        val commandName = if(remote){
            "CMD_AIRLINK_SKY_SET_AUTO_MCS_DURATION"
        }else{
            "CMD_AIRLINK_RC_SET_AUTO_MCS_DURATION"
        }
        // A null message counts as off with a 5000 ms duration, so encode always emits both
        // arguments.
        val auto = if(t == null || !t.isAuto) "0" else "1"
        val duration = if(t == null) 5000 else t.durationMs
        return CommandBuilder.encode(commandName,auto,duration.toString())
    }

    override fun decode(bytes: ByteArray): SetAutoAndDuration {
        return SetAutoAndDuration(false,-1)
    }

}
