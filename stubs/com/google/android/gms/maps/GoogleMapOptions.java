// Stand-in for Google Maps SDK's GoogleMapOptions: fluent start settings that MapView hands to its GoogleMap.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    int mapType = 1;
    boolean liteMode, compass = true, mapToolbar = true, zoomControls, tiltGestures = true;

    public GoogleMapOptions mapType(int t) { mapType = t; return this; }
    public GoogleMapOptions liteMode(boolean on) { liteMode = on; return this; }
    public GoogleMapOptions compassEnabled(boolean on) { compass = on; return this; }
    public GoogleMapOptions mapToolbarEnabled(boolean on) { mapToolbar = on; return this; }
    public GoogleMapOptions zoomControlsEnabled(boolean on) { zoomControls = on; return this; }
    public GoogleMapOptions tiltGesturesEnabled(boolean on) { tiltGestures = on; return this; }
}
