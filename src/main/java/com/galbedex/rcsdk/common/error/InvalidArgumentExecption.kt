/*
 * SkyException with code 0; the message defaults to "invalid argument".
 */
package com.galbedex.rcsdk.common.error

class InvalidArgumentExecption(message: String = "invalid argument") : SkyException(0, message)
