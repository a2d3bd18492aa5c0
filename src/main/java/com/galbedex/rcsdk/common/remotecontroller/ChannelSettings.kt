package com.galbedex.rcsdk.common.remotecontroller

/**
 * Settings of the 16 RC channels: output mapping, travel (min, middle, max) and direction.
 */
class ChannelSettings {
    val channels = Array(16) { ChannelSetting() }

    data class ChannelSetting(
        var index: Int = 0,
        var mapping: Int = 0,
        var min: Int = 0,
        var middle: Int = 0,
        var max: Int = 0,
        var reverse: Boolean = false
    )
}
