/*
 * Opens 1500-ping recordings, turns the echogram on through the hud and moves it to column 1200.
 * It then checks through private fields that the echogram bitmaps show water and bottom, that a
 * second channel is drawn only for two-channel files, and that the boat sits at that column's
 * ping. A last case reopens with start3d and col extras and expects a split view, with the
 * echogram and the GL view sharing the width half and half.
 */
package es.sylalin.visor3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Launcher;

/** The echogram under the 3D view, one channel and two; a column moves the boat. */
@RunWith(RobolectricTestRunner.class)
public class EchoPanelTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Counts distinct colours on a 7-pixel grid, enough to tell a drawn echogram from a blank one.
     */
    static int colours(Bitmap b) {
        Set<Integer> c = new HashSet<>();
        for (int x = 0; x < b.getWidth(); x += 7) for (int y = 0; y < b.getHeight(); y += 7) c.add(b.getPixel(x, y));
        return c.size();
    }

    @Test
    public void echogramDrawsOneOrTwoChannelsAndItsColumnPlacesTheBoat() throws Exception {
        Launcher l = new Launcher();
        for (boolean two : new boolean[]{false, true}) {
            File klf = Klf.write(tmp.newFile(two + ".klf"), 1500, true, two);
            Viewer3D v = Klf.open(l, "nuntiusvisor://open?klf=" + klf + "&lang=en", null, 30000);
            UiOverlay hud = Klf.get(v, "hud");
            hud.setEcho(true);
            EchoPanel ep = hud.echoPanel;
            assertEquals(View.VISIBLE, ep.getVisibility());
            ep.goTo(1200);
            l.run(1500);
            assertTrue(colours(Klf.get(ep, "img")) >= 2);        // water and bottom
            if (two) assertTrue(colours(Klf.get(ep, "img1")) >= 2);
            else assertNull(Klf.get(ep, "echo1"));
            // goTo(1200) must leave the viewer's last column within one of 1200.
            int col = Klf.get(v, "lastCol");
            assertEquals(1200, col, 1);
            float bx = Klf.get(v.rnd, "bx");
            // The boat's x is that ping's x taken relative to the scene centre cx.
            assertEquals(v.built.pingX[col] - v.built.cx, bx, 0.01f);
            assertNotNull(Klf.get(v.rnd, "boatRot"));
        }
        // a 3D reopened at a column (start3d, col) shows the echogram beside it
        File klf = Klf.write(tmp.newFile("split.klf"), 1500, true, false);
        // Opening straight into the 3D at column 1200 should turn on split mode, with the echogram
        // already placed there.
        Viewer3D v = Klf.open(l, "nuntiusvisor://open?klf=" + klf + "&lang=en", "start3d=true;col:i=1200", 30000);
        l.run(500);
        UiOverlay hud = Klf.get(v, "hud");
        View gl = Klf.get(v, "gl");
        assertTrue(hud.split);
        assertEquals(View.VISIBLE, hud.echoPanel.getVisibility());
        assertEquals(hud.getWidth(), hud.echoPanel.getWidth() + gl.getWidth());
        assertEquals(hud.getWidth() / 2f, gl.getWidth(), 1);
        assertEquals(1200, (int) Klf.get(v, "lastCol"), 1);
    }
}
