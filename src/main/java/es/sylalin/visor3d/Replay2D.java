/*
 * Shows the replay on a hybrid Google map, with ping positions converted to latitude and longitude
 * once and reused by the track, the boat marker, tap lookup and the bathymetry image. The layers
 * stack from bottom to top by z-index: the own satellite tile overlay at -2, the bathymetry ground
 * overlay at -1, the track at 2, the waypoint pins at 3 and the boat at 5. Setting changes from
 * the round buttons, the map panel and the isobath card are saved to SharedPreferences and trigger
 * a new bathymetry render on a worker thread. Results are posted back to the main-thread handler.
 * That same handler also runs the debounced redraws, the 2.5 s waypoint poll and the panel's 10 s
 * auto-hide. The host must call sceneReady once the scene exists; mapReady calls it too, so
 * whichever of the two arrives last does the work.
 */
package es.sylalin.visor3d;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;

/**
 * Navegacion 2D del replay, sobre un mapa de Google (hibrido) con un
 * satelite propio en teselas por debajo.
 *
 * La batimetria va como UNA sola imagen (BathyOverlay) en un GroundOverlay
 * estirado al rectangulo que ocupa el recorrido en latitud/longitud. Al
 * cambiar el paso, la paleta o el brillo, la imagen se regenera en segundo
 * plano y se sustituye.
 *
 * Por encima van la traza de navegacion, el marcador del barco y los
 * waypoints (marcadores; tocarlos abre la tarjeta del waypoint). Tocar el
 * mapa lleva al ping mas cercano.
 */
final class Replay2D extends FrameLayout {
    // color de acento de los botones
    static final int ACCENT = Brand.recolor(0xff3fa9f5);
    /**
     * Language code used by IsoCard to pick its title and label; a code outside its list falls
     * back to the first entry.
     */
    static String lang = "es";
    // suavizado fijo de la vista 2D
    static final int ISO_SUAV = 5;

    /**
     * Callbacks to the owning screen: the scene data source, switching to 3D, jumping to a ping
     * column, and the waypoint dialog and save/go actions.
     */
    interface Host {
        SceneData scene();
        void open3D();
        void goToCol(int col);
        WpDialog dialog();
        void goPoint(String name, double lat, double lon);
        void savePoint(String name, double lat, double lon, double depth);
        // tocar un waypoint: abre su tarjeta en la posicion de pantalla dada
        void openWpCard(Pins.Wp w, float sx, float sy);
    }

    private final Host host;
    private final SharedPreferences prefs;
    private final float density;

    private MapView mv;
    private GoogleMap map;
    private SatTiles sat;                  // satelite propio (nitidez y brillo)
    private TileOverlay satOv;
    boolean mosaic;
    private GroundOverlay ov;
    private Polyline track;
    private Marker boat;
    private BitmapDescriptor icPin, icPinSel;
    Pins.Wp selWp;
    private BitmapDescriptor icBoat;
    boolean follow;

