package com.galbedex.rcsdk.internal

import com.galbedex.rcsdk.async.CommandDecoder

/**
 * RC frame decoder of a device link: bytes read from the RC go in through sendDataToDecode, and
 * every whole frame with a good checksum comes out through DataCallBack.onRCCmdData (the decoding
 * is async.CommandDecoder's, on its own thread).
 */
class RCCmdDecoder2 {
    interface DataCallBack {
        fun onRCCmdData(rccmdData: ByteArray?, len: Int)

        fun onRCRXData(rcrxData: ByteArray?, len: Int)
    }

    private val decoder = CommandDecoder()

    fun setDataCallBack(callBack: DataCallBack?) {
        decoder.callback = callBack?.let { cb -> { frame: ByteArray -> cb.onRCCmdData(frame, frame.size) } }
        decoder.start()
    }

    fun sendDataToDecode(data: ByteArray) {
        decoder.feed(data)
    }
}
