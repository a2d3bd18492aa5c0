/*
 * Accepts incoming text as an AT reply when it contains AT+, in any case.
 */
package com.galbedex.rcsdk.aicamera

import com.galbedex.rcsdk.async.AsyncRequestQueue

class AtPrefixResponseHandler : AsyncRequestQueue.Condition<String> {
    override fun onHandle(data: String): Boolean {
        return data.contains("AT+", ignoreCase = true)
    }

}
