/*
 * Covers waypoints across the 3D view, the echogram, the 2D map and the app's exchange file
 * Pins.PTS, which is read after each step. The test writes a 1500-ping recording and an app
 * waypoint "Boya" at ping 300. It long-presses the 3D view, then reopens in 2D mode and saves a
 * point from the echogram. It deletes Boya from its map card and sends GO from a map long click.
 * Before the test it notes the files in Pins.DIR and its first missing ancestor; the finally block
 * deletes only new files and the directories the run created.
 */
package es.sylalin.visor3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Launcher;

/**
 * Waypoints made in the 3D view, on the echogram and on the 2D map are saved for the app,
 * an app waypoint is read back and deleted from its card, and GO hands a point to the app. The app
 * exchanges them in its fixed folder (Pins.DIR); what the test adds there is removed afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class WaypointsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static String pts() throws Exception {
        File f = new File(Pins.DIR, Pins.PTS);
        // A missing file reads as "", so the text before a step is a prefix of the text after it.
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    /** The dialog's button k (save, go, cancel). */
    static View button(WpDialog d, int k) {
        LinearLayout card = Klf.get(d, "card");
        // The row of buttons is the card's last child; each slot k wraps the clickable view as its
        // first child.
        return ((ViewGroup) ((ViewGroup) card.getChildAt(card.getChildCount() - 1)).getChildAt(k)).getChildAt(0);
    }

    @Test
    public void pointsFrom3DEchogramAndMapAreSavedDeletedAndGoneTo() throws Exception {
        File made = Pins.DIR;
        while (!made.getParentFile().exists()) made = made.getParentFile();
        List<File> before = new ArrayList<>();
        File[] had = Pins.DIR.listFiles();
        if (had != null) for (File f : had) before.add(f);
        try {
            Launcher l = new Launcher();
            File klf = Klf.write(tmp.newFile("w.klf"), 1500, true, false);
            try (FileWriter w = new FileWriter(new File(l.app.getFilesDir(), "waypoints.json"))) {
                w.write("[{\"name\":\"Boya\",\"latitude\":" + Klf.lat(300, 1500) + ",\"longitude\":" + Klf.lon(300, 1500) + "}]");
            }
            // Only what is appended after this text is checked for the 3D point.
            String before3d = pts();
            Viewer3D v = Klf.open(l, "nuntiusvisor://open?klf=" + klf + "&lang=en", null, 30000);
            GLSurfaceView gl = Klf.get(v, "gl");
            long t = SystemClock.uptimeMillis();
            gl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, gl.getWidth() / 2f, gl.getHeight() / 2f, 0));
            // Holding 1.2 s before lifting makes a long press.
            l.run(1200);                                      // held: the bottom under the finger is saved
            gl.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, gl.getWidth() / 2f, gl.getHeight() / 2f, 0));
            assertTrue(pts().substring(before3d.length()).contains(";3D "));
            // The pins array holds four floats per pin: 8 floats are Boya and the new point.
            assertEquals(8, Klf.<float[]>get(v.rnd, "pins").length);   // Boya and the new point

            v = Klf.open(l, "nuntiusvisor://open?klf=" + klf + "&lang=en", "mode=2d", 30000);
            ReplayEchoView rev = Klf.get(v, "rev");
            Replay2D map = Klf.get(v, "map2d");
            l.run(1000);
            assertFalse(Klf.<List<?>>get(rev, "pins").isEmpty());       // app waypoint on the echogram
            Marker boya = null;
            // The map's waypoint markers carry their Pins.Wp as the tag, which is how Boya is
            // found.
            for (Marker m : Klf.<List<Marker>>get(map, "wpMarkers")) if ("Boya".equals(((Pins.Wp) m.getTag()).name)) boya = m;
            assertNotNull(boya);

            // A point at column 1200 and 4.0 m opens the dialog; saving appends a line with ping
            // 1200's position and the depth formatted as "4.00".
            Klf.<ReplayEchoView.Listener>get(rev, "listener").onPoint(1200, 4.0);
            WpDialog wpd = Klf.get(v, "wpd");
            assertTrue(wpd.isOpen());
            assertTrue(Launcher.texts(wpd).contains("4.0 m"));
            button(wpd, 0).performClick();
            String[] p = pts().split("\n");
            String[] saved = p[p.length - 1].split(";");              // lat;lon;name;depth
            assertEquals(Klf.lat(1200, 1500), Double.parseDouble(saved[0]), 1e-5);
            assertEquals(Klf.lon(1200, 1500), Double.parseDouble(saved[1]), 1e-5);
            assertTrue(saved[2].startsWith("New Point"));                // numbered after points already in the folder
            assertEquals("4.00", saved[3]);

            GoogleMap gm = Klf.get(map, "map");
            Klf.<GoogleMap.OnMarkerClickListener>get(gm, "markerClick").onMarkerClick(boya);
            WpCard card = Klf.get(v, "card");
            assertTrue(card.isOpen());
            l.run(500);
            Klf.<View>get(card, "wDel").performClick();
            // Deleting from the card appends a del line with Boya's latitude, longitude and name.
            assertTrue(pts().contains("del;" + Klf.lat(300, 1500) + ";" + Klf.lon(300, 1500) + ";Boya;"));

            Klf.<GoogleMap.OnMapLongClickListener>get(gm, "mapLongClick").onMapLongClick(new LatLng(Klf.lat(600, 1500), Klf.lon(600, 1500)));
            assertTrue(wpd.isOpen());
            button(wpd, 1).performClick();
            // GO appends a go line for the long-clicked position and then brings the app's
            // activity to the top.
            assertTrue(pts().contains("go;" + Klf.lat(600, 1500) + ";" + Klf.lon(600, 1500) + ";New Point("));
            l.run(1000);
            assertEquals("ixvavan.IxvaVanActivity", l.top().getClass().getName());   // back to the app
        } finally {
            File[] now = Pins.DIR.listFiles();
            // Only files that were not there before the test are deleted.
            if (now != null) for (File f : now) if (!before.contains(f)) f.delete();
            // Removes directories from Pins.DIR upward until made's parent; delete fails on a
            // non-empty directory, which ends the loop.
            for (File d = Pins.DIR; d != null && !d.equals(made.getParentFile()) && d.delete(); d = d.getParentFile()) { }
        }
    }
}
