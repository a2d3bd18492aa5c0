// Stand-in for Google Maps SDK's GoogleMap: keeps added objects, camera, map type, UI settings and listeners;
// not the real renderer. It draws its state (a pattern fixed to the ground, the tiles that its tile overlays'
// providers give for the view at the camera's whole zoom, ground overlays, polylines, markers, in that order)
// for its MapView and for snapshot(), and turns the MapView's touches into clicks, long clicks and camera moves.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.ToDoubleFunction;

public class GoogleMap {
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;
    private static final float MIN_ZOOM = 2;

    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnMapLongClickListener { void onMapLongClick(LatLng point); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnCameraMoveListener { void onCameraMove(); }
    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 3;
        void onCameraMoveStarted(int reason);
    }
    public interface OnMapLoadedCallback { void onMapLoaded(); }
    public interface SnapshotReadyCallback { void onSnapshotReady(Bitmap snapshot); }

    final MapView view;
    final Handler main = new Handler(Looper.getMainLooper());
    final UiSettings ui = new UiSettings();
    final ArrayList<Marker> markers = new ArrayList<>();
    final ArrayList<Polyline> polylines = new ArrayList<>();
    final ArrayList<GroundOverlay> groundOverlays = new ArrayList<>();
    final ArrayList<TileOverlay> tileOverlays = new ArrayList<>();
    private final Runnable redraw;
    CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    int mapType = 1;
    boolean buildings = true;
    float maxZoom = 21;
    private int movingReason;          // 0 = camera idle
    private boolean idlePosted;
    private OnMapClickListener mapClick;
    private OnMapLongClickListener mapLongClick;
    private OnMarkerClickListener markerClick;
    private OnCameraIdleListener cameraIdle;
    private OnCameraMoveListener cameraMove;
    private OnCameraMoveStartedListener cameraMoveStarted;
    private OnMapLoadedCallback mapLoaded;
    private static Bitmap pin;

    GoogleMap(MapView view) {
        this.view = view;
        redraw = view::postInvalidate;     // safe from any thread
    }

    public void setMapType(int type) { mapType = type; redraw.run(); }
    public UiSettings getUiSettings() { return ui; }
    /**
     * The flag is only stored; nothing here draws buildings, whereas the real map uses it to show
     * or hide 3D buildings.
     */
    public void setBuildingsEnabled(boolean on) { buildings = on; }
    public void setMaxZoomPreference(float z) { maxZoom = z; }

    public Marker addMarker(MarkerOptions o) { Marker m = new Marker(o, markers, redraw); markers.add(m); redraw.run(); return m; }
    public Polyline addPolyline(PolylineOptions o) { Polyline l = new Polyline(o, polylines, redraw); polylines.add(l); redraw.run(); return l; }
    public GroundOverlay addGroundOverlay(GroundOverlayOptions o) {
        GroundOverlay g = new GroundOverlay(o, groundOverlays, redraw); groundOverlays.add(g); redraw.run(); return g;
    }
    public TileOverlay addTileOverlay(TileOverlayOptions o) {
        TileOverlay t = new TileOverlay(o, tileOverlays, redraw); tileOverlays.add(t); redraw.run(); return t;
    }

    public CameraPosition getCameraPosition() { return camera; }
    public Projection getProjection() { return new Projection(camera, view.getWidth(), view.getHeight()); }

    public void moveCamera(CameraUpdate u) {
        move(u.apply(camera, view.getWidth(), view.getHeight()), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        settle();
    }

    /** No animation: the camera jumps like moveCamera. */
    public void animateCamera(CameraUpdate u) { moveCamera(u); }

    public void setOnMapClickListener(OnMapClickListener l) { mapClick = l; }
    public void setOnMapLongClickListener(OnMapLongClickListener l) { mapLongClick = l; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClick = l; }
    public void setOnCameraIdleListener(OnCameraIdleListener l) { cameraIdle = l; }
    public void setOnCameraMoveListener(OnCameraMoveListener l) { cameraMove = l; }
    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener l) { cameraMoveStarted = l; }

    /** The stand-in has nothing to load: the callback is posted once. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback cb) {
        mapLoaded = cb;
        main.post(() -> { OnMapLoadedCallback c = mapLoaded; mapLoaded = null; if (c != null) c.onMapLoaded(); });
    }

    /** Posts a bitmap of the view size drawn from the map state (null while the view has no size). */
    public void snapshot(SnapshotReadyCallback cb) {
        main.post(() -> {
            Bitmap b = null;
            if (view.getWidth() > 0 && view.getHeight() > 0) {
                b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                render(new Canvas(b));
            }
            cb.onSnapshotReady(b);
        });
    }

