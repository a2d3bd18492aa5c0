// Stand-in for Google Maps SDK's UiSettings: keeps the flags; the stand-in map pans/zooms only while scroll/zoom
// gestures are on, and draws no built-in buttons.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean scroll = true, zoom = true, tilt = true, rotate = true;
    boolean zoomControls, compass = true, myLocationButton = true, mapToolbar = true, indoorLevelPicker = true;

    public void setRotateGesturesEnabled(boolean on) { rotate = on; }
    public void setTiltGesturesEnabled(boolean on) { tilt = on; }
    public void setAllGesturesEnabled(boolean on) { scroll = zoom = tilt = rotate = on; }
    public void setZoomControlsEnabled(boolean on) { zoomControls = on; }
    public void setCompassEnabled(boolean on) { compass = on; }
    public void setMyLocationButtonEnabled(boolean on) { myLocationButton = on; }
    public void setMapToolbarEnabled(boolean on) { mapToolbar = on; }
    public void setIndoorLevelPickerEnabled(boolean on) { indoorLevelPicker = on; }
}
