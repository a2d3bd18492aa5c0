/*
 * Manages USB serial links that carry several streams over one device, using UsbSerialComm created
 * with the app context. Each send names the key's stream type, so one device link carries data,
 * video, GPS or debug traffic.
 */
package com.galbedex.rcsdk.commmanager

import android.content.Context
import com.galbedex.rcsdk.transport.UsbSerialComm

object T10T12UsbCommManager : CommManager<T10T12UsbKey, UsbSerialComm>() {

    /**
     * Returned by disconnectRetryDelay, so this manager waits 2000 ms before retrying after a
     * disconnect.
     */
    private const val DISCONNECT_RETRY_DELAY = 2000L


    fun createKey(
        deviceName: String,
        baudrate: Int,
        streamType: T10T12UsbKey.StreamType,
    ): T10T12UsbKey {
        return T10T12UsbKey(deviceName, baudrate, streamType)
    }

    override fun createComm(appContext: Context?): UsbSerialComm {
        return UsbSerialComm(appContext)
    }

    override fun sendData(commKey: T10T12UsbKey, data: ByteArray) {
        val comm = getComm(commKey)
        // The stream's string value, for example "video", is passed as a one-element array to pick
        // the stream on the shared comm.
        comm?.sendData(arrayOf(commKey.streamType.value), data)
    }

    override val name: String get() {
        return "T10T12USBSerialPortCommManager"
    }

    override fun toLookupArgs(commKey: T10T12UsbKey): Array<String> {
        // The stream type is left out of the lookup args, so keys that differ only by stream give
        // the same arguments.
        return arrayOf(commKey.deviceName, commKey.baudrate.toString())
    }
    override fun disconnectRetryDelay(): Long {
        return DISCONNECT_RETRY_DELAY
    }

}
