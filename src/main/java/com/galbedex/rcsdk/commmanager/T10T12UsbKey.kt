/*
 * Identifies a USB serial stream: the key string is only the device name, and the stream type is
 * kept apart as the sub-key. Keys for different streams or baud rates on one device therefore
 * share a key string.
 */
package com.galbedex.rcsdk.commmanager

class T10T12UsbKey(
    val deviceName: String,
    val baudrate: Int,
    val streamType: StreamType = StreamType.DATA_STREAM,
) : CommKey {

    /**
     * Each value's string is what sendData passes to UsbSerialComm and what subKey returns; keys
     * use DATA_STREAM by default.
     */
    enum class StreamType(val value: String) {
        DATA_STREAM("data"),
        VIDEO_STREAM("video"),
        GPS_STREAM("gps"),
        DEBUG_STREAM("debug");
    }

    override fun toKeyString(): String {
        return deviceName
    }

    override val subKey: String? get() {
        return streamType.value
    }



    override fun toString(): String {
        return "T10T12USBSerialPortKey(deviceName='$deviceName', baudrate=$baudrate" +
                ",streamType=$streamType )"
    }

}
