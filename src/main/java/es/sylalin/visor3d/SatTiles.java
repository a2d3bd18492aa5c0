package es.sylalin.visor3d;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import es.sylalin.visor.VisorDirs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Proveedor de teselas de satelite para la vista 3D.
 *
 * Lee la cache propia (sat_tiles.db) y, si existe, la cache de teselas de la
 * otra app; lo que falta se descarga y se guarda en la propia. Sin tesela del
 * zoom pedido se recorta la de un zoom padre guardado. Sin red se devuelve
 * NO_TILE y se marca el estado degradado.
 */
final class SatTiles implements TileProvider {
    static final String TAG = "Native3D";

    private volatile boolean preDone; private volatile boolean backOnline;
    volatile boolean degraded;
    volatile float bright=1f;
    /**
     * Con escala >= 1.5 se pide el zoom +1: cuatro jpegs compuestos en una
     * tesela de 512x512.
     */
    private final boolean highRes;
    private double[] area;
    private final AtomicBoolean preRun = new AtomicBoolean();
    static final int PRE_MAX = 3000;
    static final int MAXZ = 20;

    private final AtomicBoolean stop = new AtomicBoolean();
    /**
     * Tiles served, tiles downloaded, and responses other than 200.
     */
    final java.util.concurrent.atomic.AtomicInteger got = new java.util.concurrent.atomic.AtomicInteger();
    final java.util.concurrent.atomic.AtomicInteger net = new java.util.concurrent.atomic.AtomicInteger();
    final java.util.concurrent.atomic.AtomicInteger miss = new java.util.concurrent.atomic.AtomicInteger();

    // Cache PROPIA de la app (lectura+escritura): se pre-descarga un area y
    // queda servible sin red en la vista. La base de la otra app se lee aparte,
    // solo lectura.
    private final File dbFile;

    SatTiles(Context c, float scale) {
        highRes = scale >= 1.5f;
        dbFile = new File(VisorDirs.cache(c), "sat_tiles.db");
        try {
            own = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            own.enableWriteAheadLogging();
            own.execSQL("CREATE TABLE IF NOT EXISTS t (z INTEGER, x INTEGER,"
                    + " y INTEGER, img BLOB, ts INTEGER, PRIMARY KEY (z, x, y))"
                    + " WITHOUT ROWID");
            // Tope de disco: al pasar 600 MB se recorta el 30% mas viejo y se
            // hace VACUUM.
            prune();
        } catch (Throwable t) {
            Log.w(TAG, "satelite: sin cache en disco " + t);
            own = null;
        }
    }

    private void prune() {
        try {
            long sz = dbFile.length();
            // 600 MB is 629145600 bytes. The check only runs when the provider is built.
            if (sz < 600L << 20) return;
            // Deletes the rows with ts strictly below the ts found at the 30% rank. For 10000 rows
            // that is OFFSET 3000. Rows tied at the cut stay, so fewer than 30% may go.
            own.execSQL("DELETE FROM t WHERE ts < (SELECT ts FROM t ORDER BY ts"
                    + " LIMIT 1 OFFSET (SELECT COUNT(*) * 3 / 10 FROM t))");
            own.execSQL("VACUUM");
            Log.i(TAG, "satelite: cache recortada " + (sz >> 20)
                    + " -> " + (dbFile.length() >> 20) + " MB");
        } catch (Throwable t) { Log.w(TAG, "satelite: recorte " + t); }
    }

    private SQLiteDatabase own;
    private SQLiteDatabase appDb;
    private boolean hsTried;

