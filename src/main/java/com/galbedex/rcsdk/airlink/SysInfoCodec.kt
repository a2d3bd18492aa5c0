/*
 * Builds system or version queries and decodes their replies as a String. type picks the query,
 * and both methods branch first on SdkState.deviceType. G12, G20, G30, TC3 and G16 use
 * CommandBuilder text commands. H20 and H30 use AT commands, and H30 type 2 uses a binary frame
 * that starts with ConnectionDefaults.magicBytesA. decode parses the right reply only when it runs
 * with the same type and device type as getRequest. Other combinations request an empty array, and
 * decode returns the raw bytes as text.
 */
package com.galbedex.rcsdk.airlink

import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.async.SdkState
import com.galbedex.rcsdk.codec.MessageCodec
import com.galbedex.rcsdk.common.DeviceType

class SysInfoCodec(val type: Int) :
    MessageCodec<String> {
    override fun decode(bytes: ByteArray): String {
        var result=bytes

        return when (SdkState.deviceType) {
            DeviceType.G12,
            DeviceType.G20,
            DeviceType.G30,
            DeviceType.TC3,
            DeviceType.G16 -> {

                when (type) {
                    0, 1 -> {
                        try {
                            // Argument 2 should start with a slash-separated value followed by a
                            // space. Its parts are reordered as [2][0][1] and joined to argument
                            // 5, so "x/y/z t" gives "zxy" plus a space and argument 5. If that
                            // fails, the fallback returns argument 5 and argument 2 unchanged,
                            // separated by a space, and it still throws when there are fewer than
                            // six arguments.
                            val time =
                                CommandBuilder.parse(
                                    result
                                ).args()[2].split(" ")[0].split(
                                    "/"
                                )
                            "${time[2]}${time[0]}${time[1]} ${
                                CommandBuilder.parse(
                                    result
                                ).args()[5]
                            }"

                        }catch (e:Exception){
                                "${CommandBuilder.parse(result).args()[5]} ${CommandBuilder.parse(result).args()[2]}"
                        }
                    }
                    // Types 2 to 5 return argument 1 as it is.
                    2, 3, 4, 5 -> {
                        CommandBuilder.parse(
                            result
                        ).args()[1]
                    }
                    else ->{
                        String(result)
                    }
                }
            }
            DeviceType.H20,
            DeviceType.H30 -> {
                when (type) {
                    0, 1 -> {
                        var info = String(result)
                        // Returns the text between the first and last double quote with all quotes
                        // removed. With no quote at all, both indexes are -1 and substring throws.
                        var left = info.indexOf("\"")
                        var right = info.lastIndexOf("\"")
                        info.substring(left, right).replace("\"", "")
                    }
                    2 -> {
                        // The reply is read as header, one command byte, a length byte at magicLen
                        // + 1 and then the payload. A length byte of 7 copies 7 bytes from
                        // magicLen + 2. A length above 127 reads as negative and the allocation
                        // throws.
                        val magicLen: Int = ConnectionDefaults.magicBytesA.size
                        val version = ByteArray(result[magicLen + 1].toInt())
                        System.arraycopy(
                            result,
                            magicLen + 2,
                            version,
                            0,
                            result[magicLen + 1].toInt()
                        )
                       String(version)
                    }
                    else ->{
                        String(result)
                    }
                }

            }
            else -> {
                String(result)
            }
        }
    }

    override fun getRequest(): ByteArray {
        return when (SdkState.deviceType) {
            DeviceType.G12,
            DeviceType.G20,
            DeviceType.G30,
            DeviceType.TC3,
            DeviceType.G16 -> {
                when (type) {
                    0 -> {
                        CommandBuilder.encode(
                            "CMD_AIRLINK_RC_GET_SYS_INFO"
                        )
                    }
                    1 -> {
                        CommandBuilder.encode(
                            "CMD_AIRLINK_SKY_GET_SYS_INFO"
                        )
                    }
                    2 -> {
                        CommandBuilder.encode(
                            "CMD_AIRLINK_SKY_GET_SYS_INFO_2"
                        )
                    }
                    3 -> {
                        CommandBuilder.encode(
                            "CMD_AIRLINK_RC_GET_SYS_INFO_2"
                        )
                    }
                    4 -> {
                        CommandBuilder.encode(
                            "CMD_AIRLINK_SKY_GET_SYS_INFO_2_AP"
                        )
                    }
                    5 -> {
                        CommandBuilder.encode(
                            "CMD_AIRLINK_SKY_GET_SYS_INFO_2_DEV"
                        )
                    }
                    else -> {
                        ByteArray(0)
                    }
                }
            }
            // H20 sends one AT query for both types 0 and 1, while H30 sends a different query for
            // type 1.
            DeviceType.H20 -> {
                when (type) {
                    0, 1 -> {
                        "AT^DGMR?\r\n".toByteArray()
                    }
                    else -> {
                        ByteArray(0)
                    }
                }
            }
            DeviceType.H30 -> {
                when (type) {
                    0 -> {
                        "AT^DGMR?\r\n".toByteArray()
                    }
                    // Type 1 sends at^damr with the sky host from ConnectionDefaults inside
                    // quotes.
                    1 -> {
                        "at^damr=0,\"${ConnectionDefaults.airLinkSkyHost}\"\r\n".toByteArray()
                    }
                    2 -> {
                        // Frame: header, command 0xF1, payload length, "VERSION" payload, checksum
                        val ack =
                            ConnectionDefaults.magicBytesA.let { header ->
                                ByteArray(header.size + 10).apply {
                                    // The frame is header + 1 command + 1 length + 7 payload + 1
                                    // checksum = header + 10 bytes. After the two increments, i is
                                    // header + 2, so the checksum lands at header + 9, the last
                                    // byte.
                                    var i = header.size
                                    System.arraycopy(header, 0, this, 0, header.size)
                                    this[i++] = 0xf1.toByte()
                                    this[i++] = 7
                                    System.arraycopy("VERSION".toByteArray(), 0, this, i, 7)
                                    // computeXorChecksum receives the whole frame while the last
                                    // slot is still zero.
                                    this[i + 7] = CodecUtils.computeXorChecksum(this)
                                }
                            }
                       ack
                    }
                    else -> {
                        ByteArray(0)
                    }
                }
            }
            else -> {
                ByteArray(0)
            }
        }
    }

    override fun encode(t: String?): ByteArray {
        return ByteArray(0)
    }
}
