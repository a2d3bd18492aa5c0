/*
 * Modes for two rollers; both start as RollerModeValue.UNKNOWN.
 */
package com.galbedex.rcsdk.common.remotecontroller

class RollerMode {
    var roller1: RollerModeValue = RollerModeValue.UNKNOWN
    var roller2: RollerModeValue = RollerModeValue.UNKNOWN
}
