/*
 * Sets and queries the power range of the SKY or RC side, chosen by remote. encode sends min and
 * max, getRequest builds the matching GET command, and decode reads the reply's fields back into a
 * PowerRange.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.codec.MessageCodec
import com.galbedex.rcsdk.common.airlink.PowerRange

class PowerRangeCodec(private val remote: Boolean) : MessageCodec<PowerRange> {

    override fun encode(t: PowerRange?): ByteArray {
        // Null gives an empty array instead of a command.
        t ?: return ByteArray(0)
        val request = if (remote) {
            "CMD_AIRLINK_SKY_SET_POWER_RANGE"
        } else {
            "CMD_AIRLINK_RC_SET_POWER_RANGE"
        }
        return CommandBuilder.encode(request, "${t.min}", "${t.max}")
    }

    override fun decode(bytes: ByteArray): PowerRange {
        val command = CommandBuilder.parse(bytes)
        // Indexes 1 and 2 hold min and max, and a non-numeric value becomes -1, so reply fields
        // "10" and "abc" give PowerRange(10, -1).
        val min = command.args()[1].toIntOrNull() ?: -1
        val max = command.args()[2].toIntOrNull() ?: -1
        return PowerRange(min, max)
    }

    override fun getRequest(): ByteArray {
        val request = if (remote) {
            "CMD_AIRLINK_SKY_GET_POWER_RANGE"
        } else {
            "CMD_AIRLINK_RC_GET_POWER_RANGE"
        }
        return CommandBuilder.encode(request)
    }
}
