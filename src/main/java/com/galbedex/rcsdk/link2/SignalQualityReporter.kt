/*
 * Turns each incoming link frame into a signal-quality output, picking a parser by
 * SdkState.deviceType and an output shape by the mode parsed from the constructor argument.
 * Percentage modes reduce command, JSON or ^DAPRI/^DRPRI text frames to one number; mode 1
 * forwards per-frame details; mode 2 fills the shared ConnectionStatus and sends it as JSON.
 * Results leave through send, which hands them to deliver, and each branch that sends then calls
 * complete(). The status object and the moving-average filters live as long as the reporter, so
 * outputs depend on earlier frames. In mode 2, some device types must see an A-link record before
 * the B-link record.
 */
package com.galbedex.rcsdk.link2

import com.galbedex.rcsdk.async.CommandBuilder
import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.async.MovingAverageFilter
import com.galbedex.rcsdk.async.SdkState
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.link.RcLink
import com.galbedex.rcsdk.util.Logger
import com.galbedex.rcsdk.util.MathUtils
import com.galbedex.rcsdk.utils.RCSDKUtils
import org.json.JSONObject
import kotlin.math.abs

/**
 * 信号质量指示检查:
 * - mode:
 *   - 0: 百分比返回
 *   - 1: 返回链路状态详细信息 (JSON)
 *   - 2: 返回链路状态综合信息 (JSON)
 */
