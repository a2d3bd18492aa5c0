package es.sylalin.visor3d;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

// Analizador de ficheros .klf: tramas KP1, KP2 (con proxy MAVLink) y frases NMEA. Los
// echogramas se entregan al {@link Sink} uno a uno según se completan.
final class KlfParser {

    interface Sink {
        // Un echograma completo: sus bytes (n válidos) y sus metadatos.
        void echo(Echo e, byte[] cols, int n) throws java.io.IOException;
    }

    static final class Echo {
        long pos;               // -1 = sin asignar
        int len;
        double res, off;
        long timestamp;         // último timestamp (id 1) visto al recibir el bloque
        double seq;             // secuencia global del bloque
        int channel;            // 0 = ch0, 1 = ch1 (tipo 1, canales entrelazados)
        int[] gaps;             // pares [a,b) de muestras rellenadas por huecos en este ping
        int comp = -1;          // índice de componente; -1 = sin asignar
    }

    // Resultado del parseo y contadores de tramas.
    static final class Result {
        List<Echo> echograms;
        List<GpsPt> gpsTrack;
        List<Dist> distances;
        boolean isDualChannel;
        int kp1, kp2, errors, proxy, mavGps, nmea;
    }

    // Punto GPS del track (KP nav, MAVLink GPS_RAW_INT o NMEA RMC/GGA).
    static final class GpsPt {
        double lat, lon, depth;
        long timestamp;
        double nmeaSec = Double.NaN; // segundo del día NMEA; NaN = sin NMEA
        double seq;
        boolean noEcho;
        int comp = -1;          // índice de componente; -1 = sin asignar
    }

    // Distancia del sounder (KP id 2 o NMEA DBT).
    static final class Dist {
        double value;
        long timestamp;
        double seq;
        double nmeaSec = Double.NaN;
        int echoIdx = -1;
        int comp = -1;          // índice de componente; -1 = sin asignar
        Dist copy() { Dist d = new Dist(); d.value = value; d.timestamp = timestamp; d.seq = seq;
                      d.nmeaSec = nmeaSec; d.echoIdx = echoIdx; d.comp = comp; return d; }
    }

    // Salto de hora GPS detectado con watchBreaks activo.
    static final class Break extends RuntimeException {
        /**
         * No stack trace is captured, so throwing is cheap. It is unchecked and passes through
         * feed and parseFile to the caller.
         */
        Break() { super("salto de hora GPS", null, false, false); }
    }

    private static final int ID_TIMESTAMP = 1, ID_DIST = 2, ID_CHART = 3, ID_NAV = 100;
    private static final int S_SYNC = 0, S_KP1_SYNC = 1, S_KP1_HEADER = 2, S_KP1_ENDING = 3,
            S_KP2_SYNC = 4, S_KP2_HEADER = 5, S_KP2_ENDING = 6, S_NMEA_PAYLOAD = 7, S_NMEA_ENDING = 8;

    private int kp1, kp2, errors, proxy, mavGps, nmea;

    private final byte[] frame = new byte[1024];
    private int frameLen = 0;
    private int completeLen = 0;
    private int state = S_SYNC;

    final List<Echo> echograms = new ArrayList<>();
    final List<GpsPt> gpsTrack = new ArrayList<>();
    final List<Dist> distances = new ArrayList<>();
    private long lastTimestamp = 0;
    private long seqCounter = 0;
    private Sink sink;

