// Stand-in for the fishsemi device SDK (com.fishsemi.sdk, H16 air link), which no registry serves.
// There is no D2D radio behind it: the radio's state is what the RC device stand-in gives it
// (radio), down until then. Each started controller hears the link state at start and on each
// change, and the signals once a second while linked, as a radio reports them; pairing succeeds
// only over a live link.
package com.fishsemi.sdk.d2dcontrol;

import android.content.Context;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class D2dController {
    private static final List<D2dController> started = new CopyOnWriteArrayList<>();
    private static volatile boolean linked;
    private static volatile int controllerSignal, airSignal;
    private static Timer ticker;
    private final D2dControlListener listener;

    public D2dController(Context context, D2dControlListener listener) {
        this.listener = listener;
    }

    /** The radio's state: link up or down, and the signal of the controller and the air unit (dBm). */
    public static void radio(boolean up, int controller, int air) {
        linked = up;
        controllerSignal = controller;
        airSignal = air;
        for (D2dController c : started) c.report(true);
    }

    public void start() {
        started.add(this);
        synchronized (D2dController.class) {
            if (ticker == null) {
                ticker = new Timer("d2d-radio", true);
                ticker.schedule(new TimerTask() {
                    @Override public void run() {
                        if (linked) for (D2dController c : started) c.report(false);
                    }
                }, 1000, 1000);
            }
        }
        report(true);
    }

    public void stop() {
        started.remove(this);
    }

    public void requestPairAir() {
        if (started.contains(this)) listener.onPairAirDone(linked);
    }

    private void report(boolean state) {
        if (state) listener.onLinkConnectionChanged(linked);
        if (linked) {
            listener.onAirSignalChanged(airSignal);
            listener.onControllerSignalChanged(controllerSignal);
        }
    }
}
