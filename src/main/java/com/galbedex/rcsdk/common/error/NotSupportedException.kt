/*
 * SkyException with code 0 and the fixed message "not supported".
 */
package com.galbedex.rcsdk.common.error

class NotSupportedException : SkyException(0, "not supported")
