/*
 * Opens a recording made by Klf.targets at q=uhd, waiting up to 90 s, and checks the ULTRA HD
 * targets. There must be one fish about 2.4 m deep, a weed bed grid, and a bed weed at index 110
 * between 1.2 and 1.8 m tall. tap projects a world point to the screen, sends a tap to the GL view
 * and polls for the object card. The test taps the fish at its depth and the weed at 0.4 of its
 * height above the sampled bottom, then checks each card's title.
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

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Launcher;

/** ULTRA HD finds the fish and the weed bed of a recording; a tap on them opens their card. */
@RunWith(RobolectricTestRunner.class)
public class TargetsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Taps the 3D view where the target stands and returns the card's texts. */
    static List<String> tap(Launcher l, Viewer3D v, double x, double y, float depth, float lift) {
        GLSurfaceView gl = Klf.get(v, "gl");
        SceneData s = v.built;
        // Scene coordinates are relative to (cx, cz) with y up: x - cx across, lift - depth as
        // height, which is below zero under the surface, and cz - y along, which flips the
        // northing.
        float[] p = v.rnd.project((float) x - s.cx, lift - depth, s.cz - (float) y, gl.getWidth(), gl.getHeight());
        long t = SystemClock.uptimeMillis();
        gl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        gl.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p[0], p[1], 0));
        ObjCard card = null;
        // Polls up to 40 × 100 ms for a visible card; if none appears, the texts of whatever card
        // is set are returned.
        for (int k = 0; k < 40 && (card == null || card.getVisibility() != View.VISIBLE); k++) {
            l.run(100);
            card = Klf.get(v, "objCard");
        }
        return Launcher.texts(card);
    }

    @Test
    public void ultraHdFindsFishAndWeedBedAndTheirCardsOpen() throws Exception {
        Launcher l = new Launcher();
        String klf = Klf.targets(tmp.newFile("t.klf")).getPath();
        Viewer3D v = Klf.open(l, "nuntiusvisor://open?klf=" + klf + "&q=uhd&lang=en", null, 90000);
        Targets.Result tg = v.built.tg;
        assertEquals(1, tg.fish.size());
        Targets.Fish f = tg.fish.get(0);
        assertEquals(2.4, f.depth, 0.1);
        assertNotNull(tg.struct.bedP);                          // weed bed grid
        Targets.Weed bed = null;
        for (Targets.Weed w : tg.struct.weed) if (w.bed && w.i == 110) bed = w;
        assertTrue(bed.h > 1.2 && bed.h < 1.8);
        assertFalse(v.built.batches.isEmpty());

        List<String> fish = tap(l, v, f.x, f.y, (float) f.depth, 0);
        assertEquals(ObjCard.T.fish, fish.get(0));
        // The card writes the depth with a decimal comma, "2,4 m", even with lang=en.
        assertTrue(fish.get(1).contains("2,4 m"));
        // The bottom depth under the bed lets the tap land 0.4 × h above the ground, on the weed
        // itself.
        float ground = Objects3D.sampleDepth(v.built, (float) bed.x - v.built.cx, v.built.cz - (float) bed.y);
        List<String> weed = tap(l, v, bed.x, bed.y, ground, 0.4f * (float) bed.h);
        assertEquals(ObjCard.T2.weed, weed.get(0));
    }
}