    private final byte[] fillChart = new byte[20000];
    private int chartSizeIncr = 0, sampleResol = 0, absOffset = 0;
    private int sampleResolLast = 0, absOffsetLast = 0, chartVer = 0;
    private long chartTimestamp = 0;
    private boolean chartFirstFrame = true;
    // Buffers de separación de canales para el tipo 1 (reutilizados entre pings).
    private final byte[] dc0 = new byte[10000];
    private final byte[] dc1 = new byte[10000];
    // Huecos del ping en curso: pares [a,b) en bytes de fillChart. Se vuelcan en completeChart.
    private int[] gapB = new int[32];
    private int gapN = 0;
    private int[] curGaps;
    private void gap(int a, int b) {
        if (b <= a) return;
        if (gapN + 2 > gapB.length) gapB = java.util.Arrays.copyOf(gapB, gapB.length * 2);
        gapB[gapN++] = a; gapB[gapN++] = b;
    }
    // Huecos pasados a índice de muestra del eco (÷sz), recortados a px muestras.
    private int[] gapsFor(int px, int sz) {
        if (gapN == 0) return null;
        int[] out = new int[gapN]; int j = 0;
        for (int k = 0; k < gapN; k += 2) {
            // The start rounds down and the end rounds up, so a partly filled sample counts as a
            // gap. For example, bytes [3,8) with sz=2 become samples [1,4).
            int a = gapB[k] / sz, b = Math.min(px, (gapB[k + 1] + sz - 1) / sz);  // ceil
            if (b > a) { out[j++] = a; out[j++] = b; }
        }
        if (j == 0) return null;
        return j == out.length ? out : java.util.Arrays.copyOf(out, j);
    }
    private boolean isDualChannel = false;

    private double ggaFreshSec = Double.NaN;

    static Result parseFile(String path, Sink sink) throws IOException {
        return parseFile(path, sink, false);
    }

    static Result parseFile(String path, Sink sink, boolean watchBreaks) throws IOException {
        KlfParser p = new KlfParser();
        p.sink = sink; p.watchBreaks = watchBreaks;
        try (InputStream in = new BufferedInputStream(new FileInputStream(path), 1 << 20)) {
            final byte[] buf = new byte[1 << 20];
            for (int n; (n = in.read(buf)) > 0;) { p.feed(buf, n); KlfLoader.onBytes(n); }
        }
        return p.getResult();
    }

