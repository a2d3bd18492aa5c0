/*
 * Drives SatActivity through Launcher with lat, lon, cover and key extras and checks both ways it
 * answers: a Bundle sent to the ResultReceiver passed as rr, and the activity result intent. A
 * finished run names a cached JPEG after the key's hash and reports south and north bounds. Back
 * finishes the activity with ok false and a reason.
 */
package es.sylalin.viewer3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Launcher;

@RunWith(RobolectricTestRunner.class)
public class SatActivityTest {

    @Test
    public void buildsTheMosaicFileAndAnswersThroughReceiverAndResult() throws Exception {
        Launcher l = new Launcher();
        l.print = false;
        final Bundle[] got = {null};
        Intent i = l.intent("es.sylalin.viewer3d.SatActivity", null, "lat=40.1;lon=-3.2;cover=1600.0;key=zone1");
        i.putExtra("rr", new ResultReceiver(null) {
            @Override protected void onReceiveResult(int code, Bundle b) { got[0] = b; }
        });
        Activity a = l.open(i);
        l.idle(60000);
        assertTrue(a.isFinishing());
        assertNotNull(got[0]);
        // why is used as the assertion message, so a failed build shows its reason.
        assertTrue(got[0].getString("why"), got[0].getBoolean("ok"));
        File f = new File(l.app.getCacheDir(), got[0].getString("file"));
        assertEquals("sat_" + Math.abs("zone1".hashCode()) + "_hd.jpg", f.getName());
        assertTrue(f.exists());
        double s = got[0].getDouble("s"), n = got[0].getDouble("n");
        // At 111320 m per degree of latitude, a 1600 m cover spans about 0.01437° from s to n; the
        // check allows 1 m of error.
        assertEquals(1600.0, (n - s) * 111320.0, 1.0);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("ok", false));
    }

    @Test
    public void backCancelsWithAReason() throws Exception {
        Launcher l = new Launcher();
        l.print = false;
        Activity a = l.open(l.intent("es.sylalin.viewer3d.SatActivity", null, "lat=40.1;lon=-3.2;key=zone2"));
        a.onBackPressed();
        Intent r = shadowOf(a).getResultIntent();
        assertFalse(r.getBooleanExtra("ok", true));
        assertEquals("cancelado", r.getStringExtra("why"));
    }
}
