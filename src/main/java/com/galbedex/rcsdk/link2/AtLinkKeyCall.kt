/*
 * Sends AT text commands over one air link and settles the call from the text reply. The
 * constructor string picks the sky or RC side ("1" means sky), and that choice fixes linkTypes.
 * send sorts the outgoing command into a mode, and onReceive uses that mode to decide which reply
 * counts as success. Plain commands wait for AT+OK or AT+ERROR, while queries wait for a JSON
 * object holding an expected key. On the sky side, any JSON reply whose SYS_INFO.CONNECT is false
 * also reports a disconnect.
 */
package com.galbedex.rcsdk.link2

import com.galbedex.rcsdk.async.SdkState
import com.galbedex.rcsdk.common.error.DisconnectException
import com.galbedex.rcsdk.common.error.SkyException
import org.json.JSONObject

@Deprecated(message = "使用CommonAirLinkKeyCall2替代")
class AtLinkKeyCall(isSkyAirLinkString: String) : BaseKeyCall() {
    private var isSky = true
    private var mode = AtLinkMode.COMMON

    init {
        // toInt throws NumberFormatException for a non-numeric string, so construction fails; any
        // number other than 1 selects the RC side.
        isSky = isSkyAirLinkString.toInt() == 1
    }

    enum class AtLinkMode {
        COMMON,
        AT_INFO,
        AT_UART,
        AT_SBUS,
    }

    override fun onReceive(linkType: LinkType, receiveData: ByteArray, size: Int) {
        try {
            deliver(receiveData)
            val data = String(receiveData).trim()
            if (mode == AtLinkMode.COMMON) {
                if (data.contains("AT+OK", ignoreCase = true)) {
                    complete()
                    return
                }
                if (data.contains("AT+ERROR", ignoreCase = true)) {
                    onError(SkyException(0, "ERROR"))
                    return
                }
            } else {
                if (data.contains("{") && data.contains("}")) {
                    // Takes the span from the first "{" to the last "}", so text around the JSON
                    // is skipped; e.g. "x{"BAUDRATE":1}\r\n" yields {"BAUDRATE":1}.
                    val str = data.substring(data.indexOf("{"), data.lastIndexOf("}") + 1)
                    val response = JSONObject(str)
                    when (mode) {
                        AtLinkMode.AT_INFO -> if (response.has("SYS_INFO")) {
                            complete()
                            return
                        }

                        AtLinkMode.AT_UART -> if (response.has("BAUDRATE")) {
                            complete()
                            return
                        }

                        AtLinkMode.AT_SBUS -> if (response.has("Failsafe")) {
                            complete()
                            return
                        }

                        else -> {}
                    }
                }
            }

            // Runs for any reply that did not already return, including COMMON replies that
            // contain neither AT+OK nor AT+ERROR.
            if (isSky) {
                if (data.contains("{") && data.contains("}")) {
                    val str = data.substring(data.indexOf("{"), data.lastIndexOf("}") + 1)
                    val response = JSONObject(str)
                    if (response.has("SYS_INFO")) {
                        val sysinfo = response.getJSONObject("SYS_INFO")
                        if (sysinfo.has("CONNECT")) {
                            val isDisconnect = !sysinfo.getBoolean("CONNECT")
                            if (isDisconnect) {
                                val e = DisconnectException()
                                onError(e)
                            }
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            onError(SkyException(0, ex.toString()))
        }
    }

    override val linkTypes: Array<LinkType>
        get() {
            return if (isSky) arrayOf(LinkType.AIRLINK_SKY) else arrayOf(LinkType.AIRLINK_RC)
        }

    override fun send(data: ByteArray) {
        val s = String(data).trim()
        // UART and SBUS count as queries only with "-?", while AT+INFO is a query either way; e.g.
        // "AT+UART -?" gives AT_UART and "AT+UART=1" gives COMMON.
        mode = when {
            s.contains("AT+INFO", ignoreCase = true) -> AtLinkMode.AT_INFO
            s.contains("AT+UART", ignoreCase = true) && s.contains("-?") -> AtLinkMode.AT_UART
            s.contains("AT+SBUS", ignoreCase = true) && s.contains("-?") -> AtLinkMode.AT_SBUS
            else -> AtLinkMode.COMMON
        }
        SdkState.activeLink?.sendData(linkTypes[0], data)
    }
}
