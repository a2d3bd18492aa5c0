/*
 * Encodes band selections for the sky or RC side, with save choosing the _SAVE command variants.
 * Only the saved setting can be queried: without save, getRequest returns an empty array and
 * decode returns UNKNOWN without reading the bytes. Band codes are -1 for UNKNOWN and 0, 1, 2 for
 * 1G, 2G and 5G in both directions.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.codec.MessageCodec
import com.galbedex.rcsdk.common.airlink.BandValue

class BandCodec(val remote: Boolean, val save: Boolean = false) : MessageCodec<BandValue> {
    override fun encode(t: BandValue?): ByteArray {

        var commandName = if(remote){
            if(save) "CMD_AIRLINK_SKY_SET_BAND_SAVE" else "CMD_AIRLINK_SKY_SET_BAND"
        }else{
            if(save) "CMD_AIRLINK_RC_SET_BAND_SAVE" else "CMD_AIRLINK_RC_SET_BAND"
        }
        // A null band matches no branch and yields an empty array.
        return when(t){
            BandValue.UNKNOWN-> CommandBuilder.encode(commandName, "-1")
            BandValue.Band_1G-> CommandBuilder.encode(commandName, "0")
            BandValue.Band_2G-> CommandBuilder.encode(commandName, "1")
            BandValue.Band_5G-> CommandBuilder.encode(commandName, "2")
            else-> byteArrayOf()
        }
    }

    override fun getRequest(): ByteArray {
        if(save){
            return if(remote){
                CommandBuilder.encode("CMD_AIRLINK_SKY_GET_BAND_SAVE")
            }else{
                CommandBuilder.encode("CMD_AIRLINK_RC_GET_BAND_SAVE")
            }
        }
        return ByteArray(0)
    }

    override fun decode(bytes: ByteArray): BandValue {
        if(save){
            val result = CommandBuilder.parse(bytes)
            // trim lets a value such as " 2" still map to Band_5G. A non-numeric value throws
            // NumberFormatException, and codes outside -1..2 fall back to UNKNOWN.
            return when(result.args()[1].trim().toInt()){
                -1->  BandValue.UNKNOWN
                0->  BandValue.Band_1G
                1->  BandValue.Band_2G
                2->  BandValue.Band_5G
                else-> BandValue.UNKNOWN
            }
        }
        return BandValue.UNKNOWN
    }
}
