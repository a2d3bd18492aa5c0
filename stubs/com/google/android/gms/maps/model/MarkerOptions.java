// Stand-in for Google Maps SDK's MarkerOptions: fluent settings for a marker (default anchor bottom centre).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    String title;
    BitmapDescriptor icon;
    float anchorU = 0.5f, anchorV = 1f, zIndex, rotation;
    boolean flat;

    /**
     * A null position is accepted here; the SDK throws at once, this stub only when Marker is
     * built.
     */
    public MarkerOptions position(LatLng p) { position = p; return this; }
    public MarkerOptions title(String t) { title = t; return this; }
    public MarkerOptions icon(BitmapDescriptor i) { icon = i; return this; }
    public MarkerOptions anchor(float u, float v) { anchorU = u; anchorV = v; return this; }
    public MarkerOptions zIndex(float z) { zIndex = z; return this; }
    public MarkerOptions flat(boolean f) { flat = f; return this; }
    public MarkerOptions rotation(float r) { rotation = r; return this; }
}
