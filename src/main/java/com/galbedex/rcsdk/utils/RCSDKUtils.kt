package com.galbedex.rcsdk.utils

import android.os.SystemProperties
import com.galbedex.rcsdk.common.DeviceType

object RCSDKUtils {
    fun getVersion(): String = "1.0.0"

    /** The device this SDK runs on: system property rcsdk.device (a DeviceType name), G20 if unset. */
    fun getDeviceType(): DeviceType =
        DeviceType.values().firstOrNull { it.name == System.getProperty("rcsdk.device", "G20") }
            ?: DeviceType.UNKNOWN

    /** Android system property. */
    fun getProperty(key: String, def: String): String = SystemProperties.get(key, def)

    fun setProperty(key: String, value: String) {
        SystemProperties.set(key, value)
    }
}