    // ── camera changes: started (once per move), move, then idle posted when the move settles ──
    void move(CameraPosition p, int reason) {
        camera = new CameraPosition(p.target, Math.max(MIN_ZOOM, Math.min(maxZoom, p.zoom)), p.tilt, p.bearing);
        if (movingReason != reason) {
            movingReason = reason;
            if (cameraMoveStarted != null) cameraMoveStarted.onCameraMoveStarted(reason);
        }
        if (cameraMove != null) cameraMove.onCameraMove();
        redraw.run();
    }

    void settle() {
        if (movingReason == 0 || idlePosted) return;
        idlePosted = true;
        main.post(() -> {
            idlePosted = false; movingReason = 0;
            if (cameraIdle != null) cameraIdle.onCameraIdle();
        });
    }

    // ── touches from MapView ──
    void tap(float x, float y) {
        Marker m = markerAt(x, y);
        // The listener's return value is ignored. On the real map, returning false lets it centre
        // on the marker and open its info window; in this stub nothing further happens.
        if (m != null) { if (markerClick != null) markerClick.onMarkerClick(m); return; }
        if (mapClick != null) mapClick.onMapClick(getProjection().fromScreen(x, y));
    }

    void longPress(float x, float y) {
        if (mapLongClick != null) mapLongClick.onMapLongClick(getProjection().fromScreen(x, y));
    }

    void pan(float dx, float dy) {
        if (!ui.scroll) return;
        Projection p = getProjection();
        move(new CameraPosition(p.fromScreen(p.w / 2.0 + dx, p.h / 2.0 + dy), camera.zoom, camera.tilt, camera.bearing),
                OnCameraMoveStartedListener.REASON_GESTURE);
    }

    void zoomBy(float factor) {
        if (!ui.zoom) return;
        move(new CameraPosition(camera.target, camera.zoom + (float) (Math.log(factor) / Math.log(2)), camera.tilt, camera.bearing),
                OnCameraMoveStartedListener.REASON_GESTURE);
    }

    /** Topmost visible marker whose icon covers (x, y). */
    private Marker markerAt(float x, float y) {
        Projection p = getProjection();
        List<Marker> ms = byZ(markers, Marker::getZIndex);
        for (int i = ms.size() - 1; i >= 0; i--) {
            Marker m = ms.get(i);
            if (!m.isVisible()) continue;
            Bitmap b = icon(m);
            Point s = p.toScreenLocation(m.getPosition());
            float l = s.x - m.getAnchorU() * b.getWidth(), t = s.y - m.getAnchorV() * b.getHeight();
            if (x >= l && x < l + b.getWidth() && y >= t && y < t + b.getHeight()) return m;
        }
        return null;
    }

