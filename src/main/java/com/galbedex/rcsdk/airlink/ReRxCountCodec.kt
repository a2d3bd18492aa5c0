/*
 * Encodes the re-rx-count set command for the SKY or RC side, based on the mutable remote flag;
 * nothing is queried or parsed.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.codec.MessageCodec

class ReRxCountCodec(var remote: Boolean) : MessageCodec<Int> {
    override fun encode(t: Int?): ByteArray {
        val command = if (remote) {
            "CMD_AIRLINK_SKY_SET_RE_RX_COUNT"
        } else {
            "CMD_AIRLINK_RC_SET_RE_RX_COUNT"
        }
        // Null falls back to "6", so encode(null) still sends a command; any other Int, including
        // negatives, is passed through as text.
        return if (t == null) {
            CommandBuilder.encode(command, "6")
        } else {
            CommandBuilder.encode(command, t.toString())
        }
    }

    override fun decode(bytes: ByteArray): Int {
        return 0
    }

    override fun getRequest(): ByteArray {
        return ByteArray(0)
    }
}
