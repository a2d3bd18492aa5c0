/*
 * Accepts a reply only when the byte following the magic prefix equals the expected command byte.
 */
package com.galbedex.rcsdk.link

import com.galbedex.rcsdk.async.AsyncRequestQueue
import com.galbedex.rcsdk.async.ConnectionDefaults

class CommandMatcher( private val mcuCmd: Byte ) : AsyncRequestQueue.Condition<ByteArray> {
    override fun onHandle(data: ByteArray): Boolean =
        data[ConnectionDefaults.magicBytesA.size]  == mcuCmd
}
