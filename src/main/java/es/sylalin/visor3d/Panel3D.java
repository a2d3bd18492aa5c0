package es.sylalin.visor3d;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * El visor 3D como panel fijo en la mitad derecha de la pantalla, colgado de la ventana de la
 * actividad de la app. Es el mismo {@link Viewer3D}, alojado en una vista añadida al
 * {@link WindowManager} de esa actividad.
 */
final class Panel3D implements Viewer3D.Host, android.app.Application.ActivityLifecycleCallbacks
{
    private static final String TAG = "Native3D";

    private final Activity act;
    private Viewer3D viewer;
    private View root;
    private boolean closed;

    /** El panel abierto (a lo sumo uno), o {@code null}. */
    static Panel3D CUR;

    private Panel3D(Activity a)
    {
        this.act = a;
    }

    /**
     * Monta el visor de {@code intent} como panel sobre la actividad de la app y devuelve
     * {@code true}. Devuelve {@code false} si no estamos en el proceso principal, si no hay una
     * actividad con ventana o si el montaje falla. Si esa misma grabación ya está abierta, la deja.
     */
    static boolean open(Activity act, Intent i)
    {
        try
        {
            // Only in the main process, whose name equals the package name.
            // Application.getProcessName needs API 28.
            if (!act.getPackageName().equals(android.app.Application.getProcessName())) return false;
            Activity ui = appActivity(act);
            if (ui == null) { Log.w(TAG, "panel: no encuentro la actividad de la app"); return false; }
            android.os.IBinder token = (ui.getWindow() != null)
                ? ui.getWindow().getDecorView().getWindowToken() : null;
            // The decor view has no token until the activity window is attached, and a panel
            // window cannot be added without one.
            if (token == null) { Log.w(TAG, "panel: la actividad de la app no tiene ventana"); return false; }

            if (CUR != null)
            {
                String viejo = CUR.viewer != null ? CUR.viewer.klf() : null;
                String nuevo = Viewer3D.target(i)[0];
                // Same recording means the same absolute path. Two null paths never count as
                // equal, so the panel is rebuilt.
                boolean igual = viejo != null && nuevo != null
                    && new java.io.File(viejo).getAbsolutePath().equals(new java.io.File(nuevo).getAbsolutePath());
                if (!igual || CUR.closed)
                {
                    CUR.close();     // otra grabación: fuera la actual y se monta esta
                }
                else
                {
                    Log.i(TAG, "panel: esa grabacion ya esta abierta");
                    return true;
                }
            }

            Panel3D p = new Panel3D(ui);
            p.viewer = new Viewer3D(ui, p, i);
            p.root = p.viewer.create(null);
            if (p.root == null) return false;

            android.util.DisplayMetrics dm = ui.getResources().getDisplayMetrics();
            // Half of the longer side gives half the width in landscape whatever the current
            // orientation, for example 2400 × 1080 → 1200 px.
            int lado = Math.max(dm.widthPixels, dm.heightPixels);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                lado / 2, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                -1);   // PixelFormat.OPAQUE
            lp.gravity = Gravity.TOP | Gravity.RIGHT;
            lp.x = 0;
            lp.y = 0;
            lp.token = token;   // cuelga de la ventana de la actividad de la app
            lp.setTitle("Nuntius3DPanel");
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            p.root.setSystemUiVisibility(// inmersivo
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

            // Added before registering callbacks and setting CUR. If addView throws, the catch
            // returns false with neither left set.
            ui.getWindowManager().addView(p.root, lp);
            ui.getApplication().registerActivityLifecycleCallbacks(p);
            CUR = p;
            Log.i(TAG, "panel 3D montado sobre " + ui.getClass().getName()
                + " (" + lp.width + " px a la derecha)");
            return true;
        }
        catch (Throwable th)
        {
            Log.w(TAG, "panel: no se pudo montar: " + th);
            return false;
        }
    }

