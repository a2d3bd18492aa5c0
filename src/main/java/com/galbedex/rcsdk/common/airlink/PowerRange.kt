/*
 * Minimum and maximum power as two plain ints, stored unchecked.
 */
package com.galbedex.rcsdk.common.airlink

data class PowerRange(val min: Int, val max: Int)
