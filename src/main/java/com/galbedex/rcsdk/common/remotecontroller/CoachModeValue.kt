/*
 * Coach mode choices: PPM, COACH, STUDENT, or UNKNOWN.
 */
package com.galbedex.rcsdk.common.remotecontroller

enum class CoachModeValue {
    PPM,
    COACH,
    STUDENT,
    UNKNOWN
}
