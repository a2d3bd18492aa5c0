/*
 * Queries band information for the sky or RC side and parses the reply. encode produces an empty
 * array, so this type only reads.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.codec.MessageCodec
import com.galbedex.rcsdk.common.airlink.BandValue
import com.galbedex.rcsdk.common.airlink.GetBandInfo

class BandInfoCodec(val remote: Boolean): MessageCodec<GetBandInfo> {
    override fun encode(t: GetBandInfo?): ByteArray {
        return byteArrayOf()
    }

    override fun getRequest(): ByteArray {
        var commandName = if(remote){
            "CMD_AIRLINK_SKY_GET_BAND_INFO"
        }else{
            "CMD_AIRLINK_RC_GET_BAND_INFO"
        }
        return CommandBuilder.encode(commandName)
    }

    override fun decode(bytes: ByteArray): GetBandInfo {
        val parse = CommandBuilder.parse(bytes)
        val fields = parse.args()
        // Argument 1 is an enabled flag where only 1 is true, and argument 2 is a band code with
        // no -1 case, so any other code becomes UNKNOWN. Non-numeric fields throw
        // NumberFormatException.
        val enabled = fields[1].toInt() == 1
        val band = fields[2].toInt()
        val bandValue = when(band){
            0->  BandValue.Band_1G
            1->  BandValue.Band_2G
            2->  BandValue.Band_5G
            else-> BandValue.UNKNOWN
        }
        return GetBandInfo(enabled,bandValue)
    }
}
