package es.sylalin.native3d;

import java.util.ArrayList;
import java.util.List;

/**
 * Parser KP1/KP2/NMEA. Un objeto por parseo (estado por feed). Los {@code ID_CHART} se
 * entregan crudos por el {@link Sink}.
 *
 * <p>Dos entradas: {@link #parseFile} (fichero entero) y {@link #parseRange} (un rango
 * offset..end de un klf). El resto (feed/estado/dispatchers) es compartido.
 */
final class KlfParser {
    // IDs mensaje
    private static final int ID_TIMESTAMP = 1, ID_DIST = 2, ID_CHART = 3, ID_NAV = 100;
    // Máquina header KP1/KP2 + NMEA
    private static final int S_SYNC = 0, S_KP1_SYNC = 1, S_KP1_HEADER = 2, S_KP1_ENDING = 3;
    private static final int S_KP2_SYNC = 4, S_KP2_HEADER = 5, S_KP2_ENDING = 6;
    private static final int S_NMEA_PAYLOAD = 7, S_NMEA_ENDING = 8;

    interface Sink { void echo(Echo e, byte[] s, int n) throws java.io.IOException; }

    /** Salto de hora GPS detectado con watchBreaks activo. */
    static final class Break extends RuntimeException {
        /**
         * No stack trace is recorded. Break is thrown from inside feed, so the partial Result is
         * not returned.
         */
        Break() { super("salto de hora GPS", null, false, false); }
    }

    static final class Echo {
        long pos; int len; double res, off, seq; long timestamp; int channel;
        int comp = -1;
    }
    static final class GpsPt {
        double lat, lon, depth; long timestamp; boolean noEcho; double seq;
        double nmeaSec = Double.NaN; int comp = -1; // RMC/GGA/RAW: hora GPS del punto
    }
    static final class Dist {
        double value; long timestamp; double seq;
        double nmeaSec = Double.NaN; int echoIdx = -1; int comp = -1;
        Dist copy() { Dist d = new Dist(); d.value = value; d.timestamp = timestamp; d.seq = seq;
            d.nmeaSec = nmeaSec; d.echoIdx = echoIdx; d.comp = comp; return d; }
    }
    static final class Result {
        List<Echo> echograms; List<GpsPt> gpsTrack; List<Dist> distances;
        boolean isDualChannel; int kp1, kp2, errors, proxy, mavGps, nmea;
    }

