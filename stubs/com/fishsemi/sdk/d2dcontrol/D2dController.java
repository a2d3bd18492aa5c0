// Stand-in for the fishsemi device SDK (com.fishsemi.sdk, H16 air link), which no registry serves.
// There is no D2D radio behind it: start reports the link down, and a pairing request fails.
package com.fishsemi.sdk.d2dcontrol;

import android.content.Context;

public class D2dController {
    private final D2dControlListener listener;
    private boolean started;

    public D2dController(Context context, D2dControlListener listener) {
        this.listener = listener;
    }

    public void start() {
        started = true;
        listener.onLinkConnectionChanged(false);
    }

    public void stop() {
        started = false;
    }

    public void requestPairAir() {
        if (started) {
            listener.onPairAirDone(false);
        }
    }
}
