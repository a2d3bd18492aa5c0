package com.galbedex.rcsdk.common.remotecontroller

/**
 * Stick layout (throttle side), plain or reversed.
 */
enum class ControlMode {
    USA,
    JP,
    USA_R,
    JP_R,
    UNKNOWN
}
