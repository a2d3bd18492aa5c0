/*
 * Runs a pairing call whose sending and reply handling both branch on SdkState.deviceType. For H30
 * and H20, send creates a KeyManager2 or H20Pairing once and starts it, and onReceive forwards
 * incoming data to that same instance. Other devices send the given bytes on linkTypes[0], and
 * their replies are checked here. Replies end the call through complete() or onError, and any
 * exception while handling one is reported as a SkyException with code 0.
 */
package com.galbedex.rcsdk.link2

import com.galbedex.rcsdk.async.CodecUtils
import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.async.SdkState
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.common.error.SkyException
import org.json.JSONObject

class PairingHandler : BaseKeyCall() {
    private var h30Handler: KeyManager2? = null
    private var h20Handler: H20Pairing? = null

    /**
     * Packs header, command 0xEE, length 5 and five payload bytes into header + 8 bytes. i ends at
     * header + 2, so the checksum lands at header + 7, the last byte. Called from the H12 branch
     * of onReceive, where linkTypes[0] is RC.
     */
    fun sendPairRequest() {
        // Frame: header, command 0xEE, payload length, "ABCDE" payload, checksum
        val requestXor = ConnectionDefaults.magicBytesA.let { header ->
            ByteArray(header.size + 8).apply {
                var i = header.size
                System.arraycopy(header, 0, this, 0, header.size)
                this[i++] = 0xee.toByte()
                this[i++] = 5
                System.arraycopy("ABCDE".toByteArray(), 0, this, i, 5)
                this[i + 5] = CodecUtils.computeXorChecksum(this)
            }
        }
            SdkState.activeLink?.sendData(
                linkTypes[0],
               requestXor
            )
    }

    override fun onReceive(linkType: LinkType, receiveData: ByteArray, size: Int) {
        try {
        when (SdkState.deviceType) {
            DeviceType.G12,
            DeviceType.G20,
            DeviceType.G30,
            DeviceType.TC3,
            DeviceType.G16 -> {
                // Command-style replies are checked against CMD_AIRLINK_START_PAIR; H16 uses the
                // same check with requestPairAir.
                checkPairResponse(receiveData, "CMD_AIRLINK_START_PAIR")
            }

            DeviceType.H12 -> {
                val start = ConnectionDefaults.magicBytesA.size
                // H12 replies are binary. After the header, 0xEE with length 2 carries a two-byte
                // status: "OK" completes and "NO" fails. 0xEE with length 8 sends a new pair
                // request. Other statuses and commands are ignored, and a frame too short to index
                // throws into the catch below.
                if ((receiveData[start].toInt().toByte() == 0xee.toByte()) &&
                    ((receiveData[start + 1].toInt().toByte() == 0x2.toByte()))
                ) {
                    val pairStatus = ByteArray(2)
                    var
                            i = 0
                    System.arraycopy(receiveData, start + 2, pairStatus, i, 2)
                    if (pairStatus[i] == 'O'.code.toByte() && pairStatus[1] == 'K'.code.toByte()) {
                        complete()
                    } else if (pairStatus[i] == 'N'.code.toByte() && pairStatus[1] == 'O'.code.toByte()) {
                        onError(SkyException(0, "ERROR"))
                    }
                } else if ((receiveData[start].toInt().toByte() == 0xee.toByte()) &&
                    ((receiveData[start + 1].toInt().toByte() == 0x8.toByte()))
                ) {
                    sendPairRequest()
                }

            }

            DeviceType.H12Pro -> {
                // Decodes the whole array and ignores size. Only CONNECT true completes.
                // False or a missing key leaves the call waiting for the timeout.
                var s = String(receiveData).trim()
                if (s.contains("{") && s.contains("}")) {
                    s =
                        s.substring(s.indexOf("{"), s.lastIndexOf("}") + 1)
                    val obj = JSONObject(s)
                    if (obj.has("SYS_INFO")) {
                        val sys = obj.getJSONObject("SYS_INFO")
                        if (sys.has("CONNECT")) {
                            if (sys.getBoolean("CONNECT")) {
                                complete()
                            }
                        }
                    }
                }
            }

            DeviceType.H16 -> {
                checkPairResponse(receiveData, "requestPairAir")
            }

            DeviceType.H30 -> {
                // Data that arrives before send has created the handler is dropped.
                if (h30Handler == null) return
                val keyManager2 = h30Handler
                keyManager2?.onReceive(linkType, receiveData, size)
            }

            DeviceType.H20 -> {
                if (h20Handler == null) return
                val h20Pairing = h20Handler
                h20Pairing?.onData(linkType, receiveData, size)
            }

            else -> {}
        }
        }catch (e:Exception){
            // Catches index errors on short H12 frames and JSON errors from the H12Pro branch.
            onError(SkyException(0, e.toString()))
        }
    }

    /**
     * A reply for a different command is ignored, so the call keeps waiting. A matching reply
     * completes only when argument 0 is 1, so args ["0"] fails. Null data, a parse failure or a
     * missing argument all end in onError.
     */
    private fun checkPairResponse(data: ByteArray?, cmd: String) {
        try {
            val command = CommandBuilder.parse(data!!)
            if (command.cmd() == cmd) {
                if (command.args()[0].toInt() == 1) {
                    complete()
                } else {
                    onError(SkyException(0, "ERROR"))
                }
            }
        } catch (_: java.lang.Exception) {
            onError(SkyException(0, "ERROR"))
        }
    }

    /**
     * H30 waits 180000 and H20 61000; the two longest values belong to the devices whose pairing
     * runs through a separate handler.
     */
    override val timeout: Long
        get() = when (SdkState.deviceType) {
            DeviceType.H30 -> {
                180_000L
            }

            DeviceType.H20 -> {
                61_000L
            }

            else -> 8000L
        }


    /**
     * data is ignored for H30 and H20, where the handler drives the exchange. Reusing the existing
     * handler keeps send and onReceive on one instance, so a repeated send calls start again on it
     * instead of creating a second one.
     */
    override fun send(data: ByteArray) {
        when (SdkState.deviceType) {
            DeviceType.H30 -> {
                if (h30Handler == null) {
                    h30Handler = KeyManager2(this)
                }
                h30Handler?.start()

            }

            DeviceType.H20 -> {
                if (h20Handler == null) {
                    h20Handler = H20Pairing(this)
                }
                h20Handler?.start()
            }

            else -> {
                SdkState.activeLink?.sendData(
                    linkTypes[0],
                    data
                )
            }
        }
    }

    override fun getData(): ByteArray {
        return ByteArray(0)
    }

    /**
     * linkTypes[0] is where send and sendPairRequest transmit. H30 and H20 also list a second
     * link, sky or RC2.
     */
    override val linkTypes: Array<LinkType>
        get() =
            when (SdkState.deviceType) {
                DeviceType.G12,
                DeviceType.G20,
                DeviceType.G30,
                DeviceType.TC3,
                DeviceType.G16 -> {
                    arrayOf(LinkType.AIRLINK_RC)
                }

                DeviceType.H12 -> {
                    arrayOf(LinkType.RC)
                }

                DeviceType.H12Pro -> {
                    arrayOf(LinkType.AIRLINK_RC)
                }

                DeviceType.H16 -> {
                    arrayOf(LinkType.AIRLINK_RC)
                }

                DeviceType.H30 -> {
                    arrayOf(LinkType.AIRLINK_RC, LinkType.AIRLINK_SKY)
                }

                DeviceType.H20 -> {
                    arrayOf(LinkType.AIRLINK_RC, LinkType.RC2)
                }

                else -> {
                    arrayOf(LinkType.RC)
                }
            }
}
