/*
 * Shows the replay on a hybrid Google map. It converts every ping's scene position to latitude and
 * longitude once, renders a bathymetry bitmap from a thinned depth sample on a worker thread, and
 * lays it under the map as a ground overlay. It also draws the optional track polyline and moves a
 * flat boat marker to the column the host selects. Taps near the track send a ping index back
 * through Host.goToCol, long presses open the waypoint dialog, and a 2.5 s poll redraws
 * saved-point pins when their signature changes. sceneReady returns early until both the map and a
 * scene exist, so either side can call it.
 */
package es.sylalin.native3d;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Vista 2D del replay: mapa de Google Maps (híbrido), overlay de batimetría renderizado en Java,
 * la trayectoria, la embarcación que avanza con el cursor y los botones/paneles plegables.
 */
final class Replay2D extends FrameLayout {
    /**
     * Callbacks into the owning screen: scene supplies ping positions and echo depths, goToCol
     * receives the ping index picked by a map tap, goPoint and savePoint come from the long-press
     * dialog, openWpCard gets a tapped pin and its screen position, and open3D is fired by the
     * cube row of the panel.
     */
    interface Host {
        SceneData scene();

        void goToCol(int col);

        void goPoint(String name, double lat, double lon);

        void savePoint(String name, double lat, double lon, double altitudeM);

        void openWpCard(Pins.Wp wp, float screenX, float screenY);

        WpDialog dialog();

        void open3D();
    }

    static final int ACCENT = 0xFF3FA9F5;
    /**
     * Language code read by IsoCard.langIdx; any code outside its list of nine falls back to index
     * 0, the Spanish labels.
     */
    static String lang = "es";
    private final Host host;
    private final SharedPreferences prefs;
    private final float density;
    /**
     * Main-thread handler used for the waypoint poll, the panel auto-hide, the isobath debounce
     * and for bringing render results back from the worker thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private MapView mapView;
    /**
     * Null until mapReady; the methods that touch it either return early or check it first.
     */
    private GoogleMap map;
    /**
     * Scaled marker icons built in mapReady; each may be null if its asset fails to load, and then
     * markers keep the default pin.
     */
    private BitmapDescriptor icBoat;
    private BitmapDescriptor icPin;
    private BitmapDescriptor icPinSel;

    final Btn bCenter;
    final Btn bBathy;
    final Btn bIso;
    final BathyPanel panel;
    final IsoCard isoCard;

    // datos
    private double[] pLat;
    /**
     * With pLat, one entry per ping index, so a replay column maps straight to an array index;
     * pings without a position hold NaN in pLat and are skipped everywhere, while their pLon slot
     * is left unset and never read.
     */
    private double[] pLon;
    /**
     * lat, lon and depth hold the thinned depth sample fed to BathyOverlay.render; only the first
     * nPts entries are valid.
     */
    private double[] lat;
    private double[] lon;
    private double[] depth;
    private int nPts;
    /**
     * Set after the first successful overlay so the camera is fitted to the survey bounds only
     * once; later re-renders keep the user's view.
     */
    private boolean fitted;
    /**
     * rendering marks a worker in flight; a request arriving meanwhile sets again, and the
     * finishing callback starts one more render, so a burst of setting changes collapses into at
     * most one queued render.
     */
    private volatile boolean rendering;
    private volatile boolean again;
    private GroundOverlay groundOverlay;
    private Polyline track;
    private Marker boat;
    /**
     * Last column passed to placeBoat, stored even before the map exists so sceneReady and boatPos
     * can reuse it; -1 means no column yet.
     */
    private int lastCol = -1;

    /**
     * Display state shared by the panel, the isobath card and the renderer: trackOn, isoLinesOff,
     * palKey, step and suav are persisted to preferences, follow and mosaic are not.
     */
    boolean trackOn;
    boolean isoLinesOff;
    boolean follow;
    boolean mosaic;
    String palKey;
    /**
     * Compared by coordinates in refreshWps to choose the selected icon and to mark the selection
     * in the signature.
     */
    Pins.Wp selWp;
    float step;
    int suav;

    // pines de mis puntos en el mapa (con repintado en caliente)
    private final ArrayList<Marker> wpMarkers = new ArrayList<>();
    /**
     * Signature of the pins currently drawn, one lat,lon entry per point plus a star for the
     * selected one; refreshWps rebuilds the markers only when it changes.
     */
    private String wpSig = "";
    /**
     * Reposts itself 2.5 s after each refresh, so the chain keeps running until stopPolling
     * removes it.
     */
    private final Runnable pollWps = new Runnable() {
        @Override
        public void run() {
            refreshWps(false);
            uiHandler.postDelayed(this, 2500L);
        }
    };

