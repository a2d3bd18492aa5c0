// Stand-in for Google Maps SDK's Gap: a blank stretch of a polyline pattern.
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    public Gap(float length) { super(length); }
}
