/*
 * Builds and runs a native 3D viewer inside a host: `create` reads the intent, builds the GL view,
 * HUD and loading overlay, and starts two parallel jobs. One is the scene build on its own thread,
 * optionally computed first in a separate service process. The other is a satellite request,
 * answered from the cache or by a helper activity. Both jobs end in `maybeShow`, which only
 * proceeds once `built` is set and `satDone` is true. The static counter `GEN`, copied into
 * `myGen` at open, lets every long step detect a newer open and drop its result. Waypoints, the
 * app's echogram position, seek requests and navigation commands are exchanged with the app
 * through small text files that are polled on the main-thread `ui` handler, and in 2D mode a
 * replay echogram plus map is shown first, with `set3D` switching to and from the GL scene.
 */
package es.sylalin.native3d;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import es.sylalin.viewer3d.SatZone;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Visor 3D nativo (OpenGL ES 3.0) de una grabacion .klf: fondo, sonar, isobatas,
 * satelite, barco, toques sobre el fondo y guardado de puntos. Con ?mode=2d abre
 * primero el reproductor 2D (ecograma + mapa) y el 3D se abre desde el.
 * En ULTRA HD la escena se calcula en un proceso aparte (CalcService).
 */
public class Viewer3D extends ContextWrapper {

	/** Donde vive el visor: da la actividad, lo cierra y dice si es un panel. */
	public interface Host {
		Activity activity();
		boolean panel();
		void close();
	}
	/**
	 * Main-thread handler; work from the build thread, the GL thread and the result receivers is
	 * posted here so views and most fields are touched on one thread.
	 */
	final Handler ui = new Handler(Looper.getMainLooper());
	final Host host;
	private Intent intent;
	/** El visor ha cerrado. */
	private volatile boolean closed;
	/**
	 * Compared against `GEN` after each long step; a mismatch means `create` or `onNewIntent` has
	 * run since, and the finished work is discarded.
	 */
	private int myGen; // generacion con la que se abrio ESTA instancia
	/**
	 * Used from the UI thread and, through `gl.queueEvent`, from the GL thread (picking,
	 * projection, camera fields).
	 */
	Renderer3D rnd;
	private FrameLayout root;
	private GLSurfaceView gl;

	/** Estamos corriendo en el proceso de la APP? */
	static boolean INPROC;
	/** Instancia mas reciente. */
	static volatile Viewer3D CUR;
	/** La instancia se va por "otra grabacion" (no por la X del usuario). */
	boolean superseded;
	/**
	 * Makes `guardAppProcess` install its handler at most once per process, so it never wraps
	 * itself.
	 */
	private static boolean guarded;
	/** Generacion de la apertura en curso. */
	private static volatile int GEN;
	private static volatile boolean reloading;

	/** ?half=1: el visor va junto a la app y sigue su posicion. */
	private boolean half;
	/** ?mode=2d: reproductor 2D; el 3D se abre desde el. */
	private boolean mode2d;
	/** Logo de la marca en el reproductor 2D (brand.json puede apagarlo). */
	private boolean brandLogo = true;
	/** El 3D ya se subio a la grafica (en el modo 2D solo al entrar al 3D). */
	private boolean uploaded3D;
	/** Ruta del .klf a abrir. */
	private String klfPath;
	private View wake;
	private boolean in3D;
	private TextView btn2D;
	private SideBar2D side;
	private TextView satAttr;
	private Replay2D map2d;
	private ReplayEchoView rev;
	private EchoSettingsPanel esp;
	private boolean paused;
	/**
	 * Last root size seen by `layout2D`; zero until the first layout, which makes `relayout2D` a
	 * no-op before then.
	 */
	private int rootW, rootH;
	private SharedPreferences prefs;
	/**
	 * Non-null only when scene layers were moved off the Java heap; `recolor` and `buildIso` must
	 * acquire the layers they read through it and release them afterwards.
	 */
	private HqSpill spill;

	/**
	 * Written by the build thread and read on the UI and GL threads; null until a scene is ready,
	 * and null again after `onDestroy` or an error caught by `guardAppProcess`.
	 */
	volatile SceneData built;
	private UiOverlay hud;
	/** La app no dio zona de satelite: se pide con la de la escena calculada. */
	private volatile boolean satFromScene;
	/** Columna del ecograma donde esta el barco. */
	private int lastCol;
	/** Barco diferido: la escena entro SIN el asset. */
	private boolean boatLater;
	/** Paso (m) de las isobatas construidas; -1 = ninguna. */
	private volatile float isoStep = -1f;
	/**
	 * Guards `buildIso` so only one isobath thread runs at a time; a call while busy returns at
	 * once.
	 */
	private volatile boolean isoBusy;
	/**
	 * `echoOn` mirrors the HUD echogram toggle and is one of the conditions that keep the boat
	 * visible in `placeBoatF`; `echoWasOn` stores the toggle from before a ride, so it can be
	 * restored when the ride ends.
	 */
	private volatile boolean echoOn; private boolean echoWasOn;
	/** El barco sigue la posicion de la app. */
	private boolean appFollow;
	/**
	 * While false, the next heading in app-follow mode is taken as is instead of blended; it is
	 * reset on every jump so the boat does not swing slowly after a seek.
	 */
	private boolean boatThInit;
	/**
	 * Last smoothed heading, in radians, used only while `appFollow` is set.
	 */
	private double boatTh;
	private WpCard card;
	private ObjCard objCard;
	private WpDialog wpd;
	private View loading;
	private TextView loadingText;
	private volatile String satFile;
	private volatile double[] satBounds; // s,w,n,e reales de la imagen recibida
	private TextView notice;
	private volatile boolean satDone;
	private double[] satAsk; // zona pedida (lat, lon, cobertura) — para no aplicar satelites ajenos
	private static final int REQ_SAT = 5101;

	/** Waypoints leidos del fichero de la app. */
	private final ArrayList<Pins.Wp> wps = new ArrayList<Pins.Wp>();
	/** Waypoints recien guardados todavia no leidos del fichero. */
	private final ArrayList<Pins.Wp> prov = new ArrayList<Pins.Wp>();
	/** Waypoints borrados: se filtran del fichero hasta que este los quita. */
	private final ArrayList<double[]> deleted = new ArrayList<double[]>();
	/** Mismo orden que los pines pintados (para el tap). */
	private final ArrayList<Pins.Wp> shown = new ArrayList<Pins.Wp>();
	/** Recarga los waypoints del fichero de la app. */
	private final Runnable pollWps = new Runnable() {
		// Started by `maybeShow` and reposted every 2500 ms for the life of the viewer;
		// `onDestroy` stops it by clearing all `ui` callbacks.
		@Override public void run() {
			refreshWps(false);
			ui.postDelayed(this, 2500);
		}
	};

	/**
	 * Runs on the `native3d-build` thread; progress and results reach views only through
	 * `ui.post`.
	 */
	private void buildScene() {
		try {
			long t0 = System.currentTimeMillis();
			prefs = getSharedPreferences("native3d", 0);
			// The palette saved by `recolor` is loaded before building so the scene texture uses
			// it.
			SceneBuilder.loadPalette(getAssets().open("ultra3d/app/palettes.bin"), prefs.getString("pal", "deep_blue"));
			SceneBuilder.tmpDir = getCacheDir();
			try {
				SceneCache.appStamp = getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
			} catch (Exception e) {}
			boolean low = lowPreset();
			// ULTRA HD needs both the app process and a non-LITE request.
			boolean uhd = INPROC && !SceneBuilder.LITE;
			if (uhd) {
				HqSpill.deleteStale(getCacheDir());
				// `calcApart` blocks this thread until the separate process answers, dies, times
				// out or the open is superseded.
				if (!cached(low)) {
					int res = calcApart(low);
					// The wait can be minutes long, so the generation and closed state are checked
					// again before using the result.
					if (myGen != GEN || isFinishing()) return;
					// Any result other than 2 drops to the normal scene; a user-facing message
					// instead arrives as `UserMsg` and lands in the outer catch.
					if (res != 2) {
						Log.w(TAG, "ULTRA HD: el calculo aparte no termino -> 3D normal");
						SceneBuilder.LITE = true;
					}
				}
			}
			// ULTRA HD ya en la cache: se abre de ella, con el barco y las capas despues
			final boolean cacheOnly = uhd && !SceneBuilder.LITE;
			// Opening from the cache leaves the boat stream null; the boat is loaded later by
			// `afterUpload`.
			if (cacheOnly) {
				SceneBuilder.boatIn = null;
			} else {
				try { SceneBuilder.boatIn = getAssets().open("ultra3d/app/boat.bin"); }
				catch (Exception e) { SceneBuilder.boatIn = null; }
			}
			// These statics steer `SceneBuilder.build`; the `finally` below resets them, so the
			// next build starts from defaults even after an exception.
			SceneCache.lazyHq = cacheOnly ? HqSpill.LAZY : null;
			SceneBuilder.cacheOnly = cacheOnly;
			SceneBuilder.Progress progress = new SceneBuilder.Progress() {
				@Override public void on(final String what, final float f) {
					ui.post(new Runnable() { @Override public void run() {
						setLoading(what + " " + Math.round(f * 100) + " %");
					} });
				}
			};
			SceneData sc;
			try {
				sc = SceneBuilder.build(klfPath, low, progress);
			} catch (SceneBuilder.NotCached nc) {
				Log.w(TAG, "ULTRA HD: no se pudo abrir de la cache -> 3D normal");
				SceneBuilder.LITE = true;
				SceneCache.lazyHq = null;
				SceneBuilder.cacheOnly = false;
				try { SceneBuilder.boatIn = getAssets().open("ultra3d/app/boat.bin"); }
				catch (Exception e) { SceneBuilder.boatIn = null; }
				sc = SceneBuilder.build(klfPath, low, progress);
			} finally {
				SceneCache.lazyHq = null;
				SceneBuilder.cacheOnly = false;
			}
			// Layers are spilled only when the scene came from the cache and is not LITE.
			boolean spillHq = cacheOnly && !sc.lite;
			Log.i(TAG, "escena calculada en " + (System.currentTimeMillis() - t0)
				+ " ms · memoria Java en uso " + usedMb() + " MB");
			// A scene built for an earlier open, or after the viewer closed, is discarded here
			// before anything is published.
			if (myGen != GEN || isFinishing()) {
				Log.i(TAG, "escena de una apertura anterior: se descarta");
				return;
			}
			if (spillHq) {
				// The cache save is awaited before spilling; an interrupt just skips the wait.
				try { SceneCache.awaitSave(); } catch (InterruptedException e) {}
				spill = new HqSpill(getCacheDir());
				Log.i(TAG, "capas del fondo fuera de la memoria Java: " + spill.spill(sc) + " MB · en uso "
					+ usedMb() + " MB");
			}
			boatLater = spillHq;
			// A boat that fails to load leaves `sc.boat` null, and `placeBoatF` then draws
			// nothing.
			if (sc.boat == null && !boatLater) {
				try { sc.boat = Objects3D.boat(getAssets().open("ultra3d/app/boat.bin")); }
				catch (Exception e) { Log.w(TAG, "barco: " + e); }
			}
			// Published before the satellite zone is requested so `maybeShow` can find the scene
			// when the reply comes.
			built = sc;
			if (satFromScene && sc.world != null) {
				// zona del satelite: centro de la escena, lado de 1600..6000 m
				double[] center = sc.world.latLon(0.0, 0.0);
				// Example: cx 300 and cz 200 give span 600, times 4 is 2400, so a 2400 m side; cx
				// 100 gives 800, raised to 1600.
				double span = Math.max(sc.cx, sc.cz) * 2f;
				final double[] zone = { center[0], center[1],
					Math.round(Math.min(6000.0, Math.max(1600.0, span * 4.0)) / 100.0) * 100L };
				ui.post(new Runnable() { @Override public void run() { requestSatelliteAt(zone); } });
			} else if (satFromScene) {
				satDone = true;
			}
			ui.post(new Runnable() { @Override public void run() { maybeShow(); } });
		} catch (final Throwable e) {
			Log.e(TAG, "no se pudo montar el 3D", e);
			ui.post(new Runnable() { @Override public void run() {
				setLoading(e instanceof SceneBuilder.UserMsg ? e.getMessage() : "No se pudo montar el 3D: " + e.getMessage());
			} });
		}
	}

