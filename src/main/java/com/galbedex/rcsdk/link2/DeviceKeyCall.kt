/*
 * Sends a command and judges its reply by rules chosen from SdkState.deviceType, which is read
 * again on every send, onReceive and linkTypes access. G30, G16, G20, G12 and TC3 use parsed
 * command frames on the RC air link, and H12Pro hands everything to the nested AirLinkAtHandler.
 * H20 and H30 use the numeric type argument to choose between AT text replies and binary frames
 * matched by one status byte. send records what the reply must match (command, mode, expectedByte,
 * isDaocndi), and onReceive reads those fields. Any other device type neither sends nor settles.
 */
package com.galbedex.rcsdk.link2

import android.text.TextUtils
import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.async.SdkState
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.common.error.DisconnectException
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.util.Logger
import org.json.JSONObject

class DeviceKeyCall(type: String?) : BaseKeyCall() {
    /**
     * Status byte expected at offset magicBytesA.size in binary replies. It starts at 0, and send
     * assigns it only in the H30 type 2 branch, while H20 and H30 type 2 both compare against it.
     */
    private var expectedByte: Byte = 0
    /**
     * Reply key recorded by send: the frame's cmd() for the G-series and TC3, or the AT text with
     * "AT", "?" and CRLF removed for H20 and H30. It stays empty until one of those sends runs.
     */
    private var command = ""
    private var mode = KeyCallMode.GET
    /**
     * Set only when an H30 type 0 or 1 query targets ^DAOCNDI, and cleared at the start of every
     * H20 or H30 send; onReceive reads it only in SET mode.
     */
    private var isDaocndi = false
    /**
     * The handler gets isSky true only when type parses to 1; a null or non-numeric type gives the
     * RC side.
     */
    private val airLinkRouter = AirLinkAtHandler(this, type?.toIntOrNull() == 1)
    /**
     * A null or non-numeric type becomes 0, which linkTypes maps to AIRLINK_RC on H20 but RC2 on
     * H30.
     */
    private var type = type?.toIntOrNull() ?: 0

    enum class KeyCallMode {
        SET, GET
    }

