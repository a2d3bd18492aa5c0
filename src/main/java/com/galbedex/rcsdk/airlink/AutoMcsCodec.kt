/*
 * Sets and queries the automatic MCS flag as one "1"/"0" argument, with no sky/RC split. decode
 * reads the second reply argument and treats only an exact "1" as true.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.codec.MessageCodec

class AutoMcsCodec() : MessageCodec<Boolean> {
    override fun encode(t: Boolean?): ByteArray {
        // Null and false both encode as "0".
        return if(t == true){
            CommandBuilder.encode("CMD_AIRLINK_SET_AUTO_MCS","1")
        }else{
            CommandBuilder.encode("CMD_AIRLINK_SET_AUTO_MCS","0")
        }
    }

    override fun getRequest(): ByteArray {
        return CommandBuilder.encode("CMD_AIRLINK_GET_AUTO_MCS")
    }

    override fun decode(bytes: ByteArray): Boolean {
        return CommandBuilder.parse(bytes).args()[1] == "1"
    }
}
