/*
 * Keeps channel 1 (Mirror) amplitudes and their column index on disk so that load() can rebuild
 * the channel's Echo2D for the same .klf. make() builds channel 1 from channel 0's source data and
 * saves it, and load() reads it back, rejecting any entry that does not match channel 0's column
 * count or the recorded data size. Both borrow channel 0's depth mapping. Each entry is a
 * directory under tmpDir/ch1 named by a hash of the file's path, size and date, holding amp1.bin
 * and idx.bin. It is written into a temporary directory, renamed into place, and then the cache is
 * pruned to the KEEP most recently modified entries.
 */
package es.sylalin.visor3d;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Comparator;

/** Caché en disco del índice de amplitudes del canal 1 (Mirror), invalidada sola al
 *  cambiar la ruta, el tamaño o la fecha del .klf. */
final class Ch1 {
    private Ch1() {}

    private static final int MAGIC = 0x43483131;    // "CH11"
    private static final int VER = 1;
    /**
     * Number of entry directories kept by pruning; load() refreshes an entry's date, so recent use
     * keeps it.
     */
    private static final int KEEP = 8;

    /** Construye el canal 1 desde la fuente ya leída, con la malla de profundidad del
     *  canal 0, y lo guarda en la caché; null si no hay canal 1 o falla. */
    static Echo2D make(String klf, KlfLoader.Src canal0, Echo2D e0) {
        // Any missing input yields null rather than an exception.
        if (canal0 == null || canal0.amp1 == null || e0 == null) return null;
        try {
            EchoData d1 = EchoData.fromAmp(canal0.amp1, canal0.resD1, canal0.offD1,
                canal0.echoTs);
            Echo2D e1 = new Echo2D(d1);
            // Channel 1 takes channel 0's depth fields as they are and computes none of its own.
            e1.depthForCol = e0.depthForCol;            // misma malla de profundidad
            e1.echoDepth = e0.echoDepth;
            // If saving fails, the error is only logged; the built channel is still returned.
            try { save(klf, canal0); }                  // un fallo al guardar no impide devolverlo
            catch (Throwable t) { SceneBuilder.log("canal 1: no se guarda en la cache: " + t); }
            SceneBuilder.log("canal 1 (Mirror): " + d1.n + " columnas");
            return e1;
        } catch (Throwable t) {
            SceneBuilder.log("canal 1: " + t);
            return null;
        }
    }

    /** Canal 1 desde la caché; null si no hay, está dañada o no casa con las columnas de e0. */
    static Echo2D load(String klf, Echo2D e0) {
        if (e0 == null) return null;
        try {
            File d = dir(klf);
            if (d == null) return null;
            File ix = new File(d, "idx.bin"), amp = new File(d, "amp1.bin");
            // Both files must exist, so a partly written entry reads as a miss.
            if (!ix.isFile() || !amp.isFile()) return null;
            DataInputStream in = new DataInputStream(new BufferedInputStream(
                new FileInputStream(ix), 65536));
            try {
                // The reads below must follow the exact field order written in save().
                if (in.readInt() != MAGIC || in.readInt() != VER) return null;
                int n = in.readInt();
                long tot = in.readLong();
                long[] pos = readLongs(in, n);
                int[] len = readInts(in, n);
                boolean hasSl = in.readBoolean();
                int[] sl = null, segStart = null, segTo = null;
                long[] segBase = null;
                if (hasSl) {
                    sl = readInts(in, n);
                    segStart = readInts(in, n + 1);
                    int segs = in.readInt();
                    segBase = readLongs(in, segs);
                    segTo = readInts(in, segs);
                }
                double[] resD1 = readDoubles(in, n), offD1 = readDoubles(in, n);
                long[] ts1 = readLongs(in, n);
                // This check runs after the whole index is read: the column count must equal
                // channel 0's, and amp1.bin must hold exactly tot bytes.
                if (n != e0.columns() || amp.length() != tot) {
                    SceneBuilder.log("canal 1: la cache no casa con el canal 0");
                    return null;
                }
                Amp a;
                RandomAccessFile raf = new RandomAccessFile(amp, "r");
                // The RandomAccessFile is closed once the Amp is built; the Store also receives
                // the amp File itself.
                try {
                    Amp.Store st = new Amp.Store(amp, raf.getChannel(), tot);
                    a = new Amp(n, pos, len, st, sl, segStart, segBase, segTo);
                } finally { raf.close(); }
                Echo2D e1 = new Echo2D(EchoData.fromAmp(a, resD1, offD1, ts1));
                e1.depthForCol = e0.depthForCol;
                e1.echoDepth = e0.echoDepth;
                // Updating the directory's date marks it as used, so pruning ranks it as recent.
                d.setLastModified(System.currentTimeMillis());          // marca de uso para la poda
                SceneBuilder.log("canal 1 (Mirror) de la cache: " + n + " columnas");
                return e1;
            } finally { in.close(); }
        } catch (Throwable t) {
            SceneBuilder.log("canal 1: cache ilegible: " + t);
            return null;
        }
    }

    private static File root() {
        // When tmpDir is unset, dir() returns null and both load() and save() skip the cache.
        return SceneBuilder.tmpDir == null ? null : new File(SceneBuilder.tmpDir, "ch1");
    }

    /** Directorio de caché del .klf: hash de su ruta canónica, tamaño y fecha. */
    private static File dir(String klf) throws java.io.IOException {
        File r = root();
        if (r == null) return null;
        File k = new File(klf);
        // Any change to the canonical path, length or modification time gives a different
        // directory; the old one is left for pruning.
        return new File(r, SceneCache.hash("ch1v1|p13|"
            + k.getCanonicalPath() + "|" + k.length() + "|" + k.lastModified()));
    }

