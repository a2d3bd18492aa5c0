package es.sylalin.visor3d;

import android.app.ActivityManager;
import android.content.ContextWrapper;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/** Visor 3D del fondo: pines de puntos, fichas de puntos y de objetos, avisos. */
public class Viewer3D extends ContextWrapper {
    volatile SceneData built;
    final Handler ui = new Handler(Looper.getMainLooper());
    final Host host;
    private FrameLayout root, outer;
    private GLSurfaceView gl;
    Renderer3D rnd;
    private UiOverlay hud;

    private boolean half;

    private boolean mode2d;

    private Replay2D map2d;

    private boolean in3D;

    private volatile boolean calcOverlay;

    private WpCard card;
    private WpDialog wpd;
    private EchoSettingsPanel esp;
    private Pins.Wp wpSel;

    private final java.util.ArrayList<Pins.Wp> wps = new java.util.ArrayList<>();

    /** puntos guardados en esta sesión que el fichero aún no confirma */
    private final java.util.ArrayList<Pins.Wp> prov = new java.util.ArrayList<>();

    private final java.util.ArrayList<Pins.Wp> shown = new java.util.ArrayList<>();

    /** puntos borrados en esta sesión: se filtran de lo que lea el fichero */
    private final java.util.ArrayList<double[]> deleted = new java.util.ArrayList<>();

    private ObjCard objCard;

    private boolean lpArmed;
    private float lpX, lpY;
    private int lpW, lpH;

    private final Runnable longPress = new Runnable() { @Override public void run() {
        lpArmed = false;
        saveAtScreen(lpX, lpY, lpW, lpH);
    }};

    /** objetos detectados (peces, árboles, algas, piedras) como fichas */
    private ArrayList<ObjCard.Obj> objList() {
        ArrayList<ObjCard.Obj> out = new ArrayList<>();
        SceneData s = built;
        if (s == null || s.tg == null || !s.floraOn) return out;
        Targets.Result tg = s.tg;
        if (tg.fish != null) {
            for (Targets.Fish f : tg.fish) {
                ObjCard.Obj o = new ObjCard.Obj();
                o.k = "fish"; o.x = (float) f.x; o.y = (float) f.y; o.depth = (float) f.depth;
                o.col = (int) Math.round((f.first + f.lastI) / 2.0);
                o.flt = true; o.color = 0xFFFFC34D;
                out.add(o);
            }
        }
        if (tg.struct != null && tg.struct.trees != null) {
            for (Targets.Tree t : tg.struct.trees) {
                ObjCard.Obj o = new ObjCard.Obj();
                o.k = "tree"; o.x = (float) t.x; o.y = (float) t.y; o.depth = (float) t.depth;
                o.h = (float) t.h; o.w = (float) t.w;
                o.col = (int) Math.round((t.i0 + t.i1) / 2.0);
                o.color = 0xFFA06B3C;
                out.add(o);
            }
        }
        if (tg.struct != null && tg.struct.weed != null) {
            for (Targets.Weed w : tg.struct.weed) {
                ObjCard.Obj o = new ObjCard.Obj();
                o.k = "weed"; o.x = (float) w.x; o.y = (float) w.y; o.depth = (float) w.depth;
                o.h = (float) w.h; o.col = w.i; o.color = 0xFF7FAE4A;
                out.add(o);
            }
        }
        if (tg.struct != null && tg.struct.rocky != null) {
            for (Targets.Rocky r : tg.struct.rocky) {
                ObjCard.Obj o = new ObjCard.Obj();
                o.k = "rocky"; o.x = (float) r.x; o.y = (float) r.y; o.depth = (float) r.depth;
                o.col = r.i; o.color = 0xFF6F747C;
                out.add(o);
            }
        }
        if (tg.rocks != null) {
            for (Targets.Rock r : tg.rocks) {
                ObjCard.Obj o = new ObjCard.Obj();
                o.k = "rock"; o.x = (float) r.x; o.y = (float) r.y; o.depth = (float) r.depth;
                o.h = (float) r.h; o.w = (float) r.w;
                o.col = r.i; o.color = 0xFFC7C7CF;
                out.add(o);
            }
        }
        return out;
    }