    private synchronized SQLiteDatabase openAppDb() {
        // hsTried is set before the attempt, so a failed open is not retried. The method is
        // synchronized because Maps asks for tiles from several threads.
        if (hsTried) return appDb; hsTried = true;
        try {
            File f = new File("/storage/emulated/0/Documents/HorizonSonar/tile_cache/tiles_google.db");
            if (f.isFile()) {
                appDb = SQLiteDatabase.openDatabase(f.getPath(), null,
                        SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                Log.i(TAG, "satelite: lee tambien la cache de la app ("
                        + (f.length() >> 20) + " MB)");
            }
        } catch (Throwable t) { Log.w(TAG, "satelite: cache de la app no legible " + t); appDb = null; }
        return appDb;
    }

    // Tras un fallo de red no se descarga ni se sondea hasta esta hora.
    private volatile long offlineUntil;
    boolean online() { return System.currentTimeMillis() >= offlineUntil; }

    private byte[] cached(int z, int x, int y) {
        if (own != null) {
            Cursor c = null;
            try {
                c = own.rawQuery("SELECT img FROM t WHERE z=? AND x=? AND y=?",
                        new String[]{z + "", x + "", y + ""});
                if (c.moveToFirst()) return c.getBlob(0);
            } catch (Throwable ignored) {}
            finally { if (c != null) c.close(); }
        }
        SQLiteDatabase db = openAppDb();
        if (db != null) {
            Cursor c = null;
            try {
                c = db.rawQuery("SELECT image FROM tiles WHERE x=? AND y=? AND z=?",
                        new String[]{x + "", y + "", z + ""});
                if (c.moveToFirst()) {
                    byte[] b = c.getBlob(0);
                    // Blobs of 100 bytes or less are treated as absent. The same limit applies to
                    // downloads.
                    return (b != null && b.length > 100) ? b : null;
                }
            } catch (Throwable ignored) {}
            finally { if (c != null) c.close(); }
        }
        return null;
    }

    /** La tesela esta YA guardada (no baja nada). */
    private boolean has(int z, int x, int y) {
        SQLiteDatabase db = own;
        if (db == null) return false;
        try { return android.database.DatabaseUtils.longForQuery(db,
                "SELECT COUNT(*) FROM t WHERE z=? AND x=? AND y=?",
                new String[]{z + "", x + "", y + ""}) > 0; }
        catch (Throwable ignored) { return false; }
    }

    private byte[] download(int z, int x, int y) {
        if (!online() || stop.get()) return null;
        HttpURLConnection conn = null;
        try {
            // (x + 2y) & 3 spreads requests over four numbered hosts. For x 3 and y 1 this gives 5
            // & 3 = 1.
            URL u = new URL("https://mt" + ((x + 2 * y) & 3) + ".google.com/vt/lyrs=s"
                    + "&x=" + x + "&y=" + y + "&z=" + z);
            conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(5000); conn.setReadTimeout(8000);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13) Sylalin");
            // A response other than 200 counts as a miss but does not set the offline window.
            if (conn.getResponseCode() != 200) { miss.incrementAndGet(); return null; }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream(24576);
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            in.close();
            byte[] img = bo.toByteArray();
            if (img.length < 100) return null;
            // Se guarda siempre en la cache propia.
            if (own != null) try {
                android.content.ContentValues cv = new android.content.ContentValues();
                cv.put("z", z); cv.put("x", x); cv.put("y", y);
                // ts is in seconds. prune orders rows by it.
                cv.put("img", img); cv.put("ts", System.currentTimeMillis() / 1000);
                // A repeated download replaces the blob and refreshes ts, so the tile counts as
                // new for prune.
                own.insertWithOnConflict("t", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            } catch (Throwable ignored) {}
            net.incrementAndGet();
            return img;
        } catch (IOException e) {
            // Only an I/O failure blocks downloads and probes for 20 s.
            offlineUntil = System.currentTimeMillis() + 20000;
            return null;
        }
        catch (Throwable t) { return null; }
        finally { if (conn != null) try { conn.disconnect(); } catch (Throwable ignored) {} }
    }

    /**
     * Jpeg de la tesela z/x/y tal cual, de la cache propia o de la app. Si no
     * esta y allowDl, se descarga (solo hasta MAXZ).
     */
    private byte[] raw(int z, int x, int y, boolean allowDl) {
        byte[] h = cached(z, x, y);
        if (h == null && allowDl && z <= MAXZ) h = download(z, x, y);
        return h;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        if (stop.get()) return NO_TILE;
        int n = 1 << zoom; // tesela fuera de la malla
        try {
            // Valid indices are 0..2^zoom-1 on each axis.
            if (x < 0 || y < 0 || x >= n || y >= n) return NO_TILE;
            if (highRes && zoom + 1 <= MAXZ) {
                byte[][] h = new byte[4][];
                boolean got = true;
                // Bit 0 of i picks the column and bit 1 the row, so i 2 is (2x, 2y+1). The loop
                // stops at the first missing child, and the single 256 tile is tried next.
                for (int i=0;i<4&&got;i++) { h[i]=raw(zoom+1,2*x+(i&1),2*y+(i>>1),true); if(h[i]==null)got=false; }
                if (got){ byte[] c=compose(h,bright); if(c!=null){ this.got.incrementAndGet(); return new Tile(512,512,c);} }
            }
            // When brightness is within 0.01 of 1 the bytes are returned as they are. Otherwise
            // the tile is re-encoded through crop with s 0.
            if(zoom<=MAXZ){byte[] b=raw(zoom,x,y,true);if(b!=null){this.got.incrementAndGet();return new Tile(256,256,(Math.abs(bright-1f)>.01f)?crop(b,0,0,0,256,bright):b);}}
            // Padre guardado mas cercano (hasta 8 niveles): se recorta y escala
            // la parte que cubre esta tesela.
            for (int up = 1; up <= 8; up++) {
                int pz = zoom - up; if (pz < 0) break;
                int px = x >> up, py = y >> up;
                // Above MAXZ nothing is stored or downloaded. For zoom 23, the parents at 22 and
                // 21 are skipped, and the search starts at 20.
                if (pz > MAXZ) continue;
                // Only the parent exactly at MAXZ may be downloaded, and only when zoom is above
                // MAXZ; all other parents come from cache. For zoom 22, up 2 gives pz 20 and may
                // download. For zoom 18, zoom - MAXZ is negative, so no parent is ever downloaded.
                byte[] pj = raw(pz, px, py, up == zoom - MAXZ);
                if (pj == null) continue;
                // The offset within the parent is in 0..2^up-1. For zoom 17, x 1003 and up 3: px
                // is 125 and the offset is 3.
                byte[] comp = crop(pj, up, x - (px << up), y - (py << up), highRes ? 512 : 256, bright);
                if (comp != null) {
                    got.incrementAndGet();
                    if (!online()) degraded = true; // sin red se sirve desde un zoom guardado
                    return new Tile(highRes ? 512 : 256, highRes ? 512 : 256, comp);
                }
            }
        } catch (OutOfMemoryError oom) {
            Log.w(TAG, "satelite: sin memoria en tesela");
            // null instead of NO_TILE, so Maps asks for the tile again.
            return null;
        }
        catch (Throwable t) { Log.w(TAG, "satelite: tesela " + zoom + "/" + x + "/" + y + " " + t); }
        // Sin red: NO_TILE y estado degradado, para que el sondeo recargue al
        // volver la senal. Con red, null: Maps volvera a pedirla.
        if (!online()) { degraded = true; return NO_TILE; }
        return null;
    }

    private static android.graphics.Paint paint(float b){
        android.graphics.Paint p=new android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG);
        // Multiplies R, G and B by b and leaves alpha alone. With b 0.8 each channel drops to 80%.
        if(Math.abs(b-1f)>.01f)p.setColorFilter(new android.graphics.ColorMatrixColorFilter(
                new android.graphics.ColorMatrix(new float[]{b,0,0,0,0,0,b,0,0,0,0,0,b,0,0,0,0,0,1,0}))); return p; }

