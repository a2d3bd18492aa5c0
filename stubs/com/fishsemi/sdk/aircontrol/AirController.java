// Stand-in for the fishsemi device SDK (com.fishsemi.sdk, H16 air unit control), which no registry
// serves. It keeps the UART rates it is given (a UART not yet set reads 115200) and reports the
// UARTs ready once started.
package com.fishsemi.sdk.aircontrol;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class AirController {
    public enum CaptureMode { PHOTO, VIDEO }

    public enum Result { SUCCESS, FAILURE }

    private static final int INITIAL_BAUDRATE = 115200;
    private final AirControlListener listener;
    private final Map<Integer, Integer> baudrates = new HashMap<>();
    private boolean started;

    public AirController(Context context, AirControlListener listener) {
        this.listener = listener;
    }

    public void start() {
        started = true;
        listener.onUartReady(true);
    }

    public void stop() {
        started = false;
    }

    public int getUartBaudrate(int uart) {
        Integer rate = baudrates.get(uart);
        return rate == null ? INITIAL_BAUDRATE : rate;
    }

    public void setUartBaudrate(int uart, int baudrate) {
        if (started) {
            baudrates.put(uart, baudrate);
            listener.onSetUartBaudrateDone(Result.SUCCESS);
        } else {
            listener.onSetUartBaudrateDone(Result.FAILURE);
        }
    }
}