    /** watchBreaks: tras añadir un punto RMC/GGA, compara su hora GPS con la anterior y
     *  lanza Break si hay salto. */
    private boolean watchBreaks; private double lastGpsSec = Double.NaN;
    /** Pasada completa. watchBreaks=true → ante un salto de hora GPS aborta con Break. */
    static Result parseFile(String path, Sink sink) throws java.io.IOException { return parseFile(path, sink, false); }
    static Result parseFile(String path, Sink sink, boolean watchBreaks) throws java.io.IOException {
        KlfParser p = new KlfParser(); p.sink = sink; p.watchBreaks = watchBreaks;
        try (java.io.InputStream in = new java.io.BufferedInputStream(new java.io.FileInputStream(path), 1 << 20)) {
            byte[] buf = new byte[1 << 20]; int n;
            while ((n = in.read(buf)) > 0) p.feed(buf, n);
        }
        return p.getResult();
    }
    /**
     * Parsea un RANGO [offset,end) de un klf en una sola pasada, con un KlfParser RECIÉN
     * CREADO → estado de frames a cero y echograms/gpsTrack/distances/kp/errores propios del
     * rango. timestamp/seq nacen 0.
     */
    static Result parseRange(String path, long offset, long end, Sink sink) throws java.io.IOException {
        KlfParser p = new KlfParser(); p.sink = sink;
        try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(path, "r")) {
            raf.seek(offset); byte[] buf = new byte[1 << 20]; long remaining = end - offset; int n;
            // Reads never go past end. A frame cut by offset is skipped until the next sync byte,
            // and one still open at end is dropped.
            while (remaining > 0 && (n = raf.read(buf, 0, (int) Math.min(buf.length, remaining))) > 0) {
                p.feed(buf, n); remaining -= n;
            }
        }
        return p.getResult();
    }
    private void watch(double sec) {
        if (watchBreaks && !Double.isNaN(sec)) {
            // lastGpsSec is updated only after the check. NaN times are skipped and do not replace
            // it.
            if (!Double.isNaN(lastGpsSec) && KlfParts.isBreak(sec - lastGpsSec)) throw new Break();
            lastGpsSec = sec;
        }
    }
    /** Autopoint GPS: [lat,lon] del 1er punto GPS no nulo de un fichero, o null. Lectura ACOTADA
     *  al inicio (hasta maxBytes, por bloques). */
    static double[] firstGps(String path, int maxBytes) {
        KlfParser p = new KlfParser();
        p.sink = new Sink() { public void echo(Echo e, byte[] s, int n) {} }; // el autopoint no quiere el chart
        try (java.io.InputStream in = new java.io.BufferedInputStream(new java.io.FileInputStream(path), 1 << 16)) {
            byte[] buf = new byte[1 << 16]; int total = 0, n;
            while (total < maxBytes && (n = in.read(buf)) > 0) {
                p.feed(buf, n); total += n;
                // Every point added to gpsTrack has passed a near-zero filter, so the first entry
                // is returned. The size check runs before each read, so up to one 64 KiB block
                // beyond maxBytes may be read.
                for (GpsPt g : p.gpsTrack) if (g.lat != 0 || g.lon != 0) return new double[]{g.lat, g.lon};
                // sólo caza el 1er punto: vacía y sigue (no acumule tracks enteros)
                p.echograms.clear(); p.distances.clear();
            }
        } catch (Exception e) { /* autopoint best-effort */ }
        // Any failure, including a missing file, yields null.
        return null;
    }

    // --- estado por instancia (single-thread) ---
    private final byte[] frame = new byte[1024];
    private int fLen = 0, completeLen = 0, state = S_SYNC;
    private Sink sink;
    final List<Echo> echograms = new ArrayList<>();
    final List<GpsPt> gpsTrack = new ArrayList<>();
    final List<Dist> distances = new ArrayList<>();
    private int kp1, kp2, errors, proxy, mavGps, nmea; // nmea: tramas NMEA con checksum OK
    private long lastTs = 0, seq = 0; // mensajes antes del primer timestamp → timestamp=0
    // accum chart
    private final byte[] fill = new byte[20000];
    // resolución/offset del chart en curso y los últimos recibidos
    private int spr = 0, ao = 0, sprL = 0, aoL = 0, chartVer = 0;
    private long chartTs = 0; private boolean firstChart = true, isDual = false;
    private double ggaLastSec = Double.NaN; // hora GPS más reciente de GGA/RMC → marca la siguiente distancia
    // modo proxy: tramas mavlink dentro del KP2
    private byte[] mav = null; private int mavLen = 0;
    // scratch dual-channel (reutilizado)
    private final byte[] sb0 = new byte[10000], sb1 = new byte[10000];

    void feed(byte[] d, int n) {
        for (int i = 0; i < n; i++) {
            int b = d[i] & 0xFF;
            switch (state) {
                case S_SYNC: headerSync(b); break;
                case S_KP1_SYNC:
                    if (b == 0x55) state = S_KP1_HEADER;
                    else { headerReSync(b); continue; }
                    break;
                case S_KP1_HEADER:
                    // b is the payload length at index 5. The frame is 6 header bytes, b payload
                    // bytes and 2 checksum bytes, so its last byte arrives when fLen is b + 7; b =
                    // 4 gives a 12-byte frame.
                    if (fLen == 5) { completeLen = b + 7; state = S_KP1_ENDING; }
                    break;
                case S_KP1_ENDING:
                    if (fLen == completeLen) { frameAppend(b); checkKP1(); resetState(); continue; }
                    // payload: copia en bloque hasta completeLen
                    if (fLen < completeLen) { i += bulk(d, i, n) - 1; continue; }
                    break;
                case S_KP2_SYNC:
                    if (b == 0x55) state = S_KP2_HEADER;
                    else { headerReSync(b); continue; }
                    break;
                case S_KP2_HEADER:
                    if (fLen == 4) {
                        int h0 = u8(frame, 2) | (u8(frame, 3) << 8);
                        // h0 is the whole frame length from bytes 2..3 and must fit the 1024-byte
                        // frame buffer. completeLen is the index of its last byte, e.g. h0 = 40
                        // ends at index 39.
                        if (h0 < 1024 && h0 > 5) { completeLen = h0 - 1; state = S_KP2_ENDING; }
                        else { headerReSync(b); continue; }
                    }
                    break;
                case S_KP2_ENDING:
                    if (fLen == completeLen) { frameAppend(b); checkKP2(); resetState(); continue; }
                    if (fLen < completeLen) { i += bulk(d, i, n) - 1; continue; }
                    break;
                case S_NMEA_PAYLOAD:
                    // The '*' is not appended yet, so it sits at index fLen and the two hex
                    // checksum digits end at fLen + 2. A '*' at 20 gives a 23-byte frame.
                    if (b == '*') { completeLen = fLen + 2; state = S_NMEA_ENDING; }
                    break;
                case S_NMEA_ENDING:
                    if (fLen == completeLen) { frameAppend(b); checkNMEA(); resetState(); continue; }
                    break;
            }
            // In S_SYNC a start byte has just switched state, so it is stored as frame[0]. Other
            // bytes outside a frame are discarded.
            if (state != S_SYNC) frameAppend(b);
        }
    }
    /** Vuelca de golpe hasta completeLen del frame actual; devuelve bytes consumidos. */
    private int bulk(byte[] d, int pos, int n) {
        // Copies only up to completeLen, so the last byte of the frame is never bulk-copied and
        // still reaches the fLen == completeLen branch that checks the frame. The caller adds m -
        // 1 because the loop's own i++ supplies the last step.
        int m = Math.min(n - pos, completeLen - fLen);
        System.arraycopy(d, pos, frame, fLen, m); fLen += m; return m;
    }

    Result getResult() {
        // Flushes the chart still being accumulated. chartSize is reset, so a second call does not
        // emit it again. The returned lists are the parser's own lists.
        if (chartSize > 0) { completeChart(chartVer); chartSize = 0; }
        Result r = new Result();
        r.echograms = echograms; r.gpsTrack = gpsTrack; r.distances = distances;
        r.isDualChannel = isDual; r.kp1 = kp1; r.kp2 = kp2; r.errors = errors; r.proxy = proxy; r.mavGps = mavGps; r.nmea = nmea;
        return r;
    }

    private void headerSync(int b) {
        if (b == 0xBB) { state = S_KP1_SYNC; fLen = 0; }
        else if (b == 0xCC) { state = S_KP2_SYNC; fLen = 0; }
        else if (b == '$') { state = S_NMEA_PAYLOAD; fLen = 0; }
    }
    /**
     * The byte that broke a header is tried as the start of a new frame instead of being dropped.
     */
    private void headerReSync(int b) { resetState(); headerSync(b); if (state != S_SYNC) frameAppend(b); }
    private void frameAppend(int b) {
        // A frame longer than 1024 bytes, such as an NMEA line with no '*', counts as an error and
        // sync restarts.
        if (fLen < 1024) frame[fLen++] = (byte) b;
        else { errors++; resetState(); }
    }
    private void resetState() { state = S_SYNC; }

    // --- lectura LE sobre frame[] ---
    private static int u8(byte[] d, int o) { return d[o] & 0xFF; }
    private static int u16(byte[] d, int o) { return (d[o] & 0xFF) | ((d[o + 1] & 0xFF) << 8); }
    private static long u32(byte[] d, int o) { return (long) u16(d, o) | (((long) u16(d, o + 2)) << 16); }
    private static int s32(byte[] d, int o) { return (int) u32(d, o); }
    private static int s16(byte[] d, int o) { return (short) u16(d, o); }

    private boolean fletcherOk(int totalLen) {
        int a = 0, b = 0;
        // Sums every byte between the two sync bytes and the two trailing checksum bytes; only the
        // low 8 bits of each sum are compared.
        for (int i = 0; i < totalLen - 4; i++) { a += u8(frame, 2 + i); b += a; }
        return (a & 0xFF) == u8(frame, totalLen - 2) && (b & 0xFF) == u8(frame, totalLen - 1);
    }

    private void checkKP1() {
        int totalLen = fLen;
        if (!fletcherOk(totalLen)) { errors++; return; }
        kp1++;
        int header = u8(frame, 3);
        if ((header & 3) != 1) return;
        int id = u8(frame, 4);
        dispatch(id, (header >> 3) & 7, 6, totalLen - 2);
    }

    private void checkKP2() {
        int totalLen = fLen;
        if (!fletcherOk(totalLen)) { errors++; return; }
        kp2++;
        int hSize = u8(frame, 4);
        if (hSize >= 3 && (u8(frame, 5) & 1) != 0) {
            proxy++;   // modo proxy: el payload lleva tramas mavlink
            if (hSize + 4 < totalLen - 2) feedMavlink(hSize + 4, totalLen - 2);
            return;
        }
        int off = hSize + 4 + 3; if (off > totalLen - 2) return;
        if ((u8(frame, off - 3) & 3) != 1) return;   // sólo message-type KP1
        // The u16 packs the message id in its upper 13 bits and the type/version in the low 3, so
        // 0x001B gives id 3, type 3.
        int id = u16(frame, off - 2);
        dispatch(id >> 3, id & 7, off, totalLen - 2);
    }

    // ----- mavlink dentro del KP2-proxy → MAVLINK_MSG_ID_GPS_RAW_INT (24) -----

    /** x25/MCRF4XX crc_accum. */
    private static int crcAccum(int c, int d) {
        d ^= c & 0xFF; d &= 0xFF; d ^= (d << 4) & 0xFF;
        return ((c >> 8) ^ d << 8 ^ d << 3 ^ d >> 4) & 0xFFFF;
    }
    /** Acumula bytes mixtos y saca los msgid==24. */
    private void feedMavlink(int from, int to) {
        if (mav == null) mav = new byte[8192];
        // Once 8192 bytes have accumulated, filling restarts at 0 and the buffered bytes are lost.
        for (int i = from; i < to; i++) { if (mavLen >= mav.length) mavLen = 0; mav[mavLen++] = frame[i]; }
        int pos = 0;
        while (pos < mavLen) {
            int b0 = mav[pos] & 0xFF;
            if (b0 != 0xFD && b0 != 0xFE) { pos++; continue; }
            boolean v2 = b0 == 0xFD;
            int headerSize = v2 ? 10 : 6;
            if (pos + headerSize > mavLen) break;
            int plen = mav[pos + 1] & 0xFF;
            // The header is 6 bytes for v1 (0xFE) and 10 for v2 (0xFD). Bit 0 of the v2
            // incompatibility flags adds a 13-byte signature after the 2-byte CRC.
            int frameSize = headerSize + plen + 2 + (v2 && (mav[pos + 2] & 1) != 0 ? 13 : 0);
            // A mavlink frame may span several proxy KP2 frames. Its start is kept for the next
            // call by the compaction below.
            if (pos + frameSize > mavLen) break; // incompleto → esperar más datos
            int msgid = v2 ? ((mav[pos + 7] & 0xFF) | ((mav[pos + 8] & 0xFF) << 8) | ((mav[pos + 9] & 0xFF) << 16))
                           : (mav[pos + 5] & 0xFF);
            if (msgid == 24) {
                // crc desde el byte de longitud hasta el fin del payload, más el crcExtra (24)
                int crcCalc = 0xFFFF;
                for (int i = 1; i < headerSize + plen; i++) crcCalc = crcAccum(crcCalc, mav[pos + i] & 0xFF);
                crcCalc = crcAccum(crcCalc, 24);
                int crcRe = (mav[pos + headerSize + plen] & 0xFF) | ((mav[pos + headerSize + plen + 1] & 0xFF) << 8);
                // On a mismatch the start byte is not trusted, and scanning resumes one byte later
                // instead of skipping a whole frame.
                if (crcCalc == crcRe) onMavlinkGpsRaw(mav, pos + headerSize, plen);
                else { pos++; continue; } // False Start
            }
            pos += frameSize;
        }
        if (pos > 0) { System.arraycopy(mav, pos, mav, 0, mavLen - pos); mavLen -= pos; }
    }
    /** GPS_RAW_INT (payload 30B LE): time_usec u64@0, lat/lon s32@8/12 ·1e7, fix@28. */
    private void onMavlinkGpsRaw(byte[] d, int o0, int len) {
        byte[] f = new byte[30];
        // MAVLink v2 trims trailing zero bytes from payloads, so copying into a zeroed 30-byte
        // buffer restores them. Bytes beyond 30 are ignored.
        System.arraycopy(d, o0, f, 0, Math.min(30, len));
        int fix = f[28] & 0xFF;
        double lat = s32(f, 8) / 1e7, lon = s32(f, 12) / 1e7;
        if (fix < 2 || (Math.abs(lat) < 1e-4 && Math.abs(lon) < 1e-4)) return; // sin fix
        double tusec = u32(f, 0) + u32(f, 4) * 4294967296.0;
        // Values above 1e15 µs (1e9 s) are taken as Unix time. Smaller ones give NaN.
        double nt = tusec > 1e15 ? (tusec / 1e6 % 86400) : Double.NaN; // epoch usec → segundos del día
        GpsPt last = gpsTrack.isEmpty() ? null : gpsTrack.get(gpsTrack.size() - 1);
        // A repeated position with the same time adds nothing. These points never call watch or
        // set ggaLastSec.
        if (last != null && last.lat == lat && last.lon == lon && JsMath.sameOrBothUndef(last.nmeaSec, nt)) return;
        GpsPt g = new GpsPt(); g.lat = lat; g.lon = lon; g.depth = 0;
        g.timestamp = lastTs; g.nmeaSec = nt; g.seq = seq++;
        gpsTrack.add(g); mavGps++;
    }

    // ----- dispatchMessage -----
    private void dispatch(int id, int type, int off, int end) {
        int len = end - off;
        // Any dispatched KP message consumes the mark, so only a distance that is the first KP
        // message after an RMC/GGA gets a GPS time. NMEA frames in between do not clear it because
        // they never pass through here.
        double ggaSec = ggaLastSec; ggaLastSec = Double.NaN; // one-shot: sólo la dist tras un GGA/RMC marca su t
        switch (id) {
            case ID_TIMESTAMP:
                if (len >= 4) lastTs = u32(frame, off);
                break;
            case ID_DIST:
                if (len >= 4) {
                    // The raw value is scaled by 1/1000, e.g. 12345 becomes 12.345.
                    Dist d = new Dist(); d.value = u32(frame, off) / 1000.0;
                    // seq is not incremented, so the distance shares its seq with whatever item is
                    // numbered next.
                    d.timestamp = lastTs; d.seq = seq; d.nmeaSec = ggaSec; distances.add(d);
                }
                break;
            case ID_CHART: parseChart(type, off, len); break; // type = version
            case ID_NAV: parseNav(type, off, len); break; // type = navType
            default: /* desconocido: ignorar */ break;
        }
    }

    // ----- parseChart -----
    /**
     * Accum del chart: cada mensaje trae {offset u16, resolución u16, absOffset u16, muestras}.
     * Las muestras se colocan en su offset dentro de {@code fill} (hasta 20000B); un offset 0
     * o un cambio de resolución/absOffset cierra el chart en curso.
     */
    private int chartSize = 0;
    private void parseChart(int ver, int off, int len) {
        if (ver != 0 && ver != 1) return;
        if (len < 7) return;
        int cs = u16(frame, off), sr = u16(frame, off + 2), ao0 = u16(frame, off + 4);
        int o = off + 6, sz = len - 6;
        if (sz <= 0) return;
        if (firstChart) { spr = sr; ao = ao0; firstChart = false; }
        if ((cs == 0 && chartSize != 0) || spr != sr || ao != ao0) // nuevo chart (cs=0 o spr/ao cambia)
            { completeChart(chartVer); spr = sr; ao = ao0; chartSize = 0; } // toman los valores del chunk nuevo
        // Contiguous chunk. Samples that would reach the 20000-byte limit are dropped whole, not
        // truncated.
        if (chartSize == cs) { if (cs + sz < fill.length) { System.arraycopy(frame, o, fill, chartSize, sz); chartSize += sz; } }
        else if (chartSize < cs) { // relleno con ceros hasta cs
            // There is a gap before cs. The missing samples are zero-filled so later samples stay
            // at their offset.
            for (int i = chartSize, sm = Math.min(fill.length, cs); i < sm; i++) fill[i] = 0;
            if (cs + sz < fill.length) { System.arraycopy(frame, o, fill, cs, sz); chartSize = cs + sz; }
        } else { if (chartSize != 0 || spr != sr || ao != ao0) { completeChart(chartVer); spr = sprL; ao = aoL; }
            // cs went backwards, so the accumulated chart is closed and a new one starts at cs
            // with zeros before it.
            chartSize = 0;
            for (int i = 0, sm = Math.min(fill.length, cs); i < sm; i++) fill[i] = 0;
            if (cs + sz < fill.length) { System.arraycopy(frame, o, fill, cs, sz); chartSize = cs + sz; } }
        // chartTs is the timestamp of the last chunk, and mkEcho stamps it on the echo when this
        // chart closes.
        sprL = sr; aoL = ao0; chartVer = ver; chartTs = lastTs;
    }
    /** Cierra el chart acumulado: v1 lleva dos canales intercalados (par/impar), v0 uno solo.
     *  Charts de menos de 50 muestras por canal se descartan. */
    private void completeChart(int ver) {
        if (chartSize <= 0 || sprL <= 0) return;
        // For example, sprL = 250 and aoL = 40 give res 0.25 and off 0.01.
        double res = sprL / 1000.0, off = aoL * (double) sprL / 1e6;
        if (ver == 1) { // chart dual-channel
            // An odd trailing byte is dropped. sb0/sb1 hold 10000 bytes each, half of fill.
            int half = chartSize / 2; if (half < 50) return;
            for (int i = 0; i < half; i++) { sb0[i] = fill[i * 2]; sb1[i] = fill[i * 2 + 1]; }
            echograms.add(mkEcho(sb0, half, res, off, 0));  // canal 0 (par)
            echograms.add(mkEcho(sb1, half, res, off, 1));  // canal 1 (impar)
            isDual = true;
            return;
        }
        if (chartSize < 50) return; // descarte de charts cortos
        echograms.add(mkEcho(fill, chartSize, res, off, 0));
    }
    private Echo mkEcho(byte[] samples, int n, double res, double off, int channel) {
        Echo e = new Echo(); e.pos = -1; e.len = n;
        e.res = res; e.off = off; e.timestamp = chartTs; e.seq = seq++; e.channel = channel;
        // samples is fill, sb0 or sb1, and later charts overwrite all of them, so the sink must
        // use or copy them before returning. The IOException is wrapped because feed declares
        // none.
        try { sink.echo(e, samples, n); } catch (java.io.IOException ex) { throw new java.io.UncheckedIOException(ex); }
        return e;
    }

    private void parseNav(int type, int off, int len) {
        if (type == 1 && len >= 32) {
            // Each double is rebuilt from two little-endian u32 halves, low word first.
            double lat = Double.longBitsToDouble(u32(frame, off + 12) | (u32(frame, off + 16) << 32));
            double lng = Double.longBitsToDouble(u32(frame, off + 20) | (u32(frame, off + 24) << 32));
            float depth = Float.intBitsToFloat(s32(frame, off + 28));
            // Points within 0.0001 degrees of 0,0 on both axes are treated as no fix.
            if (Math.abs(lat) > 0.0001 || Math.abs(lng) > 0.0001) addNav(lat, lng, depth);
        } else if (type == 2 && len >= 26) {
            double lat = s32(frame, off + 8) * 1.0e-7;
            double lng = s32(frame, off + 12) * 1.0e-7;
            if (Math.abs(lat) > 0.0001 || Math.abs(lng) > 0.0001) addNav(lat, lng, 0);
        }
    }
    private void addNav(double lat, double lon, double depth) {
        GpsPt p = new GpsPt(); p.lat = lat; p.lon = lon; p.depth = depth; p.timestamp = lastTs; p.seq = seq++;
        gpsTrack.add(p);
    }

    // ----- NMEA -----
    private void checkNMEA() {
        if (fLen < 10) return;
        String s = new String(frame, 0, fLen, java.nio.charset.StandardCharsets.ISO_8859_1);
        int star = s.lastIndexOf('*');
        if (star < 0) return;
        int cs = 0;
        for (int i = 1; i < star; i++) cs ^= s.charAt(i);
        double received = JsMath.parseInt(sub(s, star + 1, star + 3), 16);
        if (Double.isNaN(received) || cs != received) { errors++; return; }
        nmea++; // tramas con checksum OK (también las que el parse ignora)
        int comma = s.indexOf(',');
        if (comma < 0) return;
        // Takes the three characters before the first comma, so any talker id matches: $GPRMC and
        // $GNRMC both give RMC.
        String type = sub(s, comma - 3, comma);
        if (type.equals("RMC")) parseRMC(s);
        else if (type.equals("GGA")) parseGGA(s);
        else if (type.equals("DBT")) parseDBT(s);
    }

    /** substring(a,b) idéntico a JS: NO toma índices negativos como relativos al final. */
    static String sub(String s, int a, int b) {
        int len = s.length();
        int A2 = Math.max(0, Math.min(len, a));
        int B2 = Math.max(0, Math.min(len, b));
        // As in JS substring, out-of-range indices are clamped and reversed bounds are swapped, so
        // sub(s, -2, 3) equals s.substring(0, 3).
        return A2 <= B2 ? s.substring(A2, B2) : s.substring(B2, A2);
    }
    /** hhmmss.ss del NMEA → segundos del día (NaN si no parsea). */
    static double nmeaSecOfDay(String tm) {
        if (tm == null || tm.length() < 6) return Double.NaN;
        // "123519.50" gives 12·3600 + 35·60 + 19.5 = 45319.5.
        double sod = JsMath.number(tm.substring(0, 2)) * 3600 + JsMath.number(tm.substring(2, 4)) * 60
                   + JsMath.parseFloat(tm.substring(4));
        return (Double.isNaN(sod) || Double.isInfinite(sod)) ? Double.NaN : sod;
    }
    /** ddmm.mmmm + N/S → grados decimales; NaN si inválido. */
    static double latToDeg(String raw, String dir) {
        if (raw == null || raw.isEmpty() || dir == null || dir.isEmpty()) return Double.NaN;
        // "4807.038" with N gives 48 + 7.038/60 ≈ 48.1173; S negates it.
        double dd = JsMath.parseInt(sub(raw, 0, 2), 10), mm = JsMath.parseFloat(sub(raw, 2, raw.length()));
        if (Double.isNaN(dd) || Double.isNaN(mm)) return Double.NaN;
        double deg = dd + mm / 60; if (dir.equals("S")) deg = -deg; return deg;
    }
    static double lonToDeg(String raw, String dir) {
        if (raw == null || raw.isEmpty() || dir == null || dir.isEmpty()) return Double.NaN;
        // "01131.000" with E gives 11 + 31/60 ≈ 11.5167; W negates it.
        double dd = JsMath.parseInt(sub(raw, 0, 3), 10), mm = JsMath.parseFloat(sub(raw, 3, raw.length()));
        if (Double.isNaN(dd) || Double.isNaN(mm)) return Double.NaN;
        double deg = dd + mm / 60; if (dir.equals("W")) deg = -deg; return deg;
    }

    private void parseRMC(String s) {
        String[] p = s.split(",", -1);
        // Field 2 is the RMC status; only "A" is accepted.
        if (p.length < 10 || !p[2].equals("A")) return;
        double lat = latToDeg(p[3], p[4]), lon = lonToDeg(p[5], p[6]);
        if (Double.isNaN(lat) || Double.isNaN(lon)) return;
        if (Math.abs(lat) < 0.0001 && Math.abs(lon) < 0.0001) return; // sin fix real
        double sod = nmeaSecOfDay(p[1]); ggaLastSec = sod; // marca la dist que cae tras este RMC
        GpsPt g = new GpsPt(); g.lat = lat; g.lon = lon; g.timestamp = lastTs; g.nmeaSec = sod; g.seq = seq++;
        gpsTrack.add(g); watch(sod); // gate de saltos de hora GPS
    }
    private void parseGGA(String s) {
        String[] p = s.split(",", -1);
        if (p.length < 10) return;
        double fixQ = JsMath.parseInt(p[6], 10);
        // A fix quality of 0, or one that does not parse, means no fix.
        if (Double.isNaN(fixQ) || fixQ == 0) return;
        double lat = latToDeg(p[2], p[3]), lon = lonToDeg(p[4], p[5]);
        if (Double.isNaN(lat) || Double.isNaN(lon)) return;
        if (Math.abs(lat) < 0.0001 && Math.abs(lon) < 0.0001) return; // sin fix real
        double sod = nmeaSecOfDay(p[1]); ggaLastSec = sod; // marca la dist que cae tras este GGA
        GpsPt last = gpsTrack.isEmpty() ? null : gpsTrack.get(gpsTrack.size() - 1);
        // A GGA at the same position and lastTs as the previous point is skipped. ggaLastSec is
        // already set by then, and watch is not called.
        if (last != null && Math.abs(last.timestamp - lastTs) <= 0.5 && last.lat == lat && last.lon == lon) return;
        GpsPt g = new GpsPt(); g.lat = lat; g.lon = lon; g.timestamp = lastTs; g.nmeaSec = sod; g.seq = seq++;
        gpsTrack.add(g); watch(sod); // gate de saltos de hora GPS
    }
    private void parseDBT(String s) {
        String[] p = s.split(",", -1);
        if (p.length < 5) return;
        double depth = JsMath.parseFloat(p[3]);          // campo metros (idx 3)
        // Non-positive or non-numeric depths are dropped. DBT distances carry no GPS time and do
        // not advance seq.
        if (Double.isNaN(depth) || Double.isInfinite(depth) || depth <= 0) return;
        Dist d = new Dist(); d.value = depth; d.timestamp = lastTs; d.seq = seq;
        distances.add(d);
    }
}
