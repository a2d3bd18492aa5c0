package com.galbedex.rcsdk.common.payload

/**
 * One target of a multi-target report: box corners in the original frame, track id and class id.
 */
data class AITarget(
    val original_x1: Int,
    val original_y1: Int,
    val original_x2: Int,
    val original_y2: Int,
    val track_id: Int,
    val class_id: Int
)
