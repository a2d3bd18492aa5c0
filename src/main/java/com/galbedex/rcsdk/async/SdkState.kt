package com.galbedex.rcsdk.async

import com.galbedex.rcsdk.common.DeviceType
import com.galbedex.rcsdk.link.CallbackHolder
import com.galbedex.rcsdk.link2.LinkCallback
import java.util.concurrent.CopyOnWriteArrayList

/**
 * State shared by the whole SDK: the connected link, its device type, the debug switch, and the
 * calls that hear inbound frames.
 */
object SdkState {
    /** The link that outbound key calls write to; null while nothing is connected. */
    @Volatile
    var activeLink: CallbackHolder? = null

    /** UNKNOWN until the SDK has picked a device. */
    @Volatile
    var deviceType: DeviceType = DeviceType.UNKNOWN

    @Volatile
    var isDebugEnabled: Boolean = false

    /** A call that hears every frame on its link types until it is removed. */
    class Device(val linkCallback: LinkCallback)

    val devices = CopyOnWriteArrayList<Device>()

    internal val keyCalls = CopyOnWriteArrayList<RequestKey>()

    fun flattenDevices(): List<Device> = devices

    internal fun getKeyListeners(): List<RequestKey> = keyCalls
}
