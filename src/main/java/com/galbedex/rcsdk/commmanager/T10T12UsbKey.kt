package com.galbedex.rcsdk.commmanager

class T10T12UsbKey(
    val deviceName: String,
    val baudrate: Int,
    val streamType: StreamType = StreamType.DATA_STREAM,
) : CommKey {

    enum class StreamType(val value: String) {
        DATA_STREAM("data"),
        VIDEO_STREAM("video"),
        GPS_STREAM("gps"),
        DEBUG_STREAM("debug");
    }

    override fun getKey(): String {
        return deviceName
    }

    override fun getSubKey(): String? {
        return streamType.value
    }



    override fun toString(): String {
        return "T10T12USBSerialPortKey(deviceName='$deviceName', baudrate=$baudrate" +
                ",streamType=$streamType )"
    }

}
