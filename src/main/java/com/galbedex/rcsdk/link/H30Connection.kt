/*
 * Manages an AT-command link over two TCP endpoints, a ground side (rcEndpoint) and a sky side
 * (skyEndpoint), on top of LinkMonitor. start binds one listener per endpoint before the base
 * start runs. On each connect, that listener sends an AUTH line and two settings commands, and
 * stopPing sends the matching =0 commands and unbinds. Incoming bytes from either side pass
 * through dispatchData, which splits them into CRLF lines, forwards every line to listener
 * (ground) or secondListener (sky), and parses ground ^DAPRI lines into connectInfo. Figures from
 * report types 1 and 2 accumulate in connectInfo and are merged pairwise and scored before the
 * description is pushed to listener.
 */
package com.galbedex.rcsdk.link

import android.content.Context
import android.text.TextUtils
import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.commmanager.TCPCommManager
import com.galbedex.rcsdk.util.Logger
import com.galbedex.rcsdk.util.MathUtils

class H30Connection : LinkMonitor() {
    /**
     * The same instance is passed to bind in start and to unbind in stopPing.
     */
    private val groundListener = GroundTcpListener()

    private inner class GroundTcpListener : CommListener {
        // Generation counter guarded by this listener's lock. Every connect, disconnect or failure
        // increments it, so a pending init thread can tell that a newer event happened.
        private var session = 0

        override fun onReadData(data: ByteArray?) {
            // A null buffer returns from inside the log template, so neither logging nor dispatch
            // happens.
            Logger.default.error("H30 地面端TCP收到数据(${rcEndpoint.serverIp}:${rcEndpoint.serverPort}):${(data ?: return).toString(
                Charsets.UTF_8)}")
            dispatchData(data, false)
        }

        override fun onConnectSuccess() {
            // Captures the generation for this connection before the init thread starts.
            val current = synchronized(this) { ++session }
            // Runs the handshake off the callback thread. The 100 ms pauses space out AUTH and the
            // two settings commands, so online is set no sooner than about 300 ms after connect.
            Thread {
                // 初始化：发送AUTH和地面端设置
                Thread.sleep(100)
                val auth =
                    "AT+AUTH=${ConnectionDefaults.instance.passwordA},${ConnectionDefaults.instance.passwordB}"
                TCPCommManager.sendData(rcEndpoint, auth.toByteArray())
                Thread.sleep(100)
                TCPCommManager.sendData(rcEndpoint, "at^dapr=1".toByteArray())
                Thread.sleep(100)
                TCPCommManager.sendData(rcEndpoint, "at^dlks=1".toByteArray())
                // Marks online only if no disconnect or failure bumped the session meanwhile. For
                // example, connect captures 3, a disconnect at 150 ms makes it 4, and the thread
                // leaves online false.
                synchronized(this@GroundTcpListener) {
                    if (session == current) connectInfo.online = true
                }
            }.start()
        }

        override fun onDisconnect() {
            synchronized(this) {
                // Invalidates any pending init thread before clearing online, under the same lock
                // that thread checks.
                session++
                connectInfo.online = false
            }
        }