    /** ficha del tipo de fondo (roca, fango, grava o arena) en (wx, wz) */
    private ObjCard.Obj bottomObj(SceneData s, float wx, float wz, int col) {
        if (s.lite) return null;
        HQ.Result hq = s.hq;
        if (hq == null || hq.hard == null || hq.rough == null) return null;
        // Turns view coordinates back into grid cells by undoing wx = x - cx and wz = cz - y. For
        // example, cx = 100, wx = -40 and c = 2 give gx = 30.
        int gx = Math.round((s.cx + wx) / (float) hq.c);
        int gz = Math.round((s.cz - wz) / (float) hq.c);
        if (gx < 0 || gz < 0 || gx >= hq.W || gz >= hq.H) return null;
        // Cells are stored row by row, W cells per row.
        int k = gz * hq.W + gx;
        // A zero mask cell yields no card, even when hard and rough have values there.
        if (hq.mask != null && hq.mask[k] == 0) return null;
        double hard = hq.hard[k], rough = hq.rough[k];
        double rock = hq.rock != null ? hq.rock[k] : 0.0;
        ObjCard.Obj o = new ObjCard.Obj();
        o.k = "bottom";
        // The order decides ties: rock wins, then mud, then gravel, and sand is the fallback. Mud
        // needs hard <= 0.3; for example, hard = 0.2 gives 0.5. Gravel with hard = 0.75 and rough
        // = 0.5 scores 1 * 0.57 = 0.57.
        if (rock > 0.5) {
            o.title = ObjCard.T2.rock; o.color = 0xFF6F747C;
        } else if (clamp01((0.4 - hard) / 0.4) >= 0.25) {
            o.title = ObjCard.T2.mud; o.color = 0xFF8A6A45;
        } else if (clamp01((hard - 0.45) / 0.3) * clamp01((rough - 0.3) / 0.35) >= 0.25) {
            o.title = ObjCard.T2.gravel; o.color = 0xFFB9BEC4;
        } else {
            o.title = ObjCard.T2.sand; o.color = 0xFFE3CF9A;
        }
        o.title = ObjCard.T2.bottom + ": " + o.title;
        float d = Objects3D.sampleDepth(s, wx, wz);
        o.depth = Float.isNaN(d) ? 0f : d;
        o.col = col;
        return o;
    }

    /** objeto más cercano al toque en pantalla (radio de 18 u), o null */
    private ObjCard.Obj pickObject(float sx, float sy, int vw, int vh) {
        SceneData s = rnd.scene();
        ObjCard.Obj best = null;
        if (s == null) return null;
        // The radius is kept squared so the loop needs no square root. With u = 2 the radius is 36
        // px and bd = 1296.
        float bd = hud.u * 18f * (hud.u * 18f);
        for (ObjCard.Obj o : objList()) {
            float wx = o.x - s.cx, wz = s.cz - o.y;
            float d = o.depth;
            // Only floating objects (fish) keep their own depth. Everything else sits on the
            // sampled mesh where there is one.
            if (!o.flt) {
                float g = Objects3D.sampleDepth(s, wx, wz);
                if (!Float.isNaN(g)) d = g;
            }
            // Aims at 40% of the object's height rather than its base. The y axis points up, so
            // depth goes in negated.
            float lift = o.h > 0f ? 0.4f * o.h : 0f;
            float[] p = rnd.project(wx, lift + -d, wz, vw, vh);
            // A null projection, which can happen when the point cannot be drawn on screen, is
            // never picked.
            if (p == null) continue;
            float dx = p[0] - sx, dy = p[1] - sy, q = dx * dx + dy * dy;
            if (q < bd) { best = o; bd = q; }
        }
        return best;
    }

