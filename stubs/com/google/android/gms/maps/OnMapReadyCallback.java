// Stand-in for Google Maps SDK's OnMapReadyCallback: receives the stand-in GoogleMap from MapView.getMapAsync.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
