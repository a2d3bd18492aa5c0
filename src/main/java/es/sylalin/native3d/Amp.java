/*
 * Holds variable-length byte rows whose data lives in a temporary file, which Writer appends to
 * and then memory-maps as a Store. Row i starts at file position pos[i] and is len[i] bytes long.
 * When sl is set, only the first sl[i] bytes are contiguous and the rest is described by runs that
 * either point back into the file or stand for zeros. get, row and Reader reassemble rows from
 * these tables, while stride and drop build new Amp views over the same Store without copying file
 * data.
 */
package es.sylalin.native3d;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashMap;

public final class Amp {
    public final int n;
    final long[] pos;
    final int[] len;
    final Store st;
    /**
     * Optional sparse layout: row i's runs are entries segStart[i] up to segStart[i + 1]. Run k
     * covers row offsets up to segTo[k] and reads file position segBase[k] plus the row offset, or
     * zeros when segBase[k] is negative.
     */
    final int[] sl;
    final int[] segStart, segTo;
    final long[] segBase;
    static final String PREFIX = "ampklf";
    /**
     * HALF equals 1 << SH, so shifting a file position right by SH gives the Store segment index,
     * and masking it with HALF - 1 gives the offset inside that segment.
     */
    static final int SH = 29;
    static final long SPAN = 1L << 30;
    static final long HALF = 1L << 29;

    Amp(int n, long[] pos, int[] len, Store st) {
        this(n, pos, len, st, null, null, null, null);
    }

    Amp(int n, long[] pos, int[] len, Store st, int[] sl, int[] segStart, long[] segBase, int[] segTo) {
        this.n = n;
        this.pos = pos;
        this.len = len;
        this.st = st;
        this.sl = sl;
        this.segStart = segStart;
        this.segBase = segBase;
        this.segTo = segTo;
    }

    public int len(int i) {
        return len[i];
    }

    /**
     * Offsets before sl[i] come straight from the contiguous prefix. Later offsets use the first
     * run whose segTo exceeds them, and offsets past every run read as zero.
     */
    public byte get(int i, int offset) {
        if (sl == null || offset < sl[i])
            return st.get(pos[i] + offset);
        for (int k = segStart[i], e = segStart[i + 1]; k < e; k++) {
            if (offset < segTo[k]) {
                long base = segBase[k];
                return base < 0 ? 0 : st.get(base + offset);
            }
        }
        return 0;
    }

    public void row(int i, byte[] dst) {
        read(i, dst, null);
    }

    private void read(int i, byte[] dst, ByteBuffer[] d) {
        if (sl == null) {
            st.read(pos[i], dst, 0, len[i], d);
            return;
        }
        // base tracks how much of dst is already filled; each run continues from there up to its
        // segTo, so runs are consumed in order.
        int base = sl[i];
        st.read(pos[i], dst, 0, base, d);
        for (int k = segStart[i], e = segStart[i + 1]; k < e; k++) {
            int to = segTo[k];
            long b2 = segBase[k];
            if (b2 < 0)
                Arrays.fill(dst, base, to, (byte) 0);
            else
                st.read(b2 + base, dst, base, to - base, d);
            base = to;
        }
        if (base < len[i]) Arrays.fill(dst, base, len[i], (byte) 0);   // tail past the last segment
    }

    public Reader reader() {
        return new Reader();
    }

    /**
     * Keeps rows 0, step, 2 * step and so on, m of them, so (m - 1) * step must be below n; step 2
     * with m 3 keeps rows 0, 2 and 4. nss is rebuilt as a running total of each kept row's run
     * count.
     */
    public Amp stride(int step, int m) {
        long[] np = new long[m];
        int[] nl = new int[m];
        for (int i = 0; i < m; i++) {
            np[i] = pos[i * step];
            nl[i] = len[i * step];
        }
        if (sl == null)
            return new Amp(m, np, nl, st);
        int[] nsl = new int[m];
        int[] nss = new int[m + 1];
        for (int i = 0; i < m; i++) {
            nsl[i] = sl[i * step];
            nss[i + 1] = nss[i] + (segStart[i * step + 1] - segStart[i * step]);
        }
        int t = nss[m];
        long[] nb = new long[t];
        int[] nt = new int[t];
        for (int i = 0; i < m; i++) {
            int s0 = segStart[i * step], n = nss[i + 1] - nss[i];
            System.arraycopy(segBase, s0, nb, nss[i], n);
            System.arraycopy(segTo, s0, nt, nss[i], n);
        }
        return new Amp(m, np, nl, st, nsl, nss, nb, nt);
    }

    /**
     * Keeps, in order, each row whose del entry is zero; del needs at least n entries. The kept
     * rows' run tables are compacted as in stride, and the Store is shared.
     */
    public Amp drop(byte[] del) {
        int m = 0;
        for (int i = 0; i < n; i++)
            if (del[i] == 0)
                m++;
        int[] keep = new int[m];
        int j = 0;
        for (int i = 0; i < n; i++)
            if (del[i] == 0)
                keep[j++] = i;
        long[] np = new long[m];
        int[] nl = new int[m];
        for (int i = 0; i < m; i++) {
            np[i] = pos[keep[i]];
            nl[i] = len[keep[i]];
        }
        if (sl == null)
            return new Amp(m, np, nl, st);
        int[] nsl = new int[m];
        int[] nss = new int[m + 1];
        for (int i = 0; i < m; i++) {
            nsl[i] = sl[keep[i]];
            nss[i + 1] = nss[i] + (segStart[keep[i] + 1] - segStart[keep[i]]);
        }
        int t = nss[m];
        long[] nb = new long[t];
        int[] nt = new int[t];
        for (int i = 0; i < m; i++) {
            int s0 = segStart[keep[i]], n = nss[i + 1] - nss[i];
            System.arraycopy(segBase, s0, nb, nss[i], n);
            System.arraycopy(segTo, s0, nt, nss[i], n);
        }
        return new Amp(m, np, nl, st, nsl, nss, nb, nt);
    }

