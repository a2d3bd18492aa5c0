/*
 * Keeps RcKeyCall's behaviour but fixes the link to AIRLINK_SKY.
 */
package com.galbedex.rcsdk.link2

// AIRLINK_SKY 链路
internal class SkyCall : RcKeyCall() {
    override val linkTypes: Array<LinkType>
        get() = arrayOf(LinkType.AIRLINK_SKY)
}
