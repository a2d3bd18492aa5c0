/*
 * Builds a satellite image of a square area around the requested point by moving an embedded
 * satellite map view and snapshotting it, then pasting each snapshot into one large bitmap at its
 * geographic position. onCreate reads the request, sizes the canvas and starts a one-minute
 * watchdog. startSat computes the bounds and the grid of cells. shoot and onShot then alternate:
 * shoot frames a sector and schedules a capture, and onShot pastes it and calls shoot for the next
 * sector. The first capture frames the whole area and is saved as "g". After the last cell the
 * canvas is saved as "hd". Timeout, back press, errors and completion all end in done, which
 * reports only once.
 */
package es.sylalin.viewer3d;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

// Actividad que genera un mosaico satelite de la zona pedida: captura el mapa
// satelite de Google por celdas, las pega en un lienzo y lo guarda como JPG en
// el cache. El resultado vuelve por setResult y por el ResultReceiver "rr".
public class SatActivity extends Activity {

    private static final String TAG = "Viewer3D";
    /**
     * Lower bound on metres per canvas pixel when sizing the grid in startSat, so small areas are
     * not split into cells finer than this scale.
     */
    private static final double TARGET_MPP = 0.35;   // m/px minimos por celda

    private FrameLayout root;
    private final Handler ui = new Handler(Looper.getMainLooper());

    private String satKey;
    /**
     * Set by done or onDestroy; the callbacks check it first, so late map callbacks, pending
     * captures and the watchdog do nothing once a result has been sent.
     */
    private boolean finished;

    // Estado del mosaico: mapa satelite embebido detras de la pantalla de
    // carga, capturas pegadas en un lienzo MOSAIC x MOSAIC y guardadas como
    // sat_<hash>_g.jpg / sat_<hash>_hd.jpg en el cache.
    private GoogleMap satMap;
    private MapView satView;
    private Bitmap mosaic;
    private Canvas mosaicCv;
    /**
     * Side of the square canvas in pixels. onCreate may lower it to 3072, so it must only change
     * before startSat allocates the bitmap.
     */
    private int MOSAIC = 4096;
    /**
     * Area bounds in degrees, set in startSat; onShot maps snapshot bounds into canvas pixels
     * relative to them, and done returns them with the file.
     */
    private double mN, mS, mW, mE;
    /**
     * Each entry is {south, west, north, east}, ordered row by row from south to north and, within
     * a row, from west to east.
     */
    private ArrayList<double[]> cells;
    /**
     * Stays -1 while the whole-area shot is pending, then indexes the cell being captured.
     */
    private int cellIdx;
    /**
     * True once the whole-area image is saved; onShot's error handler then reports success instead
     * of failure.
     */
    private boolean haveG;
    /**
     * Name of the most recent saved file; done treats non-null as success.
     */
    private String lastFile;
    private boolean lastHd;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent in = getIntent();
        // Centro de la zona y su lado en metros.
        double clat   = in.getDoubleExtra("lat", 0);
        double clon   = in.getDoubleExtra("lon", 0);
        // Defaults to a 3000 m side when the extra is absent.
        double coverM = in.getDoubleExtra("cover", 3000);
        satKey = in.getStringExtra("key");

        // Lienzo adaptativo segun la memoria total: un Bitmap 4096² ARGB son
        // 67 MB; con menos de 5 GB de RAM se usa 3072.
        try {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // totalMem is in bytes, so the threshold is 5 GiB; a 3072 canvas needs 3072·3072·4 ≈
            // 37.7 MB. If the query throws, the 4096 size is kept.
            if (mi.totalMem < 5L * 1024 * 1024 * 1024) MOSAIC = 3072;
        } catch (Throwable e) {}

