/*
 * SkyException with code 0 and the fixed message "disconnected".
 */
package com.galbedex.rcsdk.common.error

class DisconnectException : SkyException(0, "disconnected")
