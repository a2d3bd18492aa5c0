/*
 * Switches and reads the H30 frequency band through ^DAOCNDI AT commands. encode emits two set
 * commands per band in one buffer, and decode accepts the value of either form, so two reply
 * strings map back to each band.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.codec.MessageCodec
import com.galbedex.rcsdk.common.airlink.H30Band
import com.galbedex.rcsdk.util.Logger

/**
 * H30 切换频段 编码/解码器
 */
class H30BandCodec :
    MessageCodec<H30Band> {


    override fun decode(bytes: ByteArray): H30Band {
        val str = String(bytes)
        Logger.getDefault().debug(str)
        if (str.contains("^DAOCNDI:", true)) {
            try {
                val valueStr = str.replace(" ", "").replace("^DAOCNDI:", "").replace("OK", "").trim()
                // After spaces, the prefix and OK are removed, "01" and "0D,,0C" give Band1D4G,
                // "04" and "0D,,09" give Band2D4G, and "08" and "0D,,05" give BandMain2D4G.
                // Matching is exact on the whole remaining text; anything else gives UNKNOWN.
                return when(valueStr){
                    "01" ->{
                        H30Band.Band1D4G
                    }
                    "04" ->{
                        H30Band.Band2D4G
                    }
                    "08" ->{
                        H30Band.BandMain2D4G
                    }
                    "0D,,05" ->{
                        H30Band.BandMain2D4G
                    }
                    "0D,,09" ->{
                        H30Band.Band2D4G
                    }
                    "0D,,0C" ->{
                        H30Band.Band1D4G
                    }
                    else ->{
                        H30Band.UNKNOWN
                    }
                }
            } catch (ex: Exception) {
                Logger.getDefault().debug("解析^DAOCNDI $ex")
            }
        }
        return  H30Band.UNKNOWN
    }

    override fun encode(t: H30Band?): ByteArray {
        // Null or UNKNOWN yields an empty array, so nothing is sent.
        when(t){
            H30Band.Band1D4G -> return "AT^DAOCNDI=01\r\nAT^DAOCNDI=0D,,0C\r\n".toByteArray()
            H30Band.Band2D4G -> return"AT^DAOCNDI=04\r\nAT^DAOCNDI=0D,,09\r\n".toByteArray()
            H30Band.BandMain2D4G -> return"AT^DAOCNDI=08\r\nAT^DAOCNDI=0D,,05\r\n".toByteArray()
            else -> return byteArrayOf()
        }
    }

    override fun getRequest(): ByteArray {
        return "AT^DAOCNDI?\r\n".toByteArray()
    }
}
