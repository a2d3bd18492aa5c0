/*
 * Plain mutable fields that start at zero, plus a 15-byte header array; no logic here updates
 * them.
 */
package com.galbedex.rcsdk.async

/** 帧状态，保存接收状态、接收到的字节数 */
class FrameState {
    var inPayload = 0
    var dataLen = 0
    var cmdId = 0
    var headerLen = 0
    var parseState = 0
    var header = ByteArray(15)
    var msgType: Byte = 0
    var payloadLen = 0
    var recvCount = 0
    var checksum: Byte = 0
}
