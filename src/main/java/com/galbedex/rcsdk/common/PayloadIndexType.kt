package com.galbedex.rcsdk.common

/**
 * Which payload port a payload sits on; BasePayload keeps it as given.
 */
data class PayloadIndexType(val index: Int)
