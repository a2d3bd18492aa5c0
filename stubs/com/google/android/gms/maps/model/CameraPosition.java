// Stand-in for Google Maps SDK's CameraPosition: target, zoom, tilt and bearing of the map camera.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    /**
     * Unlike the SDK, this constructor keeps a null target, any tilt, and an unwrapped bearing.
     */
    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    public static final class Builder {
        private LatLng target;
        private float zoom, tilt, bearing;

        public Builder(CameraPosition p) {
            target = p.target; zoom = p.zoom; tilt = p.tilt; bearing = p.bearing;
        }

        public Builder tilt(float tilt) { this.tilt = tilt; return this; }

        public CameraPosition build() { return new CameraPosition(target, zoom, tilt, bearing); }
    }
}
