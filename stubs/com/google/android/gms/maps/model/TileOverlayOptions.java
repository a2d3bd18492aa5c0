// Stand-in for Google Maps SDK's TileOverlayOptions: fluent tile provider (asked for the tiles the stand-in map shows) and fade-in (kept, not used).
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    TileProvider provider;
    boolean fadeIn = true;

    public TileOverlayOptions tileProvider(TileProvider p) { provider = p; return this; }
    public TileOverlayOptions fadeIn(boolean f) { fadeIn = f; return this; }
}
