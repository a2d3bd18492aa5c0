package com.galbedex.rcsdk.common.remotecontroller

/**
 * Settings of the 12 H12 channels; as ChannelSettings plus [ChannelSetting.ooc], the value on
 * loss of control.
 */
class H12ChannelSettings {
    val channels = Array(12) { ChannelSetting() }

    data class ChannelSetting(
        var index: Int = 0,
        var mapping: Int = 0,
        var min: Int = 0,
        var middle: Int = 0,
        var max: Int = 0,
        var reverse: Boolean = false,
        var ooc: Int = 0
    )
}