        override fun onConnectFail(e: SkyException) {
            synchronized(this) {
                session++
                connectInfo.online = false
            }
        }
    }

    private val skyListener = SkyTcpListener()

    private inner class SkyTcpListener : CommListener {
        override fun onReadData(data: ByteArray?) {
            // Sky data takes the same path as ground data with isSky true, so its lines go to
            // secondListener instead of listener.
            data?.let { dispatchData(it, true) }
        }

        override fun onConnectSuccess() {
            // Same timed handshake as the ground side, but with the sky settings command and no
            // session check or online flag.
            Thread {
                // 初始化：发送AUTH和天空端设置
                Thread.sleep(100)
                val auth =
                    "AT+AUTH=${ConnectionDefaults.instance.passwordA},${ConnectionDefaults.instance.passwordB}"
                TCPCommManager.sendData(skyEndpoint, auth.toByteArray())
                Thread.sleep(100)
                TCPCommManager.sendData(skyEndpoint, "at^drpr=1".toByteArray())
                Thread.sleep(100)
                TCPCommManager.sendData(skyEndpoint, "at^dlks=1".toByteArray())
            }.start()
        }

        override fun onDisconnect() {
        }

        override fun onConnectFail(e: SkyException) {
        }
    }

    /**
     * Example: ground input OK, CRLF, a ^DAPRI line, CRLF splits into OK, the ^DAPRI line and a
     * trailing empty string. All three are forwarded to listener, but only the ^DAPRI line reaches
     * parseSignalInfo.
     */
    private fun dispatchData(datas: ByteArray, isSky: Boolean) {
        val original = String(datas, Charsets.UTF_8)
        Logger.default.debug("isSky:$isSky,$original")
        // 尝试按行分割数据
        val lines = original.split("\r\n")
        lines.forEach {
            if (isSky) {
                secondListener?.onReadData(it.toByteArray(Charsets.UTF_8))
            } else {
                listener?.onReadData(it.toByteArray(Charsets.UTF_8))
            }
            // Empty fragments and bare OK acknowledgements are forwarded but never parsed.
            if (!TextUtils.isEmpty(it) && it != "OK") {
                if (isSky) {
                    handleUnknownResponse(it)
                } else {
                    parseSignalInfo(it)
                }
            }
        }
    }

    /**
     * Writes straight to the ground endpoint; the sky endpoint only receives the handshake and
     * stopPing commands.
     */
    fun writeBytes(data: ByteArray) {
        TCPCommManager.sendData(rcEndpoint, data)
    }

    fun handleRawData(data: ByteArray) {
    }

    private fun handleUnknownResponse(s: String) {
    }

    override fun stopPing() {
        // The base stop runs first. The =0 commands mirror the =1 settings sent in the connect
        // handshakes and are sent while both listeners are still bound.
        super.stopPing()
        // H30 特定的停止功能 - 地面端用 dapr=0
        TCPCommManager.sendData(rcEndpoint, "at^dapr=0".toByteArray())
        TCPCommManager.sendData(skyEndpoint, "at^drpr=0".toByteArray())
        TCPCommManager.unbind(skyEndpoint, skyListener)
        TCPCommManager.unbind(rcEndpoint, groundListener)
    }

    override fun start(context: Context?) {
        // Both listeners are bound before the base start runs.
        TCPCommManager.bind(rcEndpoint, groundListener)
        TCPCommManager.bind(skyEndpoint, skyListener)
        super.start(context)
    }

    private fun computeSignalQuality(
        rssi: Int,      // 接收信号强度
        rsrp: Int,      // 参考信号接收功率
        rsrq: Int,      // 参考信号接收质量
        snr: Int        // 信噪比
    ): Int {
        // Each score maps its clamped range linearly onto 0..100. For example, rssi -92 gives (29
        // / 57) * 100, truncated to 50.
        val rssiScore = ((MathUtils.clampInt(rssi, -121, -64) - (-121)).toFloat() / 57 * 100).toInt()
        val rsrpScore = ((MathUtils.clampInt(rsrp, -114, -89) - (-114)).toFloat() / 25 * 100).toInt()
        val rsrqScore = ((MathUtils.clampInt(rsrq, -176, -95) - (-176)).toFloat() / 81 * 100).toInt()

        // The bands use strict greater-than: snr 20 gives 100, 19 gives 90, and -5 falls through
        // to 10.
        val snrScore = when {
            snr > 19 -> 100
            snr > 16 -> 90
            snr > 13 -> 80
            snr > 10 -> 70
            snr > 7 -> 60
            snr > 4 -> 50
            snr > 1 -> 40
            snr > -2 -> 30
            snr > -5 -> 20
            else -> 10
        }

        // The first three weights are zero, so total / 100 equals snrScore and the result depends
        // only on the fourth argument. For example, 12 returns 70.
        val total =
            rssiScore * 0 + rsrpScore * 0 + rsrqScore * 0 + snrScore * 100

        return total / 100
    }

    private fun parseSignalInfo(response: String) {
        if (response.contains("^DAPRI:")) {
            try {
                // Takes the text after the first colon, up to any second colon, and splits it on
                // commas; parts[1] is the report type.
                val parts = response.split(":")[1].trim().toString().split(",")

                // Shorter lines are ignored without touching connectInfo.
                if (parts.size > 18) { // 确保至少有19个字段

                    // Type 1 and type 2 reports fill different connectInfo fields. Values persist
                    // between lines, so each merge below combines the latest report of each type.
                    if (parts[1] == "1") {
                        connectInfo.pingInterval = parseQuotedInt(parts[2])
                        connectInfo.rcSignal = parseQuotedInt(parts[4])
                        connectInfo.uploadRate = parseQuotedInt(parts[5])
                        connectInfo.lossRate = parseQuotedInt(parts[6])
                    } else if (parts[1] == "2") {
                        connectInfo.pingTimeout = parseQuotedInt(parts[2])
                        connectInfo.skySignal = parseQuotedInt(parts[4])
                        connectInfo.downloadRate = parseQuotedInt(parts[5])
                        connectInfo.lastSeen = parseQuotedInt(parts[6])
                    }
                    var pingDelay = 0
                    // Every pair below merges the same way: the integer mean when both are
                    // nonzero, otherwise whichever is nonzero, else 0. For example, 40 and 0 gives
                    // 40, and 40 and 61 gives 50.
                    pingDelay = if (connectInfo.pingInterval == 0 || connectInfo.pingTimeout == 0) {
                        if (connectInfo.pingInterval != 0) {
                            connectInfo.pingInterval
                        } else if (connectInfo.pingTimeout != 0) {
                            connectInfo.pingTimeout
                        } else {
                            0
                        }
                    } else {
                        (connectInfo.pingInterval + connectInfo.pingTimeout) / 2
                    }

                    var rssi = 0
                    rssi = if (connectInfo.rcSignal == 0 || connectInfo.skySignal == 0) {
                        if (connectInfo.rcSignal != 0) {
                            connectInfo.rcSignal
                        } else if (connectInfo.skySignal != 0) {
                            connectInfo.skySignal
                        } else {
                            0
                        }
                    } else {
                        (connectInfo.rcSignal + connectInfo.skySignal) / 2
                    }
                    var rate = 0
                    rate =
                        if (connectInfo.uploadRate == 0 || connectInfo.downloadRate == 0) {
                            if (connectInfo.uploadRate != 0) {
                                connectInfo.uploadRate
                            } else if (connectInfo.downloadRate != 0) {
                                connectInfo.downloadRate
                            } else {
                                0
                            }
                        } else {
                            (connectInfo.uploadRate + connectInfo.downloadRate) / 2
                        }
                    var sn = 0
                    sn = if (connectInfo.lossRate == 0 || connectInfo.lastSeen == 0) {
                        if (connectInfo.lossRate != 0) {
                            connectInfo.lossRate
                        } else if (connectInfo.lastSeen != 0) {
                            connectInfo.lastSeen
                        } else {
                            0
                        }
                    } else {
                        (connectInfo.lossRate + connectInfo.lastSeen) / 2
                    }

                    // Quality is recomputed and the full connectInfo description is pushed to
                    // listener on every accepted ^DAPRI line, whatever its type.
                    connectInfo.signalQuality =
                        computeSignalQuality(pingDelay, rssi, rate, sn)
                    listener?.onReadData(connectInfo.describe().toByteArray(Charsets.UTF_8))
                }
            } catch (e: Exception) {
                // A parse or index failure is printed and drops only this line; dispatchData goes
                // on with the remaining lines.
                e.printStackTrace()
            }
        } else if (response.contains("^DRPRI:")) {
        }
    }
}
