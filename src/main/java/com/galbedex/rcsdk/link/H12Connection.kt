/*
 * Manages a single serial link to the H12 controller. connect() opens the port taken from
 * ConnectionDefaults with rcListener attached. On success, rcListener creates a fresh
 * RCCmdDecoder2 wired to H12CmdDataForwarder, and every chunk read after that is fed to the
 * decoder. Connected and disconnected events reach the registered callback through
 * CallbackDispatcher. The allConnected and connectNotified flags guard these events, so each
 * connect round reports at most one of each.
 */
package com.galbedex.rcsdk.link

import com.galbedex.rcsdk.async.CallbackDispatcher
import com.galbedex.rcsdk.async.ConnectionDefaults
import com.galbedex.rcsdk.comm.CommListener
import com.galbedex.rcsdk.commmanager.SerialPortCommManager
import com.galbedex.rcsdk.commmanager.SerialPortKey
import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.common.error.SkyException
import com.galbedex.rcsdk.internal.RCCmdDecoder2
import com.galbedex.rcsdk.link2.LinkType
import com.galbedex.rcsdk.util.Logger

/**
 * H12 遥控器连接管理
 * 通过串口连接遥控器，解码 RC 指令数据
 */
class H12Connection : LinkDataDispatcher() {

    private var connectNotified = false
    private var connectError: SkyException? = null
    private var rcLink: SerialPortKey? = null
    private var decoder: RCCmdDecoder2? = null  // RC 指令解码器
    private var connected = false

    /**
     * Starts true so checkAllConnected reports nothing before the first connect(). connect()
     * clears it, and the first check that finds every state CONNECTED sets it again.
     */
    private var allConnected = true
    private var rcState = ConnectState.NONE

    private val rcListener = object : CommListener {
        override fun onConnectFail(exc: SkyException) {
            Logger.getDefault().error("遥控器连接失败：$exc")
            connectError = exc
            rcState = ConnectState.CONNECTFAIL
            onConnectUpdate()
        }

        override fun onConnectSuccess() {
            // A new decoder is built for each successful connection, so partial frames from an
            // earlier session are not carried over. Bytes read before this point are ignored
            // because decoder is still null.
            decoder = RCCmdDecoder2()
            decoder?.setDataCallBack(H12CmdDataForwarder())
            rcState = ConnectState.CONNECTED
            Logger.getDefault().debug("遥控器连接成功")
            checkAllConnected()
        }

        override fun onDisconnect() {
            Logger.getDefault().debug("遥控器断开连接")
            notifyDisconnectIfNeeded()
        }

        override fun onReadData(data: ByteArray?) {
            data ?: return
            decoder?.sendDataToDecode(data)
        }
    }

    override val deviceType: DeviceType get() = DeviceType.H12

    private fun onConnectUpdate() {}

    override fun connect() {
        connectError = null
        allConnected = false
        connectNotified = false
        rcLink = SerialPortCommManager.createKey(ConnectionDefaults.getHsPort1(), ConnectionDefaults.getHsBaud1())
        rcState = ConnectState.CONNECTING
        rcLink?.let { SerialPortCommManager.connect(it, rcListener) }
        // Set right after the connect request, not on success, so isConnect() only says that a
        // connection was requested.
        connected = true
    }

    override fun isConnect(): Boolean = connected

    override fun disconnect() {
        // This only detaches the listener; no disconnect callback is issued from here.
        rcLink?.let { SerialPortCommManager.removeListener(it, rcListener) }
        rcLink = null
        connected = false
    }

    override fun sendData(type: LinkType, data: ByteArray) {
        when (type) {
            LinkType.RC -> rcLink?.let { SerialPortCommManager.sendData(it, data) }
            else -> {}
        }
    }

    private fun checkAllConnected() {
        val states = listOf(rcState).filter { it != ConnectState.NONE }
        if (states.all { it == ConnectState.CONNECTED } && !allConnected) {
            connectNotified = true
            CallbackDispatcher.instance.submit {
                callback?.let { it.onRcConnected() }
            }
            allConnected = true
        }
    }

    private fun notifyDisconnectIfNeeded() {
        // onRcDisconnect is sent only after onRcConnected was sent, and only once per connected
        // notification.
        if (connectNotified) {
            CallbackDispatcher.instance.submit {
                callback?.let { it.onRcDisconnect() }
            }
            connectNotified = false
        }
    }
}
