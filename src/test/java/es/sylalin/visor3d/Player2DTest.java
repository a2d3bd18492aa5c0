/*
 * Drives the 2D player end to end under Robolectric. A 1500-ping recording is written, the tile
 * cache is filled around its midpoint, and the viewer opens in mode=2d through Launcher. The test
 * checks the bathymetry overlay and the tile pixels on the map, the drawn track, and channel
 * switching from the side bar. It also checks that seeking the echogram moves the boat marker to
 * that ping's position and that play advances the column. Last, the 3D button must hand over to a
 * full, not lite, 3D viewer. Between steps, l.run lets posted work finish before each assertion.
 */
package es.sylalin.visor3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Launcher;

/** The 2D player (mode=2d): echogram, map with satellite tiles from its cache, bathymetry and track, seek and play, channels. */
@RunWith(RobolectricTestRunner.class)
public class Player2DTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void playerShowsEchogramAndMapSeeksPlaysAndSwitchesChannels() throws Exception {
        File klf = Klf.write(tmp.newFile("d.klf"), 1500, true, true);
        Launcher l = new Launcher();
        // Tiles are cached around ping 750 of 1500, the middle of the track, so the map view falls
        // on cached tiles.
        Klf.tiles(l.app, Klf.lat(750, 1500), Klf.lon(750, 1500));
        Viewer3D v = Klf.open(l, "nuntiusvisor://open?klf=" + klf + "&lang=es", "mode=2d", 30000);
        assertTrue(v.built.only2d);
        ReplayEchoView rev = Klf.get(v, "rev");
        Replay2D map = Klf.get(v, "map2d");
        assertEquals(View.VISIBLE, map.getVisibility());
        // The overlay is filled in asynchronously: poll up to 80 times 250 ms, 20 s in all, until
        // the field is set.
        for (int t = 0; t < 80 && Klf.get(map, "ov") == null; t++) l.run(250);
        assertNotNull(Klf.get(map, "ov"));                      // bathymetry image
        // the satellite tiles of the tile cache cover the map
        View mv = Klf.get(map, "mv");
        Bitmap shot = Bitmap.createBitmap(mv.getWidth(), mv.getHeight(), Bitmap.Config.ARGB_8888);
        mv.draw(new Canvas(shot));
        int tile = 0, n = 0;
        // Samples every 9th pixel in both directions; n counts all samples, and tile counts those
        // whose summed RGB distance from the reference colour is under 24.
        for (int x = 0; x < shot.getWidth(); x += 9) for (int y = 0; y < shot.getHeight(); y += 9, n++) {
            int p = shot.getPixel(x, y);
            if (Math.abs(Color.red(p) - 0x20) + Math.abs(Color.green(p) - 0x50) + Math.abs(Color.blue(p) - 0xC0) < 24) tile++;
        }
        assertTrue(tile * 2 > n);
        map.setTrack(true);
        assertTrue(Klf.<Polyline>get(map, "track").getPoints().size() > 100);

        SideBar2D.Listener side = Klf.get(Klf.get(v, "side"), "listener");
        // Channel 0 shows the main echogram and hides rev0; channel 2 further down shows rev0 as
        // well and is stored in preferences as chMode 2.
        side.onCh(0, false);
        l.run(300);
        assertEquals(View.VISIBLE, rev.getVisibility());
        assertEquals(View.GONE, Klf.<View>get(v, "rev0").getVisibility());
        // Columns run 0..1499, so the fraction 1200/1499 lands on column 1200, and the boat must
        // sit at Klf's position for ping 1200 within 2e-6 degrees.
        rev.seekFrac(1200 / 1499f);                             // the progress bar
        l.run(500);
        LatLng boat = Klf.<Marker>get(map, "boat").getPosition();
        assertEquals(Klf.lat(1200, 1500), boat.latitude, 2e-6);
        assertEquals(Klf.lon(1200, 1500), boat.longitude, 2e-6);
        rev.play(true);
        l.run(1500);
        assertNotEquals(1200, rev.col());

        side.onCh(2, false);
        l.run(300);
        assertEquals(View.VISIBLE, Klf.<View>get(v, "rev0").getVisibility());
        assertEquals(2, l.app.getSharedPreferences("visor3d", 0).getInt("chMode", -1));

        // 3D from the player: its ULTRA HD is calculated meanwhile and the viewer reopens with it
        Klf.<View>get(v, "btn3D").performClick();
        Viewer3D w = v;
        // The 3D button replaces the viewer: wait up to 480 × 250 ms for Viewer3D.CUR to become a
        // different viewer with a built scene and in3D true.
        for (int t = 0; t < 480 && (w == v || w.built == null || !Klf.<Boolean>get(w, "in3D")); t++) {
            l.run(250);
            w = Viewer3D.CUR;
        }
        assertTrue(Klf.<Boolean>get(w, "in3D"));
        assertFalse(w.built.lite);
        assertSame(w.built, w.rnd.scene());
        assertEquals(View.GONE, Klf.<View>get(w, "map2d").getVisibility());
    }
}
