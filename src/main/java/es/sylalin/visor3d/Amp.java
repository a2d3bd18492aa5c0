package es.sylalin.visor3d;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Amplitude matrix of u8 samples, one row per ping, backed by a memory-mapped temp file
 * ({@link Writer} spills it, {@link Store} maps it). Rows are either plain (a contiguous run
 * of {@code len[i]} bytes at {@code pos[i]}) or packed: a plain prefix of {@code sl[i]} bytes
 * followed by segments that are either zero-filled or read from the store.
 */
public final class Amp {

    /** Number of rows (pings). */
    public final int n;

    /** Per-row start offset into {@link #st}. */
    final long[] pos;
    final int[] len;
    /** Mapped file backing. */
    final Store st;
    /** Packed-row layout: per-row plain prefix length and segment table
     *  (segStart[i]..segStart[i+1] index segBase/segTo; segBase -1 = zeros).
     *  All null in the plain layout. */
    final int[] sl;
    final int[] segStart;
    final long[] segBase;
    final int[] segTo;

    Amp(int n, long[] pos, int[] len, Store st) {
        this(n, pos, len, st, null, null, null, null);
    }

    Amp(int n, long[] pos, int[] len, Store st, int[] sl, int[] segStart,
              long[] segBase, int[] segTo) {
        this.n = n; this.pos = pos; this.len = len; this.st = st;
        this.sl = sl; this.segStart = segStart; this.segBase = segBase; this.segTo = segTo;
    }

    /** Sample count of row {@code i}. */
    public int len(int i) { return len[i]; }

    public byte get(int i, int k) {
        if (sl != null && k >= sl[i]) {                 // past the plain prefix: segment lookup
            // Segments are ordered by end: the first with k < segTo[s] holds sample k. Past the
            // last segment the sample reads as 0.
            for (int s = segStart[i]; s < segStart[i + 1]; s++)
                if (k < segTo[s])
                    return segBase[s] < 0 ? 0 : st.get(segBase[s] + k);
            return 0;
        }
        return st.get(pos[i] + k);
    }

    /** Copies one ping's full profile into {@code buf}. */
    public void row(int i, byte[] buf) {
        read(i, buf, null);
    }

    private void read(int i, byte[] buf, ByteBuffer[] dup) {
        if (sl == null) {
            st.read(pos[i], buf, 0, len[i], dup);
            return;
        }
        // p walks the row: each segment fills buf[p, segTo[s]), then p moves to its end.
        int p = sl[i];                                  // packed row: plain prefix, then
        st.read(pos[i], buf, 0, p, dup);                // segments (seg base -1 = zeros)
        for (int s = segStart[i]; s < segStart[i + 1]; s++) {
            int e = segTo[s];
            if (segBase[s] < 0) Arrays.fill(buf, p, e, (byte) 0);
            else st.read(segBase[s] + p, buf, p, e - p, dup);
            p = e;
        }
        if (p < len[i]) Arrays.fill(buf, p, len[i], (byte) 0);    // tail past the last segment
    }

    /**
     * Row reader keeping one duplicated {@link ByteBuffer} per storage segment and reusing
     * row buffers by size. Must be used by one thread only; the returned array is reused.
     */
    public Reader reader() { return new Reader(); }

    /** Every {@code step}-th row, {@code count} rows in all. */
    public Amp stride(int step, int count) {
        long[] rowPos = new long[count];
        int[] rowLen = new int[count];
        for (int r = 0; r < count; r++) {
            // Needs (count - 1) * step < n. For example, step 3 and count 4 take rows 0, 3, 6, 9.
            int src = r * step;
            rowPos[r] = pos[src];
            rowLen[r] = len[src];
        }
        if (sl == null) return new Amp(count, rowPos, rowLen, st);
        int[] rowSl = new int[count];
        int[] rowSegStart = new int[count + 1];
        for (int r = 0; r < count; r++) {
            int src = r * step;
            rowSl[r] = sl[src];
            // Prefix sums of the kept rows' segment counts, so row r's segments sit at
            // rowSegStart[r]..rowSegStart[r+1].
            rowSegStart[r + 1] = rowSegStart[r] + segStart[src + 1] - segStart[src];
        }
        int total = rowSegStart[count];
        long[] rowSegBase = new long[total];
        int[] rowSegTo = new int[total];
        for (int r = 0; r < count; r++) {
            int from = segStart[r * step];
            int cnt = rowSegStart[r + 1] - rowSegStart[r];
            System.arraycopy(segBase, from, rowSegBase, rowSegStart[r], cnt);
            System.arraycopy(segTo, from, rowSegTo, rowSegStart[r], cnt);
        }
        return new Amp(count, rowPos, rowLen, st, rowSl, rowSegStart, rowSegBase, rowSegTo);
    }

