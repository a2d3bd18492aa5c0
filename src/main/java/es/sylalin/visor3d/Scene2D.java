/*
 * Builds a 2D-only scene (echogram, track, depth range and covered area) from a .klf file, or
 * returns it from a disk cache when one matches. build() tries load() first; on a miss it reads
 * the .klf, assembles the SceneData, then hands it to save() so the next call is served from disk.
 * Each cache entry is a directory named by a hash of the .klf's canonical path, size and
 * modification time plus the app stamp, and holds amp.bin (raw amplitude bytes) and idx.bin
 * (per-ping indices and metadata). load() must read idx.bin fields in exactly the order save()
 * writes them. The static phase field is shared progress state that build() advances as it goes.
 */
package es.sylalin.visor3d;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Escena solo 2D (ecograma y derrotero) construida a partir de un .klf, con
 * cache en disco: amp.bin (amplitud tal cual) e idx.bin (indices, profundidades,
 * area cubierta y derrotero en el plano local).
 */
final class Scene2D {

    /**
     * Upper bound on cache entries under the root; save() deletes the oldest so that, counting the
     * new one, at most KEEP remain.
     */
    private static final int KEEP = 4;
    private static final int MAGIC = 0x56324431;     // "V2D1"
    /**
     * load() rejects any idx.bin with a different version, so a change to the layout written by
     * save() needs a new value here to force a rebuild instead of a misread.
     */
    private static final int VER = 2;

    /** Fase alcanzada por build(): 0 inicio, 1 .klf leido, 2 ecograma listo,
     *  3 canal 1 listo, 4 servida de la cache. */
    static volatile int phase;

    private Scene2D() { }

    /** El SceneData de la 2D (de la cache si esta). Lanza UserMsg si el .klf
     *  no trae amplitud. */
    static SceneData build(String klfPath, SceneBuilder.Progress progress) throws Exception {
        long t0 = System.currentTimeMillis();
        // Reset first so a reader does not see the phase left by a previous build.
        phase = 0;
        SceneData cached = load(klfPath);
        if (cached != null) {
            phase = 4;
            SceneBuilder.log("2D: de la cache en " + (System.currentTimeMillis() - t0) + " ms");
            progress.on("Listo", 1f);
            return cached;
        }
        Amp.deleteStale(SceneBuilder.tmpDir);
        progress.on(Native3DText.loading2d, 0.05f);
        KlfLoader.Src src = KlfLoader.load(klfPath);
        SceneBuilder.lapPub("2D: lectura del .klf", t0);
        phase = 1;
        // Thrown before anything is built or saved, so a .klf without amplitude never creates a
        // cache entry.
        if (src.amp == null || src.amp.n == 0) throw new SceneBuilder.UserMsg(Native3DText.noData);

        SceneData d = new SceneData();
        d.only2d = true;
        d.lite = true;
        EchoData ad = EchoData.fromAmp(src.amp, src.resD, src.offD, src.echoTs);
        Echo2D e2 = new Echo2D(ad);
        e2.depthForCol = Targets.depthForCol(src.depthViewD, src.depthD, src.echoGps,
                src.trackDepth);
        e2.echoDepth = src.depthD;
        d.echo = e2;
        phase = 2;

        // derrotero en el plano local
        if (src.hasFrame) {
            // Without a frame, pingX, pingY and world stay null, and save() then writes the track
            // flag as false.
            float[][] ping = LiteScene.pingXY(src);
            d.pingX = ping[0];
            d.pingY = ping[1];
            d.world = new World3D(0, 0, src.originLat, src.originLon,
                    src.mPerDegLat, src.mPerDegLon);
        }
        // Must run after depthForCol is set above, since depthRange reads it.
        depthRange(d);
        empty(d);
        if (src.bathy != null && src.bathy.sky != null) {
            HQ.Sky sk = src.bathy.sky;
            int cnt = 0;
            for (byte m : sk.mark) if (m != 0) cnt++;
            // Marked cell count times cell side squared; for example 2500 marked cells with a 2 m
            // side give 2500 x 2 x 2 = 10000 m².
            d.areaM2 = (float) (cnt * sk.cell * sk.cell);   // celdas marcadas x area de celda
        }

        d.echo1 = Ch1.make(klfPath, src, e2);
        phase = 3;
        // A failed save is only logged; the scene already built is still returned.
        try { save(klfPath, d, ad); }
        catch (Throwable t) { SceneBuilder.log("2D: no se guarda en la cache: " + t); }
        SceneBuilder.lapPub("2D: total", t0);
        progress.on("Listo", 1f);
        return d;
    }

