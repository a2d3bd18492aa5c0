package com.galbedex.rcsdk.internal.payload

/**
 * AI camera ISP settings: backlight compensation (BLC), BMB and distortion correction (DC).
 */
class SKYAIISPParameter {
    var enableBLC: Boolean = false
    var areaBLC: Int = 0
    var strengthBLC: Int = 0
    var enableBMB: Boolean = false
    var strengthBMB: Int = 0
    var enableDC: Boolean = false
    var strengthDC: Int = 0
}
