/*
 * Connects native code to a Google Maps GoogleMap view through static methods and shared static
 * state. onMapReady stores the map, reports it through a native method and installs listeners that
 * send clicks, double-taps, long presses, marker taps and camera stops back to native code. The
 * other methods add or remove markers, polylines, text labels and ground overlays, convert between
 * lat/lon and screen pixels, and inject synthetic touches into the view. Map calls are no-ops
 * until onMapReady has run, and icons load from assets only after setMapView has supplied a
 * Context. Each item drawn is kept in a per-category list so its matching remove method can clear
 * it.
 */
package ixvavan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The map and view fields are static and each tracking list is a static final list, so every
 * instance and caller shares one map. The instance exists only to be passed to the SDK as the
 * OnMapReadyCallback.
 */
public class MapBridge implements OnMapReadyCallback {

    /**
     * Set only in onMapReady. Every method that adds something to the map returns early while this
     * is null.
     */
    private static GoogleMap sGoogleMap;
    /**
     * Used both as the source of sContext and as the queue for post(), which defers map work to
     * the view's thread.
     */
    private static View      sMapView;
    private static Context   sContext;
    // volatile: Gunakan ini saat baca/tulis ke sProjection agar sinkron
    private static volatile Projection sProjection;

    /**
     * Markers from addCustomMarker only. The boat marker, the compass marker and the bathymetry
     * labels are held elsewhere, so removeAllMarkers leaves them alone.
     */
    private static final ArrayList<Marker>        sMarkers         = new ArrayList<>();
    /**
     * Solid and dashed lines, plus each live polyline once endLivePolyline hands it over.
     * removeAllPolylines clears this list.
     */
    private static final ArrayList<Polyline>      sPolylines       = new ArrayList<>();
    /**
     * Kept apart from sPolylines so removeBathyPolylines can clear bathymetry lines without
     * touching route lines.
     */
    private static final ArrayList<Polyline>      sBathyPolylines  = new ArrayList<>();
    /**
     * Added and cleared only inside posted runnables, so this list is changed on the view's
     * thread.
     */
    private static final ArrayList<GroundOverlay> sBathyOverlays   = new ArrayList<>();
    // Label teks batimetri
    static final ArrayList<Marker>                sBathyLabels     = new ArrayList<>();
    /**
     * At most one line at a time can have its points replaced. While it is live it is not in
     * sPolylines.
     */
    private static Polyline       sLivePolyline;

    // Boat marker
    private static Marker         sBoatMarker;
    /**
     * Loaded once on first use and then reused. It stays null if the asset is missing, and the
     * marker then gets the default icon.
     */
    private static BitmapDescriptor sBoatIcon;

    // Compass arrow marker
    private static Marker         sCompassMarker;
    /**
     * Loaded lazily like sBoatIcon, and stays null when compass_marker.png cannot be read.
     */
    private static BitmapDescriptor sCompassIcon;

    // Stores the map view and its context
    public static void setMapView(View mv) {
        // Must be called before any icon loading, because every asset loader returns early while
        // sContext is null.
        sMapView = mv;
        sContext  = mv.getContext();
    }

    // ── Helper: Scale Bitmap Keep Aspect Ratio ──────────────────────
    private static Bitmap scaleAspect(Bitmap bmp, int targetWidth) {
        // The height keeps the source aspect ratio and is held to at least 1 px, which
        // createScaledBitmap requires. Example: a 200x300 bitmap scaled to 60 wide becomes 60x90.
        int targetHeight = Math.max(1, (int) (bmp.getHeight() * ((float) targetWidth / bmp.getWidth())));
        return Bitmap.createScaledBitmap(bmp, targetWidth, targetHeight, true);
    }

    // ── Custom markers ─────────────────────────────────────────────
    private static BitmapDescriptor sPinIcon;
    /**
     * Like sPinIcon, these descriptors are created once by loadPinIcons and stay null if their
     * asset is missing.
     */
    private static BitmapDescriptor sSelectedPinIcon;
    private static BitmapDescriptor sHomeIcon;
    private static BitmapDescriptor sHomeSelectedIcon;
    /**
     * Built in code rather than loaded from assets, the first time addCustomMarker runs.
     */
    private static BitmapDescriptor sCircleIcon;

    // Density-aware px conversion
    private static int dpToPx(int dp) {
        // With no Context yet, the dp value is returned unchanged as pixels.
        if (sContext == null) return dp;
        float density = sContext.getResources().getDisplayMetrics().density;
        // Example: at density 2.75, 30dp gives round(82.5) = 83 px. The result is at least 1 even
        // for 0dp.
        return Math.max(1, Math.round(dp * density));
    }

