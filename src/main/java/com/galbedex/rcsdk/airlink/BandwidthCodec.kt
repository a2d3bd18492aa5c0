/*
 * Converts an uplink/downlink bandwidth pair to and from ^DSONSSB AT-command text. getRequest
 * sends the query. decode strips the prefix, spaces and OK from the reply and maps the two
 * comma-separated numbers through BandwidthValue.find. encode writes a set command with ul first
 * and dl second.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.codec.MessageCodec
import com.galbedex.rcsdk.common.airlink.Bandwidth
import com.galbedex.rcsdk.common.airlink.BandwidthValue
import com.galbedex.rcsdk.util.Logger

/**
 * H20 上下行带宽 编码/解码器
 */
class BandwidthCodec :
    MessageCodec<Bandwidth> {


    override fun decode(bytes: ByteArray): Bandwidth {
        val str = String(bytes)
        Logger.getDefault().debug(str)
        if (str.contains("^DSONSSB:", true)) {
            try {
                // A reply like "^DSONSSB: 3,4 OK" is reduced to "3,4"; a missing second field or a
                // non-numeric part throws, is logged, and falls through to the UNKNOWN pair.
                val valueStr = str.replace(" ", "").replace("^DSONSSB:", "").replace("OK", "").trim()
                val splits = valueStr.split(",")
                return Bandwidth(BandwidthValue.find(splits[0].toInt()),BandwidthValue.find(splits[1].toInt()))
            } catch (ex: Exception) {
                Logger.getDefault().debug("解析^DSONSSB出错 $ex")
            }
        }
        return Bandwidth(BandwidthValue.UNKNOWN,BandwidthValue.UNKNOWN)
    }

    override fun encode(t: Bandwidth?): ByteArray {
        val bandwidth = t ?: Bandwidth()
        return "AT^DSONSSB=${bandwidth.ul.value},${bandwidth.dl.value}\r\n".toByteArray()
    }

    override fun getRequest(): ByteArray {
        return "AT^DSONSSB?\r\n".toByteArray()
    }
}