    /**
     * One entry per ping, with pLat set to NaN for pings that have no position; every index-based
     * lookup skips those.
     */
    private double[] pLat, pLon;          // por ping
    private double[] lat, lon, dep;       // submuestra para el render
    private int nPts;
    private boolean fitted, dtEat; private long dtT; private float dtX, dtY;      // encuadre hecho | doble toque para el panel
    private boolean prefetched;           // teselas ya pedidas por adelantado
    /**
     * Written on the worker thread's result post and read by Btn.onDraw to show the spinner;
     * 'again' asks for one more render after the current one.
     */
    private volatile boolean rendering, again;
    private final android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());

    String palKey; float step; int suav; boolean trackOn, isoLinesOff;
    // multiplicadores de brillo (1 = normal)
    float satBright = 1f, bathyBright = 1f;
    /**
     * Clearing the tile cache makes the map ask SatTiles for tiles again, so the new brightness
     * gain shows on tiles already on screen.
     */
    private final Runnable satReload = new Runnable() { public void run() {
        try { if (satOv != null) satOv.clearTileCache(); } catch (Throwable ig) {} } };
    private final Runnable rerender = new Runnable() { public void run() { renderBathy(); } };
    final Btn bCenter, bBathy, bIso;
    final BathyPanel panel; final IsoCard isoCard;

    /**
     * Loads saved settings before building the map, so the first render uses the stored palette,
     * step and flags.
     */
    Replay2D(Activity a, Host h, SharedPreferences p) {
        super(a);
        this.host = h;
        this.prefs = p;
        this.density = getResources().getDisplayMetrics().density;
        // migracion unica: la paleta pasa a sepia_new
        if (!p.getBoolean("palMarron2D", false)) {
            p.edit().putBoolean("palMarron2D", true)
                    .putString("bathyPal", "sepia_new").apply();
        }
        palKey = p.getString("bathyPal", "sepia_new");
        // Saved step first, then the 'paso' value from the app config, then 0.5 m.
        step = p.getFloat("isoStep", readAppIso(a, "paso", 0.5f));
        suav = ISO_SUAV;
        trackOn = p.getBoolean("track2d", false); // la traza por defecto apagada
        isoLinesOff = p.getBoolean("isoOff2d", false);

        // Map creation is wrapped so that a failure only logs; mv then stays null and the
        // lifecycle and showMap methods skip it.
        try {
            MapsInitializer.initialize(a.getApplicationContext());
            // mapa hibrido sin los controles propios de Google
            GoogleMapOptions o = new GoogleMapOptions()
                    .mapType(GoogleMap.MAP_TYPE_HYBRID)
                    .compassEnabled(false).mapToolbarEnabled(false)
                    .zoomControlsEnabled(false).tiltGesturesEnabled(false);
            mv = new MapView(a, o);
            // MapView needs its lifecycle forwarded; onCreate is called here, and the host must
            // call the onStart/onResume/onPause/onStop/onDestroy methods below.
            mv.onCreate(null);
            addView(mv, new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
            // The map arrives asynchronously, so layers are only built in mapReady and every
            // method that uses 'map' checks it for null first.
            mv.getMapAsync(new OnMapReadyCallback() {
                public void onMapReady(GoogleMap m) { mapReady(m); }
            });
        } catch (Throwable t) {
            Log.w("Native3D", "mapa 2D: " + t);
        }

        // tres botones redondos abajo a la izquierda: centrar, panel, paso
        bCenter = new Btn(a, 0);
        bBathy = new Btn(a, 1);
        bIso = new Btn(a, 2);
        final int s = dp(30);
        // Buttons sit 38 dp apart starting 14 dp from the left, for example at 14, 52 and 90 dp;
        // setFullWidth uses the same spacing.
        for (int i = 0; i < 3; i++) {
            Btn b = i == 0 ? bCenter : i == 1 ? bBathy : bIso;
            LayoutParams lp = new LayoutParams(s, s, Gravity.BOTTOM | Gravity.START);
            lp.leftMargin = dp(i * 38 + 14);
            lp.bottomMargin = dp(14);
            addView(b, lp);
        }
        bCenter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                centerBoat(21f);
            }
        });

        // panel del mapa (traza, isobatas y paletas), arriba a la izquierda
        panel = new BathyPanel(a);
        // 198.75 x 397.5 dp is the panel's 265 x 530 unit plate at 0.75 dp per unit, the same
        // scale BathyPanel uses.
        LayoutParams clp = new LayoutParams(Math.round(density * 198.75f),
                Math.round(density * 397.5f), Gravity.TOP | Gravity.START);
        clp.leftMargin = dp(8); clp.topMargin = dp(38);
        addView(panel, clp);
        panel.setVisibility(GONE);
        bBathy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                panel.toggle();
                // The button is lit only while the panel is visible.
                bBathy.on = panel.getVisibility() == VISIBLE;
                bBathy.invalidate();
            }
        });

        // ajuste de isobatas (suavizado + paso de linea): encima de los
        // botones; redibuja la batimetria poco despues de cada cambio
        isoCard = new IsoCard(a);
        LayoutParams ilp = new LayoutParams(dp(250), LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.START);
        ilp.leftMargin = dp(14); ilp.bottomMargin = dp(54);
        addView(isoCard, ilp);
        isoCard.setVisibility(GONE);
        bIso.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cycles the isobath step 0.25 -> 0.5 -> 1 -> 0.25 m; the thresholds 0.37 and 0.75
                // also catch a stored value that is not exactly one of the three.
                step = step < 0.37f ? 0.5f : step < 0.75f ? 1f : 0.25f;
                p.edit().putFloat("isoStep", step).apply();
                bIso.invalidate();
                renderBathy();
            }
        });
    }

    /** El suavizado queda fijo en ISO_SUAV; si no lo estaba, se guarda y se redibuja. */
    void setSuav(int v) {
        // Whatever value is passed, suavizado is pinned to ISO_SUAV. A redraw is scheduled only
        // when the current value differs from it.
        if (ISO_SUAV == suav) return;
        suav = ISO_SUAV;
        prefs.edit().putInt("isoSuav", ISO_SUAV).apply();
        // Removing the pending runnable before posting debounces rapid calls into one render 350
        // ms after the last one.
        ui.removeCallbacks(rerender);
        ui.postDelayed(rerender, 350);
    }

    /** Brillo del satelite: recarga las teselas ya vistas con la nueva ganancia. */
    void setSatBright(float v) {
        // Equal values return early so repeated slider callbacks do not queue tile reloads; the
        // new gain goes straight into SatTiles and the cache clear is debounced by 300 ms.
        if (v == satBright) return;
        satBright = v;
        if (sat != null) sat.bright = v;
        ui.removeCallbacks(satReload);
        ui.postDelayed(satReload, 300);
    }
    /**
     * Brightness is applied after rendering (see brighten), so a change needs a full re-render,
     * debounced by 300 ms.
     */
    void setBathyBright(float v) {
        if (v == bathyBright) return;
        bathyBright = v;
        ui.removeCallbacks(rerender);
        ui.postDelayed(rerender, 300);
    }

    private int dp(float v) { return Math.round(v * density); }

    /** Activa o desactiva la traza de navegacion. */
    void setTrack(boolean on) { trackOn = on; buildTrack(); }
    /** Si el punto cae sobre una vista visible. */
    private boolean over(android.view.View w, float x, float y) {
        // Hit test in this layout's coordinates, using the child's left/top/right/bottom; a null
        // or non-visible view never counts as hit.
        return w != null && w.getVisibility() == VISIBLE
                && x >= w.getLeft() && x <= w.getRight()
                && y >= w.getTop() && y <= w.getBottom();
    }
    // doble toque rapido sobre el mapa (fuera de botones, panel y tarjeta)
    // abre/cierra el panel; el resto del gesto se consume
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Only ACTION_DOWN decides. A down counts as the second tap when it lands within 400 ms
        // and within 50 dp in both axes of the previous down, and outside the panel, the card and
        // the three buttons.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            float x = e.getX(), y = e.getY();
            long now = android.os.SystemClock.uptimeMillis();
            // Requiring bBathy to be visible turns the gesture off after hideOwnButtons.
            boolean dbl = bBathy.getVisibility() == VISIBLE
                    && !over(panel, x, y) && !over(isoCard, x, y)
                    && !over(bCenter, x, y) && !over(bBathy, x, y) && !over(bIso, x, y)
                    && now - dtT < 400 && Math.abs(x - dtX) < dp(50) && Math.abs(y - dtY) < dp(50);
            // dtEat remembers that this gesture was the double tap, so its MOVE and UP events are
            // swallowed below and never reach the map.
            dtEat = dbl;
            // Resetting dtT stops a third quick tap from counting as another double tap.
            if (dbl) { dtT = 0;
                panel.toggle(); bBathy.on = panel.getVisibility() == VISIBLE;
                bBathy.invalidate(); return true; }
            // Only taps on free map area start a double-tap window; a tap on a control clears it.
            if (bBathy.getVisibility() == VISIBLE && !over(panel, x, y)
                    && !over(isoCard, x, y) && !over(bCenter, x, y)
                    && !over(bBathy, x, y) && !over(bIso, x, y)) {
                dtT = now; dtX = x; dtY = y;
            } else dtT = 0;
        } else if (dtEat) return true;
        return super.dispatchTouchEvent(e);
    }
    /** Oculta los botones, el panel y la tarjeta propios. */
    void hideOwnButtons() {
        bCenter.setVisibility(android.view.View.GONE);
        bBathy.setVisibility(android.view.View.GONE);
        bIso.setVisibility(android.view.View.GONE);
        panel.setVisibility(android.view.View.GONE);
        isoCard.setVisibility(android.view.View.GONE);
    }

    /** Isobatas encendidas/apagadas y paso (si es positivo); redibuja. */
    void setIso(boolean on, float st) {
        // A non-positive step leaves the current step unchanged; the step is not saved here.
        isoLinesOff = !on;
        if (st > 0) step = st;
        renderBathy();
    }

    /** Reubica botones, tarjeta y panel segun el mapa ocupe todo el ancho. */
    void setFullWidth(boolean wideMap) {
        // Wide layout shifts the buttons and card to 70 dp and the panel to 64 dp; otherwise 14 dp
        // and 8 dp.
        int bx = wideMap ? 70 : 14;
        for (int i = 0; i < 3; i++) {
            Btn b = i == 0 ? bCenter : i == 1 ? bBathy : bIso;
            LayoutParams lp = (LayoutParams) b.getLayoutParams();
            lp.leftMargin = dp(bx + i * 38);
            b.setLayoutParams(lp);
        }
        LayoutParams ilp = (LayoutParams) isoCard.getLayoutParams();
        ilp.leftMargin = dp(bx);
        isoCard.setLayoutParams(ilp);
        LayoutParams plp = (LayoutParams) panel.getLayoutParams();
        plp.leftMargin = dp(wideMap ? 64 : 8);
        panel.setLayoutParams(plp);
    }

    /**
     * La paleta de la batimetria elegida en la app A (config IxvaVan.conf,
     * BathymetryPanel/overlayPaletteKey).
     */
    static String readAppPal(Context c) {
        // Falls back to "cmap_genesis" when the config file or key is missing.
        String v = conf(c, "BathymetryPanel", "overlayPaletteKey");
        return v != null ? v : "cmap_genesis";
    }

    /** Valor numerico de la seccion isobatas de la config de la app A. */
    static float readAppIso(Context c, String key, float def) {
        // A missing key or a value that does not parse as a float both give 'def'.
        try { String v = conf(c, "isobatas", key);
            if (v != null) return Float.parseFloat(v); } catch (Exception e) {}
        return def;
    }

    /** Lee una clave de una seccion de la config de la app A. */
    static String conf(Context c, String sec, String key) {
        // Reads the config as INI-style text: a line starting with '[' sets the current section.
        // In that section, the first line starting with key= gives the value. For example,
        // "[isobatas]" followed by "paso=0.25" returns "0.25". A missing file, a read error or no
        // match returns null.
        try {
            java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader(
                    new java.io.File(c.getFilesDir(), "settings/es.sylalin/IxvaVan.conf")));
            try {
                String line, cur = "";
                while ((line = br.readLine()) != null) {
                    // The header is compared untrimmed, so "[sec]" must fill the whole line to
                    // match.
                    if (line.startsWith("[")) cur = line;
                    else if (cur.equals("[" + sec + "]") && line.startsWith(key + "=")) {
                        return line.substring(key.length() + 1).trim();
                    }
                }
            } finally { br.close(); }
        } catch (Exception e) {}
        return null;
    }

    /**
     * Each lifecycle call is guarded so that a missing or failing MapView never propagates an
     * exception to the host.
     */
    void onResume() { try { if (mv != null) mv.onResume(); } catch (Throwable t) {} }
    void onPause() { try { if (mv != null) mv.onPause(); } catch (Throwable t) {} }
    void onStart() { try { if (mv != null) mv.onStart(); } catch (Throwable t) {} }
    void onStop() { try { if (mv != null) mv.onStop(); } catch (Throwable t) {} }
    /**
     * SatTiles is closed before the MapView is destroyed.
     */
    void onDestroy() { try { if (sat != null) sat.close(); } catch (Throwable t) {}
        try { if (mv != null) mv.onDestroy(); } catch (Throwable t) {} }
    /** El mapa solo se ve en la vista 2D */
    void showMap(boolean on) { if (mv != null) mv.setVisibility(on ? android.view.View.VISIBLE : android.view.View.GONE); }

    /**
     * Applies the UI settings again on the live map, installs the own satellite layer, loads icons
     * and listeners, then calls sceneReady in case the scene was ready before the map.
     */
    private void mapReady(GoogleMap m) {
        this.map = m;
        try { m.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            m.getUiSettings().setZoomControlsEnabled(false);
            m.getUiSettings().setMapToolbarEnabled(false);
            m.getUiSettings().setCompassEnabled(false);
            m.getUiSettings().setTiltGesturesEnabled(false);
            m.getUiSettings().setMyLocationButtonEnabled(false);
        } catch (Throwable t) {}
        // satelite PROPIO: teselas cacheadas en disco, con el brillo a
        // nuestro alcance
        try {
            sat = new SatTiles(getContext(), density);
            sat.bright = satBright;
            satOv = m.addTileOverlay(new TileOverlayOptions()
                    .tileProvider(sat).fadeIn(false));
            // z-index -2 keeps the satellite below the bathymetry overlay at -1.
            if (satOv != null) satOv.setZIndex(-2f); // por debajo de todo (batimetria incluida)
            m.setMaxZoomPreference(21f);
            Log.i("Native3D", "mapa 2D: satelite propio en disco ("
                    + (density >= 1.5f ? 512 : 256) + " px)");
        } catch (Throwable t) { Log.w("Native3D", "mapa 2D: satelite propio " + t); }

        // Icons are loaded here because they need the map to be usable; any of them may be null,
        // and each use checks before setting it.
        icBoat = boatIcon(40);
        icPin = icon("map_assets/pin.png", 30);
        icPinSel = icon("map_assets/sylalin/selected_pin.png", 30);
        m.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            public void onMapClick(LatLng ll) { tap(ll); }
        });
        // mantener pulsado abre el dialogo de nuevo waypoint en ese punto
        m.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            public void onMapLongClick(LatLng ll) {
                // The dialog is seeded with the next free name from the merged waypoint list and
                // the long-pressed position, with depth 0.
                host.dialog().show(WpDialog.nextName(allWps()),
                        ll.latitude, ll.longitude, 0.0, new WpDialog.Listener() {
                    public void onSave(String n, double lt, double ln, double d) {
                        host.savePoint(n, lt, ln, d); }
                    public void onGo(String n, double lt, double ln) { host.goPoint(n, lt, ln); }
                });
            }
        });
        m.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            public boolean onMarkerClick(Marker mk) {
                Object t = mk.getTag();
                // Only waypoint markers carry a Wp tag; returning true for others, such as the
                // boat, stops the default info window.
                if (!(t instanceof Pins.Wp)) return true; // el barco: sin tarjeta
                try {
                    android.graphics.Point p = map.getProjection().toScreenLocation(mk.getPosition());
                    // Projection gives coordinates inside the map view, so getLeft() is added to
                    // express x in the parent's space; y is passed as is.
                    host.openWpCard((Pins.Wp) t, p.x + getLeft(), p.y);
                } catch (Throwable g) { // sin posicion -> centro de la vista mapa
                    host.openWpCard((Pins.Wp) t, getLeft() + getWidth() / 2f, getHeight() / 2f);
                }
                return true;
            }
        });
        // al arrastrar el mapa se deja de seguir el barco
        m.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            // Only a user gesture cancels follow mode; camera moves made by code keep it. The
            // panel is redrawn so its follow indicator updates.
            public void onCameraMoveStarted(int reason) {
                if (reason == GoogleMap.OnCameraMoveStartedListener
                        .REASON_GESTURE && follow) {
                    follow = false; panel.invalidate();
                }
            }
        });
        // Whichever arrives last, the map or the scene, performs the layer setup.
        sceneReady();
    }

    /**
     * Icono REDONDO del barco: dos colores se leen de los pixeles del
     * boat_one original y se pinta un circulo relleno con un chevron
     * encima. Si algo falla: el PNG tal cual.
     */
    private BitmapDescriptor boatIcon(final int dpSize) {
        try {
            java.io.InputStream in = getContext().getAssets()
                    .open("map_assets/sylalin/boat_one.png");
            Bitmap src = android.graphics.BitmapFactory.decodeStream(in);
            in.close();
            // Samples two colours at fixed relative points of the source PNG: 50%/80% for the disc
            // fill and 49.5%/41% for the chevron.
            int w = src.getWidth(), h = src.getHeight();
            int campo = src.getPixel(
                    Math.round(w * 0.50f), Math.round(h * 0.80f));
            int cruz = src.getPixel(
                    Math.round(w * 0.495f), Math.round(h * 0.41f));
            // The output is a square of dpSize dp, for example 40 dp at density 2 gives 80 x 80
            // px.
            int px = dp(dpSize);
            Bitmap out = Bitmap.createBitmap(px, px,
                    Bitmap.Config.ARGB_8888);
            android.graphics.Canvas c = new android.graphics.Canvas(out);
            final android.graphics.Paint p = new android.graphics.Paint(
                    android.graphics.Paint.ANTI_ALIAS_FLAG);
            p.setColor(campo);
            float cr = px / 2f;
            c.drawCircle(cr, cr, cr - 0.5f, p);
            // The chevron colour is forced fully opaque even if the sampled pixel was translucent.
            p.setColor(cruz | 0xff000000);
            p.setStyle(android.graphics.Paint.Style.STROKE);
            p.setStrokeWidth(px * 0.062f);
            p.setStrokeCap(android.graphics.Paint.Cap.ROUND);
            p.setStrokeJoin(android.graphics.Paint.Join.ROUND);
            // chevron centrado hacia arriba
            android.graphics.Path ch = new android.graphics.Path();
            ch.moveTo(px * 0.310f, px * 0.580f);
            ch.lineTo(px * 0.497f, px * 0.390f);
            ch.lineTo(px * 0.685f, px * 0.580f);
            c.drawPath(ch, p);
            return BitmapDescriptorFactory.fromBitmap(out);
        } catch (Throwable t) {
            return icon("map_assets/sylalin/boat_one.png", dpSize);
        }
    }

    /** Icono de los assets escalado a 'dpSize' (la altura sigue el PNG). */
    private BitmapDescriptor icon(String asset, int dpSize) {
        // Width is scaled to dpSize dp and height keeps the PNG's aspect ratio, with at least 1
        // px. For example, a 60 x 90 PNG at 30 dp and density 2 becomes 60 x 90. Any failure
        // returns null.
        try {
            java.io.InputStream in = getContext().getAssets().open(asset);
            Bitmap b = android.graphics.BitmapFactory.decodeStream(in);
            in.close();
            int w = dp(dpSize);
            int h = Math.max(1, Math.round(b.getHeight()
                    * (w / (float) b.getWidth())));
            return BitmapDescriptorFactory.fromBitmap(
                    Bitmap.createScaledBitmap(b, w, h, true));
        } catch (Throwable t) { return null; }
    }

    /** Prepara coordenadas y capas cuando la escena del replay esta disponible. */
    void sceneReady() {
        // Needs the scene, the map, ping positions and the world transform; until all exist it
        // returns and waits for the next call.
        SceneData sc = host.scene();
        if (sc == null || map == null || sc.pingX == null
                || sc.world == null) return;
        // Coordinates are converted only on the first successful call; later calls reuse pLat/pLon
        // and the render samples.
        if (pLat == null) {
            int n = sc.pingX.length;
            pLat = new double[n]; pLon = new double[n];
            double[] dfc = sc.echo != null ? sc.echo.depthForCol : null;
            // Keeps at most about 200000 render samples: for example 500000 pings give a stride of
            // 2 and arrays of 250001. Samples only take positive, non-NaN depths, so nPts can be
            // far below the array length.
            int step = Math.max(1, n / 200000); // submuestra para el render
            int ns = n / step + 1;
            lat = new double[ns]; lon = new double[ns]; dep = new double[ns];
            int k = 0;
            for (int i = 0; i < n; i++) {
                float x = sc.pingX[i], y = sc.pingY[i];
                if (Float.isNaN(x) || Float.isNaN(y)) {
                    pLat[i] = Double.NaN; continue;
                }
                // The y axis is flipped (cz - y) relative to the scene centre before conversion to
                // latitude/longitude.
                double[] ll = sc.world.latLon(x - sc.cx, sc.cz - y);
                pLat[i] = ll[0]; pLon[i] = ll[1];
                // Depth is taken only at stride positions and only where depthForCol covers the
                // index.
                if (i % step == 0 && dfc != null && i < dfc.length) {
                    double d = dfc[i];
                    if (d > 0 && !Double.isNaN(d) && k < lat.length) {
                        lat[k] = ll[0]; lon[k] = ll[1]; dep[k] = dfc[i]; k++;
                    }
                }
            }
            nPts = k;
        }
        // Bounds are scanned with a stride that caps the work at about 20000 pings, skipping NaN
        // positions.
        if (!fitted) {
            double s = 90, nrt = -90, w = 180, e = -180; // nrt = norte
            int got = 0, stride = Math.max(1, pLat.length / 20000);
            for (int i = 0; i < pLat.length; i += stride) {
                if (Double.isNaN(pLat[i])) continue;
                s = Math.min(s, pLat[i]); nrt = Math.max(nrt, pLat[i]);
                w = Math.min(w, pLon[i]); e = Math.max(e, pLon[i]);
                got++;
            }
            // descarga anticipada de las teselas de todo el recorrido
            if (got > 1 && sat != null && !prefetched) {
                // The prefetch runs once per instance, for the full bounds of the route.
                prefetched = true; sat.prefetch(s, nrt, w, e);
            }
            if (got > 1) {
                // More than one valid point is needed for a frame; otherwise the first bathymetry
                // result frames the view instead.
                fitted = true; fit(s, nrt, w, e);
                Log.i("Native3D", "mapa 2D: encuadre del recorrido "
                        + s + "," + w + " .. " + nrt + "," + e);
            }
        }
        // Each call redraws all layers: bathymetry, track, boat at the last requested column or 0,
        // and waypoints forced.
        renderBathy();
        buildTrack();
        placeBoat(lastCol >= 0 ? lastCol : 0);
        refreshWps(true);
        // sondeo periodico de los waypoints
        ui.removeCallbacks(pollWps);
        ui.postDelayed(pollWps, 2500);
    }

    /** Genera la imagen (off-main) y la asigna al GroundOverlay. */
    void renderBathy() {
        // Fewer than 10 depth samples give no image, and the request is dropped rather than
        // queued.
        if (nPts < 10) return;
        // Calls made while a render runs only set 'again', so many changes coalesce into one
        // follow-up render with the latest settings.
        if (rendering) { again = true; return; }
        rendering = true; again = false;
        if (bIso != null) bIso.invalidate(); // el botón pinta el giro
        // Image side shrinks as suavizado grows: 0 gives 2048, 5 gives 1298, 10 gives 548, and
        // never below 256.
        final int N = Math.max(256, 2048 - suav * 150); // resolucion segun el suavizado
        // Settings are copied into finals now, so changes during the render wait for the 'again'
        // pass.
        final double st = step;
        final String pk = palKey;
        final boolean lines = !isoLinesOff;
        final float bb = bathyBright;
        new Thread(new Runnable() {
            public void run() {
                long t = System.currentTimeMillis();
                BathyOverlay.Result r;
                try {
                    r = BathyOverlay.render(lat, lon, dep, nPts,
                            N, st, pk, lines);
                } catch (Throwable e) { Log.w("Native3D", "batimetria 2D: " + e); r = null; }
                // ganancia de brillo sobre la imagen ya generada
                if (r != null && Math.abs(bb - 1f) > 0.01f) {
                    // Skipped when the gain is within 0.01 of 1.
                    try { brighten(r.bmp, bb); }
                    catch (Throwable e) { Log.w("Native3D", "brillo batimetria: " + e); }
                }
                Log.i("Native3D", "batimetria 2D " + N + "x" + N
                        + " paso " + st + " paleta " + pk + ": "
                        + (System.currentTimeMillis() - t) + " ms");
                try {
                    java.io.File ed = getContext().getExternalFilesDir(null);
                    // A PNG copy of the image is written only when a marker file named .u3d_dump
                    // exists in the app's external files directory.
                    if (r != null && ed != null && new java.io.File(ed, ".u3d_dump").exists()) {
                        java.io.FileOutputStream fo = new java.io.FileOutputStream(
                                new java.io.File(ed, "bathy_dump.png"));
                        r.bmp.compress(Bitmap.CompressFormat.PNG, 100, fo); fo.close();
                    }
                } catch (Throwable ig) {}
                // The result, which may be null after a failure, goes back to the main thread
                // because map objects are touched there.
                final BathyOverlay.Result R = r;
                ui.post(new Runnable() {
                    public void run() {
                        // The flag is cleared on every outcome, including failure, so later
                        // requests are not blocked.
                        rendering = false;
                        if (bIso != null) bIso.invalidate(); // limpia el giro
                        if (R != null && map != null) {
                            LatLngBounds b = new LatLngBounds(
                                    new LatLng(R.south, R.west),
                                    new LatLng(R.north, R.east));
                            BitmapDescriptor bd = BitmapDescriptorFactory.fromBitmap(R.bmp);

                            // la primera vez se crea el overlay; despues se
                            // reutiliza (solo imagen + limites)
                            if (ov == null) {
                                // The first image creates the ground overlay at z-index -1, above
                                // the satellite and below the track. Later images reuse it by
                                // swapping the image and bounds.
                                ov = map.addGroundOverlay(new GroundOverlayOptions()
                                        .image(bd).positionFromBounds(b)
                                        .transparency(0f).zIndex(-1f));
                            } else {
                                ov.setImage(bd); ov.setPositionFromBounds(b);
                            }
                            // The bitmap is recycled only after the descriptor was made from it
                            // and applied to the overlay.
                            R.bmp.recycle();
                            // Frames the view on the image bounds only when sceneReady could not
                            // frame on the pings.
                            if (!fitted) { // el primer encuadre sigue a su imagen
                                fitted = true; fit(R.south, R.north, R.west, R.east);
                            }
                        }
                        // Runs the pending re-render now that 'rendering' is false.
                        if (again) renderBathy();
                    }
                });
            }
        }, "replay-bathy").start();
    }

    /** Multiplica los canales RGB de los pixeles no transparentes por una ganancia. */
    private static void brighten(Bitmap b, float k) {
        // An immutable bitmap is left as is.
        if (!b.isMutable()) return;
        int w = b.getWidth(), h = b.getHeight();
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            b.getPixels(row, 0, w, 0, y, w, 1);
            for (int i = 0; i < w; i++) {
                // Fully transparent pixels are skipped and alpha is kept, so only the colours of
                // visible pixels change.
                int p = row[i], a = p >>> 24;
                if (a == 0) continue;
                // Each channel is scaled and capped at 255; with k = 1.2, 200 becomes 240 and 230
                // becomes 255.
                int r = Math.min(255, Math.round(((p >> 16) & 0xff) * k));
                int gg = Math.min(255, Math.round(((p >> 8) & 0xff) * k));
                int bb = Math.min(255, Math.round((p & 0xff) * k));
                row[i] = (a << 24) | (r << 16) | (gg << 8) | bb;
            }
            b.setPixels(row, 0, w, 0, y, w, 1);
        }
    }

    /**
     * Centres on the box midpoint and picks a whole zoom level from the larger span, with
     * longitude scaled by cos(latitude).
     */
    private void fit(double s, double n, double w, double e) {
        double clat = (s + n) / 2, clon = (w + e) / 2;
        // The zoom is log2(360 / span) rounded, minus 1, then clamped to 2..18. For a 0.01 degree
        // span, log2(36000) is about 15.1, which rounds to 15, giving zoom 14. Spans below 0.0001
        // count as 0.0001.
        float zoom = (float) Math.max(2, Math.min(18,
                Math.round(Math.log(360.0 / Math.max(Math.max(0.0001, n - s),
                        Math.max(0.0001, e - w) * Math.cos(Math.toRadians(clat)))) / Math.log(2)) - 1));
        // encuadre a un zoom entero
        try { map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(clat, clon), zoom)); } catch (Throwable t) {}
    }

    /** Traza de navegacion submuestreada a unos 4000 puntos. */
    private void buildTrack() {
        // Always removes the old polyline first, so a call with trackOn false clears the track.
        if (map == null || pLat == null) return;
        if (track != null) { track.remove(); track = null; }
        if (!trackOn) return; // apagada: se quita y ya no vuelve sola
        ArrayList<LatLng> pts = new ArrayList<LatLng>();
        // Stride n/4000 keeps about 4000 points; NaN pings are left out, which joins the points on
        // either side of a gap.
        int n = pLat.length, step = Math.max(1, n / 4000);
        for (int i = 0; i < n; i += step)
            if (!Double.isNaN(pLat[i])) pts.add(new LatLng(pLat[i], pLon[i]));
        track = map.addPolyline(new PolylineOptions()
                .addAll(pts).color(0x73ffffff).width(Math.max(1, dp(1)))
                .zIndex(2f));
    }

    private int lastCol = -1;
    /**
     * Mueve el barco y, con el seguimiento activo, la camara. El rumbo se
     * saca de los pings vecinos (30 a cada lado).
     */
    void placeBoat(int col) {
        // Stored before the null checks, so a column asked for before the map or scene is ready is
        // used by sceneReady later.
        lastCol = col;
        if (map == null || pLat == null || pLat.length == 0) return;
        // After clamping, the index moves forward to the first ping with a position; if none
        // follows, the boat is not moved.
        col = Math.max(0, Math.min(pLat.length - 1, col));
        while (col < pLat.length - 1 && Double.isNaN(pLat[col])) col++;
        if (Double.isNaN(pLat[col])) return;
        // The heading window is 30 pings each side, narrowed inward past NaN ends.
        int a = Math.max(0, col - 30), b = Math.min(pLat.length - 1, col + 30);
        while (a < col && Double.isNaN(pLat[a])) a++;
        while (b > col && Double.isNaN(pLat[b])) b--;
        float bearing = 0;
        // Degrees become metres, 111320 m per degree with longitude scaled by cos(latitude).
        // atan2(dx, dy) gives a compass bearing: 0 is north and 90 is east, for example dx > 0
        // with dy = 0. A window that does not move keeps bearing 0.
        if (b > a) { // direccion local del camino recorrido
            double dy = (pLat[b] - pLat[a]) * 111320.0;
            double dx = (pLon[b] - pLon[a]) * 111320.0
                    * Math.cos(Math.toRadians(pLat[col]));
            if (dx != 0 || dy != 0)
                bearing = (float) Math.toDegrees(Math.atan2(dx, dy));
        }
        LatLng ll = new LatLng(pLat[col], pLon[col]);
        // The marker is created once with a centred anchor and flat rotation, then only moved and
        // rotated.
        if (boat == null) {
            MarkerOptions mo = new MarkerOptions().position(ll)
                    .anchor(0.5f, 0.5f).flat(true).rotation(bearing)
                    .zIndex(5f).title("Boat");
            if (icBoat != null) mo.icon(icBoat);
            boat = map.addMarker(mo);
        } else {
            boat.setPosition(ll); boat.setRotation(bearing);
        }
        if (follow) try { // sin animacion: la camara salta a la posicion del barco
                map.moveCamera(CameraUpdateFactory.newLatLng(ll));
            } catch (Throwable t) {}
    }

    /** Posición actual del barco (para anclar otras vistas al mismo sitio). */
    LatLng boatPos() {
        // Uses the same forward skip over NaN as placeBoat, so both resolve to the same ping.
        if (pLat == null || lastCol < 0 || pLat.length == 0) return null;
        int col = Math.min(pLat.length - 1, lastCol);
        while (col < pLat.length - 1 && Double.isNaN(pLat[col])) col++;
        if (Double.isNaN(pLat[col])) return null;
        return new LatLng(pLat[col], pLon[col]);
    }

    /** Encuadra el mapa a una coordenada y deja de seguir el barco. */
    void centerOn(double lat, double lon) {
        if (map == null) return;
        // Follow is turned off first so that the next placeBoat does not pull the camera back.
        follow = false;
        try { map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lon))); panel.invalidate();}
        catch (Throwable t) {}
    }

    /** Centra el barco con el zoom dado. */
    void centerBoat(float zoomL) {
        LatLng ll = boatPos();
        if (ll == null || map == null) return;
        try {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, zoomL));
        } catch (Throwable t) {}
    }

    /** Toque: va al ping mas cercano (hasta 40 m) */
    private void tap(LatLng ll) {
        if (pLat == null) return;
        // Scans with a stride capped at about 300000 checks and compares squared distances in
        // metres.
        int n = pLat.length, best = -1, step = Math.max(1, n / 300000);
        // 1600 m² is the squared 40 m radius: a ping farther than 40 m is never picked.
        double bd = 1600, mPerLon = 111320.0 * Math.cos(Math.toRadians(ll.latitude));
        for (int i = 0; i < n; i += step) {
            if (Double.isNaN(pLat[i])) continue;
            double dy = (pLat[i] - ll.latitude) * 111320.0;
            double dx = (pLon[i] - ll.longitude) * mPerLon;
            double d2 = dx * dx + dy * dy;
            if (d2 < bd) { bd = d2; best = i; }
        }
        Log.i("Native3D", "toque en el mapa " + ll.latitude + "," + ll.longitude
                + " -> ping " + best + " a " + Math.round(Math.sqrt(bd)) + " m");
        // With no ping in range, best stays -1 and nothing happens; the log then shows the 40 m
        // starting distance.
        if (best >= 0) host.goToCol(best);
    }

    // --- Waypoints al dia: se rehacen solos si cambia la lista --------
    private final ArrayList<Marker> wpMarkers = new ArrayList<Marker>();
    /**
     * Signature of the last waypoint list drawn; refreshWps rebuilds markers only when it changes.
     */
    private String wpSig = "";
    /**
     * Every 2.5 s: refreshes pins if the list changed and reloads satellite tiles if SatTiles
     * reports a return to online. It reposts itself until stopPolling.
     */
    private final Runnable pollWps = new Runnable() { public void run() {
        refreshWps(false);
        // si el satelite vuelve a tener conexion, se recargan las teselas
        try { if (sat != null && satOv != null && sat.pollBackOnline())
            satOv.clearTileCache(); } catch (Throwable ig) {}
        ui.postDelayed(this, 2500);
    } };

    /**
     * The signature lists each waypoint's lat,lon, marking the selected one with '*', so a new
     * selection also counts as a change.
     */
    void refreshWps(boolean force) {
        if (map == null) return;
        ArrayList<Pins.Wp> wps = allWps();
        StringBuilder sb = new StringBuilder();
        if (wps != null) for (Pins.Wp w : wps) sb.append(w.lat).append(',')
                .append(w.lon).append(w == selWp || (selWp != null
                && w.lat == selWp.lat && w.lon == selWp.lon) ? "*" : "")
                .append(';');
        // 'force' rebuilds even when the signature has not changed, as sceneReady does.
        String sig = sb.toString();
        if (!force && sig.equals(wpSig)) return;
        wpSig = sig;
        for (Marker m : wpMarkers) m.remove();
        wpMarkers.clear();
        if (wps == null) return;
        for (Pins.Wp w : wps) {
            // The selected pin is matched by position within 3e-6 degrees, not by identity, so a
            // fresh copy of the same waypoint stays selected.
            boolean sel = selWp != null && Math.abs(w.lat - selWp.lat) < 3e-6
                    && Math.abs(w.lon - selWp.lon) < 3e-6;
            MarkerOptions mo = new MarkerOptions()
                    .position(new LatLng(w.lat, w.lon))
                    .anchor(0.5f, 1f).zIndex(3f);
            BitmapDescriptor bd = sel ? icPinSel : icPin;
            if (bd != null) mo.icon(bd);
            Marker mk = map.addMarker(mo);
            // The Wp tag is what the marker click listener uses to tell pins from the boat.
            if (mk != null) { mk.setTag(w); wpMarkers.add(mk); }
        }
    }

    /**
     * Removing the callback ends the self-reposting chain; sceneReady starts it again.
     */
    void stopPolling() { ui.removeCallbacks(pollWps); }

    /**
     * Waypoints de la app A sin los borrados aqui, mas los pendientes que
     * no esten ya, mas los PROVISIONALES (se ven al instante). Cuando la A
     * ya trae un provisional, este se cae solo.
     */
    final java.util.ArrayList<Pins.Wp> prov = new java.util.ArrayList<Pins.Wp>();
    final java.util.ArrayList<double[]> deleted = new java.util.ArrayList<double[]>(); // borrados aqui al vuelo
    /**
     * Merges four sources in a fixed order, and two positions within 3e-6 degrees count as the
     * same waypoint. App waypoints are read first and the ones deleted here are removed. Pending
     * waypoints are added only if not already present, provisional or deleted. The remaining
     * provisional ones are appended last.
     */
    ArrayList<Pins.Wp> allWps() {
        ArrayList<Pins.Wp> list = Pins.readAppWaypoints(getContext());
        // lo borrado aqui se quita tambien de la lista de la app A
        for (int i = list.size() - 1; i >= 0; i--)
            for (double[] d : deleted)
                if (Math.abs(d[0] - list.get(i).lat) < 3e-6
                        && Math.abs(d[1] - list.get(i).lon) < 3e-6) { list.remove(i); break; }
        // el provisional que la app A ya tiene se descarta
        for (int i = prov.size() - 1; i >= 0; i--) {
            // Removes from 'prov' itself: once the app list carries a provisional point, it stops
            // being kept here.
            for (Pins.Wp w : list)
                if (Math.abs(w.lat - prov.get(i).lat) < 3e-6
                        && Math.abs(w.lon - prov.get(i).lon) < 3e-6) { prov.remove(i); break; }
        }
        // pendientes: solo si no estan ya, ni como provisional ni borrados
        for (Pins.Wp pw : Pins.readPending()) {
            boolean dup = false;
            for (Pins.Wp w : list) if (Math.abs(w.lat - pw.lat) < 3e-6 && Math.abs(w.lon - pw.lon) < 3e-6) { dup = true; break; }
            if (!dup) for (Pins.Wp w : prov) if (Math.abs(w.lat - pw.lat) < 3e-6 && Math.abs(w.lon - pw.lon) < 3e-6) { dup = true; break; }
            if (!dup) for (double[] d : deleted) if (Math.abs(d[0] - pw.lat) < 3e-6 && Math.abs(d[1] - pw.lon) < 3e-6) { dup = true; break; }
            if (!dup) list.add(pw);
        }
        // Provisional points come last, so they show at once even before they reach the app list.
        list.addAll(prov);
        return list;
    }

    /**
     * Saves the key, starts a new render and redraws the panel so the selected disc changes.
     */
    void setPal(String k) {
        palKey = k;
        prefs.edit().putString("bathyPal", k).apply();
        renderBathy();
        panel.invalidate(); // el panel marca la paleta elegida
    }

    /**
     * Boton circular: puck translucido oscuro con borde de acento.
     * kind 0 = centrar (flecha hacia arriba), 1 = panel del mapa (tres
     * deslizadores), 2 = paso de isobata (onda con el valor).
     * "on" = boton encendido. Pulsado, el trazo se vuelve translucido.
     */
    final class Btn extends android.view.View {
        final android.graphics.Paint p = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
        final int kind;
        boolean on, pressed;
        Btn(Context cx, int k) { super(cx); kind = k; setClickable(true); }
        /**
         * Tracks the pressed state for drawing only; the click is still handled by the View
         * superclass.
         */
        @Override public boolean onTouchEvent(MotionEvent e) {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) { pressed = true; invalidate(); }
            else if (e.getActionMasked() == MotionEvent.ACTION_UP
                    || e.getActionMasked() == MotionEvent.ACTION_CANCEL) { pressed = false; invalidate(); }
            return super.onTouchEvent(e);
        }
        @Override protected void onDraw(android.graphics.Canvas c) {
            float w = getWidth(), h = getHeight(), cx = w / 2, cy = h / 2;
            float min = Math.min(w, h);
            float r = min / 2f;
            // puck oscuro translucido (mas opaco encendido)
            p.setStyle(android.graphics.Paint.Style.FILL);
            // Lit buttons use a more opaque fill, alpha 0xe6 instead of 0xcc.
            p.setColor(on ? 0xe60c101c : 0xcc0c101c);
            c.drawCircle(cx, cy, r - density * 0.5f, p);
            p.setStyle(android.graphics.Paint.Style.STROKE);
            p.setStrokeWidth(density);
            p.setColor(ACCENT);
            c.drawCircle(cx, cy, r - density * 0.5f, p);
            int ol = ACCENT;
            // While pressed, the icon stroke keeps the accent colour at alpha 0x8c.
            if (pressed) ol = (ol & 0x00ffffff) | 0x8c000000; // al tacto
            p.setColor(ol); p.setStrokeCap(android.graphics.Paint.Cap.ROUND);
            p.setStrokeJoin(android.graphics.Paint.Join.ROUND);
            if (kind == 0) { // flecha: centrar
                float ho = min * 0.22f, hv = min * 0.13f;
                p.setStrokeWidth(density * 3.5f);
                android.graphics.Path ar = new android.graphics.Path();
                ar.moveTo(cx - ho, cy + hv * 0.55f);
                ar.lineTo(cx, cy - hv);
                ar.lineTo(cx + ho, cy + hv * 0.55f);
                c.drawPath(ar, p);
            } else if (kind == 1) { // tres lineas con tirador: panel del mapa
                p.setStrokeWidth(density * 2.2f);
                float[] ys = { h * 0.34f, h * 0.5f, h * 0.66f };
                float[] vx = { w * 0.62f, w * 0.38f, w * 0.56f };
                for (int i = 0; i < 3; i++) {
                    p.setStyle(android.graphics.Paint.Style.STROKE);
                    c.drawLine(w * 0.24f, ys[i], w * 0.76f, ys[i], p);
                    p.setStyle(android.graphics.Paint.Style.FILL);
                    c.drawCircle(vx[i], ys[i], w * 0.075f, p);
                }
            } else { // paso isobata: onda con el valor (0.25, 0.5, 1 m)
                p.setStrokeWidth(density * 2.0f);
                float ybase = h * 0.7f, am = h * 0.09f;
                android.graphics.Path wv = new android.graphics.Path();
                wv.moveTo(w * 0.26f, ybase);
                wv.cubicTo(w * 0.4f, ybase - am, w * 0.6f, ybase + am, w * 0.74f, ybase);
                c.drawPath(wv, p);
                // The label comes from the same thresholds as the step cycle in the constructor,
                // so 0.25, 0.5 and 1 m map to their own labels.
                String txt = step < 0.37f ? "0.25" : (step < 0.75f ? "0.5" : "1 m");
                p.setStyle(android.graphics.Paint.Style.FILL);
                p.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
                p.setTextAlign(android.graphics.Paint.Align.CENTER);
                p.setTextSize(min * (txt.length() > 3 ? 0.30f : 0.34f));
                p.setColor(pressed ? 0x8cffffff : 0xffffffff);
                c.drawText(txt, cx, h * 0.55f, p);
                p.setTextAlign(android.graphics.Paint.Align.LEFT);
                // While a render runs, the arc redraws itself every 33 ms. Its start angle is (ms
                // % 900) * 0.4, one full turn every 900 ms. It stops once rendering is false and
                // the result post invalidates the button.
                if (rendering) { // arco girando: generando la batimetria
                    p.setStyle(android.graphics.Paint.Style.STROKE);
                    p.setStrokeWidth(density * 3f);
                    p.setColor(ACCENT);
                    float arr = r - density * 2.5f;
                    c.drawArc(new android.graphics.RectF(cx - arr, cy - arr,
                            cx + arr, cy + arr),
                            (System.currentTimeMillis() % 900) * 0.4f, 100f, false, p);
                    postInvalidateDelayed(33); // animación continua
                }
            }
        }
    }

    // cuadro flotante del suavizado + paso de isobata: relleno translucido
    // oscuro + borde de 1dp del color de acento
    final class IsoCard extends android.view.View {
        final android.graphics.Paint p = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
        // titulo del ajuste de isobatas en los idiomas de 'lang'
        private final String[] titles = { "AJUSTE IS\u00d3BATAS", "ISOBATH TUNING", "ISOBATHEN-TUNING",
                "REGOLAZIONE ISOBATE", "R\u00c9GLAGE ISOBATHES", "ISOBATEN AFSTELLEN",
                "REGLARE IZOBATE",
                "\u041d\u0410\u0421\u0422\u0420\u041e\u0419\u041a\u0410 \u041d\u0410 \u0418\u0417\u041e\u0411\u0410\u0422\u0418",
                "STROJENIE IZOBAT" };
        /**
         * Index into the label arrays; the order of language codes must match the order of the
         * titles and roundLabels entries.
         */
        private int langIx() {
            int i = java.util.Arrays.asList("es","en","de","it","fr","nl","ro","bg","pl").indexOf(lang);
            return i < 0 ? 0 : i;
        }
        IsoCard(Context c) { super(c); }
        /**
         * Height is fixed at 107 dp, with the width taken from the layout.
         */
        @Override protected void onMeasure(int wSpec, int hSpec) {
            setMeasuredDimension(MeasureSpec.getSize(wSpec), dp(107)); }
        private final String[] roundLabels = { "Redondeo", "Rounding", "Rundung",
                "Arrotondamento", "Arrondi", "Afronding", "Rotunjire",
                "\u0417\u0430\u043e\u0431\u043b\u044f\u043d\u0435", "Zaokr\u0105glenie" };
        @Override protected void onDraw(android.graphics.Canvas c) {
            float w = getWidth(), h = getHeight();
            android.graphics.RectF box = new android.graphics.RectF(
                    density * 0.5f, density * 0.5f, w - density * 0.5f, h - density * 0.5f);
            p.setStyle(android.graphics.Paint.Style.FILL);
            p.setColor(0xdd101418);
            c.drawRoundRect(box, density * 10, density * 10, p);
            p.setStyle(android.graphics.Paint.Style.STROKE);
            p.setStrokeWidth(density);
            p.setColor(ACCENT);
            c.drawRoundRect(box, density * 10, density * 10, p);
            p.setStyle(android.graphics.Paint.Style.FILL);
            // Layout in dp from the top: title at 12, bar trough at 35 and 26 tall, step buttons
            // at 69. onTouchEvent repeats these offsets, so both must change together.
            float pad = density * 12, tw = w - pad * 2, y = density * 12;
            p.setColor(ACCENT);
            p.setTextSize(density * 12); p.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            c.drawText(titles[langIx()], pad, y + density * 12, p); y += density * 15 + density * 8;
            android.graphics.RectF trough = new android.graphics.RectF(pad, y, pad + tw, y + density * 26);
            p.setColor(0x22ffffff);
            c.drawRoundRect(trough, density * 13, density * 13, p);
            // barra de redondeo: llena en proporcion a suav (0..10)
            float knobW = Math.max(density * 18, tw * suav / 10f);
            // The fill grows with suav from 0 to 10 across the trough width, never narrower than
            // 18 dp; at 5 it covers half.
            p.setColor((ACCENT & 0x00ffffff) | 0x8c000000);
            c.drawRoundRect(new android.graphics.RectF(pad, y,
                    pad + knobW, y + density * 26), density * 13, density * 13, p);
            p.setColor(0xffffffff); p.setTypeface(android.graphics.Typeface.DEFAULT);
            p.setTextAlign(android.graphics.Paint.Align.CENTER);
            c.drawText(roundLabels[langIx()] + ": " + suav, trough.centerX(), trough.centerY() + density * 4.2f, p);
            y += density * 26 + density * 8;
            // Three 70 dp buttons 6 dp apart; the one within 0.01 of the current step is
            // highlighted.
            final float[] steps = { 0.25f, 0.5f, 1f };
            p.setTextSize(density * 11);
            for (int i = 0; i < 3; i++) {
                float bw = density * 70, bx = pad + i * (bw + density * 6);
                android.graphics.RectF bb = new android.graphics.RectF(bx, y, bx + bw, y + density * 26);
                boolean sel = Math.abs(step - steps[i]) < 0.01f;
                p.setStyle(android.graphics.Paint.Style.FILL);
                p.setColor(sel ? ((ACCENT & 0x00ffffff) | 0x8c000000) : 0x22ffffff);
                c.drawRoundRect(bb, density * 6, density * 6, p);
                p.setStyle(android.graphics.Paint.Style.STROKE);
                p.setStrokeWidth(density);
                p.setColor(sel ? ACCENT : 0xff555555);
                c.drawRoundRect(bb, density * 6, density * 6, p);
                p.setStyle(android.graphics.Paint.Style.FILL); p.setColor(0xffffffff);
                c.drawText((steps[i] == 1f ? "1" : String.valueOf(steps[i])) + " m",
                        bb.centerX(), bb.centerY() + density * 3.8f, p);
            }
            p.setTextAlign(android.graphics.Paint.Align.LEFT);
        }
        /**
         * Debounced re-render, shared by the bar and the step buttons.
         */
        private final Runnable retune = new Runnable() { public void run() { renderBathy(); } };
        @Override public boolean onTouchEvent(MotionEvent e) {
            // Recomputes the drawn layout in dp (trough at 35, steps at 69) to map touches back to
            // controls.
            float x = e.getX(), y = e.getY(), pad = density * 12, tw = getWidth() - pad * 2;
            float trackY = density * 12 + density * 15 + density * 8,
                    stepsY = trackY + density * 26 + density * 8;
            int a = e.getActionMasked();
            if (y >= trackY && y <= trackY + density * 26
                    && (a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_MOVE)) {
                // The bar position maps to 0..10. At 250 dp wide the usable width is 226 dp, so x
                // = 12 + 113 dp gives round(5.0) = 5.
                int v = Math.max(0, Math.min(10, Math.round((x - pad) / tw * 10)));
                if (v != suav) {
                    suav = v; prefs.edit().putInt("isoSuav", v).apply();
                    invalidate();
                    ui.removeCallbacks(retune); ui.postDelayed(retune, 350);
                }
            } else if (a == MotionEvent.ACTION_UP && y >= stepsY && y <= stepsY + density * 26) {
                // Buttons repeat every 76 dp: x - pad = 80 dp gives index 1, so 0.5 m. A touch in
                // the 6 dp gap counts for the button on its left.
                int i = (int) Math.floor((x - pad) / (density * 76));
                if (i >= 0 && i < 3) {
                    step = new float[] { 0.25f, 0.5f, 1f }[i];
                    prefs.edit().putFloat("isoStep", step).apply();
                    invalidate();
                    ui.removeCallbacks(retune); ui.postDelayed(retune, 350); // al paso de isobata: redibuja
                }
            }
            // The card consumes every touch so that none of them reaches the map below it.
            return true;
        }
    }

    // panel del mapa: columna de botones (traza, isobatas) y carrusel de
    // paletas; se oculta solo a los 10 s sin tocarlo
    final class BathyPanel extends android.view.View {
        /**
         * One panel unit is 0.75 dp, so the whole 265 x 530 plate is drawn and hit-tested in
         * units.
         */
        final float scale = density * 0.75f;
        final android.graphics.Paint paint = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.FILTER_BITMAP_FLAG);
        /**
         * Posted by poke; after 10 s without touches it hides the panel and turns off the panel
         * button.
         */
        private final Runnable hide = new Runnable() { public void run() {
            setVisibility(GONE);
            bBathy.on = false; bBathy.invalidate();
        } };
        final Bitmap bg = loadIcon("panel_bg");
        final Bitmap track = loadIcon("bt_track");
        final Bitmap iso = loadIcon("bt_iso");
        final Bitmap fol = loadIcon("bt_follow");
        final Bitmap cube = loadIcon("bt_cube");
        final Bitmap mos = loadIcon("bt_mosaic");
        float downY, lastY, scroll;
        boolean inPal, moved;
        BathyPanel(Context c) { super(c); }
        /**
         * Assets not starting with "pal_" go through Brand.tint; a missing asset gives null and is
         * skipped when drawing.
         */
        private Bitmap loadIcon(String name) {
            try {
                java.io.InputStream in = getContext().getAssets()
                        .open("ultra3d/replay/" + name + ".png");
                android.graphics.Bitmap bm = android.graphics.BitmapFactory
                        .decodeStream(in);
                in.close();
                return name.startsWith("pal_") ? bm
                        : Brand.tint(bm);
            } catch (Exception e) { return null; }
        }
        /** Reinicia la cuenta atras de los 10 s (toque dentro del panel). */
        void poke() {
            // Each touch restarts the 10 s timer.
            ui.removeCallbacks(hide);
            ui.postDelayed(hide, 10000);
        }
        /**
         * Hiding cancels the timer; showing starts it.
         */
        void toggle() {
            if (getVisibility() == VISIBLE) {
                setVisibility(GONE);
                ui.removeCallbacks(hide);
                return;
            }
            setVisibility(VISIBLE);
            poke();
        }
        /**
         * Converts a box in panel units to pixels by multiplying by 'scale'.
         */
        private android.graphics.RectF r(float x, float y, float w, float h) {
            return new android.graphics.RectF(x * scale, y * scale,
                    (x + w) * scale, (y + h) * scale);
        }
        @Override protected void onDraw(android.graphics.Canvas c) {
            // placa de 265x530 unidades, a 0.75 dp por unidad
            if (bg != null) c.drawBitmap(bg, null, r(0, 0, 265, 530), paint);
            // Ring state for each button; the isobath entry is lit when isoLinesOff is true.
            boolean[] on = { trackOn, isoLinesOff, follow, false, mosaic };
            android.graphics.Bitmap[] sh = { track, iso, fol, cube, mos };
            // Draws the first two buttons, at units 21 and 120 and 84 units across, each with its
            // icon and a state ring.
            for (int i = 0; i < 2; i++) { // columna de botones
                float bx = 35, by = 21 + i * 99;
                android.graphics.RectF disc = r(bx, by, 84, 84);
                android.graphics.Paint sp = new android.graphics.Paint(paint);
                if (!on[i]) { // apagado -> gris translucido
                    android.graphics.ColorMatrix cm = new android.graphics.ColorMatrix();
                    cm.setSaturation(0); sp.setColorFilter(new android.graphics.ColorMatrixColorFilter(cm));
                    sp.setAlpha(153);
                }
                if (sh[i] != null) { // icono dentro del boton (uno por boton)
                    android.graphics.RectF sd = i == 2 ? r(57.365f, by + 22.365f, 39.27f, 39.27f) : disc;
                    if (i == 4) { // icono centrado conservando su proporcion
                        float tw = sh[i].getWidth(), th = sh[i].getHeight();
                        float sc = Math.min(46.2f / tw, 27.72f / th);
                        float dw = tw * sc, dh = th * sc;
                        sd = r(bx + (84 - dw) / 2f, by + (84 - dh) / 2f, dw, dh);
                    }
                    c.drawBitmap(sh[i], null, sd, sp);
                }
                // borde: acento encendido / gris apagado
                paint.setStyle(android.graphics.Paint.Style.STROKE);
                paint.setStrokeWidth(7 * scale);
                paint.setColor(on[i] ? Brand.recolor(0xff33c9ff) : 0xff6b5550);
                android.graphics.RectF ring = new android.graphics.RectF(disc);
                ring.inset(3.5f * scale, 3.5f * scale);
                c.drawOval(ring, paint);
                paint.setStyle(android.graphics.Paint.Style.FILL);
            }
            // carrusel de paletas, recortado a su columna
            c.save(); c.clipRect(r(155, 21, 84, 488));
            // Palette discs are spaced 99 units apart and shifted by 'scroll'. Any disc whose top
            // falls outside -84..530 is skipped, and the clip hides partial overlap beyond the
            // column.
            for (int i = 0; i < BathyOverlay.KEYS.length; i++) {
                // For example, with scroll 99 the second palette sits at unit 21, the top slot.
                float top = 21 + i * 99 - scroll;
                if (top > 530 || top < -84) continue;
                boolean sel = BathyOverlay.KEYS[i].equals(palKey);
                int a = sel ? 255 : 102;
                float p = sel ? 6 : 2; // margen interior del disco
                // disco de la paleta: degradado vertical de sus tres colores
                android.graphics.RectF disk = r(155 + p, top + p, 84 - 2 * p, 84 - 2 * p);
                // The vertical gradient runs from CIRCLE[i][2] at the top to CIRCLE[i][0] at the
                // bottom.
                int[] cs = { BathyOverlay.CIRCLE[i][2], BathyOverlay.CIRCLE[i][1], BathyOverlay.CIRCLE[i][0] };
                paint.setShader(new android.graphics.LinearGradient(
                        0, disk.top, 0, disk.bottom, cs, new float[]{0f, .5f, 1f},
                        android.graphics.Shader.TileMode.CLAMP));
                paint.setAlpha(a);
                c.drawOval(disk, paint);
                paint.setShader(null);
                // borde blanco, atenuado si no es la elegida
                paint.setStyle(android.graphics.Paint.Style.STROKE);
                paint.setStrokeWidth(7 * scale);
                paint.setColor(0xffffffff);
                paint.setAlpha(Math.round(a * (sel ? 1f : 0.55f)));
                c.drawOval(r(158.5f, top + 3.5f, 77, 77), paint);
                paint.setStyle(android.graphics.Paint.Style.FILL); paint.setAlpha(255);
            }
            c.restore();
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            // Touch coordinates are converted to panel units so they match the drawing boxes.
            float x = e.getX() / scale, y = e.getY() / scale;
            poke();
            switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // x at 140 units or more starts a palette gesture; anything left of it targets the
                // button column.
                downY = lastY = y; moved = false; inPal = x >= 140;
                break;
            case MotionEvent.ACTION_MOVE:
                if (inPal) {
                    if (Math.abs(y - downY) > 6) moved = true;
                    // Scroll is clamped to 0..KEYS.length*99 - 503, so the last disc can reach the
                    // bottom of the 488-unit column. More than 6 units of travel marks the gesture
                    // as a drag, which cancels the tap on release.
                    float max = Math.max(0, BathyOverlay.KEYS.length * 99 - 503);
                    scroll = Math.max(0, Math.min(max, scroll - (y - lastY)));
                    lastY = y; invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (moved) break;
                if (!inPal) { // columna de botones
                    float oy = y - 21; // primer boton en 21, separacion 99
                    // For example, y = 130 gives oy = 109, so bi = 1 with 10 units into the disc,
                    // which toggles isobaths. A release in the 15-unit gap under a disc does
                    // nothing.
                    int bi = (int) Math.floor(oy / 99f);
                    if (bi >= 0 && bi <= 1 && oy - bi * 99 <= 84) {
                        if (bi == 0) {
                            trackOn = !trackOn;
                            prefs.edit().putBoolean("track2d", trackOn).apply();buildTrack();
                        } else if (bi == 1) {
                            isoLinesOff = !isoLinesOff;
                            prefs.edit().putBoolean("isoOff2d", isoLinesOff)
                                    .apply();
                            renderBathy();
                        }
                        else if (bi == 2) { follow = !follow;
                            if (follow) centerBoat(17f); }
                        else if (bi == 3) host.open3D();
                        else { mosaic = !mosaic; }
                        invalidate();
                    }
                    break;
                }
                // toque sobre una paleta
                int idx = (int) Math.floor((scroll + y - 21) / 99f);
                // Index comes from the scrolled y: with scroll 0 and y = 130, (130 - 21) / 99
                // gives 1, and the remainder 10 is within the 84-unit disc, so KEYS[1] is chosen.
                if (idx >= 0 && idx < BathyOverlay.KEYS.length
                        && y + scroll - 21 - idx * 99 <= 84)
                    setPal(BathyOverlay.KEYS[idx]);
                break;
            }
            return true;
        }

    }

}