    // ── drawing ──
    void render(Canvas c) {
        Projection p = getProjection();
        float cx = p.w / 2f, cy = p.h / 2f;
        c.save();
        // Only the bearing turns the drawing. The camera's tilt is kept but never drawn, whereas
        // the real map shows a tilted perspective.
        c.rotate(-camera.bearing, cx, cy);      // below, screen offset = world offset from the target
        ground(c, p);
        for (TileOverlay t : byZ(tileOverlays, TileOverlay::getZIndex)) tiles(c, p, t.getTileProvider());
        Paint gp = new Paint(Paint.FILTER_BITMAP_FLAG);
        for (GroundOverlay g : byZ(groundOverlays, GroundOverlay::getZIndex)) {
            LatLngBounds b = g.getBounds();
            float l = (float) (cx + p.ox(b.southwest.longitude)), r = (float) (cx + p.ox(b.northeast.longitude));
            if (r < l) r += (float) p.world;
            gp.setAlpha(Math.round(255 * (1 - g.getTransparency())));
            c.drawBitmap(g.getImage().getBitmap(), null,
                    new RectF(l, (float) (cy + p.oy(b.northeast.latitude)), r, (float) (cy + p.oy(b.southwest.latitude))), gp);
        }
        for (Polyline l : byZ(polylines, Polyline::getZIndex)) {
            Path path = new Path();
            List<LatLng> pts = l.getPoints();
            for (int i = 0; i < pts.size(); i++) {
                float x = (float) (cx + p.ox(pts.get(i).longitude)), y = (float) (cy + p.oy(pts.get(i).latitude));
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            Paint lp = new Paint(Paint.ANTI_ALIAS_FLAG);
            lp.setStyle(Paint.Style.STROKE);
            lp.setStrokeJoin(Paint.Join.ROUND);
            lp.setColor(l.getColor());
            lp.setStrokeWidth(l.getWidth());
            List<PatternItem> pat = l.getPattern();
            if (pat != null && !pat.isEmpty()) {        // Dash/Gap alternate: on, off, on, ...
                float[] iv = new float[(pat.size() + 1) / 2 * 2];
                // Items count by position, not by kind: a pattern of Dash, Dash draws as on, off
                // here. The real map draws each item by its kind (dash, gap or dot).
                for (int i = 0; i < pat.size(); i++) iv[i] = pat.get(i).length;
                lp.setPathEffect(new DashPathEffect(iv, 0));
            }
            c.drawPath(path, lp);
        }
        c.restore();
        for (Marker m : byZ(markers, Marker::getZIndex)) {
            if (!m.isVisible()) continue;
            Bitmap b = icon(m);
            Point s = p.toScreenLocation(m.getPosition());
            c.save();
            c.rotate(m.getRotation() - (m.isFlat() ? camera.bearing : 0), s.x, s.y);
            c.drawBitmap(b, s.x - m.getAnchorU() * b.getWidth(), s.y - m.getAnchorV() * b.getHeight(), null);
            c.restore();
        }
    }

    /** Background by map type, in cells of 32 px of the whole zoom level shaded from their world position. */
    private void ground(Canvas c, Projection p) {
        if (mapType == 0) return;               // MAP_TYPE_NONE
        int base = (mapType == 2 || mapType == 4) ? 0xFF3C5A3A : mapType == 3 ? 0xFFD9DDC6 : 0xFFEDE9E1;
        int z0 = (int) Math.floor(camera.zoom);
        double cell = 32 * Math.pow(2, camera.zoom - z0);
        double r = Math.hypot(p.w, p.h) / 2 + cell;     // covers the turned view
        long i0 = (long) Math.floor((p.tx - r) / cell), i1 = (long) Math.floor((p.tx + r) / cell);
        long j0 = (long) Math.floor((p.ty - r) / cell), j1 = (long) Math.floor((p.ty + r) / cell);
        Paint paint = new Paint();
        for (long i = i0; i <= i1; i++)
            for (long j = j0; j <= j1; j++) {
                int hs = (int) (i * 73856093L ^ j * 19349663L ^ z0 * 83492791L);
                hs ^= hs >>> 13; hs *= 0x5bd1e995; hs ^= hs >>> 15;
                int a = Math.floorMod(hs, 5) - 2, d = Math.floorMod(hs / 5, 5) - 2;
                paint.setColor(Color.rgb(ch(Color.red(base) + 14 * a), ch(Color.green(base) + 14 * d), ch(Color.blue(base) + 8 * a)));
                float l = (float) (p.w / 2.0 + i * cell - p.tx), t = (float) (p.h / 2.0 + j * cell - p.ty);
                c.drawRect(l, t, (float) (l + cell), (float) (t + cell), paint);
            }
    }

    /** The provider's Web-Mercator tiles at the camera's whole zoom that cover the turned view, each at its place. */
    private void tiles(Canvas c, Projection p, TileProvider tp) {
        int z = (int) Math.floor(camera.zoom), n = 1 << z;
        double s = p.world / n, r = Math.hypot(p.w, p.h) / 2;
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        for (long i = (long) Math.floor((p.tx - r) / s); i <= (long) Math.floor((p.tx + r) / s); i++)
            for (long j = Math.max(0, (long) Math.floor((p.ty - r) / s)); j <= Math.min(n - 1, (long) Math.floor((p.ty + r) / s)); j++) {
                // The real map calls getTile from its own background threads and caches the tiles.
                // Here every draw calls the provider on the drawing thread and decodes each tile
                // anew.
                Tile t = tp.getTile(Math.floorMod(i, n), (int) j, z);      // null or NO_TILE: nothing there
                Bitmap b = t == null || t.data == null ? null : BitmapFactory.decodeByteArray(t.data, 0, t.data.length);
                if (b == null) continue;
                float l = (float) (p.w / 2.0 + i * s - p.tx), top = (float) (p.h / 2.0 + j * s - p.ty);
                c.drawBitmap(b, null, new RectF(l, top, (float) (l + s), (float) (top + s)), paint);
                b.recycle();
            }
    }

    private static int ch(int v) { return Math.max(0, Math.min(255, v)); }

    private static <T> List<T> byZ(List<T> items, ToDoubleFunction<T> z) {
        List<T> l = new ArrayList<>(items);
        l.sort(Comparator.comparingDouble(z));      // stable: later additions stay on top
        return l;
    }

    /** The marker's icon, or a red default pin. */
    private static Bitmap icon(Marker m) {
        if (m.getIcon() != null) return m.getIcon().getBitmap();
        if (pin == null) {
            pin = Bitmap.createBitmap(22, 36, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(pin);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(0xFFEA4335);
            Path tip = new Path();
            tip.moveTo(11, 36); tip.lineTo(2, 15); tip.lineTo(20, 15); tip.close();
            c.drawPath(tip, p);
            c.drawCircle(11, 11, 10, p);
            p.setColor(0xFF7A1C14);
            c.drawCircle(11, 11, 4, p);
        }
        return pin;
    }
}
