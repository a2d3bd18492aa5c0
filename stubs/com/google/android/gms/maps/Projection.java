// Stand-in for Google Maps SDK's Projection: Web-Mercator maths on a world of 256*2^zoom px, the camera target
// at the view centre, turned by the camera bearing (tilt is not modelled).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    final double world, tx, ty, cos, sin;
    final int w, h;

    Projection(CameraPosition c, int w, int h) {
        world = 256 * Math.pow(2, c.zoom);
        tx = x(c.target.longitude, world);
        ty = y(c.target.latitude, world);
        double b = Math.toRadians(c.bearing);
        cos = Math.cos(b); sin = Math.sin(b);
        this.w = w; this.h = h;
    }

    static double x(double lon, double world) { return (lon + 180) / 360 * world; }

    static double y(double lat, double world) {
        double s = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * world;
    }

    static LatLng latLng(double x, double y, double world) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world)))), x / world * 360 - 180);
    }

    /** World px east of the target (the nearer way round the globe). */
    double ox(double lon) { double d = x(lon, world) - tx; return d - world * Math.floor(d / world + 0.5); }

    /** World px south of the target. */
    double oy(double lat) { return y(lat, world) - ty; }

    public Point toScreenLocation(LatLng p) {
        double dx = ox(p.longitude), dy = oy(p.latitude);
        return new Point((int) Math.round(w / 2.0 + dx * cos + dy * sin), (int) Math.round(h / 2.0 - dx * sin + dy * cos));
    }

    public LatLng fromScreenLocation(Point p) { return fromScreen(p.x, p.y); }

    LatLng fromScreen(double sx, double sy) {
        double ox = sx - w / 2.0, oy = sy - h / 2.0;
        return latLng(tx + ox * cos - oy * sin, ty + ox * sin + oy * cos, world);
    }
}
