// Stand-in for Google Maps SDK's Dash: a drawn stretch of a polyline pattern.
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {
    public Dash(float length) { super(length); }
}
