/*
 * Identifies a serial link by device path and baud rate, with a key string such as
 * "/dev/ttyS1:115200" and no sub-key.
 */
package com.galbedex.rcsdk.commmanager

class SerialPortKey(
    val devPath: String,
    val baudrate: Int
) : CommKey {
    override fun toKeyString(): String {
        return "${devPath}:${baudrate}"
    }

    override val subKey: String? get() {
        return null
    }

    override fun toString(): String {
        return "SerialPortKey(devPath='$devPath', baudrate=$baudrate)"
    }

}
