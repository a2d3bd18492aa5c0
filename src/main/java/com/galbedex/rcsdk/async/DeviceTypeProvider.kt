package com.galbedex.rcsdk.async

import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.utils.RCSDKUtils

object DeviceTypeProvider {
    /** The SDK's device type, or the configured one before the SDK has picked it. */
    fun getDeviceType(): DeviceType =
        SdkState.deviceType.takeIf { it != DeviceType.UNKNOWN } ?: RCSDKUtils.getDeviceType()
}
