package es.sylalin.visor3d;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class Viewer3D extends ContextWrapper {

    final Handler ui = new Handler(Looper.getMainLooper());

    volatile SceneData built;
    Renderer3D rnd;
    volatile boolean closed;
    private FrameLayout root;
    private android.opengl.GLSurfaceView gl;
    private UiOverlay hud;
    private View wake;
    private View loading;
    private TextView notice;
    private TextView satAttr;

    private Replay2D map2d;
    private RoundBtn btn2D;
    private ObjCard objCard;
    private WpDialog wpd;
    private boolean uploaded3D;
    private final ArrayList<Pins.Wp> prov = new ArrayList<>();
    private final ArrayList<double[]> deleted = new ArrayList<>();

    public interface Host {
        Activity activity();

        void close();

        boolean panel();

        void reload(Intent p0);
    }

    private void nav(String s) {
        // "live" writes no nav file but still closes.
        if (!"live".equals(s)) {
            try {
                // The file is overwritten with one line, "name;millis". A failure is only logged,
                // and the viewer still closes.
                java.io.FileWriter w = new java.io.FileWriter(new File(Pins.DIR, Pins.NAV), false);
                w.write(s + ";" + System.currentTimeMillis() + "\n");
                w.close();
            } catch (Exception e) { android.util.Log.w("Native3D", "nav: " + e); }
            android.util.Log.i("Native3D", "visor -> app: " + s);
        }
        closeToApp();
    }

    private void savePt(String name, double lat, double lon, double depth, boolean go) {
        sessPin.put(lat + "," + lon, new double[]{ptCh, ptDepth});
        Pins.savePoint(lat, lon, name, depth);
        android.util.Log.i("Native3D", "punto guardado -> app: " + name + " " + lat + "," + lon);
        if (map2d != null) {
            Pins.Wp w = new Pins.Wp(); w.lat = lat; w.lon = lon; w.name = name; w.mine = true;
            // The map's provisional list is updated at once, without waiting for the app.
            map2d.prov.add(w); map2d.refreshWps(true);
        }
        syncEchoPins(true);
        try { Pins.Wp w = new Pins.Wp(); w.lat = lat; w.lon = lon; w.name = name; w.mine = true;
            // A depth of zero or less is stored as 0. Failures here do not stop the save.
            w.d = depth > 0 ? (float) depth : 0; prov.add(w); pushPins(); } catch (Throwable ig) {}
        try { ((android.os.Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(30); } catch (Throwable ig) {}
        if (go) {
            Pins.command("go", lat, lon, name);       // destino -> vuelve a la app
            notice(Pins.T.going + " " + name);
            // The 700 ms delay lets the notice show before returning to the app.
            ui.postDelayed(new Runnable() { public void run() { closeToApp(); } }, 700);
        } else {
            notice(Pins.T.saved + " · " + name + (depth > 0 ? String.format(java.util.Locale.US, " · %.1f m", depth) : ""));
        }
    }

    private int lastCol, ptCh;
    private double ptDepth;   // profundidad del eco donde se creó el punto
    private boolean in3D, mode2d, mapShown;
    private SharedPreferences prefs;
    private volatile boolean riding;       // barco deslizándose por el trazado
    private volatile boolean echoOn;
    private ReplayEchoView rev, rev0, rev1;
    private final java.util.HashMap<String, double[]> sessPin = new java.util.HashMap<String, double[]>();
    final Host host;
    private String klfPath;
    private WpCard card;

    private EchoSettingsPanel esp;

    private void appEchoSettings(Echo2D echo) {
        // These defaults stay when a setting is absent or fails to parse. Each setting has its own
        // try, so one bad value does not drop the others.
        int pal = 5, low = 8, hi = Echo2D.PALETTE_AUTO_HIGH[5], noise = 0;
        try {
            String wp = Replay2D.conf(this, "Plot2D_1", "waterfallThemeId");
            if (wp != null) {
                int id = Integer.parseInt(wp.trim());
                // The last matching theme id wins. An unknown id keeps palette 5.
                for (int i = 0; i < EchoSettingsPanel.THEME_IDS.length; i++)
                    if (EchoSettingsPanel.THEME_IDS[i] == id) pal = i;
            }
        } catch (Exception ig) { }
        try {
            String a = Replay2D.conf(this, "Plot2D_1", "echogramLevelsStart");
            String b = Replay2D.conf(this, "Plot2D_1", "echogramLevelsStop");
            if (a != null && b != null) { low = Integer.parseInt(a.trim()); hi = Integer.parseInt(b.trim()); }
        } catch (Exception ig) { }
        try {
            String lv = Replay2D.conf(this, "PlotNoise_1", "lvl");
            if (lv != null) {
                int n = Integer.parseInt(lv.trim()); // nivel de la app -> 0-4
                // The app level is divided by 12, rounded and clamped to 0-4. For example, 30
                // gives 3 and 60 gives 4.
                noise = Math.max(0, Math.min(4, Math.round(n / 12f)));
            }
        } catch (Exception ig) { }
        // Rango: percentil 99,8 del fondo (o el máximo de la escena), con margen ×1,3.
        double fondoApp = 0;
        double[] dfc = echo.depthForCol;
        if (dfc != null) {
            int ns = Math.min(dfc.length, 20000);
            double[] t = new double[ns];
            // Sample at most 20,000 columns, evenly spaced. For 50,000 columns, ns = 20,000 and
            // step = 2. Depths outside (0.05, 500) m are skipped, so kt can end below ns.
            int kt = 0, step = Math.max(1, dfc.length / ns);
            for (int k = 0; k < dfc.length && kt < ns; k += step) {
                double d = dfc[k];
                if (d > 0.05 && d < 500) t[kt++] = d;
            }
            if (kt > 0) {
                java.util.Arrays.sort(t, 0, kt);
                // The 99.8th percentile, capped at the last kept sample. kt = 1000 gives index
                // 998; kt = 1 gives index 0.
                fondoApp = t[Math.min(kt - 1, (int) Math.floor(kt * 0.998))];
            }
        }
        if (built != null && built.maxD > fondoApp) fondoApp = built.maxD;
        if (fondoApp > 0) {
            // The range is the bottom × 1.3, rounded, at least 1 m and never beyond distOrigTo. A
            // bottom of 12.4 m gives 16 m.
            double nuevo = Math.min(echo.distOrigTo, Math.max(1L, Math.round(fondoApp * 1.3)));
            echo.fileRange = nuevo;
        } else echo.fileRange = 0;
        // Tope: no más allá del rango típico del eco (o 1,05 × fondo).
        try {
            // The cap is the larger of typicalRange and bottom × 1.05. With a 12.4 m bottom and a
            // typical range of 10 m, 16 m is cut to 13.02 m. A zero range is never touched.
            double tope = Math.max(echo.typicalRange(), fondoApp * 1.05);
            if (tope > 0 && echo.fileRange > tope) echo.fileRange = tope;
        } catch (Throwable ig) { }
        android.util.Log.i("Native3D", "rango del ecograma: fondo max " + fondoApp
                + " -> " + echo.fileRange + " m");
        // Frecuencia del panel: el modelo activo en la app (SonarModel.savedModelIndex).
        try {
            String mi = Replay2D.conf(this, "SonarModel", "savedModelIndex");
            int fm = mi != null ? Integer.parseInt(mi.trim()) : 1;
            // Dual-rotated echo forces index 2. Index 0 maps to 240, 1 to 450 and anything else to
            // 530. A missing setting means 450.
            if (echo.dualRotated) fm = 2;
            esp.freqLow = (fm == 0) ? 240 : (fm == 1) ? 450 : 530;
        } catch (Exception ignore) { }
        // Palette and flag are changed under the echo's own monitor.
        synchronized (echo) { echo.blackBeyondData = true; echo.setPalette(pal); }
        esp.low = low; esp.high = hi; esp.noise = noise;
        esp.scaleAuto = true;
        try {
            String am = Replay2D.conf(this, "PlotParamsOverlay", "escalaAutoMode");
            String ev = Replay2D.conf(this, "PlotParamsOverlay", "escalaValue");
            String vp = Replay2D.conf(this, "PlotParamsOverlay", "velPct");
            if (am != null) esp.scaleAuto = am.trim().equals("true");
            // The scale is rounded and clamped to 1-25.
            if (ev != null) esp.scale = Math.max(1, Math.min(25, Math.round(Float.parseFloat(ev.trim()))));
            if (vp != null) esp.velPct = Integer.parseInt(vp.trim());
        } catch (Exception ignore) { }
        // Contraste auto como en la app.
        try {
            String ca = Replay2D.conf(this, "PlotParamsOverlay", "contrasteAutoMode");
            esp.highAuto = ca != null && ca.trim().equals("true");
        } catch (Exception ignore) { }
        // Ajustes guardados del eco: solo se retoman si es el MISMO fichero.
        if (keepEcho != null && klfPath != null && klfPath.equals(keepKlf)) {
            pal = Math.max(0, Math.min(Echo2D.PALETTE_IDS.length - 1, keepEcho[0]));
            synchronized (echo) { echo.setPalette(pal); }
            hi = esp.high = keepEcho[1]; low = esp.low = keepEcho[2]; noise = esp.noise = keepEcho[3];
            esp.scale = keepEcho[4];
            esp.scaleAuto = keepEcho[5] != 0;
            esp.highAuto = keepEcho[6] != 0;
            esp.fullRange = keepEcho[7] != 0;            // Todo el rango
        }
        // Con escala auto no se usa "Todo el rango"
        if (esp.scaleAuto) esp.fullRange = false;
        // The panel fields must all be set before apply().
        esp.setEcho(echo, null);
        esp.apply();
        android.util.Log.i("Native3D", "ecograma con los ajustes de la app: paleta "
                + Echo2D.PALETTE_IDS[pal] + ", niveles " + low + "-" + hi
                + ", ruido " + noise);
    }

    /** Columna más cercana a un punto, en COORDENADAS DEL MUNDO 3D (mismo frame
     *  que los pins); -1 si no hay ninguna a menos de 15 m. */
    private int nearestCol(double mx, double mz) {
        // Local copy of the volatile field, so every read below uses one scene.
        SceneData built = this.built;
        if (built == null || built.pingX == null || built.world == null) return -1;
        double[] t = built.world.localXZ(mx, mz);
        // Same frame change as colLatLon, inverted: x is shifted by cx, and z is flipped around
        // cz.
        float fx = (float) t[0] + built.cx, fz = built.cz - (float) t[1];
        // Squared distances are compared, so 225 stands for 15 m. On a tie, the earlier column is
        // kept.
        int col = -1; float best = 15f * 15f;          // tolerancia ~15 m en mundo
        for (int i = 0; i < built.pingX.length; i++) {
            float dx = built.pingX[i] - fx, dz = built.pingY[i] - fz;
            float dd = dx * dx + dz * dz;
            if (dd < best) { best = dd; col = i; }
        }
        return col;
    }

    /** Epoch de la columna: mtime del .klf menos (ts del último − ts de la columna).
     *  0 si el trazado pasa de un día o los ts no cuadran. */
    private long colTime(int col) {
        try {
            SceneData built = this.built;
            if (built == null || built.echo == null || klfPath == null) return 0;
            int n = built.echo.columns();
            if (n < 2 || col < 0 || col >= n) return 0;
            long t0 = built.echo.ts(0), t1 = built.echo.ts(n - 1), tc = built.echo.ts(col);
            // 24 h is 86,400,000 ms. Timestamps must rise and must bracket the column.
            if (t1 <= t0 || tc < t0 || tc > t1 || (t1 - t0) > 24L * 3600 * 1000) return 0;
            long mt = new File(klfPath).lastModified();
            // lastModified is 0 when the file is missing. Otherwise, a column 600,000 ms before
            // the last one gets mtime − 600,000 ms.
            return mt <= 0 ? 0 : mt - (t1 - tc);
        } catch (Throwable ig) { return 0; }
    }

    /** Lat/lng de una columna (la trayectoria real donde iba el barco). */
    private double[] colLatLon(int col) {
        SceneData built = this.built;
        if (built == null || built.pingX == null || built.world == null
                || col < 0 || col >= built.pingX.length) return null;
        float px = built.pingX[col], pz = built.pingY[col];
        // A NaN position returns null instead of a lat/lon.
        if (Float.isNaN(px) || Float.isNaN(pz)) return null;
        return built.world.latLon(px - built.cx, built.cz - pz);   // local → lat/lon
    }

    // ── Tarjeta de punto: ir / borrar vía comando ──

    private static int[] keepEcho = null;   // ajustes del eco guardados (solo mismo fichero)
    private static String keepKlf = null;
    private void openCard2D(final Pins.Wp w, float tapX, float tapY) {
        // The card is built once and reused.
        if (card == null) {
            card = new WpCard(this, hud.u);
            root.addView(card, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // columna del pin -> línea "Eco en este punto"
        SceneData built = this.built;
        final int col;
        if (built != null && built.world != null) {
            // wpCol reads w.x/w.z, so they are set first. A col of -1 hides the echo line on the
            // card.
            double[] t = built.world.localXZ(w.lat, w.lon);
            w.x = (float) t[0];
            w.z = (float) t[1];
            col = wpCol(w);
        } else col = -1;
        // This is only reached through the map's host callback, so map2d exists here.
        map2d.selWp = w;                          // resalta el globito bajo la tarjeta
        map2d.refreshWps(true);
        card.showEcho = true;
        card.show(w.name, w.lat, w.lon, col >= 0, tapX, tapY, root.getWidth(), root.getHeight(),
                new WpCard.Listener() {
            @Override public void onEcho() {
                if (rev != null) {                        // 2D split: reels movibles a la columna
                    rev.goTo(col);
                    if (rev1 != null) rev1.goTo(col);
                    if (rev0 != null && rev0.getVisibility() == View.VISIBLE) rev0.goTo(col);
                } else {
                    if (!hud.echoOn) hud.setEcho(true);   // panel inferior
                    hud.echoPanel.goTo(col);
                }
            }
            @Override public void onGo() {
                Pins.command("go", w.lat, w.lon, w.name);
                notice(Pins.T.going + " " + (w.name == null ? "" : w.name));
                ui.postDelayed(new Runnable() { public void run() { closeToApp(); } }, 700);
            }
            @Override public void onDel() {
                Pins.command("del", w.lat, w.lon, w.name);
                notice(Pins.T.deleted);
                // The pin is hidden locally at once; the delete itself goes to the app as a
                // command.
                map2d.deleted.add(new double[]{w.lat, w.lon});   // ocultar de inmediato
                map2d.prov.remove(w);                            // y quitar de prov
                map2d.selWp = null; map2d.refreshWps(true);
                syncEchoPins(true);
            }
            @Override public void onClose() { map2d.selWp = null; map2d.refreshWps(true); }
        });
    }

    // ── Visor 2D ─────────

    private void setView(boolean v) {
        android.util.Log.i("Native3D", "vista: " + (v ? "3D ULTRA HD" : "mapa 2D"));
        SceneData built = this.built;
        if (built == null) return;
        // When the 2D viewer is separate, the toggle is handled by set3D.
        if (mode2d) { set3D(v); return; }        // visor 2D ya separado: 2D↔3D propio
        // A 2D-only scene must build its 3D first.
        if (v) { if (built.only2d) start3D(true); else enterMap(false); }   // 2D → 3D
        else enterMap(true);                     // 3D → mapa 2D
    }

    private void enterMap(boolean on) {
        SceneData built = this.built;
        if (built == null) return;
        if (on) {
            // The map is created and configured only once. Later calls just show it again.
            if (map2d == null) {
                map2d = new Replay2D(host.activity(), new Replay2D.Host() {
                    @Override public SceneData scene() { return built; }
                    @Override public void goToCol(int col) {
                        if (hud == null) return;
                        if (!hud.echoOn) hud.setEcho(true);
                        hud.echoPanel.goTo(col);
                    }
                    @Override public void open3D() { setView(true); }
                    @Override public void savePoint(String name, double lat, double lon, double depth) {
                        savePt(name, lat, lon, depth, false);
                    }   // guardar sin cerrar
                    @Override public void goPoint(String name, double lat, double lon) {
                        savePt(name, lat, lon, 0, true);
                    }   // destino -> a la app
                    @Override public void openWpCard(Pins.Wp w, float tx, float ty) {
                        openCard2D(w, tx, ty);
                    }
                    @Override public WpDialog dialog() { return wpd; }
                }, getSharedPreferences("visor3d", MODE_PRIVATE));
                // Index 1 places the map right above the first child of root.
                root.addView(map2d, 1,
                        new FrameLayout.LayoutParams(-1, -1));
                map2d.hideOwnButtons();               // ocultar los botones propios del mapa
                map2d.trackOn = prefs != null && prefs.getBoolean("track2d", false);
                if (wpd == null) { wpd = new WpDialog(this); root.addView(wpd, new FrameLayout.LayoutParams(-1,-1)); }
                try { map2d.onStart(); map2d.onResume(); } catch (Throwable ig) {}  // ciclo de vida del mapa
                String pp = prefs != null ? prefs.getString("pal", "sepia_new") : "sepia_new";
                if (Arrays.asList(BathyOverlay.KEYS).contains(pp)) map2d.palKey = pp;
                if (prefs != null) {
                    map2d.isoLinesOff = !prefs.getBoolean("lines2d", true);     // líneas de NUESTROS ajustes
                    map2d.step = prefs.getFloat("step", 0.5f);
                }
                if (prefs != null) {
                    // The 2D brightness is kept on the panel's scale and divided by 2.25. The
                    // default 2.0 becomes 0.889.
                    map2d.bathyBright = prefs.getFloat("bright2d", 2.0f) / 2.25f;   // 2D = x2,25
                    map2d.satBright = prefs.getFloat("mapBright2d", 1.0f);
                    hud.panel.setValue("bright", prefs.getFloat("bright2d", 2.0f));
                    hud.panel.setValue("mapBright", map2d.satBright);
                    hud.panel.setValue("step", prefs.getFloat("step", 0.5f));
                    hud.panel.setValue("track", map2d.trackOn ? 1 : 0);
                }
                map2d.sceneReady();
            }
            map2d.setVisibility(View.VISIBLE);
            map2d.showMap(true);
            // GL renders on demand while the map covers it.
            gl.setRenderMode(android.opengl.GLSurfaceView.RENDERMODE_WHEN_DIRTY); // parar el GL
            hud.hideBadge = true;
            if (satAttr != null) satAttr.setVisibility(View.GONE);
            // The ride is stopped while the map is shown.
            if (riding) ride(false);
            if (lastCol >= 0) map2d.placeBoat(lastCol);   // poner ya el marcador en la columna actual
            mapShown = true;
        } else {
            if (map2d != null) map2d.setVisibility(View.GONE);
            gl.setRenderMode(android.opengl.GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            hud.hideBadge = false;
            if (satAttr != null) satAttr.setVisibility(built.satOn ? View.VISIBLE : View.GONE);
            placeBoat(lastCol);
            mapShown = false;
        }
        hud.panel.setValue("view", on ? 0 : 1);
        // The line toggle reflects the 2D or the 3D preference, depending on the view.
        if (prefs != null)
            hud.panel.setValue("lines", (on ? prefs.getBoolean("lines2d", true)
                    : prefs.getBoolean("lines", false)) ? 1 : 0);
        hud.bar.invalidate();
        // Z-order: the HUD sits above the map, an open dialog above the HUD, and loading on top.
        hud.bringToFront();
        if (wpd != null && wpd.isOpen()) wpd.bringToFront();
        if (loading != null && loading.getVisibility() == View.VISIBLE) loading.bringToFront();
    }

    /** Cambio de paleta en el visor 2D. */
    private void palette2D(int code) {
        // Out-of-range codes are ignored.
        if (SceneBuilder.palIds == null || code < 0 || code >= SceneBuilder.palIds.length) return;
        String key = SceneBuilder.palIds[code];
        if (prefs != null) prefs.edit().putString("pal", key).apply();
        hud.setLegendLut(SceneBuilder.palLuts[code]);
        hud.bar.invalidate();
        // Only keys that BathyOverlay knows reach the map. The legend changes regardless.
        if (map2d != null && Arrays.asList(BathyOverlay.KEYS).contains(key))
            map2d.setPal(key);
    }

    private void set3D(boolean on3d) {
        // This only applies to the separate 2D viewer.
        if (!mode2d || built == null) return;
        if (on3d) { if (built.only2d) { start3D(); return; } boolean lite = built.lite; }
        in3D = on3d;
        if (card != null && card.isOpen()) card.close();   // al cambiar de visor se cierra la tarjeta
        if (objCard != null) objCard.hide();
        if (on3d) {
            if (hud != null && prefs != null) {                     // brillo de ESTA vista
                hud.panel.setValue("bright", prefs.getFloat("bright", 1.0f));
                hud.panel.setValue("mapBright", prefs.getFloat("mapBright", 1.0f));
            }
            wpd.close();                                // al cambiar de visor se cierra la ficha
            map2d.setVisibility(View.GONE); map2d.showMap(false);
            // The scene is sent to the renderer only on the first entry into 3D.
            if (!uploaded3D) { uploaded3D = true; System.gc(); rnd.setScene(built); }  // primera vez al 3D
            gl.setRenderMode(android.opengl.GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            hud.panel.setValue("view", 1);     // el panel sabe que está en 3D
            // botón "2D" arriba a la izquierda para volver al reproductor
            if (btn2D == null) {
                btn2D = new RoundBtn(this, "2D", false);
                FrameLayout.LayoutParams lb = new FrameLayout.LayoutParams(
                        Math.round(40 * hud.u), Math.round(40 * hud.u), Gravity.START | Gravity.TOP);
                lb.leftMargin = Math.round(16 * hud.u); lb.topMargin = Math.round(16 * hud.u);
                btn2D.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(android.view.View v) { set3D(false); }
                });
                root.addView(btn2D, lb);
            }
            relayout2D();
            placeBoat(lastCol);
            // Al entrar al 3D, volver a colocar los pins.
            ui.postDelayed(new Runnable() { public void run() {
                if (closed || !in3D) return; pushPins();
            }}, 400);
            android.util.Log.i("Native3D", "reproductor -> 3D (a la derecha)");
        } else {
            if (riding) ride(false);                    // parar el paseo antes de cambiar de vista
            hud.setVisibility(View.GONE);
            if (btn2D != null) btn2D.setVisibility(View.GONE);
            if (satAttr != null) satAttr.setVisibility(View.GONE);
            // GL parado y reducido a 1×1; el mapa queda visible debajo del reproductor.
            gl.setRenderMode(android.opengl.GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            // A 1×1 size keeps the GL view attached while stopped.
            gl.setLayoutParams(new FrameLayout.LayoutParams(1, 1, Gravity.START | Gravity.TOP));
            map2d.showMap(true);
            wake.setVisibility(View.VISIBLE);
            relayout2D();   // reproductor apilado ENCIMA del mapa
            wake.bringToFront();
            rev.goTo(lastCol);                             // el reverb arranca donde estaba
            map2d.placeBoat(lastCol);
            if (loading != null) loading.bringToFront();   // cargando siempre encima del mapa
            android.util.Log.i("Native3D", "3D -> reproductor");
        }
    }

    /** Mueve el ecograma a una columna: el reverb (si está en uso) y, si no, el
     *  panel de eco del hud. */
    private void echoGo(int col) {
        if (col < 0) return;
        if (hud == null) return;
        // In split mode the reels follow. rev0 is moved only when visible.
        if (mode2d && rev != null) {                   // 2D split: mueve el reel movible
            rev.goTo(col);
            if (rev1 != null) rev1.goTo(col);          // la misma columna en los dos
            if (rev0 != null && rev0.getVisibility() == View.VISIBLE) rev0.goTo(col);
            return;
        }
        if (!hud.echoOn) hud.setEcho(true);
        hud.echoPanel.goTo(col);
    }

}
