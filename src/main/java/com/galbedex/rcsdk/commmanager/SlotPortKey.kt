/*
 * Keys a connection by slot and port, e.g. "1_2", with no sub key.
 */
package com.galbedex.rcsdk.commmanager

class SlotPortKey(
    val slot: Int,
    val port: Int
) : CommKey {
    override fun toKeyString(): String {
        return "${slot}_${port}"
    }

    override val subKey: String?
        get() = null
}
