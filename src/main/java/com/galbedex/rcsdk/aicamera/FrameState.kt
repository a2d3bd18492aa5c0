/*
 * Pairs each FrameDecoder state with the single byte it waits for.
 */
package com.galbedex.rcsdk.aicamera

internal enum class FrameState(val code: Byte) {
    A('A'.code.toByte()),
    T('T'.code.toByte()),
    ADD('+'.code.toByte()),
    R('\r'.code.toByte()),
}
