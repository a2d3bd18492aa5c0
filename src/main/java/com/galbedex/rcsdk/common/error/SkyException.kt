package com.galbedex.rcsdk.common.error

/**
 * SDK error: a numeric [code] with a message or the exception that caused it.
 */
open class SkyException : Exception {
    val code: Int

    constructor(code: Int, message: String) : super(message) {
        this.code = code
    }

    constructor(code: Int, cause: Throwable) : super(cause) {
        this.code = code
    }
}
