/*
 * Opens a 3D viewer for a .klf file named in the launch intent. With NATIVE set, the base class
 * only hands its intent to the native 3D activity and finishes. Viewer3DActivity2 instead builds a
 * full-screen WebView that loads a viewer page from a virtual https host, and serve() answers that
 * host's requests from the .klf file, the waypoint file, cached satellite images and the app's
 * assets. Before the WebView exists, a satellite photo of the zone in the sibling .gps file is
 * requested from SatActivity, and its result becomes URL parameters for startWeb(). Bridge lets
 * the page close the viewer, append points and commands to a file, relaunch without satellite and
 * request more photos, whose results return through evaluateJavascript.
 */
package es.sylalin.viewer3d;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Visor 3D. La clase base lanza el motor nativo (Native3DActivity) y se cierra;
 * Viewer3DActivity2 muestra el visor web con el .klf servido localmente.
 */
public class Viewer3DActivity extends Activity {

    /**
     * Virtual host the page is loaded from; serve() answers requests for this host only, and
     * shouldOverrideUrlLoading cancels navigation to any other host.
     */
    private static final String HOST = "appassets.androidplatform.net";
    // motor nativo: el 3D se dibuja en C++ (Native3DActivity), fuera del WebView
    static final boolean NATIVE = true;
    private static final String TAG = "Viewer3D";

