package com.galbedex.rcsdk.common.airlink

/**
 * One H20 bandwidth code as AT^DSONSSB carries it. The codec names no code but UNKNOWN, so the
 * code read is kept as is and written back unchanged.
 */
data class BandwidthValue(val value: Int) {
    companion object {
        @JvmField
        val UNKNOWN = BandwidthValue(-1)

        @JvmStatic
        fun find(value: Int) = BandwidthValue(value)
    }
}
