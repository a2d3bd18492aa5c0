/*
 * Mutable set of video encoder settings. Each public …Value property reads and writes one private
 * constructor value. The generated equals, hashCode and copy work on those same six values, so a
 * change through a setter also changes equality. The numeric fields have no range checks here.
 */
package com.galbedex.rcsdk.aicamera

import com.galbedex.rcsdk.common.payload.FlipMode

data class VideoConfig(
    private var resolution: VideoResolution,
    private var encodingFormat: EncodingFormat,
    private var frameRate: Int,
    private var bitrate: Int,
    private var gop: Int,
    private var flip: FlipMode,
) {
    var resolutionValue: VideoResolution
        get() = resolution
        set(value) {
            resolution = value
        }

    var encodingFormatValue: EncodingFormat
        get() = encodingFormat
        set(value) {
            encodingFormat = value
        }

    var frameRateValue: Int
        get() = frameRate
        set(value) {
            frameRate = value
        }

    var bitrateValue: Int
        get() = bitrate
        set(value) {
            bitrate = value
        }

    var gopValue: Int
        get() = gop
        set(value) {
            gop = value
        }

    var flipValue: FlipMode
        get() = flip
        set(value) {
            flip = value
        }

    override fun toString(): String {
        return "T31CoreVideoConfig(resolution=$resolution, encodingFormat=$encodingFormat, frameRate=$frameRate, bitrate=$bitrate, gop=$gop, flip=$flip)"
    }
}
