/*
 * Sends an AT command on the link named by linkTypes and decides from the text reply when the task
 * ends. send sorts the outgoing command into a set or a query and stores mode and prefix, which
 * onReceive then reads, so send must run before replies mean anything. A set ends on the first
 * reply containing OK and fails on one containing ERR. A query ends on the first reply that starts
 * with its prefix.
 */
package com.galbedex.rcsdk.link2

import android.text.TextUtils
import com.galbedex.rcsdk.async.SdkState
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.util.Logger

// AT 命令处理的通用逻辑，AIRLINK_SKY 链路
@Deprecated("使用CommonAirLinkKeyCall2替代")
internal open class AtCommandCall() : BaseKeyCall() {
    /**
     * Starts as SET, so a reply that arrives before any send is judged as a reply to a set
     * command.
     */
    private var mode: Mode = AtCommandCall.Mode.SET
    private var prefix: String = ""

    override val linkTypes: Array<LinkType>
        get() = arrayOf(LinkType.AIRLINK_SKY)

    override fun onReceive(linkType: LinkType, receiveData: ByteArray, size: Int) {
        // The whole array is decoded, not just the first size bytes.
        val result = String(receiveData).trim()
        Logger.getDefault().debug(result)
        if (TextUtils.isEmpty(result)) {
            return
        }
        if (mode == AtCommandCall.Mode.SET) {
            // OK is tested before ERR, so a reply that contains both completes the task.
            if (result.contains("OK", true)) {
                deliver(receiveData)
                complete()
            } else if (result.contains("ERR", true)) {
                onError(SkyException(0, "ERROR"))
            }
        } else {
            if (result.startsWith(prefix, true)) {
                deliver(receiveData)
                complete()
            }
        }
    }

    override fun send(data: ByteArray) {
        try {
            val cmd = String(data).trim()
            // Example: "AT^DAPI?" becomes a query with prefix "^DAPI", and "AT^DAPR=1" becomes a
            // set with prefix "^DAPR".
            if (cmd.startsWith("AT^", true) && cmd.endsWith("?")) {
                mode = AtCommandCall.Mode.GET
                prefix =
                    cmd.replace("AT", "", true).replace("?", "").replace("\r\n", "")
            } else {
                mode = AtCommandCall.Mode.SET
                prefix = cmd.split("=")[0].replace("AT", "", true)
            }
            SdkState.activeLink?.sendData(linkTypes[0], data)
        } catch (ex: Exception) {
            onError(SkyException(0, ex.toString()))
        }
    }

    private enum class Mode {
        SET, GET
    }
}
