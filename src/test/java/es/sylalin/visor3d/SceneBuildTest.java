/*
 * Opens Native3DActivity for a 40-ping recording and checks that the loading screen comes first,
 * titled with the file's name and size. It then waits through Klf.shown until the built lite scene
 * is the renderer's scene and checks its 40 columns and a maximum depth of 4.5 to 5.5 m. After the
 * background save has finished, scene.bin must be in the folder named by hashing the cache key.
 * That key is built from the recording's path and the lowUsed flag the viewer chose.
 */
package es.sylalin.visor3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Launcher;

/** A LITE scene is built behind the loading screen, saved in the scene cache and shown. */
@RunWith(RobolectricTestRunner.class)
public class SceneBuildTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void liteSceneBuildsBehindTheLoadingScreenIntoTheCache() throws Exception {
        File klf = Klf.write(tmp.newFile("lago.klf"), 40, true, false);
        Launcher l = new Launcher();
        l.open(l.intent(Native3DActivity.class.getName(), "nuntiusvisor://open?klf=" + klf + "&lang=en", null));
        Viewer3D v = Viewer3D.CUR;
        View loading = Klf.get(v, "loading");
        assertEquals(View.VISIBLE, loading.getVisibility());
        // The title is the file name without .klf, then its size: 11 KB for these 40 pings.
        assertEquals("lago · 11 KB", Klf.get(loading, "title"));

        v = Klf.shown(l, 30000);
        assertTrue(v.built.lite);
        assertSame(v.built, v.rnd.scene());
        assertEquals(40, v.built.echo.columns());
        assertTrue(v.built.maxD >= 4.5f && v.built.maxD <= 5.5f);
        SceneCache.awaitSave();
        boolean low = Klf.get(v, "lowUsed");
        assertTrue(new File(new File(SceneCache.root(), SceneCache.hash(SceneCache.key(klf.getPath(), low))), "scene.bin").isFile());
        // Opening the viewer also points SceneBuilder.tmpDir at the app's VisorDirs cache.
        assertEquals(es.sylalin.visor.VisorDirs.cache(l.app), SceneBuilder.tmpDir);
        assertNotNull(v.built.batches);
    }
}
