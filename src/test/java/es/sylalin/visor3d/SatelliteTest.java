/*
 * Opens the 3D viewer for two 40-ping recordings, one with a .gps sidecar of two points 0.01
 * degrees apart and one without. For each, it checks the satellite photo the scene records. The
 * photo file must lie in the app's cache directory. Its north-south side must be about 4500 m with
 * the sidecar and 1600 m without, within 150 m. The zone must contain the track position of ping
 * 20.
 */
package es.sylalin.visor3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Launcher;

/** The photo's zone comes from the .gps sidecar, else from the scene; SatActivity's photo comes back. */
@RunWith(RobolectricTestRunner.class)
public class SatelliteTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void photoZoneFromSidecarOrSceneAndSatActivitysPhotoReachesTheScene() throws Exception {
        Launcher l = new Launcher();
        File withGps = Klf.write(tmp.newFile("g.klf"), 40, true, false);
        try (FileWriter w = new FileWriter(withGps + ".gps")) { w.write("40.000,-3.000,0,5.0\n40.010,-3.000,0,5.0\n"); }
        File plain = Klf.write(tmp.newFile("p.klf"), 40, true, false);
        for (File klf : new File[]{withGps, plain}) {
            SceneData s = Klf.open(l, "nuntiusvisor://open?klf=" + klf + "&lang=es", null, 30000).built;
            assertTrue(new File(s.satFile).isFile());
            assertEquals(l.app.getCacheDir(), new File(s.satFile).getParentFile());
            // Latitude degrees times 111320 m per degree give the side in metres.
            double side = (s.satN - s.satS) * 111320.0;
            assertEquals(klf == withGps ? 4500 : 1600, side, 150);
            assertTrue(s.satS < Klf.lat(20, 40) && Klf.lat(20, 40) < s.satN && s.satW < Klf.lon(20, 40) && Klf.lon(20, 40) < s.satE);
        }
    }
}