    /**
     * Stays null until startWeb() runs; several callbacks test it to tell whether the viewer page
     * exists yet.
     */
    private WebView web;
    /**
     * klfPath comes from the data URI's query or the "klf" extra; satQuery holds extra URL
     * parameters that start with "&" and are appended verbatim to the viewer URL, taken from the
     * "satq" extra or built from a satellite result.
     */
    private String klfPath, openName, openLang, satQuery;
    /**
     * Cover in metres of the pre-viewer satellite request, echoed to the page as satc.
     */
    private double satCover;
    /**
     * REQ_SAT marks photos the page asks for through Bridge.requestSat; REQ_SAT_FIRST marks the
     * single request made before the WebView exists.
     */
    private static final int REQ_SAT = 4242;
    private static final int REQ_SAT_FIRST = 4243;
    /**
     * satPending is true while the pre-viewer photo result is awaited; noSat comes from the
     * "nosat" extra and skips that request.
     */
    private boolean satPending, noSat;
    /**
     * Main app process PID when the viewer opened, kept across recreation so backToApp() can tell
     * whether that process was replaced.
     */
    private int appPidAtOpen;
    private FrameLayout root;
    /**
     * Main-thread handler used to delay startWeb() after the first satellite result.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private String satText = ""; // fijado por el JS (setSatText)

    @Override
    protected void onCreate(Bundle saved) {
        // perfil de WebView propio; Viewer3DActivity2 fija el suyo antes de llegar aquí
        if (!(this instanceof Viewer3DActivity2)) {
            // The suffix must be set before any WebView use in the process, and setting it later
            // throws, so any failure is ignored.
            try { WebView.setDataDirectorySuffix("v3d"); } catch (Throwable ig) {}
        }
        super.onCreate(saved);
        // With NATIVE true, a plain Viewer3DActivity always takes this branch; only the subclass
        // goes on to build the web viewer.
        if (!(this instanceof Viewer3DActivity2)) {
            // lanza el motor nativo con los mismos datos y se cierra sin animación
            if (NATIVE) {
                try {
                    // The copied intent keeps the data URI and extras, so the native activity gets
                    // the same klf, name and lang; only the target class changes.
                    Intent ni = new Intent(getIntent());
                    ni.setClassName(getPackageName(),
                        "es.sylalin.visor3d.Native3DActivity");
                    ni.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(ni);
                } catch (Throwable e) { Log.w(TAG, "3D nativo: " + e); }
                // finish() runs even if starting the native activity failed, so this activity
                // never shows content of its own here.
                finish();
                overridePendingTransition(0, 0);
                return;
            }
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // URI query parameters take precedence; name stays "KLF" when missing or empty.
        Uri data = getIntent() != null ? getIntent().getData() : null;
        String lang = null;
        String name = "KLF";
        if (data != null) {
            lang = data.getQueryParameter("lang");
            klfPath = data.getQueryParameter("klf");
            String n = data.getQueryParameter("name");
            if (n != null && !n.isEmpty()) name = n;
        }
        // The "klf" extra is used only when the URI gave no path.
        if (klfPath == null && getIntent() != null)
            klfPath = getIntent().getStringExtra("klf");
        noSat = getIntent() != null && getIntent().getBooleanExtra("nosat", false);
        Log.i(TAG, "abrir klf=" + klfPath);
        // A fresh start records the current app PID; a recreation keeps the saved one, so a
        // process change during the viewer's whole life stays detectable.
        appPidAtOpen = saved != null ? saved.getInt("appPid", 0) : appPid();
        openName = name;
        openLang = lang;
        satQuery = getIntent() != null ? getIntent().getStringExtra("satq") : null;

        // Empty frame that startWeb() later fills with the WebView.
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF070B14);
        setContentView(root);
        immersive();

        // pantalla recreada con la foto de satélite ya pedida: se espera su respuesta
        if (saved != null && saved.getBoolean("satPending", false)) {
            satPending = true;
            Log.i(TAG, "sat: esperando la foto ya pedida (pantalla recreada)");
            return;
        }
        // la foto de satélite se pide antes de crear el WebView
        if (!noSat && satQuery == null) {
            double[] zz = gpsZone(klfPath + ".gps");
            if (zz != null) {
                try {
                    Intent si = new Intent(this, SatActivity.class);
                    si.putExtra("lat", zz[0]); si.putExtra("lon", zz[1]);
                    si.putExtra("cover", zz[2]);
                    // Key is the centre to five decimals plus whole-metre cover; with Locale.US,
                    // 40.123456, -3.5 and 2400 give "40.12346,-3.50000,2400".
                    si.putExtra("key", String.format(Locale.US, "%.5f,%.5f,%d",
                        zz[0], zz[1], (int) zz[2]));
                    si.putExtra("text", satTextFor(lang));
                    satCover = zz[2];
                    // Set before starting SatActivity, since onActivityResult accepts the first
                    // result only while this is true.
                    satPending = true;
                    startActivityForResult(si, REQ_SAT_FIRST);
                    overridePendingTransition(0, 0);
                    Log.i(TAG, "sat ANTES del visor: zona " + (int) zz[2] + " m");
                    // Returning defers startWeb() to onActivityResult; if starting SatActivity
                    // throws, the catch falls through and the viewer starts without a photo.
                    return;
                } catch (Throwable e) { Log.w(TAG, "sat antes: " + e); }
            }
        }
        startWeb();
    }

    // PID del proceso principal de la app, o 0 si no está vivo
    private int appPid() {
        // Looks for the running process named exactly like the package; any error, including a
        // null process list, yields 0.
        try {
            ActivityManager am =
                (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo pi :
                    am.getRunningAppProcesses())
                if (getPackageName().equals(pi.processName)) return pi.pid;
        } catch (Throwable e) {}
        return 0;
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt("appPid", appPidAtOpen);
        // satPending is saved only while no WebView exists, since only then does a recreated
        // activity still have to wait for the first result.
        out.putBoolean("satPending", satPending && web == null);
    }

    // centro y cobertura (m) de la zona del .gps; null si no hay datos válidos
    private static double[] gpsZone(String path) {
        // Reads "lat,lon,..." lines: a line with fewer than two fields is skipped, while a
        // non-numeric value throws and makes the whole result null.
        try (BufferedReader br = new BufferedReader(new FileReader(path))) {
            // Bounds start inverted so that the first valid point sets all four.
            double la0 = 90, la1 = -90, lo0 = 180, lo1 = -180; int n = 0;
            String ln;
            while ((ln = br.readLine()) != null) {
                String[] f = ln.split(",");
                if (f.length < 2) continue;
                double la = Double.parseDouble(f[0].trim());
                double lo = Double.parseDouble(f[1].trim());
                if (la == 0 && lo == 0) continue;            // fijo nulo
                if (Math.abs(la) > 90 || Math.abs(lo) > 180) continue;
                la0 = Math.min(la0, la); la1 = Math.max(la1, la);
                lo0 = Math.min(lo0, lo); lo1 = Math.max(lo1, lo); n++;
            }
            // Fewer than two valid points give no zone.
            if (n < 2) return null;
            double clat = (la0 + la1) / 2, clon = (lo0 + lo1) / 2;
            // Larger of the north-south and east-west extents in metres, at 111320 m per degree,
            // with longitude scaled by the cosine of the centre latitude.
            double spanM = Math.max((la1 - la0) * 111320,
                (lo1 - lo0) * 111320 * Math.cos(Math.toRadians(clat)));
            // la zona más parte de alrededor, entre 1600 y 6000 m
            double cover = Math.max(1600, Math.min(6000, spanM * 4));
            // Example: a 0.002° by 0.003° box at 40° gives max(223, 256) = 256 m, times 4 is about
            // 1023, clamped up to 1600; the cover is then rounded to the nearest 100 m.
            return new double[]{clat, clon, Math.round(cover / 100) * 100};
        } catch (Exception e) { return null; }
    }

    // "Cargando el mapa satélite…" en el idioma indicado (castellano por defecto)
    private static String satTextFor(String lang) {
        // Only exact codes match; null or any other value falls through to the default.
        if ("en".equals(lang)) return "Loading the satellite map\u2026";
        if ("de".equals(lang)) return "Satellitenkarte wird geladen\u2026";
        if ("it".equals(lang)) return "Caricamento della mappa satellitare\u2026";
        if ("fr".equals(lang)) return "Chargement de la carte satellite\u2026";
        if ("nl".equals(lang)) return "Satellietkaart laden\u2026";
        if ("ro".equals(lang)) return "Se încarcă harta satelit\u2026";
        if ("bg".equals(lang)) return "Зареждане на сателитната карта\u2026";
        if ("pl".equals(lang)) return "Ładowanie mapy satelitarnej\u2026";
        return "Cargando el mapa satélite…";
    }

    private void startWeb() {
        // A second call, for example from the delayed runnable, does nothing.
        if (web != null) return; // ya en marcha
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // With file and content URLs disabled, the page reaches local data only through serve().
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        WebView.setWebContentsDebuggingEnabled(true);
        web.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // The page reaches Bridge as window.SylalinApp.
        web.addJavascriptInterface(new Bridge(), "SylalinApp");

        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onConsoleMessage(ConsoleMessage m) {
                String msg = m.message();
                Log.i(TAG, "js: " + msg);
                // Returning true marks the console message as handled after it is logged.
                return true;
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v,
                    WebResourceRequest req) {
                // Every request passes through serve(); it returns null, letting the WebView load
                // normally, only for other hosts.
                return serve(req.getUrl());
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView v,
                    WebResourceRequest req) {
                // Returning true cancels the navigation, so only links on the viewer host load.
                return !HOST.equals(req.getUrl().getHost()); // fuera de la mini-app no
            }
        });
        root.addView(web, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        web.clearCache(true);
        immersive();
        // kid is name_size_mtime of the .klf; if the path is null, File throws, size stays 0 and
        // kid falls back to openName.
        long fsize = 0; String kidK = openName;
        try { File kf = new File(klfPath); fsize = kf.length();
              kidK = kf.getName()+"_"+fsize+"_"+kf.lastModified(); } catch (Exception ig) {}
        // The "noauto" extra leaves out open3d=1.
        boolean noauto = getIntent().getBooleanExtra("noauto", false);
        StringBuilder url = new StringBuilder(
            "https://" + HOST + "/assets/ultra3d/viewer.html?local=");
        // The page always asks for /klf/data.klf; serve() maps any /klf/ path to klfPath whatever
        // the name.
        url.append(Uri.encode("/klf/data.klf"));
        url.append("&name=").append(Uri.encode(openName));
        url.append("&kid=").append(Uri.encode(kidK));
        url.append("&size=").append(fsize);
        if (!noauto) url.append("&open3d=1");
        url.append("&app=1");
        // lang is passed only when it is exactly two lowercase letters.
        if (openLang != null && openLang.matches("[a-z]{2}"))
            url.append("&lang=").append(openLang);
        if (noSat) url.append("&nosat=1");
        url.append(satQuery != null ? satQuery : "");
        web.loadUrl(url.toString());
    }

    // ===========================================================
    //  Sirve localmente el .klf, los waypoints, el caché de
    //  satélite y los assets del visor
    // ===========================================================
    private WebResourceResponse serve(Uri uri) {
        // Null tells the WebView to handle the request itself.
        if (uri == null || !HOST.equals(uri.getHost())) return null;
        String path = uri.getPath();
        try {
            // The file is served only when klfPath ends in .klf in any case; otherwise the request
            // falls through to the final 404.
            if (path != null && path.startsWith("/klf/")
                && klfPath != null && klfPath.toLowerCase().endsWith(".klf")) {
                File kf = new File(klfPath);
                if (!kf.isFile()) return notFound();
                Map<String,String> h = new HashMap<String,String>();
                // An explicit Content-Length gives the page the file size before reading.
                h.put("Content-Length", String.valueOf(kf.length()));
                h.put("Cache-Control", "no-store");
                return new WebResourceResponse("application/octet-stream", null,
                    200, "OK", h, new FileInputStream(kf));
            }
            // Exact path only; a missing waypoints.json is served as an empty JSON array.
            if ("/wps.json".equals(path)) {
                // waypoints de la app; "[]" si no hay ninguno
                File wf = new File(getFilesDir(), "waypoints.json");
                Map<String,String> h = new HashMap<String,String>();
                h.put("Cache-Control", "no-store");
                InputStream in = wf.isFile()
                    ? new FileInputStream(wf)
                    : new ByteArrayInputStream("[]".getBytes("UTF-8"));
                return new WebResourceResponse("application/json", "utf-8",
                    200, "OK", h, in);
            }
            if (path != null && path.startsWith("/sat/")) {
                String f = path.substring(5);
                // Only a bare file name in the cache directory: /sat/z1.jpg maps to
                // cacheDir/z1.jpg, while /sat/a/b.jpg or a name containing ".." gets 404.
                if (f.contains("/") || f.contains("..")) return notFound();
                File sf = new File(getCacheDir(), f);
                if (!sf.isFile()) return notFound();
                // Served as JPEG whatever its extension, with the default status and no extra
                // headers.
                return new WebResourceResponse("image/jpeg", null,
                    new FileInputStream(sf));
            }
            if (path != null && path.startsWith("/assets/")) {
                String rel = path.substring(8);
                // rel is looked up inside the APK assets; a missing asset makes open() throw,
                // which is logged and ends in 404.
                if (rel.contains("..")) return notFound();
                InputStream in = getAssets().open(rel);
                Map<String,String> h = new HashMap<String,String>();
                h.put("Cache-Control", "no-store");
                // A charset is given only for text types.
                return new WebResourceResponse(mime(rel),
                    mime(rel).startsWith("text/") ? "utf-8" : null,
                    200, "OK", h, in);
            }
        } catch (Exception e) {
            Log.w(TAG, "no se puede servir " + path + ": " + e);
        }
        // Anything unmatched or failed gets an empty 404 instead of a network fetch.
        return notFound();
    }

    private static WebResourceResponse notFound() {
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
            new HashMap<String,String>(),
            new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Picks the type from the extension, ignoring case, defaulting to application/octet-stream.
     */
    private static String mime(String p) {
        String x = p.toLowerCase();
        if (x.endsWith(".html")) return "text/html";
        if (x.endsWith(".js") || x.endsWith(".mjs")) return "text/javascript";
        if (x.endsWith(".css")) return "text/css";
        if (x.endsWith(".json")) return "application/json";
        if (x.endsWith(".png")) return "image/png";
        if (x.endsWith(".jpg") || x.endsWith(".jpeg")) return "image/jpeg";
        if (x.endsWith(".svg")) return "image/svg+xml";
        if (x.endsWith(".webp")) return "image/webp";
        if (x.endsWith(".woff2")) return "font/woff2";
        return "application/octet-stream";
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code == REQ_SAT_FIRST) {
            // solo vale la primera respuesta, antes de crear el visor
            if (!satPending || web != null) {
                Log.i(TAG, "sat previo: respuesta repetida ignorada");
                return;
            }
            satPending = false;
            if (data != null && data.getBooleanExtra("ok", false)) {
                // Success turns the photo file and its s/w/n/e bounds into viewer parameters, plus
                // satc with the cover truncated to an int.
                satQuery = "&satf=" + Uri.encode(data.getStringExtra("file"))
                    + "&sats=" + data.getDoubleExtra("s", 0)
                    + "&satw=" + data.getDoubleExtra("w", 0)
                    + "&satn=" + data.getDoubleExtra("n", 0)
                    + "&sate=" + data.getDoubleExtra("e", 0)
                    + "&satc=" + (int)satCover;
                Log.i(TAG, "sat previo -> " + data.getStringExtra("file"));
            } else {
                // Failure or a missing result adds satno=1 instead.
                satQuery = "&satno=1";
                Log.i(TAG, "sat previo -> " + (data != null ? data.getStringExtra("why") : "sin respuesta"));
            }
            // startWeb() runs 600 ms later on the main thread, and not at all if the activity is
            // finishing.
            ui.postDelayed(new Runnable() { public void run() {
                if (!isFinishing()) startWeb();
            }}, 600);
            return;
        }
        // From here on only the page's own photo requests are handled.
        if (code != REQ_SAT) return;
        // The key comes back with the result so the page can match it to its request.
        String key = data != null ? data.getStringExtra("key") : "";
        if (data == null || !data.getBooleanExtra("ok", false)) {
            satFail(key, data != null ? data.getStringExtra("why") : "sin respuesta");
            return;
        }
        // The photo is served through /sat/; the timestamp makes each URL distinct, so a new photo
        // under the same file name is fetched again.
        String url = "https://" + HOST + "/sat/" + data.getStringExtra("file")
            + "?t=" + System.currentTimeMillis();
        // __appSat is called only if the page defined it; the key passes through jsString.
        String js = "window.__appSat&&__appSat({ok:true,key:" + jsString(key)
            + ",url:'" + url + "',s:" + data.getDoubleExtra("s", 0)
            + ",w:" + data.getDoubleExtra("w", 0) + ",n:" + data.getDoubleExtra("n", 0)
            + ",e:" + data.getDoubleExtra("e", 0) + ",hd:true})";
        Log.i(TAG, "sat -> " + data.getStringExtra("file"));
        // se recuerda la foto para un relanzamiento del visor
        satQuery = "&satf=" + Uri.encode(data.getStringExtra("file"))
            + "&sats=" + data.getDoubleExtra("s", 0)
            + "&satw=" + data.getDoubleExtra("w", 0)
            + "&satn=" + data.getDoubleExtra("n", 0)
            + "&sate=" + data.getDoubleExtra("e", 0);
        // Without a WebView, only satQuery keeps this result.
        if (web != null) web.evaluateJavascript(js, null);
    }

    private void satFail(String key, String why) {
        final String js = "window.__appSat&&__appSat({ok:false,key:" + jsString(key)
            + ",why:" + jsString(why) + "})";
        Log.i(TAG, "sat -> " + why);
        // Posted to the main thread so evaluateJavascript runs there whatever thread calls
        // satFail.
        runOnUiThread(new Runnable() { public void run() {
            if (web != null) web.evaluateJavascript(js, null);
        }});
    }

    private static String jsString(String s) {
        if (s == null) s = "";
        // Backslashes are escaped before quotes; it's becomes 'it\'s', and null becomes ''.
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    private void immersive() {
        // Hides the status and navigation bars; the sticky flag brings them back only briefly
        // after a swipe.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // Reapplied when focus returns, since dialogs or other windows can reveal the bars.
        if (focus) immersive();
    }

    @Override
    public void onBackPressed() {
        // Back goes through backToApp() instead of the default handling.
        backToApp();
    }

    @Override
    protected void onDestroy() {
        if (web != null) { web.destroy(); web = null; }
        super.onDestroy();
        // Ends the process hosting this activity after the WebView is destroyed.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    // vuelta a la app; si Android la cerró mientras el visor estaba abierto,
    // se para su servicio y se relanza limpia
    private void backToApp() {
        try {
            int now = appPid();
            // A recorded PID that differs from the current one, for example 1234 then 0 or 5678,
            // means the main process was replaced or stopped; a recorded 0 skips the check.
            if (appPidAtOpen != 0 && now != appPidAtOpen) {
                Log.w(TAG, "la app fue cerrada por Android (pid " + appPidAtOpen
                    + " -> " + now + "): arranque limpio");
                try {
                    Intent si = new Intent();
                    si.setClassName(getPackageName(), "ixvavan.G20ForegroundService");
                    stopService(si);
                } catch (Throwable e) {}
                // Kills the replacement main process if there is one, then waits 500 ms before
                // relaunching.
                if (now != 0) android.os.Process.killProcess(now);
                try { Thread.sleep(500); } catch (InterruptedException e) {}
                Intent li = getPackageManager()
                    .getLaunchIntentForPackage(getPackageName());
                if (li != null) {
                    // NEW_TASK with CLEAR_TASK starts the launcher activity in a fresh task.
                    li.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(li);
                }
            }
        } catch (Throwable e) { Log.w(TAG, "volver a la app: " + e); }
        // Runs whether or not the app was relaunched.
        finish();
        overridePendingTransition(0, 0);
    }

    // ===========================================================
    //  Puente JS -> app
    // ===========================================================
    public class Bridge {

        @JavascriptInterface
        public void close() {
            // JavaScript interface calls arrive on a WebView background thread, so UI work is
            // posted to the main thread.
            runOnUiThread(new Runnable() { public void run() { backToApp(); } });
        }

        // órdenes sobre puntos (del, go, stop) a la misma cola que los puntos guardados
        @JavascriptInterface
        public void command(String op, double la, double lo, String name) {
            // Any other op is dropped without writing.
            if (!"del".equals(op) && !"go".equals(op) && !"stop".equals(op)) return;
            try {
                // Shared Documents subfolder, created if missing.
                File docs = new File("/storage/emulated/0/Documents/HorizonSonar");
                if (!docs.isDirectory()) docs.mkdirs();
                File f = new File(docs, ".u3d_points.txt");
                // Semicolons and newlines are replaced so each record stays one line of five
                // fields: op;lat;lon;name;millis.
                String nm = name == null ? "" : name.replace(";", ",").replace("\n", " ");
                // Append mode keeps earlier records.
                FileWriter fw = new FileWriter(f, true);
                fw.write(op + ";" + la + ";" + lo + ";" + nm + ";"
                    + System.currentTimeMillis() + "\n");
                fw.close();
                Log.i(TAG, "orden -> " + op + " " + la + "," + lo + " " + nm);
            } catch (Exception e) { Log.w(TAG, "orden: " + e); }
        }

        @JavascriptInterface
        public void savePoint(double la, double lo, String name) {
            try {
                File docs = new File("/storage/emulated/0/Documents/HorizonSonar");
                if (!docs.isDirectory()) docs.mkdirs();
                File f = new File(docs, ".u3d_points.txt");
                // Default name "3D"; these records have three fields, against five for commands.
                String nm = name == null ? "3D" : name.replace(";", ",").replace("\n", " ");
                FileWriter fw = new FileWriter(f, true);
                fw.write(la + ";" + lo + ";" + nm + "\n");
                fw.close();
                Log.i(TAG, "punto -> " + la + "," + lo + " " + nm);
            } catch (Exception e) { Log.w(TAG, "punto: " + e); }
        }

        // WebGL perdido: relanza el visor en Viewer3DActivity2 sin satélite
        @JavascriptInterface
        public void relaunchNoSat() {
            runOnUiThread(new Runnable() { public void run() {
                // A viewer already without satellite does not relaunch, so repeated WebGL loss
                // cannot cycle.
                if (noSat) return;
                Log.w(TAG, "WebGL perdido -> relanzo el visor en otro proceso sin satelite");
                // The copied intent adds nosat and any known satQuery, so the new viewer skips the
                // pre-viewer request and reuses a photo already obtained.
                Intent ri = new Intent(getIntent());
                ri.setClass(Viewer3DActivity.this, Viewer3DActivity2.class);
                ri.putExtra("nosat", true);
                if (satQuery != null) ri.putExtra("satq", satQuery);
                ri.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(ri);
                // Finishing runs onDestroy, which ends this process.
                finish();
                overridePendingTransition(0, 0);
            }});
        }

        @JavascriptInterface
        public void setSatText(String text) {
            // Stored text is passed to later SatActivity launches from requestSat.
            satText = text;
        }

        // la respuesta llega por onActivityResult (REQ_SAT)
        @JavascriptInterface
        public void requestSat(double la, double lo, double coverM, String key) {
            // Posted to the main thread, where the activity can start SatActivity.
            runOnUiThread(new Runnable() { public void run() {
                try {
                    Intent si = new Intent(Viewer3DActivity.this, SatActivity.class);
                    si.putExtra("lat", la);
                    si.putExtra("lon", lo);
                    si.putExtra("cover", coverM);
                    si.putExtra("key", key);
                    si.putExtra("text", satText);
                    startActivityForResult(si, REQ_SAT);
                    overridePendingTransition(0, 0);
                    Log.i(TAG, "sat: pedido a SatActivity " + key);
                } catch (Throwable e) {
                    Log.w(TAG, "sat: " + e);
                    // A start failure is reported to the page at once, with the same key.
                    satFail(key, "error " + e);
                }
            }});
        }
    }
}
