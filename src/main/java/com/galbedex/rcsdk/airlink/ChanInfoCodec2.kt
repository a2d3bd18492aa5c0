/*
 * Reads 1v1 channel information. getRequest sends the query, and decode maps reply arguments 1 to
 * 6 by position into GetChanResult, parsing arguments 2 and 5 as Long and the rest as Int. encode
 * returns an empty array.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.codec.MessageCodec
import com.galbedex.rcsdk.common.airlink.GetChanResult

class ChanInfoCodec2() : MessageCodec<GetChanResult> {
    override fun encode(t: GetChanResult?): ByteArray {
        return byteArrayOf()
    }

    override fun getRequest(): ByteArray {
        return CommandBuilder.encode("CMD_AIRLINK_GET_1V1CHANINFO")
    }

    override fun decode(bytes: ByteArray): GetChanResult {
        val parse = CommandBuilder.parse(bytes)
        val fields = parse.args()
        // A short reply or any non-numeric field throws instead of returning a partial result.
        return GetChanResult(fields[1].toInt(), fields[2].toLong(), fields[3].toInt(), fields[4].toInt(),fields[5].toLong(),fields[6].toInt())
    }

}
