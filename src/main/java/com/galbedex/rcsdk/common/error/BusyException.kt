/*
 * SkyException with code 0 and the fixed message "busy".
 */
package com.galbedex.rcsdk.common.error

class BusyException : SkyException(0, "busy")
