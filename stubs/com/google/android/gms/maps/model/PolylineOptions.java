// Stand-in for Google Maps SDK's PolylineOptions: fluent points, colour, width (px), pattern and z-index.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final ArrayList<LatLng> points = new ArrayList<>();
    int color = 0xFF000000;
    float width = 10, zIndex;
    List<PatternItem> pattern;

    /**
     * Single-point add only; the SDK also has a varargs add(LatLng...).
     */
    public PolylineOptions add(LatLng p) { points.add(p); return this; }
    public PolylineOptions addAll(Iterable<LatLng> ps) { for (LatLng p : ps) points.add(p); return this; }
    public PolylineOptions color(int c) { color = c; return this; }
    public PolylineOptions width(float w) { width = w; return this; }
    public PolylineOptions zIndex(float z) { zIndex = z; return this; }
    public PolylineOptions pattern(List<PatternItem> p) { pattern = p; return this; }
}
