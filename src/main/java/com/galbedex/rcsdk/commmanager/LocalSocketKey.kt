package com.galbedex.rcsdk.commmanager

class LocalSocketKey(
    val bindAddress: String,
    val connectAddress: String
) : CommKey {
    override fun getKey(): String {
        return "${bindAddress}:${connectAddress}"
    }

    override fun getSubKey(): String? {
        return null
    }

}
