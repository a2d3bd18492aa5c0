// Stand-in for Google Maps SDK's CameraUpdateFactory: builds the camera changes the callers ask for.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Only four builders here; the real factory also has zoomIn, zoomTo and scrollBy.
 */
public final class CameraUpdateFactory {

    public static CameraUpdate newCameraPosition(CameraPosition p) { return new CameraUpdate(p, null, Float.NaN, null, 0); }

    public static CameraUpdate newLatLng(LatLng target) { return new CameraUpdate(null, target, Float.NaN, null, 0); }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) { return new CameraUpdate(null, target, zoom, null, 0); }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(null, null, Float.NaN, bounds, padding);
    }
}
