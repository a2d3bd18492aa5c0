/*
 * RcKeyCall variant whose timeout is 800 ms instead of 1500 ms.
 */
package com.galbedex.rcsdk.link2

open class FastRcKeyCall : RcKeyCall() {
    override val timeout: Long
        get() {
            return 800L
        }
}
