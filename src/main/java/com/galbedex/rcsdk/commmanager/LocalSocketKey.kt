/*
 * Identifies a local-socket link by its two addresses joined as "bind:connect"; it has no sub-key.
 */
package com.galbedex.rcsdk.commmanager

class LocalSocketKey(
    val bindAddress: String,
    val connectAddress: String
) : CommKey {
    override fun toKeyString(): String {
        return "${bindAddress}:${connectAddress}"
    }

    override val subKey: String? get() {
        return null
    }

}
