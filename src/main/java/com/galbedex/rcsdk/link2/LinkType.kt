/*
 * Selects the link a call sends on and listens to.
 */
package com.galbedex.rcsdk.link2

/**
 * 控制器链路类型
 */
enum class LinkType {
    RC,
    RC2,
    AIRLINK_RC,
    AIRLINK_SKY,
    AIRLINK_SKY2,
    Android
}