    /**
     * Loads every asset-based marker icon at once. Because the guard checks only sPinIcon, a
     * missing pin.png makes the whole set reload on each addCustomMarker call.
     */
    private static void loadPinIcons() {
        // The early return makes repeat calls cheap once the pin icon exists.
        if (sContext == null || sPinIcon != null) return;

        // Icon width 30dp
        int TARGET_W = dpToPx(30);

        // Load home icon
        try {
            // Each of the four icons has its own try block, so one missing file does not stop the
            // others from loading. A failed load leaves that field null.
            InputStream is = sContext.getAssets().open("map_assets/sylalin/home.png");
            // decodeStream returns null for data it cannot decode. The null check below then
            // leaves the icon unset and throws nothing.
            Bitmap bmp = BitmapFactory.decodeStream(is); is.close();
            if (bmp != null) sHomeIcon = BitmapDescriptorFactory.fromBitmap(scaleAspect(bmp, TARGET_W));
        } catch (IOException ignored) {}

        // Load home icon (Selected)
        try {
            InputStream is = sContext.getAssets().open("map_assets/sylalin/home_selected.png");
            Bitmap bmp = BitmapFactory.decodeStream(is); is.close();
            if (bmp != null) sHomeSelectedIcon = BitmapDescriptorFactory.fromBitmap(scaleAspect(bmp, TARGET_W));
        } catch (IOException ignored) {}

        // Load pin.png (Unselected)
        try {
            InputStream is = sContext.getAssets().open("map_assets/pin.png");
            Bitmap bmp = BitmapFactory.decodeStream(is); is.close();
            if (bmp != null) sPinIcon = BitmapDescriptorFactory.fromBitmap(scaleAspect(bmp, TARGET_W));
        } catch (IOException ignored) {}

        // Load selected_pin.png (Standard Selected Pin)
        try {
            InputStream is = sContext.getAssets().open("map_assets/sylalin/selected_pin.png");
            Bitmap bmp = BitmapFactory.decodeStream(is); is.close();
            if (bmp != null) sSelectedPinIcon = BitmapDescriptorFactory.fromBitmap(scaleAspect(bmp, TARGET_W));
        } catch (IOException ignored) {}
        // khusus r dan hopper
        sRActIcon    = loadAssetIcon("map_assets/r_act.png",                13);
        // Widths are given in dp and converted by loadAssetIcon. The route and hopper icons use
        // 13dp and their final variants use 30dp.
        sRDisIcon    = loadAssetIcon("map_assets/r_dis.png",                13);
        sRLeftAct    = loadAssetIcon("map_assets/r_left_hopper_act.png",    13);
        sRLeftDis    = loadAssetIcon("map_assets/r_left_hopper_dis.png",    13);
        sRRightAct   = loadAssetIcon("map_assets/r_right_hopper_act.png",   13);
        sRRightDis   = loadAssetIcon("map_assets/r_right_hopper_dis.png",   13);
        sRBothAct    = loadAssetIcon("map_assets/r_both_hopper_act.png",    13);
        sRBothDis    = loadAssetIcon("map_assets/r_both_hopper_dis.png",    13);
        sRActFinal   = loadAssetIcon("map_assets/r_act_final.png",         30);
        sRLeftFinal  = loadAssetIcon("map_assets/r_left_hopper_final.png", 30);
        sRRightFinal = loadAssetIcon("map_assets/r_right_hopper_final.png",30);
        sRBothFinal  = loadAssetIcon("map_assets/r_both_hopper_final.png", 30);
        // Half-circle icons, drawn at 19dp, come from the forms folder rather than map_assets.
        sHcLeftEn    = loadAssetIcon("forms/sylalin/half_circle_left_en.png",  19);
        sHcRightEn   = loadAssetIcon("forms/sylalin/half_circle_right_en.png", 19);
        sHcLeftDis   = loadAssetIcon("forms/half_circle_left_dis.png",         19);
        sHcRightDis  = loadAssetIcon("forms/half_circle_right_dis.png",        19);
    }

    // ── BitmapDescriptor untuk icon route/progress ────────────────
    private static BitmapDescriptor sRActIcon, sRDisIcon;
    private static BitmapDescriptor sRLeftAct, sRLeftDis;
    private static BitmapDescriptor sRRightAct, sRRightDis;
    private static BitmapDescriptor sRBothAct, sRBothDis;
    private static BitmapDescriptor sRActFinal, sRLeftFinal, sRRightFinal, sRBothFinal;
    // utk hc
    private static BitmapDescriptor sHcLeftEn, sHcRightEn, sHcLeftDis, sHcRightDis;

    /**
     * Shared loader that returns a scaled descriptor, or null on a missing Context, an IO error or
     * an undecodable image. Unlike the hand-written loaders, it logs IO failures.
     */
    private static BitmapDescriptor loadAssetIcon(String assetPath, int targetWidthDp) {
        if (sContext == null) return null;
        try {
            InputStream is = sContext.getAssets().open(assetPath);
            Bitmap bmp = BitmapFactory.decodeStream(is); is.close();
            if (bmp != null) {
                // The target width is converted from dp to pixels and the height then follows the
                // bitmap's aspect ratio through scaleAspect.
                int targetW = dpToPx(targetWidthDp);
                return BitmapDescriptorFactory.fromBitmap(scaleAspect(bmp, targetW));
            }
        } catch (IOException e) { android.util.Log.w("MapBridge", "loadAssetIcon FAIL: " + assetPath + " " + e.getMessage()); }
        return null;
    }

