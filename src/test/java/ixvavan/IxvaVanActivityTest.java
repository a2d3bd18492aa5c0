/*
 * Two Robolectric tests of launching IxvaVanActivity with no data. The first starts from a
 * non-empty qmlcache tree and no grants. It expects the cache gone, a HorizonSonar folder under
 * the public Documents directory, and the all-files access page sent outside the app for this
 * package. After the looper runs, it expects one batch request of seven permissions with code 200.
 * The second grants eight permissions beforehand and expects neither a prompt nor an all-files
 * page.
 */
package ixvavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import start.Launcher;

@RunWith(RobolectricTestRunner.class)
public class IxvaVanActivityTest {

    @Test
    public void launchClearsCacheMakesFolderAsksAccessAndPermissionsInOneBatch() throws Exception {
        Launcher l = new Launcher();
        // A nested file keeps the qmlcache tree non-empty, so the check below shows the whole tree
        // is removed.
        File qml = new File(l.app.getCacheDir(), "qmlcache/sub");
        qml.mkdirs();
        new File(qml, "a.qmlc").createNewFile();

        Activity a = l.open(l.intent(null, null, null));
        assertTrue(a instanceof IxvaVanActivity);
        assertFalse(new File(l.app.getCacheDir(), "qmlcache").exists());
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "HorizonSonar").isDirectory());
        // l.outside holds the intents sent outside the app, and the access page must be the first
        // of them.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, l.outside.get(0).getAction());
        assertEquals("package:es.sylalin.ixvavan", l.outside.get(0).getDataString());

        // The permission request is read only after a second of looper time, so it may come after
        // the launch itself.
        l.run(1000);
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(200, req.requestCode);
        List<String> asked = Arrays.asList(req.requestedPermissions);
        // Seven names are asked while the second test grants eight; only POST_NOTIFICATIONS among
        // them is checked by name.
        assertEquals(7, asked.size());
        assertTrue(asked.contains(Manifest.permission.POST_NOTIFICATIONS));
    }

    @Test
    public void withEverythingGrantedNoPermissionPromptAndNoAccessPage() throws Exception {
        Launcher l = new Launcher();
        shadowOf(l.app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity a = l.open(l.intent(null, null, null));
        // The looper runs longer than in the first test, leaving time for any prompt that would
        // follow the launch.
        l.run(1500);
        assertNull(shadowOf(a).getLastRequestedPermission());
        // String.valueOf turns a null action into "null", so intents without an action pass
        // instead of failing.
        for (Intent i : l.outside) assertFalse(String.valueOf(i.getAction()).contains("ALL_FILES"));
    }
}
