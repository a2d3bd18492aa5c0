/*
 * Labels a request as GET, SET or ACTION.
 */
package com.galbedex.rcsdk.async

enum class RequestType {
    GET,
    SET,
    ACTION
}
