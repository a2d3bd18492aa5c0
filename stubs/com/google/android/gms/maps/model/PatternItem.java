// Stand-in for Google Maps SDK's PatternItem: one stroke of a polyline pattern (Dash or Gap) with its length in px.
package com.google.android.gms.maps.model;

public class PatternItem {
    public final float length;

    PatternItem(float length) { this.length = length; }
}
