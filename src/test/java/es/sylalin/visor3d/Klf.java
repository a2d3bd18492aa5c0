package es.sylalin.visor3d;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import es.sylalin.visor.VisorDirs;

import start.Launcher;

/** Small recordings for the tests (KP1 frames only). */
public final class Klf {
    private Klf() {}

    /**
     * n pings 1000 apart in time, each with a sounder depth of 5 m and a chart ping whose bottom
     * starts at 5 m; with gps, a NAV point per ping on a track from 40,-3 to 8e-4° north and
     * 12e-4° east of it (2e-5° and 3e-5° a step for 40 pings); with two, each chart ping holds
     * two interleaved channels; with gga, the points are NMEA GGA sentences.
     */
    public static File write(File f, int n, boolean gps, boolean two) throws IOException {
        return write(f, n, gps, two, false);
    }

    public static File write(File f, int n, boolean gps, boolean two, boolean gga) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < n; i++) {
            frame(out, 0x01, 1, le(4).putInt(1000 * i).array());
            if (gga) {
                double la = lat(i, n), lo = -lon(i, n);
                String g = String.format(java.util.Locale.US, "GPGGA,%02d%02d%02d,%02d%07.4f,N,%03d%07.4f,W,1,08,1.0,0.0,M,0.0,M,,",
                        i / 3600, i / 60 % 60, i % 60, (int) la, (la % 1) * 60, (int) lo, (lo % 1) * 60);
                int x = 0;
                for (char ch : g.toCharArray()) x ^= ch;
                out.write(String.format("$%s*%02X\r\n", g, x).getBytes("US-ASCII"));
            } else if (gps) {
                ByteBuffer p = le(32);
                p.putDouble(12, lat(i, n)).putDouble(20, lon(i, n)).putFloat(28, 5f);
                frame(out, 0x09, 100, p.array());
            }
            frame(out, 0x01, 2, le(4).putInt(5000).array());
            // 200 samples: water (10) above the bottom (200) at 5 m, 0.05 m a sample, or two
            // channels of 100 samples at 0.1 m
            ByteBuffer c = le(206).putShort((short) 0).putShort((short) (two ? 100 : 50)).putShort((short) 0);
            for (int k = 0; k < 200; k++) c.put((byte) ((two ? k / 2 : k) < (two ? 50 : 100) ? 10 : 200));
            frame(out, two ? 0x09 : 0x01, 3, c.array());
        }
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) { out.writeTo(o); }
        return f;
    }

    /**
     * 300 pings of 300 samples (0.02 m, bottom at 5 m, noisy) over 24 m of track, with a fish at
     * 2.4 m (pings 200-205) and a dense stand 1.6 m tall on the bottom (pings 100-119).
     */
    public static File targets(File f) throws IOException {
        java.util.Random r = new java.util.Random(1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 300; i++) {
            frame(out, 0x01, 1, le(4).putInt(1000 * i).array());
            ByteBuffer p = le(32);
            p.putDouble(12, 40.0 + i * 2e-6).putDouble(20, -3.0 + i * 3e-6).putFloat(28, 5f);
            frame(out, 0x09, 100, p.array());
            frame(out, 0x01, 2, le(4).putInt(5000).array());
            int top = i >= 100 && i < 120 ? 250 - (int) (80 * (1 - Math.abs(i - 110) / 12.0)) : 250;
            byte[] s = new byte[300];
            for (int k = 0; k < 300; k++) {
                int v = k >= 250 ? 190 + r.nextInt(21) : k >= top ? 130 + r.nextInt(41) : 6 + r.nextInt(9);
                if (i >= 200 && i < 206 && k >= 117 && k < 124) v = 190;
                s[k] = (byte) v;
            }
            for (int o = 0; o < 300; o += 240) {
                ByteBuffer c = le(6 + Math.min(240, 300 - o)).putShort((short) o).putShort((short) 20).putShort((short) 0);
                frame(out, 0x01, 3, c.put(s, o, Math.min(240, 300 - o)).array());
            }
        }
        try (FileOutputStream o = new FileOutputStream(f)) { out.writeTo(o); }
        return f;
    }

    /** Makes a recording {@code mb} MiB long (zeros after its frames, which the parser skips). */
    public static File size(File f, long mb) throws IOException {
        try (java.io.RandomAccessFile r = new java.io.RandomAccessFile(f, "rw")) { r.setLength(mb << 20); }
        return f;
    }

    /** The .gps sidecar of a recording written with gps: lat,lon,0,depth a line. */
    public static File sidecar(File klf, int n) throws IOException {
        File g = new File(klf.getPath() + ".gps");
        try (FileWriter w = new FileWriter(g)) {
            for (int i = 0; i < n; i++) w.write(lat(i, n) + "," + lon(i, n) + ",0,5.0\n");
        }
        return g;
    }

    /**
     * Puts satellite tiles of one colour (0xFF2050C0, edged) in the 2D map's tile cache
     * (sat_tiles.db, as SatTiles keeps it), 9×9 around lat,lon at zooms 15 to 21, so that the map
     * needs no network for them.
     */
    public static void tiles(Context c, double lat, double lon) {
        Bitmap b = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF2050C0);
        Paint edge = new Paint();                   // a dark edge shows where each tile lies
        edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeWidth(4);
        new Canvas(b).drawRect(0, 0, 256, 256, edge);
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(VisorDirs.cache(c), "sat_tiles.db"), null);
        db.execSQL("CREATE TABLE IF NOT EXISTS t (z INTEGER, x INTEGER, y INTEGER, img BLOB, ts INTEGER, PRIMARY KEY (z, x, y)) WITHOUT ROWID");
        db.beginTransaction();
        for (int z = 15; z <= 21; z++) for (int x = -4; x <= 4; x++) for (int y = -4; y <= 4; y++)
            db.execSQL("INSERT OR REPLACE INTO t VALUES (?,?,?,?,?)", new Object[]{z, SatTiles.tx(lon, z) + x,
                    SatTiles.ty(lat, z) + y, jpg.toByteArray(), System.currentTimeMillis() / 1000});
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /** Opens the viewer and runs the looper until its scene is shown (the loading screen gone). */
    public static Viewer3D open(Launcher l, String data, String extras, long ms) {
        // the 2D map's satellite tiles find no network
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", "1");
        l.open(l.intent(Native3DActivity.class.getName(), data, extras));
        return shown(l, ms);
    }

    /** Runs the looper until the open viewer shows its scene (at most ms). */
    public static Viewer3D shown(Launcher l, long ms) {
        for (long t = 0; t < ms; t += 250) {
            l.run(250);
            Viewer3D v = Viewer3D.CUR;
            if (v != null && v.built != null && Klf.<View>get(v, "loading").getVisibility() == View.GONE) return v;
        }
        throw new AssertionError("the viewer showed nothing in " + ms + " ms");
    }

    /** A private field of the app, for looking at what a screen holds. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    public static double lat(int i, int n) { return 40.0 + i * 8e-4 / n; }
    public static double lon(int i, int n) { return -3.0 + i * 12e-4 / n; }

    private static ByteBuffer le(int n) { return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN); }

    /** BB 55 00 class id L payload ckA ckB, Fletcher-8 over 00..payload. */
    static void frame(ByteArrayOutputStream out, int cls, int id, byte[] payload) {
        byte[] f = new byte[payload.length + 8];
        f[0] = (byte) 0xBB; f[1] = 0x55; f[2] = 0; f[3] = (byte) cls; f[4] = (byte) id; f[5] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 6, payload.length);
        int a = 0, b = 0;
        for (int k = 2; k < f.length - 2; k++) { a = (a + (f[k] & 0xff)) & 0xff; b = (b + a) & 0xff; }
        f[f.length - 2] = (byte) a; f[f.length - 1] = (byte) b;
        out.write(f, 0, f.length);
    }
}
