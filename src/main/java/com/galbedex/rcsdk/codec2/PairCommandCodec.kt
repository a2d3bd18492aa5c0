/*
 * Builds the start-pairing command for the current SdkState.deviceType. encode ignores its
 * argument and returns getRequest, and decode returns a new EmptyMsg without reading the bytes.
 * The format differs by device: a checksummed binary frame, an AT text line, or a CommandBuilder
 * command, while H30 and unlisted types get an empty array.
 */
package com.galbedex.rcsdk.codec2

import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.async.SdkState
import com.galbedex.rcsdk.codec.MessageCodec
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.common.EmptyMsg

/**
 * 对频命令编解码
 */
internal class PairCommandCodec(val mode: Int = 0) : MessageCodec<EmptyMsg> {

    override fun decode(bytes: ByteArray): EmptyMsg {
        return EmptyMsg()
    }

    override fun encode(value: EmptyMsg?): ByteArray {
        return getRequest()
    }

    override fun getRequest(): ByteArray {
        return when (SdkState.deviceType) {
            DeviceType.H12 -> {
                // The frame has eight bytes after the magic bytes: command 0xEE, length 5, the
                // five ASCII letters of RESET, and the checksum.
                val bytes = ByteArray(ConnectionDefaults.magicBytesA.size + 8)
                System.arraycopy(ConnectionDefaults.magicBytesA, 0, bytes, 0, ConnectionDefaults.magicBytesA.size)

                var p = ConnectionDefaults.magicBytesA.size
                bytes[p++] = 0xEE.toByte()
                bytes[p++] = 0x05
                val resetByte = "RESET".toByteArray()
                System.arraycopy(resetByte, 0, bytes, p, resetByte.size)

                p += resetByte.size
                // p points just past RESET, which is the last index, so the checksum fills the
                // final byte.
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
                    .encode("CMD_AIRLINK_START_PAIR", mode.toString(), "", "30")
            }
            else -> {
                ByteArray(0)
            }
        }
    }
}
