package com.galbedex.rcsdk.common.airlink

/**
 * Pairing target MAC (empty: any) and timeout in seconds.
 */
data class PairParam(val mac: String, val timeout: Int = 30)
