package com.galbedex.rcsdk.common.airlink

/**
 * CMD_AIRLINK_GET_1V1CHANINFO reply: own and peer transmit channel, frequency (kHz) and power.
 */
data class GetChanResult(
    val selfTxChan: Int,
    val selfTxFreqKhz: Long,
    val selfTxPower: Int,
    val peerTxChan: Int,
    val peerTxFreqKhz: Long,
    val peerTxPower: Int
)
