package com.galbedex.rcsdk

import android.content.Context
import com.galbedex.rcsdk.async.CallbackDispatcher
import com.galbedex.rcsdk.async.ListenerRegistry
import com.galbedex.rcsdk.async.SdkState
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.common.error.NotSupportedException
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.link.H12Connection
import com.galbedex.rcsdk.link.H12ProConnection
import com.galbedex.rcsdk.link.H16Device
import com.galbedex.rcsdk.link.LinkDataDispatcher
import com.galbedex.rcsdk.link.RcLink
import com.galbedex.rcsdk.link.RemoteConnection
import com.galbedex.rcsdk.utils.RCSDKUtils

/**
 * The SDK's entry: keeps the app context and callback, and connects the link of the device type
 * that the system reports.
 */
object RCSDKManager {
    private var context: Context? = null
    private var callback: SDKManagerCallBack? = null

    /**
     * Keeps the application context and the callback, and starts the ticker that drives the links'
     * periodic work (air link keep-alive and status polling).
     */
    fun initSDK(context: Context, callback: SDKManagerCallBack) {
        this.context = context.applicationContext ?: context
        this.callback = callback
        // The registry's ticker runs from its creation on.
        ListenerRegistry.getInstance()
    }

    /** With true, SDK callbacks (connection, key results, value changes) run on the main thread. */
    fun setMainThreadCallBack(mainThread: Boolean) {
        CallbackDispatcher.instance.mainThread = mainThread
    }

    fun getDeviceType(): DeviceType = RCSDKUtils.getDeviceType()

    /**
     * Builds the link of the device type, makes it the active link and connects it. The link
     * reports onRcConnected / onRcDisconnect; a type without a link, or a connect that throws, is
     * reported as onRcConnectFail.
     */
    fun connectToRC() {
        val ctx = context ?: throw IllegalStateException("initSDK first")
        val type = getDeviceType()
        SdkState.deviceType = type
        val link: LinkDataDispatcher = when (type) {
            DeviceType.G12, DeviceType.G16, DeviceType.G20, DeviceType.G30, DeviceType.TC3 ->
                RcLink(ctx, deviceType = type)
            DeviceType.H16 -> H16Device(ctx)
            DeviceType.H12 -> H12Connection()
            DeviceType.H12Pro -> H12ProConnection()
            DeviceType.H20 -> RemoteConnection()
            else -> {
                fail(NotSupportedException())
                return
            }
        }
        SdkState.activeLink?.disconnect()
        link.callback = callback
        SdkState.activeLink = link
        try {
            link.connect()
        } catch (e: Exception) {
            fail(SkyException(0, e))
        }
    }

    private fun fail(e: SkyException) {
        val cb = callback
        CallbackDispatcher.instance.submit { cb?.onRcConnectFail(e) }
    }
}