	/** Muestra la escena cuando estan la escena y el satelite. */
	private void maybeShow() {
		// Returns until both the scene and the satellite step are done; it is called from the
		// build path and from `satResult`.
		SceneData sc = built;
		if (sc == null || !satDone) return;
		// Bounds are copied only when an image was accepted; otherwise the scene keeps no
		// satellite file.
		if (satFile != null && satBounds != null) {
			sc.satFile = satFile;
			sc.satS = satBounds[0];
			sc.satW = satBounds[1];
			sc.satN = satBounds[2];
			sc.satE = satBounds[3];
		}
		// Display settings come from prefs every time the scene is shown, with these defaults when
		// unset.
		sc.exag = prefs.getFloat("exag", 2.3f);
		sc.bright = prefs.getFloat("bright", 2.25f);
		sc.mapBright = prefs.getFloat("mapBright", 1f);
		sc.satOn = prefs.getBoolean("sat", true);
		sc.floraOn = prefs.getBoolean("flora", true);
		if (hud != null) {
			boolean hasObjects = sc.tg != null && sc.treeX != null
				&& sc.treeX.length + sc.weedX.length + sc.fishX.length + sc.rockX.length > 0;
			hud.badgeTitle = sc.lite ? Native3DText.map3d : "ULTRA MEGA HD";
			hud.badgeSub = !sc.lite || hasObjects;
		}
		// In 2D mode the GPU upload waits until `set3D(true)` first opens the 3D view.
		if (!mode2d) rnd.setScene(sc);
		// Removed first so one pending `afterUpload` exists at a time.
		ui.removeCallbacks(afterUpload);
		ui.postDelayed(afterUpload, 500);
		if (loading != null) loading.setVisibility(View.GONE);
		String pal = prefs.getString("pal", "deep_blue");
		int palIdx = 0;
		// Unknown saved ids leave index 0.
		for (int i = 0; i < SceneBuilder.palIds.length; i++)
			if (SceneBuilder.palIds[i].equals(pal)) palIdx = i;
		hud.setPalettes(SceneBuilder.palIds, SceneBuilder.palLuts, palIdx);
		hud.setStats(sc.minD, sc.maxD, sc.areaM2);
		hud.panel.setValue("exag", sc.exag);
		hud.panel.setValue("bright", sc.bright);
		hud.panel.setValue("mapBright", sc.mapBright);
		hud.panel.setValue("sat", sc.satOn ? 1f : 0f);
		hud.panel.setValue("flora", sc.floraOn ? 1f : 0f);
		boolean track = prefs.getBoolean("track", false);
		// Water is always off here; the "water" setting drives ride mode instead, so its panel
		// value starts at 0.
		rnd.setWater(false);
		rnd.trackOn = track;
		boolean lines = prefs.getBoolean("lines", false);
		rnd.linesOn = lines;
		hud.panel.setValue("lines", lines ? 1f : 0f);
		hud.panel.setValue("step", prefs.getFloat("step", 0.5f));
		// Isobaths are built only when lines are on, not during the scene build.
		if (lines) buildIso();
		hud.panel.setValue("water", 0f);
		hud.panel.setValue("track", track ? 1f : 0f);
		int objects = (sc.weedX != null ? sc.weedX.length : 0) + (sc.treeX != null ? sc.treeX.length : 0)
			+ (sc.fishX != null ? sc.fishX.length : 0) + (sc.rockX != null ? sc.rockX.length : 0);
		hud.panel.setLabel("flora", Native3DText.flora + " (" + objects + ")");
		// In the 2D player the HUD stays hidden until `set3D` shows the 3D view.
		hud.setVisibility(mode2d && !in3D ? View.GONE : View.VISIBLE);
		// The attribution label is created once, the first time a scene with a satellite image is
		// shown.
		if (sc.satFile != null && satAttr == null) {
			satAttr = new TextView(this);
			satAttr.setText("Im\u00e1genes \u00a9 Google");
			satAttr.setTextSize(TypedValue.COMPLEX_UNIT_PX, hud.u * 8f);
			satAttr.setTextColor(-2130706433);
			satAttr.setShadowLayer(hud.u * 2f, 0f, hud.u, -16777216);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START);
			lp.topMargin = Math.round(hud.u * 25f);
			lp.leftMargin = Math.round(hud.u * 14f);
			root.addView(satAttr, lp);
		}
		if (satAttr != null) satAttr.setVisibility(sc.satOn && (!mode2d || in3D) ? View.VISIBLE : View.GONE);
		// A forced read paints pins immediately; the poll then rereads every 2.5 s.
		refreshWps(true);
		ui.removeCallbacks(pollWps);
		ui.postDelayed(pollWps, 2500);
		// App-position following starts only in half mode without the 2D player.
		if (half && !mode2d) startAppFollow();
		// ?focus=fish|tree|rock&idx=n: la camara encuadra ese objeto
		String focus = getIntent() != null ? getIntent().getStringExtra("focus") : null;
		// An `idx` past the end of the chosen list, or an unknown kind, leaves `fx` NaN and the
		// camera untouched.
		if (focus != null && sc.tg != null) {
			int idx = getIntent().getIntExtra("idx", 0);
			float fx, fy, fd, size = 1f;
			if (focus.equals("fish") && sc.tg.fish != null && sc.tg.fish.size() > idx) {
				Targets.Fish fish = sc.tg.fish.get(idx);
				fx = (float) fish.x; fy = (float) fish.y; fd = (float) fish.depth;
				size = 1.2f;
			} else if (focus.equals("tree") && sc.tg.struct != null && sc.tg.struct.trees.size() > idx) {
				Targets.Tree tree = sc.tg.struct.trees.get(idx);
				// Trees are framed at mid-height; e.g. depth 10 and height 4 give fd 8, size
				// max(2, 10) = 10 and a camera distance of 22.
				fx = (float) tree.x; fy = (float) tree.y; fd = (float) (tree.depth - tree.h * 0.5);
				size = (float) Math.max(2.0, tree.h * 2.5);
			} else if (focus.equals("rock") && sc.tg.rocks != null && sc.tg.rocks.size() > idx) {
				Targets.Rock rock = sc.tg.rocks.get(idx);
				fx = (float) rock.x; fy = (float) rock.y; fd = (float) rock.depth;
				size = 2f;
			} else {
				fy = 0f; fx = Float.NaN; fd = 0f;
			}
			if (!Float.isNaN(fx)) {
				// Scene to renderer coordinates: x minus cx, z is cz minus y, and height is depth
				// times exaggeration; e.g. depth 8 at exag 2.3 gives ty -18.4.
				final float tx = fx - sc.cx;
				final float tz = sc.cz - fy;
				final float ty = -fd * sc.exag;
				Log.i(TAG, "enfoque " + focus + " #" + idx + " en " + tx + "," + tz + " prof " + fd);
				final float dist = size * 2.2f;
				// Applied after 3 s and on the GL thread, since the camera fields belong to the
				// renderer.
				ui.postDelayed(new Runnable() { @Override public void run() {
					gl.queueEvent(new Runnable() { @Override public void run() {
						rnd.tx = tx;
						rnd.ty = ty;
						rnd.tz = tz;
						rnd.dist = dist;
						rnd.pitch = 0.25f;
						// The minimum distance is lowered so the camera is allowed as close as the
						// framing needs.
						rnd.minDist = Math.min(rnd.minDist, dist * 0.3f);
					} });
				} }, 3000);
			}
		}
		// The echogram starts with the saved palette, levels from 0 to that palette's auto-high
		// value and noise level 3.
		if (sc.echo != null) {
			int echoPal = prefs.getInt("echoPal", 0);
			sc.echo.setPalette(echoPal);
			sc.echo.setLevels(0.0, Echo2D.PALETTE_AUTO_HIGH[echoPal]);
			sc.echo.setNoiseLevel(3);
			hud.echoPanel.setEcho(sc.echo, new EchoPanel.Listener() {
				@Override public void onCol(int col) {
					lastCol = col;
					placeBoat(col);
					// While riding, every new column re-derives the playback speed from the track.
					if (riding) rideSpeed(col);
				}
				@Override public void onClose() {
					// During a ride, closing only hides the panel; the echogram toggle stays on
					// for the ride.
					if (riding) { hud.echoPanel.setVisibility(View.GONE); return; }
					hud.setEcho(false);
				}
				@Override public void onSaveCol(int col) { saveAtCol(col); }
			});
		}
		// The 2D player is filled only now that a scene exists.
		if (mode2d) show2D(sc);
	}

	/** La escena ULTRA HD de esta grabacion ya esta en la cache? */
	private boolean cached(boolean low) {
		try {
			File dir = SceneCache.root();
			// Any failure counts as not cached, so `buildScene` goes on to compute the scene
			// apart.
			return SceneCache.enabled && dir != null
				&& new File(new File(dir, SceneCache.hash(SceneCache.key(klfPath, low))), "scene.bin").isFile();
		} catch (Throwable e) {
			return false;
		}
	}

	/** No duplica un punto que ya esta en el fichero de la app (coincidencia lat/lon). */
	private static boolean same(double aLat, double bLat) { return Math.abs(aLat - bLat) < 0.000003; }

	/** Relee los waypoints de la app, quitando los borrados y los provisionales ya confirmados. */
	private void refreshWps(boolean force) {
		// With `force`, the pins are repainted even when `readWps` returns null, which otherwise
		// leaves the lists untouched.
		if (force) Pins.lastSig = "";
		ArrayList<Pins.Wp> list = Pins.readWps();
		if (list == null) {
			if (force) pushPins();
			return;
		}
		// Backwards so `remove(i)` does not shift entries still to be checked.
		for (int i = list.size() - 1; i >= 0; i--) {
			for (double[] del : deleted) {
				if (same(del[0], list.get(i).lat) && same(del[1], list.get(i).lon)) { list.remove(i); break; }
			}
		}
		// A provisional point is dropped once the file holds a point at the same position, which
		// means the app has stored it.
		for (int i = prov.size() - 1; i >= 0; i--) {
			for (Pins.Wp w : list) {
				if (same(w.lat, prov.get(i).lat) && same(w.lon, prov.get(i).lon)) { prov.remove(i); break; }
			}
		}
		wps.clear();
		wps.addAll(list);
		pushPins();
	}

	/** Objetos seleccionables de la escena (peces, arboles, vegetacion, rocas). */
	private ArrayList<ObjCard.Obj> objList() {
		// Returns an empty list when there are no targets or flora is hidden, so hidden objects
		// cannot be tapped either.
		ArrayList<ObjCard.Obj> l = new ArrayList<ObjCard.Obj>();
		SceneData sc = built;
		if (sc == null || sc.tg == null || !sc.floraOn) return l;
		Targets.Result tg = sc.tg;
		if (tg.fish != null) for (Targets.Fish f : tg.fish) {
			ObjCard.Obj o = new ObjCard.Obj(); o.k = "fish";
			o.x = (float) f.x; o.y = (float) f.y; o.depth = (float) f.depth;
			// The echogram column is the middle of the fish's span; e.g. first 100 and lastI 105
			// give round(102.5) = 103. `flt` keeps the fish at its own depth in `pickObject`.
			o.col = (int) Math.round((f.first + f.lastI) / 2.0); o.flt = true; o.color = -15539;
			l.add(o);
		}
		if (tg.struct != null && tg.struct.trees != null) for (Targets.Tree t : tg.struct.trees) {
			ObjCard.Obj o = new ObjCard.Obj(); o.k = "tree";
			o.x = (float) t.x; o.y = (float) t.y; o.depth = (float) t.depth;
			o.h = (float) t.h; o.w = (float) t.w;
			o.col = (int) Math.round((t.i0 + t.i1) / 2.0); o.color = -6264004;
			l.add(o);
		}
		if (tg.struct != null && tg.struct.weed != null) for (Targets.Weed w : tg.struct.weed) {
			ObjCard.Obj o = new ObjCard.Obj(); o.k = "weed";
			o.x = (float) w.x; o.y = (float) w.y; o.depth = (float) w.depth; o.h = (float) w.h;
			o.col = w.i; o.color = -8409526;
			l.add(o);
		}
		if (tg.struct != null && tg.struct.rocky != null) for (Targets.Rocky r : tg.struct.rocky) {
			ObjCard.Obj o = new ObjCard.Obj(); o.k = "rocky";
			o.x = (float) r.x; o.y = (float) r.y; o.depth = (float) r.depth;
			o.col = r.i; o.color = -9472900;
			l.add(o);
		}
		if (tg.rocks != null) for (Targets.Rock r : tg.rocks) {
			ObjCard.Obj o = new ObjCard.Obj(); o.k = "rock";
			o.x = (float) r.x; o.y = (float) r.y; o.depth = (float) r.depth;
			o.h = (float) r.h; o.w = (float) r.w;
			o.col = r.i; o.color = -3684401;
			l.add(o);
		}
		return l;
	}

	/** Tipo de fondo en el punto tocado (roca, lodo, grava o arena) con su profundidad;
	 *  null en la escena ligera o fuera de la malla. */
	private ObjCard.Obj bottomObj(SceneData sc, float px, float pz, int col) {
		// The LITE scene has no hardness or roughness layers, so no bottom card is offered.
		if (sc.lite) return null;
		HQ.Result hq = sc.hq;
		if (hq == null || hq.hard == null || hq.rough == null) return null;
		// Local coordinates back to grid cells of size `c`; e.g. cx 500, px 10, c 2 gives gx =
		// round(510 / 2) = 255.
		int gx = Math.round((sc.cx + px) / (float) hq.c);
		int gz = Math.round((sc.cz - pz) / (float) hq.c);
		if (gx < 0 || gz < 0 || gx >= hq.W || gz >= hq.H) return null;
		// Layers are stored row by row with width `W`.
		int k = gz * hq.W + gx;
		if (hq.mask != null && hq.mask[k] == 0) return null; // celda fuera de la zona dibujada
		double hard = hq.hard[k], rough = hq.rough[k], rockness = hq.rock != null ? hq.rock[k] : 0;
		ObjCard.Obj o = new ObjCard.Obj(); o.k = "bottom";
		String mat; int matCol;
		// Rock wins first, then mud, gravel and sand. Example: hard 0.2 gives 0.5 for mud; hard
		// 0.6 and rough 0.5 give 0.5 times 0.57, about 0.29, so gravel.
		if (rockness > 0.5) { mat = ObjCard.T2.rock; matCol = -9472900; }
		else if (clamp01((0.40 - hard) / 0.40) >= 0.25) { mat = ObjCard.T2.mud; matCol = -7706043; }
		else if (clamp01((hard - 0.45) / 0.30) * clamp01((rough - 0.30) / 0.35) >= 0.25) { mat = ObjCard.T2.gravel; matCol = -4604220; }
		else { mat = ObjCard.T2.sand; matCol = -1847398; }
		o.title = ObjCard.T2.bottom + ": " + mat;
		o.color = matCol;
		float d = Objects3D.sampleDepth(sc, px, pz);
		// A depth that cannot be sampled is shown as 0.
		o.depth = Float.isNaN(d) ? 0 : d;
		o.col = col;
		return o;
	}
	private static double clamp01(double v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

	/** Objeto mas cercano al toque en pantalla (dentro de 18 u). */
	private ObjCard.Obj pickObject(float sx, float sy, int vw, int vh) {
		// Called on the GL thread from `tapAt`; the limit is compared squared, so with u 2 the
		// radius is 36 px and the threshold 1296.
		SceneData sc = rnd.scene();
		if (sc == null) return null;
		ObjCard.Obj best = null; float bd = hud.u * 18f * (hud.u * 18f);
		for (ObjCard.Obj o : objList()) {
			float px = o.x - sc.cx, pz = sc.cz - o.y;
			float d = o.depth;
			// Objects on the bottom use the terrain depth under them so they match the drawn
			// relief; fish keep their stored depth.
			if (!o.flt) { float sd = Objects3D.sampleDepth(sc, px, pz); if (!Float.isNaN(sd)) d = sd; }
			// The projected point is lifted 40 % of the object's height so a tap on its body
			// counts; a null projection skips the object.
			float[] proj = rnd.project(px, (o.h > 0 ? 0.4f * o.h : 0f) + -d, pz, vw, vh);
			if (proj == null) continue;
			float dd = (proj[0] - sx) * (proj[0] - sx) + (proj[1] - sy) * (proj[1] - sy);
			if (dd < bd) { bd = dd; best = o; }
		}
		return best;
	}

	/**
	 * The card is created on first use; its action seeks the app's echogram in half mode,
	 * otherwise it opens the echogram panel at the object's column.
	 */
	private void showObj(final ObjCard.Obj o, float sx, float sy) {
		if (objCard == null) {
			objCard = new ObjCard(this, hud.u);
			root.addView(objCard, new FrameLayout.LayoutParams(-2, -2));
		}
		Log.i(TAG, "TOQUE objeto " + o.k + (o.title != null ? " (" + o.title + ")" : "")
			+ " columna " + o.col + " prof " + o.depth + " alto " + o.h
			+ " ancho " + o.w + " x " + o.x + " y " + o.y);
		objCard.show(o, sx, sy, root.getWidth(), root.getHeight(), new Runnable() { @Override public void run() {
			if (half && !mode2d) {
				seekApp(o.col);
			} else {
				if (!hud.echoOn) hud.setEcho(true);
				hud.echoPanel.goTo(o.col);
			}
		} });
	}

	private void pushPins() {
		SceneData sc = built;
		if (sc == null || sc.world == null) return;
		// solo los waypoints a menos de 6 radios de la escena
		float skyR = Math.max(sc.cx, sc.cz) * 6f;
		shown.clear();
		ArrayList<Pins.Wp> all = new ArrayList<Pins.Wp>(wps);
		all.addAll(prov);
		// Sized for every candidate and trimmed to the `n` floats written, since some waypoints
		// are filtered out.
		float[] buf = new float[all.size() * 4];
		int n = 0;
		for (Pins.Wp w : all) {
			double[] xz = sc.world.localXZ(w.lat, w.lon);
			float x = (float) xz[0], z = (float) xz[1];
			if (Math.abs(x) > skyR || Math.abs(z) > skyR) continue;
			// A point saved here keeps its measured depth; others take the terrain depth, falling
			// back to `minD` off the mesh. `w.x`, `w.z` and `w.d` are overwritten for `wpCol` and
			// the card.
			float depth = (w.mine && w.d > 0) ? w.d : Objects3D.sampleDepth(sc, x, z);
			if (Float.isNaN(depth)) depth = sc.minD;
			w.x = x; w.z = z; w.d = depth;
			buf[n++] = x; buf[n++] = -depth; buf[n++] = z;
			buf[n++] = (w == wpSel) ? 1f : 0f; // seleccionado
			shown.add(w);
		}
		// alto del pin fijo en pantalla
		float pinH = Math.max(hud.u * 30f, 78f) / Math.max(1, gl.getHeight());
		rnd.setPins(Arrays.copyOf(buf, n), pinH);
	}

	/** Columna del ecograma mas cercana a un waypoint (a menos de 40 m), o -1. */
	private int wpCol(Pins.Wp w) {
		SceneData sc = built;
		// Uses `w.x` and `w.z` as last set by `pushPins` or `openCard2D`; the search limit is 40
		// m, compared squared.
		if (sc == null || sc.pingX == null) return -1;
		float bx = w.x + sc.cx, bz = sc.cz - w.z;
		float bestD = 40f * 40f; int best = -1;
		for (int i = 0; i < sc.pingX.length; i++) {
			float ex = sc.pingX[i] - bx, ez = sc.pingY[i] - bz;
			float d = ex * ex + ez * ez;
			if (d < bestD) { bestD = d; best = i; }
		}
		return best;
	}

	private Pins.Wp wpSel; // el waypoint de la tarjeta (resaltado)

	/**
	 * `idx` comes from `pickPin` and matches the order of `shown` written by the last `pushPins`.
	 */
	private void openCard(int idx, float sx, float sy) {
		if (idx < 0 || idx >= shown.size()) return;
		final Pins.Wp w = shown.get(idx);
		if (card == null) {
			card = new WpCard(this, hud.u);
			root.addView(card, new FrameLayout.LayoutParams(-2, -2));
		}
		// Setting `wpSel` then repainting makes the selected pin carry the highlight flag.
		wpSel = w; pushPins();
		final int col = wpCol(w);
		card.show(w.name, w.lat, w.lon, col >= 0, sx, sy, root.getWidth(), root.getHeight(),
			 new WpCard.Listener() {
			@Override public void onEcho() {
				if (half && !mode2d) {
					seekApp(col);
				} else {
					if (!hud.echoOn) hud.setEcho(true);
					hud.echoPanel.goTo(col);
				}
			}
			@Override public void onGo() {
				Pins.command("go", w.lat, w.lon, w.name);
				notice(Pins.T.going + " " + (w.name != null ? w.name : ""));
				// Outside a panel the viewer returns to the app 700 ms after the notice is shown.
				if (!host.panel()) ui.postDelayed(new Runnable() { @Override public void run() { closeToApp(); } }, 700);
			}
			@Override public void onDel() {
				Pins.command("del", w.lat, w.lon, w.name);
				// se filtra hasta que el fichero de la app ya no lo tenga
				deleted.add(new double[] { w.lat, w.lon });
				wps.remove(w); prov.remove(w);
				Pins.lastSig = "";
				notice(Pins.T.deleted);
			}
			@Override public void onClose() {
				wpSel = null; pushPins(); // quita el resaltado
			}
		});
	}

	// ===================== PULSACION LARGA -> GUARDAR PUNTO =====================
	private static final long LONG_PRESS_MS = 650;
	private float lpX, lpY;
	private int lpW, lpH;
	private boolean lpArmed;
	/**
	 * The flag is cleared before saving so a later `cancelLongPress` does not act on a press that
	 * has already fired.
	 */
	private final Runnable longPress = new Runnable() {
		@Override public void run() {
			lpArmed = false;
			saveAtScreen(lpX, lpY, lpW, lpH);
		}
	};

	/**
	 * Any pending press is cancelled first; nothing is armed before a scene exists.
	 */
	private void startLongPress(float x, float y, int vw, int vh) {
		cancelLongPress();
		if (built == null) return;
		lpX = x; lpY = y; lpW = vw; lpH = vh;
		lpArmed = true;
		ui.postDelayed(longPress, LONG_PRESS_MS);
	}

	private void cancelLongPress() {
		if (lpArmed) { ui.removeCallbacks(longPress); lpArmed = false; }
	}

	/** Guarda un punto en la posicion de una COLUMNA del ecograma, con su profundidad medida. */
	private void saveAtCol(int col) {
		SceneData sc = built;
		// Needs the ping track and world coordinates; out-of-range columns and pings without a
		// position save nothing.
		if (sc == null || sc.pingX == null || sc.world == null) return;
		if (col < 0 || col >= sc.pingX.length) return;
		float wx = sc.pingX[col], wz = sc.pingY[col];
		if (Float.isNaN(wx) || Float.isNaN(wz)) return;
		float px = wx - sc.cx, pz = sc.cz - wz;
		double[] ll = sc.world.latLon(px, pz);
		double depth = Double.NaN;
		// Depth comes from the echogram's bottom for that column when available; otherwise the
		// notice shows no depth and the pin stores 0.
		if (sc.echo != null && sc.echo.depthForCol != null && col < sc.echo.depthForCol.length)
			depth = sc.echo.depthForCol[col];
		String name = Pins.pointName();
		Pins.savePoint(ll[0], ll[1], name);
		Pins.Wp prv = new Pins.Wp();
		prv.lat = ll[0]; prv.lon = ll[1]; prv.name = name; prv.mine = true;
		prv.d = Double.isNaN(depth) ? 0 : (float) depth;
		prov.add(prv);
		pushPins();
		placeBoat(col);
		// The notice drops the first three characters of the generated name; depth is printed with
		// Locale.US, e.g. 12.345 becomes "12.3 m".
		notice(Pins.T.saved + " · " + name.substring(3)
			+ (Double.isNaN(depth) ? "" : String.format(Locale.US, " · %.1f m", depth)));
		try { ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(30); } catch (Throwable e) {}
	}

	/** Guarda un punto en el fondo bajo el dedo. */
	private void saveAtScreen(final float sx, final float sy, final int vw, final int vh) {
		// Terrain picking runs on the GL thread with the renderer's current camera; the result is
		// handled back on the UI thread.
		gl.queueEvent(new Runnable() { @Override public void run() {
			final float[] hit = rnd.pickTerrain(sx, sy, vw, vh);
			final SceneData sc = rnd.scene();
			ui.post(new Runnable() { @Override public void run() {
				// A press that misses the terrain only shows the hint.
				if (hit == null || sc == null || sc.world == null) { notice(Pins.T.holdBottom); return; }
				double[] ll = sc.world.latLon(hit[0], hit[1]);
				float depth = Objects3D.sampleDepth(sc, hit[0], hit[1]);
				String name = Pins.pointName();
				Pins.savePoint(ll[0], ll[1], name);
				Pins.Wp prv = new Pins.Wp();
				prv.lat = ll[0]; prv.lon = ll[1]; prv.name = name; prv.mine = true;
				prv.d = Float.isNaN(depth) ? 0 : depth;
				prov.add(prv); // aparece enseguida; la app lo confirma en su siguiente lectura
				pushPins();
				notice(Pins.T.saved + " · " + name.substring(3)
					+ (Float.isNaN(depth) ? "" : String.format(Locale.US, " · %.1f m", depth)));
				try { ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(30); } catch (Throwable e) {}
			} });
		} });
	}

	private final Runnable hideNotice = new Runnable() { @Override public void run() {
		if (notice != null) notice.setVisibility(View.GONE);
	} };

	/** Aviso breve sobre la vista. */
	private void notice(String text) {
		// The view is created once and restyled on each call; removing `hideNotice` first gives
		// every new text the full 3.2 s.
		float u = hud.u;
		if (notice == null) {
			notice = new TextView(this);
			notice.setTextColor(-1);
			notice.setGravity(Gravity.CENTER);
			notice.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
			GradientDrawable bg = new GradientDrawable();
			bg.setColor(-183890406);
			bg.setCornerRadius(12 * u);
			bg.setStroke(Math.max(1, Math.round(u)), 620756991);
			notice.setBackground(bg);
			notice.setElevation(10 * u);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			lp.bottomMargin = Math.round(88 * u);
			root.addView(notice, lp);
		}
		notice.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * u);
		notice.setPadding(Math.round(16 * u), Math.round(12 * u), Math.round(16 * u), Math.round(12 * u));
		notice.setMaxWidth(root.getWidth() - Math.round(32 * u));
		notice.setText(text);
		notice.setVisibility(View.VISIBLE);
		notice.bringToFront();
		ui.removeCallbacks(hideNotice);
		ui.postDelayed(hideNotice, 3200);
	}

	/**
	 * X del visor. El PANEL solo se quita; el reproductor 2D cierra directo. Si no, y
	 * Android cerro la app mientras tanto (su pid cambio), se arranca la app y se le deja
	 * en .u3d_ret.txt la grabacion a reabrir.
	 */
	void closeToApp() {
		// Checked in order: a panel is only removed, the 2D player finishes directly, and only the
		// full-screen 3D checks whether the app process is still alive.
		if (host.panel()) {
			Log.i(TAG, "X del panel 3D: se quita el panel (la app sigue delante, sin pausa)");
			finish();
			return;
		}
		if (mode2d) {
			Log.i(TAG, "volver a la app (reproductor): directo, al historial");
			if (map2d != null) map2d.stopPolling();
			finish();
			return;
		}
		try {
			int now = appPid();
			// A pid known at open that differs now, including 0 when no app process is found,
			// counts as the app having been closed.
			boolean died = appPidAtOpen != 0 && now != appPidAtOpen;
			Log.i(TAG, "volver a la app: pid " + appPidAtOpen + " -> " + now
				+ (died ? " (Android la cerro) -> arranco y reabro la grabacion" : " -> directo a la grabacion"));
			if (died) {
				if (klfPath != null) {
					try {
						FileWriter fw = new FileWriter(new File(
							"/storage/emulated/0/Documents/HorizonSonar/.u3d_ret.txt"), false);
						// The file holds "path;millis" for the app to reopen the recording.
						fw.write(klfPath + ";" + System.currentTimeMillis()); fw.close();
					} catch (Throwable e) { Log.w(TAG, "u3d_ret: " + e); }
				}
				Intent li = getPackageManager().getLaunchIntentForPackage(getPackageName());
				if (li != null) {
					// The app is started in a fresh task that replaces any old one.
					li.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(li);
				}
			}
		} catch (Throwable e) { Log.w(TAG, "volver a la app: " + e); }
		finish();
	}

	/** PID del proceso principal de la app; 0 si no se ve. */
	private int appPid() {
		try {
			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses())
				if (getPackageName().equals(p.processName)) return p.pid;
		} catch (Throwable e) {}
		return 0;
	}

	/** Boton atras: cierra primero lo que haya abierto encima. */
	public void back() {
		// Each press closes only the topmost open layer: waypoint card, point dialog, echo
		// settings, then 3D back to the player.
		if (card != null && card.isOpen()) { card.close(); return; }
		if (wpd != null && wpd.isOpen()) { wpd.close(); return; }
		if (esp != null && esp.getVisibility() == View.VISIBLE) { esp.setVisibility(View.GONE); return; }
		if (mode2d && in3D) { set3D(false); return; } // atras vuelve al reproductor
		// In the player, back sends the app to "live" through `nav` and then leaves.
		if (mode2d) { nav("live"); return; }
		closeToApp();
	}

	// ===================== GESTOS =====================
	private float lx, ly, downX, downY, pinch, mx, my;
	private long downT;
	private boolean multi;
	/**
	 * Raw touch handling on the GL view: taps and long presses are told apart from drags by time
	 * and travel.
	 */
	private void attachGestures() {
		gl.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent e) {
				// Movement is converted to dp so rotation and pan speed do not depend on screen
				// density.
				float den = getResources().getDisplayMetrics().density;
				int n = e.getPointerCount();
				// Any touch during a ride is reported so the renderer knows the user moved the
				// camera.
				if (riding) rnd.userTouched();
				switch (e.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						lx = e.getX(); ly = e.getY(); downX = lx; downY = ly;
						downT = System.currentTimeMillis(); multi = false;
						// Touching the scene closes any open card first.
						if (card != null && card.isOpen()) card.close(); // al tocar fuera, se cierra
						if (objCard != null && objCard.isOpen()) objCard.hide();
						startLongPress(lx, ly, v.getWidth(), v.getHeight());
						break;
					case MotionEvent.ACTION_POINTER_DOWN:
						// A second finger cancels the long press and is marked so lifting it is
						// not taken as a tap.
						multi = true; cancelLongPress();
						if (n == 2) { pinch = dist(e); mx = (e.getX(0)+e.getX(1))/2; my = (e.getY(0)+e.getY(1))/2; }
						break;
					case MotionEvent.ACTION_POINTER_UP:
						// The remaining finger's position becomes the new reference so rotation
						// continues without a jump.
						pinch = 0; int k = e.getActionIndex() == 0 ? 1 : 0;
						lx = e.getX(k); ly = e.getY(k);
						break;
					case MotionEvent.ACTION_MOVE:
						if (n >= 2) {
							float d = dist(e), ax = (e.getX(0)+e.getX(1))/2, ay = (e.getY(0)+e.getY(1))/2;
							// The ratio is previous over current distance, so spreading the
							// fingers gives less than 1; a first move after lifting a finger skips
							// zoom because `pinch` is 0.
							if (pinch > 0) rnd.zoom(pinch / Math.max(1f, d));
							rnd.pan((ax - mx) / den * 0.5f, (ay - my) / den * 0.5f, v.getHeight() / den);
							pinch = d; mx = ax; my = ay;
						} else {
							// si se mueve mas de ~10 u ya NO es una pulsacion larga
							if (Math.abs(e.getX() - downX) + Math.abs(e.getY() - downY) > 10 * hud.u)
								cancelLongPress();
							rnd.rotate((e.getX() - lx) / den, (e.getY() - ly) / den);
							lx = e.getX(); ly = e.getY();
						}
						break;
					case MotionEvent.ACTION_UP:
						cancelLongPress();
						// toque: un dedo, <400 ms, <12 dp
						if (!multi && System.currentTimeMillis() - downT < 400
							&& Math.abs(e.getX() - downX) + Math.abs(e.getY() - downY) < 12 * den)
							tapAt(e.getX(), e.getY(), v.getWidth(), v.getHeight());
						break;
					case MotionEvent.ACTION_CANCEL:
						cancelLongPress();
						break;
				}
				// Returning true consumes every event so the GL view receives the full gesture.
				return true;
			}
		});
	}
	private static float dist(MotionEvent e) {
		float dx = e.getX(0) - e.getX(1), dy = e.getY(0) - e.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	// ===================== TOQUE: WAYPOINT, OBJETO O PUNTO DEL FONDO =====================
	private void tapAt(final float sx, final float sy, final int vw, final int vh) {
		gl.queueEvent(new Runnable() { @Override public void run() {
			int idx = rnd.pickPin(sx, sy, 52f * hud.u, vw, vh);
			if (idx >= 0) { final int i2 = idx; ui.post(new Runnable() { @Override public void run() { openCard(i2, sx, sy); } }); return; }
			ObjCard.Obj ob = pickObject(sx, sy, vw, vh);
			if (ob != null) { final ObjCard.Obj o2 = ob; ui.post(new Runnable() { @Override public void run() { showObj(o2, sx, sy); } }); return; }
			float[] xz = rnd.pickTerrain(sx, sy, vw, vh);
			final SceneData sc = rnd.scene();
			if (xz != null && sc != null && sc.pingX != null) {
				// columna del recorrido mas cercana al punto tocado
				float tx = xz[0] + sc.cx, tz = sc.cz - xz[1];
				int best = -1; float bd = Float.MAX_VALUE;
				for (int i2 = 0; i2 < sc.pingX.length; i2++) {
					float ddx = sc.pingX[i2] - tx, ddz = sc.pingY[i2] - tz;
					float dd = ddx * ddx + ddz * ddz;
					if (dd < bd) { bd = dd; best = i2; }
				}
				// 225 is 15 m squared; a farther track gives -1, so no seek happens but the bottom
				// card can still appear.
				final int col = (best >= 0 && bd <= 15f * 15f) ? best : -1; // a menos de 15 m
				final ObjCard.Obj bo = bottomObj(sc, xz[0], xz[1], col);
				ui.post(new Runnable() { @Override public void run() {
					if (col >= 0 && half && !mode2d) {
						seekApp(col);
					} else if (col >= 0 && hud.echoOn) {
						hud.echoPanel.goTo(col);
					}
					if (bo != null) showObj(bo, sx, sy);
				} });
			}
		} });
	}

	// ===================== RIDE =====================
	/** Modo ride: la camara sigue al barco mientras el ecograma se reproduce. */
	private void ride(boolean on) {
		// Needs an echogram and ignores a request for the current state.
		SceneData sc = built;
		if (sc == null || sc.echo == null || on == riding) return;
		riding = on;
		if (on) {
			if (objCard != null) objCard.hide();
			if (card != null && card.isOpen()) card.close();
			// The echogram state from before the ride is remembered so ending the ride can hide it
			// again.
			echoWasOn = hud.echoOn;
			if (!hud.echoOn) hud.setEcho(true);
			placeBoat(lastCol);
			rnd.setFollow(true);
			// The badge is hidden and the bar redrawn so it disappears immediately.
			hud.hideBadge = true; hud.bar.invalidate();
			if (satAttr != null) satAttr.setVisibility(View.GONE);
			hud.echoPanel.boatMark = true;
			hud.echoPanel.play(true);
		} else {
			hud.echoPanel.play(false);
			hud.echoPanel.speed = 1;
			hud.echoPanel.boatMark = false;
			rnd.setFollow(false); // encuadre entero otra vez
			hud.hideBadge = false; hud.bar.invalidate();
			if (satAttr != null) satAttr.setVisibility(sc.satOn ? View.VISIBLE : View.GONE);
			final SceneData sc2 = rnd.scene();
			// Reframing the whole scene runs on the GL thread after the follow camera is released.
			if (sc2 != null) gl.queueEvent(new Runnable() { @Override public void run() { rnd.frame(sc2); } });
			if (!echoWasOn) hud.setEcho(false);
			placeBoat(lastCol);
		}
	}
	/** Velocidad del ride segun la distancia recorrida por columna alrededor de col. */
	private void rideSpeed(int col) {
		SceneData sc = built;
		if (sc == null || sc.pingX == null) return;
		// Window of 60 columns each side, sampled every 4th ping; pings without a position are
		// skipped.
		int n = sc.pingX.length, a = Math.max(0, col - 60), b = Math.min(n - 1, col + 60);
		double len = 0; float px = Float.NaN, py = Float.NaN;
		for (int i = a; i <= b; i += 4) {
			float wx = sc.pingX[i], wz = sc.pingY[i];
			if (Float.isNaN(wx)) continue;
			if (!Float.isNaN(px)) len += Math.hypot(wx - px, wz - py);
			px = wx; py = wz;
		}
		// Path length per column; e.g. 6 m over 120 columns is 0.05 m, so 1.6 / 3 = 0.53; 0.002 m
		// gives 13.3, capped to 8; no movement gives 4.
		double stepM = len / Math.max(1, b - a);
		double kn = stepM > 1e-4 ? (1.6 / (stepM * 60.0)) : 4.0;
		hud.echoPanel.speed = Math.max(0.3, Math.min(8, kn));
	}

	// ===================== AJUSTES =====================
	private void setting(String name, float v) {
		// Settings are ignored until the renderer has a scene; prefs must already be loaded by
		// `buildScene`.
		SceneData sc = rnd.scene();
		if (sc == null) return;
		SharedPreferences.Editor ed = prefs.edit();
		if (name.equals("exag")) { sc.exag = v; ed.putFloat("exag", v); }
		else if (name.equals("bright")) { sc.bright = v; ed.putFloat("bright", v); }
		else if (name.equals("mapBright")) { sc.mapBright = v; ed.putFloat("mapBright", v); }
		else if (name.equals("sat")) { sc.satOn = v != 0; ed.putBoolean("sat", sc.satOn);
			if (satAttr != null) satAttr.setVisibility(sc.satOn ? View.VISIBLE : View.GONE); }
		else if (name.equals("flora")) { sc.floraOn = v != 0; ed.putBoolean("flora", sc.floraOn); }
		else if (name.equals("lines")) { rnd.linesOn = v != 0; ed.putBoolean("lines", v != 0);
			// Turning lines on rebuilds only when the stored step differs from the one already
			// built.
			if (v != 0 && isoStep != prefs.getFloat("step", 0.5f)) buildIso(); }
		else if (name.equals("step")) { ed.putFloat("step", v); ed.apply(); if (rnd.linesOn) buildIso(); else isoStep = -1; }
		else if (name.equals("water")) { ride(v != 0); }
		else if (name.equals("track")) { rnd.trackOn = v != 0; ed.putBoolean("track", v != 0); placeBoat(lastCol); }
		ed.apply();
	}

	// ===================== BARCO =====================
	/** El barco sigue la COLUMNA del ecograma. */
	private void placeBoat(int col) { placeBoatF(col); }

	/** Barco en una columna fraccionaria (interpolada entre dos pings). */
	private void placeBoatF(float posF) {
		// Nothing is drawn without a renderer scene, a ping track or a boat model.
		SceneData sc = rnd == null ? null : rnd.scene();
		if (sc == null || sc.pingX == null || sc.boat == null) return;
		int last = sc.pingX.length - 1;
		// Example: 10.25 gives c 10, c1 11, fr 0.25 and cnear 10, so the position is a quarter of
		// the way to ping 11.
		float pos = Math.max(0f, Math.min(last, posF));
		int c = (int) Math.floor(pos);
		int c1 = Math.min(last, c + 1);
		int cnear = Math.round(pos);
		float fr = pos - c;
		float px = sc.pingX[c], pz = sc.pingY[c], px1 = sc.pingX[c1], pz1 = sc.pingY[c1];
		// A missing ping takes its neighbour's position; a missing neighbour keeps the ping as is.
		if (Float.isNaN(px) || Float.isNaN(pz)) { px = px1; pz = pz1; }
		else if (!Float.isNaN(px1) && !Float.isNaN(pz1)) { px += (px1 - px) * fr; pz += (pz1 - pz) * fr; }
		if (Float.isNaN(px) || Float.isNaN(pz)) {
			// sin posicion: fuera de appFollow se oculta el barco
			if (!appFollow) rnd.setBoat(new float[16], new float[16], false);
			return;
		}
		float bx = px - sc.cx, bz = sc.cz - pz; // local del mapa
		// rumbo: de 30 columnas atras a 30 adelante
		int ia = Math.max(0, cnear - 30), ib = Math.min(last, cnear + 30);
		float dx = sc.pingX[ib] - sc.pingX[ia], dy = sc.pingY[ib] - sc.pingY[ia];
		double th;
		// Zero or unknown displacement keeps the last heading in app-follow mode, otherwise
		// heading 0.
		if (!Float.isNaN(dx) && (dx != 0 || dy != 0)) th = -Math.atan2(dx, dy);
		else if (appFollow) th = boatTh;
		else th = 0;
		if (appFollow) {
			// suavizado del rumbo por el camino corto
			double d = Math.atan2(Math.sin(th - boatTh), Math.cos(th - boatTh));
			if (boatThInit) th = boatTh + d * 0.25;
			boatTh = th; boatThInit = true;
		}
		float[] rot = M3.axisAngle(0f, 1f, 0f, th);
		if (!Float.isNaN(dx) && (dx != 0 || dy != 0)) rnd.setDir(dx, -dy);
		// Example: borderD 4 and minD 3 give min(2, 2.7) = 2, so the boat sits at -2.
		float by = -Math.min(sc.borderD * 0.5f, sc.minD * 0.9f);
		float sampled = Objects3D.sampleDepth(sc, bx, bz);
		float floor = Float.isNaN(sampled) ? sc.minD : sampled;
		float[] mat = new float[16];
		// Scaled to the gap to the bottom: floor 10 and by -2 give h 8 and a width of tan 30°
		// times 8, about 4.6.
		float h = Math.max(0.01f, floor + by);
		M3.compose(mat, 0, bx, by, bz, rot, Math.max(0.05f, (float) Math.tan(Math.toRadians(30.0)) * h), h, 1f);
		// The boat is only shown when something ties it to a column: echogram, track, ride, 2D
		// player or app position.
		rnd.setBoatAt(bx, by, bz, rot, mat, echoOn || rnd.trackOn || riding || mode2d || appFollow);
	}
	/** Columna que el 3D pide a la app ("frac;ts"). */
	private static final File SEEK_FILE =
		new File("/storage/emulated/0/Documents/HorizonSonar/.u3d_seek.txt");

	/** Pide a la app que vaya a esta columna y lleva alli el barco. */
	private void seekApp(int col) {
		SceneData sc = built;
		// Needs at least two pings so the fraction below has a nonzero divisor.
		if (sc == null || sc.pingX == null || sc.pingX.length < 2 || col < 0) return;
		int n = sc.pingX.length;
		col = Math.min(n - 1, col);
		// The column as a fraction of the track plus a timestamp; e.g. column 250 of 1001 pings
		// gives "0.250000;millis".
		final String line = String.format(Locale.US, "%.6f;%d",
			(double) col / (n - 1), System.currentTimeMillis());
		// Written on a worker thread so file access stays off the UI thread.
		new Thread(new Runnable() { @Override public void run() {
			try {
				FileWriter fw = new FileWriter(SEEK_FILE, false);
				fw.write(line); fw.write('\n'); fw.close();
			} catch (Throwable e) { Log.w(TAG, "seek app: " + e); }
		} }, "native3d-seek").start();
		Log.i(TAG, "ecograma de la app -> columna " + col + " (" + line + ")");
		appFollow = true;
		// The boat jumps straight to the column; resetting `boatThInit` avoids blending in the old
		// heading.
		posTgt = col; posCur = col; posChangedT = System.currentTimeMillis(); boatThInit = false;
		lastCol = col;
		placeBoatF(posCur);
	}

	// ===================== SATELITE =====================
	private void requestSatellite() {
		// The zone comes from the file next to the recording; without it the scene's own extent is
		// used later.
		double[] s = SatZone.of(klfPath + ".gps");
		if (s == null) {
			// sin zona de la app: se pide con la de la escena cuando este calculada
			satFromScene = true;
			return;
		}
		requestSatelliteAt(s);
	}
	private void requestSatelliteAt(final double[] s) {
		// Stored so `satResult` can reject a reply whose image does not contain this centre.
		satAsk = s; // la respuesta se valida contra esta zona
		final String satKey = String.format(Locale.US, "nat_%.5f_%.5f_%.0f", s[0], s[1], s[2]);
		try {
			// The cache name comes from the key's hash; files of 20000 bytes or less are not taken
			// as cached images.
			File cF = new File(getCacheDir(), "sat_" + Math.abs(satKey.hashCode()) + "_hd.jpg");
			if (cF.isFile() && cF.length() > 20000) { // imagen ya en la cache
				// Bounds are rebuilt from the zone: half the coverage in metres over 111320 m per
				// degree; e.g. 2000 m at latitude 40 gives about 0.0090° of latitude and 0.0117°
				// of longitude.
				double[] c = s; double latR = (c[2] / 2) / 111320.0,
					lonR = (c[2] / 2) / (111320.0 * Math.cos(Math.toRadians(c[0])));
				Intent ci = new Intent(); ci.putExtra("ok", true); ci.putExtra("file", cF.getName());
				ci.putExtra("s", c[0] - latR); ci.putExtra("w", c[1] - lonR);
				ci.putExtra("n", c[0] + latR); ci.putExtra("e", c[1] + lonR);
				Log.i(TAG, "satelite de la cache (zona ya vista): " + cF.getName());
				// Updating the modification time keeps zones in use out of the 20-day cleanup.
				cF.setLastModified(System.currentTimeMillis()); // no caducar zonas usadas
				satResult(ci); return;
			}
			// Old images are cleaned only when a new one has to be fetched.
			cleanSatCache();
		} catch (Throwable ce) { Log.w(TAG, "satelite cache: " + ce); }
		try {
			Intent i = new Intent();
			i.setClassName(getPackageName(), "es.sylalin.viewer3d.SatActivity");
			i.putExtra("lat", s[0]); i.putExtra("lon", s[1]); i.putExtra("cover", s[2]);
			i.putExtra("key", satKey);
			i.putExtra("half", half);
			// The receiver is built on `ui`, so its result arrives on the main thread.
			i.putExtra("rr", new SatReply(ui, this));
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// If the activity cannot start, the satellite step is marked done so the scene still
			// shows.
			startActivity(i);
		} catch (Throwable e) { Log.w(TAG, "satelite: " + e); satDone = true; }
	}
	/** Borra de la cache las imagenes de satelite sin uso en 20 dias. */
	private void cleanSatCache() {
		try {
			File[] fs = getCacheDir().listFiles();
			// The cutoff is 20 days in milliseconds.
			long cut = System.currentTimeMillis() - 20L * 24 * 3600 * 1000;
			if (fs == null) return;
			for (File f : fs)
				if (f.getName().startsWith("sat_") && f.getName().endsWith(".jpg") && f.lastModified() < cut)
					f.delete();
		} catch (Throwable ignored) {}
	}

	/** Respuesta de SatActivity -> hilo de la vista. WeakRef: no retiene el visor. */
	private static final class SatReply extends ResultReceiver {
		private final WeakReference<Viewer3D> ref;
		/**
		 * Holds the viewer weakly; a reply after the viewer is gone is dropped.
		 */
		SatReply(Handler h, Viewer3D v) { super(h); ref = new WeakReference<Viewer3D>(v); }
		@Override protected void onReceiveResult(int code, Bundle data) {
			Viewer3D v = ref.get();
			if (v == null) return;
			Intent i = new Intent();
			if (data != null) i.putExtras(data);
			v.satResult(i);
		}
	}

	private void satResult(Intent i) {
		if (closed) return;
		// descarta una imagen que no cubre la zona pedida
		if (i != null && satAsk != null && i.getBooleanExtra("ok", false)) {
			double s = i.getDoubleExtra("s", 0), w = i.getDoubleExtra("w", 0),
			       n = i.getDoubleExtra("n", 0), e = i.getDoubleExtra("e", 0);
			// Only the requested centre is tested: it must fall inside the returned south, west,
			// north and east bounds.
			if (!(satAsk[0] >= s && satAsk[0] <= n && satAsk[1] >= w && satAsk[1] <= e)) {
				Log.i(TAG, "satelite de otra grabacion: se ignora"); return;
			}
		}
		if (i != null && i.getBooleanExtra("ok", false)) {
			satFile = new File(getCacheDir(), i.getStringExtra("file")).getAbsolutePath();
			satBounds = new double[] { i.getDoubleExtra("s", 0), i.getDoubleExtra("w", 0),
				i.getDoubleExtra("n", 0), i.getDoubleExtra("e", 0) };
		}
		// Failure and success both end the satellite step, so `maybeShow` never waits forever on
		// the image.
		satDone = true;
		maybeShow();
	}

	// ===================== CALCULO EN PROCESO APARTE =====================
	/** Respuesta de CalcService: 1 = progreso; el resto es el codigo final. */
	private static final class CalcReply extends ResultReceiver {
		private final WeakReference<Viewer3D> owner;
		volatile int code; volatile String msg; volatile boolean user;
		/**
		 * Built without a handler, so results arrive on a binder thread; progress is posted to
		 * `ui` and the final code is handed over under the object's lock.
		 */
		CalcReply(Viewer3D v) { super(null); owner = new WeakReference<Viewer3D>(v); }
		@Override protected void onReceiveResult(int c, final Bundle d) {
			if (c == 1) { // progreso: al hilo de la vista
				final Viewer3D v = owner.get();
				if (v != null && d != null) {
					final String what = d.getString("what"); final float f = d.getFloat("f");
					v.ui.post(new Runnable() { @Override public void run() {
						v.setLoading(what + " " + Math.round(f * 100) + " %"); } });
				}
				return;
			}
			// `notifyAll` wakes the `wait` in `calcApart` as soon as a final code arrives.
			synchronized (this) { code = c; if (d != null) { msg = d.getString("msg"); user = d.getBoolean("user"); } notifyAll(); }
		}
	}

	/** Calcula la escena en el proceso de CalcService y espera. Devuelve 2 si termino bien,
	 *  3 con mensaje (lanza UserMsg si es para el usuario), 0 si no arranca, se muere o se cuelga. */
	private int calcApart(final boolean low) throws SceneBuilder.UserMsg {
		final CalcReply rr = new CalcReply(this);
		try {
			Intent ci = new Intent();
			ci.setClassName(getPackageName(), "es.sylalin.native3d.CalcService");
			ci.putExtra("klf", klfPath); ci.putExtra("low", low);
			ci.putExtra("rr", rr);
			startService(ci);
		} catch (Throwable e2) {
			Log.w(TAG, "calculo aparte: no arranca: " + e2);
			return 0;
		}
		Log.i(TAG, "ULTRA HD: se calcula en un proceso aparte (memoria Java de la app en uso "
			+ usedMb() + " MB)");
		long t0 = System.currentTimeMillis(), aliveAt = 0;
		synchronized (rr) {
			while (rr.code == 0 && !closed && myGen == GEN) {
				// Waking every second lets the loop check liveness, closing and generation even
				// without a reply.
				try { rr.wait(1000); } catch (InterruptedException ie) { return 0; }
				long now = System.currentTimeMillis();
				if (calcAlive()) aliveAt = now;
				// el proceso desaparecio sin responder
				else if (now - t0 > 8000 && now - aliveAt > 4000 && rr.code == 0) {
					Log.w(TAG, "calculo aparte: el proceso ya no esta");
					return 0;
				}
				// After 15 minutes the computation is given up as hung.
				if (now - t0 > 15 * 60 * 1000) return 0; // colgado
			}
		}
		// A code 3 marked for the user becomes `UserMsg`, shown as is by `buildScene`'s catch.
		if (rr.code == 3 && rr.user) throw new SceneBuilder.UserMsg(rr.msg);
		if (rr.code == 3) Log.w(TAG, "calculo aparte: " + rr.msg);
		return rr.code;
	}

	/** Sigue vivo el proceso del calculo? Si no se puede consultar, se da por vivo. */
	private boolean calcAlive() {
		try {
			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			// The computation runs in the app's ":u3dcalc" process; if the process list cannot be
			// read it counts as alive, leaving only the timeouts.
			String calcName = getPackageName() + ":u3dcalc";
			for (ActivityManager.RunningAppProcessInfo pi : am.getRunningAppProcesses())
				if (calcName.equals(pi.processName)) return true;
			return false;
		} catch (Throwable t) {
			return true;
		}
	}

	// ===================== REPINTAR =====================
	/** Memoria Java libre minima (MB) para repintar con las capas en disco. */
	static final long RECOLOR_MIN_FREE_MB = 70;
	/** Memoria Java libre minima (MB) para abrir en ULTRA HD. */
	static final long UHD_MIN_FREE_MB = 90;
	private volatile boolean recoloring;
	/** Repinta la textura del fondo con otra paleta. */
	private void recolor(final int pal) {
		// Reads the renderer's scene, so nothing happens before the upload.
		final SceneData sc = rnd.scene();
		// la escena ligera no tiene capas que repintar; tampoco mientras ya pinta
		if (sc == null || sc.hq == null || recoloring) return;
		// With spilled layers the free heap is checked after a GC; e.g. a 512 MB limit with 460 MB
		// in use leaves 52 MB, below 70, so nothing is repainted.
		if (spill != null) {
			Runtime rt = Runtime.getRuntime();
			rt.gc();
			long free = (rt.maxMemory() >> 20) - usedMb();
			if (free < RECOLOR_MIN_FREE_MB) {
				Log.w(TAG, "repintar: memoria Java libre " + free + " MB (< "
					+ RECOLOR_MIN_FREE_MB + "), no se repinta");
				return;
			}
		}
		recoloring = true;
		// The palette is saved and the legend updated at once, before the texture is ready.
		prefs.edit().putString("pal", SceneBuilder.palIds[pal]).apply();
		hud.setLegendLut(SceneBuilder.palLuts[pal]);
		hud.bar.invalidate();
		new Thread(new Runnable() { @Override public void run() {
			try {
				Textures.Options o = new Textures.Options();
				o.preset = sc.preset; o.sonarOn = true; o.exag = 2.3;
				HqSpill ll = spill;
				boolean oneMore = false; // se cargaron tambien "nrm" y "ao"
				if (ll != null) {
					// capas en disco: se cargan solo las que usa la composicion
					ll.acquire("base", "weed", "shade", "normalKeep");
					if (sc.hq.shade == null || sc.normalKeep == null) {
						ll.acquire("nrm", "ao");
						oneMore = true;
					}
				}
				try {
					Textures tx = Textures.compose(sc.hq, SceneBuilder.palLuts[pal], o, sc.normalKeep);
					rnd.setAlbedo(tx.albedo);
				} finally {
					if (ll != null) { ll.release(); if (oneMore) ll.release(); }
				}
			} catch (Throwable e) { Log.w(TAG, "repintar: " + e); }
			// Cleared after any outcome so later palette changes are not blocked.
			recoloring = false;
		} }, "native3d-recolor").start();
	}

	/** Isobatas: se calculan al encenderlas (no en el build), con el paso de los ajustes. */
	private volatile boolean riding; // modo ride
	/**
	 * Runs on its own thread; the step is read once at start, so a change made meanwhile is caught
	 * by the check at the end.
	 */
	private void buildIso() {
		final SceneData sc = built;
		if (sc == null || sc.hq == null || isoBusy) return;
		final float step = prefs.getFloat("step", 0.5f);
		isoBusy = true;
		new Thread(new Runnable() { @Override public void run() {
			try {
				long t = System.currentTimeMillis();
				HqSpill ll = spill;
				// Only the "base" layer is loaded from disk for the build and released afterwards.
				if (ll != null) ll.acquire("base");
				Isobaths iso;
				try { iso = Isobaths.build(sc.hq, sc.TW, sc.TH, step, 0.44); }
				finally { if (ll != null) ll.release(); }
				rnd.setIso(IsoLayer.render(iso));
				// `isoStep` is set only on success, so after a failure it keeps the last built
				// step.
				isoStep = step;
				Log.i(TAG, "isobatas cada " + step + " m: " + iso.polys.size() + " curvas, "
					+ iso.labels.size() + " etiquetas · " + (System.currentTimeMillis() - t) + " ms");
			} catch (Throwable e) { Log.w(TAG, "isobatas: " + e); }
			isoBusy = false;
			// el paso cambio mientras se calculaba: se rehacen con el nuevo
			if (isoStep != prefs.getFloat("step", 0.5f) && rnd.linesOn)
				ui.post(new Runnable() { @Override public void run() { buildIso(); } });
		} }, "native3d-iso").start();
	}

	// ===================== REPRODUCTOR 2D =====================
	private void build2D() {
		// The GL view shrinks to 1x1 and renders on demand so the surface exists but does not draw
		// while the player is in front.
		gl.setLayoutParams(new FrameLayout.LayoutParams(1, 1, Gravity.TOP | Gravity.START));
		gl.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		rev = new ReplayEchoView(this, lowRam());
		root.addView(rev, new FrameLayout.LayoutParams(-1, -1, Gravity.TOP | Gravity.START));
		// The map reads the current scene through `built`, so it sees nothing until the build
		// finishes.
		map2d = new Replay2D(host.activity(), new Replay2D.Host() {
			@Override public SceneData scene() { return built; }
			@Override public void goToCol(int col) { rev.goTo(col); }
			@Override public void open3D() { set3D(true); }
			@Override public void savePoint(String name, double lat, double lon, double depth) {
				savePt(name, lat, lon, depth, false);
			}
			@Override public void goPoint(String name, double lat, double lon) { savePt(name, lat, lon, 0.0, true); }
			@Override public void openWpCard(Pins.Wp wp, float sx, float sy) { openCard2D(wp, sx, sy); }
			@Override public WpDialog dialog() { return wpd; }
		}, getSharedPreferences("native3d", 0));
		root.addView(map2d, new FrameLayout.LayoutParams(-1, -1, Gravity.TOP | Gravity.END));
		esp = new EchoSettingsPanel(this);
		root.addView(esp, new FrameLayout.LayoutParams(esp.pw(), esp.ph(), Gravity.TOP | Gravity.START));
		wpd = new WpDialog(this);
		root.addView(wpd, new FrameLayout.LayoutParams(-1, -1, Gravity.TOP | Gravity.START));
		final float density = getResources().getDisplayMetrics().density;
		// logo de la marca arriba a la izquierda; al tocarlo aparece la barra lateral
		wake = new View(this) {
			Bitmap logo;
			final Paint paint;
			{
				try {
					InputStream in = Viewer3D.this.getAssets().open("ultra3d/replay/logo.png");
					logo = BitmapFactory.decodeStream(in);
					in.close();
				} catch (Exception e) {}
				paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			}
			@Override protected void onDraw(Canvas canvas) {
				if (logo != null && brandLogo) {
					paint.setAlpha(140);
					canvas.drawBitmap(logo, null,
						new RectF(12.4f * density, 14.8f * density, 45.4f * density, density * 50f), paint);
				}
			}
		};
		// Tapping the logo area shows the side bar for a while and redraws the logo.
		wake.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
			side.show4s();
			wake.invalidate();
		} });
		root.addView(wake, new FrameLayout.LayoutParams(Math.round(70f * density), Math.round(80f * density),
			Gravity.TOP | Gravity.START));
		side = new SideBar2D(this, new SideBar2D.Listener() {
			@Override public void onEcho(boolean on) { relayout2D(); }
			@Override public void onMap(boolean on) { relayout2D(); }
			@Override public void onNav(String where) { nav(where); }
		});
		root.addView(side, new FrameLayout.LayoutParams(Math.round(density * 56f), -1, Gravity.TOP | Gravity.START));
		// The echo view and map stay invisible until `show2D` has data.
		rev.showLogo = false;
		rev.setVisibility(View.INVISIBLE);
		map2d.setVisibility(View.INVISIBLE);
		root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override public void onLayoutChange(View v, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				int w = right - left, h = bottom - top;
				// Layout runs only on real size changes with a positive width.
				if (w > 0 && (w != oldRight - oldLeft || h != oldBottom - oldTop)) layout2D(w, h);
			}
		});
	}

	private void relayout2D() {
		if (rootW > 0) layout2D(rootW, rootH);
	}

	/** Ecograma y mapa lado a lado (o uno solo a todo lo ancho). */
	private void layout2D(int w, int h) {
		rootW = w;
		rootH = h;
		// Without a side bar both panes count as on; e.g. width 2000 with both gives 1000 each,
		// with one it gets 2000.
		boolean echo = side == null || side.echoOn;
		boolean map = side == null || side.mapOn;
		int echoW = echo && map ? w / 2 : w;
		FrameLayout.LayoutParams rlp = (FrameLayout.LayoutParams) rev.getLayoutParams();
		rlp.width = echoW;
		rlp.height = h;
		rev.setLayoutParams(rlp);
		FrameLayout.LayoutParams mlp = (FrameLayout.LayoutParams) map2d.getLayoutParams();
		mlp.width = echo && map ? w - echoW : w;
		mlp.height = h;
		map2d.setLayoutParams(mlp);
		// Visibility is only touched in the player with a scene, so the 3D view and the loading
		// screen are left alone.
		if (!in3D && built != null) {
			rev.setVisibility(echo ? View.VISIBLE : View.GONE);
			map2d.setVisibility(map ? View.VISIBLE : View.INVISIBLE);
			if (!echo) {
				rev.stop();
				esp.setVisibility(View.GONE);
			}
		}
		map2d.setFullWidth(!echo);
		if (wake != null) wake.bringToFront();
		if (side != null && side.isOpen()) side.bringToFront();
		float density = getResources().getDisplayMetrics().density;
		FrameLayout.LayoutParams elp = (FrameLayout.LayoutParams) esp.getLayoutParams();
		elp.leftMargin = Math.round(density * 60f);
		// The settings panel is centred vertically and never placed above the top.
		elp.topMargin = Math.max(0, (h - esp.ph()) / 2);
		esp.setLayoutParams(elp);
		FrameLayout.LayoutParams dlp = (FrameLayout.LayoutParams) wpd.getLayoutParams();
		dlp.width = echoW;
		dlp.height = h;
		wpd.setLayoutParams(dlp);
	}

	private void show2D(SceneData sc) {
		// Without an echogram the loading screen returns with the no-data text.
		if (sc.echo == null) {
			setLoading(Native3DText.noData);
			if (loading != null) loading.setVisibility(View.VISIBLE);
			return;
		}
		appEchoSettings(sc.echo);
		rev.setEcho(sc.echo, new ReplayEchoView.Listener() {
			@Override public void onCol(int col) {
				lastCol = col;
				map2d.placeBoat(col);
				placeBoat(col);
			}
			@Override public void onPoint(int col, double depth) {
				double[] ll = colLatLon(col);
				if (ll == null) return;
				wpd.show(WpDialog.nextName(map2d.allWps()), ll[0], ll[1], depth, new WpDialog.Listener() {
					@Override public void onSave(String name, double lat, double lon, double d) {
						savePt(name, lat, lon, d, false);
					}
					@Override public void onGo(String name, double lat, double lon) {
						savePt(name, lat, lon, 0.0, true);
					}
				});
			}
			@Override public void onSettings() { esp.toggle(); }
		});
		esp.setEcho(sc.echo, new EchoSettingsPanel.Listener() {
			@Override public void changed() { rev.requestRender(); }
		});
		// brand.json decide si se pinta el logo
		try {
			// Reads up to 256 bytes and looks for the exact text "logo":true; if the asset is
			// missing the exception leaves the logo on.
			InputStream in = getAssets().open("ultra3d/app/brand.json");
			if (in != null) {
				byte[] buf = new byte[256];
				int read = in.read(buf);
				in.close();
				brandLogo = read > 0 && new String(buf, 0, read).contains("\"logo\":true");
				wake.invalidate();
			}
		} catch (Exception e) {}
		rev.setVisibility(View.VISIBLE);
		map2d.setVisibility(View.VISIBLE);
		side.show4s();
		wake.bringToFront();
		side.bringToFront();
		// The player opens on the last column of the recording.
		rev.goTo(sc.echo.columns() - 1);
		map2d.sceneReady();
		Log.i(TAG, "reproductor 2D listo: " + sc.echo.columns() + " columnas");
	}

	/** Aplica al ecograma los ajustes guardados por la app (paleta, niveles, ruido, escala). */
	private void appEchoSettings(Echo2D echo) {
		// Defaults when the app has no settings: palette 5 with its auto-high level, low level 8.
		int pal = 5;
		int high = Echo2D.PALETTE_AUTO_HIGH[5];
		try {
			String s = Replay2D.conf(this, "Plot2D_1", "waterfallThemeId");
			if (s != null) {
				int theme = Integer.parseInt(s.trim());
				// The app's theme id is mapped to a palette index; an unknown id keeps the
				// default.
				for (int i = 0; i < EchoSettingsPanel.THEME_IDS.length; i++)
					if (EchoSettingsPanel.THEME_IDS[i] == theme) pal = i;
			}
		} catch (Exception e) {}
		int low = 8;
		try {
			String start = Replay2D.conf(this, "Plot2D_1", "echogramLevelsStart");
			String stop = Replay2D.conf(this, "Plot2D_1", "echogramLevelsStop");
			if (start != null && stop != null) {
				low = Integer.parseInt(start.trim());
				high = Integer.parseInt(stop.trim());
			}
		} catch (Exception e) {}
		int noise;
		try {
			String s = Replay2D.conf(this, "PlotNoise_1", "lvl");
			// The app's noise level is divided by 12 and clamped to 0..4; e.g. 30 gives round(2.5)
			// = 3 and 60 gives 4.
			noise = s != null ? Math.max(0, Math.min(4, Math.round(Integer.parseInt(s.trim()) / 12f))) : 0;
		} catch (Exception e) {
			noise = 0;
		}
		// rango: fondo maximo (percentil 99.8 de la profundidad) por 1.3
		double bottom = 0.0;
		double[] depths = echo.depthForCol;
		if (depths != null) {
			// At most 20000 samples by striding; e.g. 100000 depths use every 5th. Only depths
			// between 0.05 and 500 m are kept.
			int max = Math.min(depths.length, 20000);
			double[] sample = new double[max];
			int stride = Math.max(1, depths.length / max);
			int n = 0;
			for (int i = 0; i < depths.length && n < max; i += stride) {
				double d = depths[i];
				if (d > 0.05 && d < 500.0) sample[n++] = d;
			}
			if (n > 0) {
				Arrays.sort(sample, 0, n);
				// Index floor(n × 0.998), capped to the last sample.
				bottom = sample[Math.min(n - 1, (int) Math.floor(n * 0.998))];
			}
		}
		if (built != null && built.maxD > bottom) bottom = built.maxD;
		// A deeper `maxD` from the scene wins; e.g. a 20 m bottom gives a 26 m range, never above
		// `distOrigTo`. No bottom gives range 0.
		echo.fileRange = bottom > 0.0 ? Math.min(echo.distOrigTo, Math.max(1L, Math.round(1.3 * bottom))) : 0.0;
		Log.i(TAG, "rango del ecograma: fondo max " + bottom + " -> " + echo.fileRange + " m");
		try {
			String s = Replay2D.conf(this, "SonarModel", "savedModelIndex");
			int model = s != null ? Integer.parseInt(s.trim()) : 1;
			// A dual rotated recording always uses the third model; unknown models also fall to
			// 530.
			if (echo.dualRotated) model = 2;
			esp.freqLow = model == 0 ? 240 : model == 1 ? 450 : 530;
		} catch (Exception e) {}
		// Locked on the echo object while its fields change.
		synchronized (echo) {
			echo.blackBeyondData = true;
			echo.setPalette(pal);
		}
		esp.low = low;
		esp.high = high;
		esp.noise = noise;
		esp.scaleAuto = true;
		try {
			String auto = Replay2D.conf(this, "PlotParamsOverlay", "escalaAutoMode");
			String scale = Replay2D.conf(this, "PlotParamsOverlay", "escalaValue");
			String vel = Replay2D.conf(this, "PlotParamsOverlay", "velPct");
			if (auto != null) esp.scaleAuto = auto.trim().equals("true");
			if (scale != null) esp.scale = Math.max(1, Math.min(25, Math.round(Float.parseFloat(scale.trim()))));
			if (vel != null) esp.velPct = Integer.parseInt(vel.trim());
		} catch (Exception e) {}
		try {
			String s = Replay2D.conf(this, "PlotParamsOverlay", "contrasteAutoMode");
			esp.highAuto = s != null && s.trim().equals("true");
		} catch (Exception e) {}
		esp.setEcho(echo, null);
		esp.apply();
		Log.i(TAG, "ecograma con los ajustes de la app: paleta " + Echo2D.PALETTE_IDS[pal] + ", niveles " + low + "-"
			+ high + ", ruido " + noise);
	}

	/** Columna del recorrido mas cercana a lat/lon (a menos de 15 m), o -1. */
	private int nearestCol(double lat, double lon) {
		SceneData sc = built;
		if (sc == null || sc.pingX == null || sc.world == null) return -1;
		double[] xz = sc.world.localXZ(lat, lon);
		float bx = (float) xz[0] + sc.cx, bz = sc.cz - (float) xz[1];
		float bestD = 225f; int best = -1;
		for (int i = 0; i < sc.pingX.length; i++) {
			float ex = sc.pingX[i] - bx, ez = sc.pingY[i] - bz;
			float d = ex * ex + ez * ez;
			if (d < bestD) { bestD = d; best = i; }
		}
		return best;
	}

	private double[] colLatLon(int col) {
		SceneData sc = built;
		// Null for out-of-range columns or pings without a position.
		if (sc == null || sc.pingX == null || sc.world == null || col < 0 || col >= sc.pingX.length) return null;
		float wx = sc.pingX[col], wz = sc.pingY[col];
		if (Float.isNaN(wx) || Float.isNaN(wz)) return null;
		return sc.world.latLon(wx - sc.cx, sc.cz - wz);
	}

	/** Deja a la app en .u3d_nav.txt a donde ir y vuelve a ella. */
	private void nav(String where) {
		try {
			// The file holds "where;millis" and is written before leaving the viewer.
			FileWriter fw = new FileWriter(new File(Pins.DIR, ".u3d_nav.txt"), false);
			fw.write(where + ";" + System.currentTimeMillis() + "\n");
			fw.close();
		} catch (Exception e) {
			Log.w(TAG, "nav: " + e);
		}
		Log.i(TAG, "reproductor -> app: " + where);
		closeToApp();
	}

	/** Guarda un punto desde el reproductor 2D; con go, ademas navega a el. */
	private void savePt(String name, double lat, double lon, double depth, boolean go) {
		Pins.savePoint(lat, lon, name);
		Log.i(TAG, "punto guardado -> app: " + name + " " + lat + "," + lon);
		// The 2D map gets the new point as provisional, with a forced refresh so it shows at once.
		if (map2d != null) {
			Pins.Wp wp = new Pins.Wp();
			wp.lat = lat; wp.lon = lon; wp.name = name; wp.mine = true;
			map2d.prov.add(wp);
			map2d.refreshWps(true);
		}
		if (rev != null) {
			int col = nearestCol(lat, lon);
			// The echogram pin is added only when the point is within 15 m of the track.
			if (col >= 0) rev.addPin(col, depth);
		}
		try { ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(30); } catch (Throwable e) {}
		if (go) {
			Pins.command("go", lat, lon, name);
			notice(Pins.T.going + " " + name);
			// Going to a point leaves the viewer 700 ms after the notice.
			ui.postDelayed(new Runnable() { @Override public void run() { closeToApp(); } }, 700);
		} else {
			notice(Pins.T.saved + " · " + name
				+ (depth > 0.0 ? String.format(Locale.US, " · %.1f m", depth) : ""));
		}
	}

	private void openCard2D(final Pins.Wp w, float sx, float sy) {
		if (card == null) {
			card = new WpCard(this, hud.u);
			root.addView(card, new FrameLayout.LayoutParams(-2, -2));
		}
		SceneData sc = built;
		int col;
		// Local x and z are set first because `wpCol` reads them.
		if (sc != null && sc.world != null) {
			double[] xz = sc.world.localXZ(w.lat, w.lon);
			w.x = (float) xz[0];
			w.z = (float) xz[1];
			col = wpCol(w);
		} else {
			col = -1;
		}
		map2d.selWp = w;
		map2d.refreshWps(true);
		final int fc = col;
		card.show(w.name, w.lat, w.lon, col >= 0, sx, sy, root.getWidth(), root.getHeight(), new WpCard.Listener() {
			// The echogram button shows only when `col` was found, so `fc` is a valid column here.
			@Override public void onEcho() { rev.goTo(fc); }
			@Override public void onGo() {
				Pins.command("go", w.lat, w.lon, w.name);
				notice(Pins.T.going + " " + (w.name == null ? "" : w.name));
				ui.postDelayed(new Runnable() { @Override public void run() { closeToApp(); } }, 700);
			}
			@Override public void onDel() {
				Pins.command("del", w.lat, w.lon, w.name);
				notice(Pins.T.deleted);
				map2d.deleted.add(new double[] { w.lat, w.lon });
				map2d.prov.remove(w);
				map2d.selWp = null;
				map2d.refreshWps(true);
			}
			@Override public void onClose() {
				map2d.selWp = null;
				map2d.refreshWps(true);
			}
		});
	}

	/** Reproductor 2D <-> 3D. */
	private void set3D(boolean on) {
		// Only the 2D player with a built scene can switch.
		if (!mode2d || built == null) return;
		in3D = on;
		if (card != null && card.isOpen()) card.close();
		if (on) {
			rev.stop();
			esp.setVisibility(View.GONE);
			wpd.close();
			rev.setVisibility(View.GONE);
			map2d.setVisibility(View.GONE);
			map2d.showMap(false);
			side.setVisibility(View.GONE);
			wake.setVisibility(View.GONE);
			// The scene is uploaded only on the first switch to 3D; later switches reuse what is
			// on the GPU.
			if (!uploaded3D) {
				uploaded3D = true;
				System.gc();
				rnd.setScene(built);
			}
			// The GL view returns to full size and renders continuously.
			gl.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
			gl.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
			hud.setVisibility(View.VISIBLE);
			hud.bringToFront();
			if (satAttr != null) satAttr.setVisibility(built.satOn ? View.VISIBLE : View.GONE);
			// The "2D" button is created on first use and only shown or hidden afterwards.
			if (btn2D == null) {
				btn2D = new TextView(this);
				btn2D.setText("2D");
				btn2D.setTextColor(-1);
				btn2D.setGravity(Gravity.CENTER);
				btn2D.setTypeface(Typeface.DEFAULT_BOLD);
				btn2D.setTextSize(TypedValue.COMPLEX_UNIT_PX, hud.u * 14f);
				GradientDrawable bg = new GradientDrawable();
				bg.setColor(-536080356);
				bg.setCornerRadius(hud.u * 8f);
				bg.setStroke(Math.max(1, Math.round(hud.u)), -1725516034);
				btn2D.setBackground(bg);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Math.round(hud.u * 46f),
					Math.round(hud.u * 36f), Gravity.TOP | Gravity.START);
				lp.leftMargin = Math.round(hud.u * 16f);
				lp.topMargin = Math.round(hud.u * 16f);
				btn2D.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) { set3D(false); }
				});
				root.addView(btn2D, lp);
			}
			btn2D.setVisibility(View.VISIBLE);
			btn2D.bringToFront();
			// The boat and the echogram panel are synced to the player's last column.
			placeBoat(lastCol);
			if (hud.echoOn) hud.echoPanel.goTo(lastCol);
			Log.i(TAG, "reproductor -> 3D");
			return;
		}
		// A running ride is stopped before the 3D view is hidden.
		if (riding) ride(false);
		hud.echoPanel.stop();
		hud.setVisibility(View.GONE);
		if (btn2D != null) btn2D.setVisibility(View.GONE);
		if (satAttr != null) satAttr.setVisibility(View.GONE);
		gl.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		gl.setLayoutParams(new FrameLayout.LayoutParams(1, 1, Gravity.TOP | Gravity.START));
		map2d.showMap(true);
		wake.setVisibility(View.VISIBLE);
		relayout2D();
		wake.bringToFront();
		rev.goTo(lastCol);
		map2d.placeBoat(lastCol);
		// Keeps the loading overlay above the player if it is still showing.
		if (loading != null) loading.bringToFront();
		Log.i(TAG, "3D -> reproductor");
	}

	public void onPause() {
		// The `paused` flag keeps repeated pause or resume calls from reaching the GL view twice.
		if (paused || gl == null) return;
		paused = true;
		gl.onPause();
		if (map2d != null) map2d.onPause();
		if (rev != null) rev.stop();
	}

	public void onResume() {
		if (!paused || gl == null) return;
		paused = false;
		gl.onResume();
		if (map2d != null) map2d.onResume();
	}

	public void onStart() {
		if (map2d != null) map2d.onStart();
	}

	public void onStop() {
		if (map2d != null) map2d.onStop();
	}

	/** En el proceso de la app libera la escena; en un proceso propio lo termina. */
	public void onDestroy() {
		// Set first so posted runnables and background threads stop acting.
		closed = true;
		if (map2d != null) {
			map2d.stopPolling();
			map2d.onDestroy();
		}
		// When the instance is being replaced in this process, the shared statics and state are
		// left for the new viewer.
		if (reloading || superseded) {
			Log.i(TAG, "instancia anterior cerrada (se abre otra grabacion en este proceso)");
			ui.removeCallbacksAndMessages(null);
			return;
		}
		if (CUR == this) CUR = null;
		// In its own process the viewer ends by killing the process, freeing everything at once.
		if (!INPROC) {
			android.os.Process.killProcess(android.os.Process.myPid());
			return;
		}
		built = null;
		if (rnd != null) rnd.release();
		if (spill != null) {
			spill.delete();
			spill = null;
		}
		// Clears all pending runnables, including the waypoint, position and animation loops.
		ui.removeCallbacksAndMessages(null);
		try {
			if (hud != null && hud.echoPanel != null) hud.echoPanel.stop();
		} catch (Throwable e) {}
		try {
			if (gl != null) gl.setOnTouchListener(null);
		} catch (Throwable e) {}
		try {
			if (root != null) root.removeAllViews();
		} catch (Throwable e) {}
		hud = null;
		rev = null;
		map2d = null;
		esp = null;
		objCard = null;
		card = null;
		// Two GC passes around finalization, so the freed scene memory shows in the log figure.
		Runtime.getRuntime().gc();
		System.runFinalization();
		Runtime.getRuntime().gc();
		Log.i(TAG, "3D cerrado (proceso de la app): memoria Java en uso " + usedMb() + " MB");
	}

	/** En el proceso de la app, un error del 3D en otro hilo cierra solo el visor. */
	private static void guardAppProcess() {
		if (guarded) return;
		guarded = true;
		final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override public void uncaughtException(Thread thread, Throwable e) {
				boolean ours = false;
				// Walks the whole cause chain looking for a frame from either viewer package.
				for (Throwable t = e; t != null && !ours; t = t.getCause()) {
					for (StackTraceElement el : t.getStackTrace()) {
						String cls = el.getClassName();
						if (cls.startsWith("es.sylalin.native3d.") || cls.startsWith("es.sylalin.viewer3d.")) {
							ours = true;
							break;
						}
					}
				}
				// Only viewer errors on other threads are absorbed; main-thread errors and all
				// others go to the previous handler.
				if (ours && Looper.getMainLooper().getThread() != thread) {
					Log.e(TAG, "error en el 3D (hilo " + thread.getName() + "): se cierra el visor, la app sigue", e);
					final Viewer3D viewer = CUR;
					if (viewer != null) {
						// Releasing the renderer and the scene runs on the viewer's main thread
						// before it closes.
						viewer.ui.post(new Runnable() { @Override public void run() {
							if (viewer.rnd != null) viewer.rnd.release();
							viewer.built = null;
							viewer.finish();
						} });
					}
					System.gc();
					return;
				}
				if (prev != null) prev.uncaughtException(thread, e);
			}
		});
	}

	/** Memoria Java en uso (MB). */
	private static long usedMb() {
		Runtime rt = Runtime.getRuntime();
		// Shift binds looser than subtraction, so this is (total − free) in MB.
		return rt.totalMemory() - rt.freeMemory() >> 20;
	}

	/** Hay memoria Java libre para ULTRA HD? */
	private boolean uhdFits() {
		Runtime rt = Runtime.getRuntime();
		// A GC runs first so the figure is not inflated by garbage; e.g. a 512 MB limit with 400
		// MB in use leaves 112 MB, which passes the 90 MB check.
		rt.gc();
		long free = (rt.maxMemory() >> 20) - usedMb();
		boolean fits = free >= UHD_MIN_FREE_MB;
		Log.i(TAG, "ULTRA HD: memoria Java libre " + free + " MB (" + (fits ? "cabe" : "no cabe -> 3D normal") + ")");
		return fits;
	}

	boolean inAppProcess() {
		try {
			// `Application.getProcessName` needs API 28; any failure counts as not the app
			// process.
			return getPackageName().equals(Application.getProcessName());
		} catch (Throwable e) {
			return false;
		}
	}

	/** Reabre el visor con otro intent: en el proceso de la app, como nueva actividad;
	 *  si no, en un proceso nuevo, terminando este. */
	void restartFresh(Intent intent) {
		if (INPROC) {
			Log.i(TAG, "otra grabacion: se reabre el visor (proceso de la app)");
			// Marks this instance so its `onDestroy` keeps the shared state for the new activity.
			superseded = true;
			try {
				Intent next = new Intent(intent);
				next.setClassName(getPackageName(), Native3DActivity.class.getName());
				next.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(next);
			} catch (Throwable e) {
				Log.w(TAG, "relanzar: " + e);
			}
			finish();
			return;
		}
		Log.i(TAG, "otra grabacion: se reabre el visor en un proceso nuevo");
		try {
			Intent next = new Intent(intent);
			next.setClassName(getPackageName(), Native3DActivity.class.getName());
			// Outside the app process a new task is required before this process is killed.
			next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(next);
		} catch (Throwable e) {
			Log.w(TAG, "relanzar: " + e);
		}
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	// ===================== OTRA GRABACION =====================
	/** Grabacion y modo ("2d"/"3d") que pide un intent. */
	static String[] target(Intent it) {
		if (it == null) return new String[] { null, null };
		Uri d = it.getData();
		String klf = d != null ? d.getQueryParameter("klf") : null;
		if (klf == null) klf = it.getStringExtra("klf");
		String mode = d != null ? d.getQueryParameter("mode") : null;
		if (mode == null) mode = it.getStringExtra("mode");
		// Any mode other than "2d", including none, counts as "3d".
		return new String[] { klf, "2d".equalsIgnoreCase(mode) ? "2d" : "3d" };
	}

	/** La misma grabacion y modo no hacen nada; otra cosa reabre el visor. */
	public void onNewIntent(Intent newIntent) {
		String[] old = target(getIntent());
		String[] neu = target(newIntent);
		// Paths are compared in absolute form; a missing path on either side always counts as
		// different.
		boolean same = old[0] != null && neu[0] != null
			&& new File(old[0]).getAbsolutePath().equals(new File(neu[0]).getAbsolutePath())
			&& old[1].equals(neu[1]);
		Log.i(TAG, "intent nuevo: " + neu[0] + " (" + neu[1] + ")"
			+ (same ? " = la abierta" : " -> se recarga"));
		if (same) return;
		// Bumping the generation makes a build still running for the old intent drop its result.
		GEN++;            // el build en curso queda descartado
		restartFresh(newIntent);
	}
}
