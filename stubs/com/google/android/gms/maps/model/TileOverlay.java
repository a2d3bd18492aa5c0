// Stand-in for Google Maps SDK's TileOverlay: an entry in the stand-in GoogleMap's tile overlay list.
// The stand-in map asks its provider for the tiles it shows each time it draws and keeps none, so clearing the
// tile cache only redraws.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {
    private final List<TileOverlay> map;
    private final Runnable changed;
    private final TileProvider provider;
    private float zIndex;

    /** Made by the stand-in GoogleMap, which passes its tile overlay list and its redraw. */
    public TileOverlay(TileOverlayOptions o, List<TileOverlay> map, Runnable changed) {
        this.map = map; this.changed = changed; provider = o.provider;
    }

    public void remove() { map.remove(this); changed.run(); }
    public void setZIndex(float z) { zIndex = z; changed.run(); }
    public float getZIndex() { return zIndex; }
    public void clearTileCache() { changed.run(); }
    /** Stand-in accessor for drawing. */
    public TileProvider getTileProvider() { return provider; }
}
