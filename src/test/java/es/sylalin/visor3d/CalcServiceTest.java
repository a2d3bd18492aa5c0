package es.sylalin.visor3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Launcher;

/** ULTRA HD is calculated by CalcService in its own process; progress, done and failure reach the viewer. */
@RunWith(RobolectricTestRunner.class)
public class CalcServiceTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void ultraHdComesFromCalcServiceAndItsFailureReachesTheLoadingScreen() throws Exception {
        File klf = Klf.write(tmp.newFile("uhd.klf"), 40, true, false);
        Launcher l = new Launcher();
        Viewer3D v = Klf.open(l, "nuntiusvisor://open?klf=" + klf + "&q=uhd&lang=es", null, 90000);
        assertTrue(l.services.isEmpty());                           // the calculation ended its process
        assertFalse(v.built.lite);
        assertNotNull(Klf.get(v, "spill"));                         // read back from the cache, layers off the heap
        assertTrue(Klf.<Float>get(Klf.get(v, "lv"), "raw3") >= 1f); // its progress reached the loading screen

        File none = Klf.write(tmp.newFile("sin.klf"), 40, false, false);
        l.open(l.intent(Native3DActivity.class.getName(), "nuntiusvisor://open?klf=" + none + "&q=uhd&lang=es", null));
        Viewer3D w = Viewer3D.CUR;
        for (int t = 0; t < 120 && Klf.get(Klf.get(w, "lv"), "message") == null; t++) l.run(250);
        l.run(1000);                                                // the ended process sends no more progress
        assertEquals(Native3DText.noGps, Klf.get(Klf.get(w, "lv"), "message"));
        assertEquals(View.VISIBLE, Klf.<View>get(w, "loading").getVisibility());
    }
}