    /**
     * Takes min and max over depthForCol, counting only values strictly between 0.05 and 500,
     * which also skips NaN padding. For [0, 3.2, 12.5, 900] it gives minD 3.2 and maxD 12.5; with
     * no valid value both end up 0.
     */
    private static void depthRange(SceneData d) {
        float mn = Float.MAX_VALUE, mx = 0f;
        double[] col = d.echo.depthForCol;
        if (col != null) {
            for (double v : col) if (v > 0.05 && v < 500) {
                float f = (float) v;
                mn = Math.min(mn, f);
                mx = Math.max(mx, f);
            }
        }
        d.minD = mn == Float.MAX_VALUE ? 0 : mn;
        d.maxD = mx;
    }

    /**
     * Gives every 3D-only layer a zero-length array so readers of SceneData see empty layers
     * rather than null; each chained assignment shares one empty array.
     */
    private static void empty(SceneData d) {
        d.weedX = d.weedY = d.weedD = d.weedH = new float[0];
        d.treeX = d.treeY = d.treeD = d.treeH = d.treeW = d.treeDir = new float[0];
        d.fishX = d.fishY = d.fishD = d.fishAmp = d.fishDir = new float[0];
        d.rockX = d.rockY = d.rockD = d.rockH = d.rockW = d.rockDir = d.rockStr = new float[0];
        d.rockyX = d.rockyY = d.rockyD = d.rockyR = d.rockyHard = new float[0];
        d.tg = LiteScene.emptyTargets();
    }

    // ---- cache en disco (clave: ruta, tamano y fecha del .klf) ----

    private static File root() {
        return SceneBuilder.tmpDir == null ? null : new File(SceneBuilder.tmpDir, "v2d");
    }

    /**
     * Returns null when there is no temp directory, which turns the cache off in both load() and
     * save(). Any change to the .klf's size or modification time yields a new key; old entries are
     * removed only by save()'s purge.
     */
    private static File dir(String klfPath) throws IOException {
        File root = root();
        if (root == null) return null;
        File k = new File(klfPath);
        return new File(root, SceneCache.hash("v2d2|p13|app=" + SceneCache.appStamp
                + "|" + k.getCanonicalPath() + "|" + k.length() + "|" + k.lastModified()));
    }

    /** La escena de la cache o null si no esta o no se puede leer. */
    static SceneData load(String klfPath) {
        try {
            File dir = dir(klfPath);
            if (dir == null) return null;
            File idx = new File(dir, "idx.bin");
            File ampF = new File(dir, "amp.bin");
            // save() renames its directory into place only after writing both files, so a
            // directory with just one of them is treated as a miss.
            if (!idx.isFile() || !ampF.isFile()) return null;
            SceneData d;
            DataInputStream in = new DataInputStream(new BufferedInputStream(
                    new FileInputStream(idx), 65536));
            try {
                if (in.readInt() != MAGIC || in.readInt() != VER) return null;
                int nPing = in.readInt();
                long ampSize = in.readLong();
                // From here every read mirrors a write in save(), in the same order and with the
                // same counts.
                long[] pos = rl(in, nPing);
                int[] len = ri(in, nPing);
                int[] sl = null, segStart = null, segTo = null;
                long[] segBase = null;
                // Flag written as amp.sl != null; segStart holds nPing + 1 values, and the segment
                // count ns is stored explicitly before segBase and segTo.
                if (in.readBoolean()) {
                    sl = ri(in, nPing);
                    segStart = ri(in, nPing + 1);
                    int ns = in.readInt();
                    segBase = rl(in, ns);
                    segTo = ri(in, ns);
                }
                double[] res = rd(in, nPing), off = rd(in, nPing);
                long[] ts = rl(in, nPing);
                double[] depthForCol = rd(in, nPing), echoDepth = rd(in, nPing);
                d = new SceneData();
                d.areaM2 = in.readFloat();
                if (in.readBoolean()) {
                    double olat = in.readDouble(), olon = in.readDouble();
                    double mdl = in.readDouble(), mdlo = in.readDouble();
                    d.world = new World3D(0, 0, olat, olon, mdl, mdlo);
                    d.pingX = rf(in, nPing);
                    d.pingY = rf(in, nPing);
                }
                // Closed before opening amp.bin; setting in to null keeps the finally block from
                // closing it again.
                in.close();
                in = null;
                // Compares the actual file length with the size recorded in idx.bin.
                if (ampF.length() != ampSize) return null;   // amp.bin incompleto
                RandomAccessFile raf = new RandomAccessFile(ampF, "r");
                Amp amp;
                try {
                    amp = new Amp(nPing, pos, len,
                            new Amp.Store(ampF, raf.getChannel(), ampSize),
                            sl, segStart, segBase, segTo);
                } finally { raf.close(); }
                Echo2D e2 = new Echo2D(EchoData.fromAmp(amp, res, off, ts));
                e2.depthForCol = depthForCol;
                e2.echoDepth = echoDepth;
                d.echo = e2;
                d.only2d = true;
                d.lite = true;
                depthRange(d);
                empty(d);
                d.echo1 = Ch1.load(klfPath, e2);
                dir.setLastModified(System.currentTimeMillis());   // para la purga por antiguedad de save()
                return d;
            } finally {
                if (in != null) in.close();
            }
        } catch (Throwable t) {
            SceneBuilder.log("2D: cache ilegible: " + t);
            return null;
        }
    }

