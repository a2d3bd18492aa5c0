/*
 * Extends Qt's activity to prepare the app before and after Qt starts: it deletes the qmlcache
 * directory, sends the user to the all-files-access settings screen when that access is missing,
 * creates a HorizonSonar folder under Documents and keeps the window immersive with the screen on.
 * A handler on the main looper checks isWizardDone every 300 ms. Once that check passes, it sets
 * permsAlreadyFired and, 500 ms later, requests every missing runtime permission in one dialog.
 * The result callback then opens the all-files-access screen after 400 ms, so runtime permissions
 * are always asked for before that screen.
 */
package ixvavan;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

import org.qtproject.qt.android.bindings.QtActivity;

/**
 * IxvaVanActivity — Qt activity.
 *
 * Patron:
 *  - onCreate borra qmlcache desde Java (File.delete) si quedara alguna vez.
 *  - Cuando el wizard esta hecho, pide los permisos runtime en un solo lote
 *    y despues All Files Access.
 */
public class IxvaVanActivity extends QtActivity {

    private static final String PERM_TAG = "IxvaVanPerms";

    private static final String QSETTINGS_PATH =
        "/data/data/com.example.ixvavan/files/settings/com.example/IxvaVan.conf";

    // Runtime perms que se piden juntas en requestNextPermission().
    private static final String[] SEQ_PERMS = new String[]{
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.POST_NOTIFICATIONS,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
        // All Files Access (MANAGE_EXTERNAL_STORAGE) se pide aparte via Intent
        // porque no es runtime permission clasica.
    };

    /**
     * Set once the wizard check succeeds and never cleared, so the permission flow runs at most
     * once per activity instance.
     */
    private boolean permsAlreadyFired = false;
    /**
     * Shared by the wizard poll and the delayed permission steps, so all of them run on the main
     * thread.
     */
    private final Handler wizardWatchHandler = new Handler(Looper.getMainLooper());
    private int seqPermIdx = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // PRIMER paso sincrono: borrar qmlcache antes de arrancar Qt.
        File cacheDir = getCacheDir();
        // Runs before super.onCreate, so Qt starts after the qmlcache directory has been removed.
        qcDel(new File(cacheDir, "qmlcache"));
        super.onCreate(savedInstanceState);

