/*
 * Runs the same AT command matching as AtCommandCall, but sends and listens on AIRLINK_RC.
 */
package com.galbedex.rcsdk.link2

// AIRLINK_RC 链路的 AT 命令处理
@Deprecated("使用CommonAirLinkKeyCall2替代")
internal class AtRcCommandCall() : AtCommandCall() {
    override val linkTypes: Array<LinkType>
        get() = arrayOf(LinkType.AIRLINK_RC)
}