    private void showObj(final ObjCard.Obj o, float sx, float sy) {
        if (objCard == null) {
            objCard = new ObjCard(this, hud.u);
            root.addView(objCard, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        Log.i("Native3D", "TOQUE objeto " + o.k + (o.title != null ? " (" + o.title + ")" : "")
                + " columna " + o.col + " prof " + o.depth + " alto " + o.h + " ancho " + o.w
                + " x " + o.x + " y " + o.y);
        // Touch x is relative to the GL view, while the card lives in root, so the view's left
        // offset is added.
        objCard.show(o, sx + gl.getLeft(), sy, root.getWidth(), root.getHeight(), new Runnable() {
            @Override public void run() {
                if (half && !mode2d) seekApp(o.col); else echoGo(o.col);
            }
        });
    }

    private void startLongPress(float x, float y, int w, int h) {
        cancelLongPress();
        // No long press without a built scene, or in read-only mode.
        if (built == null || WpCard.READ_ONLY) return;
        lpX = x; lpY = y; lpW = w; lpH = h; lpArmed = true;
        // 650 ms hold; any cancelLongPress before then drops it.
        ui.postDelayed(longPress, 650);
    }
    private void cancelLongPress() { if (lpArmed) { ui.removeCallbacks(longPress); lpArmed = false; } }

    private void saveAtCol(int col) {
        SceneData s = built;
        if (WpCard.READ_ONLY || s == null || s.pingX == null || s.world == null
                || col < 0 || col >= s.pingX.length) return;
        float lx = s.pingX[col], lz = s.pingY[col];
        if (Float.isNaN(lx) || Float.isNaN(lz)) return;
        float wx = lx - s.cx, wz = s.cz - lz;
        double[] ll = s.world.latLon(wx, wz);
        // calado de la columna
        double d = (s.echo != null && s.echo.depthForCol != null
                        && col < s.echo.depthForCol.length)
                ? s.echo.depthForCol[col] : Double.NaN;
        String name = Pins.pointName();
        Pins.savePoint(ll[0], ll[1], name, d);
        Pins.Wp add = new Pins.Wp(); add.lat = ll[0]; add.lon = ll[1]; add.name = name;
        // A NaN depth is stored as 0. pushPins only trusts d > 0, so such a pin falls back to the
        // mesh depth.
        add.mine = true; add.d = Double.isNaN(d) ? 0f : (float) d;
        prov.add(add); pushPins();
        placeBoat(col); addTo2D(add);
        // substring(3) throws if the name is shorter than three characters.
        notice(Pins.T.saved + " · " + name.substring(3)
                + (Double.isNaN(d) ? "" : String.format(Locale.US, " · %.1f m", d)));
        // Vibration is optional; any failure is ignored.
        try { ((android.os.Vibrator) getSystemService(VIBRATOR_SERVICE))
                .vibrate(30); } catch (Throwable ig) {}
    }

    /** copia el punto guardado a la vista 2D si aún no lo tiene */
    private void addTo2D(Pins.Wp w) {
        if (map2d == null) return;
        Pins.Wp c = new Pins.Wp();
        c.lat = w.lat; c.lon = w.lon; c.name = w.name; c.mine = true; c.d = w.d;
        // Uses the same tolerance match as the deletion filter, so a point already in the 2D list
        // is not added twice.
        for (Pins.Wp p : map2d.prov) if (same(p.lat, c.lat) && same(p.lon, c.lon)) return;
        map2d.prov.add(c);
        map2d.refreshWps(true);
        syncEchoPins(true);
    }

    /** guarda el punto del fondo bajo (sx, sy): el pick corre en el hilo GL
     *  y el guardado vuelve al hilo de la interfaz. */
    private void saveAtScreen(final float sx, final float sy, final int sw, final int sh) {
        // The pick and the scene snapshot are both taken on the GL thread, so they belong to the
        // same frame. Views are only touched after posting back to the UI thread.
        gl.queueEvent(new Runnable() { @Override public void run() {
            final float[] p = rnd.pickTerrain(sx, sy, sw, sh);
            final SceneData scene = rnd.scene();
            ui.post(new Runnable() { @Override public void run() {
                // A miss or a missing scene only shows a hint; nothing is saved.
                if (p == null || scene == null || scene.world == null) {
                    notice(Pins.T.holdBottom); return;
                }
                World3D w = scene.world;
                double[] ll = w.latLon(p[0], p[1]);
                float d = Objects3D.sampleDepth(scene, p[0], p[1]);
                String name = Pins.pointName();
                Pins.savePoint(ll[0], ll[1], name, Float.isNaN(d) ? Double.NaN : d);
                // se muestra como pin propio al instante, antes de que lo traiga el fichero
                Pins.Wp prov = new Pins.Wp(); prov.lat = ll[0]; prov.lon = ll[1];
                prov.name = name; prov.mine = true; prov.d = Float.isNaN(d) ? 0f : d;
                // The local named prov shadows the field, hence the qualified name.
                Viewer3D.this.prov.add(prov);
                pushPins();
                addTo2D(prov);
                notice(Pins.T.saved + " · " + name.substring(3)
                        + (Float.isNaN(d) ? "" : String.format(Locale.US, " · %.1f m", d)));
                try { ((android.os.Vibrator) getSystemService(VIBRATOR_SERVICE))
                        .vibrate(30); } catch (Throwable ig) {}
            }});
        }});
    }

    /** Avisillo flotante que se desvanece. */
    private TextView notice;

    private void notice(String msg) {
        float u = hud.u;
        if (notice == null) {
            notice = new TextView(this);
            notice.setTextColor(0xFFFFFFFF);
            notice.setGravity(Gravity.CENTER);
            notice.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xF50A0E1A); bg.setCornerRadius(12 * u);
            bg.setStroke(Math.max(1, Math.round(u)), 0x24FFFFFF);
            notice.setBackground(bg);
            notice.setElevation(10 * u);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            lp.bottomMargin = Math.round(88 * u);
            outer.addView(notice, lp);
        }
        notice.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * u);
        notice.setPadding(Math.round(16 * u), Math.round(12 * u), Math.round(16 * u), Math.round(12 * u));
        // Leaves 16 u of margin on each side.
        notice.setMaxWidth(outer.getWidth() - Math.round(32 * u));
        notice.setText(msg); notice.setVisibility(View.VISIBLE);
        notice.bringToFront();
        // Restarts the 3.2 s timer, so each new notice stays for the full time.
        ui.removeCallbacks(hideNotice); ui.postDelayed(hideNotice, 3200);
    }

