/*
 * Checks two things: that each of the nine languages gives its own text in four text tables, and
 * that settings survive reopening. The tables are the 3D viewer, the waypoint dialog, the loading
 * screen and the app list. The second part opens a German viewer and changes exaggeration, track
 * and the 3D palette through the HUD listener. It taps the echogram panel's palette button, reads
 * the four values from the visor3d preferences, then reopens the recording. The values must then
 * be applied to the new scene, the renderer and the HUD.
 */
package es.sylalin.visor3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import es.sylalin.visor.VisorText;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Launcher;

/** The settings, the 3D palette and the echogram palette are kept in preferences; 9 languages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void settingsAndPalettesAreKeptAndEachOfTheNineLanguagesHasItsTexts() throws Exception {
        Set<String> viewer = new HashSet<>(), dialog = new HashSet<>(), loading = new HashSet<>(), list = new HashSet<>();
        // Spanish last: its texts come back after another language.
        for (String c : new String[]{"en", "de", "it", "fr", "nl", "ro", "bg", "pl", "es"}) {
            Native3DText.set(c); viewer.add(Native3DText.noGps);
            WpDialog.setLang(c); dialog.add(WpDialog.labels[0]);
            Replay2D.lang = c; loading.add(LoadingView.t(LoadingView.READ));
            VisorText.set(c); list.add(VisorText.permTitle);
        }
        assertEquals(9, viewer.size());
        assertEquals(9, dialog.size());
        assertEquals(9, loading.size());
        assertEquals(9, list.size());

        Launcher l = new Launcher();
        String data = "nuntiusvisor://open?klf=" + Klf.write(tmp.newFile("s.klf"), 40, true, false) + "&lang=de";
        Viewer3D v = Klf.open(l, data, null, 30000);
        // lang=de in the link sets the German texts in the window and in the dialog labels.
        assertTrue(Launcher.texts(l.top().getWindow().getDecorView()).contains("Bilder © Google"));
        assertEquals("Punkt speichern", WpDialog.labels[0]);
        UiOverlay hud = Klf.get(v, "hud");
        UiOverlay.Listener ear = Klf.get(hud, "listener");
        ear.onSetting("exag", 3.5f);
        ear.onSetting("track", 1f);
        ear.onPalette(2);
        hud.setEcho(true);
        EchoPanel ep = hud.echoPanel;
        l.run(500);
        // draw runs before paletteButton is read, so the tap uses the rectangle of a drawn panel.
        ep.draw(new Canvas(Bitmap.createBitmap(ep.getWidth(), ep.getHeight(), Bitmap.Config.ARGB_8888)));
        RectF b = Klf.get(ep, "paletteButton");
        long t = SystemClock.uptimeMillis();
        // A down and an up at the button's centre 40 ms apart make one tap, which moves the
        // echogram palette from 0 to 1.
        ep.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, b.centerX(), b.centerY(), 0));
        ep.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, b.centerX(), b.centerY(), 0));
        SharedPreferences p = l.app.getSharedPreferences("visor3d", 0);
        assertEquals(3.5f, p.getFloat("exag", 0), 0);
        assertTrue(p.getBoolean("track", false));
        assertEquals(SceneBuilder.palIds[2], p.getString("pal", null));
        assertEquals(1, p.getInt("echoPal", 0));

        // The same link opens a new viewer, which must take every stored value back from
        // preferences.
        v = Klf.open(l, data, null, 30000);
        assertEquals(3.5f, v.built.exag, 0);
        assertTrue(v.rnd.trackOn);
        assertEquals(2, Klf.<UiOverlay>get(v, "hud").palSel);
        assertEquals(1, v.built.echo.palette());
    }
}
