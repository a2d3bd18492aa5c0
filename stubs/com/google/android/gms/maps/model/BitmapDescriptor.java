// Stand-in for Google Maps SDK's BitmapDescriptor: holds a private copy of the image (callers may recycle theirs).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) { this.bitmap = bitmap; }

    /** The image the map draws (stand-in accessor; the real class is opaque). */
    public Bitmap getBitmap() { return bitmap; }
}
