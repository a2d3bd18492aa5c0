/*
 * Receives each UpgradeInfo report; being a fun interface, a lambda can implement it.
 */
package com.galbedex.rcsdk.common.upgrade

fun interface UpgradeInfoListener {
    fun onUpdated(upgradeInfo: UpgradeInfo)
}
