/*
 * Generic SkyException with code 0, built with message "error" or from a cause.
 */
package com.galbedex.rcsdk.common.error

class ErrorException : SkyException {
    constructor() : super(0, "error")
    constructor(cause: Exception) : super(0, cause)
}
