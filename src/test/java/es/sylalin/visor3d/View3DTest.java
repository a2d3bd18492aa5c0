package es.sylalin.visor3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Launcher;

/** What Viewer3D hands the renderer (scene, pins, recoloured albedo, isobaths) and the renderer's picking maths. */
@RunWith(RobolectricTestRunner.class)
public class View3DTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sceneAndAppPinsReachTheRendererWhichPicksThemAndRecolourGivesANewAlbedoAndIsobathsLieOnTheirDepths() throws Exception {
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

        // a grid deepening to the north (row k, 0 the south, k/4 m deep) with its 2 m contour on row 8
        HQ.Result h = new HQ.Result();
        h.W = h.H = 33; h.c = 1; h.extX = h.extY = 32; h.minD = h.maxD = 2;
        h.mask = new byte[33 * 33]; h.base = new float[33 * 33];
        for (int j = 0; j < h.base.length; j++) { h.mask[j] = 1; h.base[j] = j / 33 / 4f; }
        r.setIso(IsoLayer.render(Isobaths.build(h, 64, 64, 1, 0.44)));
        Bitmap up = Klf.get(r, "newIso");
        // the terrain vertex of row k has v = 1 - k c / extY and the iso shader reads 1 - v: the
        // line is under row 8, not under its mirror row 24
        for (int k : new int[]{8, 24}) {
            int y = Math.round((1 - (1 - k * (float) (h.c / h.extY))) * 64);
            assertEquals(k == 8, Color.alpha(up.getPixel(2, y)) + Color.alpha(up.getPixel(2, y - 1)) > 0);
        }
    }
}
