/*
 * Enumerates the video codecs H264 and H265, with UNKNOWN as the remaining value.
 */
package com.galbedex.rcsdk.aicamera

enum class EncodingFormat {
    H264,
    H265,
    UNKNOWN
}
