/*
 * Turns the radio on or off with AT+CFUN and reads its state back. decode returns true only when
 * the text left after removing the +CFUN: prefix, spaces and OK is exactly "1". Any other reply,
 * including one without the prefix, gives false.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.codec.MessageCodec
import com.galbedex.rcsdk.util.Logger

/**
 * 无线电功率 编码/解码器
 */
class RadioPowerCodec :
    MessageCodec<Boolean> {


    override fun decode(bytes: ByteArray): Boolean {
        val str = String(bytes)
        Logger.getDefault().debug(str)
        if (str.contains("+CFUN:", true)) {
            try {
                val valueStr = str.replace(" ", "").replace("+CFUN:", "").replace("OK", "").trim()
                return valueStr == "1"
            } catch (ex: Exception) {
                Logger.getDefault().debug("解析+CFUN $ex")
            }
        }
        return  false
    }

    override fun encode(t: Boolean?): ByteArray {
        // Null and false both send the off command.
        return if(t == true){
            "AT+cfun=1\r\n".toByteArray()
        } else {
            "AT+cfun=0\r\n".toByteArray()
        }
    }

    override fun getRequest(): ByteArray {
        return "AT+Cfun?\r\n".toByteArray()
    }
}
