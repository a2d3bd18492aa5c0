// Stand-in for Google Maps SDK's MapsInitializer: the stand-in map needs no Play services, so it always succeeds.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    /** Returns ConnectionResult.SUCCESS (0). */
    public static synchronized int initialize(Context context) { return 0; }
}
