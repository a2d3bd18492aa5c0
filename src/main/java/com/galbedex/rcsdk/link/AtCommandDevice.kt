/*
 * Talks to the link modules over two TCP connections using AT text commands. After connecting, the
 * rc endpoint gets an authentication line followed by at^dapr=1, and stopPing sends at^dapr=0; the
 * sky endpoint only gets the authentication line. Incoming bytes are split into CRLF-separated
 * lines by dispatchData: rc lines are scanned for ^DAPRI reports that update a blended signal
 * level in connectInfo and are then passed on raw to listener, while sky lines go raw to
 * secondListener. Connection state reaches listener as connectInfo JSON.
 */
package com.galbedex.rcsdk.link

import android.content.Context
import android.text.TextUtils
import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.commmanager.TCPCommKey
import com.galbedex.rcsdk.commmanager.TCPCommManager

internal class AtCommandDevice : LinkMonitor() {
    protected val atListener = AtConnectListener()
    protected val authListener = AuthConnectListener()

    override fun createRcEndpoint(): TCPCommKey {
        return TCPCommManager.createKey(ConnectionDefaults.hostA66B, ConnectionDefaults.rcPort())
    }

    override fun createSkyEndpoint(): TCPCommKey {
        return TCPCommManager.createKey(ConnectionDefaults.hostA101C, ConnectionDefaults.port5051C)
    }

    override fun stopPing() {
        // The base stop runs first, then at^dapr=0 is sent while the rc listener is still
        // registered, and only then are both listeners removed.
        super.stopPing()
        TCPCommManager.sendData(rcEndpoint,"at^dapr=0".toByteArray())
        TCPCommManager.removeListener(rcEndpoint, atListener)
        TCPCommManager.removeListener(skyEndpoint, authListener)
    }

    override fun start(context: Context?) {
        // Both connections are requested before the base start runs.
        TCPCommManager.connect(rcEndpoint, atListener)
        TCPCommManager.connect(skyEndpoint, authListener)
        super.start(context)
    }

    internal fun sendControl(data: ByteArray) {
        TCPCommManager.sendData(skyEndpoint, data)
    }

    fun sendData(data: ByteArray) {
        TCPCommManager.sendData(rcEndpoint, data)
    }

    fun parseDaprResponse(response: String) {
        // A report needs at least seven comma-separated fields after spaces and the prefix are
        // removed. Field 1 picks the side: "1" updates rcSignal, "2" updates skySignal, both from
        // field 5; other values leave both unchanged.
        if (response.contains("^DAPRI:", ignoreCase = true)) {
            val newStr = response.replace(" ", "").replace("^DAPRI:", "", ignoreCase = true)
            val split = newStr.split(",")
            if (split.isEmpty() || split.size <= 6) return
            when (split[1]) {
                "1" -> rcSignal = parseQuotedInt(split[5])
                "2" -> skySignal = parseQuotedInt(split[5])
            }

            // Blends the two sides with integer division, for example rc 61 and sky 40 give 50,
            // and rc 60 with sky 0 gives 60. The result goes only into connectInfo.rcSignal.
            val lte = if (rcSignal != 0 && skySignal != 0) {
                (rcSignal + skySignal) / 2
            } else if (rcSignal != 0) {
                rcSignal
            } else if (skySignal != 0) {
                skySignal
            } else {
                0
            }

            connectInfo.rcSignal = lte
            // The JSON here is raw bytes, not CommandBuilder-encoded, and dispatchData then sends
            // the report line itself, so listener sees two messages for each ^DAPRI line.
            listener?.onReadData(connectInfo.toJson().toByteArray())
        } else if (response.contains("^DRPRI:", ignoreCase = true)) {
        }
    }


    private fun dispatchData(data: ByteArray, isSky: Boolean) {
        val fullResponse = String(data)
        // Empty pieces, such as the one after a trailing CRLF, are skipped below.
        val responses = fullResponse.split("\r\n")
        for (response in responses) {
            if (!TextUtils.isEmpty(response)) {
                if (isSky) {
                    secondListener?.onReadData(response.toByteArray())
                } else {
                    parseDaprResponse(response)
                    listener?.onReadData(response.toByteArray())
                }
            }
        }
    }

    // 不需要心跳
    override fun shouldPing(): Boolean = false

    inner class AtConnectListener : CommListener {
        private var session = 0

        override fun onConnectSuccess() {
            // Runs on a new thread so the 100 ms waits do not block the callback. The state is
            // published only after auth and the =1 command have been sent, and only if no
            // disconnect or new connect came meanwhile.
            val current = synchronized(this) { ++session }
            Thread {
                Thread.sleep(100)
                val auth = "AT+AUTH=" + ConnectionDefaults.passwordA + "," + ConnectionDefaults.passwordB
                TCPCommManager.sendData(
                    rcEndpoint,
                    auth.toByteArray()
                )
                Thread.sleep(100)
                TCPCommManager.sendData(rcEndpoint,"at^dapr=1".toByteArray())
                synchronized(this@AtConnectListener) {
                    // A disconnect, failure or newer connect has bumped session, so this run
                    // returns without marking the link connected.
                    if (session != current) return@Thread
                    connectInfo.connect = true
                }
                listener?.onReadData(connectInfo.toJson().toByteArray())
            }.start()
        }

        override fun onConnectFail(e: SkyException) {
            // Bumping session cancels any pending start thread; unlike onDisconnect, no JSON is
            // sent to listener.
            synchronized(this) { session++; connectInfo.connect = false }
        }

        override fun onDisconnect() {
            synchronized(this) { session++; connectInfo.connect = false }
            listener?.onReadData(connectInfo.toJson().toByteArray())
        }

        override fun onReadData(data: ByteArray?) {
            if (data == null) return
            dispatchData(data,false)
        }
    }

    inner class AuthConnectListener : CommListener {
        override fun onConnectSuccess() {
            // No session check here, so the authentication line is sent 100 ms later even if the
            // connection has dropped meanwhile.
            Thread {
                Thread.sleep(100)
                val auth = "AT+AUTH=" + ConnectionDefaults.passwordA + "," + ConnectionDefaults.passwordB
                TCPCommManager.sendData(
                    skyEndpoint,
                    auth.toByteArray()
                )
            }.start()
        }

        override fun onDisconnect() {}

        override fun onConnectFail(e: SkyException) {}
        override fun onReadData(data: ByteArray?) {
            if (data == null) return
            dispatchData(data,true)
        }
    }
}
