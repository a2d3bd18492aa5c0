package com.galbedex.rcsdk.common.airlink

/**
 * Radio band; BandCodec and BandInfoCodec map the wire codes (-1, 0, 1, 2).
 */
enum class BandValue {
    UNKNOWN,
    Band_1G,
    Band_2G,
    Band_5G
}
