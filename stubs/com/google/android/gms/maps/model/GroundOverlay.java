// Stand-in for Google Maps SDK's GroundOverlay: an image over lat/lon bounds on the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {
    private final List<GroundOverlay> map;
    private final Runnable changed;
    private BitmapDescriptor image;
    private LatLngBounds bounds;
    private final float transparency, zIndex;

    /** Made by the stand-in GoogleMap, which passes its overlay list and its redraw. */
    public GroundOverlay(GroundOverlayOptions o, List<GroundOverlay> map, Runnable changed) {
        if (o.image == null || o.bounds == null)
            throw new IllegalArgumentException("Options doesn't specify an image and a position");
        this.map = map; this.changed = changed;
        image = o.image; bounds = o.bounds; transparency = o.transparency; zIndex = o.zIndex;
    }

    public void remove() { map.remove(this); changed.run(); }
    public void setImage(BitmapDescriptor i) { image = i; changed.run(); }
    public void setPositionFromBounds(LatLngBounds b) { bounds = b; changed.run(); }

    public LatLngBounds getBounds() { return bounds; }
    public float getTransparency() { return transparency; }
    public float getZIndex() { return zIndex; }
    /** Stand-in accessor for drawing. */
    public BitmapDescriptor getImage() { return image; }
}
