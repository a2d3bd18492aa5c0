package com.galbedex.rcsdk.commmanager

/**
 * Key of one comm in a CommManager: keys with the same toKeyString share a comm; subKey, when set,
 * picks which reads a listener gets (see CommManager's read fan-out).
 */
interface CommKey {
    fun toKeyString(): String

    val subKey: String?
}
