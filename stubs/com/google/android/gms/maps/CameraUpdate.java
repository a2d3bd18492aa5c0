// Stand-in for Google Maps SDK's CameraUpdate: a camera change that the stand-in GoogleMap applies for its view size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.position = position; this.target = target; this.zoom = zoom; this.bounds = bounds; this.padding = padding;
    }

    CameraPosition apply(CameraPosition cur, int w, int h) {
        if (position != null) return position;
        if (bounds == null) return new CameraPosition(target, Float.isNaN(zoom) ? cur.zoom : zoom, cur.tilt, cur.bearing);
        if (w <= 0 || h <= 0)
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0."
                    + " Most likely, layout has not yet occured for the map view.");
        // The bounds at zoom 0 (world 256 px), fitted into the view less the padding; north up, no tilt.
        double x0 = Projection.x(bounds.southwest.longitude, 256), x1 = Projection.x(bounds.northeast.longitude, 256);
        if (x1 < x0) x1 += 256;
        double y0 = Projection.y(bounds.northeast.latitude, 256), y1 = Projection.y(bounds.southwest.latitude, 256);
        double scale = Math.min(Math.max(1, w - 2 * padding) / (x1 - x0), Math.max(1, h - 2 * padding) / (y1 - y0));
        return new CameraPosition(Projection.latLng((x0 + x1) / 2, (y0 + y1) / 2, 256),
                (float) (Math.log(scale) / Math.log(2)), 0, 0);
    }
}
