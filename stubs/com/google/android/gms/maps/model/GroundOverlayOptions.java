// Stand-in for Google Maps SDK's GroundOverlayOptions: fluent image, bounds, transparency and z-index.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
    BitmapDescriptor image;
    LatLngBounds bounds;
    float transparency, zIndex;

    public GroundOverlayOptions image(BitmapDescriptor i) { image = i; return this; }
    public GroundOverlayOptions positionFromBounds(LatLngBounds b) { bounds = b; return this; }
    public GroundOverlayOptions transparency(float t) { transparency = t; return this; }
    public GroundOverlayOptions zIndex(float z) { zIndex = z; return this; }
}