    /**
     * Reads saved settings first, then builds the map view and the overlay buttons and panels; the
     * map itself arrives later through mapReady.
     */
    Replay2D(Activity a, Host host, SharedPreferences prefs) {
        super(a);
        this.host = host;
        this.prefs = prefs;
        this.density = getResources().getDisplayMetrics().density;
        // Preference values win and the app's settings file only supplies defaults, e.g. a missing
        // isoStep falls back to the conf paso value, or to 0.5 if that is absent too.
        palKey = prefs.getString("bathyPal", readAppPal(a));
        step = prefs.getFloat("isoStep", readAppIso(a, "paso", 0.5f));
        suav = prefs.getInt("isoSuav", (int) readAppIso(a, "suav", 8));
        trackOn = prefs.getBoolean("track2d", false);
        isoLinesOff = prefs.getBoolean("isoOff2d", false);

        // --- Google Maps ---
        try {
            MapsInitializer.initialize(a.getApplicationContext());
            GoogleMapOptions opt = new GoogleMapOptions()
                    .mapType(GoogleMap.MAP_TYPE_HYBRID)
                    .compassEnabled(false).mapToolbarEnabled(false).zoomControlsEnabled(false)
                    .tiltGesturesEnabled(false);
            mapView = new MapView(a, opt);
            // MapView needs its lifecycle forwarded: onCreate runs here, and the owner must call
            // onStart, onResume and the rest through the wrappers below.
            mapView.onCreate(null);
            addView(mapView, new LayoutParams(-1, -1));
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap gm) {
                    mapReady(gm);
                }
            });
        } catch (Throwable t) {
            // A failure to create the map is only logged, so mapView may stay null; the lifecycle
            // wrappers and showMap check for that, and the buttons and panels are still built.
            Log.w("Native3D", "mapa 2D: " + t);
        }

        // --- botones ---
        bCenter = new Btn(a, 0);
        bBathy = new Btn(a, 1);
        bIso = new Btn(a, 2);
        // Buttons are 34 dp squares on a 42 dp pitch from a 14 dp margin, giving left edges at 14,
        // 56 and 98 dp; setFullWidth repeats the same arithmetic.
        final int size = dp(34);
        for (int i = 0; i < 3; i++) {
            Btn b = i == 0 ? bCenter : (i == 1 ? bBathy : bIso);
            LayoutParams lp = new LayoutParams(size, size, Gravity.BOTTOM | Gravity.START);
            lp.leftMargin = dp(14 + i * 42);
            lp.bottomMargin = dp(14);
            addView(b, lp);
        }
        bCenter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                centerBoat(21);
            }
        });
        // panel de batimetría (se monta oculto)
        panel = new BathyPanel(a);
        // The panel box is its 265 by 530 design size times the 0.75 scale BathyPanel uses, so its
        // drawing and hit tests fill exactly this box.
        LayoutParams plp = new LayoutParams(Math.round(265 * 0.75f * density),
                Math.round(530 * 0.75f * density), Gravity.TOP | Gravity.START);
        plp.leftMargin = dp(8);
        plp.topMargin = dp(38);
        addView(panel, plp);
        panel.setVisibility(View.GONE);
        bBathy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                panel.toggle();
                // The button's lit state follows the panel's visibility after toggling; the
                // panel's own hide timer clears it again when the panel closes itself.
                bBathy.on = panel.getVisibility() == View.VISIBLE;
                bBathy.invalidate();
            }
        });
        // tarjeta de ajuste isobatas (se monta oculta)
        isoCard = new IsoCard(a);
        LayoutParams ilp = new LayoutParams(dp(250), LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
        ilp.leftMargin = dp(14);
        ilp.bottomMargin = dp(58);
        addView(isoCard, ilp);
        isoCard.setVisibility(View.GONE);
        bIso.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean show = isoCard.getVisibility() != View.VISIBLE;
                isoCard.setVisibility(show ? View.VISIBLE : View.GONE);
                bIso.on = show;
                bIso.invalidate();
            }
        });
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel.
     */
    private int dp(int v) {
        return Math.round(v * density);
    }

    /** Desplaza a la derecha los botones y paneles del 2D. */
    void setFullWidth(boolean on) {
        // Full width moves the buttons and the iso card from 14 dp to 70 dp and the panel from 8
        // dp to 64 dp, keeping the 42 dp button pitch.
        int base = on ? 70 : 14;
        for (int i = 0; i < 3; i++) {
            Btn b = i == 0 ? bCenter : (i == 1 ? bBathy : bIso);
            LayoutParams lp = (LayoutParams) b.getLayoutParams();
            lp.leftMargin = dp(base + i * 42);
            b.setLayoutParams(lp);
        }
        LayoutParams il = (LayoutParams) isoCard.getLayoutParams();
        il.leftMargin = dp(base);
        isoCard.setLayoutParams(il);
        LayoutParams pl = (LayoutParams) panel.getLayoutParams();
        pl.leftMargin = dp(on ? 64 : 8);
        panel.setLayoutParams(pl);
    }

    // ---------- ajustes de la app ----------
    static String readAppPal(Context c) {
        // Palette key from the BathymetryPanel section of the app's settings file, or cmap_genesis
        // when the file or key is missing.
        String v = conf(c, "BathymetryPanel", "overlayPaletteKey");
        return v != null ? v : "cmap_genesis";
    }

    static float readAppIso(Context c, String key, float def) {
        // A missing key and a value that Float.parseFloat rejects both return def.
        try {
            String v = conf(c, "isobatas", key);
            if (v != null) return Float.parseFloat(v);
        } catch (Exception e) {
        }
        return def;
    }

    static String conf(Context c, String sec, String key) {
        // Minimal INI lookup: a line starting with [ becomes the current section, and the first
        // line inside exactly [sec] that starts with key= returns the rest of that line, trimmed.
        // Lines are not trimmed before matching, so an indented header or key is not found. An
        // absent file or any read error returns null.
        try {
            BufferedReader br = new BufferedReader(new FileReader(
                    new File(c.getFilesDir(), "settings/es.sylalin/IxvaVan.conf")));
            try {
                String line, cur = "";
                while ((line = br.readLine()) != null) {
                    if (line.startsWith("["))
                        cur = line;
                    else if (cur.equals("[" + sec + "]") && line.startsWith(key + "="))
                        return line.substring(key.length() + 1).trim();
                }
            } finally {
                // Closing in finally also runs when a match returns from inside the loop.
                br.close();
            }
        } catch (Exception e) {
        }
        return null;
    }

    // ---------- ciclo de vida del mapa ----------
    void onResume() {
        // Each wrapper forwards one lifecycle event to the MapView when it exists and swallows any
        // error, so a map error does not reach the caller.
        try {
            if (mapView != null) mapView.onResume();
        } catch (Throwable e) {
        }
    }

    void onPause() {
        try {
            if (mapView != null) mapView.onPause();
        } catch (Throwable e) {
        }
    }

    void onStart() {
        try {
            if (mapView != null) mapView.onStart();
        } catch (Throwable e) {
        }
    }

    void onStop() {
        try {
            if (mapView != null) mapView.onStop();
        } catch (Throwable e) {
        }
    }

    void onDestroy() {
        try {
            if (mapView != null) mapView.onDestroy();
        } catch (Throwable e) {
        }
    }

    void showMap(boolean on) {
        // Hides only the map; the overlay buttons and panels keep their own visibility.
        if (mapView != null) mapView.setVisibility(on ? VISIBLE : GONE);
    }

    // ---------- iconos ----------
    private BitmapDescriptor icon(String asset, int wDp) {
        // Decodes an asset and scales it to wDp dp wide with its aspect ratio kept, e.g. a 120x80
        // image at 40 dp on a density-2 screen becomes 80x53 px, and the height is at least 1 px.
        // Any failure returns null, which callers treat as keep the default icon.
        try {
            InputStream is = getContext().getAssets().open(asset);
            Bitmap b = BitmapFactory.decodeStream(is);
            is.close();
            int w = dp(wDp);
            int h = Math.max(1, Math.round(b.getHeight() * (w / (float) b.getWidth())));
            return BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(b, w, h, true));
        } catch (Throwable t) {
            return null;
        }
    }

    private void mapReady(GoogleMap gm) {
        // Runs once the Google map is available: it reapplies the UI settings, builds the icons,
        // installs the listeners and then calls sceneReady in case the scene arrived first.
        map = gm;
        try {
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setMapToolbarEnabled(false);
            map.getUiSettings().setCompassEnabled(false);
            map.getUiSettings().setTiltGesturesEnabled(false);
            map.getUiSettings().setMyLocationButtonEnabled(false);
        } catch (Throwable ignore) {
        }
        icBoat = icon("map_assets/sylalin/boat_one.png", 40);
        icPin = icon("map_assets/pin.png", 30);
        icPinSel = icon("map_assets/sylalin/selected_pin.png", 30);
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng ll) {
                tap(ll);
            }
        });
        map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng ll) {
                // A long press proposes the next free name from the visible points (with
                // provisional pins and without deleted ones) at the pressed position with altitude
                // 0; saving and going are handed to the host.
                host.dialog().show(WpDialog.nextName(allWps()),
                        ll.latitude, ll.longitude, 0, new WpDialog.Listener() {
                            @Override
                            public void onSave(String name, double lat, double lon, double alt) {
                                host.savePoint(name, lat, lon, alt);
                            }

                            @Override
                            public void onGo(String name, double lat, double lon) {
                                host.goPoint(name, lat, lon);
                            }
                        });
            }
        });
        // toque en un pin: abre su tarjeta (Editar/Borrar) anclada en la pantalla
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker m) {
                Object tag = m.getTag();
                // Markers without a Wp tag, such as the boat, are consumed too, so they get no
                // info window or recentring.
                if (!(tag instanceof Pins.Wp)) return true;
                try {
                    // The projected point is relative to the map view; adding getLeft puts x in
                    // the parent's coordinates. If projection fails, the card opens at the centre
                    // of this view.
                    Point p = map.getProjection().toScreenLocation(m.getPosition());
                    host.openWpCard((Pins.Wp) tag, getLeft() + p.x, p.y);
                } catch (Throwable t) {
                    host.openWpCard((Pins.Wp) tag, getLeft() + getWidth() / 2f, getHeight() / 2f);
                }
                return true; // consumido: sin el comportamiento por defecto del marcador
            }
        });
        // con seguir activo, mover el mapa a mano suelta el follow
        map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                // Only user gestures cancel follow; the camera moves made by placeBoat and
                // centerBoat report other reasons and leave it on. The panel is redrawn so the
                // follow ring turns grey.
                if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE && follow) {
                    follow = false;
                    panel.invalidate();
                }
            }
        });
        sceneReady();
    }

    /** Llamado cuando ya hay escena: montar el ping_world y las capas superiores. */
    void sceneReady() {
        // Needs the map as well as a scene with ping positions and a world transform; otherwise it
        // returns and waits for the other side to call again.
        SceneData sc = host.scene();
        if (sc == null || map == null || sc.pingX == null || sc.world == null) return;
        // The conversion runs once; later calls reuse pLat/pLon and the depth sample and only
        // rebuild the layers.
        if (pLat == null) {
            int len = sc.pingX.length;
            pLat = new double[len];
            pLon = new double[len];
            double[] echoDepth = sc.echo != null ? sc.echo.depthForCol : null;
            // Keeps about 200000 depth samples at most: e.g. 450001 pings give stride 2 and room
            // for 225001 entries, the +1 covering the extra sample when len is not a multiple of
            // stride.
            int stride = Math.max(1, len / 200000);
            int cap = len / stride + 1;
            lat = new double[cap];
            lon = new double[cap];
            depth = new double[cap];
            int k = 0;
            for (int i = 0; i < len; i++) {
                float px = sc.pingX[i];
                float py = sc.pingY[i];
                // Pings without a position are marked NaN and contribute no depth.
                if (Float.isNaN(px) || Float.isNaN(py)) {
                    pLat[i] = Double.NaN;
                    continue;
                }
                // The world transform receives the ping offset from the scene centre as px - cx
                // and cz - py and returns a latitude/longitude pair.
                double[] ll = sc.world.latLon(px - sc.cx, sc.cz - py);
                pLat[i] = ll[0];
                pLon[i] = ll[1];
                // Depth is taken only on the stride, only where the echo data covers this ping,
                // and only for a positive, non-NaN value; the k bound guards the fixed capacity.
                if (i % stride == 0 && echoDepth != null && i < echoDepth.length) {
                    double d = echoDepth[i];
                    if (d > 0 && !Double.isNaN(d) && k < lat.length) {
                        lat[k] = ll[0];
                        lon[k] = ll[1];
                        depth[k] = echoDepth[i];
                        k++;
                    }
                }
            }
            nPts = k;
        }
        // Every layer is rebuilt from the arrays; the boat returns to the last known column, or to
        // column 0 if none was set.
        renderBathy();
        buildTrack();
        placeBoat(lastCol >= 0 ? lastCol : 0);
        // pines de los puntos guardados; poll para puntos nuevos
        refreshWps(true);
        // Removing before posting keeps a single poll chain even when sceneReady runs more than
        // once.
        uiHandler.removeCallbacks(pollWps);
        uiHandler.postDelayed(pollWps, 2500L);
    }

    // ---------- batimetría como GroundOverlay ----------
    void renderBathy() {
        // With fewer than 10 depth samples no overlay is drawn.
        if (nPts < 10) return;
        if (rendering) {
            again = true;
            return;
        }
        rendering = true;
        again = false;
        // The array references and settings are captured in finals so the worker renders this
        // request's values; changes made meanwhile set again and are picked up by the next render.
        final double[] LA = lat;
        final double[] LO = lon;
        final double[] DE = depth;
        final int n = nPts;
        // The grid shrinks by 150 per smoothing step: suav 0 gives 2048, the default 8 gives 848,
        // 10 gives 548; the 256 floor only matters for larger suav values from the app's settings
        // file.
        final int N = Math.max(256, 2048 - suav * 150); // más suavizado -> rejilla más gruesa
        final String pal = palKey;
        final double stepVal = step;
        final boolean lines = !isoLinesOff;
        new Thread(new Runnable() {
            @Override
            public void run() {
                long t0 = System.currentTimeMillis();
                BathyOverlay.Result r = null;
                try {
                    // Any render error leaves r null; the UI callback then only clears rendering
                    // and handles a queued request.
                    r = BathyOverlay.render(LA, LO, DE, n, N, stepVal, pal, lines);
                } catch (Throwable t) {
                    Log.w("Native3D", "batimetria 2D: " + t);
                }
                Log.i("Native3D", "batimetria 2D " + N + "x" + N + " paso " + stepVal
                        + " paleta " + pal + ": " + (System.currentTimeMillis() - t0) + " ms");
                final BathyOverlay.Result R = r;
                // Overlay changes must happen on the main thread, so the result is posted back
                // through uiHandler.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        rendering = false;
                        if (R != null && map != null) {
                            // The overlay is stretched to the bounds returned with the bitmap. The
                            // first result creates it below the other layers at zIndex -1, and
                            // later results replace its image and bounds in place.
                            LatLngBounds b = new LatLngBounds(
                                    new LatLng(R.south, R.west), new LatLng(R.north, R.east));
                            BitmapDescriptor desc = BitmapDescriptorFactory.fromBitmap(R.bmp);
                            if (groundOverlay == null) {
                                groundOverlay = map.addGroundOverlay(new GroundOverlayOptions()
                                        .image(desc).positionFromBounds(b).transparency(0f).zIndex(-1f));
                            } else {
                                groundOverlay.setImage(desc);
                                groundOverlay.setPositionFromBounds(b);
                            }
                            // R.bmp is not used again after the descriptor is made from it.
                            R.bmp.recycle();
                            if (!fitted) {
                                fitted = true;
                                fit(R.south, R.north, R.west, R.east);
                            }
                        }
                        // A request that arrived during this render starts one more, using the
                        // settings current now.
                        if (again) renderBathy();
                    }
                });
            }
        }, "replay-bathy").start();
    }

    private void fit(double s, double n, double w, double e) {
        // Picks the zoom from the larger of the latitude span and the longitude span scaled by
        // cos(latitude), each at least 0.0001 degrees. Zoom is round(log2(360 / span)) - 1,
        // clamped to 2..18: a 0.01 degree span gives log2(36000), about 15.1, rounded to 15, so
        // zoom 14.
        double cLat = (s + n) / 2;
        double cLon = (w + e) / 2;
        double span = Math.max(Math.max(0.0001, n - s), Math.max(0.0001, e - w) * Math.cos(Math.toRadians(cLat)));
        float z = (float) Math.max(2L, Math.min(18L, Math.round(Math.log(360.0 / span) / Math.log(2.0)) - 1L));
        try {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(cLat, cLon), z));
        } catch (Throwable ignore) {
        }
    }

    // ---------- trayectoria ----------
    private void buildTrack() {
        // The old polyline is always removed first, so turning the track off simply leaves none.
        if (map == null || pLat == null) return;
        if (track != null) {
            track.remove();
            track = null;
        }
        if (!trackOn) return;
        ArrayList<LatLng> pts = new ArrayList<>();
        int len = pLat.length;
        // Keeps every st-th ping so the track stays under about 8000 vertices, e.g. 1000000 pings
        // give st 250 and 4000 points; NaN positions are dropped, which joins the line across
        // gaps.
        int st = Math.max(1, len / 4000);
        for (int i = 0; i < len; i += st)
            if (!Double.isNaN(pLat[i])) pts.add(new LatLng(pLat[i], pLon[i]));
        track = map.addPolyline(new PolylineOptions()
                .addAll(pts).color(0xFF0050A5).width(dp(4)));
    }

    // ---------- embarcación y centrado ----------
    void placeBoat(int col) {
        // Stored before the map check so the column survives until the map and scene are ready.
        lastCol = col;
        if (map == null || pLat == null || pLat.length == 0) return;
        // The column is clamped into range and moved forward past pings without a position; if
        // even the last ping has none, the boat stays where it was.
        int i = Math.max(0, Math.min(pLat.length - 1, col));
        while (i < pLat.length - 1 && Double.isNaN(pLat[i])) i++;
        if (Double.isNaN(pLat[i])) return;
        // Heading comes from the chord between positions up to 30 pings either side, trimmed
        // inward past NaN gaps. Degrees become metres at 111320 m per degree, with longitude
        // scaled by cos(latitude), and atan2(east, north) gives a bearing clockwise from north:
        // due east gives 90, due south 180. With no neighbour or no movement the heading stays 0.
        int a = Math.max(0, i - 30);
        int b = Math.min(pLat.length - 1, i + 30);
        while (a < i && Double.isNaN(pLat[a])) a++;
        while (b > i && Double.isNaN(pLat[b])) b--;
        float heading = 0;
        if (b > a) {
            double dn = (pLat[b] - pLat[a]) * 111320.0;
            double de = (pLon[b] - pLon[a]) * 111320.0 * Math.cos(Math.toRadians(pLat[i]));
            if (de != 0 || dn != 0) heading = (float) Math.toDegrees(Math.atan2(de, dn));
        }
        LatLng ll = new LatLng(pLat[i], pLon[i]);
        if (boat == null) {
            // Flat with a centred anchor so the icon lies on the map and turns with the heading.
            MarkerOptions mo = new MarkerOptions().position(ll).anchor(0.5f, 0.5f)
                    .flat(true).rotation(heading).zIndex(5f).title("Boat");
            if (icBoat != null) mo.icon(icBoat);
            boat = map.addMarker(mo);
        } else {
            boat.setPosition(ll);
            boat.setRotation(heading);
        }
        // Follow mode recentres without animation on every update; this is not a gesture, so it
        // does not cancel follow.
        if (follow) {
            try {
                map.moveCamera(CameraUpdateFactory.newLatLng(ll));
            } catch (Throwable ignore) {
            }
        }
    }

    LatLng boatPos() {
        // The same column that placeBoat draws at: clamped, then gaps skipped forward.
        if (pLat == null || lastCol < 0 || pLat.length == 0) return null;
        // Returns null before any placeBoat call or when no ping at or after the column has a
        // position.
        int i = Math.min(pLat.length - 1, lastCol);
        while (i < pLat.length - 1 && Double.isNaN(pLat[i])) i++;
        return Double.isNaN(pLat[i]) ? null : new LatLng(pLat[i], pLon[i]);
    }

    void centerBoat(float zoom) {
        // Animates to the boat at the given zoom: the centre button uses 21, turning follow on
        // uses 17. Nothing happens before the boat has a position.
        LatLng ll = boatPos();
        if (ll != null && map != null) {
            try {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, zoom));
            } catch (Throwable ignore) {
            }
        }
    }

    // ---------- toque en el mapa: elegir el punto más cercano del track y cortar ahí ----------
    private void tap(LatLng ll) {
        if (pLat == null) return;
        // Strides so that about 300000 pings are scanned at most, using a flat metre approximation
        // around the tap latitude. best starts at 1600 square metres, so only pings within 40 m
        // qualify, and the nearest one is sent to the host as the new column; otherwise bi stays
        // -1 and the tap does nothing.
        int len = pLat.length;
        int step = Math.max(1, len / 300000);
        double mPerDegLon = Math.cos(Math.toRadians(ll.latitude)) * 111320.0;
        double best = 1600.0; // no salta si se toca lejos de la línea
        int bi = -1;
        for (int i = 0; i < len; i += step) {
            if (Double.isNaN(pLat[i])) continue;
            double dn = (pLat[i] - ll.latitude) * 111320.0;
            double de = (pLon[i] - ll.longitude) * mPerDegLon;
            double d = dn * dn + de * de;
            if (d < best) {
                best = d;
                bi = i;
            }
        }
        Log.i("Native3D", "toque en el mapa " + ll.latitude + "," + ll.longitude
                + " -> ping " + bi + " a " + Math.round(Math.sqrt(best)) + " m");
        if (bi >= 0) host.goToCol(bi);
    }

    // ---------- pines de mis puntos guardados en el mapa ----------

    /** Repinta los pines solo si cambió la signatura (o si se fuerza). */
    void refreshWps(boolean force) {
        // Builds a signature from each point's coordinates plus a star for the one matching selWp,
        // and rebuilds every marker only when the signature differs or force is set. Each marker
        // carries its Wp as tag, which the marker click listener reads.
        if (map == null) return;
        ArrayList<Pins.Wp> wps = allWps();
        StringBuilder sig = new StringBuilder();
        if (wps != null)
            for (Pins.Wp w : wps)
                sig.append(w.lat).append(',').append(w.lon)
                        .append(w == selWp || (selWp != null && w.lat == selWp.lat && w.lon == selWp.lon) ? "*" : "")
                        .append(';');
        if (!force && sig.toString().equals(wpSig)) return;
        wpSig = sig.toString();
        for (Marker m : wpMarkers) m.remove();
        wpMarkers.clear();
        if (wps == null) return;
        for (Pins.Wp w : wps) {
            // Selection here uses a 3e-6 degree tolerance, the same one allWps uses to match
            // provisional and deleted points.
            boolean sel = selWp != null && Math.abs(w.lat - selWp.lat) < 3e-6
                    && Math.abs(w.lon - selWp.lon) < 3e-6;
            MarkerOptions mo = new MarkerOptions().position(new LatLng(w.lat, w.lon))
                    .anchor(0.5f, 1.0f).zIndex(3f);
            BitmapDescriptor ic = sel ? icPinSel : icPin;
            if (ic != null) mo.icon(ic);
            Marker m = map.addMarker(mo);
            if (m != null) {
                m.setTag(w);
                wpMarkers.add(m);
            }
        }
    }

    void stopPolling() {
        // Stops the waypoint poll; the next sceneReady starts it again.
        uiHandler.removeCallbacks(pollWps);
    }

    /** Todos los puntos: los leídos de la app, menos los borrados, más los provisionales. */
    ArrayList<Pins.Wp> allWps() {
        // Builds the visible list in three passes: read points within 3e-6 degrees of a deleted
        // entry are dropped, provisional entries already present in the read list are removed from
        // prov itself, and the remaining provisional ones are appended. Iterating backwards keeps
        // indices valid while removing.
        ArrayList<Pins.Wp> all = Pins.readAppWaypoints(getContext());
        for (int i = all.size() - 1; i >= 0; i--) {
            for (double[] d : deleted) {
                if (Math.abs(d[0] - all.get(i).lat) < 3e-6 && Math.abs(d[1] - all.get(i).lon) < 3e-6) {
                    all.remove(i);
                    break;
                }
            }
        }
        // un pin nuevo vive aquí como provisional; en cuanto aparece entre los puntos leídos,
        // se descarta la copia provisional
        for (int i = prov.size() - 1; i >= 0; i--) {
            for (Pins.Wp w : all) {
                if (Math.abs(w.lat - prov.get(i).lat) < 3e-6 && Math.abs(w.lon - prov.get(i).lon) < 3e-6) {
                    prov.remove(i);
                    break;
                }
            }
        }
        all.addAll(prov);
        return all;
    }

    /** Pines nuevos que aún no están entre los puntos leídos (se ven al instante; el poll los confirma). */
    final ArrayList<Pins.Wp> prov = new ArrayList<>();
    /** Pines borrados que aún aparecen entre los puntos leídos (se ocultan). */
    final ArrayList<double[]> deleted = new ArrayList<>();

    void setPal(String pal) {
        // Persists the palette, re-renders the overlay and redraws the panel so the highlighted
        // disc moves.
        palKey = pal;
        prefs.edit().putString("bathyPal", pal).apply();
        renderBathy();
        panel.invalidate();
    }

    // ---------- botones y paneles plegables (dibujados a mano) ----------
    final class Btn extends View {
        /**
         * Round overlay button drawn entirely in onDraw; on darkens its background while the
         * related panel is open.
         */
        final int kind; // 0 centrar, 1 batimetría, 2 isobatas
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boolean on;
        boolean pressed;

        Btn(Context c, int kind) {
            super(c);
            this.kind = kind;
            setClickable(true);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // pressed only tints the glyph; passing the event on to View keeps the normal click
            // handling, so the listeners set in the constructor still fire.
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                pressed = true;
                invalidate();
            } else if (e.getActionMasked() == MotionEvent.ACTION_UP
                    || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                pressed = false;
                invalidate();
            }
            return super.onTouchEvent(e);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            // A translucent disc with a one-dp white rim, inset half a stroke so the rim is not
            // clipped, then the glyph in the accent colour or its pressed tint.
            float cx = w / 2, cy = h / 2, r = Math.min(w, h) / 2;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(on ? 0x88000000 : 0x52000000);
            canvas.drawCircle(cx, cy, r - density * 0.5f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            paint.setColor(0xFFFFFFFF);
            canvas.drawCircle(cx, cy, r - density * 0.5f, paint);
            int col = pressed ? 0x8C3FA9F5 : ACCENT;
            paint.setColor(col);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            if (kind == 0) {
                // flecha hacia arriba
                float ah = r * 0.44f, al = r * 0.26f;
                paint.setStrokeWidth(density * 3.5f);
                Path p = new Path();
                p.moveTo(cx - ah, cy + al * 0.55f);
                p.lineTo(cx, cy - al);
                p.lineTo(cx + ah, cy + al * 0.55f);
                canvas.drawPath(p, paint);
            } else if (kind == 1) {
                // sliders
                paint.setStrokeWidth(density * 2.2f);
                float[] ys = {h * 0.34f, h * 0.5f, h * 0.66f};
                float[] xs = {w * 0.62f, w * 0.38f, w * 0.56f};
                for (int i = 0; i < 3; i++) {
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawLine(w * 0.24f, ys[i], w * 0.76f, ys[i], paint);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(xs[i], ys[i], w * 0.075f, paint);
                }
            } else {
                // ondas
                paint.setStrokeWidth(density * 2.2f);
                // Three wave strokes at 36, 52 and 68 percent of the height; the 0.01 slack keeps
                // the last one despite float rounding.
                for (float y = h * 0.36f; y <= h * 0.68f + 0.01f; y += h * 0.16f) {
                    Path p = new Path();
                    p.moveTo(w * 0.22f, y);
                    p.cubicTo(w * 0.38f, y - h * 0.10f, w * 0.62f, y + h * 0.10f, w * 0.78f, y);
                    canvas.drawPath(p, paint);
                }
            }
        }
    }

    /** Tarjeta compacta de ajuste de isobatas, anclada junto al botón. */
    final class IsoCard extends View {
        /**
         * Draws a title, a smoothing slider from 0 to 10 and three step pills, and maps touches
         * back with the same geometry; edits are saved to preferences and trigger a delayed
         * re-render.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // títulos por idioma, en el orden de langIdx()
        private final String[] titles = {"AJUSTE ISÓBATAS", "ISOBATH TUNING", "ISOBATHEN-TUNING",
                "REGOLAZIONE ISOBATE", "RÉGLAGE ISOBATHES", "ISOBATEN AFSTELLEN",
                "REGLARE IZOBATE", "НАСТРОЙКА НА ИЗОБАТИ", "STROJENIE IZOBAT"};
        private final String[] roundingLabels = {"Redondeo", "Rounding", "Rundung", "Arrotondamento",
                "Arrondi", "Afronding", "Rotunjire", "Заобляне", "Zaokrąglenie"};

        /**
         * Index into titles and roundingLabels; both arrays must keep the nine languages in this
         * same order.
         */
        private int langIdx() {
            int i = Arrays.asList("es", "en", "de", "it", "fr", "nl", "ro", "bg",
                    "pl").indexOf(lang);
            return i < 0 ? 0 : i;
        }

        /**
         * Each edit removes and reposts this 350 ms ahead, so dragging the slider leads to one
         * render after it settles.
         */
        private final Runnable retune = new Runnable() {
            @Override
            public void run() {
                renderBathy();
            }
        };

        IsoCard(Context c) {
            super(c);
        }

        @Override
        protected void onMeasure(int ws, int hs) {
            // Fixed height of 107 dp for the title, slider and pills laid out in onDraw; the width
            // comes from the layout params.
            setMeasuredDimension(MeasureSpec.getSize(ws), dp(107));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            float pad = 12 * density;
            RectF rc = new RectF(0.5f * density, 0.5f * density, w - 0.5f * density,
                    h - 0.5f * density);
            // fondo oscuro translúcido con borde de acento
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xDD101418);
            canvas.drawRoundRect(rc, 10 * density, 10 * density, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            paint.setColor(ACCENT);
            canvas.drawRoundRect(rc, 10 * density, 10 * density, paint);
            paint.setStyle(Paint.Style.FILL);
            // Vertical layout in dp: title baseline at 24, slider from 35 to 61, pills from 69 to
            // 95. onTouchEvent recomputes the same positions, so both must change together.
            float y = 12 * density;
            paint.setColor(ACCENT);
            paint.setTextSize(12 * density);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            canvas.drawText(titles[langIdx()], pad, y + 12 * density, paint);
            // slider redondeo
            float barY = y + 15 * density + 8 * density;
            RectF sl = new RectF(pad, barY, pad + (w - pad * 2), barY + 26 * density);
            paint.setColor(0x22FFFFFF);
            canvas.drawRoundRect(sl, 13 * density, 13 * density, paint);
            paint.setColor(0x8C3FA9F5);
            // The fill covers suav tenths of the bar, at least 18 dp so the rounded end still
            // shows at 0.
            float fw = Math.max(18 * density, (w - pad * 2) * suav / 10f);
            canvas.drawRoundRect(new RectF(pad, barY, pad + fw, barY + 26 * density),
                    13 * density, 13 * density, paint);
            paint.setColor(0xFFFFFFFF);
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(roundingLabels[langIdx()] + ": " + suav, sl.centerX(),
                    sl.centerY() + 4.2f * density, paint);
            // pastillas de paso
            float colY = barY + 26 * density + 8 * density;
            float bw = 70 * density, gap = 6 * density;
            float[] vals = {0.25f, 0.5f, 1f};
            paint.setTextSize(11 * density);
            for (int i = 0; i < 3; i++) {
                RectF a = new RectF(pad + i * (bw + gap), colY, pad + i * (bw + gap) + bw,
                        colY + 26 * density);
                // A pill is selected when step is within 0.01 of its value, so a step from the
                // app's settings that matches none of them leaves no pill selected.
                boolean sel = Math.abs(step - vals[i]) < 0.01f;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(sel ? 0x8C3FA9F5 : 0x22FFFFFF);
                canvas.drawRoundRect(a, 6 * density, 6 * density, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(density);
                paint.setColor(sel ? ACCENT : 0xFF555555);
                canvas.drawRoundRect(a, 6 * density, 6 * density, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFFFFFFFF);
                canvas.drawText((vals[i] == 1f ? "1" : String.valueOf(vals[i])) + " m",
                        a.centerX(), a.centerY() + 3.8f * density, paint);
            }
            paint.setTextAlign(Paint.Align.LEFT);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            float x = e.getX(), y = e.getY();
            float pad = 12 * density, w = getWidth() - pad * 2;
            float barY = 12 * density + 15 * density + 8 * density;
            float colY = barY + 26 * density + 8 * density;
            int act = e.getActionMasked();
            // The slider reacts on down and move: x maps to 0..10 across the bar width and is
            // clamped, e.g. 34 percent along rounds to 3. Only a changed value is saved and
            // schedules a render.
            if (y >= barY && y <= barY + 26 * density
                    && (act == MotionEvent.ACTION_DOWN || act == MotionEvent.ACTION_MOVE)) {
                int v = Math.max(0, Math.min(10, Math.round(10 * (x - pad) / w)));
                if (v != suav) {
                    suav = v;
                    prefs.edit().putInt("isoSuav", suav).apply();
                    invalidate();
                    uiHandler.removeCallbacks(retune);
                    uiHandler.postDelayed(retune, 350);
                }
            } else if (act == MotionEvent.ACTION_UP && y >= colY && y <= colY + 26 * density) {
                // Pills react only on release. The index uses the 76 dp pitch of pill plus gap, so
                // a release in the gap after a pill still picks that pill; e.g. 100 dp past the
                // padding gives 1, the 0.5 m pill.
                int i = (int) Math.floor((x - pad) / (70 * density + 6 * density));
                if (i >= 0 && i < 3) {
                    float[] vals = {0.25f, 0.5f, 1f};
                    step = vals[i];
                    prefs.edit().putFloat("isoStep", step).apply();
                    invalidate();
                    uiHandler.removeCallbacks(retune);
                    uiHandler.postDelayed(retune, 350);
                }
            }
            // Every touch is consumed, so none reaches the map beneath.
            return true;
        }
    }

    /** Panel de batimetría dibujado sobre panel_bg, en coordenadas de diseño 265x530. */
    final class BathyPanel extends View {
        /**
         * Everything is laid out in design units scaled by 0.75 times density; rows are 84 units
         * tall on a 99 unit pitch starting at 21, with toggles in the left column at x 35 and
         * palette discs at x 155.
         */
        final float scale = 0.75f * density;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Scroll offset of the palette column in design units, clamped in onTouchEvent.
         */
        float scroll;
        /**
         * inPal records whether the gesture started over the palette column; moved marks a drag
         * beyond 6 design units so that the release is not taken as a tap.
         */
        boolean inPal;
        float lastY;
        float downY;
        boolean moved;
        /**
         * Closes the panel and clears its button's lit state; poke pushes this 10 s ahead on every
         * touch.
         */
        private final Runnable hide = new Runnable() {
            @Override
            public void run() {
                setVisibility(GONE);
                bBathy.on = false;
                bBathy.invalidate();
            }
        };
        /**
         * Each bitmap may be null if its asset is missing; onDraw then skips that icon but still
         * draws its ring.
         */
        final Bitmap background = loadBitmap("panel_bg");
        final Bitmap track = loadBitmap("bt_track");
        final Bitmap iso = loadBitmap("bt_iso");
        final Bitmap fol = loadBitmap("bt_follow");
        final Bitmap cube = loadBitmap("bt_cube");
        final Bitmap mosa = loadBitmap("bt_mosaic");

        BathyPanel(Context c) {
            super(c);
        }

        private Bitmap loadBitmap(String name) {
            try {
                InputStream is = getContext().getAssets()
                        .open("ultra3d/replay/" + name + ".png");
                Bitmap b = BitmapFactory.decodeStream(is);
                is.close();
                return b;
            } catch (Exception e) {
                return null;
            }
        }

        void poke() {
            uiHandler.removeCallbacks(hide);
            uiHandler.postDelayed(hide, 10000L);
        }

        void toggle() {
            // Hiding cancels the timer and showing starts it, so an untouched panel closes after
            // 10 s.
            if (getVisibility() == VISIBLE) {
                setVisibility(GONE);
                uiHandler.removeCallbacks(hide);
            } else {
                setVisibility(VISIBLE);
                poke();
            }
        }

        // rect de diseño -> coords de la vista (265x530 a escala 0.75)
        private RectF s2v(float x, float y, float w, float h) {
            return new RectF(x * scale, y * scale, (x + w) * scale, (y + h) * scale);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (background != null)
                canvas.drawBitmap(background, null, s2v(0, 0, 265, 530), paint);
            // Row states in order track, isolines off, follow, 3D and mosaic; the iso row is lit
            // when isolines are off, and the 3D row has no state, so it is always drawn grey.
            boolean[] on = {trackOn, isoLinesOff, follow,
                    false, mosaic};
            Bitmap[] icons = {track, iso, fol, cube, mosa};
            for (int i = 0; i < 5; i++) {
                float ry = 21 + i * 99;
                RectF btn = s2v(35, ry, 84, 84);
                // inactivo = gris; activo = color
                Paint use = new Paint(paint);
                if (!on[i]) {
                    ColorMatrix cm = new ColorMatrix();
                    cm.setSaturation(0f);
                    use.setColorFilter(new ColorMatrixColorFilter(cm));
                    use.setAlpha(153);
                }
                if (icons[i] != null) {
                    RectF r = btn;
                    if (i == 2)
                        r = s2v(57.365f, ry + 22.365f, 39.27f, 39.27f); // bt_follow
                    if (i == 4) { // bt_mosaic: encajada en el hueco manteniendo la proporción
                        float bw = icons[i].getWidth(), bh = icons[i].getHeight();
                        float sc = Math.min(46.2f / bw, 27.72f / bh);
                        float vw = bw * sc, vh = bh * sc;
                        r = s2v(35 + (84 - vw) / 2, ry + (84 - vh) / 2, vw, vh);
                    }
                    canvas.drawBitmap(icons[i], null, r, use);
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(7 * scale);
                paint.setColor(on[i] ? 0xFF33C9FF : 0xFF6B5550);
                RectF ring = new RectF(btn);
                ring.inset(3.5f * scale, 3.5f * scale);
                canvas.drawOval(ring, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            // paletas con clip al recuadro
            RectF clip = s2v(155, 21, 84, 488);
            canvas.save();
            canvas.clipRect(clip);
            String[] keys = BathyOverlay.KEYS;
            for (int i = 0; i < keys.length; i++) {
                float ry = 21 + i * 99 - scroll;
                // Rows entirely outside the panel are skipped.
                if (ry > 530 || ry < -84) continue;
                boolean sel = keys[i].equals(palKey);
                int alpha = sel ? 255 : 102;
                // The selected disc is drawn opaque with a 6-unit inset and a full white ring; the
                // others use alpha 102, a 2-unit inset and a fainter ring.
                float infl = sel ? 6 : 2;
                RectF disc = s2v(155 + infl, ry + infl, 84 - infl * 2, 84 - infl * 2);
                // Each CIRCLE entry becomes a vertical gradient with stops at 0, 0.5 and 1, so it
                // must hold exactly three colours.
                int[] h = BathyOverlay.CIRCLE[i];
                paint.setShader(new LinearGradient(0, disc.top, 0, disc.bottom,
                        h, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
                paint.setAlpha(alpha);
                canvas.drawOval(disc, paint);
                paint.setShader(null);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(7 * scale);
                paint.setColor(0xFFFFFFFF);
                paint.setAlpha(Math.round(alpha * (sel ? 1f : 0.55f)));
                canvas.drawOval(s2v(155 + 3.5f, ry + 3.5f, 84 - 7, 84 - 7), paint);
                paint.setStyle(Paint.Style.FILL);
                // Alpha is reset because paint is shared with the next row and the next onDraw.
                paint.setAlpha(255);
            }
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // Coordinates are divided by scale so every hit test works in design units; any touch
            // restarts the auto-hide timer.
            float x = e.getX() / scale, y = e.getY() / scale;
            poke();
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastY = downY = y;
                    moved = false;
                    // x at or beyond 140 units counts as the palette column, which starts at 155.
                    inPal = x >= 140;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (inPal) {
                        if (Math.abs(y - downY) > 6)
                            moved = true;
                        // The maximum scroll puts the last disc's bottom on the clip bottom. That
                        // bottom is 21 + (n - 1) * 99 + 84 - scroll, which equals 509 when scroll
                        // is n * 99 - 503; e.g. 8 palettes give 289, and five or fewer give 0.
                        float max = Math.max(0, BathyOverlay.KEYS.length * 99 - 503);
                        scroll = Math.max(0, Math.min(max, scroll - (y - lastY)));
                        lastY = y;
                        invalidate();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (moved)
                        return true;
                    if (!inPal) {
                        // Rows are found from the 99 pitch, and taps in the 15-unit gap under a
                        // button are ignored; e.g. y 150 gives row 1 at offset 30, the isoline
                        // toggle.
                        int row = (int) Math.floor((y - 21) / 99);
                        if (row < 0 || row > 4 || (y - 21) - row * 99 > 84)
                            return true;
                        if (row == 0) {
                            trackOn = !trackOn;
                            prefs.edit().putBoolean("track2d", trackOn).apply();
                            buildTrack();
                        } else if (row == 1) {
                            isoLinesOff = !isoLinesOff;
                            prefs.edit().putBoolean("isoOff2d", isoLinesOff).apply();
                            renderBathy();
                        } else if (row == 2) {
                            follow = !follow;
                            // Turning follow on zooms to the boat at 17; later placeBoat calls
                            // keep it centred.
                            if (follow) centerBoat(17);
                        } else if (row == 3) {
                            host.open3D(); // entrar al 3D
                        } else {
                            mosaic = !mosaic;
                        }
                        invalidate();
                    } else {
                        // Palette rows are found with scroll added, and the pick goes through
                        // setPal, which saves the key, re-renders and redraws.
                        int row = (int) Math.floor((scroll + y - 21) / 99);
                        if (row >= 0 && row < BathyOverlay.KEYS.length
                                && (scroll + y - 21) - row * 99 <= 84)
                            setPal(BathyOverlay.KEYS[row]);
                    }
                    return true;
            }
            return true;
        }
    }
}
