package com.galbedex.rcsdk.transport

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import com.galbedex.rcsdk.client.CommClient
import com.galbedex.rcsdk.util.Logger
import java.io.IOException

/**
 * USB serial device; args are the device name (as in UsbManager.getDeviceList) and the baud rate.
 * Every interface with a bulk IN and a bulk OUT endpoint is claimed as one stream; the first
 * carries the data. The rate is set with the CDC ACM SET_LINE_CODING request (8N1). A missing
 * device or one without permission fails the connect.
 */
open class USBSerialPortComm(private val context: Context?) : CommClient() {
    private var manager: UsbManager? = null
    protected var deviceName = ""
        private set
    private var connection: UsbDeviceConnection? = null
    protected val streams = ArrayList<Pair<UsbEndpoint, UsbEndpoint>>()

    override fun open(args: Array<out String>) {
        deviceName = args[0]
        val usb = context?.getSystemService(Context.USB_SERVICE) as? UsbManager
            ?: throw IOException("no USB service")
        manager = usb
        val device = usb.deviceList[deviceName] ?: throw IOException("no USB device $deviceName")
        if (!usb.hasPermission(device)) throw IOException("no permission for $deviceName")
        val conn = usb.openDevice(device) ?: throw IOException("cannot open $deviceName")
        connection = conn
        for (i in 0 until device.interfaceCount) {
            val intf = device.getInterface(i)
            var inEp: UsbEndpoint? = null
            var outEp: UsbEndpoint? = null
            for (e in 0 until intf.endpointCount) {
                val ep = intf.getEndpoint(e)
                if (ep.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue
                if (ep.direction == UsbConstants.USB_DIR_IN) inEp = ep else outEp = ep
            }
            if (inEp != null && outEp != null && conn.claimInterface(intf, true)) {
                streams.add(Pair(inEp, outEp))
            }
        }
        if (streams.isEmpty()) throw IOException("no bulk interface on $deviceName")
        val baud = args.getOrNull(1)?.toIntOrNull() ?: return
        val coding = byteArrayOf(
            baud.toByte(), (baud shr 8).toByte(), (baud shr 16).toByte(), (baud shr 24).toByte(), 0, 0, 8
        )
        conn.controlTransfer(0x21, 0x20, 0, 0, coding, coding.size, TIMEOUT_MS)
    }

    override fun receive() {
        readEndpoint(streams[0].first, null)
    }

    /** Reads one IN endpoint until the comm is closed or the device is gone. */
    protected fun readEndpoint(endpoint: UsbEndpoint, args: Array<String>?) {
        val buf = ByteArray(16 * 1024)
        while (!closed) {
            val conn = connection ?: return
            val n = conn.bulkTransfer(endpoint, buf, buf.size, TIMEOUT_MS)
            if (n > 0) {
                deliver(args, buf.copyOf(n))
            } else if (n < 0 && manager?.deviceList?.containsKey(deviceName) != true) {
                return
            }
        }
    }

    override fun close() {
        connection?.close()
        connection = null
    }

    override fun sendData(args: Array<String>?, data: ByteArray) {
        write(0, data)
    }

    protected fun write(stream: Int, data: ByteArray) {
        val conn = connection ?: return
        val out = streams.getOrNull(stream)?.second ?: return
        if (conn.bulkTransfer(out, data, data.size, TIMEOUT_MS) < 0) {
            Logger.getDefault().error("USB发送失败：$deviceName")
        }
    }

    companion object {
        const val TIMEOUT_MS = 200
    }
}
