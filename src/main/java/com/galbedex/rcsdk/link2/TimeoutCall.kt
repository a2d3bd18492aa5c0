package com.galbedex.rcsdk.link2

// 超时时长为 100ms 的命令
internal open class TimeoutCall() : RcKeyCall() {
    /**
     * 100 ms replaces the timeout inherited from RcKeyCall.
     */
    override val timeout: Long
        get() = 100L
}
