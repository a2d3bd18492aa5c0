/*
 * Which compensation is active: BLC, BMB, or NONE.
 */
package com.galbedex.rcsdk.common.payload

enum class VideoBLCBMBStatus {
    BLC,
    BMB,
    NONE
}
