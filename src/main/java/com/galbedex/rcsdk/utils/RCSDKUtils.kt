package com.galbedex.rcsdk.utils

import android.os.Build
import android.os.SystemProperties
import com.galbedex.rcsdk.common.DeviceType

object RCSDKUtils {
    /** Version of this SDK; CommService compares it between processes (newer wins the port). */
    private const val VERSION = "1.0.0"

    fun getVersion(): String = VERSION

    /**
     * The RC model from Build.MODEL: the longest DeviceType name it contains, ignoring case (so
     * "H12Pro" wins over "H12"); UNKNOWN when none.
     */
    fun getDeviceType(): DeviceType {
        val model = (Build.MODEL ?: "").uppercase()
        return DeviceType.values()
            .filter { it != DeviceType.UNKNOWN && model.contains(it.name.uppercase()) }
            .maxByOrNull { it.name.length } ?: DeviceType.UNKNOWN
    }

    fun getProperty(key: String, defaultValue: String): String = SystemProperties.get(key, defaultValue)

    fun setProperty(key: String, value: String) {
        SystemProperties.set(key, value)
    }
}
