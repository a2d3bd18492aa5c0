/*
 * Decodes a channel-info reply into a ChanInfo and builds the query for it, sending the sky
 * command when remote is true and the RC command otherwise; encode returns an empty array.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.codec.MessageCodec
import com.galbedex.rcsdk.common.airlink.ChanInfo

class ChanInfoCodec(private val remote:Boolean) : MessageCodec<ChanInfo> {
    override fun decode(bytes: ByteArray): ChanInfo {
        val result=bytes
        // Arguments 1 to 4 give mod, a hopping flag that is true only for "1", and comma-separated
        // frequency and bandwidth lists. Argument 0 is never read, and each line parses the same
        // bytes again.
        val mod = CommandBuilder.parse(result).args()[1].toInt()
        val isHopping: Boolean = CommandBuilder.parse(result).args()[2] == "1"
        val freqList =
            CommandBuilder.parse(result).args()[3].split(",")
        val bandWidthList =
            CommandBuilder.parse(result).args()[4].split(",")
        val freqInt:LongArray = LongArray(freqList.size)
        val bandWidthInt:IntArray = IntArray(bandWidthList.size)
        // Any non-numeric entry throws. An empty list field splits to [""] and throws too.
        for (i in freqList.indices) {
            freqInt[i] = freqList[i].toLong()
        }
        for (i in bandWidthList.indices) {
            bandWidthInt[i] = bandWidthList[i].toInt()
        }

        return ChanInfo(mod, isHopping, freqInt, bandWidthInt)
    }

    override fun getRequest(): ByteArray {
        return if (remote) {
            CommandBuilder.encode(
                "CMD_AIRLINK_SKY_GET_CHANINFO"
            )
        } else {
            CommandBuilder.encode(
                "CMD_AIRLINK_RC_GET_CHANINFO"
            )
        }
    }

    override fun encode(t: ChanInfo?): ByteArray {
        return ByteArray(0)
    }
}
