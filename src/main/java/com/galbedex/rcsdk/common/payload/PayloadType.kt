/*
 * Payload kinds that BasePayload subclasses return from getPayloadType: C10 or C12AI.
 */
package com.galbedex.rcsdk.common.payload

enum class PayloadType {
    C10,
    C12AI
}
