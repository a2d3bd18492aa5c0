package com.galbedex.rcsdk.internal.product.ar8030

/** Transmit channel, frequency (kHz) and power of this side and of its peer. */
class AR80301V1Info(
    val self_tx_chan: Int,
    val self_tx_freq_khz: Long,
    val self_tx_power: Int,
    val peer_tx_chan: Int,
    val peer_tx_freq_khz: Long,
    val peer_tx_power: Int
)