    /** Compone cuatro teselas 256 (2x2) en una de 512. */
    private static byte[] compose(byte[][] h,float br){
        // RGB_565 has no alpha. The result is re-encoded as JPEG.
        Bitmap out=Bitmap.createBitmap(512,512,Bitmap.Config.RGB_565);
        try{ android.graphics.Canvas cv=new android.graphics.Canvas(out);
            android.graphics.Paint p=paint(br); BitmapFactory.Options o=new BitmapFactory.Options();
            o.inPreferredConfig=Bitmap.Config.RGB_565;
            // If one child fails to decode the result is null, and finally frees out.
            for(int i=0;i<4;i++){ Bitmap t=BitmapFactory.decodeByteArray(h[i],0,h[i].length,o); if(t==null)return null;
                cv.drawBitmap(t,null,new android.graphics.Rect((i&1)*256,(i>>1)*256,(i&1)*256+256,(i>>1)*256+256),p); t.recycle(); }
            java.io.ByteArrayOutputStream bo=new java.io.ByteArrayOutputStream(96*1024);
            out.compress(Bitmap.CompressFormat.JPEG,90,bo); return bo.toByteArray();
        }finally{out.recycle();}
    }

    /** Recorta el cuadrante (px,py) de nivel `s` desde un jpeg cuadrado RGB_565. */
    private static byte[] crop(byte[] src, int s, int px, int py, int size, float br) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap b = BitmapFactory.decodeByteArray(src, 0, src.length, o);
        if (b == null) return null;
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
        try {
            // Source pixels per child tile. A 256-pixel parent with s 3 gives 32; with s 8 it
            // gives 1. With s 0 the whole image is drawn, which only applies brightness.
            float sc = (float) b.getWidth() / (1 << s);
            // redondeo y al menos un pixel de ancho y alto
            android.graphics.Rect r = new android.graphics.Rect(
                    Math.round(px * sc), Math.round(py * sc),
                    Math.max(Math.round(px * sc) + 1, Math.round((px + 1) * sc)),
                    Math.max(Math.round(py * sc) + 1, Math.round((py + 1) * sc)));
            new android.graphics.Canvas(out).drawBitmap(b, r,
                    new android.graphics.Rect(0, 0, size, size), paint(br));
            java.io.ByteArrayOutputStream o2 = new java.io.ByteArrayOutputStream(64 * 1024);
            out.compress(Bitmap.CompressFormat.JPEG, 88, o2);
            return o2.toByteArray();
        } finally { b.recycle(); out.recycle(); }
    }

    /** Tesela z/x/y que cubre el punto (esquema Google Mercator). */
    static int tx(double lon, int z) { return (int) Math.floor((lon + 180) / 360 * (1 << z)); }
    static int ty(double lat, int z) {
        // Latitude is clamped to ±85 so the log stays finite.
        double s = Math.sin(Math.toRadians(Math.max(-85.0, Math.min(85.0, lat))));
        // At latitude 0, s is 0 and the result is 0.5 * 2^z. Tile y grows southward.
        return (int) Math.floor((0.5 - Math.log((s + 1.0) / (1.0 - s)) / (4 * Math.PI)) * (1 << z));
    }

    /**
     * Devuelve true una vez cuando vuelve la red tras un fallo. Mientras haya
     * estado degradado o precarga pendiente, sondea como mucho cada 15 s en un
     * hilo aparte y, si hay red, rearma la precarga.
     */
    boolean pollBackOnline() {
        // The signal is consumed, so a return to the network is reported only once.
        if (backOnline) { backOnline = false; return true; }
        // Probes only while degraded, or while a known area has a pending prefetch that is not
        // running.
        if (stop.get() || !(degraded || (area != null && !preDone && !preRun.get()))) return false;
        long now = System.currentTimeMillis();
        if (now - lastProbe < 15000) return false;
        lastProbe = now;
        // Clears the window so download or probeNet really uses the network.
        offlineUntil = 0; // la prueba de verdad manda sobre el arresto
        final double[] bb = area;
        new Thread(new Runnable() { @Override public void run() {
            // Probes the zoom 15 tile at the centre of the area. Without an area it uses 0,0.
            int   z = 15, cx = bb != null ? tx((bb[2] + bb[3]) / 2, z) : 0, cy = bb != null ? ty((bb[0] + bb[1]) / 2, z) : 0;
            // A tile already on disk is not downloaded again. In that case probeNet checks the
            // network without storing anything.
            byte[] b = has(z, cx, cy) ? (bb != null ? probeNet() : null) : download(z, cx, cy);
            if (b != null) {
                Log.i(TAG, "satelite: vuelve la red, se recargan las teselas");
                degraded = false;
                backOnline = true;
                if (bb != null && !preDone) prefetch(bb[0], bb[1], bb[2], bb[3]);
            }
        } }, "sat-probe").start();
        return false;
    }

    private long lastProbe;
    private byte[] probeNet() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL("https://mt0.google.com/vt/lyrs=s&x=0&y=0&z=0").openConnection();
            conn.setConnectTimeout(4000); conn.setReadTimeout(5000);
            // Only whether the result is non-null matters. The byte itself means nothing.
            if (conn.getResponseCode() == 200) return new byte[1];
        } catch (Throwable t) { offlineUntil = System.currentTimeMillis() + 20000; }
        finally { if (conn != null) try { conn.disconnect(); } catch (Throwable ig) {} }
        return null;
    }

    private ExecutorService pool;

    /**
     * Pre-descarga en segundo plano las teselas que cubren el area, de zoom 15
     * a MAXZ, para que la vista salga completa sin red.
     * bb = {minLat,maxLat,minLon,maxLon}.
     */
    void prefetch(double minLat, double maxLat, double minLon, double maxLon) {
        if (own == null || stop.get()) return;
        // The area is stored even when a run is already active, so the next probe uses the latest
        // one.
        area = new double[]{minLat, maxLat, minLon, maxLon};
        if (!preRun.compareAndSet(false, true)) return; // ya hay uno corriendo
        // Holgura: 15% del area o al menos ~250 m por lado.
        double padLat = Math.max((maxLat - minLat) * 0.15, 250.0 / 111320.0);
        double padLon = Math.max((maxLon - minLon) * 0.15,
                250.0 / (Math.cos(Math.toRadians((minLat + maxLat) / 2)) * 111320.0));
        final double minLatP = minLat - padLat, maxLatP = maxLat + padLat,
                     minLonP = minLon - padLon, maxLonP = maxLon + padLon;
        new Thread(new Runnable() { @Override public void run() {
            try { runPrefetch(minLatP, maxLatP, minLonP, maxLonP); }
            finally { preRun.set(false); }
        } }, "sat-prefetch").start();
    }

    private void runPrefetch(double minLat, double maxLat, double minLon, double maxLon) {
        // espera 4 s antes de empezar
        try { Thread.sleep(4000); } catch (InterruptedException e) { return; }
        java.util.ArrayList<int[]> list = new java.util.ArrayList<int[]>();
        // Se anaden niveles enteros mientras el total no pase de PRE_MAX.
        outer: for (int z = 15; z <= 20; z++) {
            int x0 = tx(minLon, z), x1 = tx(maxLon, z);
            // y0 comes from maxLat because y grows southward.
            int y0 = ty(maxLat, z), y1 = ty(minLat, z);
            long nz = (long) (x1 - x0 + 1) * (y1 - y0 + 1);
            if (list.size() + nz > PRE_MAX) {
                Log.i(TAG, "satelite: precarga hasta z" + (z - 1) + " (z" + z + " = "
                        + nz + " teselas, tope " + PRE_MAX + ")");
                break outer;
            }
            for (int ty = y0; ty <= y1; ty++) for (int tx = x0; tx <= x1; tx++) {
                list.add(new int[]{z, tx, ty});
            }
        }
        // Solo se descargan las que aun no estan en disco.
        java.util.ArrayList<int[]> todo = new java.util.ArrayList<int[]>();
        int have = 0;
        for (int[] t : list) {
            if (stop.get()) return;
            if (has(t[0], t[1], t[2])) have++; else todo.add(t);
        }
        Log.i(TAG, "satelite: precarga " + list.size() + " teselas, ya en disco "
                + have + ", a descargar " + todo.size());
        if (todo.isEmpty()) { preDone = true; return; }
        // preDone stays false, so pollBackOnline rearms the prefetch when the network comes back.
        if (!online()) { Log.i(TAG, "satelite: sin red, precarga aplazada"); return; }
        final long t0 = System.currentTimeMillis();
        final java.util.concurrent.atomic.AtomicInteger done = new java.util.concurrent.atomic.AtomicInteger();
        final java.util.concurrent.atomic.AtomicInteger ok = new java.util.concurrent.atomic.AtomicInteger();
        final int total = todo.size();
        // 3 hilos de fondo de prioridad minima
        pool = Executors.newFixedThreadPool(3, new ThreadFactory() {
            @Override public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "sat-pre"); t.setPriority(Thread.MIN_PRIORITY); return t; }
        });
        for (final int[] t : todo) {
            pool.execute(new Runnable() { @Override public void run() {
                // Skipped tasks do not increase done, so with many skips preDone is not set.
                if (stop.get() || !online()) return;
                if (download(t[0], t[1], t[2]) != null) ok.incrementAndGet();
                int d = done.incrementAndGet();
                if (d % 250 == 0 || d == total)
                    Log.i(TAG, "satelite: precarga " + d + "/" + total
                            + " (" + ok.get() + " ok) " + ((System.currentTimeMillis() - t0) / 1000) + " s");
            } });
        }
        pool.shutdown();
        // A timeout does not cancel the queued tasks.
        try { pool.awaitTermination(30, TimeUnit.MINUTES); } catch (InterruptedException ignored) {}
        // Failed downloads do count toward done. For 1000 tiles, 950 finished tasks are enough.
        if (done.get() >= total * 0.95) preDone = true;
    }

    /**
     * shutdownNow interrupts the workers. stop also halts new downloads and the disk check.
     */
    void close() { stop.set(true); try { if (pool != null) pool.shutdownNow(); } catch (Throwable ignored) {} closeDbs(); Log.i(TAG, "satelite: teselas servidas " + got.get() + ", descargadas " + net.get() + ", 404 " + miss.get()); }

    private synchronized void closeDbs() {
        hsTried = true;
        try { if (appDb != null) appDb.close(); } catch (Throwable ignored) {}
        try { if (own != null) own.close(); } catch (Throwable ignored) {}
    }
}
