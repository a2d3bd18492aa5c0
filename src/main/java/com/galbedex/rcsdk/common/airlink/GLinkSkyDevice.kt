package com.galbedex.rcsdk.common.airlink

/**
 * Sky-side devices seen on the link; AirLinkController sends [value], SkyDeviceListCodec reads it
 * back with [find].
 */
enum class GLinkSkyDevice(val value: Int) {
    GR01(0),
    GR03(1),
    YL20(2),
    TR01(3),
    TR01L(4);

    companion object {
        @JvmStatic
        fun find(value: Int): GLinkSkyDevice = entries.first { it.value == value }
    }
}
