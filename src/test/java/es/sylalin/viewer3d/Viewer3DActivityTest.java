/*
 * Checks that Viewer3DActivity only forwards: it starts es.sylalin.visor3d.Native3DActivity with
 * the same data URI and extras, adds FLAG_ACTIVITY_NO_ANIMATION and finishes itself.
 */
package es.sylalin.viewer3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Viewer3DActivityTest {

    @Test
    public void forwardsItsIntentToTheNativeViewer() {
        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("nuntiusvisor://open?klf=/x/a.klf&lang=en"));
        in.putExtra("nosat", true);
        Activity a = Robolectric.buildActivity(Viewer3DActivity.class, in).setup().get();
        // Robolectric records activities started through the application; this reads the one the
        // forward started.
        Intent out = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("es.sylalin.visor3d.Native3DActivity", out.getComponent().getClassName());
        assertEquals(in.getData(), out.getData());
        assertTrue(out.getBooleanExtra("nosat", false));
        assertTrue((out.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);
        assertTrue(a.isFinishing());
    }
}
