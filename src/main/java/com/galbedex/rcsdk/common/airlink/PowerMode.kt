/*
 * Power control modes: open loop, closed loop, or UNKNOWN.
 */
package com.galbedex.rcsdk.common.airlink

enum class PowerMode {
    OPEN_LOOP_MODE,
    CLOSE_LOOP_MODE,
    UNKNOWN
}