        // root must exist before setContentView and before startSat inserts the map view into it.
        buildCargando(in.getStringExtra("text"));
        setContentView(root);
        // Modo mitad ("half"): media pantalla, arriba a la derecha.
        if (getIntent() != null && getIntent().getBooleanExtra("half", false)) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Uses half of the longer screen side, so the width is the same in portrait and
            // landscape.
            lp.width = Math.max(dm.widthPixels, dm.heightPixels) / 2;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.TOP | Gravity.RIGHT;
            getWindow().setAttributes(lp);
            // Lets touches outside this half-width window reach whatever window lies behind it.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        immersive();

        // Vigilante: el mosaico NO puede tardar mas de un minuto.
        ui.postDelayed(new Runnable() { public void run() { done("tiempo agotado"); } }, 60000);

        // Runs after the loading view is set, because it inserts the map view beneath it.
        startSat(clat, clon, coverM);
    }

    // Calcula los limites de la zona, prepara el lienzo y las celdas y arranca
    // el mapa satelite.
    private void startSat(double clat, double clon, double coverM) {
        try {
            double dLatM = coverM / 2.0;
            // Holds degrees, not metres: half the side divided by the length of a degree of
            // longitude at this latitude. At 60° (cos 0.5) with a 3000 m side, 1500 / 55660 ≈
            // 0.02695°.
            double dLonM = dLatM / (111320.0 * Math.cos(Math.toRadians(clat)));
            // Half a 3000 m side is 1500 / 111320 ≈ 0.01347° of latitude on each side of the
            // centre.
            mS = clat - dLatM / 111320.0; mN = clat + dLatM / 111320.0;
            mW = clon - dLonM;            mE = clon + dLonM;

            // Lienzo del pegado + celdas
            mosaic = Bitmap.createBitmap(MOSAIC, MOSAIC, Bitmap.Config.ARGB_8888);
            // Shows wherever no snapshot ends up covering the canvas.
            mosaic.eraseColor(0xFF0B141C);   // fondo por si quedan huecos
            mosaicCv = new Canvas(mosaic);
            // span is metres per canvas pixel, floored at TARGET_MPP.
            double span = Math.max(TARGET_MPP, coverM / MOSAIC);
            // Cells per side, assuming each shot covers about 1100 canvas pixels, clamped to 1..5.
            // A 3000 m side on 4096 gives span 0.732, so 3000 / 805 ≈ 3.72 → 4, a 4×4 grid. A 1000
            // m side uses span 0.35, so 1000 / 385 ≈ 2.6 → 3.
            int n = Math.max(1, Math.min(5, (int) Math.ceil(coverM / (span * 1100.0))));
            cells = new ArrayList<double[]>();
            for (int j = 0; j < n; j++) {
                for (int i = 0; i < n; i++) {
                    // Both edges come from the same fraction formula, so neighbouring cells share
                    // edges exactly and the grid spans mS..mN without gaps.
                    double s = mS + (mN - mS) * j / n,       n2 = mS + (mN - mS) * (j + 1) / n;
                    double w = mW + (mE - mW) * i / n,       e  = mW + (mE - mW) * (i + 1) / n;
                    cells.add(new double[]{s, w, n2, e});
                }
            }
            // shoot's first capture frames the full bounds; onShot recognises it by this negative
            // index.
            cellIdx = -1;   // la próxima foto es el plano general
            Log.i(TAG, "sat(proc): zona " + Math.round(coverM) + " m, cuadricula "
                    + n + "x" + n + ", mosaico " + MOSAIC);

            // Mapa satelite embebido detras de la pantalla de carga.
            MapsInitializer.initialize(getApplicationContext());
            GoogleMapOptions opt = new GoogleMapOptions().mapType(GoogleMap.MAP_TYPE_SATELLITE)
                .liteMode(false).compassEnabled(false).mapToolbarEnabled(false)
                .zoomControlsEnabled(false);
            satView = new MapView(SatActivity.this, opt);
            // A MapView built in code needs its lifecycle forwarded by hand; it is started and
            // resumed here at once, and paused, stopped and destroyed in onDestroy.
            satView.onCreate(null);
            // Index 0 puts the map under the loading column, so it renders behind the loading
            // screen but still has full size for snapshots.
            root.addView(satView, 0, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            satView.onStart(); satView.onResume();
            satView.getMapAsync(new OnMapReadyCallback() {
                    public void onMapReady(GoogleMap map) {
                        // The watchdog or a back press may already have ended the job before the
                        // map was ready.
                        if (finished) return;
                        satMap = map;
                        map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        // Posting waits until the view has been laid out, so shoot reads real
                        // sizes; the overview gets a 6000 ms fallback, longer than the 2200 ms
                        // used for cells.
                        satView.post(new Runnable() { public void run() {
                            shoot(mS, mW, mN, mE, 6000);
                        }});
                    }
                });
        } catch (Throwable t) {
            Log.w(TAG, "sat(proc): " + t);
            // With no file saved yet, done reports failure with this reason.
            done("error " + t);
        }
    }

    // Encuadra un sector con margen ABAJO (la franja inferior de 64dp se
    // recorta del bitmap) y dispara la captura.
    private void shoot(final double s, final double w, final double n, final double e, long after) {
        if (finished || satMap == null) return;
        final GoogleMap map = satMap;
        // Shared by both scheduled runs of take, the map-loaded one and the fallback, so each
        // shoot call captures exactly once.
        final boolean[] done = {false};
        final Runnable take = new Runnable() { public void run() {
            if (done[0] || finished) return;
            done[0] = true;
            try {
                final int mw = satView.getWidth(), mh = satView.getHeight();
                final float bND = getResources().getDisplayMetrics().density;
                // Franja inferior que se descarta de la captura
                final int floorPx = Math.round(bND * 64.0F);
                // Converts the top-left corner and the bottom-right corner of the area above the
                // discarded strip to coordinates; vb then pairs them as southwest and northeast.
                // Math.max keeps the y coordinate at least 1.
                final LatLng tl = map.getProjection().fromScreenLocation(new Point(0, 0));
                final LatLng br = map.getProjection().fromScreenLocation(
                        new Point(mw, Math.max(1, mh - floorPx)));
                // bounds reales de lo que llega al CONTENIDO del bitmap
                final LatLngBounds vb = new LatLngBounds(
                        new LatLng(br.latitude, tl.longitude), new LatLng(tl.latitude, br.longitude));
                map.snapshot(new GoogleMap.SnapshotReadyCallback() { public void onSnapshotReady(Bitmap bmp) {
                    Bitmap cutbmp = null;
                    if (bmp != null) {
                        try {
                            // Recorte a la zona útil ANTES de pegar.
                            if (bmp.getHeight() > floorPx + 10) {
                                Bitmap c = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight() - floorPx);
                                // The uncropped original is no longer needed once copied. If
                                // cropping throws, cutbmp stays null and the original is passed
                                // on.
                                bmp.recycle();
                                cutbmp = c;
                            }
                        } catch (Throwable t) {}
                    }
                    onShot(cutbmp != null ? cutbmp : bmp, vb);
                }});
            } catch (Throwable t) { Log.w(TAG, "sat(proc) foto: " + t);
                // A null bitmap makes onShot count this as a failed shot.
                onShot(null, null); }
        }};
        // Se dispara 250 ms despues de onMapLoaded o, como respaldo, tras "after" ms.
        try {
            // Extends the sector southward by 30% of its height, so the part that the bottom strip
            // hides is extra margin. For a 0.01° tall sector, the south edge moves down 0.003°.
            // Because the fit keeps the view's aspect ratio, more than the sector may be visible;
            // vb records what was actually shown.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(
                    new LatLngBounds(new LatLng(s - (n - s) * 0.30, w), new LatLng(n, e)), 0));
        } catch (Throwable ez) { Log.w(TAG, "sat(proc) camara: " + ez); }
        // Replaces the callback set by the previous shoot; the 250 ms delay follows the tile-load
        // signal.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                public void onMapLoaded() { ui.postDelayed(take, 250); } });
        ui.postDelayed(take, after);   // respaldo por si onMapLoaded no llega
    }

    // Pega una captura en el mosaico y pasa a la siguiente celda.
    private void onShot(Bitmap bmp, LatLngBounds vb) {
        if (finished) return;
        try {
            // A shot counts only with a bitmap, known bounds and non-uniform content.
            boolean ok = (bmp != null)
                    && (vb != null) && !plain(bmp);
            // PEGAR EL SECTOR AL MOSAICO en su posicion geografica.
            if (ok && vb != null) {
                // Linear map from degrees to canvas pixels, with y flipped so north is at the top.
                // A west edge equal to mW gives x0 = 0; an east edge halfway across gives x1 =
                // MOSAIC/2. Values outside the canvas are clipped, and drawBitmap with a null
                // source scales the whole bitmap into the rectangle.
                float x0 = (float) ((vb.southwest.longitude - mW) / (mE - mW) * MOSAIC);
                float x1 = (float) ((vb.northeast.longitude - mW) / (mE - mW) * MOSAIC);
                float y0 = (float) ((mN - vb.northeast.latitude) / (mN - mS) * MOSAIC);
                float y1 = (float) ((mN - vb.southwest.latitude) / (mN - mS) * MOSAIC);
                mosaicCv.drawBitmap(bmp, null, new RectF(x0, y0, x1, y1),
                        new Paint(Paint.FILTER_BITMAP_FLAG));
            }
            // Recycled whether or not it was drawn.
            if (bmp != null) bmp.recycle();
            if (cellIdx < 0) {          // el PLANO GENERAL de respaldo
                // Only a failed overview aborts the job. A failed cell just leaves the overview
                // pixels, or the background, in its place.
                if (!ok) { done("zona sin cargar (sin internet ni cache)"); return; }
                // Saves the canvas holding only the overview, so a usable file exists even if
                // later cells time out; cells are then painted over it.
                haveG = true; save("g");
            }
            cellIdx++;
            if (cellIdx < cells.size()) {
                double[] c = cells.get(cellIdx);
                shoot(c[0], c[1], c[2], c[3], 2200);
            } else {
                // lastFile is now the hd file, so done reports success.
                save("hd"); done(null);
            }
        } catch (Throwable t) { Log.w(TAG, "sat(proc) mosaico: " + t);
            done(haveG ? null : "error " + t); }
    }

    // Guarda el mosaico en el cache: _g plano general, _hd completo.
    private void save(String nivel) {
        try {
            // The name comes only from the key's hash, so requests with the same key overwrite the
            // same files.
            File f = new File(getCacheDir(), "sat_" + Math.abs(satKey.hashCode()) + "_" + nivel + ".jpg");
            FileOutputStream fos = new FileOutputStream(f);
            // JPEG quality 86 for the full mosaic, 80 for the overview.
            mosaic.compress(Bitmap.CompressFormat.JPEG, nivel.equals("hd") ? 86 : 80, fos);
            fos.close();
            lastFile = f.getName();
            lastHd = nivel.equals("hd");
            Log.i(TAG, "sat(proc): mosaico " + nivel + " (" + (f.length() / 1024) + " KB)");
        } catch (Exception e) { Log.w(TAG, "sat(proc) guardar: " + e); }
    }

    // Imagen casi uniforme (varianza < 150): zona sin cargar.
    private static boolean plain(Bitmap bm) {
        int w = bm.getWidth(), h = bm.getHeight();
        long sum = 0, sum2 = 0; int k = 0;
        // Samples start 10% in from the top and left edges and step by a twentieth of the size. A
        // 1000 px side gives 100, 150 … 950, which is 18 positions, so 18×18 = 324 pixels.
        for (int y = h / 10; y < h; y += Math.max(1, h / 20))
            for (int x = w / 10; x < w; x += Math.max(1, w / 20)) {
                int p = bm.getPixel(x, y);
                // Sum of R, G and B, ranging from 0 to 765; the variance is in these units.
                int v = ((p >> 16) & 0xff) + ((p >> 8) & 0xff) + (p & 0xff);
                sum += v; sum2 += (long) v * v; k++;
            }
        // Population variance, E[v²] minus the square of the mean.
        double mean = sum / (double) k, var = sum2 / (double) k - mean * mean;
        Log.i(TAG, "sat(proc): imagen " + w + "x" + h + " media " + Math.round(mean) + " var " + Math.round(var));
        return var < 150;
    }

    /**
     * Runs once. Success depends only on whether a file was saved, so a timeout or cancel after
     * the overview still reports ok, with hd false.
     */
    private void done(String why) {
        if (finished) return;
        finished = true;
        Intent result = new Intent();
        result.putExtra("key", satKey);
        if (lastFile != null) {
            result.putExtra("ok", true);
            result.putExtra("file", lastFile);
            result.putExtra("hd", lastHd);
            result.putExtra("s", mS); result.putExtra("w", mW);
            result.putExtra("n", mN); result.putExtra("e", mE);
        } else {
            result.putExtra("ok", false);
            result.putExtra("why", why == null ? "sin imagen" : why);
        }
        Log.i(TAG, "sat(proc) -> " + (lastFile != null ? lastFile : why));
        // The result code is RESULT_OK even on failure; the caller must read "ok".
        setResult(RESULT_OK, result);
        // Reporta tambien por el ResultReceiver del pedido, si lo hay.
        try {
            ResultReceiver rr = (getIntent() != null)
                    ? (ResultReceiver) getIntent().getParcelableExtra("rr") : null;
            // Sends the same extras that were passed to setResult.
            if (rr != null) rr.send(RESULT_OK, result.getExtras());
        } catch (Throwable e) { Log.w(TAG, "sat(proc) rr: " + e); }
        // Passing zero animations suppresses the closing transition.
        finish(); overridePendingTransition(0, 0);
    }

    private void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }


    /**
     * Builds root: a dark full-size column with an optional logo from assets, a text line and an
     * indeterminate bar. A missing logo is skipped.
     */
    private void buildCargando(String text) {
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF080B14);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.setBackgroundColor(0xFF080B14);
        float d = getResources().getDisplayMetrics().density;
        try {
            InputStream is = getAssets().open("ultra3d/images/horizon-sonar-logo.png");
            ImageView logo = new ImageView(this);
            logo.setImageBitmap(BitmapFactory.decodeStream(is));
            is.close();
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    (int)(150 * d), (int)(112 * d));
            lp.bottomMargin = (int)(26 * d);
            col.addView(logo, lp);
        } catch (Throwable t) {}
        TextView tv = new TextView(this);
        tv.setText((text == null || text.isEmpty()) ? "Cargando el mapa satélite…" : text);
        tv.setTextColor(0xBFE8EEF8);
        tv.setTextSize(15);
        tv.setGravity(Gravity.CENTER);
        col.addView(tv, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        pb.setIndeterminate(true);
        try {
            pb.setIndeterminateTintList(ColorStateList.valueOf(0xFF26B6FE));
        } catch (Throwable t) {}
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(
                (int)(300 * d), (int)(8 * d));
        pl.topMargin = (int)(16 * d);
        col.addView(pb, pl);
        root.addView(col, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Ends through done, so a back press after the overview still returns the overview file.
     */
    @Override public void onBackPressed() { done("cancelado"); }

    // Libera el mapa y el mosaico y termina el proceso.
    @Override
    protected void onDestroy() {
        // Set before teardown so pending posts and snapshot callbacks return at once.
        finished = true;
        try { if (satView != null) { satView.onPause(); satView.onStop(); satView.onDestroy(); } }
        catch (Throwable t) {}
        satView = null; satMap = null;
        if (mosaic != null) { mosaic.recycle(); mosaic = null; }
        super.onDestroy();
        // Ends the whole process hosting this activity once teardown is done, including anything
        // else running in it.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