    /**
     * La actividad de la app sobre la que colgar el panel: la de Qt si la hay; si no, una
     * actividad viva del {@code ActivityThread} que no sea {@code self} ni de {@code es.sylalin.}.
     */
    private static Activity appActivity(Activity self)
    {
        try
        {
            // Looked up by reflection so there is no compile-time link to Qt. If it is absent or
            // returns nothing usable, the ActivityThread scan follows.
            Class<?> qt = Class.forName("org.qtproject.qt.android.QtNative");
            Object a = qt.getMethod("activity").invoke(null);
            if (a instanceof Activity && a != self && !((Activity)a).isFinishing())
                return (Activity)a;
        }
        catch (Throwable th) { Log.i(TAG, "panel: QtNative.activity() no disponible: " + th); }
        try
        {
            Class<?> at = Class.forName("android.app.ActivityThread");
            Object thread = at.getMethod("currentActivityThread").invoke(null);
            // Hidden field read by reflection. Any failure is logged and ends as null.
            java.lang.reflect.Field f = at.getDeclaredField("mActivities");
            f.setAccessible(true);
            for (Object rec : ((java.util.Map<?, ?>)f.get(thread)).values())
            {
                java.lang.reflect.Field af = rec.getClass().getDeclaredField("activity");
                af.setAccessible(true);
                Object a = af.get(rec);
                if (a instanceof Activity && a != self && !((Activity)a).isFinishing()
                    && !a.getClass().getName().startsWith("es.sylalin."))
                    return (Activity)a;
            }
        }
        catch (Throwable th) { Log.w(TAG, "panel: ActivityThread: " + th); }
        return null;
    }

    @Override public Activity activity() { return act; }
    @Override public boolean panel() { return true; }

    /**
     * Como la actividad al recrearse con el Intent nuevo (no es el cierre): el visor de ahora se
     * cierra con su vista y otro, con {@code next}, se monta en la misma ventana del panel.
     */
    @Override
    public void reload(Intent next)
    {
        if (closed) return;
        android.view.ViewGroup.LayoutParams lp = root.getLayoutParams();
        close();
        closed = false;
        try
        {
            viewer = new Viewer3D(act, this, Native3DActivity.normalize(next));
            root = viewer.create(null);
            act.getWindowManager().addView(root, lp);
            act.getApplication().registerActivityLifecycleCallbacks(this);
            CUR = this;
        }
        catch (Throwable th)
        {
            Log.w(TAG, "panel: no se pudo recargar: " + th);
            close();
        }
    }

    /** Idempotente: pausa el visor, quita su vista de la ventana y lo libera. */
    @Override
    public void close()
    {
        if (closed) return;
        // Set first, so a second call, for example from onActivityDestroyed, returns at once.
        closed = true;
        if (CUR == this) CUR = null;
        try { act.getApplication().unregisterActivityLifecycleCallbacks(this); } catch (Throwable ignore) {}
        // Pause, remove the view, then destroy. Each step has its own try so one failure does not
        // skip the rest.
        try { if (viewer != null) viewer.onPause(); } catch (Throwable t) { Log.w(TAG, "panel pausa: " + t); }
        try { if (root != null) act.getWindowManager().removeViewImmediate(root); }
        catch (Throwable t) { Log.w(TAG, "panel quitar: " + t); }
        try { if (viewer != null) viewer.onDestroy(); } catch (Throwable t) { Log.w(TAG, "panel liberar: " + t); }
        viewer = null;
        root = null;
        Log.i(TAG, "panel 3D cerrado");
    }

    /**
     * Only the activity the panel hangs from drives the viewer; destroying that activity closes
     * the panel.
     */
    @Override public void onActivityResumed(Activity a) { if (a == act && viewer != null) viewer.onResume(); }
    @Override public void onActivityPaused(Activity a) { if (a == act && viewer != null) viewer.onPause(); }
    @Override public void onActivityDestroyed(Activity a) { if (a == act) close(); }
    @Override public void onActivityCreated(Activity a, android.os.Bundle b) {}
    @Override public void onActivityStarted(Activity a) {}
    @Override public void onActivityStopped(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, android.os.Bundle b) {}
}
