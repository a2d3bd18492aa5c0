package com.galbedex.rcsdk.client

import com.galbedex.rcsdk.common.error.ErrorException
import java.io.InputStream

/**
 * One link (serial port, socket, USB device). A CommManager uses each comm once: connect opens it
 * on its own thread and reports onConnectSuccess or onConnectFail; a link that was up reports
 * onDisconnect once, whether the far end went away or disconnect() was called.
 */
abstract class CommClient {
    @Volatile
    private var listener: CommEventListener? = null

    @Volatile
    private var connected = false

    @Volatile
    protected var closed = false

    fun setListener(listener: CommEventListener?) {
        this.listener = listener
    }

    fun connect(vararg args: String) {
        Thread({
            try {
                open(args)
            } catch (e: Exception) {
                closeQuietly()
                listener?.onConnectFail(ErrorException(e))
                return@Thread
            }
            synchronized(this) {
                // disconnect() came while opening: the link is dropped without any report.
                if (closed) {
                    closeQuietly()
                    return@Thread
                }
                connected = true
            }
            listener?.onConnectSuccess()
            try {
                receive()
            } catch (_: Exception) {
            }
            closeQuietly()
            reportDisconnect()
        }, javaClass.simpleName).start()
    }

    fun disconnect() {
        synchronized(this) {
            closed = true
        }
        closeQuietly()
        reportDisconnect()
    }

    fun isConnect(): Boolean = connected

    abstract fun sendData(args: Array<String>?, data: ByteArray)

    /** Opens the link (blocking); args are the manager's toLookupArgs. */
    protected abstract fun open(args: Array<out String>)

    /** Hands reads to deliver until the link ends (returns or throws). */
    protected abstract fun receive()

    protected abstract fun close()

    protected fun deliver(args: Array<String>?, data: ByteArray) {
        listener?.onReadData(args, data)
    }

    protected fun readStream(input: InputStream, args: Array<String>?) {
        val buf = ByteArray(4096)
        while (true) {
            val n = input.read(buf)
            if (n < 0) return
            if (n > 0) deliver(args, buf.copyOf(n))
        }
    }

    private fun closeQuietly() {
        try {
            close()
        } catch (_: Exception) {
        }
    }

    private fun reportDisconnect() {
        synchronized(this) {
            if (!connected) return
            connected = false
        }
        listener?.onDisconnect()
    }
}
