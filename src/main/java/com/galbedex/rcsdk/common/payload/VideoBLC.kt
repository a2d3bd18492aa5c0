package com.galbedex.rcsdk.common.payload

/**
 * Backlight compensation: area code and strength, as the camera's ISP parameters hold them.
 */
data class VideoBLC(val area: Area, val strength: Int) {
    /**
     * BLC area code (areaBLC). The tree names no code, so the code is kept as read.
     */
    data class Area(val value: Int) {
        companion object {
            @JvmStatic
            fun valueOf(value: Int) = Area(value)
        }
    }
}
