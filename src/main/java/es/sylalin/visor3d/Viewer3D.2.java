package es.sylalin.visor3d;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;
import android.widget.TextView;

import es.sylalin.viewer3d.SatZone;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class Viewer3D extends ContextWrapper {

    /* ===== estado ===== */
    private String klfPath;
    Renderer3D rnd;
    private HqSpill spill;
    private UiOverlay hud;
    private SharedPreferences prefs;
    /**
     * Main-thread handler. Worker and GL threads post UI work through it, and satellite replies
     * arrive on it.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    volatile SceneData built;           // escena construida
    private volatile float isoStep = -1;  // paso de las isobatas dibujadas (-1: ninguna)
    private volatile boolean isoBusy, recoloring, satDone, satFromScene, riding;
    volatile boolean closed;
    private boolean echoWasOn;
    private volatile boolean echoOn;
    private boolean appFollow;
    private boolean boatThInit;         // el rumbo suavizado ya tiene valor inicial
    private double boatTh;
    private volatile String satFile;
    private volatile double[] satBounds;
    private double[] satAsk;            // zona pedida: lat, lon y lado en metros
    private boolean mode2d; private Replay2D map2d; private boolean mapShown;
    private ReplayEchoView rev; private ReplayEchoView rev0, rev1;
    private boolean half;
    private WpCard card;
    private ObjCard objCard;
    private GLSurfaceView gl;
    private int lastCol;
    private TextView satAttr;
    private Intent intent;

    /** Repinta con otra paleta, sin rehacer la geometría. */
    private void recolor(final int i) {
        final SceneData s = rnd.scene();
        // The recoloring flag allows only one repaint thread at a time.
        if (s == null || s.hq == null || recoloring) return;
        if (spill != null) {                       // comprobación barata previa
            // Forces a collection first, so the free-heap figure does not count garbage. With less
            // than 70 MB free, the palette change is skipped before any state changes.
            final Runtime rt = Runtime.getRuntime(); rt.gc();
            long land = (rt.maxMemory() >> 20) - usedMb();
            if (land < 70) {
                Log.w("Native3D", "repintar: memoria Java libre " + land + " MB (< 70), no se repinta");
                return;
            }
        }
        recoloring = true;
        prefs.edit().putString("pal", SceneBuilder.palIds[i]).apply();
        hud.setLegendLut(SceneBuilder.palLuts[i]);
        hud.bar.invalidate();
        new Thread(new Runnable() { public void run() {
            try {
                Textures.Options o = new Textures.Options();
                o.preset = s.preset; o.sonarOn = true; o.exag = 2.3;
                boolean dbg = false;
                HqSpill spill = Viewer3D.this.spill;
                if (spill != null) {
                    // si faltan sombreado o normales también se cargan nrm y ao: release doble
                    spill.acquire("base", "weed", "shade", "normalKeep");
                    if (s.hq.shade == null || s.normalKeep == null) {
                        spill.acquire("nrm", "ao");
                        dbg = true;
                    }
                }
                try {
                    Textures T = Textures.compose(s.hq, SceneBuilder.palLuts[i], o, s.normalKeep);
                    rnd.setAlbedo(T.albedo);
                } finally {
                    if (spill != null) { spill.release(); if (dbg) spill.release(); }
                }
            } catch (Throwable th) { Log.w("Native3D", "repintar: " + th); }
            // Cleared even after a failure, because the Throwable is caught above. Otherwise
            // recoloring would stay blocked for good.
            recoloring = false;
        } }, "native3d-recolor").start();
    }

    /** Rehace las isobatas con el paso del control "step". Si el paso cambió
     *  mientras se calculaban, se vuelven a lanzar. */
    private void buildIso() {
        final SceneData s = built;
        // isoBusy allows only one isobath thread at a time.
        if (s == null || s.hq == null || isoBusy) return;
        final float step = prefs.getFloat("step", 0.5f);
        isoBusy = true;
        new Thread(new Runnable() { public void run() {
            try {
                long t = System.currentTimeMillis();
                HqSpill spill = Viewer3D.this.spill;
                if (spill != null) spill.acquire("base");
                Isobaths iso;
                try {
                    iso = Isobaths.build(s.hq, s.TW, s.TH, step, 0.44);
                } finally { if (spill != null) spill.release(); }
                rnd.setIso(IsoLayer.render(iso));
                // Set only after a successful build. After a failure, the step check below still
                // differs and the build is retried while lines are on.
                isoStep = step;
                Log.i("Native3D", "isobatas cada " + step + " m: " + iso.polys.size() + " curvas, "
                        + iso.labels.size() + " etiquetas · " + (System.currentTimeMillis() - t) + " ms");
            } catch (Throwable th) { Log.w("Native3D", "isobatas: " + th); }
            isoBusy = false;
            // The step may have changed while this thread was running, because buildIso returned
            // early on isoBusy. The rebuild is posted to the UI thread so it reads the current
            // preference.
            if (isoStep != prefs.getFloat("step", 0.5f) && rnd.linesOn)
                ui.post(new Runnable() { public void run() { buildIso(); } });
        } }, "native3d-iso").start();
    }

    /** Entra/sale del modo a bordo: la cámara sigue al barco y el eco se reproduce. */
    private void ride(boolean on) {
        SceneData s = built;
        // Ride mode needs a built scene with echo data. Repeated calls with the same state do
        // nothing.
        if (s == null || s.echo == null || on == riding) return;
        riding = on;
        if (on) {
            if (objCard != null) objCard.hide();
            if (card != null && card.isOpen()) card.close();
            // Remembers the echo state so leaving ride mode restores it.
            echoWasOn = hud.echoOn;
            if (!hud.echoOn) hud.setEcho(true);
            // Positions the boat before follow starts, so the camera has a valid target on the
            // first frame.
            placeBoat(lastCol);                 // fija pos/dir ya
            rnd.setFollow(true);
            hud.hideBadge = true;
            hud.bar.invalidate();
            if (satAttr != null) satAttr.setVisibility(android.view.View.GONE);
            if (mode2d && rev != null) rev.play(true);
            else { hud.echoPanel.boatMark = true; hud.echoPanel.play(true); }   // eco animado
        } else {
            if (mode2d && rev != null) rev.play(false);
            hud.echoPanel.play(false);
            hud.echoPanel.speed = 1;
            hud.echoPanel.boatMark = false;
            rnd.setFollow(false);
            hud.hideBadge = false;
            hud.bar.invalidate();
            if (satAttr != null) satAttr.setVisibility(s.satOn ? android.view.View.VISIBLE : android.view.View.GONE);
            final SceneData sc = rnd.scene();
            // Redraws on the GL thread so the camera leaves the boat at once.
            if (sc != null) gl.queueEvent(new Runnable() { public void run() { rnd.frame(sc); } });
            if (!echoWasOn) hud.setEcho(false);
            placeBoat(lastCol);
        }
    }

    /** Ajusta la velocidad de reproducción del eco al avance medio por ping
     *  (ventana de ±60 pings). */
    private void rideSpeed(int col) {
        SceneData s = built; if (s == null || s.pingX == null) return;
        int n = s.pingX.length, a = Math.max(0, col - 60), b = Math.min(n - 1, col + 60);
        float px = Float.NaN, py = Float.NaN; double dist = 0;
        // Only every fourth ping in the window is sampled, and pings without a position are
        // skipped. The total is still divided by the full ping span b − a.
        for (int i = a; i <= b; i += 4) {
            float gx = s.pingX[i], gy = s.pingY[i]; if (Float.isNaN(gx)) continue;
            if (!Float.isNaN(px)) dist += Math.hypot(gx - px, gy - py);
            px = gx; py = gy;
        }
        double mPerPing = dist / Math.max(1, (b - a));
        // The playback rate aims at 1.6 m of travel per 60 pings. At 0.02 m per ping the rate is
        // 1.6 / 1.2 ≈ 1.33. A nearly stationary track (≤ 1e-4 m per ping) gets 4.
        double drift = mPerPing > 1e-4 ? 1.6 / (mPerPing * 60.0) : 4.0;
        // The rate is kept between 0.3 and 8.
        hud.echoPanel.speed = Math.max(0.3, Math.min(8.0, drift));
    }

    /** Aplica un ajuste en vivo y lo guarda en las preferencias. */
    private void setting(String key, float v) {
        if (key.equals("view")) { setView(v != 0); return; }
        if (key.equals("track")) {
            if (prefs != null) prefs.edit().putBoolean("track", v != 0).apply();
            if (rnd != null && rnd.scene() != null) { rnd.trackOn = v != 0; placeBoat(lastCol); }
            return;
        }
        // While the 2D map is shown, the brightness values are stored under separate "…2d" keys
        // and never reach the 3D scene.
        if (mapShown && map2d != null
                && (key.equals("mapBright") || key.equals("bright"))) {
            if (prefs != null) prefs.edit().putFloat(key + "2d", v).apply();
            if (key.equals("mapBright")) map2d.setSatBright(v);
            else map2d.setBathyBright(v / 2.25f);
            return;
        }
        if (key.equals("suav") || key.equals("mapBright") || key.equals("bright")) {
            if (prefs != null) (key.equals("suav") ? prefs.edit().putInt("isoSuav", Math.round(v))
                    : prefs.edit().putFloat(key, v)).apply();
            if (map2d != null) {
                if (key.equals("suav")) map2d.setSuav(Math.round(v));
                else if (key.equals("mapBright")) map2d.setSatBright(v);
                else map2d.setBathyBright(v / 2.25f);
            }
            // "mapBright" and "bright" fall through to also update the 3D scene. "suav" does not.
            if (key.equals("suav")) return;
        }
        if (mapShown && map2d != null && (key.equals("lines") || key.equals("step"))) {   // isobatas 2D
            if (prefs != null) (key.equals("lines") ? prefs.edit().putBoolean("lines2d", v != 0)
                    : prefs.edit().putFloat("step", v)).apply();
            map2d.setIso(prefs == null || prefs.getBoolean("lines2d", true),
                    prefs != null ? prefs.getFloat("step", 0.5f) : 0.5f);
            // "step" falls through so the 3D isobaths follow the same step.
            if (key.equals("lines")) return;
        }
        final SceneData s = rnd.scene();
        if (s == null) return;
        SharedPreferences.Editor e = prefs.edit();
        if (key.equals("exag")) { s.exag = v; e.putFloat("exag", v); }
        else if (key.equals("bright")) { s.bright = v; e.putFloat("bright", v); }
        else if (key.equals("mapBright")) { s.mapBright = v; e.putFloat("mapBright", v); }
        else if (key.equals("sat")) { s.satOn = v != 0; e.putBoolean("sat", s.satOn);
            if (satAttr != null) satAttr.setVisibility(s.satOn ? android.view.View.VISIBLE : android.view.View.GONE); }   // crédito de la imagen
        else if (key.equals("flora")) { s.floraOn = v != 0; e.putBoolean("flora", s.floraOn); }
        else if (key.equals("lines")) { rnd.linesOn = v != 0; e.putBoolean("lines", v != 0);
            if (v != 0 && isoStep != prefs.getFloat("step", 0.5f)) buildIso(); }
        else if (key.equals("step")) { e.putFloat("step", v); e.apply();
            if (rnd.linesOn) buildIso(); else isoStep = -1; }
        else if (key.equals("water")) ride(v != 0);
        else if (key.equals("track")) { rnd.trackOn = v != 0; e.putBoolean("track", v != 0); placeBoat(lastCol); }
        e.apply();
    }

    /* ===== posición y rumbo del barco ===== */
    private void placeBoat(int col) { placeBoatF(col); }

    /** Coloca el barco en la posición interpolada del ping col, orientado según
     *  el desplazamiento en ±30 pings. */
    private void placeBoatF(float col) {
        SceneData s = rnd != null ? rnd.scene() : null;
        if (s == null || s.pingX == null || s.boat == null) return;
        int n = s.pingX.length - 1;
        float cf = Math.max(0, Math.min(n, col));
        // The position is linearly interpolated between the pings on either side of a fractional
        // col. The heading uses the nearest whole ping.
        int c0 = (int) Math.floor(cf), c1 = Math.min(n, c0 + 1), colI = Math.round(cf);
        float t = cf - c0;
        float px = s.pingX[c0], py = s.pingY[c0], px1 = s.pingX[c1], py1 = s.pingY[c1];
        if (!Float.isNaN(px) && !Float.isNaN(py)) {
            if (!Float.isNaN(px1) && !Float.isNaN(py1)) { px += (px1 - px) * t; py += (py1 - py) * t; }
        } else { px = px1; py = py1; }
        if (Float.isNaN(px) || Float.isNaN(py)) {
            // sin posición válida: si la app sigue al barco, se deja donde estaba
            if (!appFollow) rnd.setBoat(new float[16], new float[16], false);
            return;
        }
        // Positions are relative to the scene centre. North (pingY) maps to −z.
        float bx = (px - s.cx), bz = (s.cz - py);
        int a = Math.max(0, colI - 30), b = Math.min(n, colI + 30);
        float dx = s.pingX[b] - s.pingX[a], dy = s.pingY[b] - s.pingY[a];   // desplazamiento del tramo
        double yaw;
        // Heading comes from the displacement between pings a and b, which gives 0 for travel
        // along +Y. If the span has no movement or no position, a following app keeps the last
        // smoothed heading.
        if (!Float.isNaN(dx) && (dx != 0 || dy != 0)) yaw = -Math.atan2(dx, dy);
        else yaw = appFollow ? boatTh : 0.0;
        if (appFollow) {            // rumbo suavizado
            // Wraps the heading difference into [-π, π] so smoothing turns the short way. Each
            // call moves 25% toward the target: from boatTh 0 toward yaw π/2 gives π/8.
            double dth = Math.atan2(Math.sin(yaw - boatTh), Math.cos(yaw - boatTh));
            if (boatThInit) boatTh += dth * 0.25; else boatTh = yaw;
            boatThInit = true; yaw = boatTh;
        }
        float[] barco = M3.axisAngle(0f, 1f, 0f, yaw);
        if (!Float.isNaN(dx) && (dx != 0 || dy != 0)) rnd.setDir(dx, -dy);
        // The boat floats at most half the border depth or 90% of the shallowest depth below zero,
        // so it never reaches the shallowest bottom.
        float lift = -Math.min(s.borderD * 0.50f, s.minD * 0.90f);
        float gz0 = Objects3D.sampleDepth(s, bx, bz);
        float waterZ = Float.isNaN(gz0) ? s.minD : gz0;
        float h = Math.max(0.01f, waterZ + lift);
        float[] M = new float[16];
        // The boat is h tall and tan(30°)·h wide, with a floor of 0.05: with h = 2, the width is
        // about 1.155.
        M3.compose(M, 0, bx, lift, bz, barco, Math.max(0.05f, (float) Math.tan(Math.toRadians(30.0)) * h), h, 1f);
        rnd.setBoatAt(bx, lift, bz, barco, M, echoOn || rnd.trackOn || riding || mode2d || appFollow);
    }

    /** Lleva el eco de la app al ping col. */
    private void seekApp(int col){
        if (col < 0 || hud == null) return;
        echoGo(col);
    }

    /** Pide la imagen de satélite de la zona del registro. */
    private void requestSatellite() {
        // La zona sale del registro .gps; si no lo hay, se toma de la escena.
        double[] cov = SatZone.of(klfPath + ".gps");
        if (cov == null) { satFromScene = true; return; }
        requestSatelliteAt(cov);
    }

    /** Consulta la caché; si no hay imagen de la zona, la pide a SatActivity. */
    private void requestSatelliteAt(double[] cov) {
        satAsk = cov;
        // Locale.US keeps a decimal point in the key on any device locale, so the same zone always
        // maps to the same cache file.
        String key = String.format(Locale.US, "nat_%.5f_%.5f_%.0f", cov[0], cov[1], cov[2]);
        try {    // caché: si ya hay imagen de esta zona, se usa
            File o = new File(satDir(), "sat_" + Math.abs(key.hashCode()) + "_hd.jpg");
            // Files of 20000 bytes or less are not taken as cached images.
            if (o.isFile() && o.length() > 20000) {
                // Converts half the side to degrees at 111320 m per degree of latitude. Longitude
                // degrees shrink by cos(lat). With a 2000 m side at 40° latitude, this gives about
                // ±0.00898° lat and ±0.01173° lon.
                double dLat0 = (cov[2] / 2.0) / 111320.0;
                double dLon0 = (cov[2] / 2.0) / (Math.cos(Math.toRadians(cov[0])) * 111320.0);
                Intent hit = new Intent();
                hit.putExtra("ok", true); hit.putExtra("file", o.getName());
                hit.putExtra("s", cov[0] - dLat0); hit.putExtra("w", cov[1] - dLon0);
                hit.putExtra("n", cov[0] + dLat0); hit.putExtra("e", cov[1] + dLon0);
                Log.i("Native3D", "satelite de la cache (zona ya vista): " + o.getName());
                // Touching the file restarts its 20-day age, so zones in use are not purged.
                o.setLastModified(System.currentTimeMillis());
                satResult(hit);
                return;
            }
            // Old images are purged only on a cache miss.
            cleanSatCache();
        } catch (Throwable t) { Log.w("Native3D", "satelite cache: " + t); }
        try {
            Intent i = new Intent();
            i.setClassName(getPackageName(), "es.sylalin.viewer3d.SatActivity");
            i.putExtra("lat", cov[0]); i.putExtra("lon", cov[1]);
            i.putExtra("cover", cov[2]);
            i.putExtra("key", key);
            i.putExtra("half", half);
            i.putExtra("rr", new SatReply(ui, this));
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(i);
        } catch (Throwable t) {
            // Marks the satellite step as finished without an image, so maybeShow does not wait
            // for a reply that will never come.
            Log.w("Native3D", "satelite: " + t); satDone = true;   // sin imagen de satélite
        }
    }

    /** Borra las imágenes sat_*.jpg de más de 20 días. */
    private void cleanSatCache() {
        try {
            File[] fs = satDir().listFiles();
            // 20 days × 86400000 ms = 1728000000 ms.
            long limit = System.currentTimeMillis() - 20L * 86400000L;
            if (fs != null) for (File f : fs)
                if (f.getName().startsWith("sat_") && f.getName().endsWith(".jpg")
                        && f.lastModified() < limit) f.delete();
        } catch (Throwable ignored) {}
    }

    /** Entrega al visor la respuesta de SatActivity. */
    private final static class SatReply extends ResultReceiver {
        /**
         * A weak reference, so a pending reply does not keep a closed viewer in memory.
         */
        private final WeakReference<Viewer3D> r;
        SatReply(Handler h, Viewer3D v) { super(h); r = new WeakReference<Viewer3D>(v); }
        @Override protected void onReceiveResult(int code, Bundle b) {
            Viewer3D v = r.get();
            if (v == null) return;
            Intent i = new Intent();
            // A null bundle gives an intent without "ok", which satResult treats as no image.
            if (b != null) i.putExtras(b);
            v.satResult(i);
        }
    }

    private void satResult(Intent result) {
        if (closed) return;                    // visor cerrado
        // Si la caja recibida no contiene el punto pedido, la imagen es de otra
        // grabación y se ignora.
        if (result != null && satAsk != null) {
            double rs = result.getDoubleExtra("s", 0), rw = result.getDoubleExtra("w", 0),
                   rn = result.getDoubleExtra("n", 0), re = result.getDoubleExtra("e", 0);
            // The containment test applies only to successful replies. Missing bounds read as 0.
            if (result.getBooleanExtra("ok", false)
                    && !(satAsk[0] >= rs && satAsk[0] <= rn && satAsk[1] >= rw && satAsk[1] <= re)) {
                Log.i("Native3D", "satelite de otra grabacion: se ignora");
                return;
            }
        }
        if (result != null && result.getBooleanExtra("ok", false)) {
            satFile = new File(satDir(), result.getStringExtra("file")).getAbsolutePath();
            satBounds = new double[]{result.getDoubleExtra("s", 0), result.getDoubleExtra("w", 0),
                    result.getDoubleExtra("n", 0), result.getDoubleExtra("e", 0)};
        }
        // Set on every non-ignored reply, successful or not, so the scene can be shown.
        satDone = true;
        maybeShow();
    }

    /* ===== toque ===== */
    /** Toque en la vista 3D: pin, objeto o punto del fondo junto al ping más cercano. */
    private void tapAt(final float sx, final float sy, final int vw, final int vh) {
        // Picking runs on the GL thread. UI changes are posted back to the main thread. The
        // priority is pin, then object, then terrain.
        gl.queueEvent(new Runnable() { public void run() {
            final int wi = rnd.pickPin(sx, sy, 52f * hud.u, vw, vh);
            if (wi >= 0) { ui.post(new Runnable() { public void run() { openCard(wi, sx, sy); } }); return; }
            final ObjCard.Obj ob = pickObject(sx, sy, vw, vh);
            if (ob != null) { ui.post(new Runnable() { public void run() { centerEcho(ob.col); showObj(ob, sx, sy); } }); return; }
            float[] w = rnd.pickTerrain(sx, sy, vw, vh);
            final SceneData s = rnd.scene();
            if (w == null || s == null || s.pingX == null) return;
            final float wx = w[0] + s.cx, wz = s.cz - w[1];
            int best = -1; float bd = Float.MAX_VALUE;
            for (int i = 0; i < s.pingX.length; i++) {
                float ddx = s.pingX[i] - wx, ddz = s.pingY[i] - wz, d = ddx * ddx + ddz * ddz;
                if (d < bd) { bd = d; best = i; }
            }
            // 225 is 15² because bd holds squared distance.
            final int col = (best < 0 || bd > 225f) ? -1 : best;   // > 15 m: fuera del registro
            final ObjCard.Obj bo = bottomObj(s, w[0], w[1], col);
            ui.post(new Runnable() { public void run() { centerEcho(col); if (bo != null) showObj(bo, sx, sy); } });
        } });
    }

    /** Lleva la vista de eco al ping col. */
    private void centerEcho(int col) {
        // In half mode without the 2D view, the tap moves the app's own echo instead of the local
        // panels.
        if (col >= 0 && half && !mode2d) { seekApp(col); return; }
        if (col >= 0 && mode2d && rev != null) {
            rev.goTo(col);
            if (rev1 != null) rev1.goTo(col);
            if (rev0 != null && rev0.getVisibility() == android.view.View.VISIBLE) rev0.goTo(col);
            lastCol = col; placeBoat(col); if (map2d != null) map2d.placeBoat(col);
            try { gl.requestRender(); } catch (Throwable t) {}
            return;
        }
        if (col >= 0 && hud.echoOn) hud.echoPanel.goTo(col);
    }

}
