package com.galbedex.rcsdk.async

/** 帧状态，保存接收状态、接收到的字节数 */
class FrameState {
    var frameSeq = 0
    var dataLen = 0
    var cmdId = 0
    var msgLen = 0
    var srcId = 0
    var payload = ByteArray(15)
    var msgType: Byte = 0
    var stage = 0
    var recvCount = 0
    var ack: Byte = 0
}