    class AirLinkAtHandler(
        val keycall: DeviceKeyCall,
        val isSky: Boolean
    ) {
        private var mode = AtCommandType.SET

        private enum class AtCommandType {
            SET, GET_UNKNOWN, GET_INFO, GET_UART, GET_SBUS
        }

        fun getLinkTypes(): Array<LinkType> {
            return if (isSky) arrayOf(LinkType.AIRLINK_SKY) else arrayOf(LinkType.AIRLINK_RC)
        }

        fun onReceive(linkType: LinkType, receiveData: ByteArray, size: Int) {
            try {
                keycall.deliver(receiveData)
                val data = String(receiveData).trim()
                // SET waits for AT+OK or AT+ERROR; any other text falls through to the sky
                // disconnect check.
                if (mode == AtCommandType.SET) {
                    if (data.contains("AT+OK", ignoreCase = true)) {
                        keycall.complete()
                        return
                    }
                    if (data.contains("AT+ERROR", ignoreCase = true)) {
                        keycall.onError(SkyException(0, "ERROR"))
                        return
                    }
                } else if (mode == AtCommandType.GET_UNKNOWN) {
                    keycall.complete()
                    return
                } else {
                    if (data.contains("{") && data.contains("}")) {
                        // Slices from the first "{" to the last "}" before JSON parsing; a
                        // malformed slice throws into the catch and reports onError.
                        val str = data.substring(data.indexOf("{"), data.lastIndexOf("}") + 1)
                        val response = JSONObject(str)
                        when (mode) {
                            AtCommandType.GET_INFO -> if (response.has("SYS_INFO")) {
                                keycall.complete()
                                return
                            }

                            AtCommandType.GET_UART -> if (response.has("BAUDRATE")) {
                                keycall.complete()
                                return
                            }

                            AtCommandType.GET_SBUS -> if (response.has("Failsafe")) {
                                keycall.complete()
                                return
                            }

                            else -> {}
                        }
                    }
                }

                // On the sky side, a reply such as {"SYS_INFO":{"CONNECT":false}} reports
                // DisconnectException; a missing CONNECT key does nothing.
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
                                    keycall.onError(e)
                                }
                            }
                        }
                    }
                }
            } catch (ex: Exception) {
                keycall.onError(SkyException(0, ex.toString()))
            }
        }

        fun send(data: ByteArray) {
            val s = String(data).trim()
            // Order matters: AT+INFO wins even with "-?", other "-?" commands are queries, and
            // anything else is SET; e.g. "AT+SBUS -?" gives GET_SBUS and "AT+XYZ -?" gives
            // GET_UNKNOWN.
            mode = when {
                s.contains("AT+INFO", ignoreCase = true) -> {
                    AtCommandType.GET_INFO
                }

                s.contains("-?") -> {
                    when {
                        s.contains("AT+UART", ignoreCase = true) -> AtCommandType.GET_UART
                        s.contains("AT+SBUS", ignoreCase = true) -> AtCommandType.GET_SBUS
                        else -> AtCommandType.GET_UNKNOWN
                    }
                }

                else -> AtCommandType.SET
            }
            SdkState.activeLink?.sendData(getLinkTypes()[0], data)
        }
    }

    override fun onReceive(linkType: LinkType, receiveData: ByteArray, size: Int) {
        when (SdkState.deviceType) {
            // Frames for another command are ignored; a matching frame completes when its first
            // argument is 1 and fails otherwise. Parse errors and a missing or non-numeric
            // argument report the exception message.
            DeviceType.G30, DeviceType.G16, DeviceType.G20, DeviceType.G12, DeviceType.TC3 -> {
                try {
                    val w = CommandBuilder.parse(receiveData)
                    if (w.cmd() == command) {
                        deliver(receiveData)
                        if (w.args()[0].toInt() == 1) {
                            complete()
                        } else {
                            onError(SkyException(0, "ERROR"))
                        }
                    }
                } catch (ex: Exception) {
                    onError(SkyException(0, ex.message ?: ""))
                }
            }

            DeviceType.H12Pro -> {
                airLinkRouter.onReceive(linkType, receiveData, size)
            }

            DeviceType.H20 -> {
                when (type) {
                    2 -> {
                        try {
                            // A frame too short for this read throws and is dropped silently, as
                            // is a non-matching byte, so only a match settles the call.
                            val resultByte = receiveData[ConnectionDefaults.magicBytesA.size]
                            if (resultByte == expectedByte) {
                                deliver(receiveData)
                                complete()
                            }
                        } catch (ex: Exception) {
                        }
                    }

                    else -> {
                        val data = String(receiveData).trim()
                        // Empty text is ignored, and so is any frame that arrives before a send
                        // has recorded a command.
                        if (TextUtils.isEmpty(data) || TextUtils.isEmpty(command)) return
                        // SET completes on any reply containing "OK", which is checked first, so a
                        // reply with both OK and ERR succeeds. GET completes when the reply starts
                        // with command; e.g. "AT^FOO?" records "^FOO", and "^FOO: 3" matches it.
                        if (mode == KeyCallMode.SET) {
                            if (data.contains("OK", ignoreCase = true)) {
                                deliver(receiveData)
                                complete()
                                return
                            }
                            if (!isDaocndi && data.contains("ERR", ignoreCase = true)) {
                                onError(SkyException(0, "ERROR"))
                                return
                            }
                        } else {
                            if (data.startsWith(command, ignoreCase = true)) {
                                deliver(receiveData)
                                complete()
                                return
                            }
                        }
                    }
                }
            }

            DeviceType.H30 -> {
                when (type) {
                    2 -> {
                        try {
                            val resultByte = receiveData[ConnectionDefaults.magicBytesA.size]
                            if (resultByte == expectedByte) {
                                deliver(receiveData)
                                complete()
                            }
                        } catch (ex: Exception) {
                        }
                    }

                    else -> {
                        val data = String(receiveData).trim()
                        if (TextUtils.isEmpty(data) || TextUtils.isEmpty(command)) return
                        if (mode == KeyCallMode.SET) {
                            if (data.contains("OK", ignoreCase = true)) {
                                deliver(receiveData)
                                complete()
                                return
                            }
                            if (!isDaocndi && data.contains("ERR", ignoreCase = true)) {
                                onError(SkyException(0, "ERROR"))
                                return
                            }
                        } else {
                            if (data.startsWith(command, ignoreCase = true)) {
                                deliver(receiveData)
                                complete()
                                return
                            }
                        }
                    }
                }
            }

            else -> {}
        }
    }

    /**
     * The link is resolved on every access, and the same type number maps differently per device;
     * e.g. type 1 is AIRLINK_SKY on H20 but AIRLINK_RC on H30.
     */
    override val linkTypes: Array<LinkType>
        get() {
            return when (SdkState.deviceType) {
                DeviceType.G30 -> arrayOf(LinkType.AIRLINK_RC)
                DeviceType.G16 -> arrayOf(LinkType.AIRLINK_RC)
                DeviceType.G20 -> arrayOf(LinkType.AIRLINK_RC)
                DeviceType.G12 -> arrayOf(LinkType.AIRLINK_RC)
                DeviceType.TC3 -> arrayOf(LinkType.AIRLINK_RC)
                DeviceType.H12Pro -> airLinkRouter.getLinkTypes()
                DeviceType.H20 -> when (type) {
                    0 -> arrayOf(LinkType.AIRLINK_RC)
                    1 -> arrayOf(LinkType.AIRLINK_SKY)
                    else -> arrayOf(LinkType.RC2)
                }

                DeviceType.H30 -> when (type) {
                    0 -> arrayOf(LinkType.RC2)
                    1 -> arrayOf(LinkType.AIRLINK_RC)
                    2 -> arrayOf(LinkType.AIRLINK_SKY)
                    else -> arrayOf(LinkType.AIRLINK_RC)
                }

                else -> arrayOf(LinkType.AIRLINK_RC)
            }
        }

    override fun send(data: ByteArray) {
        when (SdkState.deviceType) {
            // H12Pro bypasses command, mode and expectedByte; the handler keeps its own mode.
            DeviceType.H12Pro -> airLinkRouter.send(data)
            DeviceType.G30, DeviceType.G16, DeviceType.G20, DeviceType.G12, DeviceType.TC3 -> {
                // Parse failures here are not caught and propagate to the caller, unlike in the
                // H20 and H30 branches.
                command = CommandBuilder.parse(data).cmd()
                SdkState.activeLink?.sendData(linkTypes[0], data)
            }

            DeviceType.H20 -> {
                isDaocndi = false
                try {
                    val content = String(data).trim()
                    // On H20 only "AT^...?" is a query. Every other text, including "AT+...?", is
                    // SET and keyed on the text before "="; e.g. "AT^BAND=2" records "^BAND".
                    if (content.startsWith("AT^", ignoreCase = true) && content.contains("?")) {
                        mode = KeyCallMode.GET
                        // replace strips every "AT", not only the prefix, and ignores case; e.g.
                        // "AT^RATE?" becomes "^RE".
                        command = content
                            .replace("AT", "", ignoreCase = true)
                            .replace("?", "")
                            .replace("\r\n", "")
                        Logger.getDefault().debug("发送数据 get ${command} $content")
                    } else {
                        mode = KeyCallMode.SET
                        command = content.split("=")[0]
                            .replace("AT", "", ignoreCase = true)
                        Logger.getDefault().debug("发送数据 set ${command} $content")
                    }
                    SdkState.activeLink?.sendData(linkTypes[0], data)
                } catch (ex: Exception) {
                    onError(SkyException(0, ex.toString()))
                }
            }

            DeviceType.H30 -> {
                isDaocndi = false
                // Types 0 and 1 use AT text and type 2 uses binary frames; any other type sends
                // nothing, even though linkTypes maps it to AIRLINK_RC.
                when (type) {
                    0, 1 -> {
                        try {
                            val content = String(data).trim()
                            if (content.startsWith("AT^", ignoreCase = true) && content.contains("?")) {
                                mode = KeyCallMode.GET
                                command = content
                                    .replace("AT", "", ignoreCase = true)
                                    .replace("?", "")
                                    .replace("\r\n", "")
                                if (command.equals("^DAOCNDI", ignoreCase = true)) {
                                    isDaocndi = true
                                }
                            } else if (content.startsWith("AT+", ignoreCase = true) && content.contains("?")) {
                                mode = KeyCallMode.GET
                                command = content
                                    .replace("AT", "", ignoreCase = true)
                                    .replace("?", "")
                                    .replace("\r\n", "")
                                if (command.equals("+CFUN", ignoreCase = true)) {
                                    command = "+CFUN"
                                }
                            } else {
                                mode = KeyCallMode.SET
                                // The SET key is the text before the first "=", e.g. "AT+CFUN=1"
                                // gives "+CFUN". "damr" is switched to GET, so its reply must
                                // start with the command rather than contain OK.
                                command = content.split("=")[0]
                                    .replace("AT", "", ignoreCase = true)
                                if (command.equals("damr", ignoreCase = true)) {
                                    mode = KeyCallMode.GET
                                }
                                if (command.equals("+CFUN", ignoreCase = true)) {
                                    command = "+CFUN"
                                }
                            }
                            SdkState.activeLink?.sendData(linkTypes[0], data)
                        } catch (ex: Exception) {
                            onError(SkyException(0, ex.toString()))
                        }
                    }

                    2 -> {
                        try {
                            // The byte at offset magicBytesA.size is both the reply key and the
                            // branch selector; a frame too short for it throws into onError.
                            expectedByte =
                                data[ConnectionDefaults.magicBytesA.size]
                            // For 0xD1 the call completes right after sending, with empty data,
                            // and no reply is awaited.
                            if (expectedByte == 0xD1.toByte()) {
                                SdkState.activeLink?.sendData(linkTypes[0], data)
                                deliver(ByteArray(0))
                                complete()
                            } else {
                                SdkState.activeLink?.sendData(linkTypes[0], data)
                            }
                        } catch (ex: Exception) {
                            onError(SkyException(0, ex.toString()))
                        }
                    }
                }
            }

            else -> {}
        }
    }
}
