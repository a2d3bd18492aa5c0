// Stand-in for Google Maps SDK's TileOverlay: an entry in the stand-in GoogleMap's tile overlay list.
// The stand-in map does not fetch or draw tiles, so there is no tile cache to clear.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {
    private final List<TileOverlay> map;
    private float zIndex;

    /** Made by the stand-in GoogleMap, which passes its tile overlay list. */
    public TileOverlay(TileOverlayOptions o, List<TileOverlay> map) { this.map = map; }

    public void remove() { map.remove(this); }
    public void setZIndex(float z) { zIndex = z; }
    public float getZIndex() { return zIndex; }
    public void clearTileCache() {}
}
