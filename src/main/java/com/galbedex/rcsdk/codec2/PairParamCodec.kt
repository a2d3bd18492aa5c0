/*
 * Builds the start-pairing command for the current SdkState.deviceType from a PairParam. The
 * output matches PairCommandCodec except on the G-series, where the value's mac and timeout are
 * sent. The constructor mode defaults to 1 here. decode returns PairParam("") without reading the
 * bytes, and getRequest returns an empty array.
 */
package com.galbedex.rcsdk.codec2

import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.async.SdkState
import com.galbedex.rcsdk.codec.MessageCodec
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.common.airlink.PairParam

/**
 * 对频参数编解码
 */
internal class PairParamCodec(val mode: Int = 1) : MessageCodec<PairParam> {

    override fun decode(bytes: ByteArray): PairParam {
        return PairParam("")
    }

    override fun encode(value: PairParam?): ByteArray {
        return when (SdkState.deviceType) {
            DeviceType.H12 -> {
                // RESET frame: command 0xEE, length 5, the five RESET bytes and the checksum in
                // the final byte.
                val bytes = ByteArray(ConnectionDefaults.magicBytesA.size + 8)
                System.arraycopy(ConnectionDefaults.magicBytesA, 0, bytes, 0, ConnectionDefaults.magicBytesA.size)

                var p = ConnectionDefaults.magicBytesA.size
                bytes[p++] = 0xEE.toByte()
                bytes[p++] = 0x05
                val resetByte = "RESET".toByteArray()
                System.arraycopy(resetByte, 0, bytes, p, resetByte.size)

                p += resetByte.size
                bytes[p] = CodecUtils.computeXorChecksum(bytes)
                bytes
            }
            DeviceType.H12Pro -> {
                "AT+WPS\r\n".toByteArray()
            }
            DeviceType.H16 -> {
                CommandBuilder
                    .encode("requestPairAir")
            }
            DeviceType.H30 -> {
                byteArrayOf()
            }
            DeviceType.G12,
            DeviceType.G20,
            DeviceType.G30,
            DeviceType.TC3,
            DeviceType.G16 -> {
                CommandBuilder
                    .encode("CMD_AIRLINK_START_PAIR", mode.toString(), value?.mac.toString(), value?.timeout.toString())
            }
            else -> {
                ByteArray(0)
            }
        }
    }

    override fun getRequest(): ByteArray {
        return ByteArray(0)
    }
}
