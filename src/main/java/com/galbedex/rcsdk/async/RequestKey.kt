/*
 * Groups everything tracked for a single pending request.
 */
package com.galbedex.rcsdk.async

import com.galbedex.rcsdk.key.info.KeyInfo
import com.galbedex.rcsdk.link2.LinkCallback
import java.util.TimerTask

internal data class RequestKey(
    val requestId: String,
    val keyInfo: KeyInfo<*>,
    val keyCallValue: LinkCallback,
    val requestType: RequestType,
    val exec: Runnable,
    val timeout: TimerTask,
    val callBack: Any?
) {
    /**
     * createdAt is declared in the body, so equals, hashCode and copy ignore it, and a copy gets a
     * new timestamp.
     */
    val createdAt = System.currentTimeMillis()
}
