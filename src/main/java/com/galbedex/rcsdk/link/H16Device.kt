/*
 * Drives the H16 link: an rc local socket whose bytes are decoded by RCCmdDecoder2, a sky local
 * socket whose bytes pass through raw, and an AirLinkDriver for the air unit. Every inbound path
 * ends the same way, fanning data out to the link callbacks from SdkState.flattenDevices and the
 * key listeners from SdkState.getKeyListeners, tagged RC, RC2, AIRLINK_RC or AIRLINK_SKY. Outbound
 * data goes through sendData, routed by LinkType. connectType picks what runs: 1 skips the sockets
 * and calls the socket listeners directly, 2 skips the air link driver, and any other value runs
 * both.
 */
package com.galbedex.rcsdk.link

import android.content.Context
import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.async.SdkState
import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.commmanager.LocalSocketCommManager
import com.galbedex.rcsdk.internal.RCCmdDecoder2
import com.galbedex.rcsdk.link2.LinkType
import com.galbedex.rcsdk.util.Logger

internal class H16Device(private val context: Context,private val connectType :Int = 0) : LinkDataDispatcher() {
    /**
     * Tracks only the rc channel; it is set by rcListener and cleared by disconnect, while the sky
     * socket and air link do not affect isConnect.
     */
    private var connected = false
    /**
     * A new decoder is built on every rc connect success, so no decoder state survives a
     * reconnect; data arriving before the first success is dropped because this is still null.
     */
    private var decoder: RCCmdDecoder2? = null
    private val rcChannel =
        LocalSocketCommManager.createKey(ConnectionDefaults.uart3AppName, ConnectionDefaults.uart3EndpointName)
    private val skyChannel = LocalSocketCommManager.createKey(
        ConnectionDefaults.uart0AppName,
        ""
    )
    /**
     * Replaced by a new driver on each connect unless connectType is 2.
     */
    private var airLink: AirLinkDriver? = null

    private val rcListener = object : CommListener {
        override fun onConnectFail(e: SkyException) {
            connected = false
        }

        override fun onConnectSuccess() {
            connected = true
            decoder = RCCmdDecoder2().also { it.setDataCallBack(RcCmdDataCallback()) }
            callback?.onRcConnected()
        }

        override fun onDisconnect() {
            connected = false
            callback?.onRcDisconnect()
        }

        override fun onReadData(data: ByteArray?) {
            if (data == null) return
            decoder?.sendDataToDecode(data)
        }
    }
    
    private val rc2Listener = Rc2Listener()
    private val airLinkRcListener = AirLinkRcListener()
    private val airLinkSkyListener = AirLinkSkyListener()

    override fun isConnect(): Boolean {
        return connected
    }

    override fun connect() {
        // No socket is opened here; the direct calls still set connected, build the decoder and
        // report onRcConnected.
        if(connectType == 1){
            rcListener.onConnectSuccess()
            rc2Listener.onConnectSuccess()
        }else{
            LocalSocketCommManager.connect(rcChannel, rcListener)
            LocalSocketCommManager.connect(skyChannel, rc2Listener)
        }
        if (connectType != 2) {
            try {
                airLink = AirLinkDriver()
                // Listeners are attached before start so events raised during start are not lost.
                // Driver replies to pairing and link-signal events reach airLinkRcListener, and
                // UART baudrate replies reach airLinkSkyListener.
                airLink?.listener = airLinkRcListener
                airLink?.secondListener = airLinkSkyListener
                airLink?.start(context)
            }catch (e:Exception){
                // A failure while creating or starting the driver is only logged; connect still
                // returns normally.
                Logger.getDefault().error("连接H16图传模块失败:"+e)
            }
        }
    }

    override fun disconnect() {
        if(connectType == 1){
            // In mode 1 the direct onDisconnect call also reports onRcDisconnect; the socket
            // branch clears connected without notifying the callback.
            rcListener.onDisconnect()
            rc2Listener.onDisconnect()
        }else{
            LocalSocketCommManager.removeListener(rcChannel, rcListener)
            LocalSocketCommManager.removeListener(skyChannel, rc2Listener)
            connected = false
        }
        if(connectType != 2){
            try {
                // airLink is only stopped, not cleared, so later AIRLINK sends still reach
                // handleCommand.
                airLink?.stopPing()
            }catch (e:Exception){
                Logger.getDefault().error("断开H16图传模块失败:"+e)
            }
        }

    }

