/*
 * Coach settings: a CoachModeValue and a CoachSwitch, both starting UNKNOWN.
 */
package com.galbedex.rcsdk.common.remotecontroller

class CoachMode {
    var coachModeValue: CoachModeValue = CoachModeValue.UNKNOWN
    var coachSwitch: CoachSwitch = CoachSwitch.UNKNOWN
}
