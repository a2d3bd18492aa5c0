/*
 * This is the contract each upgrader implements: its component type, a listener slot for state
 * updates, an asynchronous start that reports through a callback, and a stop that returns an error
 * or null.
 */
package com.galbedex.rcsdk.upgrade

import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.upgrade.ComponentType
import com.galbedex.rcsdk.common.upgrade.UpgradeInfoListener

internal interface Upgrader {
    val componentType: ComponentType
    var upgradeInfoListener: UpgradeInfoListener?

    fun startOfflineUpgrade(filePath: String, args: Array<String>?, callback: CompletionCallback)

    fun stopUpgrade(): SkyException?

}
