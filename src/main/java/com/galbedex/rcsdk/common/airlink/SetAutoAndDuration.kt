/*
 * Pairs an isAuto flag with an int durationMs value.
 */
package com.galbedex.rcsdk.common.airlink

data class SetAutoAndDuration(val isAuto: Boolean, val durationMs: Int)