    /** Guarda la escena en la cache: amp.bin movido (o copiado si no se puede
     *  mover) e idx.bin, escritos en un directorio .tmp que se renombra al
     *  final. Purga antes los restos .tmp y deja como mucho KEEP entradas. */
    private static synchronized void save(String klfPath, SceneData d, EchoData ad)
            throws IOException {
        // Synchronized so two saves in the same process cannot interleave their purges, temp
        // directories and renames.
        File dir = dir(klfPath);
        if (dir == null) return;
        if (new File(dir, "idx.bin").isFile()) return;   // ya guardada
        Amp amp = ad.amp();
        if (amp == null) return;
        int n = amp.n;
        File root = root();
        root.mkdirs();
        File[] litter = root.listFiles();
        // Removes leftovers from saves that stopped before the final rename; within this process
        // no other save can be mid-write here.
        if (litter != null) for (File f : litter) if (f.getName().contains(".tmp")) del(f);
        // Requires room for the whole echogram plus a 300 MB margin.
        if (root.getUsableSpace() < amp.st.size + (300L << 20)) {
            SceneBuilder.log("2D: poco espacio libre, no se guarda");
            return;
        }
        File[] done = root.listFiles();
        // Sorted newest first by modification time, which load() refreshes on each hit. Deleting
        // from index KEEP - 1 keeps KEEP - 1 entries; with 6 entries and KEEP 4, indices 3, 4 and
        // 5 go and the new entry makes 4.
        if (done != null && done.length >= KEEP) {
            Arrays.sort(done, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            for (int i = KEEP - 1; i < done.length; i++) del(done[i]);
        }
        // The nanoTime suffix keeps the name unique, and ".tmp" in it lets a later save purge it
        // if this one is interrupted.
        File tmp = new File(root, dir.getName() + ".tmp" + System.nanoTime());
        if (!tmp.mkdirs()) throw new IOException("no se pudo crear " + tmp);
        boolean ok = false;
        boolean moved = false;
        try {
            File dst = new File(tmp, "amp.bin");
            // Moves the existing amplitude file only when it is complete (length equals the
            // recorded size); renameTo can fail, for example across file systems, and then the
            // data is copied instead.
            moved = amp.st.file != null && amp.st.file.isFile()
                    && amp.st.file.length() == amp.st.size && amp.st.file.renameTo(dst);
            if (!moved) {   // copia por bloques de 1 MB
                byte[] copyBuf = new byte[1 << 20];
                FileOutputStream out = new FileOutputStream(dst);
                try {
                    // Copies in chunks of at most 1 MB; a 2.5 MB store goes as 1 MB, 1 MB and 0.5
                    // MB.
                    for (long o = 0; o < amp.st.size; ) {
                        int b = (int) Math.min(copyBuf.length, amp.st.size - o);
                        amp.st.read(o, copyBuf, 0, b, null);
                        out.write(copyBuf, 0, b);
                        o += b;
                    }
                } finally { out.close(); }
            }
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    new FileOutputStream(new File(tmp, "idx.bin")), 65536));
            try {
                // Header: magic, version, ping count and amp.bin size, which load() checks against
                // the file length.
                out.writeInt(MAGIC);
                out.writeInt(VER);
                out.writeInt(n);
                out.writeLong(amp.st.size);
                wl(out, amp.pos, n);
                wi(out, amp.len, n);
                out.writeBoolean(amp.sl != null);
                if (amp.sl != null) {
                    wi(out, amp.sl, n);
                    wi(out, amp.segStart, n + 1);
                    out.writeInt(amp.segBase.length);
                    wl(out, amp.segBase, amp.segBase.length);
                    wi(out, amp.segTo, amp.segTo.length);
                }
                wd(out, ad.res, n);
                wd(out, ad.off, n);
                wl(out, ad.ts, n);
                // Padded because these arrays may hold fewer than n values, while load() reads
                // exactly n of each.
                wd(out, pad(d.echo.depthForCol, n), n);   // rellenas con NaN hasta n
                wd(out, pad(d.echo.echoDepth, n), n);
                out.writeFloat(d.areaM2);
                // The track is written only when its length matches n, since load() reads nPing
                // floats per axis.
                boolean hasPing = d.world != null && d.pingX != null && d.pingX.length == n;
                out.writeBoolean(hasPing);
                if (hasPing) {
                    out.writeDouble(d.world.originLat);
                    out.writeDouble(d.world.originLon);
                    out.writeDouble(d.world.mPerDegLat);
                    out.writeDouble(d.world.mPerDegLon);
                    wf(out, d.pingX, n);
                    wf(out, d.pingY, n);
                }
            } finally { out.close(); }
            // An older directory under the same key without idx.bin would block the rename, so it
            // is removed first.
            if (dir.exists()) del(dir);
            if (!tmp.renameTo(dir)) throw new IOException("rename");
            ok = true;
            SceneBuilder.log("2D: guardada en la cache (" + (amp.st.size >> 20) + " MB de ecograma"
                    + (moved ? ", movido" : ", copiado") + ")");
        } finally {
            // On any failure the temp directory is deleted together with whatever was written or
            // moved into it.
            if (!ok) del(tmp);
        }
    }

    /** El array si tiene al menos n valores; si no, una copia de largo n rellena con NaN. */
    private static double[] pad(double[] a, int n) {
        if (a != null && a.length >= n) return a;
        double[] r = new double[n];
        Arrays.fill(r, Double.NaN);
        if (a != null) System.arraycopy(a, 0, r, 0, a.length);
        return r;
    }

    /** Borra un fichero o un directorio con todo su contenido. */
    private static void del(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) del(k);
        f.delete();
    }

    /**
     * Write helpers emit exactly n elements and need a.length >= n.
     */
    private static void wl(DataOutputStream out, long[] a, int n) throws IOException {
        for (int i = 0; i < n; i++) out.writeLong(a[i]);
    }

    private static void wi(DataOutputStream out, int[] a, int n) throws IOException {
        for (int i = 0; i < n; i++) out.writeInt(a[i]);
    }

    private static void wd(DataOutputStream out, double[] a, int n) throws IOException {
        for (int i = 0; i < n; i++) out.writeDouble(a[i]);
    }

    private static void wf(DataOutputStream out, float[] a, int n) throws IOException {
        for (int i = 0; i < n; i++) out.writeFloat(a[i]);
    }

    /**
     * Read helpers allocate n elements and throw EOFException on a short file, which load() turns
     * into a cache miss.
     */
    private static long[] rl(DataInputStream in, int n) throws IOException {
        long[] a = new long[n];
        for (int i = 0; i < n; i++) a[i] = in.readLong();
        return a;
    }

    private static int[] ri(DataInputStream in, int n) throws IOException {
        int[] a = new int[n];
        for (int i = 0; i < n; i++) a[i] = in.readInt();
        return a;
    }

    private static double[] rd(DataInputStream in, int n) throws IOException {
        double[] a = new double[n];
        for (int i = 0; i < n; i++) a[i] = in.readDouble();
        return a;
    }

    private static float[] rf(DataInputStream in, int n) throws IOException {
        float[] a = new float[n];
        for (int i = 0; i < n; i++) a[i] = in.readFloat();
        return a;
    }
}
