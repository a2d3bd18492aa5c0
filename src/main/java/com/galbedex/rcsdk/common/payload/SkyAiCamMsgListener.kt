/*
 * Callback interface for AI camera reports; an implementer receives each report as separate plain
 * parameters, one method per report kind.
 */
package com.galbedex.rcsdk.common.payload

/**
 * AI camera reports: tracked target, multiple targets, precise landing.
 */
interface SkyAiCamMsgListener {
    /**
     * flag is a TrackStatus, Tracking or Stop; box coordinates arrive twice, as x0 to y1 and rawX0
     * to rawY1.
     */
    fun onSkyAiCamTarget(
        flag: TrackStatus,
        videoType: VideoStreamType,
        qua: Int,
        x0: Int,
        y0: Int,
        x1: Int,
        y1: Int,
        gimbalRow: Int,
        gimbalPitch: Int,
        gimbalYaw: Int,
        rawX0: Int,
        rawY0: Int,
        rawX1: Int,
        rawY1: Int,
        telemeter: Int
    )

    /**
     * target holds AITarget boxes with track and class ids.
     */
    fun onSkyAiCamMultiTarget(devid: Int, videoType: VideoStreamType, num: Int, target: Array<AITarget>)

    fun onSkyAiCamPreciseLanding(
        dataCmd: Int,
        num: Int,
        area1_x: Int,
        area1_y: Int,
        yaw1: Int,
        area2_x: Int,
        area2_y: Int,
        yaw2: Int,
        area3_x: Int,
        area3_y: Int,
        yaw3: Int,
        area4_x: Int,
        area4_y: Int,
        yaw4: Int
    )
}
