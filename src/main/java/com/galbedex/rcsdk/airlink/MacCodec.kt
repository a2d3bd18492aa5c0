package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CommandFormatter
import com.galbedex.rcsdk.codec.MessageCodec

class MacCodec() : MessageCodec<String> {
    override fun encode(t: String?): ByteArray {
        // A null MAC is formatted as the text "null".
        return CommandFormatter.format("CMD_AIRLINK_SET_MAC",t.toString())
    }

    override fun getRequest(): ByteArray {
        // The query always goes to the RC side, whatever encode targets.
        return CommandFormatter.format("CMD_AIRLINK_RC_GET_MAC")
    }

    override fun decode(bytes: ByteArray): String {
        return CommandFormatter.parse(bytes).fields[1]
    }
}
