/*
 * Band query result: whether the band is enabled, and which BandValue.
 */
package com.galbedex.rcsdk.common.airlink

data class GetBandInfo(val enabled: Boolean, val band: BandValue)
