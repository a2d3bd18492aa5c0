package com.galbedex.rcsdk.common

/**
 * RC product families. [value] is the number GpioCommand writes into GPIO commands and reads back
 * with [findForValue]; 0 is UNKNOWN, which GpioCommand filters out.
 */
enum class DeviceType(val value: Int) {
    UNKNOWN(0),
    G12(1),
    G16(2),
    G20(3),
    G30(4),
    TC3(5),
    H12(6),
    H12Pro(7),
    H16(8),
    H20(9),
    H30(10);

    companion object {
        @JvmStatic
        fun findForValue(value: Int): DeviceType = entries.firstOrNull { it.value == value } ?: UNKNOWN
    }
}
