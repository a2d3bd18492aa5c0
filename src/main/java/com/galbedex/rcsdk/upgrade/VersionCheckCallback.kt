/*
 * Chooses how a FirmwareUpgrader starts, based on the parsed current version. Below 20250623, it
 * sets auto MCS through KeyManager and submits the upgrade from that callback. Otherwise it starts
 * the mode keeper with 4000, 6000 and the version, then submits immediately. If the version read
 * fails, it submits anyway.
 */
package com.galbedex.rcsdk.upgrade

import com.galbedex.rcsdk.KeyManager
import com.galbedex.rcsdk.async.VersionParser
import com.galbedex.rcsdk.common.callback.CompletionCallback
import com.galbedex.rcsdk.common.callback.CompletionCallbackWith
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.key.AirLinkKey

/**
 * 版本检查回调
 */
internal class VersionCheckCallback(private val upgrader: FirmwareUpgrader) :
    CompletionCallbackWith<String> {
    override fun onSuccess(result: String?) {
        // A null result submits nothing, unlike a failure, which still submits the upgrade.
        if (result != null) {
            val versionParser = VersionParser
            val currentVersion: Int = versionParser.parseVersion(result)
            //版本号低于20250623时先通过KeyManager开启自动MCS再开始升级，否则启动ModeKeeper后开始升级
            if (currentVersion < 20250623) {
                upgrader.autoMcsEnabled = false
                KeyManager.set(
                    AirLinkKey.keySetAutoMCS,
                    true,
                    object : CompletionCallback{
                        override fun onResult(error: SkyException?) {
                            // The error from setting the key is ignored, so the upgrade is
                            // submitted either way.
                            upgrader.submitUpgrade()
                        }
                    }
                )
            } else {
                upgrader.autoMcsEnabled = true
                upgrader.startModeKeeper(4000, 6000, currentVersion)
                upgrader.submitUpgrade()
            }
        }
    }

    override fun onFailure(error: SkyException) {
        upgrader.submitUpgrade()
    }
}