    override fun sendData(type: LinkType, data: ByteArray) {
        when (type) {
            LinkType.RC -> {
                if(connectType != 1){
                    // In mode 1 RC data is dropped because no rc socket exists.
                    LocalSocketCommManager.sendData(rcChannel, data)
                }
            }
            LinkType.AIRLINK_RC, LinkType.AIRLINK_SKY -> {
                if(connectType != 2){
                    // Both air link types go to the same handleCommand; the command name inside
                    // the data decides the action.
                    airLink?.handleCommand(data)
                }
            }
            else -> {}
        }
    }

    override val deviceType: DeviceType get() {
        return DeviceType.H16
    }

    private class RcCmdDataCallback : RCCmdDecoder2.DataCallBack {
        /**
         * Raw rx frames from the decoder are not forwarded anywhere.
         */
        override fun onRCRXData(rcrxData: ByteArray?, len: Int) {}
        override fun onRCCmdData(rccmdData: ByteArray?, len: Int) {
            if (rccmdData != null) {
                // A null device list skips device callbacks, but key listeners are still served
                // below.
                SdkState.flattenDevices()?.let { devices ->
                    for (i in devices) {
                        val callback = i.linkCallback
                        // A callback is called once per matching entry, so one that lists RC twice
                        // receives every frame twice. len comes from the decoder, not from the
                        // array size.
                        for (type in callback.linkTypes) {
                            if (type == LinkType.RC) {
                                callback.onReceive(type, rccmdData, len)
                            }
                        }
                    }
                }
                SdkState.getKeyListeners().let { devices ->
                    for (i in devices) {
                        for (type in i.keyCallValue.linkTypes) {
                            if (type == LinkType.RC) {
                                i.keyCallValue.onReceive(type, rccmdData, len)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sky socket bytes are forwarded undecoded as RC2, with the full array length as len.
     */
    private class Rc2Listener : CommListener {
        override fun onConnectSuccess() {}
        override fun onDisconnect() {}
        override fun onConnectFail(e: SkyException) {}
        override fun onReadData(data: ByteArray?) {
            if (data == null) return
            SdkState.flattenDevices()?.let { devices ->
                for (i in devices) {
                    val callback = i.linkCallback
                    for (type in callback.linkTypes) {
                        if (type == LinkType.RC2) {
                            callback.onReceive(type, data, data.size)
                        }
                    }
                }
            }
            SdkState.getKeyListeners().let { devices ->
                for (i in devices) {
                    for (type in i.keyCallValue.linkTypes) {
                        if (type == LinkType.RC2) {
                            i.keyCallValue.onReceive(type, data, data.size)
                        }
                    }
                }
            }
        }
    }
    /**
     * Receives encoded replies from AirLinkDriver's listener and fans them out as AIRLINK_RC.
     */
    private class AirLinkRcListener : CommListener {
        override fun onConnectSuccess() {}
        override fun onDisconnect() {}
        override fun onConnectFail(e: SkyException) {}
        override fun onReadData(data: ByteArray?) {
            if (data == null) return
            SdkState.flattenDevices()?.let { devices ->
                for (i in devices) {
                    val callback = i.linkCallback
                    for (type in callback.linkTypes) {
                        if (type == LinkType.AIRLINK_RC) {
                            callback.onReceive(type, data, data.size)
                        }
                    }
                }
            }
            SdkState.getKeyListeners().let { devices ->
                for (i in devices) {
                    for (type in i.keyCallValue.linkTypes) {
                        if (type == LinkType.AIRLINK_RC) {
                            i.keyCallValue.onReceive(type, data, data.size)
                        }
                    }
                }
            }
        }
    }
    /**
     * Receives AirLinkDriver's secondListener replies, the UART baudrate answers, and fans them
     * out as AIRLINK_SKY.
     */
    private class AirLinkSkyListener : CommListener {
        override fun onConnectSuccess() {}
        override fun onDisconnect() {}
        override fun onConnectFail(e: SkyException) {}
        override fun onReadData(data: ByteArray?) {
            if (data == null) return
            SdkState.flattenDevices()?.let { devices ->
                for (i in devices) {
                    val callback = i.linkCallback
                    for (type in callback.linkTypes) {
                        if (type == LinkType.AIRLINK_SKY) {
                            callback.onReceive(type, data, data.size)
                        }
                    }
                }
            }
            SdkState.getKeyListeners().let { devices ->
                for (i in devices) {
                    for (type in i.keyCallValue.linkTypes) {
                        if (type == LinkType.AIRLINK_SKY) {
                            i.keyCallValue.onReceive(type, data, data.size)
                        }
                    }
                }
            }
        }
    }
}
