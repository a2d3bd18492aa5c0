package es.sylalin.visor3d;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Visor 3D de una grabación (KLF). El {@link Host} lo sostiene y lo recarga con un
 * intent nuevo cuando cambia la calidad, la grabación o se cae al mapa 2D.
 */
public class Viewer3D extends ContextWrapper {

    public interface Host {
        Activity activity();
        void close();
        boolean panel();
        void reload(Intent action);
    }

    static volatile Viewer3D CUR;     // instancia abierta
    static volatile int GEN;          // se incrementa con cada grabación nueva
    static boolean INPROC;            // el visor corre en el proceso de la app
    private static boolean guarded;   // manejador de errores ya instalado

    final Host host;
    final Handler ui = new Handler(Looper.getMainLooper());
    volatile boolean closed;

    private FrameLayout root;
    private Echo2D echoU;
    private EchoSettingsPanel esp;
    private GLSurfaceView gl;
    private UiOverlay hud;
    private FrameLayout outer;
    private ReplayEchoView rev, rev1, rev0;
    private Replay2D map2d;
    private boolean mapShown;
    private ObjCard objCard;
    private volatile boolean lowUsed;          // ya se abrió con la ULTRA HD ligera
    private volatile boolean calcRunning;
    private Intent intent;
    private String klfPath;           // KLF de la grabación abierta (recarga con el nivel pedido)
    private int qlevel;               // nivel de calidad con el que se abrió
    volatile SceneData built;         // geometría ya construida
    private int lastCol;              // columna en la que se reabre
    private boolean paused;           // activity en segundo plano (onPause): el GLSurfaceView se pausa con ella
    private WpCard card;
    private HqSpill spill;
    Renderer3D rnd;

    private static volatile boolean reloading;   // recarga en curso: el onDestroy no toca el estado compartido
    boolean superseded;                          // esta instancia ya no es la grabación abierta: su
                                                 // onDestroy no toca el estado de la vigente

    public void onPause() {
        // A second onPause, or one before the GL view exists, does nothing.
        if (paused || gl == null) return;
        paused = true;
        gl.onPause();
        if (map2d != null) map2d.onPause();
        if (rev  != null) rev.stop();
        if (rev1 != null) rev1.stop();

    }

    /** Vuelve a primer plano: reanuda la GL y el mapa 2D. */
    public void onResume() {
        // This only resumes after a matching onPause.
        if (!paused || gl == null) return;
        paused = false;
        gl.onResume();
        if (map2d != null) map2d.onResume();
    }
    public void onStart()   { if (map2d != null) map2d.onStart();   }
    public void onStop()    { if (map2d != null) map2d.onStop();    }

