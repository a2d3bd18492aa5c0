// Stand-in for the fishsemi device SDK (com.fishsemi.sdk, H16 air link), which no registry serves:
// the listener interface as AirLinkDriver implements it.
package com.fishsemi.sdk.d2dcontrol;

public interface D2dControlListener {
    void onPairAirDone(boolean success);

    void onLinkConnectionChanged(boolean connected);

    void onAirSignalChanged(int signal);

    void onControllerSignalChanged(int signal);
}