    private final Runnable hideNotice = new Runnable() { @Override public void run() {
        if (notice != null) notice.setVisibility(View.GONE);
    }};

    void closeToApp() { Log.i("Native3D", "X: se cierra el visor"); finish(); }

    /** pid del proceso de la app con el mismo paquete, o 0 */
    private int appPid() {
        try {
            for (ActivityManager.RunningAppProcessInfo info
                    : ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRunningAppProcesses()) {
                // The process whose name equals the package name is the app's main process.
                if (getPackageName().equals(info.processName)) return info.pid;
            }
        } catch (Throwable ig) {}
        return 0;
    }

    /**
     * A tolerance of 0.000003 degrees is about 0.33 m of latitude.
     */
    private static boolean same(double a, double b) { return Math.abs(a - b) < 0.000003; }
    private void refreshWps(boolean force) {
        if (force) Pins.lastSig = "";
        java.util.ArrayList<Pins.Wp> got = Pins.readWps(this);
        // On a failed read the current lists are kept; a forced refresh still redraws them.
        if (got == null) { if (force) pushPins(); return; }
        // quitar lo borrado en esta sesión
        for (int i = got.size() - 1; i >= 0; i--)
            for (double[] dd : deleted)
                if (same(dd[0], got.get(i).lat) && same(dd[1], got.get(i).lon)) { got.remove(i); break; }
        // Sólo se quita el provisional que el fichero ya trae.
        for (int i = prov.size() - 1; i >= 0; i--)
            for (Pins.Wp g : got)
                if (same(g.lat, prov.get(i).lat) && same(g.lon, prov.get(i).lon)) { prov.remove(i); break; }
        wps.clear(); wps.addAll(got); pushPins();
    }

