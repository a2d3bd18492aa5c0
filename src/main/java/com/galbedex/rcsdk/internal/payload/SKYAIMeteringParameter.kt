package com.galbedex.rcsdk.internal.payload

/**
 * AI camera metering: mode, region and region weights, in the widths the camera frame uses.
 */
class SKYAIMeteringParameter {
    var mode: Int = 0
    var start_x: Short = 0
    var start_y: Int = 0
    var end_x: Short = 0
    var end_y: Int = 0
    var roi_center_w: Short = 0
    var roi_neighbor_w0: Short = 0
    var roi_neighbor_w1: Short = 0
}
