/*
 * Watches two links from a background thread that pings a sky host and an RC host each round and
 * drops the TCP connection to any host that shows total packet loss. start resets the signal
 * counters and replaces any running ping thread, and stopPing ends it. Both endpoints are built
 * once, during construction, through overridable factories. Subclasses can override shouldPing to
 * skip the sky check. The signal, rate and ConnectInfo fields hold link status that other code
 * fills in and reads.
 */
package com.galbedex.rcsdk.link

import android.content.Context
import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.commmanager.TCPCommKey
import com.galbedex.rcsdk.commmanager.TCPCommManager
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

abstract class LinkMonitor {
    var listener: CommListener? = null
    var secondListener: CommListener? = null

    private var pingThread: PingThread? = null
    var rcSignal = 0
    var skySignal = 0
    var pingInterval = 0
    var pingTimeout = 0
    var uploadRate = 0
    var downloadRate = 0
    var lossRate = 0
    var lastSeen = 0

    var retryCount = 0
    var pingSeq = 0
    val connectInfo = ConnectInfo(false, 0, 0)


    open fun stopPing() {
        try {
            pingThread?.interrupt()
        } catch (e: Exception) {
        }
    }

    /**
     * Strips every double quote before parsing, so "42" with quotes gives 42; a non-numeric value
     * such as abc gives 0.
     */
    fun parseQuotedInt(temp: String): Int = temp.replace("\"", "").toIntOrNull() ?: 0

    open fun shouldPing(): Boolean {
        return true
    }

    data class ConnectInfo(var connect: Boolean, var rcSignal: Int, var skySignal: Int) {
        fun toJson(): String {
            // connect is written as a quoted string while both signals are bare numbers, e.g.
            // {"connect":"true","rcSignal":3,"skySignal":0}.
            return "{\"connect\":\"$connect\",\"rcSignal\":$rcSignal,\"skySignal\":$skySignal}"
        }
    }
    open fun createRcEndpoint(): TCPCommKey {
        val cfg = ConnectionDefaults
        return TCPCommManager.createKey(cfg.airLinkRcHost, cfg.port5051)
    }

    open fun createSkyEndpoint(): TCPCommKey {
        val cfg = ConnectionDefaults
        return TCPCommManager.createKey(cfg.airLinkSkyHost, cfg.port5051)
    }
    /**
     * Set once during construction by calling the open factories above.
     */
    val rcEndpoint = createRcEndpoint()
    val skyEndpoint = createSkyEndpoint()

    open fun start(context: Context?) {
        rcSignal = 0
        skySignal = 0
        retryCount = 0
        pingSeq = 0
        // The previous thread is stopped first, so only the newest thread keeps pinging.
        pingThread?.interrupt()
        pingThread = PingThread()
        pingThread!!.start()
    }

    inner class PingThread : Thread() {
        @Volatile
        private var running: Boolean = true

        // 执行命令，返回标准输出和错误输出，每行后接';'
        @Throws(IOException::class, InterruptedException::class)
        fun runCommand(cmd: String): String {
            val process = Runtime.getRuntime().exec(cmd)
            // Waits for the command to exit, then collects standard output before error output.
            process.waitFor()
            val outputReader: BufferedReader
            val errorReader: BufferedReader
            var buffer: String?
            outputReader = BufferedReader(InputStreamReader(process.inputStream))
            errorReader = BufferedReader(InputStreamReader(process.errorStream))
            val result = StringBuilder("")
            try {
                while ((outputReader.readLine().also { buffer = it }) != null) {
                    result.append(buffer).append(';')
                }
                while ((errorReader.readLine().also { buffer = it }) != null) {
                    result.append(buffer).append(';')
                }
            } finally {
                outputReader.close()
                errorReader.close()
                process.destroy()
            }
            return result.toString()
        }

        override fun interrupt() {
            // The flag is cleared first because run catches the InterruptedException thrown from
            // sleep and continues, so the flag is what ends the loop.
            running = false
            super.interrupt()
        }


        // 每秒ping一次两条链路，丢包100%时刷新对应连接
        override fun run() {
            while (running) {
                try {
                    sleep(1000)
                    if (shouldPing()) {
                        // Sends one packet with a two-second deadline. The sky host is checked
                        // only when shouldPing allows it, but the RC host is checked every round.
                        if (runCommand("ping -c 1 -w 2 ${skyEndpoint.serverIp}").indexOf("100% packet loss") != -1) {
                            TCPCommManager.disconnect(skyEndpoint)
                        }
                    }
                    if (runCommand("ping -c 1 -w 2 ${rcEndpoint.serverIp}").indexOf("100% packet loss") != -1) {
                        TCPCommManager.disconnect(rcEndpoint)
                    }
                } catch (e: Exception) {
                    // Any failure just starts the next round; the loop ends only when running is
                    // false.
                    continue
                }
            }
        }
    }
}
