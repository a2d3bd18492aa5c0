package com.galbedex.rcsdk.comm

import com.galbedex.rcsdk.client.CommClient
import com.galbedex.rcsdk.util.Logger
import java.io.File
import java.io.FileNotFoundException
import java.io.RandomAccessFile
import java.nio.ByteBuffer

/**
 * Serial port opened as a device file; args are the device path and the baud rate. The line is set
 * to raw at that rate with stty where the path is a tty (a pty serves in runs); elsewhere, e.g. on a
 * FIFO, the file is used as it is.
 */
class SerialPortComm : CommClient() {
    private var file: RandomAccessFile? = null

    override fun open(args: Array<out String>) {
        val path = args[0]
        if (!File(path).exists()) throw FileNotFoundException(path)
        try {
            Runtime.getRuntime().exec(arrayOf("stty", "-F", path, args.getOrElse(1) { "115200" }, "raw", "-echo")).waitFor()
        } catch (_: Exception) {
        }
        file = RandomAccessFile(path, "rw")
    }

    override fun receive() {
        // Reads through the channel, so closing the file wakes a blocked read.
        val channel = file!!.channel
        val buf = ByteBuffer.allocate(4096)
        while (true) {
            buf.clear()
            val n = channel.read(buf)
            if (n < 0) return
            if (n > 0) deliver(null, buf.array().copyOf(n))
        }
    }

    override fun close() {
        file?.close()
    }

    override fun sendData(args: Array<String>?, data: ByteArray) {
        try {
            file?.write(data)
        } catch (e: Exception) {
            Logger.getDefault().error("串口写入失败：$e")
        }
    }
}