    private static synchronized void save(String klf, KlfLoader.Src s) throws java.io.IOException {
        File d = dir(klf);
        // A present idx.bin means the entry was already committed, so nothing is rewritten.
        if (d == null || new File(d, "idx.bin").isFile()) return;
        Amp a = s.amp1;
        int n = a.n;
        File root = root();
        root.mkdirs();
        File[] old = root.listFiles();          // temporales huérfanos de caídas previas
        // Every name containing ".tmp" is removed. Since save() is synchronized, no save from this
        // class in this process is writing one at this point.
        if (old != null) for (File t : old) if (t.getName().contains(".tmp")) del(t);
        // The amplitude size plus 300 MB must be free; for example, 1 GB of amplitudes needs about
        // 1.3 GB.
        if (root.getUsableSpace() < a.st.size + (300L << 20)) {
            SceneBuilder.log("canal 1: poco espacio libre, no se guarda");
            return;
        }
        // The nanoTime suffix keeps temporary names distinct, and ".tmp" marks them for the
        // cleanup above.
        File tmp = new File(root, d.getName() + ".tmp" + System.nanoTime());
        if (!tmp.mkdirs()) throw new java.io.IOException("no se pudo crear " + tmp);
        try {
            File amp = new File(tmp, "amp1.bin");
            // si las amplitudes ya están en un fichero completo, se adopta moviéndolo
            boolean adopted = a.st.file != null && a.st.file.isFile() && a.st.file.length() == a.st.size
                && a.st.file.renameTo(amp);
            if (!adopted) {                      // si no, copia 1 MB a 1 MB
                FileOutputStream o = new FileOutputStream(amp);
                try {
                    byte[] b = new byte[1 << 20];
                    // The copy runs in 1 MB chunks; for example, 2.5 MB is copied as 1 MB, 1 MB
                    // and 0.5 MB.
                    for (long p = 0; p < a.st.size;) {
                        int want = (int)Math.min(b.length, a.st.size - p);
                        a.st.read(p, b, 0, want, null);
                        o.write(b, 0, want);
                        p += want;
                    }
                } finally { o.close(); }
            }
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                new FileOutputStream(new File(tmp, "idx.bin")), 65536));
            try {
                // The layout is: MAGIC, VER, n, amp byte size, pos[n], len[n], a flag, then
                // optionally sl[n], segStart[n+1], the segment count, segBase and segTo, and
                // finally resD1[n], offD1[n] and timestamps[n].
                out.writeInt(MAGIC);
                out.writeInt(VER);
                out.writeInt(n);
                out.writeLong(a.st.size);
                writeLongs(out, a.pos, n);
                writeInts(out, a.len, n);
                out.writeBoolean(a.sl != null);
                if (a.sl != null) {
                    writeInts(out, a.sl, n);
                    writeInts(out, a.segStart, n + 1);
                    out.writeInt(a.segBase.length);
                    writeLongs(out, a.segBase, a.segBase.length);
                    writeInts(out, a.segTo, a.segTo.length);
                }
                writeDoubles(out, s.resD1, n);
                writeDoubles(out, s.offD1, n);
                writeLongs(out, s.echoTs, n);
            } finally { out.close(); }
            // Renaming the whole directory is the commit; any older directory under the same name
            // is removed first so the rename can succeed.
            if (d.exists()) del(d);
            if (!tmp.renameTo(d)) throw new java.io.IOException("rename");
        } catch (Throwable t) {
            // The temporary directory is removed and the error is rethrown to make(), which logs
            // it.
            del(tmp);
            throw t;
        }
        // poda: se quedan las KEEP entradas más recientes (por fecha de modificación)
        File[] kids = root.listFiles();
        if (kids != null && kids.length > KEEP) {
            Arrays.sort(kids, new Comparator<File>() {
                public int compare(File a, File b) {
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            for (int i = KEEP; i < kids.length; i++) if (!kids[i].equals(d)) del(kids[i]);
        }
    }

    private static void del(File f) {
        // This deletes recursively; for a plain file, listFiles returns null and only the file
        // itself is deleted.
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) del(k);
        f.delete();
    }

    /**
     * Only the first n elements are written; the read helpers below expect the same counts.
     */
    private static void writeLongs(DataOutputStream o, long[] v, int n) throws java.io.IOException {
        for (int i = 0; i < n; i++) o.writeLong(v[i]);
    }
    private static void writeInts(DataOutputStream o, int[] v, int n) throws java.io.IOException {
        for (int i = 0; i < n; i++) o.writeInt(v[i]);
    }
    private static void writeDoubles(DataOutputStream o, double[] v, int n) throws java.io.IOException {
        for (int i = 0; i < n; i++) o.writeDouble(v[i]);
    }
    private static long[] readLongs(DataInputStream in, int n) throws java.io.IOException {
        long[] v = new long[n];
        for (int i = 0; i < n; i++) v[i] = in.readLong();
        return v;
    }
    private static int[] readInts(DataInputStream in, int n) throws java.io.IOException {
        int[] v = new int[n];
        for (int i = 0; i < n; i++) v[i] = in.readInt();
        return v;
    }
    private static double[] readDoubles(DataInputStream in, int n) throws java.io.IOException {
        double[] v = new double[n];
        for (int i = 0; i < n; i++) v[i] = in.readDouble();
        return v;
    }
}
