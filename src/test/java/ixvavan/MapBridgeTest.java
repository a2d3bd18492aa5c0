/*
 * Robolectric tests of MapBridge, the Java side of a map that Qt code drives, with its natives
 * shadowed so each callback is recorded as a string in Natives.calls. Before each test, the
 * launcher opens the app and requests the Qt map. The camera is placed at 40.1,-3.2 zoom 14, and
 * all markers and polylines are cleared. The tests add markers, lines, a live line, a bathymetry
 * overlay and labels through the static API. They read its private static lists by reflection and
 * tap the screen to check which callback comes back.
 */
package ixvavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.Launcher;
import start.Natives;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Natives.MapBridgeNatives.class})
public class MapBridgeTest {
    Launcher l;

    // Reads a private static field of MapBridge; the cast is unchecked, so a wrong T fails only
    // where the value is used.
    @SuppressWarnings("unchecked")
    static <T> T field(String name) throws Exception {
        java.lang.reflect.Field f = MapBridge.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(null);
    }

    @Before
    public void qtMakesTheMap() throws Exception {
        l = new Launcher();
        l.print = false;
        l.open(l.intent(null, null, null));
        // Clearing before qt.map means the nativeOnMapReady call checked in the first test comes
        // from this setup.
        Natives.calls.clear();
        l.call("qt.map");
        // the Qt side moves the camera through the map it got in nativeOnMapReady
        ((MapView) l.mapView).getMapAsync(m -> m.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.1, -3.2), 14)));
        // Markers and polylines are emptied after the map has had time to become ready, so each
        // test's counts start at zero.
        l.idle(200);
        MapBridge.removeAllMarkers();
        MapBridge.removeAllPolylines();
    }

    // Presses screen point p, holds it holdMs, releases it, then waits 400 ms for callbacks; a 50
    // ms hold gives a click and a 1000 ms hold a long click below.
    void tap(double[] p, long holdMs) {
        MapBridge.dispatchTouch(MotionEvent.ACTION_DOWN, (float) p[0], (float) p[1], -1, -1);
        l.idle(holdMs);
        MapBridge.dispatchTouch(MotionEvent.ACTION_UP, (float) p[0], (float) p[1], -1, -1);
        l.idle(400);
    }

    @Test
    public void qtDrivesMarkersLinesOverlaysAndGetsCallbacks() throws Exception {
        assertTrue(Natives.calls.contains("nativeOnMapReady(map)"));
        // Both marker types 0 and 3 end up in sMarkers.
        MapBridge.addCustomMarker(40.1, -3.2, "Pin", 0);
        MapBridge.addCustomMarker(40.11, -3.19, "Home", 3);
        List<Marker> markers = field("sMarkers");
        assertEquals(2, markers.size());
        assertNotNull(markers.get(0).getIcon());

        // Projecting to pixels and back must agree within 1e-4 degrees, even after rounding to
        // whole pixels.
        double[] p = MapBridge.latLonToScreen(40.1, -3.2);
        double[] back = MapBridge.screenToLatLon((int) Math.round(p[0]), (int) Math.round(p[1]));
        assertEquals(40.1, back[0], 1e-4);
        assertEquals(-3.2, back[1], 1e-4);

        Natives.calls.clear();
        // Five pixels above the projected point still hits the pin, and the callback carries its
        // position and title.
        tap(new double[]{p[0], p[1] - 5}, 50);
        assertEquals("nativeOnMarkerClick(40.1, -3.2, Pin)", Natives.calls.get(0));
        Natives.calls.clear();
        // A point 200 px right and 100 px down, held 1 s, gives a long click whose latitude starts
        // with 40.0, south of the camera centre.
        tap(new double[]{p[0] + 200, p[1] + 100}, 1000);
        assertTrue(Natives.calls.get(0), Natives.calls.get(0).startsWith("nativeOnMapLongClick(40.0"));

        MapBridge.addPolyline(new double[]{40.1, 40.2}, new double[]{-3.2, -3.1}, 0xFFFF0000, 3);
        MapBridge.beginLivePolyline(40.1, -3.2, 0xFF00FF00, 4);
        MapBridge.updateLivePolyline(new double[]{40.1, 40.11, 40.12}, new double[]{-3.2, -3.21, -3.22});
        Polyline live = field("sLivePolyline");
        assertEquals(3, live.getPoints().size());
        MapBridge.endLivePolyline();
        // The count of two shows the ended live line kept beside the fixed one.
        assertEquals(2, MapBridgeTest.<List<?>>field("sPolylines").size());

        File png = new File(l.app.getCacheDir(), "bathy.png");
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF2060A0);
        try (FileOutputStream out = new FileOutputStream(png)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        // Types 102 and 101 carry overlay parts: 102 the south-west corner and a transparency
        // after the bar, 101 the north-east corner and the PNG path. Together they make one ground
        // overlay spanning both points.
        MapBridge.addCustomMarker(40.0, -3.3, "@OVR@SW|0.25", 102);
        MapBridge.addCustomMarker(40.2, -3.1, "@OVR@" + png.getPath(), 101);
        l.idle(100);
        List<GroundOverlay> ovr = field("sBathyOverlays");
        assertEquals(1, ovr.size());
        assertEquals(40.0, ovr.get(0).getBounds().southwest.latitude, 1e-9);
        assertEquals(-3.1, ovr.get(0).getBounds().northeast.longitude, 1e-9);
        assertEquals(0.25f, ovr.get(0).getTransparency(), 1e-6);
        // The marker count is unchanged, so neither overlay part became a marker.
        assertEquals(2, markers.size());
    }

    @Test
    public void labelsAndUnknownTypesFollowTheirOwnRules() throws Exception {
        // An @ISO@ title with type 100 makes a label without an icon, listed in sBathyLabels; the
        // unknown type 99 adds nothing.
        MapBridge.addCustomMarker(40.1, -3.2, "@ISO@12", 100);
        MapBridge.addCustomMarker(40.102, -3.2, "X", 99);
        List<Marker> markers = field("sMarkers");
        assertEquals(1, markers.size());
        assertNull(markers.get(0).getIcon());
        assertEquals(1, MapBridge.sBathyLabels.size());
        Natives.calls.clear();
        double[] q = MapBridge.latLonToScreen(40.1, -3.2);
        tap(new double[]{q[0], q[1] - 5}, 50);
        // A tap on the label must bring no marker click.
        for (String c : Natives.calls) assertTrue(c, !c.startsWith("nativeOnMarkerClick"));
        // Removing the bathymetry polylines also empties the labels.
        MapBridge.removeBathyPolylines();
        assertEquals(0, MapBridge.sBathyLabels.size());
    }
}
