package com.galbedex.rcsdk.common.airlink

/**
 * Receiver output settings, one byte each on the wire.
 */
class ReceiverOptions {
    var baudRate: ReceiverBaudRate = ReceiverBaudRate(0)
    var mode: ReceiverOutMode = ReceiverOutMode(0)
}
