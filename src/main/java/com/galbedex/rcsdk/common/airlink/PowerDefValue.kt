package com.galbedex.rcsdk.common.airlink

/**
 * Radio power defaults. PowerDefValueCodec sends [RESET] as 255 in every field.
 */
data class PowerDefValue(
    val min: Int,
    val max: Int,
    val is_auto: Boolean,
    val auto_init: Int,
    val auto_reset: Int,
    val manu_init: Int,
    val manu_reset: Int
) {
    companion object {
        @JvmField
        val RESET = PowerDefValue(255, 255, false, 255, 255, 255, 255)
    }
}
