/*
 * SkyException with code 0 and the fixed message "data aborted".
 */
package com.galbedex.rcsdk.common.error

class DataAbortException : SkyException(0, "data aborted")
