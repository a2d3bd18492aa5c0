/*
 * Coach switch choices SW1 to SW4, or UNKNOWN.
 */
package com.galbedex.rcsdk.common.remotecontroller

enum class CoachSwitch {
    SW1,
    SW2,
    SW3,
    SW4,
    UNKNOWN
}
