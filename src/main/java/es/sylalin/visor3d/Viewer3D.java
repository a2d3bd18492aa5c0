package es.sylalin.visor3d;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.sylalin.viewer3d.SatZone;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Visor 3D de una grabación (KLF). El {@link Host} lo sostiene y lo recarga con un
 * intent nuevo cuando cambia la calidad, la grabación o se cae al mapa 2D.
 */
public class Viewer3D extends android.content.ContextWrapper {

    public interface Host {
        Activity activity();
        void close();
        boolean panel();
        void reload(Intent action);
    }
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
    private volatile boolean lowUsed;
    private LoadingView lv;
    private Replay2D map2d;
    private boolean mapShown;
    private boolean mode2d;
    int myGen;
    private TextView notice;
    private boolean open2d;
    private SharedPreferences prefs;
    Renderer3D rnd;
    private TextView satAttr;
    private volatile double[] satBounds;
    private volatile String satFile;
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

	private static final String TAG = "Native3D";
	/** {@link #create} ya corrio una vez en este proceso. */
	private static volatile boolean PROCESS_USED;

	/**
	 * Only stores the host and intent; no views exist until `create` runs, so `rootView` returns
	 * null before that.
	 */
	public Viewer3D(Context base, Host host, Intent intent) {
		super(base);
		this.host = host;
		this.intent = intent;
	}

	/** Intent con el que se abrio esta instancia. */
	Intent getIntent() { return intent; }

	/**
	 * Background threads poll this to abandon their work once the viewer is closed.
	 */
	boolean isFinishing() { return closed; }

	/** Cierra el visor a traves del {@link Host}. */
	void finish() {
		// Makes `finish` idempotent: `host.close` runs at most once even if close, back and errors
		// all request it.
		if (closed) return;
		closed = true;
		host.close();
	}

	/** Vista del visor. */
	public View rootView() { return root; }

	public boolean isHalf() { return half; }

	public String klf() { return klfPath; }

	/** Tras subir la escena: libera la copia Java del barco y monta el barco diferido. */
	private final Runnable afterUpload = new Runnable() {
		// Reposts itself every 500 ms while `sc.albedo` is still set; only after it clears are the
		// boat's Java arrays dropped and the deferred boat loaded.
		@Override public void run() {
			final SceneData sc = built;
			if (sc == null || closed) return;
			if (sc.albedo != null) { // la textura aun no se subio a la grafica
				ui.postDelayed(this, 500); return;
			}
			Objects3D.Batch boat = sc.boat;
			// Checking `pos` makes the clearing happen once; the batch itself stays in `sc.boat`.
			if (boat != null && boat.pos != null) {
				boat.pos = null; boat.nor = null; boat.uv = null; boat.vcol = null; boat.idx = null;
			}
			Log.i(TAG, "escena en la grafica · memoria Java en uso " + usedMb() + " MB");
			// BARCO DIFERIDO: la escena entro sin el barco; se abre y monta ahora.
			if (boatLater && sc.boat == null) {
				boatLater = false;
				new Thread(new Runnable() { @Override public void run() {
					try {
						final Objects3D.Batch nb = Objects3D.boat(getAssets().open("ultra3d/app/boat.bin"));
						// The load is kept only if this scene is still the current one and the
						// viewer is open; `setBoatModel` is called from the worker, while
						// `sc.boat` is assigned on the UI thread, where `placeBoatF` reads it.
						if (nb != null && !closed && built == sc) {
							rnd.setBoatModel(nb);
							ui.post(new Runnable() { @Override public void run() {
								if (closed || built != sc) return;
								sc.boat = nb;
								// When following the app, the boat goes to the fractional position
								// `posCur`; otherwise it goes to the last echogram column.
								if (appFollow && posCur >= 0) placeBoatF(posCur); else placeBoat(lastCol);
								Log.i(TAG, "barco montado · memoria Java en uso " + usedMb() + " MB");
							}});
						}
					} catch (Throwable e) { Log.w(TAG, "barco: " + e); }
				}}, "native3d-boat").start();
			}
		}
	};