    public static void addCustomMarker(double lat, double lon, String title, int type) {
        // Perintah OVR (type 101/102 atau prefix @OVR@)
        if (type == 101 || type == 102 || (title != null && title.startsWith("@OVR@"))) {
            // The overlay check comes first, so an @OVR@ title wins even when type is 100.
            ovrCmd(lat, lon, title, type);
            return;
        }
        // Batimetri number label — explicit type=100 OR legacy @ISO@ prefix (fallback)
        if (type == 100 || (title != null && title.startsWith("@ISO@"))) {
            // Labels are added at once instead of posted, and go into sBathyLabels, not sMarkers.
            addLabelNow(lat, lon, title);
            return;
        }
        // Overlay and label commands are handled above and have their own guards. Plain markers
        // need the map from this point on.
        if (sGoogleMap == null) return;
        loadPinIcons();

        // Fallback circle icon (white disc with blue ring)
        if (sCircleIcon == null) {
            // A 28 px disc: a blue circle with radius 13 under a white one with radius 10, which
            // leaves a 3 px blue ring. It is built once and cached.
            int sz = 28;
            android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(sz, sz, android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas cv = new android.graphics.Canvas(bmp);
            android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

            // Draw blue base circle first (bottom layer)
            p.setColor(0xFF5DADE2);
            p.setStyle(android.graphics.Paint.Style.FILL);
            cv.drawCircle(sz / 2f, sz / 2f, sz / 2f - 1f, p);

            // Draw white disc on top (full opacity)
            p.setColor(0xFFFFFFFF);
            cv.drawCircle(sz / 2f, sz / 2f, sz / 2f - 4f, p);

            sCircleIcon = BitmapDescriptorFactory.fromBitmap(bmp);
        }

        // Every branch below adds only an icon, an anchor and sometimes a z-index to these base
        // options.
        MarkerOptions opts = new MarkerOptions().position(new LatLng(lat, lon)).title(title);

        // Type 5 is centred on the point with an anchor of (0.5, 0.5) instead of the default
        // bottom-centre anchor.
        if (type == 5) {
            // Circle indicator, centered
            if (sCircleIcon == null) {
                int sz = 36;
                android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(sz, sz, android.graphics.Bitmap.Config.ARGB_8888);
                android.graphics.Canvas cv = new android.graphics.Canvas(bmp);
                android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
                // subtle shadow ring
                p.setColor(0x33000000);
                p.setMaskFilter(new android.graphics.BlurMaskFilter(2, android.graphics.BlurMaskFilter.Blur.NORMAL));
                cv.drawCircle(sz / 2f + 1f, sz / 2f + 1f, sz / 2f - 4f, p);
                p.setMaskFilter(null);
                // white fill
                p.setColor(0xFFFFFFFF);
                p.setStyle(android.graphics.Paint.Style.FILL);
                cv.drawCircle(sz / 2f, sz / 2f, sz / 2f - 4f, p);
                // blue center
                p.setColor(0xFF5DADE2);
                cv.drawCircle(sz / 2f, sz / 2f, sz / 2f - 7f, p);
                sCircleIcon = BitmapDescriptorFactory.fromBitmap(bmp);
            }
            opts.icon(sCircleIcon).anchor(0.5f, 0.5f);
        } else if (type == 0 && sPinIcon != null) {
            // Types 0, 1, 3 and 4 keep the default anchor, so the bottom centre of the image sits
            // on the coordinate.
            opts.icon(sPinIcon);
        } else if (type == 1 && sSelectedPinIcon != null) {
            opts.icon(sSelectedPinIcon);
        } else if (type == 3 && sHomeIcon != null) {
            opts.icon(sHomeIcon);
        } else if (type == 4 && sHomeSelectedIcon != null) {
            opts.icon(sHomeSelectedIcon);
        }
        // khusus r dan hopper
        else if (type == 6  && sRActIcon    != null) opts.icon(sRActIcon).anchor(0.5f, 0.5f);
        else if (type == 7  && sRDisIcon    != null) opts.icon(sRDisIcon).anchor(0.5f, 0.5f);
        else if (type == 8  && sRLeftAct    != null) opts.icon(sRLeftAct).anchor(0.5f, 0.5f);
        else if (type == 9  && sRLeftDis    != null) opts.icon(sRLeftDis).anchor(0.5f, 0.5f);
        else if (type == 10 && sRRightAct   != null) opts.icon(sRRightAct).anchor(0.5f, 0.5f);
        else if (type == 11 && sRRightDis   != null) opts.icon(sRRightDis).anchor(0.5f, 0.5f);
        else if (type == 12 && sRBothAct    != null) opts.icon(sRBothAct).anchor(0.5f, 0.5f);
        else if (type == 13 && sRBothDis    != null) opts.icon(sRBothDis).anchor(0.5f, 0.5f);
        else if (type == 14 && sRActFinal   != null) opts.icon(sRActFinal).anchor(0.5f, 0.8f);
        else if (type == 15 && sRLeftFinal  != null) opts.icon(sRLeftFinal).anchor(0.5f, 0.8f);
        else if (type == 16 && sRRightFinal != null) opts.icon(sRRightFinal).anchor(0.5f, 0.8f);
        else if (type == 17 && sRBothFinal  != null) opts.icon(sRBothFinal).anchor(0.5f, 0.8f);

        else if (type == 20 && sHcLeftEn   != null) opts.icon(sHcLeftEn).anchor(0.5f, 0.5f).zIndex(20);
        else if (type == 21 && sHcRightEn  != null) opts.icon(sHcRightEn).anchor(0.5f, 0.5f).zIndex(20);
        else if (type == 22 && sHcLeftDis  != null) opts.icon(sHcLeftDis).anchor(0.5f, 0.5f).zIndex(20);
        else if (type == 23 && sHcRightDis != null) opts.icon(sHcRightDis).anchor(0.5f, 0.5f).zIndex(20);
        // The SDK can return null here, which is why only a non-null marker is tracked.
        Marker m = sGoogleMap.addMarker(opts);
        if (m != null) sMarkers.add(m);
    }

    /**
     * Each removal is wrapped in its own try block, so one failure does not stop the rest from
     * being removed before the list is cleared.
     */
    public static void removeAllMarkers() {
        for (Marker m : sMarkers) { try { m.remove(); } catch (Exception ignored) {} }
        sMarkers.clear();
    }

    // ── Boat Marker ─────────────────────────
    private static void loadBoatIcon() {
        // Loaded once, with a 40dp width and the aspect ratio kept.
        if (sContext == null || sBoatIcon != null) return;
        try {
            InputStream is = sContext.getAssets().open("map_assets/sylalin/boat_one.png");
            Bitmap bmp = BitmapFactory.decodeStream(is); is.close();
            if (bmp != null) {
                int targetW = dpToPx(40);
                int targetH = (int)(bmp.getHeight() * ((float) targetW / bmp.getWidth()));
                Bitmap scaled = Bitmap.createScaledBitmap(bmp, targetW, targetH, true);
                sBoatIcon = BitmapDescriptorFactory.fromBitmap(scaled);
            }
        } catch (IOException ignored) {}
    }

    /**
     * Only drops the references and does not remove the markers from the map. The next update call
     * then creates fresh markers.
     */
    public static void resetBoatMarker() { sBoatMarker = null; sCompassMarker = null; }

    private static void loadCompassIcon() {
        if (sContext == null || sCompassIcon != null) return;
        try {
            InputStream is = sContext.getAssets().open("map_assets/compass_marker.png");
            Bitmap bmp = BitmapFactory.decodeStream(is); is.close();
            if (bmp != null) {
                // The compass icon is 38dp wide, with its height scaled from the asset's aspect
                // ratio.
                int targetW = dpToPx(38);
                int targetH = (int)(bmp.getHeight() * ((float) targetW / bmp.getWidth()));
                Bitmap scaled = Bitmap.createScaledBitmap(bmp, targetW, targetH, true);
                sCompassIcon = BitmapDescriptorFactory.fromBitmap(scaled);
            }
        } catch (IOException ignored) {}
    }

    /** Update compass arrow position+rotation. No-op (hidden) if visible=false. */
    public static void updateCompassMarker(double lat, double lon, float bearingDeg, boolean visible) {
        // When visible is false and no marker exists yet, nothing is created, so the first visible
        // call builds it. After that, a false value only hides the existing marker.
        if (sGoogleMap == null) return;
        loadCompassIcon();
        if (sCompassMarker != null) {
            sCompassMarker.setPosition(new LatLng(lat, lon));
            sCompassMarker.setRotation(bearingDeg);
            sCompassMarker.setVisible(visible);
        } else if (visible) {
            // A flat marker lies on the map surface, so its rotation follows map bearing. zIndex
            // 10 draws it above labels at z 2 but below half-circle markers at z 20.
            MarkerOptions opts = new MarkerOptions()
                    .position(new LatLng(lat, lon))
                    .anchor(0.5f, 0.5f)
                    .flat(true)
                    .rotation(bearingDeg)
                    .zIndex(10f);
            if (sCompassIcon != null) opts.icon(sCompassIcon);
            sCompassMarker = sGoogleMap.addMarker(opts);
        }
    }

    /**
     * Update or create boat marker on each position update.
     * @param lat      latitude (decimal degree)
     * @param lon      longitude (decimal degree)
     * @param headingDeg marker rotation in degrees
     */
    public static void updateBoatMarker(double lat, double lon, float headingDeg) {
        // A coordinate of exactly (0, 0) is treated as "no fix": the marker is hidden, not moved.
        // This check comes before creation, so no marker is made until a real position arrives.
        if (sGoogleMap == null) return;
        loadBoatIcon();
        // Jika GPS belum ada (0.0, 0.0), sembunyikan marker boat
        if (lat == 0.0 && lon == 0.0) {
            if (sBoatMarker != null) sBoatMarker.setVisible(false);
            return;
        }

        if (sBoatMarker != null) {
            // The marker is made visible again here in case an earlier (0, 0) update hid it.
            sBoatMarker.setVisible(true);
            sBoatMarker.setPosition(new LatLng(lat, lon));
            sBoatMarker.setRotation(headingDeg);
        } else {
            // Unlike the compass marker, the boat marker sets no zIndex, so it uses the SDK
            // default.
            MarkerOptions opts = new MarkerOptions()
                    .position(new LatLng(lat, lon))
                    .title("Boat")
                    .anchor(0.5f, 0.5f)
                    .flat(true)
                    .rotation(headingDeg);
            if (sBoatIcon != null) opts.icon(sBoatIcon);
            sBoatMarker = sGoogleMap.addMarker(opts);
        }
    }

    // ── Coordinate conversion (returns double[2]: x, y) ──────────
    public static double[] latLonToScreen(double lat, double lon) {
        // Prioritize fresh projection from map instance directly
        Projection p = null;
        // The live projection is tried first so the result matches the current camera even between
        // camera listener callbacks.
        if (sGoogleMap != null) {
            try {
                p = sGoogleMap.getProjection();
            } catch (Exception e) { /* ignore */ }
        }
        
        // Fallback to cached projection if direct call fails (unlikely)
        if (p == null) p = sProjection;
        
        // Returns (-1, -1) when no projection exists, because the map is not ready yet. Callers
        // must treat negative pixels as "no position".
        if (p == null) return new double[]{ -1, -1 }; 
        
        Point pt = p.toScreenLocation(new LatLng(lat, lon));
        // Point has integer fields, so the pixel result is whole numbers even though it is
        // returned as doubles.
        return new double[]{ pt.x, pt.y };
    }

    public static double[] screenToLatLon(int x, int y) {
        // Prioritize fresh projection from map instance directly
        Projection p = null;
        if (sGoogleMap != null) {
            try {
                p = sGoogleMap.getProjection();
            } catch (Exception e) { /* ignore */ }
        }

        // Fallback to cached projection
        if (p == null) p = sProjection;

        // Without a projection this returns (0, 0), the same value updateBoatMarker treats as "no
        // fix".
        if (p == null) return new double[]{ 0, 0 }; // Return 0,0 instead of crashing
        
        // Pixel coordinates are relative to the map view's top-left corner.
        LatLng ll = p.fromScreenLocation(new Point(x, y));
        return new double[]{ ll.latitude, ll.longitude };
    }

    // ── Polyline: putus-putus (dashed) ──────────────────────
    public static void addDashedPolyline(double[] lats, double[] lons, int color, float widthDp) {
        if (sGoogleMap == null) return;
        PolylineOptions opts = new PolylineOptions();
        // lons must be at least as long as lats, because points are read by lats index.
        for (int i = 0; i < lats.length; i++)
            opts.add(new LatLng(lats[i], lons[i]));
        opts.color(color);
        // widthDp is cast to int before conversion, so fractional values are cut off. Example:
        // 2.9dp is treated as 2dp.
        opts.width(dpToPx((int)widthDp));
        // Dash and gap lengths are in pixels, per the SDK pattern items, and are not scaled by
        // density.
        opts.pattern(Arrays.asList(new PatternItem[]{ new Dash(10), new Gap(5) }));
        Polyline pl = sGoogleMap.addPolyline(opts);
        sPolylines.add(pl);
    }

    // ── Polyline: solid ───────────────────
    public static void addPolyline(double[] lats, double[] lons, int color, float widthDp) {
        if (sGoogleMap == null) return;
        PolylineOptions opts = new PolylineOptions();
        for (int i = 0; i < lats.length; i++)
            opts.add(new LatLng(lats[i], lons[i]));
        opts.color(color);
        opts.width(dpToPx((int)widthDp));
        Polyline pl = sGoogleMap.addPolyline(opts);
        sPolylines.add(pl);
    }

    // ── Polyline live (titiknya diperbarui terus) ──────────────────────────
    public static void beginLivePolyline(double lat0, double lon0, int color, float widthPx) {
        // The live polyline's width is used as pixels without dpToPx, unlike the other polyline
        // methods.
        if (sGoogleMap == null) return;
        // Hands any running live line over to sPolylines first, so it stays drawn and can still be
        // removed later.
        endLivePolyline();  // finish previous if any
        PolylineOptions opts = new PolylineOptions()
                .add(new LatLng(lat0, lon0))
                .color(color)
                .width(widthPx)
                .pattern(Arrays.asList(new PatternItem[]{ new Dash(10), new Gap(5) }));
        // Only the starting point is set here. updateLivePolyline later replaces the whole point
        // list.
        sLivePolyline = sGoogleMap.addPolyline(opts);
    }

    public static void updateLivePolyline(double[] lats, double[] lons) {
        // Calls made before beginLivePolyline, or after endLivePolyline, are ignored.
        if (sLivePolyline == null) return;
        ArrayList<LatLng> pts = new ArrayList<>(lats.length);
        for (int i = 0; i < lats.length; i++)
            pts.add(new LatLng(lats[i], lons[i]));
        // setPoints replaces every point, so callers must pass the full path each time and not
        // just the new points.
        sLivePolyline.setPoints(pts);
    }

    public static void endLivePolyline() {
        if (sLivePolyline != null) {
            // After this the line is no longer live and can only be removed along with the rest.
            sPolylines.add(sLivePolyline);  // masukkan ke daftar agar dihapus oleh removeAllPolylines()
            sLivePolyline = null;
        }
    }

    public static void removeAllPolylines() {
        // A still-live line is removed too, so no line is left on the map with no reference to it.
        if (sLivePolyline != null) { sLivePolyline.remove(); sLivePolyline = null; }
        for (Polyline p : sPolylines) { try { p.remove(); } catch (Exception ignored) {} }
        sPolylines.clear();
        // Bathymetry lines are cleared here as well, but their text labels are not.
        // removeBathyPolylines clears the labels too.
        for (Polyline p : sBathyPolylines) { try { p.remove(); } catch (Exception ignored) {} }
        sBathyPolylines.clear();
    }

    // ── Polyline: batimetri — disimpan terpisah dari polyline biasa ─
    public static void addBathyPolyline(double[] lats, double[] lons, int color, float widthPx) {
        if (sGoogleMap == null) return;
        PolylineOptions opts = new PolylineOptions();
        for (int i = 0; i < lats.length; i++)
            opts.add(new LatLng(lats[i], lons[i]));
        opts.color(color);
        // The parameter is passed through dpToPx, so it is treated as dp despite its name.
        opts.width(dpToPx((int)widthPx));
        Polyline pl = sGoogleMap.addPolyline(opts);
        sBathyPolylines.add(pl);
    }

    public static void removeBathyPolylines() {
        for (Polyline p : sBathyPolylines) { try { p.remove(); } catch (Exception ignored) {} }
        sBathyPolylines.clear();
        // Labels belong to the same bathymetry layer, so they are removed together with its lines.
        removeBathyLabels();
    }

    // ── 3D Map Controls (Tilt & Buildings) ───────────────────────
    public static void set3DTilt(final boolean enabled) {
        if (sGoogleMap == null || sMapView == null) return;
        // Posted to the view's thread, because camera and map settings are changed there.
        sMapView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    CameraPosition cur = sGoogleMap.getCameraPosition();
                    // The builder copies the current camera and only the tilt changes, so target,
                    // zoom and bearing are kept.
                    CameraPosition next = new CameraPosition.Builder(cur)
                            .tilt(enabled ? 60f : 0f)
                            .build();
                    // The change is animated, and building display follows the same flag, so tilt
                    // and 3D buildings switch on and off together.
                    sGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(next));
                    
                    // Gedung 3D ikut flag ini
                    sGoogleMap.setBuildingsEnabled(enabled);
                } catch (Exception e) { Log.e("MapBridge", "set3DTilt failed: " + e.getMessage()); }
            }
        });
    }

    // ── Batimetri GroundOverlay dari file bitmap ──────────────────
    public static void addBathyGroundOverlayFromFile(final String filePath,
            final double south, final double west, final double north, final double east,
            final float transp) {
        if (sGoogleMap == null || sMapView == null) return;
        // Decoding the file, building the bitmap and adding the overlay all happen in the posted
        // runnable, so this method returns at once and failures are only logged.
        sMapView.post(new Runnable() {
            @Override public void run() {
                try {
                    Bitmap bmp = BitmapFactory.decodeFile(filePath);
                    if (bmp == null) { Log.e("MapBridge", "bmp null from " + filePath); return; }
                    BitmapDescriptor desc = BitmapDescriptorFactory.fromBitmap(bmp);
                    // LatLngBounds needs its southwest corner first. Passing south/west and
                    // north/east in the wrong order makes the constructor throw, which is caught
                    // and logged.
                    LatLngBounds bounds = new LatLngBounds(
                            new LatLng(south, west), new LatLng(north, east));
                    GroundOverlayOptions opts = new GroundOverlayOptions()
                            .image(desc)
                            .positionFromBounds(bounds)
                            .transparency(transp)
                            .zIndex(-1f);   // di bawah polyline/marker
                    GroundOverlay go = sGoogleMap.addGroundOverlay(opts);
                    if (go != null) sBathyOverlays.add(go);
                    // The bitmap is recycled right after the overlay is added, so the decoded
                    // pixels are not kept in this class.
                    bmp.recycle();
                    Log.d("MapBridge", "GroundOverlay placed OK");
                } catch (Exception e) { Log.e("MapBridge", "addBathyGroundOverlayFromFile failed: " + e.getMessage()); }
            }
        });
    }

    // ── Toggle label/POI visibility (Satellite vs Hybrid) ───────
    public static void setLabelsVisible(final boolean visible) {
        if (sGoogleMap == null || sMapView == null) return;
        sMapView.post(new Runnable() {
            @Override public void run() {
                try {
                    // Hybrid is satellite imagery with labels added, so the flag switches between
                    // the two types without changing the imagery.
                    sGoogleMap.setMapType(visible ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_SATELLITE);
                } catch (Exception e) { Log.e("MapBridge", "setLabelsVisible failed: " + e.getMessage()); }
            }
        });
    }

    public static void clearBathyOverlays() {
        if (sMapView == null) return;
        // Posted like the add, so a clear followed by an add through the same view's queue runs in
        // that order.
        sMapView.post(new Runnable() {
            @Override public void run() {
                for (GroundOverlay go : sBathyOverlays) if (go != null) go.remove();
                sBathyOverlays.clear();
            }
        });
    }

    // ── Inject MotionEvent ke GoogleMap view ────────
    // Kalau x2>=0 && y2>=0 -> MotionEvent multi-touch (2 pointer = pinch-zoom)
    // Kalau negative -> single-pointer (pan/tap biasa)
    private static long sDownTime = 0;

    public static void dispatchTouch(int action, float x0, float y0,
                                     float x1, float y1) {
        if (sMapView == null) return;
        // Any negative coordinate in the second pair selects single-pointer mode. Callers pass -1
        // to mean "no second finger".
        boolean multi = (x1 >= 0 && y1 >= 0);
        long now = android.os.SystemClock.uptimeMillis();
        // The down time is kept between calls because every event in a gesture must report the
        // time of its first ACTION_DOWN.
        if (action == MotionEvent.ACTION_DOWN) sDownTime = now;

        MotionEvent ev;
        if (multi) {
            // 2-pointer synthesize — untuk pinch zoom
            MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
            props[0] = new MotionEvent.PointerProperties(); props[0].id = 0; props[0].toolType = MotionEvent.TOOL_TYPE_FINGER;
            props[1] = new MotionEvent.PointerProperties(); props[1].id = 1; props[1].toolType = MotionEvent.TOOL_TYPE_FINGER;

            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
            coords[0] = new MotionEvent.PointerCoords(); coords[0].x = x0; coords[0].y = y0; coords[0].pressure = 1f; coords[0].size = 1f;
            coords[1] = new MotionEvent.PointerCoords(); coords[1].x = x1; coords[1].y = y1; coords[1].pressure = 1f; coords[1].size = 1f;

            // DOWN/UP -> POINTER_DOWN/POINTER_UP untuk pointer kedua (index 1)
            int pointerAction = action;
            // In two-pointer mode, DOWN and UP become POINTER_DOWN and POINTER_UP for pointer
            // index 1: index 1 shifted by ACTION_POINTER_INDEX_SHIFT (8) gives 0x105 for down and
            // 0x106 for up. MOVE and the other actions pass through unchanged.
            if (action == MotionEvent.ACTION_DOWN)       pointerAction = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            else if (action == MotionEvent.ACTION_UP)    pointerAction = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

            // Pressure and size are 1, meta state is 0, precision is 1 and the source is set to
            // touchscreen, so the view handles the event as a normal finger gesture.
            ev = MotionEvent.obtain(sDownTime, now, pointerAction, 2, props, coords,
                    0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        } else {
            // 1 pointer -> MotionEvent singleton
            ev = MotionEvent.obtain(sDownTime, now, action, x0, y0, 0);
        }
        // Dispatched on the calling thread. The view expects events on its own thread, so callers
        // must make the call from there.
        sMapView.dispatchTouchEvent(ev);
        // MotionEvent.obtain takes events from a pool, so each must be recycled after dispatch.
        ev.recycle();
    }

    // Dipanggil saat GoogleMap siap
    @Override
    public void onMapReady(GoogleMap map) {
        // Must be set before any other bridge call can do anything, since every map method checks
        // this field first.
        sGoogleMap = map;
        // Native code gets the map object right away, before the gesture and listener setup below.
        nativeOnMapReady(map);

        // Pastikan semua gesture (putar, miringin) aktif
        map.getUiSettings().setRotateGesturesEnabled(true);
        map.getUiSettings().setTiltGesturesEnabled(true);
        // Rotate and tilt gestures are also turned on before this catch-all, so they stay enabled
        // either way.
        map.getUiSettings().setAllGesturesEnabled(true);
        // Wajib: matikan UI bawaan Google agar tidak ada tombol yang muncul/hilang
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setIndoorLevelPickerEnabled(false);

        // Marker click → kirim posisi + title ke callback
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            // Returning true tells the SDK the tap was handled, so its default camera move and
            // info window do not happen for any marker.
            @Override public boolean onMarkerClick(Marker m) {
                // Label batimetri — tolak interaksi
                if (sBathyLabels.contains(m)) return true;
                LatLng p = m.getPosition();
                // A marker with no title is reported with an empty string rather than null.
                String title = m.getTitle() != null ? m.getTitle() : "";
                nativeOnMarkerClick(p.latitude, p.longitude, title);
                return true; // consume event
            }
        });

        // Klik tunggal → map click; dua klik cepat (< 400 ms) → double-tap
        final long[] lastClickTime = {0};
        // The one-element array lets the anonymous listener update the last click time.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override public void onMapClick(LatLng p) {
                long now = System.currentTimeMillis();
                // A second click less than 400 ms after the last one is reported as a double-tap,
                // and the first click is still sent as a single click. Example: clicks at 1000,
                // 1300 and 1500 ms give click, double-tap, click, because the reset to 0 makes the
                // third click start a new pair.
                if (now - lastClickTime[0] < 400) {
                    nativeOnMapDoubleTap(p.latitude, p.longitude);
                    lastClickTime[0] = 0;
                } else {
                    lastClickTime[0] = now;
                    nativeOnMapClick(p.latitude, p.longitude);
                }
            }
        });

        // Long press → callback
        map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override public void onMapLongClick(LatLng p) {
                nativeOnMapLongClick(p.latitude, p.longitude);
            }
        });

        // Kamera berhenti: update projection, kirim center baru ke C++
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override public void onCameraIdle() {
                // The cached projection is refreshed before native code is told, so coordinate
                // conversions made from that callback use the final camera.
                sProjection  = map.getProjection();
                CameraPosition cam = map.getCameraPosition();
                // The camera target, zoom and bearing go to native code only when movement stops,
                // not on every frame.
                nativeOnCameraIdle(cam.target.latitude, cam.target.longitude, cam.zoom, cam.bearing);
            }
        });

        // Geser: update projection-nya terus selama peta bergerak
        map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override public void onCameraMove() {
                // Refreshing on every move keeps the fallback projection current during pans and
                // zooms.
                sProjection = map.getProjection();
            }
        });

        // Primes the cache so conversions work before the camera first moves.
        sProjection = map.getProjection();
    }

    // ── Teks batimetri: teks putih dengan outline gelap ───────────────
    public static void addBathyLabel(final double lat, final double lon, final String text) {
        // Without a view, the label is drawn at once on the calling thread. Otherwise it is posted
        // to the view's thread.
        if (sGoogleMap == null) return;
        if (sMapView == null) { addLabelNow(lat, lon, text); return; }
        sMapView.post(new Runnable() {
            @Override public void run() { addLabelNow(lat, lon, text); }
        });
    }

    static void addLabelNow(double lat, double lon, String text) {
        if (sGoogleMap == null || text == null) return;
        try {
            // Removes the 5-character @ISO@ prefix that addCustomMarker still passes through.
            // Example: "@ISO@12" shows as "12".
            String display = text.startsWith("@ISO@") ? text.substring(5) : text;
            // A prefix with no text after it adds nothing, since it would make a zero-content
            // bitmap.
            if (display.length() == 0) return;

            // Font lebih besar (26) agar jelas terlihat "179" vs "139"
            android.graphics.Paint tp = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            tp.setTextSize(26f);
            tp.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);

            // Adds 8 px of padding on each side of the measured text, leaving room for the 5 px
            // stroke.
            int textW = (int) tp.measureText(display) + 16;
            int bmpH  = 44;
            android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(textW, bmpH, android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas cv  = new android.graphics.Canvas(bmp);

            // Transparent background — hanya outline tebal + fill dalam
            // Susun: outline tebal gelap dulu, lalu fill terang
            tp.setStyle(android.graphics.Paint.Style.STROKE);
            tp.setStrokeWidth(5f);
            tp.setColor(0xE6000000);   // hitam 90%
            // The text baseline is at 32 px in the 44 px bitmap. The dark stroke is drawn first
            // and the white fill over it, which leaves an outline on any background.
            cv.drawText(display, 8f, bmpH - 12f, tp);

            tp.setStyle(android.graphics.Paint.Style.FILL);
            tp.setColor(android.graphics.Color.WHITE);
            cv.drawText(display, 8f, bmpH - 12f, tp);

            BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bmp);
            MarkerOptions opts = new MarkerOptions()
                    .position(new LatLng(lat, lon))
                    .icon(icon)
                    .anchor(0.5f, 0.5f)
                    .zIndex(2f)
                    .flat(true);  // sebagai overlay datar, bukan pin
            Marker m = sGoogleMap.addMarker(opts);
            // Tracked so that both the click listener and removeBathyLabels can find it.
            if (m != null) sBathyLabels.add(m);
        } catch (Exception ignored) {}
    }

    // ── Hapus semua label batimetri ──────────
    public static void removeBathyLabels() {
        // Each removal is guarded on its own, and the list is always cleared afterwards, so stale
        // markers never stay in it.
        for (Marker m : sBathyLabels) { try { m.remove(); } catch (Exception ignored) {} }
        sBathyLabels.clear();
    }

    // ── Signal dari Java ke C++ JNI ───────────────────────────────
    public static native void nativeOnMapReady(Object map);
    /**
     * Implemented in native code. Each is called from the listeners registered in onMapReady on
     * the map's callback thread.
     */
    public static native void nativeOnMapClick(double lat, double lon);
    public static native void nativeOnMapDoubleTap(double lat, double lon);
    public static native void nativeOnMapLongClick(double lat, double lon);
    /**
     * The third argument carries the marker's title, or an empty string.
     */
    public static native void nativeOnMarkerClick(double lat, double lon, String snippet);
    /**
     * Zoom and bearing are sent as the camera reports them, and bearing is in degrees.
     */
    public static native void nativeOnCameraIdle(double lat, double lon, float zoom, float bearing);

    // ── Command OVR untuk addCustomMarker ────────────────────────
    // type 102 atau title "@OVR@SW|X": latLon -> batas south/west, transparansi X (default 0)
    // lainnya, title "@OVR@<path>": latLon -> batas north/east, overlay dari file path
    private static double sOvrSouth = 0, sOvrWest = 0;
    /**
     * Holds the southwest corner and transparency from the last SW command until a path command
     * uses them. A path command does not reset them, so several overlays can share one corner.
     */
    private static float sOvrTransp = 0;
    /**
     * Two-step overlay protocol. A call with type 102, or a command starting with SW, stores the
     * southwest corner and the transparency. Any other call treats the command as a bitmap file
     * path and its lat/lon as the northeast corner. Any parse failure is swallowed.
     */
    static void ovrCmd(double lat, double lon, String title, int type) {
        try {
            // Without the @OVR@ prefix the whole title is the command. Example: "@OVR@SW|0.4"
            // gives "SW|0.4".
            String cmd = (title != null && title.startsWith("@OVR@")) ? title.substring(5) : title;
            if (type == 102 || (cmd != null && cmd.startsWith("SW"))) {
                sOvrSouth = lat; sOvrWest = lon;
                // The transparency resets to 0 (opaque) each time, so a SW command with no "|"
                // value never inherits the previous one.
                sOvrTransp = 0;
                if (cmd != null) {
                    int ep = cmd.indexOf('|');
                    // Takes the text after the first "|". Example: "SW|0.4" gives 0.4. If it is
                    // not a number, the corner is already stored and the transparency stays 0.
                    if (ep >= 0) sOvrTransp = Float.parseFloat(cmd.substring(ep + 1));
                }
            } else {
                // A null or empty path is ignored, so the existing overlays are kept.
                if (cmd == null || cmd.length() == 0) return;
                android.util.Log.d("MapBridgeOVR", cmd);
                // Both calls post to the same view's queue, so the old overlays are removed before
                // the new one is added and only one overlay remains.
                clearBathyOverlays();
                addBathyGroundOverlayFromFile(cmd, sOvrSouth, sOvrWest, lat, lon, sOvrTransp);
            }
        } catch (Exception ignored) {}
    }
}
