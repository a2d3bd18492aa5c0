package es.sylalin.visor3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.opengl.GLSurfaceView;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Launcher;

/** Job 10: what Viewer3D hands the renderer (scene, pins, recoloured albedo) and the renderer's picking maths. */
@RunWith(RobolectricTestRunner.class)
public class View3DTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sceneAndAppPinsReachTheRendererWhichPicksThemAndRecolourGivesANewAlbedo() throws Exception {
        File klf = Klf.write(tmp.newFile("v.klf"), 40, true, false);
        Launcher l = new Launcher();
        try (FileWriter w = new FileWriter(new File(l.app.getFilesDir(), "waypoints.json"))) {
            w.write("[{\"name\":\"Boya\",\"latitude\":" + Klf.lat(20, 40) + ",\"longitude\":" + Klf.lon(20, 40) + "}]");
        }
        Viewer3D v = Klf.open(l, "nuntiusvisor://open?klf=" + klf + "&lang=es", null, 30000);
        Renderer3D r = v.rnd;
        assertSame(v.built, r.scene());
        GLSurfaceView gl = Klf.get(v, "gl");
        int vw = gl.getWidth(), vh = gl.getHeight();

        float[] pin = Klf.get(r, "pins");
        assertEquals(4, pin.length);
        float[] at = r.project(pin[0], pin[1], pin[2], vw, vh);
        assertEquals(0, r.pickPin(at[0], at[1], 30f, vw, vh));
        assertEquals(-1, r.pickPin(at[0] + 200f, at[1], 30f, vw, vh));
        float[] ground = r.pickTerrain(at[0], at[1], vw, vh);
        assertArrayEquals(new float[]{pin[0], pin[2], -pin[1]}, ground, v.built.cell * 2);

        UiOverlay hud = Klf.get(v, "hud");
        UiOverlay.Listener ear = Klf.get(hud, "listener");
        ear.onPalette(1);
        for (int t = 0; t < 80 && Klf.get(r, "newAlbedo") == null; t++) l.run(250);
        byte[] albedo = Klf.get(r, "newAlbedo");
        assertNotNull(albedo);
        assertEquals(v.built.TW * v.built.TH * 4, albedo.length);
        assertEquals(SceneBuilder.palIds[1], l.app.getSharedPreferences("visor3d", 0).getString("pal", null));
    }
}