	/**
	 * Returns the root view, or null when this separate process was already used and
	 * `restartFresh` relaunches the viewer and kills the process.
	 */
	public View create(Bundle state) {
		// Each open takes a new generation; any build still running for an earlier open sees
		// `myGen != GEN` and drops its scene.
		myGen = ++GEN;
		// `INPROC` is recomputed on every open; the crash guard goes in only when running inside
		// the app's process.
		if (INPROC = inAppProcess()) guardAppProcess();
		CUR = this;
		// Outside the app process only one `create` per process is allowed; a second one
		// relaunches fresh instead of building into used static state.
		if (!INPROC && PROCESS_USED) {
			restartFresh(getIntent());
			return null;
		}
		PROCESS_USED = true;
		Intent it = getIntent();
		Uri data = it != null ? it.getData() : null;
		// The URI query wins and the `klf` extra is only read when the query has no path.
		if (data != null) klfPath = data.getQueryParameter("klf");
		if (klfPath == null && it != null) klfPath = it.getStringExtra("klf");
		String mode = data != null ? data.getQueryParameter("mode") : null;
		// The `mode` extra is consulted only when the query lacks `mode`; e.g. query `mode=3d`
		// with extra `mode=2d` opens in 3D.
		mode2d = "2d".equalsIgnoreCase(mode == null && it != null ? it.getStringExtra("mode") : mode);
		half = "1".equals(data != null ? data.getQueryParameter("half") : null);
		// Extras written by this viewer when it reopens itself (degrade, reloadSame, open2DNoUhd,
		// reopenNormal, reopenUhd): go to 3D, column, quality level.
		start3d = it != null && it.getBooleanExtra("start3d", false);
		startCol = it != null ? it.getIntExtra("col", -1) : -1;
		qlevel = it != null ? it.getIntExtra("qlevel", 0) : 0;
		// The 2D player, and a reopen with start3d=false, start from the 2D-only scene; the 3D
		// follows in the background.
		open2d = !start3d && (mode2d || (it != null && it.hasExtra("start3d")));
		// A 3D reopened at a column outside the 2D player shows the echogram beside it.
		splitUi = start3d && !mode2d;
		// Short-circuit: `uhdFits`, which forces a GC, only runs when `q=uhd` was asked; the scene
		// is LITE unless UHD was asked for and the free Java heap passes the check.
		SceneBuilder.LITE = !"uhd".equalsIgnoreCase(data != null ? data.getQueryParameter("q") : null) || !uhdFits();
		Log.i(TAG, "abrir " + klfPath + (mode2d ? " (reproductor 2D)" : "") + (half ? " [mitad]" : "")
			+ (SceneBuilder.LITE ? " [3D normal]" : " [ULTRA HD]"));
		// A pid stored in the saved state wins; otherwise the app's current pid is recorded for
		// `closeToApp` to compare later.
		appPidAtOpen = state != null ? state.getInt("appPid", 0) : appPid();
		String lang = data != null ? data.getQueryParameter("lang") : it != null ? it.getStringExtra("lang") : null;
		Native3DText.set(lang);
		Pins.T.set(lang);
		ObjCard.T.set(lang);
		ObjCard.T2.set(lang);
		// Without a language, "es" is used for the dialog, map and settings panel.
		String s = lang != null ? lang : "es";
		WpDialog.setLang(s);
		Replay2D.lang = s;
		// Unknown codes give -1 from `indexOf`, clamped to 0; e.g. "pt" selects the first entry,
		// "es".
		EchoSettingsPanel.lang = Math.max(0,
			Arrays.asList(new String[] { "es", "en", "de", "it", "fr", "nl", "ro", "bg", "pl" }).indexOf(s));
		root = new FrameLayout(this);
		root.setBackgroundColor(-16051172);
		outer = root;   // the notices go on top of the viewer
		gl = new GLSurfaceView(this);
		// GLES 3 context, RGBA 8 bits each with a 24-bit depth buffer and no stencil.
		gl.setEGLContextClientVersion(3);
		gl.setEGLConfigChooser(8, 8, 8, 8, 24, 0);
		// Keeping the EGL context across pauses lets uploaded textures and buffers survive
		// `onPause` and `onResume`.
		gl.setPreserveEGLContextOnPause(true);
		rnd = new Renderer3D();
		// The renderer calls this from the GL thread; closing is posted to the main thread because
		// `finish` reaches the host.
		rnd.onFail = new Runnable() { @Override public void run() {
			ui.post(new Runnable() { @Override public void run() {
				Log.w(TAG, "el 3D no cabe en memoria");
				// Ya subida una vez (su textura salió del heap): se recarga la misma de la caché.
				SceneData sc = built;
				if (sc != null && sc.albedo == null) reloadSame(); else degrade();
			} });
		} };
		gl.setRenderer(rnd);
		gl.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		root.addView(gl, new FrameLayout.LayoutParams(-1, -1));
		// The surface size changes only when the view size really changes; e.g. a 1080x2400 view
		// renders into a 648x1440 surface.
		if (lowRam()) {
			// poca RAM: se pinta a 0.6 de la resolucion de la vista
			gl.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override public void onLayoutChange(View v, int left, int top, int right, int bottom,
						int oldLeft, int oldTop, int oldRight, int oldBottom) {
					int w = right - left, h = bottom - top;
					if (w > 0 && h > 0 && (w != oldRight - oldLeft || h != oldBottom - oldTop))
						gl.getHolder().setFixedSize(Math.round(w * 0.6f), Math.round(h * 0.6f));
				}
			});
		}
		hud = new UiOverlay(this, new UiOverlay.Listener() {
			@Override public void onCenter() {
				final SceneData sc = rnd.scene();
				if (sc != null) gl.queueEvent(new Runnable() { public void run() { rnd.frame(sc); } });
			}
			@Override public void onPalette(int pal) { recolor(pal); }
			// Inside the 3D view opened from the 2D player, the close button returns to the player
			// instead of leaving.
			@Override public void onClose() {
				if (mode2d && in3D) { set3D(false); return; }
				closeToApp();
			}
			@Override public void onEcho(boolean on) {
				echoOn = on;
				// Re-placed because `echoOn` is one of the flags that decide whether the boat is
				// drawn.
				placeBoat(lastCol);
			}
			@Override public void onSetting(String name, float v) { setting(name, v); }
			@Override public void onGear(boolean on) {}
		});
		// Kept hidden until `maybeShow` has a scene to show.
		hud.setVisibility(View.GONE);
		hud.noEcho = half;
		// Views stack in `addView` order, so the 2D views go in before the HUD and the loading
		// overlay, which then cover them.
		if (mode2d) build2D();
		root.addView(hud, new FrameLayout.LayoutParams(-1, -1));
		addLoading();
		if (mode2d) lv.step(Native3DText.loading2d);
		attachGestures();
		// The satellite request and the build run at the same time; whichever finishes last lets
		// `maybeShow` show the scene.
		if (klfPath != null && new File(klfPath).isFile()) {
			requestSatellite();
			new Thread(new Runnable() { @Override public void run() { buildScene(); } }, "native3d-build").start();
			return root;
		}
		// No build starts: the loading overlay stays up with this message until the user closes.
		setLoading(Native3DText.notFound);
		return root;
	}

	/** Calidad ligera con poca RAM o con un heap pequeno para el tamano de la grabacion. */
	private boolean lowPreset() {
		// Example: a 256 MB heap with a 20 MB recording is light through the second clause; a 350
		// MB heap with 30 MB is high, since the first clause needs more than 40 MB of recording.
		if (lowRam()) return true;
		// qlevel 1 or 2 (from degrade) reopens with the light ULTRA HD.
		if (qlevel > 0) return true;
		long heapMb = Runtime.getRuntime().maxMemory() / 1048576L;
		long klfMb = new File(klfPath).length() / 1048576L;
		boolean low = (heapMb < 400 && klfMb > 40) || (heapMb < 300 && klfMb > 15);
		Log.i(TAG, "calidad: heap " + heapMb + " MB, grabacion " + klfMb + " MB -> " + (low ? "ligera" : "alta"));
		return low;
	}

	/** Menos de 5 GB de RAM total. */
	private boolean lowRam() {
		try {
			ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
			((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(info);
			// 5 GiB expressed in bytes; if the memory query fails the device is treated as not low
			// on RAM.
			return info.totalMem < 5368709120L;
		} catch (Throwable e) {
			return false;
		}
	}

	/** PID de la app al abrir el visor (0 = desconocido). */
	int appPidAtOpen;

	private void addCloseButton() {
		TextView x = new TextView(this);
		x.setText("\u2715");
		x.setTextColor(-1);
		x.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
		x.setGravity(Gravity.CENTER);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(-435152864);
		bg.setCornerRadius(dp(14f));
		bg.setStroke(dp(1f), 872415231);
		x.setBackground(bg);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(50f), dp(50f), Gravity.TOP | Gravity.END);
		lp.setMargins(0, dp(14f), dp(14f), 0);
		x.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { closeToApp(); }
		});
		root.addView(x, lp);
	}

	/** Pantalla de carga: logo, texto de progreso y barra. */
	private void addLoading() {
		// Full-screen cover over the GL view while the scene builds.
		lv = new LoadingView(this, new LoadingView.Listener() {
			@Override public void onClose() { closeToApp(); }
			@Override public void on2D() { if (calcOverlay) hideCalcOverlay(); else open2DNoUhd(); }
		});
		lv.setRecording(klfPath);
		loading = lv;
		root.addView(lv, new FrameLayout.LayoutParams(-1, -1));
	}

	private void setLoading(String text) {
		if (lv != null) lv.message(text);
	}

	private int dp(float v) {
		return Math.round(v * getResources().getDisplayMetrics().density);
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
                    // Without a .gps zone the photo would come from the 3D scene: none to wait for.
                    if (satFromScene) satDone = true;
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
            built.echo.setNoiseLevel(Echo2D.DEFAULT_NOISE);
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

    /**
     * Background scene calculation. It runs calcApart with SceneBuilder.LITE forced false and posts
     * the code to the ui handler.
     */
    private void start3D(final boolean low) {
        calcRunning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int n;
                try {
                    final boolean lite = SceneBuilder.LITE;
                    // LITE is static, so the finally block restores it even if calcApart throws.
                    SceneBuilder.LITE = false; // este calculo SI puede ser ALTO
                    try {
                        n = calcApart(low);
                        // Red de seguridad: si la calidad ALTA no termina, se repliega
                        // a LIGERA (salvo visor cerrado o generación ya superada).
                        if (n != 2 && !low && !closed && myGen == GEN) {
                            Log.w("Native3D", "ULTRA HD alta no termino -> ligera");
                            // The retry also runs with LITE false, which is only restored after it.
                            n = calcApart(true);
                        }
                    }
                    finally {
                        SceneBuilder.LITE = lite;
                    }
                }
                catch (Throwable t) {
                    Log.w("Native3D", "3D en segundo plano: " + t);
                    // Any Throwable, including Errors, is reported as 3. Only 2 counts as finished.
                    n = 3;
                }
                final int result = n;
                // Posted in every case, failure included, so calcDone always runs once per job.
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the ui handler, so calcDone gets the background result on that thread.
                        calcDone(result);
                    }
                });
            }
        }, "visor3d-uhd").start();
    }

    /** Fin del cálculo en segundo plano (2 = la escena ULTRA HD ya está en la caché). Con el
     *  aviso de cálculo abierto, o en el visor 3D que cayó al mapa, se reabre con ella (o, si
     *  falló, con el 3D normal); en el reproductor 2D se espera a que se pida el 3D. */
    private void calcDone(int result) {
        calcRunning = false;
        if (closed) return;
        calcResult = result == 2 ? 2 : 3;
        Log.i("Native3D", "ULTRA HD en segundo plano: " + (result == 2 ? "lista" : "no termino (" + result + ")"));
        if (btn3D != null) btn3D.setProgress(-1f);
        boolean waiting = calcOverlay || !mode2d;
        if (calcOverlay) hideCalcOverlay();
        if (result == 2) { if (waiting) reopenUhd(); return; }
        if (waiting) reopenNormal(); else notice(Native3DText.uhdNo);
    }

    /** 3D pedido con la escena solo 2D: con la ULTRA HD en la caché se reabre con ella; si el
     *  cálculo falló, con el 3D normal; si no, se muestra su progreso hasta que termine. */
    private void start3D() {
        if (calcResult == 2 || (!calcRunning && uhdCachedNow())) { reopenUhd(); return; }
        if (calcResult == 3) { reopenNormal(); return; }
        if (!calcRunning) { bgStarted = true; start3D(false); }
        calcOverlay = true;
        if (lv != null) { lv.reset(); lv.setCalcMode(true); lv.progress3D(0f, LoadingView.t(LoadingView.READ)); }
        if (loading != null) { loading.setVisibility(View.VISIBLE); loading.bringToFront(); }
    }

    /** Progreso del cálculo aparte: en la pantalla de carga mientras se ve, y en el anillo del
     *  botón 3D del reproductor. */
    private void calcProgress(String what, float f) {
        if (closed) return;
        if (btn3D != null) btn3D.setProgress(f);
        if (lv != null && loading != null && loading.getVisibility() == View.VISIBLE)
            lv.progress3D(f, LoadingView.t(LoadingView.step3D(f)));
    }

    /** Oculta el aviso de cálculo; el cálculo sigue en segundo plano. */
    private void hideCalcOverlay() {
        calcOverlay = false;
        if (lv != null) lv.setCalcMode(false);
        if (loading != null) loading.setVisibility(View.GONE);
    }

    /** Termina el proceso del cálculo aparte (":visorcalc"). */
    private void killCalc() {
        try {
            String want = getPackageName() + ":visorcalc";
            for (ActivityManager.RunningAppProcessInfo ri
                    : ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRunningAppProcesses())
                if (want.equals(ri.processName)) android.os.Process.killProcess(ri.pid);
        } catch (Throwable ignored) {}
        calcRunning = false;
    }

    /** Carpeta donde SatActivity deja la foto: su caché, la de la app. */
    private File satDir() { return getBaseContext().getCacheDir(); }

    /** La caché del visor cuelga de VisorDirs, la misma que usa CalcService en su proceso. */
    @Override public File getCacheDir() { return es.sylalin.visor.VisorDirs.cache(this); }
    private volatile float isoStep = -1;  // paso de las isobatas dibujadas (-1: ninguna)
    private volatile boolean isoBusy, recoloring, satDone, satFromScene, riding;
    private boolean echoWasOn;
    private volatile boolean echoOn;
    private boolean appFollow;
    private boolean boatThInit;         // el rumbo suavizado ya tiene valor inicial
    private double boatTh;
    private double[] satAsk;            // zona pedida: lat, lon y lado en metros
    private ReplayEchoView rev; private ReplayEchoView rev0, rev1;
    private WpCard card;
    private ObjCard objCard;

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
    final Host host;
    private FrameLayout root, outer;

    private volatile boolean calcOverlay;
    private EchoSettingsPanel esp;
    private Pins.Wp wpSel;

    private final java.util.ArrayList<Pins.Wp> wps = new java.util.ArrayList<>();

    /** puntos guardados en esta sesión que el fichero aún no confirma */
    private final java.util.ArrayList<Pins.Wp> prov = new java.util.ArrayList<>();

    private final java.util.ArrayList<Pins.Wp> shown = new java.util.ArrayList<>();

    /** puntos borrados en esta sesión: se filtran de lo que lea el fichero */
    private final java.util.ArrayList<double[]> deleted = new java.util.ArrayList<>();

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

    /**
     * The order matters: langIdx returns positions in this array, and the first entry is the
     * fallback.
     */
    private static final String[] LANGS = {"es", "en", "de", "it", "fr", "nl", "ro", "bg", "pl"};
    private Echo2D echoU;
    private RoundBtn btn2D, btnX, btn3D;
    private View loading, wake, divider;
    private LinearLayout chSel;
    private SideBar2D side;          // barra lateral izquierda (Eco/Mapa/Canal)
    private int rootW, rootH;
    private int chMode = 2;    // selector de canal: 0, 1 o 2
    private float splitFrac = 0.5f;   // fracción del ancho de la izquierda (Eco)
    private boolean withUni = true;   // incluir el canal uniforme
    private boolean multi;
    private float lx, ly, downX, downY; private long downT; private int lastCol;
    private float pinch, mx, my;
    private boolean brandLogo = true;   // logo en la esquina
    private boolean uniCh2;               // añadir el canal 2 sobre el uniforme

    private void attachGestures() {
        gl.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) {
                float d = getResources().getDisplayMetrics().density;
                int n = e.getPointerCount();
                // Any touch while riding calls userTouched before the event is handled.
                if (riding) rnd.userTouched();   // tocar en vuelo cede el control
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        lx = e.getX(); ly = e.getY(); downX = lx; downY = ly;
                        downT = System.currentTimeMillis(); multi = false;
                        if (card != null && card.isOpen()) card.close();   // tocar dentro la cierra
                        if (objCard != null && objCard.isOpen()) objCard.hide();  // (o la tarjeta lateral)
                        startLongPress(lx, ly, v.getWidth(), v.getHeight());
                        break;
                    // A second finger turns the gesture into multi-touch. It will no longer count
                    // as a tap or a long press.
                    case MotionEvent.ACTION_POINTER_DOWN: multi = true; cancelLongPress();
                        if (n == 2) { pinch = dist(e); mx = (e.getX(0)+e.getX(1))/2; my = (e.getY(0)+e.getY(1))/2; } break;
                    case MotionEvent.ACTION_POINTER_UP:
                        // The position is taken from the finger that stays down, so the next
                        // one-finger move does not jump. The index choice assumes two pointers.
                        pinch = 0; int ki = (e.getActionIndex()==0)?1:0; lx = e.getX(ki); ly = e.getY(ki); break;
                    case MotionEvent.ACTION_MOVE:
                        if (n >= 2) {   // pellizcar = zoom · arrastrar con 2 dedos = desplazar el mapa
                            float nd = dist(e);
                            float nx = (e.getX(0)+e.getX(1))/2, ny = (e.getY(0)+e.getY(1))/2;
                            // Fingers spreading make the ratio below 1. The max(1, …) guards
                            // against division by zero when both fingers meet.
                            if (pinch > 0) rnd.zoom(pinch / Math.max(1, nd));
                            // Pan offsets are converted to dp and halved. The view height in dp is
                            // passed alongside.
                            rnd.pan((nx - mx) / d * 0.5f, (ny - my) / d * 0.5f, v.getHeight() / d);
                            pinch = nd; mx = nx; my = ny;
                        } else {
                            // si se ha arrastrado ya, no es un toque: cancela la pulsación larga
                            if (Math.abs(e.getX() - downX) + Math.abs(e.getY() - downY) > hud.u * 10) cancelLongPress();
                            rnd.rotate((e.getX() - lx)/d, (e.getY() - ly)/d); lx = e.getX(); ly = e.getY();
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        cancelLongPress(); break;
                    case MotionEvent.ACTION_UP:
                        cancelLongPress();
                        // A tap needs one finger only, under 400 ms, and under 12dp of Manhattan
                        // movement from the down point.
                        if (!multi && System.currentTimeMillis() - downT < 400
                                && Math.abs(e.getX()-downX) + Math.abs(e.getY()-downY) < 12*d)
                            tapAt(e.getX(), e.getY(), v.getWidth(), v.getHeight());
                        break;
                }
                // Every event is consumed, so the rest of the gesture keeps arriving here.
                return true;
            }
        });
    }

    private static float dist(MotionEvent e) {
        float dx = e.getX(0) - e.getX(1), dy = e.getY(0) - e.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    // ---- Panel 2D: eco y mapa.

    private void build2D() {
        // Shrinks the GL surface to 1×1 and redraws it only on request while the 2D panels are in
        // use. layout2D gives it its real size only when the 3D view is active.
        gl.setLayoutParams(new FrameLayout.LayoutParams(1, 1, Gravity.TOP | Gravity.START));
        gl.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        rev = new ReplayEchoView(this, lowRam());
        root.addView(rev, new FrameLayout.LayoutParams(
                -1, -1, Gravity.TOP | Gravity.START));
        // Segunda vista de eco (canal 2).
        rev1 = new ReplayEchoView(this, lowRam());
        rev1.showLogo = false;
        rev1.setVisibility(View.GONE);
        // Segundo eco (canal 0) para la vista doble.
        rev0 = new ReplayEchoView(this, lowRam());
        rev0.showLogo = false;
        rev0.setVisibility(View.GONE);
        // Add order sets the drawing order: rev is at the bottom, then rev0, then rev1 on top.
        root.addView(rev0, new FrameLayout.LayoutParams(-1, -1, Gravity.TOP | Gravity.START));
        root.addView(rev1, new FrameLayout.LayoutParams(-1, -1, Gravity.TOP | Gravity.START));
        SharedPreferences sp2 = getSharedPreferences("visor3d", MODE_PRIVATE);
        // A stored split outside 0.25–0.75 is clamped; for example 0.9 becomes 0.75. layout2D
        // clamps again, so values set later stay in range too.
        splitFrac = Math.max(0.25f, Math.min(0.75f, sp2.getFloat("split2d", 0.5f)));
        chMode = Math.max(0, Math.min(2, sp2.getInt("chMode", 2)));   // recuerda el selector entre sesiones
        withUni = sp2.getBoolean("chUni", true);     // recuerda si el uniforme entra en la doble
        uniCh2 = sp2.getBoolean("uniCh2", false);
        // After this, chMode starts as 0 or 2 only.
        if (chMode == 1) chMode = 2;   // el modo 1 se trata como el 2
        map2d = new Replay2D(host.activity(), new Replay2D.Host() {
            public SceneData scene() { return built; }
            public void goToCol(int c) {
                rev.goTo(c);
                if (rev1 != null) rev1.goTo(c);
                if (rev0 != null && rev0.getVisibility() == View.VISIBLE) rev0.goTo(c);
                lastCol = c;
                if (map2d != null) map2d.placeBoat(c);
            }
            public void open3D() { set3D(true); }   // abre la vista 3D
            public void savePoint(String name, double lat, double lon, double dep) {
                savePt(name, lat, lon, dep, false);
            }
            public void goPoint(String name, double lat, double lon) {
                savePt(name, lat, lon, 0, true);
            }
            public void openWpCard(Pins.Wp w, float sx, float sy) { openCard2D(w, sx, sy); }
            public WpDialog dialog() { return wpd; }
        }, getSharedPreferences("visor3d", MODE_PRIVATE));
        root.addView(map2d, new FrameLayout.LayoutParams(-1, -1, Gravity.TOP | Gravity.END));
        {
            SharedPreferences sp = getSharedPreferences("visor3d", MODE_PRIVATE);
            // The stored value is divided by 2.25, so the default 2.0 gives about 0.89.
            map2d.bathyBright = sp.getFloat("bright2d", 2.0f) / 2.25f;
            map2d.satBright = sp.getFloat("mapBright2d", 1.0f);
        }
        esp = new EchoSettingsPanel(this);
        root.addView(esp, new FrameLayout.LayoutParams(esp.pw(), esp.ph(),
                Gravity.TOP | Gravity.START));
        WpDialog.opened = System.currentTimeMillis();
        wpd = new WpDialog(this);
        root.addView(wpd, new FrameLayout.LayoutParams(-1, -1, Gravity.TOP | Gravity.START));
        // Logo como botón que abre las 4S.
        final float dens = getResources().getDisplayMetrics().density;
        wake = new View(this) {
            Bitmap logo = Brand.logo(Viewer3D.this);
            final Paint pnt = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            @Override protected void onDraw(Canvas c) {
                if (logo == null) return;
                pnt.setAlpha(brandLogo ? 140 : 220);
                c.drawBitmap(logo, null, Brand.corner(logo, dens), pnt);
            }
        };
        wake.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { side.show4s(); wake.invalidate(); }
        });
        root.addView(wake, new FrameLayout.LayoutParams(
                Math.round(70 * dens), Math.round(80 * dens), Gravity.TOP | Gravity.START));
        // Barra lateral izquierda colapsable (Eco / Mapa / Canal).
        side = new SideBar2D(this, new SideBar2D.Listener() {
            public void onEcho(boolean on) {
                // el Eco no se apaga sin Mapa
                if (!on && !side.mapOn) { side.mapOn = true; side.invalidate(); }
                relayout2D();
            }
            public void onCh(int m, boolean uni) {
                withUni = uni;
                // The channel choice is saved so it survives between sessions, like chMode and
                // split2d.
                getSharedPreferences("visor3d", MODE_PRIVATE).edit()
                        .putBoolean("chUni", uni).apply();
                setCh(m);
            }
            public void onMap(boolean on) {
                // Same rule as onEcho, seen from the map side.
                if (!on && !side.echoOn) { side.echoOn = true; side.invalidate(); }
                relayout2D();
            }
            public void onNav(String k) { nav(k); }
        });
        root.addView(side, new FrameLayout.LayoutParams(Math.round(56 * dens), -1,
                Gravity.TOP | Gravity.START));
        rev.showLogo = false;
        build2DExtras(dens);
        // Both stay hidden until layout2D runs with a scene built. Before that it never touches
        // their visibility.
        rev.setVisibility(View.INVISIBLE);
        map2d.setVisibility(View.INVISIBLE);
        root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int l, int t, int r, int b,
                                       int ol, int ot, int orr, int ob) {
                int w = r - l, h = b - t;
                // A zero-width layout is skipped. Panels are recomputed only when the size really
                // changes, not on every layout pass.
                if (w <= 0) return;
                if (w != (orr - ol) || h != (ob - ot)) layout2D(w, h);
            }
        });
    }

    /** Recoloca los paneles del 2D con el estado ACTUAL de la barra (sin esperar al layout). */
    private void relayout2D() { if (rootW > 0) layout2D(rootW, rootH); }

    private void layout2D(int w, int h) {
        rootW = w; rootH = h;
        // Before the side bar exists, both panels count as on.
        boolean echoOn = (side == null) || side.echoOn;
        boolean mapOn = (side == null) || side.mapOn;
        float d = getResources().getDisplayMetrics().density;
        // mapW is the width of the left (echo) column; map2d gets the rest. For example, w=1000
        // and splitFrac=0.5 give 500 each. With only one panel on, it takes the full width.
        int mapW = (echoOn && mapOn)
                ? Math.round(w * Math.max(0.25f, Math.min(0.75f, splitFrac))) : w;
        boolean hasEcho = built != null && built.echo1 != null;
        boolean hasCh0 = rev0 != null && echoU != null;   // canal 0 disponible
        boolean layUni = hasEcho && withUni && chMode != 0;          // canal de fondo en la vista
        boolean dual = hasEcho && chMode == 2 && hasCh0;             // dos secciones
        boolean single = hasEcho && (chMode == 1                     // solo la segunda vista
                || (chMode == 2 && !hasCh0));
        // la vista principal se muestra sin eco, con el selector apagado o con el uniforme
        boolean fullH = !hasEcho || chMode == 0 || layUni;
        // The side bar is redrawn only when its copy of the state differs, so repeated layouts
        // cost nothing.
        if (side != null && (side.dual != hasEcho || side.ch != chMode
                || side.uni != withUni)) {
            side.dual = hasEcho; side.ch = chMode; side.uni = withUni; side.invalidate();
        }
        boolean stacked = fullH && (dual || single);                 // montaje de dos secciones
        // Stacked sections split the height in half. With h=1001, split=500, and the lower view
        // gets 501 so no pixel row is lost.
        int split = stacked ? h / 2 : 0;                             // secciones de media altura
        // Uniforme+canal 2: rev1 ocupa la sección inferior en lugar de rev.
        boolean combine = hasEcho && uniCh2 && rev1 != null && fullH;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) rev.getLayoutParams();
        lp.width = mapW; lp.height = h - split; lp.topMargin = split;
        rev.setLayoutParams(lp);
        if (rev1 != null) {   // rev1: sección inferior, superior o altura completa
            lp = (FrameLayout.LayoutParams) rev1.getLayoutParams();
            lp.width = mapW;
            // With combine, rev1 takes the lower section in place of rev, which is then hidden
            // below.
            lp.height = combine ? h - split : (stacked ? split : h);
            lp.topMargin = combine ? split : 0;
            rev1.setLayoutParams(lp);
        }
        if (rev0 != null) {                             // canal 0 (sección superior)
            lp = (FrameLayout.LayoutParams) rev0.getLayoutParams();
            lp.width = mapW; lp.height = stacked ? split : h; lp.topMargin = 0;
            rev0.setLayoutParams(lp);
        }
        // Barra y profundidad solo en una sección de la vista doble.
        rev.showBar = true;  rev.tag = null;  rev.flipV = false;   rev.showDepth = true;
        // In the stacked view only one section draws the bar and depth scale, so they are not
        // shown twice.
        if (rev1 != null) { rev1.showBar = combine || !stacked; rev1.tag = null; rev1.flipV = false;
            rev1.showDepth = combine || !stacked; }
        if (rev0 != null) { rev0.showBar = !stacked; rev0.showDepth = !stacked; }
        lp = (FrameLayout.LayoutParams) map2d.getLayoutParams();
        lp.width = echoOn && mapOn ? (w - mapW) : w; lp.height = h;
        map2d.setLayoutParams(lp);
        boolean m2d = !in3D && built != null;   // vista 2D
        boolean m3d = in3D && built != null;    // vista 3D
        if (m2d || m3d) {
            rev.setVisibility(echoOn && fullH && !combine ? View.VISIBLE : View.GONE);
            // Hidden views are stopped as well as hidden, so they do not keep working off screen.
            if (!(echoOn && fullH && !combine)) rev.stop();
            if (rev1 != null) {
                boolean on1 = echoOn && (single || combine);
                rev1.setVisibility(on1 ? View.VISIBLE : View.GONE);
                if (!on1) rev1.stop();
            }
            if (rev0 != null) {
                boolean on0 = echoOn && dual;
                rev0.setVisibility(on0 ? View.VISIBLE : View.GONE);
                // rev0 only follows goToCol while visible, so it is brought to the last column
                // each time it is shown.
                if (on0) { syncCh(rev0, lastCol); rev0.invalidate(); } else rev0.stop();
            }
            // In 2D, a switched-off map is INVISIBLE rather than GONE. In 3D it is GONE because
            // the GL surface replaces it.
            map2d.setVisibility(m3d ? View.GONE : (mapOn ? View.VISIBLE : View.INVISIBLE));
            if (!echoOn) esp.setVisibility(View.GONE);
            rev.invalidate(); if (rev1 != null) rev1.invalidate();
        }
        map2d.setFullWidth(!echoOn);
        if (divider != null) {
            lp = (FrameLayout.LayoutParams) divider.getLayoutParams();
            lp.width = Math.round(24 * d); lp.height = h;
            // The 24dp divider is centred on the boundary between echo and map, 12dp to each side.
            lp.leftMargin = mapW - Math.round(12 * d);
            divider.setLayoutParams(lp);
            divider.setVisibility((m2d || m3d) && echoOn && mapOn
                    ? View.VISIBLE : View.GONE);
            divider.bringToFront();
        }
        if (chSel != null) {   // selector de canal de fondo, sobre la vista (abajo)
            lp = (FrameLayout.LayoutParams) chSel.getLayoutParams();
            // Unspecified measuring gives the selector's natural width. It is then right-aligned
            // to the echo column, but never closer than 12dp to the left edge.
            chSel.measure(0, 0);
            lp.gravity = Gravity.BOTTOM | Gravity.START;
            lp.topMargin = 0;
            lp.leftMargin = Math.max(Math.round(12 * d),
                    mapW - chSel.getMeasuredWidth() - Math.round(14 * d));
            lp.bottomMargin = Math.round(20 * d);
            chSel.setLayoutParams(lp);
            // sin hueco a la derecha de la barra
            rev.barRightPad = 0;
            if (rev1 != null) rev1.barRightPad = 0;
            chSel.setVisibility(View.GONE);
            paintCh();
        }
        if (m3d && hud != null) {
            int o3w = (echoOn && mapOn) ? mapW : 0;   // panel 3D a la derecha del Eco
            // With the map off, the GL surface and HUD shrink to 1×1 instead of 0, keeping the
            // same collapsed size build2D uses.
            int fullW = (echoOn && mapOn) ? w - mapW : (mapOn ? w : 1), fullH2 = mapOn ? h : 1;
            gl.setLayoutParams(new FrameLayout.LayoutParams(
                    fullW, fullH2, Gravity.TOP | Gravity.END));
            hud.setLayoutParams(new FrameLayout.LayoutParams(
                    fullW, fullH2, Gravity.TOP | Gravity.END));
            hud.setFullW(!echoOn);   // sin Eco, el HUD ocupa todo el ancho
            hud.setVisibility(mapOn ? View.VISIBLE : View.GONE);
            hud.bringToFront();
            if (btn2D != null) {   // volver al mapa 2D
                lp = (FrameLayout.LayoutParams) btn2D.getLayoutParams();
                lp.gravity = Gravity.TOP | Gravity.END;
                lp.leftMargin = 0;
                lp.rightMargin = Math.round(59 * d); lp.topMargin = Math.round(14 * d);
                lp.width = Math.round(35 * d); lp.height = Math.round(35 * d);
                btn2D.setLayoutParams(lp);
                btn2D.setVisibility(mapOn ? View.VISIBLE : View.GONE);
                btn2D.bringToFront();
            }
            if (satAttr != null) {   // atribución de las teselas de satélite
                lp = (FrameLayout.LayoutParams) satAttr.getLayoutParams();
                // Without the echo column, the text moves 70dp in to clear the 70dp-wide logo in
                // the top-left corner.
                lp.leftMargin = o3w + Math.round((echoOn ? 14 : 70) * d);
                lp.topMargin = Math.round(14 * d);
                satAttr.setLayoutParams(lp);
                satAttr.setVisibility(mapOn && built.satOn && !riding ? View.VISIBLE : View.GONE);
                satAttr.bringToFront();
            }
            if (divider != null) divider.bringToFront();
        }
        // bringToFront calls run in this order, so each later view ends up above the earlier ones.
        // The side bar comes after the logo, and the loading view comes last of all.
        if (btnX != null) { btnX.setVisibility((m2d || m3d) ? View.VISIBLE : View.GONE); btn3D.setVisibility(m2d ? View.VISIBLE : View.GONE); btnX.bringToFront(); btn3D.bringToFront(); }   // 2D / 3D
        if (wake != null) wake.bringToFront();
        if (side != null && side.isOpen()) side.bringToFront();   // por encima del logo
        // ajustes del sonda/canal: panel vertical a la izquierda
        lp = (FrameLayout.LayoutParams) esp.getLayoutParams();
        // 60dp places the panel just right of the 56dp side bar. It is centred vertically, and its
        // top is never placed above 0 when the panel is taller than the screen.
        lp.leftMargin = Math.round(60 * d); lp.topMargin = Math.max(0, (h - esp.ph()) / 2);
        esp.setLayoutParams(lp);
        // diálogo de waypoint sobre el ancho del eco
        lp = (FrameLayout.LayoutParams) wpd.getLayoutParams();
        lp.width = mapW; lp.height = h; wpd.setLayoutParams(lp);
        if (loading != null && loading.getVisibility() == View.VISIBLE) loading.bringToFront();
    }


    private int langIdx() {
        // An unknown language falls back to index 0, the first entry of LANGS.
        int i = Arrays.asList(LANGS).indexOf(Replay2D.lang);
        return i < 0 ? 0 : i;
    }
    /** Ajustes del ecograma recordados entre aperturas, junto al klf al que pertenecen. */
    private static int[] keepEcho;
    private static String keepKlf;
    /**
     * Both word tables are indexed by langIdx(), so they must keep the same length and language
     * order.
     */
    private static final String[] CH_WORD = {"Canal", "Channel", "Kanal", "Canale", "Canal", "Kanaal", "Canal", "\u041a\u0430\u043d\u0430\u043b", "Kanał"};
    private static final String[] BOTH_WORD = {"Ambos", "Both", "Beide", "Entrambi", "Les deux", "Beide", "Ambele", "\u0414\u0432\u0430\u0442\u0430", "Oba"};
    private boolean start3d;
    private final TextView[] chBtn = new TextView[3];
    private WpDialog wpd; private double ptDepth; private int ptCh;     /** Ancho de la vista raíz, para la divisoria. */
    private int startCol = -1;
    private EchoSettingsPanel.Listener espL0;
    private final int[][] espSt = new int[2][];
    private int espTarget;
    private final EchoSettingsPanel.Listener espL1 = new EchoSettingsPanel.Listener() {
        @Override
        public void changed() {
            if (rev0 != null) rev0.requestRender();
        }
    };
    /** Refresca los pins del ecograma cada 3 s mientras el visor siga abierto. */
    private final Runnable pollEchoPins = new Runnable() {
        @Override
        public void run() {
            // The chain ends as soon as the viewer is closed or has no player. Nothing else
            // removes it.
            if (!closed && rev != null) {
                syncEchoPins(false);
                ui.postDelayed(this, 3000L);
            }
        }
    };

    private String echoPinSig = "";
    /** Chinchetas de los waypoints en los ecogramas, en la columna más cercana a cada punto;
     *  profundidad y canal los del punto guardado en esta sesión, si lo es. Sin force solo se
     *  rehacen si la lista cambió. */
    private void syncEchoPins(boolean force) {
        if (rev == null || map2d == null) return;
        java.util.ArrayList<Pins.Wp> list = map2d.allWps();
        StringBuilder sb = new StringBuilder();
        for (Pins.Wp w : list) sb.append(w.lat).append(',').append(w.lon).append(';');
        if (!force && sb.toString().equals(echoPinSig)) return;
        echoPinSig = sb.toString();
        rev.clearPins();
        if (rev1 != null) rev1.clearPins();
        for (Pins.Wp w : list) {
            int col = nearestCol(w.lat, w.lon);
            if (col < 0) continue;
            double[] sp = sessPin.get(w.lat + "," + w.lon);
            double depth = sp != null ? sp[1] : w.d;
            // Un punto de la app (sin canal) va en los dos.
            if (sp == null || sp[0] == 0) rev.addPin(col, depth, w);
            if (rev1 != null && (sp == null || sp[0] == 1)) rev1.addPin(col, depth, w);
        }
    }

    /** Pantalla partida del 3D reabierto: eco a la izquierda (splitFrac del ancho, toda la
     *  altura) y el 3D a la derecha; con el eco cerrado, el 3D ocupa todo. */
    private void layoutSplit() {
        if (root == null || hud == null || root.getWidth() <= 0) return;
        int w = root.getWidth();
        boolean echo = splitUi && hud.echoPanel.getVisibility() == View.VISIBLE;
        int ew = echo ? Math.round(w * Math.max(0.25f, Math.min(0.75f, splitFrac))) : 0;
        hud.split = echo;
        gl.setLayoutParams(new FrameLayout.LayoutParams(w - ew, -1, Gravity.TOP | Gravity.END));
        if (echo) hud.echoPanel.setLayoutParams(new FrameLayout.LayoutParams(ew, -1, Gravity.TOP | Gravity.START));
        else hud.layoutEcho();
    }

    /** Abre la pantalla partida en la columna de partida y la rehace al cambiar el tamaño. */
    private void startSplit() {
        if (!hud.echoOn) hud.setEcho(true);
        int c = startCol >= 0 && built != null && built.echo != null && startCol < built.echo.columns() ? startCol : lastCol;
        if (c >= 0) hud.echoPanel.goTo(c);
        root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int orr, int ob) {
                if (r - l != orr - ol || b - t != ob - ot) layoutSplit();
            }
        });
        layoutSplit();
    }

    private String chLabel(int ch) {
        return CH_WORD[langIdx()] + " " + (ch + 1);
    }
    private GradientDrawable pill(int fill, int stroke, float r) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill); d.setCornerRadius(r);
        // At least 1 px so the outline never disappears at low density.
        d.setStroke(Math.max(1, dp(1)), stroke);
        return d;
    }

    private void setCh(int mode) {
        // Si algún reproductor estaba en marcha, tras el cambio sigue solo el visible.
        boolean was = (rev != null && rev.isPlaying())
                || (rev1 != null && rev1.isPlaying())
                || (rev0 != null && rev0.isPlaying());
        chMode = mode;
        getSharedPreferences("visor3d", MODE_PRIVATE).edit().putInt("chMode", chMode).apply();
        relayout2D();
        // Todos los reproductores vuelven a la última columna alcanzada.
        if (rev  != null) rev.goTo(lastCol);
        if (rev1 != null) rev1.goTo(lastCol);
        // rev0 is repositioned only when visible, while rev and rev1 always are.
        if (rev0 != null && rev0.getVisibility() == View.VISIBLE) rev0.goTo(lastCol);
        if (was) {
            // The first visible player in the order rev, rev0, rev1 resumes. Every other one is
            // stopped, including hidden ones. If none is visible, nothing plays.
            ReplayEchoView[] all = { rev, rev0, rev1 };
            ReplayEchoView resume = null;
            for (ReplayEchoView r : all) {
                if (r == null) continue;
                if (resume == null && r.getVisibility() == View.VISIBLE) resume = r;
                else r.stop();
            }
            if (resume != null) resume.play(true);
        }
        Log.i("Native3D", "canales Mirror: "
                + (chMode == 2 ? "los dos" : "solo canal " + (chMode + 1)));
    }

    private void setUniCh2(boolean c2) {
        // Returning early for an unchanged value avoids a preferences write and a relayout.
        if (uniCh2 == c2) return;
        uniCh2 = c2;
        getSharedPreferences("visor3d", MODE_PRIVATE).edit().putBoolean("uniCh2", uniCh2).apply();
        Log.i("Native3D", "UNICH2: vista de un canal -> canal " + (uniCh2 ? 2 : 1));
        // Reapplies the current mode so the layout picks up the new channel.
        setCh(chMode);
    }

    /** Muestra solo el botón del modo activo. */
    private void paintCh() {
        for (int i = 0; i < 3; i++) {
            if (chBtn[i] == null) continue;
            boolean on = i == chMode;
            chBtn[i].setVisibility(on ? View.VISIBLE : View.GONE);
            float dp = getResources().getDisplayMetrics().density;
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xCC0C101C);
            bg.setCornerRadius(12.5f * dp);
            bg.setStroke(Math.max(1, Math.round(dp * 1.5f)), Replay2D.ACCENT);
            chBtn[i].setBackground(bg);
            chBtn[i].setTextColor(0xFFFFFFFF);
        }
    }
    /** Controles propios de la vista 2D: divisoria arrastrable, selector de
     *  canal y botones X y 3D. */
    private void build2DExtras(final float dp) {
        // Divisoria con agarre. Se arrastra con un dedo.
        divider = new View(this) {
            private final Paint pp = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas cv) {
                float w = getWidth(), h = getHeight(), cx = w / 2f;
                pp.setColor(0xFF000000); cv.drawRect(cx - dp*0.5f, 0, cx + dp*0.5f, h, pp);
                pp.setColor(0x52000000);
                cv.drawRoundRect(new RectF(cx - dp*4, h/2f - dp*22, cx + dp*4, h/2f + dp*22),
                        4*dp, 4*dp, pp);
                pp.setColor(0xB3FFFFFF);
                float y = h/2f;
                cv.drawRoundRect(new RectF(cx - dp*1.5f, y - dp*16, cx + dp*1.5f, y + dp*16),
                        1.5f*dp, 1.5f*dp, pp);
            }
        };
        divider.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) {
                // Recomputed on every event so the fraction stays right if the root has moved on
                // screen.
                int[] ro = new int[2]; root.getLocationOnScreen(ro);
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Keeps the parent from taking the drag over.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Until the root has been measured its width is 0, and dividing by it
                        // would give an infinite or NaN fraction.
                        if (rootW > 0) {
                            // Finger position relative to the root's left edge, as a fraction of
                            // its width. For example, a width of 1200 px and a finger 240 px in
                            // gives 0.2, clamped to 0.25.
                            float f = (e.getRawX() - ro[0]) / (float) rootW;
                            f = Math.max(0.25f, Math.min(0.75f, f));
                            // Relayout only when the divider moves at least 2 px. With a width of
                            // 1000 px, going from 0.500 to 0.501 is 1 px and is skipped.
                            if (Math.abs(f - splitFrac) * rootW >= 2f) { splitFrac = f; relayout2D(); }
                        }
                        return true;
                    // The split is persisted once, at the end of the drag, not on every move.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        getSharedPreferences("visor3d", MODE_PRIVATE)
                                .edit().putFloat("split2d", splitFrac).apply();
                        // Reposicionar los reproductores en la última columna.
                        if (rev != null) rev.goTo(lastCol);
                        if (rev1 != null && rev1.getVisibility() == View.VISIBLE)
                            rev1.goTo(lastCol);
                        Log.i("Native3D", "divisoria: ecograma "
                                + Math.round(splitFrac * 100) + " %");
                        return true;
                    default: return true;
                }
            }
        });
        divider.setVisibility(View.GONE);
        // The 24 dp wide strip is the touch target. The visible line is drawn at its centre.
        root.addView(divider, new FrameLayout.LayoutParams(
                Math.round(24 * dp), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START | Gravity.TOP));

        // Botones de canal: solo se ve el modo actual; un toque pasa al siguiente.
        chSel = new LinearLayout(this);
        chSel.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < 3; i++) {
            final int ch = i;
            TextView b = new TextView(this);
            b.setText(ch == 2 ? BOTH_WORD[langIdx()] : chLabel(ch));
            b.setGravity(Gravity.CENTER);
            b.setTypeface(Typeface.DEFAULT_BOLD);
            b.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * dp);
            b.setPadding(Math.round(10 * dp), 0, Math.round(10 * dp), 0);
            b.setOnClickListener(new View.OnClickListener() {
                // Cycles 0, 1, 2, 0: channel 1, channel 2, both.
                @Override public void onClick(View v) { setCh((chMode + 1) % 3); }
            });
            b.setMinWidth(Math.round(74 * dp));
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, Math.round(25 * dp));
            chSel.addView(b, blp);
            chBtn[i] = b;
        }
        paintCh();
        chSel.setVisibility(View.GONE);
        root.addView(chSel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.TOP));

        // «Cerrar a la app»: X arriba a la derecha.
        btnX = new RoundBtn(this, null, true);
        btnX.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { closeToApp(); }
        });
        FrameLayout.LayoutParams xlp = new FrameLayout.LayoutParams(
                Math.round(35 * dp), Math.round(35 * dp), Gravity.END | Gravity.TOP);
        xlp.topMargin = Math.round(14 * dp); xlp.rightMargin = Math.round(14 * dp);
        root.addView(btnX, xlp);

        // Botón 3D, a la izquierda de la X.
        btn3D = new RoundBtn(this, "3D", false);
        btn3D.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { set3D(true); }
        });
        FrameLayout.LayoutParams blp3d = new FrameLayout.LayoutParams(
                Math.round(35 * dp), Math.round(35 * dp), Gravity.END | Gravity.TOP);
        // 59 dp is the X button's 14 dp margin plus its 35 dp width plus a 10 dp gap.
        blp3d.topMargin = Math.round(14 * dp); blp3d.rightMargin = Math.round(59 * dp);
        root.addView(btn3D, blp3d);
        // Ambos parten ocultos.
        btnX.setVisibility(View.GONE);
        btn3D.setVisibility(View.GONE);
    }

    /** Prepara el canal 2 y la vista combinada de los dos canales, si la escena los tiene. */
    private void setupCh1(SceneData d, int col) {
        // With no second channel, only the layout is refreshed.
        if (d.echo1 == null || rev1 == null) {
            relayout2D();
            return;
        }
        // Lock the copy target before its source, the same order used in every nested lock in this
        // class. Reversing it in one place could deadlock against another thread holding the pair
        // the other way.
        synchronized (d.echo1) { synchronized (d.echo) { d.echo1.copySettings(d.echo); } }
        rev1.setEcho(d.echo1, new ReplayEchoView.Listener() {
                        @Override public void onCol(int c) {
                            if (closed || map2d == null) return;
                            lastCol = c;
                            map2d.placeBoat(c); placeBoat(c);
                            syncCh(rev, c);
                            syncCh(rev0, c);
                        }
                        @Override public void onPoint(int c, double depth) {
                            if (closed || map2d == null) return;
                            double[] ll = colLatLon(c);
                            if (ll == null) return;
                            ptCh = 1; ptDepth = depth;
                            wpd.show(WpDialog.nextName(map2d.allWps()), ll[0], ll[1], depth,
                                    colTime(c), new WpDialog.Listener() {
                                public void onSave(String n, double la, double lo, double de) {
                                    savePt(n, la, lo, de, false);
                                }
                                public void onGo(String n, double la, double lo) {
                                    savePt(n, la, lo, 0, true);
                                }
                                    });
                        }
            // The channel 2 view shares channel 1's settings target.
            @Override public void onSettings() { openSettings(0); }
        });
        rev1.goTo(col);
        try {
            echoU = new Echo2D(d.echo.data(), d.echo1.data());
            echoU.depthForCol = d.echo.depthForCol; echoU.echoDepth = d.echo.echoDepth;
            synchronized (echoU) { synchronized (d.echo) { echoU.copySettings(d.echo); } }
            // rev0 no dibuja pins.
            rev0.noPins = true;
            // Los niveles se siembran de los defectos salvo que haya ajustes
            // recordados para el mismo klf.
            if (keepEcho == null || klfPath == null || !klfPath.equals(keepKlf)) {
                synchronized (d.echo) {
                    d.echo.setPalette(0);
                    d.echo.setLevels(esp.low,
                            esp.highAuto ? Echo2D.PALETTE_AUTO_HIGH[0] : esp.high);
                }
                // Store the automatic high level in the panel so it shows the value actually
                // applied.
                if (esp.highAuto) esp.high = Echo2D.PALETTE_AUTO_HIGH[0];
                // Seeding changed channel 1 after the copy above, so channel 2 is copied again.
                synchronized (d.echo1) { synchronized (d.echo) { d.echo1.copySettings(d.echo); } }
            }
            synchronized (echoU) {
                // The combined view uses palette 1, and PALETTE_AUTO_HIGH is indexed by the same
                // palette number as channel 1's palette 0.
                echoU.setPalette(1);
                echoU.setLevels(esp.low,
                        esp.highAuto ? Echo2D.PALETTE_AUTO_HIGH[1] : esp.high);
            }
            rev0.setEcho(echoU, new ReplayEchoView.Listener() {
                @Override public void onCol(int c) {
                    if (closed || map2d == null) return;
                    lastCol = c;
                    map2d.placeBoat(c); placeBoat(c);
                    syncCh(rev, c);
                    syncCh(rev1, c);
                }
                @Override public void onPoint(int c, double depth) {
                    if (closed || map2d == null) return;
                    double[] ll = colLatLon(c);
                    if (ll == null) return;
                    ptCh = 0; ptDepth = depth;
                    wpd.show(WpDialog.nextName(map2d.allWps()), ll[0], ll[1], depth,
                            colTime(c), new WpDialog.Listener() {
                        public void onSave(String n, double la, double lo, double de) {
                            savePt(n, la, lo, de, false);
                        }
                        public void onGo(String n, double la, double lo) {
                            savePt(n, la, lo, 0, true);
                        }
                    });
                }
                @Override public void onSettings() { openSettings(1); }
            });
            rev0.goTo(col);
        } catch (Throwable tu) {
            // Any failure leaves no combined view. openSettings then falls back to target 0.
            echoU = null;
            Log.w("Native3D", "vista doble: " + tu);
        }
        Log.i("Native3D", "Mirror: dos canales (" + d.echo1.columns() + " columnas), vista "
                + (chMode == 2 ? "los dos" : "canal " + (chMode + 1)));
        relayout2D();
    }

    /** Configura el selector de canal del panel de ajustes: -1 lo oculta, 0/1 marca el canal. */
    private void espCh(int mode) {
        boolean can2 = built != null && built.echo1 != null && rev1 != null;
        boolean span = can2 && mode == 0;
        // The channel picker shows only for target 0 and only when a second channel exists. -1
        // hides it.
        esp.chPick = span ? (uniCh2 ? 1 : 0) : -1;
        esp.chL = new EchoSettingsPanel.ChListener() {
            @Override public void pick(int c) {
                setUniCh2(c == 1);
                // Read back from the field rather than from c, so the panel reflects the stored
                // state.
                esp.chPick = uniCh2 ? 1 : 0;
                esp.invalidate();
            }
                };
    }

    /** Guarda los ajustes del destino actual, restaura los del nuevo
     *  y abre o cierra el panel. */
    private void openSettings(int target) {
        if (esp == null || built == null) return;
        // Without a combined view there is only target 0.
        if (target == 1 && echoU == null) target = 0;
        boolean dual = built.echo1 != null && echoU != null;
        if (target != espTarget) {
            // Snapshot order is high, low, noise, scale, scaleAuto, highAuto, fullRange. The
            // restore below must read the same indexes. keepEcho uses a different eight-entry
            // layout with the palette first.
            espSt[espTarget] = new int[]{esp.high, esp.low, esp.noise, esp.scale,
                    esp.scaleAuto ? 1 : 0, esp.highAuto ? 1 : 0, esp.fullRange ? 1 : 0};
            // Null means this target was never shown, so the panel keeps its current values.
            int[] s = espSt[target];
            if (s != null) {
                esp.high = s[0]; esp.low = s[1]; esp.noise = s[2];
                esp.scale = s[3]; esp.scaleAuto = s[4] != 0; esp.highAuto = s[5] != 0;
                esp.fullRange = s[6] != 0;
            }
            espTarget = target;
            esp.setEcho(target == 1 ? echoU : built.echo, target == 1 ? espL1 : espL0);
            esp.targetIcon = dual ? (target == 1 ? "sb_dual_on" : "sb_uni_on") : null;
            espCh(target);
            // Switching target always leaves the panel open, while the same target toggles it.
            if (esp.getVisibility() != View.VISIBLE) esp.toggle(); else esp.invalidate();
        } else {
            esp.targetIcon = dual ? (target == 1 ? "sb_dual_on" : "sb_uni_on") : null;
            espCh(target);
            esp.toggle();
        }
    }

    /** Lleva un visor a la columna dada si está visible y parado. */
    private void syncCh(ReplayEchoView target, int master) {
        if (target == null || target.getVisibility() != View.VISIBLE) return;
        // An equal column returns early. So if goTo reports back through onCol, the echo between
        // players stops after one round.
        if (target.col() == master) return;
        if (target.isPlaying()) return;
        target.goTo(master);
    }

    /** Muestra la escena en la vista 2D. */
    private void show2D(final SceneData s) {
        if (s.echo == null) {
            setLoading(Native3DText.noData);
            if (loading != null) loading.setVisibility(View.VISIBLE);
            return;
        }
        appEchoSettings(s.echo);
        rev.setEcho(s.echo, new ReplayEchoView.Listener() {
            @Override public void onCol(int c) {
                if (closed || map2d == null) return;
                lastCol = c;
                map2d.placeBoat(c);
                placeBoat(c);
                syncCh(rev1, c);
                syncCh(rev0, c);
            }
            @Override public void onPoint(int c, double depth) {
                if (closed || map2d == null) return;
                double[] ll = colLatLon(c);
                if (ll == null) return;
                ptCh = 0; ptDepth = depth;
                wpd.show(WpDialog.nextName(map2d.allWps()), ll[0], ll[1], depth,
                        colTime(c), new WpDialog.Listener() {
                    public void onSave(String n, double la, double lo, double de) {
                        savePt(n, la, lo, de, false);
                    }
                    public void onGo(String n, double la, double lo) {
                        savePt(n, la, lo, 0, true);
                    }
                        });
            }
            @Override public void onSettings() { openSettings(0); }
        });
        // Panel de ajustes: el listener recuerda los ajustes antes de repintar.
        espTarget = 0; espSt[1] = null; espSt[0] = null; esp.targetIcon = null;
        esp.setEcho(s.echo, espL0 = new EchoSettingsPanel.Listener() {
                        @Override public void changed() {
                            try {
                                // These statics outlive this instance. setupCh1 reuses them only
                                // when the klf path matches.
                                keepKlf = klfPath;
                                keepEcho = new int[]{s.echo.palette(), esp.high, esp.low,
                                        esp.noise, esp.scale, esp.scaleAuto ? 1 : 0,
                                        esp.highAuto ? 1 : 0, esp.fullRange ? 1 : 0};
                            } catch (Throwable ignore) {}
                            rev.requestRender();
                            // El canal 2 copia los ajustes del canal 1.
                            SceneData b = built;
                            Echo2D pe1 = b != null ? b.echo1 : null;
                            if (pe1 != null && rev1 != null) {
                                synchronized (pe1) { synchronized (b.echo) { pe1.copySettings(b.echo); } }
                                rev1.requestRender();
                            }
                        }
            });
        // Logo de marca según ultra3d/app/brand.json.
        try {
            InputStream in = getAssets().open("ultra3d/app/brand.json");
            if (in != null) {
                // Only the first read of at most 256 bytes is checked. The flag is set only if the
                // literal text "logo":true appears with no spaces. A missing asset throws, leaving
                // brandLogo unchanged.
                byte[] buf = new byte[256]; int n = in.read(buf); in.close();
                brandLogo = n > 0 && new String(buf, 0, n).contains("\"logo\":true");
                wake.invalidate();
            }
        } catch (Exception ignored) {}
        rev.setVisibility(View.VISIBLE);
        map2d.setVisibility(View.VISIBLE);
        wake.bringToFront();
        // Arranca en startCol si es válida; si no, en la última columna.
        int start = (startCol >= 0 && startCol < s.echo.columns())
                ? startCol : s.echo.columns() - 1;
        rev.goTo(start); lastCol = start;
        setupCh1(s, start);
        // Cleared first so it fires once. It is posted so that set3D runs after show2D has
        // finished.
        if (start3d) { start3d = false; ui.post(new Runnable() { @Override public void run() { set3D(true); } }); }
        map2d.sceneReady();
        // Removing before posting keeps repeated calls from stacking several pollers. The first
        // refresh comes after 800 ms, then every 3 s.
        ui.removeCallbacks(pollEchoPins);
        ui.postDelayed(pollEchoPins, 800);
        Log.i("Native3D", "reproductor 2D listo: " + s.echo.columns() + " columnas");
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
    private final java.util.HashMap<String, double[]> sessPin = new java.util.HashMap<String, double[]>();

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
        if (v) { if (built.only2d) { if (!calcRunning) start3D(true); } else enterMap(false); }   // 2D → 3D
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

    static volatile Viewer3D CUR;     // instancia abierta
    private static boolean guarded;   // manejador de errores ya instalado
    private int qlevel;               // nivel de calidad con el que se abrió
    private boolean paused;           // activity en segundo plano (onPause): el GLSurfaceView se pausa con ella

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

	/** Posicion objetivo y actual del barco (columna fraccionaria). */
	private float posTgt = -1f, posCur = -1f;
	/**
	 * Time of the last target change; `posAnim` keeps ticking for 3 s after it.
	 */
	private long posChangedT;

	// ===================== POSICION COMPARTIDA CON LA APP =====================
	/** Posicion que escribe la app ("frac;ts"). */
	private static final File POS_FILE =
		new File("/storage/emulated/0/Documents/HorizonSonar/.u3d_pos.txt");
	/** Ultima linea leida del archivo de posicion (no repetir). */
	private String posLast;

	/** Instante del ultimo frame de la animacion; 0 = parada. */
	private long animT;
	/** Desliza el barco hacia la posicion recibida con suavizado exponencial. */
	private final Runnable posAnim = new Runnable() { @Override public void run() {
		// Stops once the viewer is closed; the first frame after a stop assumes 33 ms.
		if (closed) return;
		long now = System.currentTimeMillis();
		float dt = animT > 0 ? Math.min(0.2f, (now - animT) / 1000f) : 0.033f;
		animT = now;
		if (posTgt >= 0 && posCur >= 0 && Math.abs(posTgt - posCur) > 0.02f) {
			// Exponential approach with a 0.12 s time constant; dt is capped at 0.2 s, and at 33
			// ms each frame covers about 24 % of the remaining gap.
			posCur += (posTgt - posCur) * (float)(1 - Math.exp(-dt / 0.12));
			placeBoatF(posCur);
		} else if (posTgt >= 0 && posCur != posTgt) {
			// Within 0.02 columns the boat snaps to the target.
			posCur = posTgt; placeBoatF(posCur);
		}
		// sigue mientras haya cambios recientes o falte camino
		if (now - posChangedT < 3000) { ui.postDelayed(this, 33); return; }
		if (posTgt >= 0 && Math.abs(posTgt - posCur) > 0.02f) { ui.postDelayed(this, 33); return; }
		// A zero `animT` tells `readAppPos` that the loop has stopped and must be posted again.
		animT = 0;
	} };

	/** Lee la posicion de la app cada 100 ms. */
	private final Runnable posPoll = new Runnable() { @Override public void run() {
		// Stops itself once the viewer closes.
		if (closed) return;
		readAppPos();
		ui.postDelayed(this, 100);
	} };

	/**
	 * Lee la posicion que escribe la app ("frac;ts") y mueve el barco alli: un salto
	 * grande (o la primera lectura) coloca el barco al momento; lo demas se anima.
	 * Se ignoran posiciones de hace mas de 30 minutos.
	 */
	private void readAppPos() {
		SceneData sc = built;
		// Needs a track of at least two pings; unreadable files are skipped silently.
		if (sc == null || sc.pingX == null || sc.pingX.length < 2) return;
		String line;
		try {
			if (!POS_FILE.isFile()) return;
			BufferedReader br = new BufferedReader(new FileReader(POS_FILE));
			try { line = br.readLine(); } finally { br.close(); }
		} catch (Throwable e) { return; }
		// The same line as last time is ignored, so an unchanged file costs no work.
		if (line == null || line.equals(posLast)) return;
		posLast = line;
		try {
			String[] p = line.trim().split(";");
			float frac = Float.parseFloat(p[0]);
			if (Float.isNaN(frac)) return;
			long ts = p.length > 1 ? Long.parseLong(p[1].trim()) : System.currentTimeMillis();
			// A timestamp older than 30 minutes (1,800,000 ms) is ignored; a line without one
			// counts as now.
			if (System.currentTimeMillis() - ts > 1_800_000) return;
			boolean first = !appFollow || posCur < 0;
			appFollow = true;
			// The fraction is clamped to 0..1 and scaled to a column; e.g. 0.5 over 2001 pings is
			// column 1000.
			float fc = Math.max(0, Math.min(1f, frac)) * (sc.pingX.length - 1);
			posTgt = fc; posChangedT = System.currentTimeMillis();
			// The first reading, or a jump of more than 5 % of the track (100 columns for 2000
			// pings), places the boat at once instead of animating.
			if (first || Math.abs(fc - posCur) > sc.pingX.length * 0.05f) {
				posCur = fc; boatThInit = false; placeBoatF(fc);
			}
			lastCol = Math.round(fc);
			// The animation loop is posted again only when stopped, so there is one loop at a
			// time.
			if (animT == 0) { ui.removeCallbacks(posAnim); ui.post(posAnim); }
		} catch (Throwable e) { Log.w(TAG, "posicion de la app: " + e); }
	}

	/**
	 * Removed first so two polling loops never run together.
	 */
	private void startAppFollow() {
		ui.removeCallbacks(posPoll);
		ui.post(posPoll);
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
