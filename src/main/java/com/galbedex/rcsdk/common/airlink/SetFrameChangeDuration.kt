/*
 * Pairs an isChange flag with an int durationMs value.
 */
package com.galbedex.rcsdk.common.airlink

data class SetFrameChangeDuration(val isChange: Boolean, val durationMs: Int)