    /**
     * get returns one array for every row of the same length, so a caller must copy it before the
     * next get to keep it. dup caches this reader's own buffer duplicates per segment, so its
     * position changes leave other readers untouched.
     */
    public final class Reader {
        private final ByteBuffer[] dup = new ByteBuffer[st.seg.length];
        private byte[] last = new byte[0];
        private final HashMap<Integer, byte[]> bySize = new HashMap<>();

        public byte[] get(int echoIdx) {
            int L = len[echoIdx];
            byte[] dst = last;
            if (dst.length != L) {
                dst = bySize.get(L);
                if (dst == null) {
                    // Bounds the cache by discarding every entry once it exceeds 256 lengths; last
                    // keeps its array.
                    if (bySize.size() > 256)
                        bySize.clear();
                    dst = new byte[L];
                    bySize.put(L, dst);
                }
                last = dst;
            }
            read(echoIdx, dst, dup);
            return dst;
        }
    }

    /**
     * Deletes leftover files matching the Writer's temp-file naming or the echo*.amp pattern; a
     * null directory or a failed listing does nothing.
     */
    static void deleteStale(java.io.File tmpDir) {
        if (tmpDir == null)
            return;
        File[] files = tmpDir.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            String n = f.getName();
            if ((n.startsWith(PREFIX) && n.endsWith(".bin"))
                    || (n.startsWith("echo") && n.endsWith(".amp")))
                f.delete();
        }
    }

    static final class Store {
        final ByteBuffer[] seg;
        final java.io.File file;
        final long size;

        Store(java.io.File f, FileChannel ch, long size) throws IOException {
            this.file = f;
            this.size = size;
            // One segment per started HALF bytes, with at least one: a size of 3 * HALF gives
            // mappings of 2 * HALF, 2 * HALF and HALF bytes starting at 0, HALF and 2 * HALF.
            int n = (int) Math.max(1L, (size + HALF - 1) >>> SH);
            this.seg = new ByteBuffer[n];
            // Segments start every HALF bytes but map up to SPAN bytes, so they overlap.
            for (int i = 0; i < n; i++) {
                long off = (long) i * HALF;
                seg[i] = ch.map(FileChannel.MapMode.READ_ONLY, off, Math.max(0, Math.min(SPAN, size - off)));
            }
        }

        byte get(long p) {
            return seg[(int) (p >>> SH)].get((int) (p & (HALF - 1)));
        }

        /**
         * Each segment maps up to SPAN bytes from a start offset below HALF, so a read of at most
         * HALF bytes fits in one mapping even across a HALF boundary. Without dup, each call makes
         * a fresh duplicate.
         */
        void read(long p, byte[] dst, int dstOff, int len, ByteBuffer[] dup) {
            if (len <= 0)
                return;
            int i = (int) (p >>> SH);
            ByteBuffer bb = dup != null ? dup[i] : null;
            if (bb == null) {
                bb = seg[i].duplicate();
                if (dup != null) {
                    dup[i] = bb;
                }
            }
            bb.position((int) (p & (HALF - 1)));
            bb.get(dst, dstOff, len);
        }
    }

    /**
     * Writes through a 256 KiB buffered stream on the file's channel; pos counts bytes passed to
     * add, so it equals the file size once flushed.
     */
    static final class Writer {
        private final RandomAccessFile raf;
        private final FileChannel ch;
        private final BufferedOutputStream out;
        long pos;
        final java.io.File file;

        Writer(java.io.File tmpDir) throws IOException {
            if (tmpDir == null) {
                tmpDir = new java.io.File(System.getProperty("java.io.tmpdir"));
            }
            tmpDir.mkdirs();
            this.file = java.io.File.createTempFile(PREFIX, ".bin", tmpDir);
            this.file.deleteOnExit();
            raf = new RandomAccessFile(file, "rw");
            ch = raf.getChannel();
            out = new BufferedOutputStream(Channels.newOutputStream(ch), 1 << 18);
        }

        /**
         * Returns the file position where these bytes start; a zero length writes nothing and
         * returns the current position.
         */
        long add(byte[] b, int off, int len) throws IOException {
            long p = pos;
            if (len > 0)
                out.write(b, off, len);
            pos += len;
            return p;
        }

        /**
         * Flushing first makes the mapping cover every byte added so far; the Writer stays open
         * for further adds.
         */
        Store map() throws IOException {
            out.flush();
            return new Store(file, ch, pos);
        }

        /**
         * A mapping stays valid after its channel closes, so the returned Store remains readable.
         * The file is deleted unless SceneCache.enabled is set and SceneBuilder.tmpDir is
         * non-null.
         */
        Store mapFinal() throws IOException {
            Store s = map();
            out.close();
            ch.close();
            raf.close();
            if (!SceneCache.enabled || SceneBuilder.tmpDir == null)
                file.delete();
            return s;
        }

        /**
         * Ignores close failures so that the partial file is still deleted.
         */
        void abort() {
            try {
                out.close();
            } catch (IOException ignored) {
            }
            try {
                raf.close();
            } catch (IOException ignored) {
            }
            file.delete();
        }
    }
}
