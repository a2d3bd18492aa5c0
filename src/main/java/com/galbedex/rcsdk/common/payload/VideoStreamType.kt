package com.galbedex.rcsdk.common.payload

/**
 * Video stream code as the AI camera reports it (one byte). The tree names no code, so the code is
 * kept as read.
 */
data class VideoStreamType(val value: Int) {
    companion object {
        @JvmStatic
        fun valueOf(value: Int) = VideoStreamType(value)
    }
}
