/*
 * Sets and reads a MAC address string. The setter has no sky/RC variant, the query always uses the
 * RC command, and decode returns reply argument 1 as it is.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.codec.MessageCodec

class MacCodec() : MessageCodec<String> {
    override fun encode(t: String?): ByteArray {
        return CommandBuilder.encode("CMD_AIRLINK_SET_MAC",t.toString())
    }

    override fun getRequest(): ByteArray {
        return CommandBuilder.encode("CMD_AIRLINK_RC_GET_MAC")
    }

    override fun decode(bytes: ByteArray): String {
        return CommandBuilder.parse(bytes).args()[1]
    }
}
