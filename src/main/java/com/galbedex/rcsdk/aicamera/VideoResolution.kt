/*
 * UNKNOWN comes first, so it has ordinal 0, ahead of the three fixed sizes.
 */
package com.galbedex.rcsdk.aicamera

/**
 * 视频分辨率
 */
enum class VideoResolution {
    UNKNOWN,
    VIDEO_320x180,
    VIDEO_640x360,
    VIDEO_1280x720,
}
