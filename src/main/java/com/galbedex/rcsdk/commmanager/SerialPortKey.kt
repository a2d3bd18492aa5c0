package com.galbedex.rcsdk.commmanager

class SerialPortKey(
    val devPath: String,
    val baudrate: Int
) : CommKey {
    override fun getKey(): String {
        return "${devPath}:${baudrate}"
    }

    override fun getSubKey(): String? {
        return null
    }

    override fun toString(): String {
        return "SerialPortKey(devPath='$devPath', baudrate=$baudrate)"
    }

}
