package es.sylalin.visor3d;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/** Visor de grabaciones .klf NATIVO: delgado, delega todo en {@link Viewer3D}. */
public class Native3DActivity extends Activity implements Viewer3D.Host {
    /**
     * Set by initBrand from the package name. normalize builds every URI with it.
     */
    public static String SCHEME = "nuntiusvisor";
    private static final String TAG = "Native3D";
    /**
     * Uses the second package segment, lowercased and stripped to a-z0-9. Example: "org.Ab-C.app"
     * becomes "abcvisor". A name with no dots is used whole.
     */
    public static String schemeFor(String p) {
        if (p == null || "es.sylalin.ixvavan".equals(p)) return "nuntiusvisor";
        String[] s = p.split("[.]");
        return (s.length > 1 ? s[1] : p).toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]", "") + "visor";
    }
    public static void initBrand(Context c) {
        // A failure here is only logged, and SCHEME keeps its previous value.
        try { SCHEME = schemeFor(c.getPackageName());
            Pins.setPkg(c.getPackageName());
            es.sylalin.visor.VisorText.initBrand(c);
        } catch (Throwable e){ android.util.Log.w("Native3D","marca: "+e); } }

    private Viewer3D viewer;
    private static volatile Activity CURRENT;
    /** GUARDIA de aislamiento: cualquier error NO capturado cierra solo el visor (trae la app al frente,
     *  cierra el task del visor) y termina el proceso del visor. */
    static void installCrashGuard() {
        // Runs once per process. It replaces any default handler and never calls the previous one.
        if (crashGuard) return; crashGuard = true;
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                android.util.Log.e(TAG, "visor: error no capturado en el hilo " + t.getName()
                        + " -> se cierra SOLO el visor (la app sigue)", e);
                final Activity a = CURRENT;
                if (a != null) {
                    bringAppToFront(a);
                    a.finishAndRemoveTask();
                }
            } catch (Throwable ignore) {}
            // Se mata el proceso ENTERO del visor, no solo este hilo.
            android.os.Process.killProcess(android.os.Process.myPid());
            // Reached only if killProcess returns.
            System.exit(10);
        });
    }
    private static boolean crashGuard;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        installCrashGuard();
        // Set before anything that can throw, so the guard can close this screen. The field is
        // volatile because the crashing thread reads it.
        CURRENT = this;
        initBrand(this);
        // PRUEBA de aislamiento: extra "crashtest" 1 ó 2 -> lanza una excepción pasados 4s, para VERIFICAR
        // la guardia. 1 = hilo PRINCIPAL. 2 = OTRO HILO.
        final int crashtestMode = getIntent() != null ? getIntent().getIntExtra("crashtest", 0) : 0;
        if (crashtestMode > 0) {
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                android.util.Log.w(TAG, "visor: PRUEBA de fallo ("
                        + (crashtestMode == 2 ? "otro hilo" : "hilo principal") + ")");
                if (crashtestMode == 2)                   // no capturado en un HILO de fondo
                    new Thread(() -> { throw new IllegalStateException("crashtest visor (hilo)"); }, "crashtest").start();
                else                                      // no capturado en el hilo PRINCIPAL
                    throw new IllegalStateException("crashtest visor (principal)");
            }, 4000);
        }
        // Parameters are read from the normalized URI, whose values the Builder encoded.
        setIntent(normalize(getIntent()));
        String klf = (getIntent().getData() != null) ? getIntent().getData().getQueryParameter("klf") : null;
        String lang = (getIntent().getData() != null) ? getIntent().getData().getQueryParameter("lang") : null;
        if (klf == null) { android.util.Log.w(TAG, "visor: sin grabacion -> lista"); goHome(null, lang); return; }
        if (!readable(klf)) { android.util.Log.w(TAG, "visor: no se puede leer " + klf + " (permiso) -> pantalla de permiso");
            goHome(klf, lang); return; }           // bloqueada (permiso)
        // requestWindowFeature must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        immersive();
        viewer = new Viewer3D(this, this, getIntent());
        View root = viewer.create(savedInstanceState);
        // With viewer null, lifecycle forwarding and the process kill in onDestroy are skipped,
        // and back closes the task.
        if (root == null) { viewer = null; return; }   // el viewer no creó vista
        setContentView(root);
        if (savedInstanceState != null) viewer.appPidAtOpen = savedInstanceState.getInt("appPid", viewer.appPidAtOpen);
    }

    /** Normaliza una COPIA del Intent: lee klf/lang/q del QUERY CRUDO (o la ruta si es file://), resuelve el idioma
     *  y reconstruye la URI con el esquema de la marca. Si la ruta trae un espacio y no existe, se prueba con '+'. */
    static Intent normalize(Intent i) {
        // Works on a copy, so the caller's Intent is left unchanged.
        i = (i != null) ? new Intent(i) : new Intent();
        android.net.Uri d = i.getData();
        String klf = null, lang = null, q = null;
        if (d != null && "file".equals(d.getScheme())) { klf = d.getPath(); }
        else if (d != null) { klf = rawParam(d, "klf"); lang = rawParam(d, "lang"); q = rawParam(d, "q"); }
        // Extras fill in only what the URI did not provide.
        if (klf == null) klf = i.getStringExtra("klf");
        if (lang == null) lang = i.getStringExtra("lang");
        // Si el klf con espacio no existe, se prueba cambiando los espacios por '+'.
        if (klf != null && !new java.io.File(klf).exists() && klf.indexOf(' ') >= 0 && new java.io.File(klf.replace(' ', '+')).exists())
            klf = klf.replace(' ', '+');
        String safe = es.sylalin.visor.VisorText.resolve(lang);    // se resuelve el idioma UNA vez: URI y extra llevan lo MISMO
        android.net.Uri.Builder b = new android.net.Uri.Builder().scheme(SCHEME).authority("open");
        if (klf != null) b.appendQueryParameter("klf", klf);       // lo codifica el Builder
        // Only q=uhd is carried over. Any other q is dropped.
        if ("uhd".equals(q)) b.appendQueryParameter("q", "uhd");
        // lang is always present, holding the resolved value even when none came in.
        b.appendQueryParameter("lang", safe);
        i.setData(b.build()); i.putExtra("lang", safe);             // URI normalizada + extra alineada para Viewer3D
        return i;
    }
    /** Lee UN parámetro del QUERY CRUDO (sin decodificar el valor todo a la vez). */
    static String rawParam(android.net.Uri u, String key) {
        String q = u.getEncodedQuery(); if (q == null) return null;
        for (String p : q.split("&")) {
            // Key and value are decoded separately, so an encoded '&' or '=' in a value stays
            // inside it. Example: "klf=a%26b" gives "a&b". The first match wins, and a key without
            // '=' gives "".
            int eq = p.indexOf('='); String k = android.net.Uri.decode(eq < 0 ? p : p.substring(0, eq));
            if (key.equals(k)) return eq < 0 ? "" : android.net.Uri.decode(p.substring(eq + 1));
        } return null;
    }

    /** Abre la lista (HomeActivity) con el klf pendiente, si lo hay, y el idioma, y cierra el visor. */
    private void goHome(String pendingKlf, String lang) {

        Intent h = new Intent(); h.setClassName(getPackageName(), "es.sylalin.visor.HomeActivity");
        if (pendingKlf != null) h.putExtra("pendingKlf", pendingKlf);
        // lang may be null.
        h.putExtra("lang", lang);
        try { startActivity(h); } catch (Throwable e) { android.util.Log.w(TAG, "lista: " + e); }
        finish(); overridePendingTransition(0, 0);
    }

    static boolean readable(String path) {
        java.io.File f = new java.io.File(path);
        // Directories and missing paths count as readable.
        if (!f.isFile()) return true;   // no es ruta de archivo directo: dejar que el viewer falle por su cuenta
        // An empty file reads -1 and still counts as readable.
        try { java.io.FileInputStream in = new java.io.FileInputStream(f); in.read(); in.close(); return true; }
        catch (Throwable e) { return false; }          // una lectura REAL de 1 byte comprueba el permiso
    }

    /** Trae la app AL FRENTE con su intent de arranque. */
    static void bringAppToFront(Activity a) {
        try {
            Intent ai = a.getPackageManager().getLaunchIntentForPackage(a.getPackageName());
            if (ai != null) { ai.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION); a.startActivity(ai); }
        } catch (Throwable e) { android.util.Log.w(TAG, "volver a la app: " + e); }
    }

    /** Cierre TOTAL del visor: manda la app al frente y cierra ESTA pantalla con su task. `why` solo para el log. */
    static void closeVisorTask(Activity a, String why) {
        android.util.Log.i(TAG, "visor: cerrar (" + why + ") -> la app al frente");
        bringAppToFront(a);
        try { a.finishAndRemoveTask(); }
        catch (Throwable e) { a.finish(); }
        a.overridePendingTransition(0, 0);
    }
    @Override public void close() { closeVisorTask(this, "X"); }
    // reload recrea la actividad con el Intent nuevo: NO es el cierre que expulsa a la app.
    @Override public void reload(Intent next) { setIntent(normalize(next)); recreate(); }

    private void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is reapplied every time focus returns, but only while a viewer exists.
        if (hasFocus && viewer != null) immersive();
    }
    @Override protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out);
        if (viewer != null) out.putInt("appPid", viewer.appPidAtOpen); }
    @Override public void onBackPressed() { if (viewer != null) viewer.back(); else closeVisorTask(this, "atras"); }
    @Override protected void onPause() { super.onPause(); if (viewer != null) viewer.onPause(); }
    @Override protected void onResume() { super.onResume(); if (viewer != null) viewer.onResume(); }
    @Override protected void onStart() { super.onStart(); if (viewer != null) viewer.onStart(); }
    @Override protected void onStop() { super.onStop(); if (viewer != null) viewer.onStop(); }
    @Override protected void onDestroy() { super.onDestroy();
        if (viewer != null) viewer.onDestroy();
        // Al CERRAR el visor de verdad se mata su proceso ENTERO para liberar la memoria.
        if (viewer != null && isFinishing() && !isChangingConfigurations()) {
            android.util.Log.i(TAG, "visor cerrado: se termina el proceso :visor");
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /** Con el viewer vivo le pasa el Intent normalizado; si no, recrea la actividad con él. */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Intent fresh = normalize(intent);
        // The viewer gets the same normalized form that onCreate uses.
        if (viewer != null) viewer.onNewIntent(fresh);
        else { setIntent(fresh); recreate(); }
    }

    @Override public Activity activity() { return this; }
    @Override public boolean panel() { return false; }
}
