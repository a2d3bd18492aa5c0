package com.galbedex.rcsdk.common.remotecontroller

/**
 * One roller's mode code as RollerModeCodec carries it. The tree names no code but UNKNOWN, so the
 * code read is kept as is and written back unchanged.
 */
data class RollerModeValue(val value: Int) {
    companion object {
        @JvmField
        val UNKNOWN = RollerModeValue(-1)

        @JvmStatic
        fun valueOf(value: Byte) = RollerModeValue(value.toInt())
    }
}
