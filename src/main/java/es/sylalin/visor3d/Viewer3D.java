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
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class Viewer3D extends android.content.ContextWrapper {
    static volatile int GEN;
    static boolean INPROC;
    private boolean bgStarted;
    private boolean boatLater;
    volatile SceneData built;
    private volatile boolean calcRunning;
    volatile boolean closed;
    private boolean echoWired;
    private GLSurfaceView gl;
    private boolean half;
    private UiOverlay hud;
    private boolean in3D;
    private String klfPath;
    private int lastCol;
    private View loading;
    private volatile boolean lowUsed;
    private LoadingView lv;
    private Replay2D map2d;
    private boolean mapShown;
    private boolean mode2d;
    int myGen;
    private TextView notice;
    private boolean open2d;
    private SharedPreferences prefs;
    private volatile boolean riding;
    Renderer3D rnd;
    private FrameLayout root;
    private TextView satAttr;
    private volatile double[] satBounds;
    private volatile boolean satDone;
    private volatile String satFile;
    private volatile boolean satFromScene;
    private boolean shown2D;
    private HqSpill spill;
    private boolean splitUi;
    private boolean uploaded3D;
    final Handler ui = new Handler(Looper.getMainLooper());
    // refresco periodico de los waypoints
    private final Runnable pollWps = new Runnable() {
        @Override
        public void run() {
            refreshWps(false);
            ui.postDelayed(this, 2500);
        }
    };
    private volatile int calcResult = -1;
    private Intent intent;

    // respuesta del proceso de calculo: 1=progreso, el resto es el resultado final
    private static final class CalcReply extends ResultReceiver {
        volatile int code;
        volatile String msg;
        volatile boolean user;
        /**
         * Weak reference, so the receiver does not keep the viewer alive.
         */
        final WeakReference<Viewer3D> v;

        CalcReply(Viewer3D d) {
            super(null);
            v = new WeakReference<>(d);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle b) {
            if (resultCode == 1) {
                final Viewer3D x = v.get();
                if (x != null && b != null) {
                    final String what = b.getString("what");
                    final float f = b.getFloat("f");
                    x.ui.post(new Runnable() {
                        @Override
                        public void run() {
                            x.calcProgress(what, f);
                        }
                    });
                }
                return;
            }
            synchronized (this) {
                code = resultCode;
                if (b != null) {
                    msg = b.getString("msg");
                    user = b.getBoolean("user");
                }
                notifyAll();
            }
        }
    }

    /**
     * Runs off the UI thread: every result reaches the views through ui.post. After each long
     * step, myGen == GEN is checked so that a scene from an older opening, or from a closing
     * screen, is dropped.
     */
    private void buildScene() {
        try {
            final long t0 = System.currentTimeMillis();
            prefs = getSharedPreferences("visor3d", 0);
            // One-time switch to the sepia_new palette. The flag is set together with it, so a
            // palette picked later is never overwritten here.
            if (!prefs.getBoolean("palMarron3D", false)) {
                prefs.edit().putBoolean("palMarron3D", true).putString("pal", "sepia_new").apply();
            }
            SceneBuilder.loadPalette(getAssets().open("ultra3d/app/palettes.bin"), prefs.getString("pal", "sepia_new"));
            SceneBuilder.tmpDir = getCacheDir();
            try {
                SceneCache.appStamp = getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
            } catch (Exception e) {}
            if (open2d) {
                SceneData d2 = Scene2D.build(klfPath, new SceneBuilder.Progress() {
                    public void on(String s, float f) {}
                });
                Log.i("Native3D", "2D listo para mostrar en " + (System.currentTimeMillis() - t0)
                        + " ms \u00b7 memoria Java en uso " + usedMb() + " MB");
                if (myGen == GEN && !isFinishing()) {
                    built = d2;
                    ui.post(new Runnable() { public void run() { maybeShow(); } });
                }
                return;
            }
            boolean low = lowPreset();
            lowUsed = low;
            // The heavy calculation goes to a separate process only when running in-process and
            // LITE is not set. Otherwise the scene is built here directly.
            boolean apart = INPROC && !SceneBuilder.LITE;
            if (apart) {
                HqSpill.deleteStale(getCacheDir());
                // si solo esta guardado el ligero, se usa ese
                if (!low && !cached(false) && cached(true)) {
                    lowUsed = true;
                    low = true;
                }
                if (!cached(low)) {
                    calcRunning = true;
                    int res;
                    try {
                        res = calcApart(low);
                        if (myGen != GEN || isFinishing()) return;
                        // If the full calculation fails, try the light one, from the cache if it
                        // is there. Only if both fail does the code fall back to the 2D map.
                        if (res != 2 && !low) {
                            Log.w("Native3D", "ULTRA HD: el calculo alto no termino -> ULTRA HD ligera");
                            lowUsed = true;
                            res = cached(true) ? 2 : calcApart(true);
                            if (myGen != GEN || isFinishing()) return;
                            low = true;
                        }
                    } finally {
                        calcRunning = false;
                    }
                    // A failed separate calculation never falls back to the normal 3D scene, only
                    // to the 2D map.
                    if (res != 2) {
                        Log.w("Native3D", "ULTRA HD: el calculo aparte no termino -> mapa 2D (nunca 3D normal)");
                        ui.post(new Runnable() { public void run() { open2DNoUhd(); } });
                        return;
                    }
                }
            }
            boolean fromCache = apart && !SceneBuilder.LITE;
            if (fromCache) {
                // Cache-built scenes load the boat after spilling (boatLater), so no asset stream
                // is opened here.
                SceneBuilder.boatIn = null;
            } else {
                try { SceneBuilder.boatIn = getAssets().open("ultra3d/app/boat.bin"); }
                catch (Exception e) { SceneBuilder.boatIn = null; }
            }
            // lazyHq and cacheOnly are static and read by the builder. The finally block resets
            // them so a later build does not inherit them.
            SceneCache.lazyHq = fromCache ? HqSpill.LAZY : null;
            SceneBuilder.cacheOnly = fromCache;
            SceneBuilder.Progress prog = new SceneBuilder.Progress() {
                public void on(String s, final float f) {
                    ui.post(new Runnable() {
                        public void run() {
                            if (lv == null) return;
                            if (f >= 1f) { lv.progress(1f, 1f, LoadingView.t(9)); return; }
                            lv.progress3D(f, LoadingView.t(LoadingView.step3D(f)));
                        }
                    });
                }
            };
            SceneData data;
            try {
                try {
                    data = SceneBuilder.build(klfPath, low, prog);
                } catch (SceneBuilder.NotCached nc) {
                    Log.w("Native3D", "ULTRA HD: no se pudo abrir de la cache -> 3D normal");
                    // LITE is static, so once a cache read fails, later openings also skip the
                    // separate calculation.
                    SceneBuilder.LITE = true;
                    SceneCache.lazyHq = null;
                    SceneBuilder.cacheOnly = false;
                    try { SceneBuilder.boatIn = getAssets().open("ultra3d/app/boat.bin"); }
                    catch (Exception e) { SceneBuilder.boatIn = null; }
                    data = SceneBuilder.build(klfPath, low, prog);
                }
            } finally {
                SceneCache.lazyHq = null;
                SceneBuilder.cacheOnly = false;
            }
            boolean spillHq = fromCache && !data.lite;
            Log.i("Native3D", "escena calculada en " + (System.currentTimeMillis() - t0)
                    + " ms \u00b7 memoria Java en uso " + usedMb() + " MB");
            if (myGen != GEN || isFinishing()) {
                Log.i("Native3D", "escena de una apertura anterior: se descarta");
                return;
            }
            if (spillHq) {
                // The cache save must finish before the layers are moved out of memory.
                try { SceneCache.awaitSave(); } catch (InterruptedException e) {}
                spill = new HqSpill(getCacheDir());
                Log.i("Native3D", "capas del fondo fuera de la memoria Java: " + spill.spill(data)
                        + " MB \u00b7 en uso " + usedMb() + " MB");
            }
            boatLater = spillHq;
            if (data.boat == null && !boatLater) {
                try { data.boat = Objects3D.boat(getAssets().open("ultra3d/app/boat.bin")); }
                catch (Exception e) { Log.w("Native3D", "barco: " + e); }
            }
            built = data;
            if (satFromScene && data.world != null) {
                // centro de la escena y lado de la foto (1600..6000 m, redondeado a 100 m)
                double[] ll = data.world.latLon(0.0, 0.0);
                // Example: cx=500 and cz=300 give size 1000, times 4 is 4000 m. cx=100 gives 800,
                // which is raised to 1600. A result of 2345 rounds to 2300.
                double size = Math.max(data.cx, data.cz) * 2f;
                final double[] ask = {ll[0], ll[1],
                        Math.round(Math.min(6000.0, Math.max(1600.0, size * 4.0)) / 100.0) * 100L};
                ui.post(new Runnable() { public void run() { requestSatelliteAt(ask); } });
            } else if (satFromScene) {
                // Without world coordinates there is no photo to wait for, so the flag is set now
                // and maybeShow is not held back.
                satDone = true;
            }
            ui.post(new Runnable() { public void run() { maybeShow(); } });
        } catch (Throwable t) {
            Log.e("Native3D", "no se pudo montar el 3D", t);
            final Throwable err = t;
            ui.post(new Runnable() {
                public void run() {
                    // UserMsg text is shown as it is. Any other error gets the build-error prefix.
                    setLoading(err instanceof SceneBuilder.UserMsg ? err.getMessage()
                            : Native3DText.buildErr + ": " + err.getMessage());
                }
            });
        }
    }

    private void maybeShow() {
        SceneData built = this.built;
        // Nothing is shown until both the scene and the satellite step are done.
        if (built == null || !satDone) return;
        if (satFile != null && satBounds != null) {
            built.satFile = satFile;
            built.satS = satBounds[0]; built.satW = satBounds[1];
            built.satN = satBounds[2]; built.satE = satBounds[3];
        }
        // cuando se cambia el valor por defecto, migrar sin pisar a los que lo tocaron
        if (!prefs.getBoolean("defs1410", false)) {
            prefs.edit().putBoolean("defs1410", true)
                .putFloat("exag", 2f).putFloat("bright", 0.6f)
                .putFloat("mapBright", 1f)
                .putFloat("bright2d", 2.0f).putFloat("mapBright2d", 1f).apply();
        }
        // Runs after defs1410. On a first start both run, so bright ends at 1.0, not 0.6.
        if (!prefs.getBoolean("defs2011", false)) {
            prefs.edit().putBoolean("defs2011", true)
                .putFloat("bright", 1.0f).putBoolean("track", false).apply();
        }
        built.exag = prefs.getFloat("exag", 2f);
        built.bright = prefs.getFloat("bright", 1f);
        // mapBright and satOn are fixed here, whatever is stored in prefs.
        built.mapBright = 0.9f;
        built.satOn = true;
        built.floraOn = prefs.getBoolean("flora", true);
        if (hud != null) {
            boolean floraThere = built.tg != null && built.treeX != null && (built.treeX.length+built.weedX.length+built.fishX.length+built.rockX.length) > 0;
            hud.badgeTitle = built.lite ? Native3DText.map3d : "ULTRA MEGA HD";
            hud.badgeSub = !built.lite || floraThere;
        }
        if (!mode2d && !built.only2d) { rnd.setScene(built); uploaded3D = true; }
        // removeCallbacks before posting keeps a single pending afterUpload.
        if (!built.only2d) { ui.removeCallbacks(afterUpload); ui.postDelayed(afterUpload, 500); }
        if (loading != null) loading.setVisibility(View.GONE);
        // paleta con su nombre
        int pi=0; String cur=prefs.getString("pal","sepia_new");
        // An unknown stored palette id falls back to index 0.
        for (int i = 0; i < SceneBuilder.palIds.length; i++) if (SceneBuilder.palIds[i].equals(cur)) pi = i;
        hud.setPalettes(SceneBuilder.palIds, SceneBuilder.palLuts, pi);
        hud.setStats(built.minD, built.maxD, built.areaM2);
        hud.panel.setValue("exag", built.exag);
        hud.panel.setValue("bright", built.bright);
        hud.panel.setValue("mapBright", built.mapBright);
        hud.panel.setValue("sat", built.satOn?1f:0f);
        hud.panel.setValue("flora", built.floraOn?1f:0f);
        boolean trackOn = prefs.getBoolean("track",false);
        rnd.setWater(false); rnd.trackOn = trackOn; rnd.linesOn = false;
        hud.panel.setValue("lines", 0f);
        hud.panel.setValue("step", prefs.getFloat("step",0.5f));
        hud.panel.setValue("water", 0f);
        hud.panel.setValue("track", trackOn?1f:0f);
        int nFlora = (built.weedX==null?0:built.weedX.length)+(built.treeX==null?0:built.treeX.length)+(built.fishX==null?0:built.fishX.length)+(built.rockX==null?0:built.rockX.length);
        hud.panel.setLabel("flora", Native3DText.flora+" ("+nFlora+")");
        hud.setVisibility(mode2d && !in3D ? View.GONE : View.VISIBLE);
        if (built.satFile != null && satAttr == null) {
            satAttr = new TextView(this); satAttr.setText(Native3DText.satCredit);
            satAttr.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 8 * hud.u);
            satAttr.setTextColor(0x80FFFFFF); satAttr.setShadowLayer(2*hud.u,0,hud.u,0xFF000000);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START|Gravity.TOP);
            lp.topMargin = Math.round((mode2d||splitUi?60:25)*hud.u); lp.leftMargin = Math.round(14*hud.u);
            root.addView(satAttr, lp);
        }
        if (satAttr != null) satAttr.setVisibility(built.satOn && (!mode2d||in3D) ? View.VISIBLE : View.GONE);
        refreshWps(true);
        // Keeps a single polling loop running, even if maybeShow runs again.
        ui.removeCallbacks(pollWps); ui.postDelayed(pollWps, 2500);
        if (half && !mode2d) startAppFollow();
        // objetivo pedido en el intent: la camara va ahi pasados 3 s
        String focus = getIntent()!=null ? getIntent().getStringExtra("focus") : null;
        if (focus != null && built.tg != null) {
            int idx = getIntent().getIntExtra("idx",0);
            float tx=Float.NaN, ty=0, tz=0, dist=1.0f;
            if (focus.equals("fish") && built.tg.fish!=null && built.tg.fish.size()>idx) {
                Targets.Fish f=built.tg.fish.get(idx); tx=(float)f.x; ty=(float)f.y; tz=(float)f.depth; dist=1.2f;
            } else if (focus.equals("tree") && built.tg.struct!=null && built.tg.struct.trees.size()>idx) {
                Targets.Tree t=built.tg.struct.trees.get(idx); tx=(float)t.x; ty=(float)t.y;
                // Aims at mid-height of the tree. Example: h=4 gives dist max(2, 10)=10, fd=22,
                // and minDist is capped at 6.6.
                tz=(float)(t.depth-t.h*0.5); dist=(float)Math.max(2.0,t.h*2.5);
            } else if (focus.equals("rock") && built.tg.rocks!=null && built.tg.rocks.size()>idx) {
                Targets.Rock r=built.tg.rocks.get(idx); tx=(float)r.x; ty=(float)r.y; tz=(float)r.depth; dist=2.0f;
            }
            if (!Float.isNaN(tx)) {
                // Scene axes: x is shifted by cx, y is mirrored around cz, and depth goes down and
                // is scaled by exag.
                final float fx=tx-built.cx, fz=built.cz-ty, fy=-tz*built.exag, fd=dist*2.2f;
                android.util.Log.i("Native3D","enfoque "+focus+" #"+idx+" en "+fx+","+fz+" prof "+tz);
                // Renderer fields are changed through queueEvent so they are written on the GL
                // thread.
                ui.postDelayed(new Runnable(){ public void run(){ gl.queueEvent(new Runnable(){ public void run(){
                    rnd.tx=fx; rnd.ty=fy; rnd.tz=fz; rnd.dist=fd; rnd.pitch=0.25f; rnd.minDist=Math.min(rnd.minDist, fd*0.3f); } }); } }, 3000);
            }
        }
        if (built.echo != null && !echoWired) {
            // The echo listener is wired only once per viewer.
            echoWired = true;
            int ep = prefs.getInt("echoPal", 0);
            built.echo.setPalette(ep);
            built.echo.setLevels(0, Echo2D.PALETTE_AUTO_HIGH[ep]);
            built.echo.setNoiseLevel(3);
            hud.echoPanel.setEcho(built.echo, new EchoPanel.Listener() {
                public void onCol(int col) {
                    lastCol = col; placeBoat(col);
                    if (riding) rideSpeed(col);
                    if (mapShown && map2d!=null) map2d.placeBoat(col);
                }
                public void onClose() {
                    if (riding) { hud.echoPanel.setVisibility(View.GONE); layoutSplit(); }
                    else hud.setEcho(false);
                }
                public void onSaveCol(int col) { saveAtCol(col); }
            });
            if (splitUi) startSplit();
        }
        // segundo canal del ecograma
        if (built.echo1 != null && hud != null) {
            hud.echoPanel.setEcho1(built.echo1);
            android.util.Log.i("Native3D","Mirror: ecograma con los dos canales");
        }
        if (!mode2d && !built.only2d && !mapShown && hud != null) hud.panel.setValue("view", 1f);
        if (!mode2d && built.only2d && !mapShown) {
            enterMap(true);
            if (getIntent()!=null && getIntent().getBooleanExtra("uhdNo",false)) {
                // The extra is removed so the notice appears only once. calcResult is set to 3 as
                // if the calculation had failed.
                getIntent().removeExtra("uhdNo"); calcResult = 3;
                ui.postDelayed(new Runnable(){ public void run(){ notice(Native3DText.uhdNo); } }, 600);
            } else if (!bgStarted) { bgStarted=true; start3D(false); }
        }
        if (mode2d && !shown2D) { shown2D = true; show2D(built); }
        if (mode2d && built.only2d && !bgStarted) { bgStarted=true;
            if (getIntent()!=null && getIntent().getBooleanExtra("uhdNo",false)) {
                getIntent().removeExtra("uhdNo"); calcResult = 3;
                ui.postDelayed(new Runnable(){ public void run(){ notice(Native3DText.uhdNo); } }, 600);
                return;
            }
            start3D(false); }
    }

    // hay escena ULTRA HD ya guardada en la cache para este klf?
    private boolean cached(boolean lowPreset) {
        try {
            java.io.File cr = SceneCache.root();
            if (!SceneCache.enabled || cr == null) return false;
            // The cache directory is keyed by the klf path and the preset. Any error counts as not
            // cached.
            java.io.File dir = new java.io.File(cr, SceneCache.hash(SceneCache.key(klfPath, lowPreset)));
            return new java.io.File(dir, "scene.bin").isFile();
        } catch (Throwable t) { return false; }
    }

    // 2=calculo hecho, 3=error con mensaje, 0=no arranca, se corta o el proceso se fue
    final int calcApart(boolean lowPreset) throws SceneBuilder.UserMsg {
        final CalcReply rr = new CalcReply(this);
        try {
            android.content.Intent it = new android.content.Intent();
            it.setClassName(getPackageName(), "es.sylalin.visor3d.CalcService");
            it.putExtra("klf", klfPath); it.putExtra("low", lowPreset);
            it.putExtra("rr", rr);
            // startService failures return 0 at once.
            startService(it);
        } catch (Throwable t) { android.util.Log.w("Native3D","calculo aparte: no arranca: "+t); return 0; }
        android.util.Log.i("Native3D","ULTRA HD: se calcula en un proceso aparte (memoria Java de la app en uso "+usedMb()+" MB)");
        long t0 = System.currentTimeMillis(), seen = 0;
        synchronized (rr) {
            while (rr.code == 0 && !closed && myGen == GEN) {
                // Waits in 1 s steps so that closing and generation changes are noticed. An
                // interrupt counts as 0.
                try { rr.wait(1000); } catch (InterruptedException e) { return 0; }
                long now = System.currentTimeMillis();
                if (calcAlive()) { seen = now; }
                else if (now - t0 > 8000 && now - seen > 4000 && rr.code == 0) { android.util.Log.w("Native3D","calculo aparte: el proceso ya no esta"); return 0; }
                // Hard limit of 15 minutes.
                if (now - t0 > 15*60*1000) return 0;
            }
        }
        // A user error is rethrown so buildScene shows its text without a prefix.
        if (rr.code == 3 && rr.user) throw new SceneBuilder.UserMsg(rr.msg);
        if (rr.code == 3) android.util.Log.w("Native3D","calculo aparte: "+rr.msg);
        return rr.code;
    }

    // el proceso de calculo sigue vivo? (si no se puede saber, se da por vivo)
    private boolean calcAlive() {
        try {
            android.app.ActivityManager am = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
            String want = getPackageName()+":visorcalc";
            for (android.app.ActivityManager.RunningAppProcessInfo ri : am.getRunningAppProcesses()) if (want.equals(ri.processName)) return true;
            return false;
        } catch (Throwable t) {}
        // If the process list cannot be read, the process counts as alive, so only the 15-minute
        // limit applies.
        return true;
    }
}
