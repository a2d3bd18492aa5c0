package com.galbedex.rcsdk.common.remotecontroller

/**
 * Key tone volume code as ToneAndLongPressCodec carries it. The tree names no code but UNKNOWN, so
 * the code read is kept as is and written back unchanged.
 */
data class ToneVolume(val value: Int) {
    companion object {
        @JvmField
        val UNKNOWN = ToneVolume(-1)

        @JvmStatic
        fun valueOf(value: Byte) = ToneVolume(value.toInt())
    }
}
