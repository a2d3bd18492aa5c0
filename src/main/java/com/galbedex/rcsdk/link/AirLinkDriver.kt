/*
 * Bridges two vendor controllers, D2dController for pairing and link state and AirController for
 * the air unit, to a text command protocol built with CommandBuilder. Commands enter through
 * handleCommand, are parsed and turned into controller calls. Answers arrive later through the two
 * listener objects, which encode them and hand them to listener (pairing, link signal) or
 * secondListener (UART baudrate). Link state lives in the inherited connectInfo and is published
 * as JSON. start must run first: before it, every controller call in handleCommand goes through a
 * null-safe call and is skipped without any reply.
 */
package com.galbedex.rcsdk.link

import android.content.Context
import com.fishsemi.sdk.aircontrol.AirControlListener
import com.fishsemi.sdk.aircontrol.AirController
import com.fishsemi.sdk.d2dcontrol.D2dControlListener
import com.fishsemi.sdk.d2dcontrol.D2dController
import com.galbedex.rcsdk.async.CommandBuilder

internal class AirLinkDriver : LinkMonitor() {
    private var d2dController: D2dController? = null
    private var airController: AirController? = null
    /**
     * Mirrors the last value given to onUartReady and is false until the controller first reports.
     */
    private var uartReady = false
    /**
     * Only one request is held, so a second GET_UART_BAUDRATE before readiness overwrites the
     * first and only the latest argument gets answered.
     */
    private var pendingBaudrate = -1

    /**
     * Both controllers are stopped through null-safe calls, so this is a no-op before start has
     * run.
     */
    override fun stopPing() {
        d2dController?.stop()
        airController?.stop()
    }

    private val d2dListener = object : D2dControlListener {
        override fun onPairAirDone(ok: Boolean) {
            // The pairing result is sent to listener as "1" for success and "0" for failure.
            listener?.onReadData(
                CommandBuilder.encode(
                    REQUEST_PAIR_AIR,
                    if (ok) "1" else "0"
                )
            )
        }

        override fun onLinkConnectionChanged(connected: Boolean) {
            connectInfo.connect = connected
            // Both strengths are zeroed on disconnect so the JSON sent below never reports a
            // signal for a link that is down.
            if (!connected) {
                connectInfo.rcSignal = 0
                connectInfo.skySignal = 0
            }
            listener?.onReadData(
                CommandBuilder.encode(
                    ON_CONTROLLER_SIGNAL_CHANGED,
                    connectInfo.toJson()
                )
            )
        }

        override fun onAirSignalChanged(signal: Int) {
            // Nothing is published here; the new value goes out with the next link-connection or
            // controller-signal event.
            connectInfo.skySignal = signal
        }

        override fun onControllerSignalChanged(signal: Int) {
            connectInfo.rcSignal = signal
            listener?.onReadData(
                CommandBuilder.encode(
                    ON_CONTROLLER_SIGNAL_CHANGED,
                    connectInfo.toJson()
                )
            )
        }
    }

    private val airListener = object : AirControlListener {
        override fun onCaptureModeChanged(captureMode: AirController.CaptureMode) {}

        override fun onVideoRecordingStatusChanged(recording: Boolean) {}

        override fun onFreeSpaceChanged(freeSpaceInMb: Int) {}

        override fun onCaptureReady(ready: Boolean) {}

        override fun onCameraReady(ready: Boolean) {}

        override fun onVideoStreamIdChanged(value: Int) {}

        // Answers a GET_UART_BAUDRATE request that arrived before the UART was ready.
        // pendingBaudrate is reset once the reply is sent, so each request is answered only once
        // and only when ready is true.
        override fun onUartReady(ready: Boolean) {
            uartReady = ready
            if (ready && pendingBaudrate != -1) {
                // If airController is null the reply text becomes "null", because toString is
                // called on the nullable result.
                val baudrate = airController?.getUartBaudrate(pendingBaudrate).toString()
                pendingBaudrate = -1
                secondListener?.onReadData(
                    CommandBuilder.encode(
                        GET_UART_BAUDRATE,
                        baudrate
                    )
                )
            }
        }

        override fun onTakePhotoDone(result: AirController.Result) {}

        override fun onSetVideoStreamIdDone(result: AirController.Result) {}

        override fun onStartVideoRecordingDone(result: AirController.Result) {}

        override fun onStopVideoRecordingDone(result: AirController.Result) {}

        override fun onToggleCaptureModeDone(result: AirController.Result) {}

        override fun onSetUartBaudrateDone(result: AirController.Result) {
            // SUCCESS maps to "1"; any other Result value is reported as "0".
            secondListener?.onReadData(
                CommandBuilder.encode(
                    SET_UART_BAUDRATE,
                    if (result == AirController.Result.SUCCESS) "1" else "0"
                )
            )
        }
    }

    internal fun handleCommand(data: ByteArray) {
        // Parse errors, a missing argument (index out of range) and non-numeric arguments are all
        // swallowed, so a bad command gets no reply; an unknown command name matches no branch and
        // does nothing.
        try {
            val cmd = CommandBuilder.parse(data)
            when (cmd.cmd()) {
                REQUEST_PAIR_AIR -> d2dController?.requestPairAir()
                GET_UART_BAUDRATE -> {
                    // The request is recorded before the readiness check so that onUartReady can
                    // answer it later. -1 means no request is pending.
                    pendingBaudrate = cmd.args()[0].toInt()
                    if (uartReady) {
                        val baudrate = airController?.getUartBaudrate(cmd.args()[0].toInt()).toString()
                        pendingBaudrate = -1
                        secondListener?.onReadData(
                            CommandBuilder.encode(
                                GET_UART_BAUDRATE,
                                baudrate
                            )
                        )
                    }
                }

                SET_UART_BAUDRATE -> {
                    // Takes two integer arguments; the outcome is reported later through
                    // onSetUartBaudrateDone, not here.
                    airController?.setUartBaudrate(cmd.args()[0].toInt(), cmd.args()[1].toInt())
                }
            }
        } catch (_: Exception) {
        }
    }

    override fun start(context: Context?) {
        // The controller is stored before start is called, so callbacks raised during start, such
        // as onUartReady, already find airController set.
        D2dController(context, d2dListener).also { d2dController = it }.start()
        AirController(context, airListener).also { airController = it }.start()
    }

    companion object {
        /**
         * The same name tags both link-connection and controller-signal events, so receivers
         * cannot tell them apart by command name.
         */
        const val ON_CONTROLLER_SIGNAL_CHANGED = "onControllerSignalChanged"
        const val REQUEST_PAIR_AIR = "requestPairAir"
        const val GET_UART_BAUDRATE = "getUartBaudrate"
        const val SET_UART_BAUDRATE = "setUartBaudrate"
    }
}
