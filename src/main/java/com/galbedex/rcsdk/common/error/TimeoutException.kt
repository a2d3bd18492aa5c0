/*
 * SkyException with code 0 and the fixed message "timeout".
 */
package com.galbedex.rcsdk.common.error

class TimeoutException : SkyException(0, "timeout")
