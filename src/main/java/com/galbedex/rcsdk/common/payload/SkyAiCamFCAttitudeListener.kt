package com.galbedex.rcsdk.common.payload

/**
 * Flight-controller attitude relayed by the AI camera.
 */
interface SkyAiCamFCAttitudeListener {
    fun onSkyAiCamFCAttitude(roll: Int, pitch: Int, yaw: Int, yawCoor: Int)
}