    /** The rows whose {@code mask} entry is 0. */
    public Amp drop(byte[] mask) {
        // Two passes: the first counts the rows to keep (mask 0) and the second lists their
        // indices. mask must have at least n entries.
        int count = 0;
        for (int i = 0; i < n; i++)
            if (mask[i] == 0) count++;
        int[] keep = new int[count];
        int k = 0;
        for (int i = 0; i < n; i++)
            if (mask[i] == 0) keep[k++] = i;
        long[] rowPos = new long[count];
        int[] rowLen = new int[count];
        for (int r = 0; r < count; r++) {
            int src = keep[r];
            rowPos[r] = pos[src];
            rowLen[r] = len[src];
        }
        if (sl == null) return new Amp(count, rowPos, rowLen, st);
        int[] rowSl = new int[count];
        int[] rowSegStart = new int[count + 1];
        for (int r = 0; r < count; r++) {
            int src = keep[r];
            rowSl[r] = sl[src];
            rowSegStart[r + 1] = rowSegStart[r] + segStart[src + 1] - segStart[src];
        }
        int total = rowSegStart[count];
        long[] rowSegBase = new long[total];
        int[] rowSegTo = new int[total];
        for (int r = 0; r < count; r++) {
            int from = segStart[keep[r]];
            int cnt = rowSegStart[r + 1] - rowSegStart[r];
            System.arraycopy(segBase, from, rowSegBase, rowSegStart[r], cnt);
            System.arraycopy(segTo, from, rowSegTo, rowSegStart[r], cnt);
        }
        return new Amp(count, rowPos, rowLen, st, rowSl, rowSegStart, rowSegBase, rowSegTo);
    }

    public final class Reader {
        private final ByteBuffer[] dup = new ByteBuffer[st.seg.length];
        private byte[] last = new byte[0];
        // Row buffers pooled by size, bounded.
        private final HashMap<Integer, byte[]> bySize = new HashMap<>();

        public byte[] get(int i) {
            int l = len[i];
            byte[] buf = last;
            // Consecutive rows of equal length reuse the same array without a map lookup.
            if (buf.length != l) {
                buf = bySize.get(l);
                if (buf == null) {
                    // Checked before the put, so the pool holds at most 257 arrays. last keeps the
                    // current buffer alive across a clear.
                    if (bySize.size() > 256) bySize.clear();     // sizes can be near-unique; bound it
                    bySize.put(l, buf = new byte[l]);
                }
                last = buf;
            }
            read(i, buf, dup);
            return buf;
        }
    }

    /**
     * Mapped backing: a section starts every {@link #HALF} bytes and maps up to
     * {@link #SPAN} bytes, so a read shorter than {@link #HALF} fits in the section of its start.
     */
    static final class Store {
        final java.io.File file;
        final long size;
        final ByteBuffer[] seg;

        Store(java.io.File f, FileChannel ch, long size) throws IOException {
            this.file = f;
            this.size = size;
            // Always at least one section, even for an empty file, so seg and each Reader's dup
            // array are never empty. For example, a 1.2 GiB file gets 3 sections starting at 0,
            // 512 MiB and 1 GiB.
            int s = (int) Math.max(1L, (size + HALF - 1) / HALF);
            seg = new ByteBuffer[s];
            for (int i = 0; i < s; i++) {
                long base = i * HALF;
                // Sections overlap: each maps up to SPAN from its start, and the last is cut to
                // the file end. The max(0) keeps the length non-negative when size is 0.
                long sz = Math.max(0L, Math.min(SPAN, size - base));
                seg[i] = ch.map(FileChannel.MapMode.READ_ONLY, base, sz);
            }
        }