    private void pushPins() {
        SceneData s = built;
        if (s == null || s.world == null || s.only2d || s.height == null) return;
        // For example, cx = 200 and cz = 150 drop points farther than 1200 on either axis.
        float wm = Math.max(s.cx, s.cz) * 6f;   // descarta los puntos demasiado lejanos
        shown.clear();
        java.util.ArrayList<Pins.Wp> all = new java.util.ArrayList<>(wps);
        all.addAll(prov);
        // Four floats per pin: x, -depth, z, and a selected flag. Skipped pins are trimmed by
        // copyOf below.
        float[] pins = new float[all.size() * 4]; int n = 0;
        for (Pins.Wp w : all) {
            double[] xz = s.world.localXZ(w.lat, w.lon);
            float px = (float) xz[0], pz = (float) xz[1];
            if (Math.abs(px) > wm || Math.abs(pz) > wm) continue;
            // el calado guardado si es propio; si no, el de la malla
            float d = (w.mine && w.d > 0f) ? w.d : Objects3D.sampleDepth(s, px, pz);
            if (Float.isNaN(d)) d = s.minD;     // sin calado: el mínimo de la escena
            // Writes the position and depth back into the point. wpCol reads x and z, and a later
            // pass then sees this d as the stored depth.
            w.x = px; w.z = pz; w.d = d;
            pins[n] = px; pins[n + 1] = -d; pins[n + 2] = pz; pins[n + 3] = (w == wpSel) ? 1f : 0f;
            n += 4; shown.add(w);
        }
        // Before layout the GL view may be tiny or 0 high, so root's height is used instead.
        int h = gl.getHeight() > 16 ? gl.getHeight() : Math.max(1, root.getHeight());
        rnd.setPins(Arrays.copyOf(pins, n),
                Math.max(hud.u * 30f, 78f) / Math.max(1, h));
    }

    /** ping más cercano al punto (distancia al cuadrado menor de 1600), o -1 */
    private int wpCol(Pins.Wp w) {
        SceneData s = built;
        if (s == null || s.pingX == null) return -1;
        float wx = w.x + s.cx, wy = s.cz - w.z;
        // Only pings within 40 units count.
        int best = -1; float bd = 1600f;
        for (int i = 0; i < s.pingX.length; i++) {
            float dx = s.pingX[i] - wx, dy = s.pingY[i] - wy, q = dx * dx + dy * dy;
            if (q < bd) { bd = q; best = i; }
        }
        return best;
    }

    private void openCard(final int col, final float sx, final float sy) {
        // col indexes shown, which pushPins rebuilds in the same order it sends the pins.
        if (col < 0 || col >= shown.size()) return;
        final Pins.Wp w = shown.get(col);
        if (card == null) {
            card = new WpCard(this, hud.u);
            root.addView(card, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Redraws so the selected pin gets the flag 1.
        wpSel = w; pushPins();
        int echoCol = wpCol(w);
        card.showEcho = true;
        card.show(w.name, w.lat, w.lon, echoCol >= 0, sx + gl.getLeft(), sy, root.getWidth(), root.getHeight(),
                new WpCard.Listener() {
            @Override public void onEcho() {
                if (half && !mode2d) seekApp(echoCol); else echoGo(echoCol);
            }
            @Override public void onGo() {
                Pins.command("go", w.lat, w.lon, w.name);
                notice(Pins.T.going + " " + (w.name == null ? "" : w.name));
                // Leaves the viewer 700 ms later unless the host reports a panel.
                if (!host.panel()) ui.postDelayed(new Runnable() { @Override public void run() {
                    closeToApp();
                }}, 700);
            }
            @Override public void onDel() {
                Pins.command("del", w.lat, w.lon, w.name);
                // Recorded so later file reads in this session filter the point out even if the
                // file still lists it.
                deleted.add(new double[]{ w.lat, w.lon });
                if (map2d != null) {
                    map2d.deleted.add(new double[]{ w.lat, w.lon });
                    for (int i = map2d.prov.size() - 1; i >= 0; i--)
                        if (same(map2d.prov.get(i).lat, w.lat) && same(map2d.prov.get(i).lon, w.lon))
                            map2d.prov.remove(i);
                    map2d.refreshWps(true);
                }
                wps.remove(w); prov.remove(w); Pins.lastSig = ""; notice(Pins.T.deleted);
            }
            @Override public void onClose() { wpSel = null; pushPins(); }
        });
    }

    /** atrás: cierra primero lo que esté abierto encima; si no, sale del visor */
    public void back() {
        // Closes the topmost open layer first: waypoint card, calc overlay, dialog, settings
        // panel, then the 3D view inside 2D mode.
        if (card != null && card.isOpen()) { card.close(); return; }
        if (calcOverlay) { hideCalcOverlay(); return; }
        if (wpd != null && wpd.isOpen()) { wpd.close(); return; }
        if (esp != null && esp.getVisibility() == View.VISIBLE) { esp.setVisibility(View.GONE); return; }
        if (mode2d && in3D) { set3D(false); return; }
        if (mode2d) { closeToApp(); return; }
        closeToApp();
    }
}
