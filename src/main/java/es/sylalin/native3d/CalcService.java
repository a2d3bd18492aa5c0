/*
 * Runs one scene build for the KLF path passed in the intent, on its own thread, and reports back
 * through the caller's ResultReceiver. Before building, it sets shared static state in
 * SceneBuilder and SceneCache: the palette, temp directory, app stamp, boat input and LITE flag.
 * It waits for the cache save to finish, then stops itself and kills its own process, whether the
 * build succeeded or failed.
 */
package es.sylalin.native3d;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

/**
 * Calcula la escena de un KLF en un hilo propio e informa por un ResultReceiver
 * (1 = progreso, 2 = terminado, 3 = error); al acabar termina su proceso.
 */
public class CalcService extends Service {
  private static final String TAG = "Native3D";
  private volatile boolean busy;

  @Override public IBinder onBind(Intent i) { return null; }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A second start while a job is running is dropped. The flag is never cleared because the
    // process ends after its one job.
    if (intent == null || busy) return START_NOT_STICKY;
    busy = true;
    final ResultReceiver rr = intent.getParcelableExtra("rr");
    final String klf = intent.getStringExtra("klf");
    // If the intent has no "low" extra, the light mode is used.
    final boolean low = intent.getBooleanExtra("low", true);
    // Any throwable that escapes a thread in this process is sent as a non-user error, then the
    // process ends.
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      @Override
      public void uncaughtException(Thread t, Throwable e) {
        Log.e(TAG, "calculo aparte: error", e);
        fail(rr, String.valueOf(e), false);
        quit();
      }
    });
    new Thread(new Runnable() { @Override public void run() {
      long t0 = System.currentTimeMillis();
      try {
        Log.i(TAG, "calculo aparte (proceso " + android.os.Process.myPid()
            + ", memoria Java " + (Runtime.getRuntime().maxMemory() >> 20) + " MB): "
            + klf + (low ? " [ligera]" : " [alta]"));
        SceneBuilder.loadPalette(getAssets().open("ultra3d/app/palettes.bin"),
            getSharedPreferences("native3d", MODE_PRIVATE).getString("pal", "deep_blue"));
        SceneBuilder.tmpDir = getCacheDir();
        // If the package info can't be read, appStamp keeps its previous value.
        try { SceneCache.appStamp = getPackageManager().getPackageInfo(
            getPackageName(), 0).lastUpdateTime; } catch (Exception ignore) {}
        // These statics live for the whole process, so they are reset before each build.
        SceneBuilder.boatIn = null;
        SceneBuilder.LITE = false;
        SceneBuilder.build(klf, low, new SceneBuilder.Progress() {
          private long last;

          @Override
          public void on(String what, float f) {
            // como mucho un aviso cada 150 ms, salvo el final (f ≥ 1)
            long now = System.currentTimeMillis();
            // Calls less than 150 ms after the last sent one are dropped, but the final call with
            // f = 1 always goes through.
            if (now - last < 150L && f < 1.0F) return;
            last = now;
            if (rr != null) {
              Bundle b = new Bundle();
              b.putString("what", what);
              b.putFloat("f", f);
              rr.send(1, b);
            }
          }
        });
        // The pending cache save must finish before quit() kills the process.
        SceneCache.awaitSave();
        Log.i(TAG, "calculo aparte terminado en " + (System.currentTimeMillis() - t0) + " ms");
        if (rr != null) rr.send(2, new Bundle());
      } catch (Throwable t) {
        Log.e(TAG, "calculo aparte: no se pudo", t);
        // A UserMsg sends only its message, flagged as user-facing; any other error sends its
        // toString().
        fail(rr, t instanceof SceneBuilder.UserMsg ? t.getMessage() : String.valueOf(t),
            t instanceof SceneBuilder.UserMsg);
      }
      quit();
    }}, "u3d-calc").start();
    return START_NOT_STICKY;
  }

  private static void fail(ResultReceiver rr, String msg, boolean user) {
    if (rr == null) return;
    Bundle b = new Bundle();
    b.putString("msg", msg);
    b.putBoolean("user", user);
    rr.send(3, b);
  }

  private void quit() {
    try { stopSelf(); } catch (Throwable ignored) {}
    // termina también el proceso
    android.os.Process.killProcess(android.os.Process.myPid());
  }
}