class SignalQualityReporter(
    // 获取链路状态方式, 0代表返回百分比接口, 否则代表返回实际链路状态值
    isOutputRawString: String = "0"
) : BaseKeyCall() {

    /**
     * Text that is not an integer, such as "abc", gives mode 0. Values other than 1 and 2 reach
     * the percentage output in every device path except H20, which acts only on 0, 1 and 2.
     */
    private val mode: Int = isOutputRawString.toIntOrNull() ?: 0

    init {
        // Initializers run in declaration order, so this runs before status and the filters below
        // exist; send must not touch them. The "0" is the output before any frame arrives.
        send("0".toByteArray())
    }

    /**
     * Shape of the mode 2 output. One instance is reused across frames: the G and H16 paths
     * replace sysInfo whole, while H12Pro, H30 and H20 add keys to it, so older keys stay until
     * they are overwritten.
     */
    class ConnectionStatus {
        var connected: Boolean = false
        /**
         * The initial value is replaced by SdkState.deviceType at the start of every onReceive.
         */
        var deviceType: DeviceType = RCSDKUtils.getDeviceType()
        var sysInfo: JSONObject = JSONObject()

        /**
         * Builds, for example, {"CONNECT":true,"DEVICE_TYPE":"H30","SYS_INFO":{...}}, where
         * DEVICE_TYPE is the enum's toString() and SYS_INFO is nested as an object, not as a
         * string.
         */
        fun toJson(): String {
            return JSONObject().apply {
                put("CONNECT", connected)
                put("DEVICE_TYPE", deviceType.toString())
                put("SYS_INFO", sysInfo)
            }.toString()
        }
    }

    private val status = ConnectionStatus()
    private val signalTable = MovingAverageFilter(8)
    /**
     * rateTable smooths the G-series percentage, and qualityTable and latencyTable feed the H12Pro
     * score. Each gets one value per frame that uses it.
     */
    private val rateTable = MovingAverageFilter(5)
    private val qualityTable = MovingAverageFilter(2)
    private val latencyTable = MovingAverageFilter(3)

    /**
     * Removes every double quote and then parses, so "\"-87\"" gives -87. Text that is empty or
     * non-numeric, or that keeps a leading or trailing space such as " 5", gives 0 instead of
     * throwing.
     */
    private fun parseQuotedInt(temp: String): Int {
        return temp.replace("\"", "").toIntOrNull() ?: 0
    }

    /**
     * This is evaluated on each read, so it follows SdkState.deviceType at that moment. H16 and
     * every unlisted type both map to AIRLINK_RC.
     */
    override val linkTypes: Array<LinkType> get() {
        return when (SdkState.deviceType) {
            DeviceType.H30 -> arrayOf(LinkType.RC2, LinkType.AIRLINK_SKY2,)
            DeviceType.H20 -> arrayOf(LinkType.RC2)
            DeviceType.H16 -> arrayOf(LinkType.AIRLINK_RC)
            else -> arrayOf(LinkType.AIRLINK_RC)
        }
    }

    /**
     * Branches on the device type. A branch that produces output calls complete() after send.
     * Frames it does not recognise return without output, and any exception is logged with nothing
     * sent.
     */
    override fun onReceive(linkType: LinkType, receiveData: ByteArray, size: Int) {
        // size is not used, so every byte of receiveData is decoded as UTF-8. Only the H12Pro path
        // uses this trimmed copy; H30 and H20 decode again without trimming.
        val rawStr : String = String(receiveData).trim()

        try {
            // Keeps the mode 2 DEVICE_TYPE in line with the current SdkState, not with the value
            // read at construction.
            status.deviceType = SdkState.deviceType

            when (SdkState.deviceType) {
                DeviceType.G12, DeviceType.G20, DeviceType.G30, DeviceType.TC3, DeviceType.G16 -> {
                    Logger.getDefault().debug("处理G12信号质量")
                    // Falls back to true when the active link is not an RcLink or gives no
                    // transfer module. true selects ap_snr below, and false selects dev_snr.
                    val link = (SdkState.activeLink as? RcLink)?.getTransferModule()?.isReady() ?: true
                    val decode = CommandBuilder.parse(receiveData)

                    // Only CMD_AIRLINK_1V1INFO frames are used; the second argument carries their
                    // JSON. Any other command returns without sending or completing.
                    if (decode.cmd() != "CMD_AIRLINK_1V1INFO") return

                    val obj = JSONObject(decode.args()[1])
                    val connect = obj.getBoolean("dev_connect")
                    // When dev_connect is false, signal stays 0 and rateTable is not updated.
                    var signal = 0

                    if (connect) {
                        var snr = if (link) obj.getInt("ap_snr") else obj.getInt("dev_snr")

                        // A reading outside 0..100 becomes 0, which then takes the i == 0 path and
                        // feeds 0 into the filter.
                        if (snr < 0 || snr > 100) {
                            snr = 0
                        }

                        // 按信噪比分段线性映射为百分比, 再做移动平均
                        val snrTable = intArrayOf(0, 2, 4, 7, 9, 12, 15)
                        // Any snr of 15 or more maps straight to 100. Below 15 the loop always
                        // finds an entry, because the last entry is 15.
                        if (snr >= snrTable[snrTable.size - 1]) {
                            signal = rateTable.update(100)
                        } else {
                            for (i in 0..snrTable.size - 1) {
                                if (snrTable[i] >= snr) {
                                    // i is 0 only when snr is at or below the first entry, which
                                    // after the range check means snr == 0.
                                    if (i == 0) {
                                        signal = rateTable.update(0)
                                        break
                                    }

                                    // Each segment spans 100/7 ≈ 14.29. For snr 8, the first entry
                                    // ≥ 8 is 9 at i = 4, so ratio = 14.29*3 + (8-7)/(9-7)*14.29 =
                                    // 42.86 + 7.14 = 50.0. For snr 14, ratio ≈ 80.95.
                                    val percentage = 100.0 / (snrTable.size)
                                    val ratio =
                                            (percentage * (i - 1)) +
                                                    ((MathUtils.clampInt(
                                                            snr,
                                                            snrTable[i - 1],
                                                            snrTable[i]
                                                    ) -
                                                            snrTable[i - 1]) /
                                                            (snrTable[i] - snrTable[i - 1])
                                                                    .toFloat() * percentage)
                                    // toInt truncates, so 80.95 becomes 80. The filter's returned
                                    // value, not the raw ratio, becomes signal.
                                    signal = rateTable.update(ratio.toInt())
                                    break
                                }
                            }
                        }
                    }

                    // signal appears only in the mode 1 output. Mode 2 parses args()[1] again, so
                    // its SYS_INFO has no signal key.
                    obj.put("signal", signal)
                    when (mode) {
                        1 -> send(obj.toString().toByteArray())
                        2 -> {
                            status.connected = connect
                            status.sysInfo = JSONObject(decode.args()[1])
                            send(status.toJson().toByteArray())
                        }
                        else -> send(signal.toString().toByteArray())
                    }
                    // Every CMD_AIRLINK_1V1INFO frame completes, whatever the mode and connection
                    // state.
                    complete()
                }

                DeviceType.H16 -> {
                    Logger.getDefault().debug("处理H16信号质量")
                    // Any frame whose command is not onControllerSignalChanged returns with
                    // nothing sent.
                    val decode =
                            CommandBuilder.parse(receiveData).takeIf {
                                it.cmd() == "onControllerSignalChanged"
                            }
                                    ?: return

                    when (mode) {
                        // Catches mode 0 and every mode outside 1..2.
                        !in 1..2 -> {
                            val obj = JSONObject(decode.args()[0])
                            // toBoolean() is true only for "true" in any letter case. A missing
                            // connect or rcSignal key throws and ends up in the catch.
                            val connect = obj.getString("connect").toBoolean()
                            val signal = obj.getInt("rcSignal")
                            if (connect) {
                                // abs turns a reading such as -70 into 70 before scaling. The
                                // output is 100 - 100*ratio, truncated, so a ratio of 0.25 sends
                                // 75.
                                val snr = abs(signal).let { s ->
                                    MathUtils.scaledRatio(
                                        s,
                                        ConnectionDefaults.h16SignalMin,
                                        ConnectionDefaults.h16SignalMax,
                                        1.0f
                                    )
                                }
                                send(((100.0 - 100.0 * snr)).toInt().toString().toByteArray())
                                complete()
                            } else {
                                send("0".toByteArray())
                                complete()
                            }
                        }
                        2 -> {
                            val obj = JSONObject(decode.args()[0])
                            val connect = obj.getString("connect").toBoolean()
                            status.connected = connect
                            // The whole frame object replaces sysInfo, so keys from earlier frames
                            // are dropped.
                            status.sysInfo = obj
                            send(status.toJson().toByteArray())
                            complete()
                        }
                        else -> {
                            // Mode 1 forwards the first argument's text unchanged.
                            send(decode.args()[0].toByteArray())
                            complete()
                        }
                    }
                }

                DeviceType.H12Pro -> {
                    Logger.getDefault().debug("处理H12Pro信号质量")
                    // Keeps only the text from the first "{" to the last "}", so "OK {...} end" is
                    // parsed as "{...}". Frames without both braces produce nothing.
                    if (rawStr.contains("{") && rawStr.contains("}")) {
                        val data = rawStr.substring(rawStr.indexOf("{"), rawStr.lastIndexOf("}") + 1)
                        val jsonObject = JSONObject(data)

                        // 检查是否存在 SYS_INFO 对象
                        if (jsonObject.has("SYS_INFO")) {
                            // Frames without SYS_INFO send nothing and do not complete.
                            when (mode) {
                                !in 1..2 -> { // 返回百分比
                                    val sysInfo = jsonObject.getJSONObject("SYS_INFO")
                                    // When CONNECT is absent, nothing is sent and the call does
                                    // not complete.
                                    if(sysInfo.has("CONNECT")) {
                                        if (sysInfo.getBoolean("CONNECT")) {
                                            val rssi = sysInfo.getInt("RSSI")
                                            val snrA = sysInfo.getInt("SNR_A")
                                            val snrB = sysInfo.getInt("SNR_B")
                                            val noise = sysInfo.getInt("NOISE")
                                            sysInfo.getString("RxRate")
                                            // Latency is truncated toward zero, so 35.7 becomes
                                            // 35.
                                            val latency = sysInfo.getDouble("Latency").toInt()

                                            if (sysInfo.has("Quality")) {
                                                // Latency is smoothed first and then clamped, so the
                                                // latency part runs linearly from 100 at 20 or below
                                                // to 0 at 120 or above.
                                                val lcp = MathUtils.clampInt(latencyTable.update(latency), 20, 120)
                                                // Example: a filtered latency of 70 gives 100 - 50 =
                                                // 50, and a filtered Quality of 80 gives (50*50 +
                                                // 80*50)/100 = 65.
                                                val qos = (((100 - (((lcp - 20f) / 100f) * 100f).toInt()) * 50) + (qualityTable.update(sysInfo.getInt("Quality")) * 50)) / 100
                                                send(qos.toString().toByteArray())
                                                complete()
                                            } else {
                                                val lcp = MathUtils.clampInt(latencyTable.update(latency), 20, 120)
                                                val cpt = 100 - (((lcp - 20f) / 100f) * 100f).toInt()
                                                // Integer division applies at each step. SNR_A 10,
                                                // SNR_B 13, RSSI -60 and NOISE -90 give 11*3 - (-12)
                                                // + (-18) = 27.
                                                var snrBase = ((snrA + snrB) / 2 * 3) - (rssi / 5) + (noise / 5)
                                                if (snrBase > 100) snrBase = 100
                                                // Values are capped at 100, and anything below 20 is
                                                // replaced by 10, so a weak reading of 15 is scored
                                                // as 10.
                                                val snrRate = if (snrBase < 20) 10 else snrBase

                                                // Latency and SNR weigh equally, and the integer
                                                // division truncates the result.
                                                val qos = (cpt*50 + (qualityTable.update(snrRate) * 50)) / 100
                                                send(qos.toString().toByteArray())
                                                complete()
                                            }
                                        } else {
                                            send("0".toByteArray())
                                            complete()
                                        }
                                    }
                                }
                                1 -> {
                                    // Sends the extracted object serialized again, so text outside
                                    // the braces is dropped.
                                    send(jsonObject.toString().toByteArray())
                                    complete()
                                }
                                2 -> { // 精简数据
                                    val sysInfo = jsonObject.getJSONObject("SYS_INFO")
                                    if(sysInfo.has("CONNECT")) {
                                        // Values are merged into the shared sysInfo, so keys from
                                        // earlier frames that this frame lacks stay in the output.
                                        status.connected = sysInfo.getBoolean("CONNECT")
                                        val iterator = sysInfo.keys()
                                        iterator.forEach { key ->
                                            when (key) {
                                                "Latency" -> {
                                                    // Truncated and then divided as integers, so 250.7
                                                    // stores 2.
                                                    val latency = sysInfo.getDouble("Latency").toInt() / 100
                                                    status.sysInfo.put("Latency", latency)
                                                }
                                                else -> status.sysInfo.put(key, sysInfo.getString(key))
                                            }
                                        }
                                        send(status.toJson().toByteArray())
                                        complete()
                                    }
                                }
                            }
                        }
                    }
                }

                DeviceType.H30 -> {
                    // Unlike the H12Pro path, this text is not trimmed.
                    val line = String(receiveData)
                    Logger.getDefault().debug("处理H30信号质量")
                    
                    when (mode) {
                        1 -> {
                            if (linkType == LinkType.RC2) {
                                if (line.contains("^DAPRI:", true)) {
                                    // Takes only the text between the first and second colon,
                                    // trims it and splits it on commas. A list too short for the
                                    // indices read below throws, and the frame is dropped through
                                    // the catch.
                                    val temp = line.split(":")[1].trim().split(",")

                                    val obj = JSONObject()
                                    // Dot-separated parts 12 to 15 are each stripped of quotes,
                                    // parsed and joined as a four-number dotted string. An address
                                    // with fewer than 16 parts throws.
                                    val ips = temp[0].split(".")

                                    obj.put("cmd", "DAPRI")
                                    obj.put("ip", "${parseQuotedInt(ips[12])}.${parseQuotedInt(ips[13])}.${parseQuotedInt(ips[14])}.${parseQuotedInt(ips[15])}")
                                    obj.put("index", parseQuotedInt(temp[1]))
                                    obj.put("rssi", parseQuotedInt(temp[2]))
                                    obj.put("rsrp", parseQuotedInt(temp[4]))
                                    obj.put("rsrq", parseQuotedInt(temp[5]))
                                    obj.put("snr", parseQuotedInt(temp[6]))
                                    obj.put("tx_power", parseQuotedInt(temp[8]))
                                    obj.put("mcs", parseQuotedInt(temp[12]))

                                    send(obj.toString().toByteArray())
                                    complete()
                                }
                            } else if (linkType == LinkType.AIRLINK_SKY2) {
                                // The DRPRI field positions differ from the DAPRI ones, so each
                                // record type needs its own index map.
                                if (line.contains("^DRPRI:", true)) {
                                    val temp = line.split(":")[1].trim().split(",")

                                    val obj = JSONObject()
                                    obj.put("cmd", "DRPRI")
                                    obj.put("index", parseQuotedInt(temp[0]))
                                    obj.put("rssi", parseQuotedInt(temp[3]))
                                    obj.put("rsrp", parseQuotedInt(temp[5]))
                                    obj.put("rsrq", parseQuotedInt(temp[6]))
                                    obj.put("snr", parseQuotedInt(temp[7]))
                                    obj.put("tx_power", parseQuotedInt(temp[9]))
                                    obj.put("mcs", parseQuotedInt(temp[13]))

                                    send(obj.toString().toByteArray())
                                    complete()
                                }
                            }
                        }

                        2 -> {
                            if (linkType == LinkType.RC2) {
                                // Set for every RC2 frame in this mode, before the line content is
                                // checked.
                                status.connected = true
                                if (line.contains("^DAPRI:", true)) {
                                    val temp = line.split(":")[1].trim().split(",")
                                    // Here the link number is the second field after the colon,
                                    // following the address.
                                    val rat = parseQuotedInt(temp[1])

                                    status.sysInfo.put("cmd", "DRPRI")

                                    // A 链路数据先缓存, 收到 B 链路数据后一并发送
                                    when (rat) {
                                        // Link 1 values are only stored. Link 2 stores its values
                                        // and sends, so one output carries the latest A and B
                                        // values. If B arrives first, the output holds only B keys
                                        // plus whatever earlier rounds left. Any other link number
                                        // changes only cmd and sends nothing.
                                        1 -> {
                                            status.sysInfo.put("RSSI_A", parseQuotedInt(temp[3]))
                                            status.sysInfo.put("RSRP_A", parseQuotedInt(temp[5]))
                                            status.sysInfo.put("RSRQ_A", parseQuotedInt(temp[6]))
                                            status.sysInfo.put("SNR_A", parseQuotedInt(temp[7]))
                                            status.sysInfo.put("TX_POWER_A", parseQuotedInt(temp[9]))
                                            status.sysInfo.put("MCS_A", parseQuotedInt(temp[13]))
                                        }
                                        2 -> {
                                            status.sysInfo.put("RSSI_B", parseQuotedInt(temp[3]))
                                            status.sysInfo.put("RSRP_B", parseQuotedInt(temp[5]))
                                            status.sysInfo.put("RSRQ_B", parseQuotedInt(temp[6]))
                                            status.sysInfo.put("SNR_B", parseQuotedInt(temp[7]))
                                            status.sysInfo.put("TX_POWER_B", parseQuotedInt(temp[9]))
                                            status.sysInfo.put("MCS_B", parseQuotedInt(temp[13]))

                                            send(status.toJson().toByteArray())
                                            complete()
                                        }
                                    }
                                }
                            }
                        }

                        else -> {
                            // Used for mode 0 and any mode outside 1..2. Unlike the H12Pro path,
                            // the line is parsed whole, without cutting out the text between the
                            // braces.
                            if (line.contains("{") && line.contains("}")) {
                                val jsonObject = JSONObject(line)
                                val connect = jsonObject.getString("connect").toBoolean()
                                val signal = jsonObject.getInt("rcSignal")
                                if (connect) {
                                    // rcSignal is sent as received, with no scaling, unlike the
                                    // H16 and H20 paths.
                                    send(signal.toString().toByteArray())
                                    complete()
                                } else {
                                    send("0".toByteArray())
                                    complete()
                                }
                            }
                        }
                    }
                }

                DeviceType.H20 -> {
                    Logger.getDefault().debug("处理H20信号质量")
                    val line = String(receiveData)
                    when (mode) {
                        // Only mode 0 gives a percentage here. Modes outside 0..2 produce nothing
                        // for H20.
                        0 -> {
                            if (line.contains("{") && line.contains("}")) {
                                val jsonObject = JSONObject(line)
                                val connect = jsonObject.getString("connect").toBoolean()
                                val signal = jsonObject.getInt("rcSignal")
                                if (connect) {
                                    // Same formula as H16, 100 - 100*ratio truncated, but with
                                    // 0.5f as the last argument instead of 1.0f.
                                    val snr = abs(signal).let { s ->
                                        MathUtils.scaledRatio(s, ConnectionDefaults.h20SignalMin, ConnectionDefaults.h20SignalMax, 0.5f)
                                    }
                                    send(((100.0 - 100.0 * snr)).toInt().toString().toByteArray())
                                    complete()
                                } else {
                                    send("0".toByteArray())
                                    complete()
                                }
                            }
                        }

                        1 -> if (linkType == LinkType.RC2) {
                            if (line.contains("^DAPRI:", true)) {
                                // All spaces are removed and the prefix is deleted rather than
                                // split on a colon, so text before the prefix stays in the first
                                // field. Field positions differ from the H30 parser.
                                val temp = line.replace(" ", "").replace("^DAPRI:", "", true).split(",")

                                val obj = JSONObject()
                                val ips = temp[0].split(".")

                                obj.put("cmd", "DAPRI")
                                obj.put("ip", "${parseQuotedInt(ips[12])}.${parseQuotedInt(ips[13])}.${parseQuotedInt(ips[14])}.${parseQuotedInt(ips[15])}")
                                obj.put("index", parseQuotedInt(temp[1]))
                                obj.put("rssi", parseQuotedInt(temp[3]))
                                obj.put("rsrp", parseQuotedInt(temp[5]))
                                obj.put("snr", parseQuotedInt(temp[7]))
                                obj.put("tx_power", parseQuotedInt(temp[9]))
                                obj.put("mcs", parseQuotedInt(temp[13]))

                                send(obj.toString().toByteArray())
                                complete()
                            }
                        } else if (linkType == LinkType.AIRLINK_SKY) {
                            if (line.contains("^DRPRI:", true)) {
                                val temp = line.replace(" ", "").replace("^DRPRI:", "", true).split(",")

                                val obj = JSONObject()
                                obj.put("cmd", "DRPRI")
                                obj.put("index", parseQuotedInt(temp[0]))
                                obj.put("rssi", parseQuotedInt(temp[4]))
                                obj.put("rsrp", parseQuotedInt(temp[6]))
                                obj.put("snr", parseQuotedInt(temp[8]))
                                obj.put("tx_power", parseQuotedInt(temp[10]))
                                obj.put("mcs", parseQuotedInt(temp[14]))

                                send(obj.toString().toByteArray())
                                complete()
                            }
                        }

                        2 -> if (linkType == LinkType.RC2) {
                            if (line.contains("^DAPRI:", true)) {
                                val temp = line.replace(" ", "").replace("^DAPRI:", "", true).split(",")
                                // Caches and sends like the H30 mode 2 path, without RSRQ.
                                // status.connected is not set here, so CONNECT shows the last
                                // value set, which is false on a new instance.
                                val rat = parseQuotedInt(temp[1])

                                status.sysInfo.put("cmd", "DRPRI")

                                // A 链路数据先缓存, 收到 B 链路数据后一并发送
                                when (rat) {
                                    1 -> {
                                        status.sysInfo.put("RSSI_A", parseQuotedInt(temp[3]))
                                        status.sysInfo.put("RSRP_A", parseQuotedInt(temp[5]))
                                        status.sysInfo.put("SNR_A", parseQuotedInt(temp[7]))
                                        status.sysInfo.put("TX_POWER_A", parseQuotedInt(temp[9]))
                                        status.sysInfo.put("MCS_A", parseQuotedInt(temp[13]))
                                    }
                                    2 -> {
                                        status.sysInfo.put("RSSI_B", parseQuotedInt(temp[3]))
                                        status.sysInfo.put("RSRP_B", parseQuotedInt(temp[5]))
                                        status.sysInfo.put("SNR_B", parseQuotedInt(temp[7]))
                                        status.sysInfo.put("TX_POWER_B", parseQuotedInt(temp[9]))
                                        status.sysInfo.put("MCS_B", parseQuotedInt(temp[13]))

                                        // The output carries the latest A values cached earlier
                                        // together with these B values.
                                        send(status.toJson().toByteArray())
                                        complete()
                                    }
                                }
                            }
                        }
                    }
                }

                else -> {
                    // Other device types send nothing and do not complete.
                    Logger.getDefault().debug("未处理信号质量")
                }
            }

        } catch (e: Exception) {
            // Missing keys, malformed JSON and field lists that are too short all end here. The
            // frame is logged, nothing is sent and complete() is not called.
            Logger.getDefault().debug("处理遥控器信号出错：$e")
        }

    }

    /** Nothing goes out: what is sent is the output, kept for the reader of the key. */
    override fun send(data: ByteArray) {
        // The initial "0" from init and every result from onReceive pass through here, so a change
        // here affects every device branch.
        deliver(data)
    }
}
