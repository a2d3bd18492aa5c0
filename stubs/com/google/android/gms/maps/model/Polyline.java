// Stand-in for Google Maps SDK's Polyline: state of one line on the stand-in GoogleMap; remove() takes it off the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> map;
    private final Runnable changed;
    private List<LatLng> points;
    private final int color;
    private final float width, zIndex;
    private final List<PatternItem> pattern;

    /** Made by the stand-in GoogleMap, which passes its polyline list and its redraw. */
    public Polyline(PolylineOptions o, List<Polyline> map, Runnable changed) {
        this.map = map; this.changed = changed;
        points = new ArrayList<>(o.points); color = o.color; width = o.width; zIndex = o.zIndex; pattern = o.pattern;
    }

    public void remove() { map.remove(this); changed.run(); }
    public void setPoints(List<LatLng> ps) { points = new ArrayList<>(ps); changed.run(); }

    public List<LatLng> getPoints() { return points; }
    public int getColor() { return color; }
    public float getWidth() { return width; }
    public float getZIndex() { return zIndex; }
    public List<PatternItem> getPattern() { return pattern; }
}