    public void onDestroy() {
        closed = true;
        if (calcRunning) killCalc();
        if (rev  != null) rev.release();
        if (rev1 != null) rev1.release();
        if (rev0 != null) rev0.release();
        // Se para el polling del mapa 2D antes de destruirlo.
        if (map2d != null) { map2d.stopPolling(); map2d.onDestroy(); }
        // Instancia sustituida por otra grabación: no tocar el estado de la vigente.
        if (reloading || superseded) { Log.i("Native3D", "instancia anterior cerrada (se abre otra grabacion en este proceso)"); return; }
        // The check keeps a stale instance from clearing a newer one that has already taken CUR.
        if (CUR == this) CUR = null;
        if (INPROC) {
            // Proceso de la app: no se mata el proceso; se suelta todo lo de la grabación cerrada.
            built = null;
            if (rnd != null) rnd.release();
            if (spill != null) { spill.delete(); spill = null; }
            ui.removeCallbacksAndMessages(null);
            try { if (hud != null && hud.echoPanel != null) hud.echoPanel.stop(); } catch (Throwable ignored) {}
            try { if (gl != null) gl.setOnTouchListener(null); } catch (Throwable ignored) {}
            try { if (root != null) root.removeAllViews(); if (outer != null) outer.removeAllViews(); } catch (Throwable ignored) {}
            hud = null; rev = null; rev1 = null; rev0 = null; echoU = null; map2d = null; esp = null; objCard = null; card = null;
            // The first gc queues unreachable objects. runFinalization runs their finalizers, and
            // the second gc reclaims what those finalizers let go.
            Runtime.getRuntime().gc();
            System.runFinalization();
            Runtime.getRuntime().gc();
            Log.i("Native3D", "3D cerrado (proceso de la app): memoria Java en uso " + usedMb() + " MB");
        } else {
            // Proceso aparte del visor: se cierra entero.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /** Un error sin capturar en un hilo del visor (que no sea el principal) cierra solo el
     *  visor; los demás van al manejador anterior. */
    private static void guardAppProcess() {
        // Installed once per process. Later calls keep the first handler chain.
        if (guarded) return;
        guarded = true;
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                boolean ours = false;
                // This walks the whole cause chain. A frame from either package prefix anywhere in
                // it marks the error as the viewer's.
                for (Throwable c = e; c != null && !ours; c = c.getCause()) {
                    for (StackTraceElement el : c.getStackTrace()) {
                        String cls = el.getClassName();
                        if (cls.startsWith("es.sylalin.visor3d.") || cls.startsWith("es.sylalin.viewer3d.")) {
                            ours = true;
                            break;
                        }
                    }
                }
                // Errors on the main thread always go to the previous handler, even when they come
                // from the viewer.
                if (ours && Looper.getMainLooper().getThread() != thread) {
                    Log.e("Native3D",
                            "error en el 3D (hilo " + thread.getName() + "): se cierra el visor, la app sigue", e);
                    final Viewer3D cur = CUR;
                    if (cur != null) {
                        // The cleanup is posted to the main thread and uses the instance captured
                        // here, so a later change of CUR does not redirect it.
                        cur.ui.post(new Runnable() { public void run() {
                            if (cur.rnd != null) cur.rnd.release();
                            cur.built = null;
                            cur.finish();
                        }});
                    }
                    System.gc();
                    return;
                }
                // With no previous handler, nothing else handles the error.
                if (prev != null) prev.uncaughtException(thread, e);
            }
        });
    }

    /** Memoria Java en uso, en MB. */
    private static long usedMb() {
        Runtime rt = Runtime.getRuntime();
        // Shifting by 20 turns bytes into whole MB, rounding down. Example: 157 286 400 bytes
        // gives 150.
        return (rt.totalMemory() - rt.freeMemory()) >> 20;
    }

    /** ¿Cabe la ULTRA HD? Memoria Java libre (máximo heap − usado) de al menos 90 MB. */
    private boolean uhdFits() {
        // Collecting first keeps dead garbage from counting as used. Example: a 256 MB max heap
        // with 170 MB used leaves 86, which is under 90, so the lite variant is used.
        Runtime rt = Runtime.getRuntime(); rt.gc();
        long free = (rt.maxMemory() >> 20) - usedMb();   // máximo heap − usado
        boolean fits = free >= 90L;
        Log.i("Native3D", "ULTRA HD: memoria Java libre " + free + " MB ("
                + (fits ? "cabe" : "justa -> ULTRA HD ligera") + ")");
        return fits;
    }

    /** El 3D no cabe al subirlo: mientras quede un nivel más ligero se reabre con la
     *  ULTRA HD ligera; si no, se abre el mapa 2D sin ULTRA HD. */
    private void degrade() {
        // After onDestroy, no reload or fallback starts.
        if (closed) return;
        SceneData sc = built;
        final boolean lite = SceneBuilder.LITE || (sc != null && sc.lite);
        // Only a full scene opened below level 2 can step down. Example: qlevel 0, not lite,
        // lowUsed false gives 1; with lowUsed true it gives 2. A lite scene, or qlevel 2 or more,
        // gives 3, which means the 2D map.
        final int level = (!lite && qlevel < 2) ? (lowUsed ? 2 : 1) : 3;
        Log.w("Native3D", "el 3D no cabe al subirlo"
                + " (" + (lite ? "3D normal" : (lowUsed ? "ULTRA HD ligera" : "ULTRA HD alta")) + ")"
                + (level <= 2 ? " -> se reabre con ULTRA HD ligera" : " -> mapa 2D"));
        // The scene and renderer are released before reloading, so the old geometry is not held
        // while the new one is built.
        built = null;
        if (rnd != null) rnd.release();
        System.gc();
        if (level > 2) {
            open2DNoUhd();
            return;
        }
        // The copy keeps every extra of the current intent. The data is rebuilt with only klf,
        // lang and q, so any other query parameters are dropped.
        Intent g = new Intent(getIntent());
        Uri data = g.getData();
        Uri.Builder b = new Uri.Builder()
                .scheme(data != null && data.getScheme() != null ? data.getScheme() : Native3DActivity.SCHEME)
                .authority("open");
        if (klfPath != null) b.appendQueryParameter("klf", klfPath);
        String lang = data != null ? data.getQueryParameter("lang") : null;
        if (lang != null) b.appendQueryParameter("lang", lang);
        b.appendQueryParameter("q", "uhd");
        g.setData(b.build());
        g.putExtra("start3d", true);
        g.putExtra("col", lastCol);
        g.putExtra("qlevel", level);
        host.reload(g);
    }

    /** Recarga la misma escena (misma calidad y columna) desde la caché, a lo sumo una vez
     *  cada 30 s: si vuelve a fallar antes, se pasa al mapa 2D. */
    private void reloadSame() {
        if (closed) return;
        Intent base = getIntent();
        // A reload within the last 30 s stops the chain here instead of reloading again. Example:
        // reloadedAt 12 000 ms ago gives 12 000 < 30 000, so there is no reload. The default 0
        // means the first failure always reloads.
        if (base != null && System.currentTimeMillis() - base.getLongExtra("reloadedAt", 0L) < 30000L) {
            Log.w("Native3D", "3D: fallo repetido al subir, sin recargar otra vez");
            // The map is entered only once, and only if it exists. Errors from it are swallowed.
            try { if (!mapShown && map2d != null) enterMap(true); } catch (Throwable ignored) {}
            return;
        }
        Log.w("Native3D", "3D: se recarga la misma escena de la cache (calidad " + qlevel + ")");
        built = null;
        if (rnd != null) rnd.release();
        System.gc();
        Intent g = new Intent(base);
        Uri data = g.getData();
        Uri.Builder b = new Uri.Builder()
                .scheme(data != null && data.getScheme() != null ? data.getScheme() : Native3DActivity.SCHEME)
                .authority("open");
        if (klfPath != null) b.appendQueryParameter("klf", klfPath);
        String lang = data != null ? data.getQueryParameter("lang") : null;
        if (lang != null) b.appendQueryParameter("lang", lang);
        b.appendQueryParameter("q", "uhd");
        g.setData(b.build());
        g.putExtra("start3d", true);
        g.putExtra("col", lastCol);
        g.putExtra("qlevel", qlevel);
        // The timestamp rides in the new intent, so a second failure in the reloaded instance hits
        // the 30 s guard above.
        g.putExtra("reloadedAt", System.currentTimeMillis());
        host.reload(g);
    }

    private void open2DNoUhd() {
        if (closed) return;
        built = null;
        if (rnd != null) rnd.release();
        System.gc();                                 // soltar la escena antes del mapa
        // Reabrir el 2D donde estaba (col=lastCol). Sin start3d → mapa, no se monta el GL.
        Intent m = new Intent(getIntent());
        Uri data = m.getData();
        Uri.Builder b = new Uri.Builder()
                .scheme(data != null && data.getScheme() != null ? data.getScheme() : Native3DActivity.SCHEME)
                .authority("open");
        if (klfPath != null) b.appendQueryParameter("klf", klfPath);
        String lang = data != null ? data.getQueryParameter("lang") : null;
        if (lang != null) b.appendQueryParameter("lang", lang);
        m.setData(b.build());
        m.putExtra("start3d", false);
        m.putExtra("col", lastCol);
        m.putExtra("qlevel", 0);
        m.putExtra("uhdNo", true);
        host.reload(m);
    }

    /** ¿Está ya en la caché la escena ULTRA HD del KLF abierto? Se mira con
     *  SceneBuilder.LITE forzado a false para acertar la variante normal. */
    private boolean uhdCachedNow() {
        if (klfPath == null || !new File(klfPath).isFile()) return false;
        // LITE is static and shared, so it is saved here and restored in finally, even when the
        // lookup throws.
        boolean lite = SceneBuilder.LITE;
        try {
            // The static tmpDir and appStamp are set before the cache lookup. A failure to read
            // the package info leaves appStamp unchanged.
            SceneBuilder.tmpDir = getCacheDir();
            try { SceneCache.appStamp = getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime; } catch (Exception ignored) {}
            SceneBuilder.LITE = false;
            boolean inLo = cached(lowPreset());
            Log.i("Native3D", "ULTRA HD en la cache: " + (inLo ? "si" : "no"));
            return inLo;
        } catch (Throwable t) { return false; }
        finally { SceneBuilder.LITE = lite; }
    }

    /** Reabre el visor con el 3D normal en la misma columna. */
    private void reopenNormal() {
        // Without q=uhd this opens the normal 3D. Extras such as qlevel and reloadedAt carry over
        // from the current intent unchanged.
        Intent m = new Intent(getIntent());
        Uri data = m.getData();
        Uri.Builder b = new Uri.Builder()
                .scheme(data != null && data.getScheme() != null ? data.getScheme() : Native3DActivity.SCHEME)
                .authority("open");
        if (klfPath != null) b.appendQueryParameter("klf", klfPath);
        String lang = data != null ? data.getQueryParameter("lang") : null;
        if (lang != null) b.appendQueryParameter("lang", lang);
        m.setData(b.build());
        m.putExtra("start3d", true);
        m.putExtra("col", lastCol);
        Log.i("Native3D", "3D: se reabre con el 3D normal (columna " + lastCol + ")");
        host.reload(m);
    }

    /** Reabre el visor con la ULTRA HD en la misma columna. */
    private void reopenUhd() {
        Intent m = new Intent(getIntent());
        Uri data = m.getData();
        Uri.Builder b = new Uri.Builder()
                .scheme(data != null && data.getScheme() != null ? data.getScheme() : Native3DActivity.SCHEME)
                .authority("open");
        if (klfPath != null) b.appendQueryParameter("klf", klfPath);
        String lang = data != null ? data.getQueryParameter("lang") : null;
        if (lang != null) b.appendQueryParameter("lang", lang);
        b.appendQueryParameter("q", "uhd");
        m.setData(b.build());
        m.putExtra("start3d", true);
        m.putExtra("col", lastCol);
        Log.i("Native3D", "3D: se reabre con el ULTRA HD (columna " + lastCol + ")");
        host.reload(m);
    }

    /** ¿Corre en el proceso principal de la app o en el del visor (":visor")? Si no se
     *  puede saber, se asume que sí. */
    boolean inAppProcess() {
        boolean inApp = true;
        try {
            String name = Application.getProcessName();
            // Only a process name that is neither the package nor ends in ":visor" counts as
            // foreign. A null name, or any Throwable (including a missing API on older platforms),
            // leaves true.
            if (name != null && !name.equals(getPackageName()) && !name.endsWith(":visor")) {
                inApp = false;
            }
        } catch (Throwable ignored) {}
        return inApp;
    }

    /** Abre otra grabación: en el proceso de la app se recarga por el host; en el proceso
     *  aparte se relanza la activity en una tarea nueva y se cierra este proceso. */
    void restartFresh(Intent i) {
        if (INPROC) {
            Log.i("Native3D", "otra grabacion: se reabre el visor (proceso de la app)");
            host.reload(i);
            return;
        }
        Log.i("Native3D", "otra grabacion: se reabre el visor en un proceso nuevo");
        try {
            Intent n = new Intent(i);
            n.setClassName(getPackageName(), Native3DActivity.class.getName());
            // NEW_TASK is required because this context is not an Activity. CLEAR_TASK drops the
            // old task's activities.
            n.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(n);
        } catch (Throwable t) {
            Log.w("Native3D", "relanzar: " + t);
        }
        // The process is killed even when startActivity failed.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /** Destino de apertura: klf (query o extra) + modo (query «mode» o extra). */
    static String[] target(Intent i) {
        // A null intent yields two nulls. The query parameter wins over the extra, and any mode
        // other than "2d" (case-insensitive) becomes "3d".
        if (i == null) return new String[]{null, null};
        Uri d = i.getData();
        String path = d != null ? d.getQueryParameter("klf") : null;
        if (path == null) path = i.getStringExtra("klf");
        String isMode = d != null ? d.getQueryParameter("mode") : null;
        if (isMode == null) isMode = i.getStringExtra("mode");
        return new String[]{ path, "2d".equalsIgnoreCase(isMode) ? "2d" : "3d" };
    }

    public void onNewIntent(Intent i) {
        // Misma grabación y mismo modo que la abierta: la escena sigue como está.
        String[] cur = target(getIntent());
        String[] neu = target(i);
        // A missing path on either side never counts as the same, so it reloads. Paths are
        // compared in absolute form, so relative and absolute spellings of one file match.
        boolean same = cur[0] != null && neu[0] != null
                && new File(cur[0]).getAbsolutePath().equals(new File(neu[0]).getAbsolutePath())
                && cur[1].equals(neu[1]);
        Log.i("Native3D", "intent nuevo: " + neu[0] + " (" + neu[1] + ")"
                + (same ? " = la abierta" : " -> se recarga"));
        if (same) return;
        // GEN is bumped before the restart so the generation changes before the new intent is
        // handled.
        GEN++;
        restartFresh(i);
    }

    private static double clamp01(double d) {
        // NaN fails both tests and is returned unchanged.
        if (d < 0.0) return 0.0;
        if (d > 1.0) return 1.0;
        return d;
    }

    private void readAppPos() {}

    private void startAppFollow() {}

    /** Respuesta del servicio de cálculo: el código 1 es progreso; cualquier otro es el
     *  resultado final, que despierta a quien espera en el monitor. */
    private static final class CalcReply extends ResultReceiver {
        volatile int code;
        volatile String msg;
        volatile boolean user;
        /**
         * The weak reference lets a closed viewer be collected while the receiver is still held.
         */
        final WeakReference<Viewer3D> v;

        CalcReply(Viewer3D d) {
            // With no handler, onReceiveResult runs on the sender's thread. That is why progress
            // is posted to ui.
            super(null);
            v = new WeakReference<>(d);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle data) {
            if (resultCode == 1) {
                final Viewer3D x = v.get();
                // A progress reply without data is dropped.
                if (x != null && data != null) {
                    final String what = data.getString("what");
                    final float f = data.getFloat("f");
                    x.ui.post(new Runnable() { public void run() { x.calcProgress(what, f); } });
                }
                return;
            }
            // Fields are written under the monitor before notifyAll, so a waiter woken here sees
            // code, msg and user together.
            synchronized (this) {
                code = resultCode;
                if (data != null) {
                    msg = data.getString("msg");
                    user = data.getBoolean("user");
                }
                notifyAll();
            }
        }
    }

    /** Respuesta de la descarga de satélite: se pasa como intent a satResult. */
    private static final class SatReply extends ResultReceiver {
        private final WeakReference<Viewer3D> v;

        SatReply(Handler handler, Viewer3D d) {
            super(handler);
            v = new WeakReference<>(d);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle data) {
            Viewer3D d = v.get();
            if (d == null) return;
            Intent res = new Intent();
            // Null data still delivers an empty intent to satResult.
            if (data != null) res.putExtras(data);
            d.satResult(res);
        }
    }
}
