/*
 * Contract for one task: send puts data on the links in linkTypes, replies come back through
 * onReceive, and the task hands results on with deliver and ends with complete or onError.
 */
package com.galbedex.rcsdk.link2

import com.galbedex.rcsdk.common.error.SkyException

/**
 * 单次任务的回调契约：通过该回调接收数据和错误，[complete] 表示任务结束。
 */
interface LinkCallback {

    val linkTypes: Array<LinkType>
    val timeout: Long
    fun getData(): ByteArray
    fun onReceive(linkType: LinkType, receiveData: ByteArray, size: Int)
    fun onError(e: SkyException)
    fun setErrorCallback(errorCallback: (SkyException?) -> Unit)
    fun send(data: ByteArray)
     // 主动通知任务结束
    fun complete()
     // 将收到的数据推送给上级
    fun deliver(receiveData: ByteArray)
}