        byte get(long off) {
            return seg[(int) (off >>> SH)].get((int) (off & (HALF - 1)));
        }

        /** {@code dup}, if given, caches one duplicated buffer per section; otherwise a
         *  fresh duplicate is made for this read. */
        void read(long off, byte[] buf, int bufOff, int len, ByteBuffer[] dup) {
            if (len <= 0) return;
            int s = (int) (off >>> SH);
            ByteBuffer b = dup != null ? dup[s] : null;
            if (b == null) {
                b = seg[s].duplicate();
                if (dup != null) dup[s] = b;
            }
            // The masked position is below HALF and so fits in an int. Setting it on every call
            // means a cached duplicate carries no state between reads.
            b.position((int) (off & (HALF - 1)));
            b.get(buf, bufOff, len);
        }
    }

    static final long HALF = 1L << 29;
    /**
     * Must equal log2(HALF). get and read split an offset into a section index (off >>> SH) and a
     * position within it (off & (HALF - 1)).
     */
    static final int SH = 29;
    static final long SPAN = 1L << 30;
    static final String PREFIX = "ampklf";

    /** Spills raw bytes to a temp file in stream order, tracking the running offset. */
    static final class Writer {
        private final RandomAccessFile raf;
        private final FileChannel ch;
        private final BufferedOutputStream out;
        final File file;
        long pos;                                       // == bytes written so far

        Writer(File tmpDir) throws IOException {
            File dir = tmpDir != null ? tmpDir : new File(System.getProperty("java.io.tmpdir"));
            dir.mkdirs();
            file = File.createTempFile(PREFIX, ".bin", dir);
            file.deleteOnExit();
            raf = new RandomAccessFile(file, "rw");
            ch = raf.getChannel();
            out = new BufferedOutputStream(Channels.newOutputStream(ch), 1 << 18);
        }

        /** Append len bytes from b[off..off+len); returns their start offset. */
        @SuppressWarnings("resource")
        long add(byte[] b, int off, int len) throws IOException {
            long start = pos;
            if (len > 0) out.write(b, off, len);
            // Returned offsets are store offsets, so they stay valid once map() builds the Store.
            pos += len;
            return start;
        }

        Store map() throws IOException {
            // pos counts bytes still in the buffer, so without the flush the mapped length would
            // run past what the file holds.
            out.flush();                                // data visible to the mapping below
            return new Store(file, ch, pos);
        }

        /** As {@link #map()}, then close the file. The temp file is kept when
         *  {@link SceneCache#enabled} and {@code SceneBuilder.tmpDir} is set, else deleted. */
        Store mapFinal() throws IOException {
            Store s = map();
            // Mappings stay valid after the channel and file are closed.
            out.close(); ch.close(); raf.close();
            if (!SceneCache.enabled || SceneBuilder.tmpDir == null) file.delete();
            return s;
        }

        void abort() {
            try { out.close(); } catch (IOException ignore) {}
            try { raf.close(); } catch (IOException ignore) {}
            file.delete();
        }
    }

    /**
     * Delete leftover {@code ampklf*.bin} and {@code echo*.amp} files in {@code dir}.
     */
    static void deleteStale(java.io.File dir) {
        if (dir == null) return;
        java.io.File[] ls = dir.listFiles();
        if (ls == null) return;
        for (java.io.File f : ls) {
            String n = f.getName();
            // Same prefix and suffix as createTempFile in Writer, so spill files left by an
            // earlier run are removed.
            if ((n.startsWith(PREFIX) && n.endsWith(".bin"))
                    || (n.startsWith("echo") && n.endsWith(".amp"))) f.delete();
        }
    }

}
