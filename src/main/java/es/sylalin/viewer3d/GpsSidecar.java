package es.sylalin.viewer3d;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Extracts the GPS track embedded in a raw recording and saves it as a sidecar
 * file ({@code <recording>.gps}).
 *
 * <p>Three kinds of frames are recognised in the byte stream:</p>
 * <ul>
 *   <li>{@code BB 55 ...} frames, whose length comes from the byte at offset 5;</li>
 *   <li>{@code CC 55 ...} frames, whose length comes from the 16-bit little-endian
 *       value at offset 2;</li>
 *   <li>NMEA sentences starting with {@code $}: GGA gives the position, DBT the depth.</li>
 * </ul>
 *
 * <p>Binary frames are accepted only when their two trailing checksum bytes match,
 * NMEA sentences only when their hex checksum matches. A position is written once a
 * depth arrives after it (or when a new position or the end of the stream is reached);
 * each sidecar line is {@code lat,lon,0,depth}. The sidecar is written only when no
 * non-empty {@code <recording>.gps} already exists. A parse failure simply yields no
 * sidecar.</p>
 */
public final class GpsSidecar {

    private GpsSidecar() {}

    /**
     * Returns -1 when a non-empty sidecar exists, 0 when nothing was written or anything failed,
     * and otherwise the number of lines written.
     */
    public static int write(File klf) {
        File gps = new File(klf.getPath() + ".gps");
        // Output goes to a temporary file that is renamed only once complete, so a partial track
        // never appears under the .gps name.
        File tmp = new File(klf.getPath() + ".gps.tmp");
        if (gps.exists() && gps.length() > 0) return -1; // never overwrite
        FrameParser p = new FrameParser();
        try {
            p.out = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(tmp), StandardCharsets.US_ASCII), 65536);
            InputStream in = new BufferedInputStream(
                    new FileInputStream(klf), 1 << 20);
            try {
                byte[] b = new byte[1 << 20];
                int n;
                while ((n = in.read(b)) > 0) {
                    p.feed(b, n);
                }
            } finally {
                in.close();
            }
            // This must run before close so the last position is written even without a following
            // depth.
            p.flushPending();
            p.out.close();
            if (p.lines == 0) {
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();
                return 0;
            }
            if (!tmp.renameTo(gps)) {
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();
                return 0;
            }
            return p.lines;
        } catch (Exception e) {
            Log.w("Xfer", "gps: " + e);
            try {
                // out is null when opening the temporary file failed.
                if (p.out != null) p.out.close();
            } catch (Exception ignored) {}
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
            return 0;
        }
    }

    /** Incremental byte-stream frame parser; callbacks run synchronously. */
    private static final class FrameParser {
        static final int S_SYNC = 0, S_KP1_SYNC = 1, S_KP1_HEADER = 2,
                S_KP1_ENDING = 3, S_KP2_SYNC = 4, S_KP2_HEADER = 5,
                S_KP2_ENDING = 6, S_NMEA_PAYLOAD = 7, S_NMEA_ENDING = 8;
        static final int ID_DIST = 0x00000002;

        final byte[] frame = new byte[1024];
        int frameLen = 0, completeLen = 0, state = S_SYNC;
        Writer out;
        int lines = 0;

        double pLat, pLon, lastDepth = 0;
        boolean pending = false;

        void feed(byte[] b, int n) {
            for (int i = 0; i < n; i++) {
                int c = b[i] & 0xFF;
                switch (state) {
                    case S_SYNC: sync(c); break;
                    case S_KP1_SYNC:
                        if (c == 0x55) state = S_KP1_HEADER; else { resync(c); if (state != S_SYNC) app(c); continue; }
                        break;
                    case S_KP1_HEADER:
                        // Byte 5 has not been stored yet when this runs, so c is the length byte.
                        // The frame ends 8 + c bytes long, including two trailing checksum bytes;
                        // c = 10 gives an 18-byte frame.
                        if (frameLen == 5) { completeLen = 7 + c; state = S_KP1_ENDING; }
                        break;
                    case S_KP1_ENDING:
                        if (frameLen == completeLen) {
                            app(c); decodeKp1(); state = S_SYNC; continue;
                        }
                        break;
                    case S_KP2_SYNC:
                        if (c == 0x55) state = S_KP2_HEADER; else { resync(c); if (state != S_SYNC) app(c); continue; }
                        break;
                    case S_KP2_HEADER:
                        if (frameLen == 4) {
                            int lenWord16b = (frame[2] & 0xFF) | ((frame[3] & 0xFF) << 8);
                            // The 16-bit value is the whole frame length, because the last byte is
                            // stored when frameLen reaches length - 1. For example, 0x0020 gives a
                            // 32-byte frame. Values of 1024 or more cannot fit the buffer and
                            // restart the hunt.
                            if (lenWord16b >= 6 && lenWord16b < 1024) { completeLen = lenWord16b - 1; state = S_KP2_ENDING; }
                            else { resync(c); if (state != S_SYNC) app(c); continue; }
                        }
                        break;
                    case S_KP2_ENDING:
                        if (frameLen == completeLen) {
                            app(c); decodeKp2(); state = S_SYNC; continue;
                        }
                        break;
                    case S_NMEA_PAYLOAD:
                        // The frame ends after the '*' and the two hex checksum digits that follow
                        // it.
                        if (c == 0x2A) { completeLen = frameLen + 2; state = S_NMEA_ENDING; }
                        break;
                    case S_NMEA_ENDING:
                        if (frameLen == completeLen) {
                            app(c); nmea(); state = S_SYNC; continue;
                        }
                        break;
                    default: break;
                }
                // The sync byte itself is stored here because sync() has just left S_SYNC. Bytes
                // seen while hunting are dropped.
                if (state != S_SYNC) app(c);
            }
        }

        void sync(int c) {
            if (c == 0xBB) { state = S_KP1_SYNC; frameLen = 0; }
            else if (c == 0xCC) { state = S_KP2_SYNC; frameLen = 0; }
            else if (c == 0x24) { state = S_NMEA_PAYLOAD; frameLen = 0; }
        }

        void resync(int c) { state = S_SYNC; sync(c); }

        void app(int c) {
            // An overlong frame is abandoned and the parser goes back to hunting for a sync byte.
            if (frameLen < 1024) frame[frameLen++] = (byte) c; else state = S_SYNC;
        }

        int u8(int p) { return frame[p] & 0xFF; }
        int u16(int p) { return (frame[p] & 0xFF) | ((frame[p + 1] & 0xFF) << 8); }
        /**
         * The little-endian 32-bit value is kept in a long so it stays non-negative.
         */
        long u32(int p) {
            return ((long) u16(p) & 0xFFFFL) | (((long) u16(p + 2) & 0xFFFFL) << 16);
        }

        boolean sensorsOk(int endExclusive) {
            // a = running sum of bytes[2 .. endExclusive-3], b = sum of a; both mod 256
            int a = 0, b = 0;
            for (int k = 0; k < endExclusive - 4; k++) {
                a = (a + (frame[2 + k] & 0xFF)) & 0xFF;
                b = (b + a) & 0xFF;
            }
            return a == u8(endExclusive - 2) && b == u8(endExclusive - 1);
        }

        void decodeKp1() {
            int fl = frameLen;
            if (u8(4) == 0x02 && sensorsOk(fl)
                    && (u8(3) & 0x03) == 0x01) dist(6, fl - 2);
        }

        void decodeKp2() {
            int fl = frameLen;
            if (!sensorsOk(fl)) return;
            int h3 = u8(4) < 0x03 ? 0x00 : u8(5);
            if ((h3 & 0x01) != 0) return;
            // The payload follows a header whose length grows with byte 4. The two bytes before
            // the payload hold the record id, which must equal ID_DIST after dropping its low
            // three bits, so 0x0010 to 0x0017.
            int p = 7 + u8(4);
            if (p > fl - 2) return;
            if ((u8(p - 3) & 0x03) != 0x01) return;
            int kp = u16(p - 2);
            if ((kp >> 3) == ID_DIST) dist(p, fl - 2);
        }

        void dist(int p, int end) {
            // The raw value is in thousandths, so 12345 becomes 12.345.
            if (end - p >= 4) depth(u32(p) / 1000.0);
        }

        void depth(double d) {
            // Depths outside (0, 500) are ignored but still release a pending fix, which then
            // carries the previous depth. lastDepth is never reset, so it stays 0 only until the
            // first valid depth.
            if (d > 0 && d < 500) lastDepth = d;
            if (pending) emit();
        }

        void emit() {
            pending = false;
            try {
                out.write(String.format(Locale.US,
                        "%.7f,%.7f,0,%.2f\n", pLat, pLon, lastDepth));
                // Only lines actually written are counted; a write error silently drops that line.
                lines++;
            } catch (Exception ignored) {}
        }

        void flushPending() {
            if (pending) emit(); // emit the final fix (we can't wait for a depth)
        }

        void nmea() {
            int fl = frameLen;
            if (fl < 10) return;
            String s = new String(frame, 0, fl, StandardCharsets.ISO_8859_1);
            int star = s.lastIndexOf('*');
            if (star < 0 || star + 3 > s.length()) return;
            int cs = 0;
            // The checksum is the XOR of every character between '$' and '*'.
            for (int i = 1; i < star; i++) cs ^= s.charAt(i);
            int want;
            try { want = Integer.parseInt(s.substring(star + 1, star + 3), 16); }
            catch (NumberFormatException e) { return; }
            if (cs != want) return; // reject sentences with a bad checksum
            int c = s.indexOf(',');
            if (c < 3) return;
            // Only the three characters before the first comma are compared, so any talker prefix
            // such as GP or GN is accepted.
            String type = s.substring(c - 3, c);
            String[] f = s.split(",", -1);
            if (type.equals("GGA")) {
                if (f.length < 10) return;
                try {
                    if (Integer.parseInt(f[6].trim()) == 0) return; // no fix
                    if (f[2].isEmpty() || f[4].isEmpty()) return;
                    double lat = ddmm(f[2]);
                    double lon = ddmm(f[4]);
                    if ("S".equals(f[3])) lat = -lat;
                    if ("W".equals(f[5])) lon = -lon;
                    // A 0,0 position is treated as no fix.
                    if (lat == 0 && lon == 0) return;
                    if (pending) emit();   // previous position had no depth
                    pLat = lat; pLon = lon; pending = true;
                } catch (NumberFormatException ignored) {}
            } else if (type.equals("DBT")) {
                if (f.length < 5) return;
                // Field 3 of DBT is the depth in metres.
                try { depth(Double.parseDouble(f[3])); } catch (NumberFormatException ignored) {}
            }
        }

        /**
         * Converts NMEA [d]ddmm.mmmm to decimal degrees; 4023.5 gives 40 + 23.5/60 = 40.391667.
         */
        static double ddmm(String v) {
            double m = Double.parseDouble(v);
            double deg = Math.floor(m / 100.0);
            return deg + (m - deg * 100.0) / 60.0;
        }
    }
}
