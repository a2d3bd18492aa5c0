/*
 * Keys a USB serial link by device name only. The baudrate appears in toString but not in the key
 * string, and subKey is always null.
 */
package com.galbedex.rcsdk.commmanager

/**
 * USB串口信息
 */
class USBSerialPortCommKey(
    val deviceName: String,
    val baudrate: Int,
) : CommKey {

    override fun toKeyString(): String {
        return deviceName
    }

    override val subKey: String? get() {
        return null
    }

    override fun toString(): String {
        return "USBSerialPortKey(deviceName='$deviceName', baudrate=$baudrate)"
    }
}