        // All Files Access (MANAGE_EXTERNAL_STORAGE) — intenta en cada arranque
        try {
            // Below API 30 (R) the check is skipped entirely. On newer devices this opens settings
            // on every launch until access is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    && !android.os.Environment.isExternalStorageManager()) {
                Intent i = new Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                i.setData(Uri.parse("package:" + getPackageName()));
                startActivity(i);
            }
        } catch (Exception e) {}

        // Crear carpeta HorizonSonar en Documents
        try {
            java.io.File docs = android.os.Environment
                .getExternalStoragePublicDirectory(
                    android.os.Environment.DIRECTORY_DOCUMENTS);
            // mkdirs returns false if the folder already exists or cannot be made; the result is
            // ignored, and exceptions are swallowed.
            new java.io.File(docs, "HorizonSonar").mkdirs();
        } catch (Exception e) {}

        applyImmersiveMode();
        scheduleWizardCheck();
    }

    private void scheduleWizardCheck() {
        // onCreate schedules a check and onResume schedules another while permsAlreadyFired is
        // false. Clearing the handler first keeps only one polling chain alive.
        wizardWatchHandler.removeCallbacksAndMessages(null);
        wizardWatchHandler.postDelayed(new Runnable() {
            @Override public void run() {
                if (permsAlreadyFired) return;
                if (isWizardDone()) {
                    permsAlreadyFired = true;
                    Log.i(PERM_TAG, "wizard done — starting sequential permission flow");
                    seqPermIdx = 0;
                    // Pequenio delay antes de mostrar el dialog de permisos.
                    wizardWatchHandler.postDelayed(new Runnable() {
                        @Override public void run() { requestNextPermission(); }
                    }, 500);
                } else {
                    // Reposts this same runnable, so polling continues every 300 ms until the
                    // wizard reports done.
                    wizardWatchHandler.postDelayed(this, 300);
                }
            }
        }, 300);
    }

    /**
     * Pide TODAS las runtime perms pendientes en UN SOLO popup.
     */
    private void requestNextPermission() {
        java.util.ArrayList<String> pending = new java.util.ArrayList<String>();
        for (String p : SEQ_PERMS) {
            // POST_NOTIFICATIONS exists as a runtime permission only from API 33 (TIRAMISU), so it
            // is left out of the batch on older releases.
            if (Manifest.permission.POST_NOTIFICATIONS.equals(p)
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) continue;
            if (ContextCompat.checkSelfPermission(this, p)
                    != PackageManager.PERMISSION_GRANTED) {
                pending.add(p);
            }
        }
        // If nothing is pending, onRequestPermissionsResult will never fire, so the all-files step
        // is started directly here.
        if (pending.isEmpty()) {
            Log.i(PERM_TAG, "all runtime perms already granted — requesting All Files Access");
            // Todas las perms runtime ya dadas — pedir All Files Access
            requestAllFilesAccess();
            return;
        }
        Log.i(PERM_TAG, "batching " + pending.size() + " runtime perms");
        // Request code 200 is the value onRequestPermissionsResult matches to continue the flow.
        ActivityCompat.requestPermissions(this,
            pending.toArray(new String[pending.size()]), 200);
    }

    private boolean isWizardDone() {
        return isWizardDoneStatic();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The next step runs whatever the user granted or denied. requestAllFilesAccess does its
        // own check and does nothing if access is already held.
        if (requestCode == 200) {
            // Pedir All Files Access (via Settings Intent)
            wizardWatchHandler.postDelayed(new Runnable() {
                @Override public void run() { requestAllFilesAccess(); }
            }, 400);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) applyImmersiveMode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Si volvemos al foreground sin haber activado todavia, chequear
        if (!permsAlreadyFired) scheduleWizardCheck();
    }

    // ----------------------------------------------------------------
    // Helpers
    // ----------------------------------------------------------------

    private void applyImmersiveMode() {
        Window w = getWindow();
        if (w == null) return;
        // On API 30 and newer the insets controller hides both bars; a swipe shows them only
        // briefly. Older releases use the legacy visibility flags below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            w.setDecorFitsSystemWindows(false);
            WindowInsetsController ic = w.getInsetsController();
            if (ic != null) {
                ic.hide(WindowInsets.Type.statusBars()
                      | WindowInsets.Type.navigationBars());
                ic.setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            int flags = View.SYSTEM_UI_FLAG_FULLSCREEN
                      | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                      | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                      | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                      | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                      | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            w.getDecorView().setSystemUiVisibility(flags);
        }
        // Added on every call, including each time focus returns, so the screen stays on for as
        // long as the window is shown.
        w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void requestStoragePermissions() {
        String[] storagePerms = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
        };
        boolean allGranted = true;
        for (String p : storagePerms) {
            if (ContextCompat.checkSelfPermission(this, p)
                    != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        if (!allGranted)
            ActivityCompat.requestPermissions(this, storagePerms, 100);
    }

    private void requestAllFilesAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!android.os.Environment.isExternalStorageManager()) {
                try {
                    // Opens the per-package toggle first. If no activity handles that intent, it
                    // falls back to the generic all-files list without package data.
                    Intent i = new Intent(
                        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    i.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(i);
                } catch (Exception e) {
                    try {
                        Intent fallback = new Intent(
                            Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                        startActivity(fallback);
                    } catch (Exception ex) {}
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns true in every case, so the first 300 ms tick already starts the permission flow.
     */
    public static boolean isWizardDoneStatic() {
        // Siempre done.
        return true;
    }

    /**
     * Deletes depth-first because File.delete fails on a non-empty directory. If listFiles returns
     * null, the directory delete is still attempted, and its failure is ignored.
     */
    private static void qcDel(File f) {
        if (f == null) return;
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) qcDel(k);
        }
        f.delete();
    }
}
