/*
 * Channel report holding mod, a hopping flag, and freq and bandwidth arrays.
 */
package com.galbedex.rcsdk.common.airlink

data class ChanInfo(val mod: Int, val isHopping: Boolean, val freq: LongArray, val bandwidth: IntArray)
