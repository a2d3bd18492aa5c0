/*
 * Base for the upgraders. It holds the listener and posts start results and state updates through
 * CallbackDispatcher, so subclasses never call callbacks directly on their own thread.
 */
package com.galbedex.rcsdk.upgrade

import com.galbedex.rcsdk.async.CallbackDispatcher
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.common.upgrade.UpgradeInfo
import com.galbedex.rcsdk.common.upgrade.UpgradeInfoListener

internal abstract class UpgradeBase : Upgrader {
    /**
     * 升级进度监听器
     */
    override var upgradeInfoListener: UpgradeInfoListener? = null

    /**
     * 回调开始升级结果
     */
    fun callOnResult(callback: CompletionCallback, error: SkyException?) {
        CallbackDispatcher.instance.submit { callback.onResult(error) }
    }

    /**
     * 回调升级状态信息
     */
    fun callOnUpdated(upgradeInfo: UpgradeInfo) {
        // The listener is read when the update is queued. An update already queued still goes to
        // the old listener after it is replaced, and a null listener drops the update.
        val listener = upgradeInfoListener
        CallbackDispatcher.instance.submit {
            listener?.onUpdated(upgradeInfo)
        }
    }
}
