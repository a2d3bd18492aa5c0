/*
 * Exercises HomeActivity, the recording list, through Launcher. Files are planted in the imports
 * folder and in VisorDirs.KLF_DIR, views are clicked after being found by their text, and the
 * private files field is read to check listing, sorting, the big-file filter, refresh and opening.
 * The import test picks a file from outside, waits for the 3D viewer, checks the copy in imports,
 * then picks it again to show a same-size copy is reused.
 */
package es.sylalin.visor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import es.sylalin.visor3d.Klf;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Launcher;

/** The recording list (permission card, folders, sort, filter, refresh, open) and the import. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Depth-first search of the view tree for a TextView whose text matches exactly; returns the
     * first match or null.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
            View f = find(((ViewGroup) v).getChildAt(k), text);
            if (f != null) return f;
        }
        return null;
    }

    static File file(File dir, String name, long size, long time) throws Exception {
        File f = new File(dir, name);
        // setLength gives the file its size without writing content, and the modified time drives
        // the date sort.
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.setLength(size); }
        f.setLastModified(time);
        return f;
    }

    /** The listed recordings that the test made (the shared folder may hold others). */
    static List<String> names(Activity a) {
        List<String> out = new ArrayList<>();
        List<File> files = Klf.get(a, "files");
        // The regex keeps only the test's own files, in list order, so other recordings in the
        // shared folder do not change the expected lists.
        for (File f : files) if (f.getName().matches("(small|big|rec-test|new)\\.klf")) out.add(f.getName());
        return out;
    }

    @Test
    public void listShowsBothFoldersSortsFiltersRefreshesAndOpensTheChosenRecording() throws Exception {
        Launcher l = new Launcher();
        File imports = VisorDirs.imports(l.app);
        // The sizes and times make the two sorts disagree. By size: big (260 MiB), rec-test (2000
        // B), small (100 B). By date: small (3e9 ms), rec-test (2e9), big (1e9).
        file(imports, "small.klf", 100, 3_000_000_000L);
        file(imports, "big.klf", 260L << 20, 1_000_000_000L);
        // had and made record what existed before, so the finally block removes only directories
        // this test created.
        boolean had = VisorDirs.KLF_DIR.isDirectory();
        File made = VisorDirs.KLF_DIR;
        while (!made.getParentFile().exists()) made = made.getParentFile();
        VisorDirs.KLF_DIR.mkdirs();
        File rec = file(VisorDirs.KLF_DIR, "rec-test.klf", 2000, 2_000_000_000L);
        try {
            Activity home = l.open(l.intent(HomeActivity.class.getName(), null, "lang=en"));
            View root = home.getWindow().getDecorView();
            assertEquals(View.VISIBLE, find(root, VisorText.permTitle).getVisibility());
            find(root, VisorText.permGrant).performClick();
            l.run(200);
            // l.outside collects intents sent out of the app; the grant button's is the first.
            assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, l.outside.get(0).getAction());
            find(root, VisorText.permPick).performClick();                 // without the permission
            l.run(200);
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, l.outside.get(1).getAction());
            // Without the permission only the imports folder is listed, so rec-test.klf in KLF_DIR
            // is absent.
            assertTrue(names(home).contains("small.klf") && !names(home).contains("rec-test.klf"));

            shadowOf(l.app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
            l.open(l.intent(HomeActivity.class.getName(), null, "lang=en"));
            // Reopening puts a new HomeActivity on top, and it lists KLF_DIR now that access is
            // granted.
            home = l.top();
            root = home.getWindow().getDecorView();
            assertEquals(Arrays.asList("big.klf", "rec-test.klf", "small.klf"), names(home));     // largest first
            find(root, VisorText.sortDate).performClick();
            assertEquals(Arrays.asList("small.klf", "rec-test.klf", "big.klf"), names(home));     // newest first
            // The filter leaves only the 260 MiB file; the second click below turns it off again.
            find(root, VisorText.onlyBig).performClick();
            assertEquals(Arrays.asList("big.klf"), names(home));
            find(root, VisorText.onlyBig).performClick();
            int n = names(home).size();
            // new.klf is the newest file (4e9 ms), so after refresh the date sort, still active,
            // puts it first.
            file(imports, "new.klf", 10, 4_000_000_000L);
            find(root, VisorText.refresh).performClick();
            assertEquals(n + 1, names(home).size());
            assertEquals("new.klf", names(home).get(0));

            ListView list = Klf.get(home, "list");
            // Opening a row starts Native3DActivity with the file's path in klf, q=uhd and the
            // list's language.
            list.performItemClick(null, names(home).indexOf("rec-test.klf"), 0);
            l.run(200);
            Uri open = l.top().getIntent().getData();
            assertEquals("es.sylalin.visor3d.Native3DActivity", l.top().getClass().getName());
            assertEquals(rec.getPath(), open.getQueryParameter("klf"));
            assertEquals("uhd", open.getQueryParameter("q"));
            assertEquals("en", open.getQueryParameter("lang"));
        } finally {
            rec.delete();
            // Deletes directories from KLF_DIR upward, stopping at made's parent or at the first
            // directory that will not delete.
            if (!had) for (File d = VisorDirs.KLF_DIR; d != null && !d.equals(made.getParentFile()) && d.delete(); d = d.getParentFile()) { }
        }
    }

    @Test
    public void importCopiesThePickedFileWithProgressOpensItAndOpensASameSizeCopyAgain() throws Exception {
        // A 40-ping GPS recording padded with zeros to 20 MiB, named without the .klf extension.
        File src = Klf.size(Klf.write(tmp.newFile("elsewhere"), 40, true, false), 20);
        Launcher l = new Launcher();
        l.print = false;
        Activity home = l.open(l.intent(HomeActivity.class.getName(), null, "lang=es"));
        l.call("click " + VisorText.permPick);
        l.call("pick " + src);
        View busy = Klf.get(home, "busy");
        // Polls in 250 ms steps, at most 40 times, until the viewer is on top.
        for (int t = 0; t < 40 && !(l.top() instanceof es.sylalin.visor3d.Native3DActivity); t++) l.run(250);
        // The copy keeps the picked name with .klf added, inside the imports folder.
        File copy = new File(VisorDirs.imports(l.app), "elsewhere.klf");
        assertEquals(View.GONE, busy.getVisibility());
        // The progress text ends with the total size, 20 MB for the padded file.
        assertTrue(Klf.<TextView>get(home, "busyText").getText().toString().endsWith("/ 20 MB"));
        assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals(copy.getPath(), l.top().getIntent().getData().getQueryParameter("klf"));

        l.open(l.intent(HomeActivity.class.getName(), null, "lang=es"));
        l.call("click " + VisorText.permPick);
        // An old timestamp marks the copy; a second copy would change lastModified.
        copy.setLastModified(1000);
        l.call("pick " + src);                                   // the same size: opened, not copied again
        assertEquals(1000, copy.lastModified());
        assertEquals(copy.getPath(), l.top().getIntent().getData().getQueryParameter("klf"));
    }
}
