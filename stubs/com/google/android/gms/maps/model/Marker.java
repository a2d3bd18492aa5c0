// Stand-in for Google Maps SDK's Marker: state of one marker on the stand-in GoogleMap; remove() takes it off the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> map;
    private final Runnable changed;
    private LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private final float anchorU, anchorV, zIndex;
    private final boolean flat;
    private float rotation;
    private boolean visible = true;
    private Object tag;

    /** Made by the stand-in GoogleMap, which passes its marker list and its redraw. */
    public Marker(MarkerOptions o, List<Marker> map, Runnable changed) {
        if (o.position == null) throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        this.map = map; this.changed = changed;
        position = o.position; title = o.title; icon = o.icon;
        anchorU = o.anchorU; anchorV = o.anchorV; zIndex = o.zIndex; flat = o.flat; rotation = o.rotation;
    }

    public void remove() { map.remove(this); changed.run(); }

    public void setPosition(LatLng p) { position = p; changed.run(); }
    public void setRotation(float r) { rotation = r; changed.run(); }
    public void setVisible(boolean v) { visible = v; changed.run(); }
    public void setTag(Object t) { tag = t; }

    public LatLng getPosition() { return position; }
    public String getTitle() { return title; }
    public Object getTag() { return tag; }
    public float getRotation() { return rotation; }
    public float getZIndex() { return zIndex; }
    public boolean isFlat() { return flat; }
    public boolean isVisible() { return visible; }
    /** Stand-in accessors for drawing and hit testing (null icon = default pin). */
    public BitmapDescriptor getIcon() { return icon; }
    public float getAnchorU() { return anchorU; }
    public float getAnchorV() { return anchorV; }
}
