package com.galbedex.rcsdk.common.airlink

/**
 * H20 uplink and downlink bandwidth (AT^DSONSSB).
 */
data class Bandwidth(val ul: BandwidthValue = BandwidthValue.UNKNOWN, val dl: BandwidthValue = BandwidthValue.UNKNOWN)