    // Parsea sólo el rango de bytes [start,end) del fichero.
    static Result parseRange(String path, long start, long end,
                             Sink sink) throws IOException {
        KlfParser p = new KlfParser();
        p.sink = sink;
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            f.seek(start);
            final byte[] buf = new byte[1 << 20];
            long rem = end - start;
            int n;
            // Parsing starts in sync search, so bytes before the first sync are skipped. A frame
            // cut by end is never checked.
            while (rem > 0 && (n = f.read(buf, 0, (int) Math.min(buf.length, rem))) > 0) {
                p.feed(buf, n);
                rem -= n;
                KlfLoader.onBytes(n);
            }
        }
        return p.getResult();
    }

    private boolean watchBreaks;
    private double lastGpsSec = Double.NaN;

    // Con watchBreaks, lanza Break si entre el último segundo NMEA válido y éste
    // KlfParts.isBreak detecta un salto de hora.
    private void watch(double sec) {
        // The first valid second only stores the reference. NaN seconds are ignored and keep the
        // previous one.
        if (!watchBreaks || Double.isNaN(sec)) return;
        if (!Double.isNaN(lastGpsSec) && KlfParts.isBreak(sec - lastGpsSec))
            throw new Break();
        lastGpsSec = sec;
    }

    // Primer punto GPS no nulo {lat, lon} dentro de los primeros maxBytes del fichero;
    // null si no hay o si falla la lectura.
    static double[] firstGps(String path, int maxBytes) {
        KlfParser p = new KlfParser();
        p.sink = (e, cols, n) -> { };
        try {
            try (InputStream in = new BufferedInputStream(new FileInputStream(path), 65536)) {
                final byte[] buf = new byte[65536];
                int total = 0;
                // The limit is checked per chunk, so up to one chunk beyond maxBytes may be read.
                while (total < maxBytes) {
                    int n = in.read(buf);
                    if (n <= 0) break;
                    p.feed(buf, n);
                    total += n;
                    for (GpsPt g : p.gpsTrack) {
                        if (g.lat == 0.0 && g.lon == 0.0) continue;
                        return new double[]{g.lat, g.lon};
                    }
                    // Echoes and distances are not needed here and are cleared so they do not pile
                    // up across chunks.
                    p.echograms.clear();
                    p.distances.clear();
                }
            }
        } catch (Exception e) { }
        return null;
    }

    void feed(byte[] buf, int len) {
        for (int i = 0; i < len; i++) {
            int b = buf[i] & 0xFF;
            if (state == S_KP1_SYNC) {            // segundo byte de sincronía KP1
                // A wrong second byte may itself start a frame, so it is re-examined from S_SYNC
                // instead of being dropped.
                if (b != 0x55) { headerReSync(b); continue; }
                state = S_KP1_HEADER;
            } else if (state == S_KP1_HEADER) {   // cabecera KP1: el byte 5 da la longitud
                if (frameLen == 5) {
                    // Byte 5 is the payload length. The frame is 6 header bytes, then the payload,
                    // then 2 Fletcher bytes, so it ends at index b+7. Example: b=10 gives an
                    // 18-byte frame.
                    completeLen = b + 7;
                    state = S_KP1_ENDING;
                }
            } else if (state == S_KP1_ENDING) {   // KP1: copia en bulk + Fletcher
                // The final byte goes through frameAppend so the check runs exactly once, when the
                // frame is complete.
                if (frameLen == completeLen) {
                    frameAppend(b);
                    checkKP1();
                    resetState();
                    continue;
                } else if (frameLen < completeLen) {
                    // Bulk copies up to the byte before the last. Subtracting 1 offsets the loop's
                    // own i++.
                    int c = bulk(buf, i, len) - 1;
                    i += c;
                    continue;
                }
            } else if (state == S_KP2_SYNC) {     // segundo byte de sincronía KP2
                if (b != 0x55) { headerReSync(b); continue; }
                state = S_KP2_HEADER;
            } else if (state == S_KP2_HEADER) {   // cabecera KP2: longitud u16 en bytes 2-3
                if (frameLen == 4) {
                    int dlen = (frame[2] & 0xFF) | ((frame[3] & 0xFF) << 8);
                    if (dlen >= 1024 || dlen - 1 <= frameLen) { headerReSync(b); continue; }
                    // The u16 counts the whole frame, sync bytes included, so the last byte sits
                    // at index dlen-1. Values of 1024 or more cannot fit in frame and are
                    // rejected.
                    completeLen = dlen - 1;
                    state = S_KP2_ENDING;
                }
            } else if (state == S_KP2_ENDING) {
                if (frameLen == completeLen) {
                    frameAppend(b);
                    checkKP2();
                    resetState();
                    continue;
                } else if (frameLen < completeLen) {
                    int c = bulk(buf, i, len) - 1;
                    i += c;
                    continue;
                }
            } else if (state == S_NMEA_PAYLOAD) { // NMEA: hasta el asterisco
                if (b == '*') {
                    // After the '*' is appended at index frameLen, the two checksum digits land at
                    // frameLen+1 and frameLen+2.
                    completeLen = frameLen + 2;
                    state = S_NMEA_ENDING;
                }
            } else if (state == S_NMEA_ENDING) {  // NMEA: dos dígitos de checksum
                if (frameLen == completeLen) {
                    frameAppend(b);
                    checkNMEA();
                    resetState();
                    continue;
                }
            } else {                              // S_SYNC
                if (b == 0xBB) {
                    state = S_KP1_SYNC; frameLen = 0;
                } else if (b == 0xCC) {
                    state = S_KP2_SYNC; frameLen = 0;
                } else if (b == 0x24) {
                    state = S_NMEA_PAYLOAD; frameLen = 0;
                }
            }
            // Every branch that does not continue appends here, sync and header bytes included, so
            // frame indices match the wire layout.
            if (state != S_SYNC) frameAppend(b);
        }
    }

    // Copia en bulk los bytes que faltan del frame actual y devuelve cuántos consume;
    // completeLen está acotado (<1024), así que el frame no se desborda.
    private int bulk(byte[] buf, int i, int len) {
        int take = Math.min(len - i, completeLen - frameLen);
        System.arraycopy(buf, i, frame, frameLen, take);
        frameLen += take;
        return take;
    }

    Result getResult() {
        // This flushes the ping still accumulating. The lists returned are the parser's own, not
        // copies.
        if (chartSizeIncr > 0) { completeChart(chartVer); chartSizeIncr = 0; gapN = 0; }
        Result r = new Result();
        r.echograms = echograms; r.gpsTrack = gpsTrack; r.distances = distances;
        r.isDualChannel = isDualChannel; r.kp1 = kp1; r.kp2 = kp2; r.errors = errors;
        r.proxy = proxy; r.mavGps = mavGps; r.nmea = nmea;
        return r;
    }

    private void headerSync(int b) {
        if (b == 0xBB) { state = S_KP1_SYNC; frameLen = 0; }
        else if (b == 0xCC) { state = S_KP2_SYNC; frameLen = 0; }
        else if (b == 0x24) { state = S_NMEA_PAYLOAD; frameLen = 0; }
    }
    private void headerReSync(int b) { resetState(); headerSync(b); if (state != S_SYNC) frameAppend(b); }  // relee el byte como posible header

    private void frameAppend(int b) {
        if (frameLen < 1024) frame[frameLen++] = (byte) b;
        else { errors++; resetState(); }  // overflow = frame corrupto
    }

    private void resetState() { state = S_SYNC; }

    // ===== lectura de campos little-endian del frame =====
    private static int u8(byte[] d, int o) { return d[o] & 0xFF; }
    private static int u16(byte[] d, int o) { return (d[o] & 0xFF) | ((d[o + 1] & 0xFF) << 8); }
    private static long u32(byte[] d, int o) {
        return (u16(d, o) & 0xFFFFFFFFL) | ((long) u16(d, o + 2) << 16);
    }
    private static int s32(byte[] d, int o) { return (int) u32(d, o); }
    private static int s16(byte[] d, int o) { return (short) u16(d, o); }

    // Fletcher-8 sobre frame[2..len-3], comparado con los dos últimos bytes
    private boolean fletcherOk(int len) {
        int a = 0, b = 0;
        // The sums cover frame[2..len-3], skipping the two sync bytes and the two checksum bytes.
        // Only the low 8 bits are compared, so int overflow cannot matter for 1024 bytes.
        for (int k = 0; k < len - 4; k++) { a += frame[k + 2] & 0xFF; b += a; }
        return (a & 0xFF) == u8(frame, len - 2) && (b & 0xFF) == u8(frame, len - 1);
    }

    private void checkKP1() {
        int len = frameLen;
        if (!fletcherOk(len)) { errors++; return; }
        kp1++;
        int clase = u8(frame, 3);
        // Only class 1 frames carry records. Bits 3-5 select the tipo and byte 4 the id.
        if ((clase & 0x03) != 1) return;
        dispatch(u8(frame, 4), (clase >> 3) & 0x07, 6, len - 2);
    }

    private void checkKP2() {
        int len = frameLen;
        if (!fletcherOk(len)) { errors++; return; }
        kp2++;
        int nB = u8(frame, 4);
        // With the proxy flag, the bytes from nB+4 up to the checksum are raw MAVLink stream, not
        // a KP record.
        if (nB >= 0x03 && (frame[5] & 0x01) != 0) {       // proxy MAVLink
            proxy++;
            if (nB + 4 < len - 2) feedMavlink(nB + 4, len - 2);
            return;
        }
        int off = nB + 7;
        // Otherwise the class byte follows the nB block, and a u16 after it packs the id (high
        // bits) and tipo (low 3 bits). Data starts 3 bytes after the class byte.
        if (off > len - 2 || (u8(frame, nB + 4) & 0x03) != 1) return;
        int header = u16(frame, nB + 5);
        dispatch(header >> 3, header & 0x07, off, len - 2);
    }

    private byte[] mavBuf = null;
    private int mavLen = 0;

    // MAVLink v1/v2 en flujo: los trozos que llegan por KP2 se acumulan en un buffer de arrastre
    // y se procesan los mensajes completos; msgid 24 = GPS_RAW_INT con CRC-X25 bueno → punto GPS.
    private void feedMavlink(int start, int end) {
        // The buffer is allocated on the first proxy frame and kept for later ones.
        byte[] mb = mavBuf != null ? mavBuf : (mavBuf = new byte[8192]);
        int ml = mavLen;
        // If the carry buffer fills, writing restarts at 0 and overwrites the bytes held.
        for (int k = start; k < end; k++) { if (ml >= mb.length) ml = 0; mb[ml++] = frame[k]; }
        int p = 0;
        while (p < ml) {
            int magic = mb[p] & 0xFF;
            if (magic != 0xFD && magic != 0xFE) { p++; continue; }
            boolean v2 = magic == 0xFD;
            int hl = v2 ? 10 : 6;
            if (p + hl > ml) { break; }                    // header incompleto → más bytes
            int pl = mb[p + 1] & 0xFF;
            // The total is the header, the payload and 2 CRC bytes, plus 13 signature bytes when a
            // v2 message has incompat flag bit 0 set.
            int total = hl + pl + 2 + (v2 && (mb[p + 2] & 0x01) != 0 ? 13 : 0);
            if (p + total > ml) { break; }                  // mensaje incompleto → más bytes
            int msgid = v2 ? ((mb[p + 7] & 0xFF) | ((mb[p + 8] & 0xFF) << 8) | ((mb[p + 9] & 0xFF) << 16))
                : (mb[p + 5] & 0xFF);
            if (msgid == 24) {                             // GPS_RAW_INT, CRC X25 con CRC_EXTRA 24
                int crc = 0xFFFF;
                // The CRC covers everything after the magic byte up to the end of the payload,
                // then the per-message extra byte.
                for (int k = p + 1; k < p + hl + pl; k++) crc = x25(crc, mb[k] & 0xFF);
                crc = x25(crc, 24);
                if (crc != ((mb[p + hl + pl] & 0xFF) | ((mb[p + hl + pl + 1] & 0xFF) << 8))) {
                    p++;                                   // CRC malo: resincroniza en el byte siguiente
                    continue;
                }
                onMavlinkGpsRaw(mb, p + hl, pl);
            }
            // Messages with other ids are skipped whole without checking their CRC.
            p += total;
        }
        // A partial message is moved to the front to be completed by the next KP2 chunk.
        if (p > 0) System.arraycopy(mb, p, mb, 0, ml - p);
        mavLen = ml - p;
    }

    private void onMavlinkGpsRaw(byte[] d, int off, int len) {
        // A zero-filled 30-byte copy lets a short v2 payload read its missing trailing fields as
        // 0.
        byte[] p = new byte[30];
        System.arraycopy(d, off, p, 0, Math.min(30, len));
        int fixType = p[28] & 0xFF;
        double lat = s32(p, 8) / 1e7, lon = s32(p, 12) / 1e7;
        if (fixType < 2 || (Math.abs(lat) < 1e-4 && Math.abs(lon) < 1e-4)) return; // sin fix
        // time_usec (u64): sólo se usa como segundo del día si parece una estampa epoch en µs.
        double tu = u32(p, 0) + u32(p, 4) * 4294967296.0;
        // Above 1e15 µs (1e9 s) the value is read as Unix time and reduced to the second of its
        // day. For example, tu = 1e15 gives second 6400. Smaller values give NaN.
        double gpsSec = tu > 1e15 ? (tu / 1e6 % 86400) : Double.NaN;
        GpsPt last = gpsTrack.isEmpty() ? null : gpsTrack.get(gpsTrack.size() - 1);
        if (last != null && last.lat == lat && last.lon == lon && JsMath.sameOrBothUndef(last.nmeaSec, gpsSec)) return;
        GpsPt g = new GpsPt();
        g.lat = lat; g.lon = lon; g.depth = 0;
        g.timestamp = lastTimestamp; g.nmeaSec = gpsSec; g.seq = seqCounter++;
        gpsTrack.add(g);
        mavGps++;
    }

    private void dispatch(int id, int tipo, int off, int end) {
        int len = end - off;
        // The NMEA second is consumed by the first KP record dispatched after an RMC/GGA, whatever
        // its id. So only a distance arriving right after it gets that second.
        double fg = ggaFreshSec; ggaFreshSec = Double.NaN;     // sólo vale para la trama siguiente al GGA/RMC
        switch (id) {
            case ID_TIMESTAMP:
                if (len >= 4) lastTimestamp = u32(frame, off);
                break;
            case ID_CHART:
                parseChart(tipo, off, len);
                break;
            case ID_NAV:
                parseNav(tipo, off, len);
                break;
            case ID_DIST:
                if (len >= 4) {
                    Dist d = new Dist();
                    // Example: a raw value of 12345 gives 12.345.
                    d.value = u32(frame, off) / 1000.0;
                    d.timestamp = lastTimestamp;
                    // Distances take the counter without advancing it, so they share seq with the
                    // next echo or GPS point.
                    d.seq = seqCounter;
                    d.nmeaSec = fg;
                    distances.add(d);
                }
                break;
        }
    }

    // Trama id 3: cabecera de 6 bytes [offset u16][resol u16][absoffset u16] + muestras.
    // El offset es la posición de las muestras dentro del ping; los huecos hasta él se
    // rellenan con 0 y se anotan con gap(). Un offset 0 con datos acumulados, un cambio de
    // resol/absoffset o un offset menor que lo acumulado cierran el ping actual.
    private void parseChart(int tipo, int off, int len) {
        if (tipo != 0 && tipo != 1) return;
        // The frame needs the 6-byte header and at least one sample.
        if (len < 7) return;
        int size = u16(frame, off), res = u16(frame, off + 2), abs = u16(frame, off + 4);
        off += 6; len -= 6;
        if (len <= 0) return;
        if (chartFirstFrame) { sampleResol = res; absOffset = abs; chartFirstFrame = false; }
        if ((size == 0 && chartSizeIncr != 0) || sampleResol != res || absOffset != abs) {
            // completeChart reads the *Last values, which still describe the frames of the closing
            // ping. This must run before they are overwritten at the end of the method.
            completeChart(chartVer);
            sampleResol = res; absOffset = abs;
            chartSizeIncr = 0; gapN = 0;
        }
        if (chartSizeIncr == size) {
            // A frame that would reach the end of fillChart is dropped while chartSizeIncr stays
            // put. The next frame in range then records the skipped span as a gap.
            if (size + len < fillChart.length) {
                System.arraycopy(frame, off, fillChart, chartSizeIncr, len);
                chartSizeIncr += len;
            }
        } else if (chartSizeIncr < size) {
            // hueco: frames perdidos entre lo acumulado y el offset recibido
            for (int k = chartSizeIncr; k < size && k < fillChart.length; k++) fillChart[k] = 0;
            gap(chartSizeIncr, Math.min(size, fillChart.length));
            if (size + len < fillChart.length) {
                System.arraycopy(frame, off, fillChart, size, len);
                chartSizeIncr = size + len;
            }
        } else {
            // offset menor que lo acumulado: ping nuevo
            completeChart(chartVer);
            sampleResol = sampleResolLast; absOffset = absOffsetLast;
            chartSizeIncr = 0; gapN = 0;
            // The new ping starts at a nonzero offset, so its first size bytes are zeroed and
            // marked as a gap.
            for (int k = 0; k < size && k < fillChart.length; k++) fillChart[k] = 0;
            gap(0, Math.min(size, fillChart.length));
            if (size + len < fillChart.length) {
                System.arraycopy(frame, off, fillChart, size, len);
                chartSizeIncr = size + len;
            }
        }
        // These describe the ping now accumulating, and completeChart uses them when that ping is
        // closed.
        sampleResolLast = res; absOffsetLast = abs; chartVer = tipo; chartTimestamp = lastTimestamp;
    }

    // Publica el ping acumulado. Tipo 1: fillChart viene entrelazado ch0,ch1,ch0,… y se separa
    // en dos ecos (channel 0 y 1). Pings de menos de 50 muestras se descartan.
    private void completeChart(int tipo) {
        if (chartSizeIncr <= 0) return;
        int sr = sampleResolLast, ao = absOffsetLast;
        if (sr <= 0) return;
        double res = sr / 1000.0;
        // Example: sr=500 and ao=200 give res=0.5 and off=0.1.
        double off = ao * (double) sr / 1e6;
        if (tipo == 1) {
            // An odd trailing byte is dropped. chartSizeIncr stays below 20000, so n fits in
            // dc0/dc1.
            int n = chartSizeIncr / 2;
            if (n < 50) return;
            byte[] c0 = dc0, c1 = dc1;  // buffers reutilizados (el sink los consume en la llamada)
            for (int k = 0; k < n; k++) { c0[k] = fillChart[2 * k]; c1[k] = fillChart[2 * k + 1]; }
            // Both channel echoes share this same gaps array, counted in per-channel samples.
            curGaps = gapsFor(n, 2);
            echograms.add(mkEcho(c0, n, res, off, 0));
            echograms.add(mkEcho(c1, n, res, off, 1));
            isDualChannel = true;
        } else {
            if (chartSizeIncr < 50) return;
            curGaps = gapsFor(chartSizeIncr, 1);
            echograms.add(mkEcho(fillChart, chartSizeIncr, res, off, 0));
        }
    }

    private Echo mkEcho(byte[] cols, int n, double res, double off, int ch) {
        Echo e = new Echo();
        e.gaps = curGaps;
        e.pos = -1;
        e.len = n; e.res = res; e.off = off; e.timestamp = chartTimestamp;
        e.seq = seqCounter++;
        e.channel = ch;
        // feed declares no checked exceptions, so a sink failure escapes as UncheckedIOException
        // and aborts the parse.
        try { sink.echo(e, cols, n); } catch (IOException ex) { throw new UncheckedIOException(ex); }
        return e;
    }

    private void parseNav(int tipo, int off, int len) {
        if (tipo == 1 && len >= 32) {
            // Lat and lon are little-endian doubles at offsets 12 and 20, and depth is a float at
            // 28, hence len of at least 32.
            double lat = Double.longBitsToDouble(u32(frame, off + 12) | (u32(frame, off + 16) << 32));
            double lon = Double.longBitsToDouble(u32(frame, off + 20) | (u32(frame, off + 24) << 32));
            double dep = Float.intBitsToFloat(s32(frame, off + 28));
            // A point is dropped only when both coordinates are within 1e-4 of zero.
            if (Math.abs(lat) > 1e-4 || Math.abs(lon) > 1e-4) addNav(lat, lon, dep);
        } else if (tipo == 2 && len >= 26) {
            double lat = s32(frame, off + 8) * 1e-7;
            double lon = s32(frame, off + 12) * 1e-7;
            if (Math.abs(lat) > 1e-4 || Math.abs(lon) > 1e-4) addNav(lat, lon, 0);
        }
    }

    private void addNav(double lat, double lon, double depth) {
        GpsPt g = new GpsPt();
        g.lat = lat; g.lon = lon; g.depth = depth;
        g.timestamp = lastTimestamp; g.seq = seqCounter++;
        gpsTrack.add(g);
    }

    // X.25 (CRC-16/MCRF4XX), el acumulado de MAVLink
    private static int x25(int crc, int b) {
        int tmp = b ^ (crc & 0xFF);
        tmp = (tmp ^ (tmp << 4)) & 0xFF;
        return ((crc >> 8) ^ (tmp << 8) ^ (tmp << 3) ^ (tmp >> 4)) & 0xFFFF;
    }

    // Frase NMEA completa ($...*hh): valida el checksum XOR y despacha RMC/GGA/DBT.
    private void checkNMEA() {
        int len = frameLen;
        if (len < 10) return;
        String s = new String(frame, 0, len, StandardCharsets.ISO_8859_1);
        int cs = s.lastIndexOf('*');
        if (cs < 0) return;
        int x = 0;
        // The XOR runs over the characters between '$' and '*', both excluded.
        for (int k = 1; k < cs; k++) x ^= s.charAt(k);
        double got = JsMath.parseInt(sub(s, cs + 1, cs + 3), 16);
        if (Double.isNaN(got) || x != got) { errors++; return; }
        nmea++;
        int comma = s.indexOf(',');
        if (comma < 0) return;
        // Only the three characters before the first comma are compared, so the talker prefix is
        // ignored: "$GPRMC" and "$GNRMC" both match.
        String type = sub(s, comma - 3, comma);
        if (type.equals("RMC")) parseRMC(s);
        else if (type.equals("GGA")) parseGGA(s);
        else if (type.equals("DBT")) parseDBT(s);
    }

    static String sub(String s, int a, int b) {
        int len = s.length();
        a = Math.max(0, Math.min(len, a)); b = Math.max(0, Math.min(len, b));
        // Indices are clamped to the string and swapped when reversed, so this never throws. For
        // example, sub("abc", 5, 1) gives "bc".
        return a <= b ? s.substring(a, b) : s.substring(b, a);  // JS substring() intercambia; Java no
    }

    // Segundo del día de un campo hhmmss(.ss); NaN si no es válido.
    static double nmeaSecOfDay(String v) {
        if (v == null || v.length() < 6) return Double.NaN;
        // Example: "123519.50" gives 12*3600 + 35*60 + 19.5 = 45319.5.
        double s = JsMath.number(v.substring(0, 2)) * 3600
            + JsMath.number(v.substring(2, 4)) * 60 + JsMath.parseFloat(v.substring(4));
        return Double.isNaN(s) || Double.isInfinite(s) ? Double.NaN : s;
    }

    static double latToDeg(String val, String hem) {
        if (val == null || val.isEmpty() || hem == null || hem.isEmpty()) return Double.NaN;
        double d = JsMath.parseInt(sub(val, 0, 2), 10), min = JsMath.parseFloat(sub(val, 2, val.length()));
        if (Double.isNaN(d) || Double.isNaN(min)) return Double.NaN;
        // Example: "4807.038" with "N" gives 48 + 7.038/60 ≈ 48.1173. Any hemisphere other than
        // "S" counts as positive.
        double dd = d + min / 60;
        return hem.equals("S") ? -dd : dd;
    }
    static double lonToDeg(String val, String hem) {
        if (val == null || val.isEmpty() || hem == null || hem.isEmpty()) return Double.NaN;
        // Longitude uses three degree digits. For example, "01131.000" gives 11 + 31/60 ≈ 11.5167.
        // Any hemisphere other than "W" counts as positive.
        double d = JsMath.parseInt(sub(val, 0, 3), 10), min = JsMath.parseFloat(sub(val, 3, val.length()));
        if (Double.isNaN(d) || Double.isNaN(min)) return Double.NaN;
        double dd = d + min / 60;
        return hem.equals("W") ? -dd : dd;
    }

    private void parseRMC(String s) {
        // Keeping the empty fields keeps the field indices fixed.
        String[] f = s.split(",", -1);   // JS split(',') no descarta vacíos
        if (f.length < 10 || !f[2].equals("A")) return;  // RMC(active): status A
        double lat = latToDeg(f[3], f[4]), lon = lonToDeg(f[5], f[6]);
        if (Double.isNaN(lat) || Double.isNaN(lon)) return;
        if (Math.abs(lat) < 1e-4 && Math.abs(lon) < 1e-4) return;
        // RMC also sets the fresh second that the next KP distance will take.
        double ns = nmeaSecOfDay(f[1]); ggaFreshSec = ns;
        GpsPt g = new GpsPt();
        g.lat = lat; g.lon = lon; g.timestamp = lastTimestamp; g.nmeaSec = ns;
        g.seq = seqCounter++;
        gpsTrack.add(g);
        // The point is stored before watch may throw, so the track keeps the fix at which the jump
        // was seen.
        watch(ns);
    }

    private void parseGGA(String s) {
        String[] f = s.split(",", -1);
        if (f.length < 10) return;
        double q = JsMath.parseInt(f[6], 10);
        if (Double.isNaN(q) || q == 0) return;  // GGA(quality != 0)
        double lat = latToDeg(f[2], f[3]), lon = lonToDeg(f[4], f[5]);
        if (Double.isNaN(lat) || Double.isNaN(lon)) return;
        if (Math.abs(lat) < 1e-4 && Math.abs(lon) < 1e-4) return;
        // The fresh second is set even when the repeated GGA below is discarded, and watch then
        // does not run.
        double ns = nmeaSecOfDay(f[1]); ggaFreshSec = ns;
        long ts = lastTimestamp;
        GpsPt prev = gpsTrack.isEmpty() ? null : gpsTrack.get(gpsTrack.size() - 1);
        // descarta el GGA que repite posición y timestamp del último punto
        if (prev != null && Math.abs((double) prev.timestamp - ts) <= 0.5
                && prev.lat == lat && prev.lon == lon) return;
        GpsPt g = new GpsPt();
        g.lat = lat; g.lon = lon; g.timestamp = ts; g.nmeaSec = ns; g.seq = seqCounter++;
        gpsTrack.add(g);
        watch(ns);
    }

    private void parseDBT(String s) {
        String[] f = s.split(",", -1);
        if (f.length < 5) return;
        // Field 3 is the metres value of DBT. Distances from DBT carry no NMEA second.
        double v = JsMath.parseFloat(f[3]);
        if (Double.isNaN(v) || Double.isInfinite(v) || v <= 0) return;  // DBT(depth <= 0 → desecha)
        Dist d = new Dist();
        d.value = v; d.timestamp = lastTimestamp; d.seq = seqCounter;
        distances.add(d);
    }
}
