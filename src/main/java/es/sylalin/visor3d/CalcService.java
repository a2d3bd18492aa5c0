/*
 * Runs one scene build per process on a worker thread and reports through the ResultReceiver
 * passed as the "rr" extra: code 1 carries a phase name and a fraction, code 2 means the scene is
 * saved in the cache, and code 3 carries a message plus a flag saying whether it is meant for the
 * user. Before building, it loads the palette chosen in preferences, points SceneBuilder's temp
 * directory at this service's cache and stamps SceneCache with the package update time. A daemon
 * thread reports reading progress until the builder itself reaches 0.25. Every path ends in
 * quit(), which kills the process.
 */
package es.sylalin.visor3d;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import es.sylalin.visor.VisorDirs;

import java.io.File;

/** Servicio que construye la escena en un proceso aparte y deja el resultado en la caché;
 *  avisa del progreso (1), del final (2) o del fallo (3) por el ResultReceiver recibido. */
public class CalcService extends Service {
    private static final String TAG = "Native3D";
    private volatile boolean busy;          // una sola construcción por proceso

    /** La caché cuelga del directorio de VisorDirs. */
    @Override public File getCacheDir() { return VisorDirs.cache(this); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start while a build runs is dropped; busy is never cleared, because quit() ends
        // the process after the one build.
        if (intent == null || busy) return START_NOT_STICKY;
        busy = true;
        final ResultReceiver rr = intent.getParcelableExtra("rr");
        final String klf = intent.getStringExtra("klf");
        // A missing "low" extra means the light build, logged as [ligera].
        final boolean low = intent.getBooleanExtra("low", true);
        // This default handler covers threads in this process that do not catch their own errors.
        // It sends code 3 with user=false and then kills the process, so the caller still gets an
        // answer.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                Log.e(TAG, "calculo aparte: error", e);
                fail(rr, String.valueOf(e), false);
                quit();
            }
        });
        new Thread(new Runnable() { public void run() {
            long t0 = System.currentTimeMillis();
            try {
                Log.i(TAG, "calculo aparte (proceso " + android.os.Process.myPid()
                    + ", memoria Java " + (Runtime.getRuntime().maxMemory() >> 20) + " MB): " + klf
                    + (low ? " [ligera]" : " [alta]"));
                // The palette name comes from the "pal" key in the "visor3d" preferences, and
                // "sepia_new" is used when it is unset.
                SceneBuilder.loadPalette(getAssets().open("ultra3d/app/palettes.bin"),
                    getSharedPreferences("visor3d", 0).getString("pal", "sepia_new"));
                SceneBuilder.tmpDir = getCacheDir();
                // la fecha de instalación del paquete invalida la caché de escena
                try { SceneCache.appStamp = getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime; }
                catch (Exception e) {}
                SceneBuilder.boatIn = null;
                SceneBuilder.LITE = false;
                // mientras el progreso no pase de 0.25, publica lo leído (KlfLoader.readFrac)
                // en el tramo 0.05..0.24
                final float[] lastF = {0f};
                Thread prog = new Thread(new Runnable() { public void run() {
                    try {
                        while (lastF[0] < .25f) {
                            Thread.sleep(300);
                            synchronized (lastF) { if (lastF[0] < .25f && rr != null) {
                                Bundle b = new Bundle();
                                b.putString("what", "read");
                                // readFrac is clamped to 1 and mapped into 0.05..0.24; for
                                // example, 0.5 gives 0.5*0.19+0.05 = 0.145.
                                b.putFloat("f", (float)(Math.min(1.0, KlfLoader.readFrac) * .19 + .05));
                                rr.send(1, b);
                            } }
                        }
                    } catch (Throwable t) {}
                }}, "calc-progreso");
                // As a daemon it does not hold the process open; the loop stops once the builder
                // reports 0.25 or more.
                prog.setDaemon(true);
                prog.start();
                SceneBuilder.build(klf, low, new SceneBuilder.Progress() {
                    private long last;
                    public void on(String phase, float f) {
                        // Only the highest fraction seen is kept, so a lower value from a later
                        // phase cannot restart the read reports.
                        synchronized (lastF) { if (f > lastF[0]) lastF[0] = f; }
                        // como mucho un aviso cada 150 ms, salvo el final
                        long now = System.currentTimeMillis();
                        // For example, two calls 100 ms apart with f=0.4 send only the first, but
                        // f >= 1 is always sent.
                        if (now - last < 150 && f < 1f) return;
                        last = now;
                        if (rr != null) {
                            Bundle b = new Bundle();
                            b.putString("what", phase);
                            b.putFloat("f", f);
                            rr.send(1, b);
                        }
                    }
                });
                // quit() kills the process right after, so code 2 waits here until the pending
                // cache save finishes.
                SceneCache.awaitSave();                        // la escena ya está en la caché
                Log.i(TAG, "calculo aparte terminado en " + (System.currentTimeMillis() - t0) + " ms");
                if (rr != null) rr.send(2, new Bundle());
            } catch (Throwable e) {
                Log.e(TAG, "calculo aparte: no se pudo", e);
                // A UserMsg forwards only its message with user=true; any other throwable is sent
                // as its toString with user=false.
                fail(rr, e instanceof SceneBuilder.UserMsg ? e.getMessage() : String.valueOf(e),
                     e instanceof SceneBuilder.UserMsg);
            }
            // Reached after success and after a caught failure alike.
            quit();
        }}, "u3d-calc").start();
        return START_NOT_STICKY;             // el proceso no sobrevive al cálculo
    }

    private static void fail(ResultReceiver rr, String msg, boolean aviso) {
        if (rr == null) return;
        Bundle b = new Bundle();
        b.putString("msg", msg);
        b.putBoolean("user", aviso);         // mensaje pensado para el usuario
        rr.send(3, b);
    }

    private void quit() {
        try { stopSelf(); } catch (Throwable t) {}
        // stopSelf alone would leave the process alive; killing it ends every thread, the daemon
        // progress thread included.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override public IBinder onBind(Intent i) { return null; }
}
