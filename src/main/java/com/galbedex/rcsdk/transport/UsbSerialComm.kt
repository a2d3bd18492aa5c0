package com.galbedex.rcsdk.transport

import android.content.Context
import com.galbedex.rcsdk.commmanager.T10T12UsbKey

/**
 * T10/T12 USB device whose bulk interfaces are, in order, the data, video, gps and debug streams.
 * Reads carry [stream, device name]; sendData writes to the stream named in args[0].
 */
class UsbSerialComm(context: Context?) : USBSerialPortComm(context) {
    private val names = T10T12UsbKey.StreamType.values().map { it.value }

    override fun receive() {
        for (i in 1 until minOf(streams.size, names.size)) {
            val args = arrayOf(names[i], deviceName)
            Thread({ readEndpoint(streams[i].first, args) }, "UsbSerialComm-" + names[i]).start()
        }
        readEndpoint(streams[0].first, arrayOf(names[0], deviceName))
    }

    override fun sendData(args: Array<String>?, data: ByteArray) {
        write(names.indexOf(args?.getOrNull(0) ?: names[0]), data)
    }
}
