package es.sylalin.visor3d;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Reconoce los .klf que en realidad son varias grabaciones pegadas. Busca
 * saltos en la hora de las sentencias GGA y, para cada uno, localiza en los
 * ≤16 MB anteriores al GGA siguiente el offset exacto del corte a partir de
 * las tramas binarias. Los tramos con menos de MIN_GGA sentencias se unen al
 * vecino.
 */
final class KlfParts {

  /** Mínimo de sentencias GGA por parte. */
  static final int MIN_GGA = 60;
  /** Máximo de roturas admitidas; con más no se parte. */
  static final int MAX_BREAKS = 40;
  /**
   * Search window before the next GGA in boundary: 16 << 20 = 16,777,216 bytes, small enough that
   * the window length always fits an int.
   */
  static final int MAX_WIN = 16 << 20;

  /** Parte: rango de bytes [from,to), su índice y el primer segundo GGA. */
  static final class Part {
    final long from, to;
    final int fileIdx;
    final double t0;
    Part(long from, long to, int fileIdx, double t0) {
      this.from = from; this.to = to; this.fileIdx = fileIdx; this.t0 = t0;
    }
    @Override public String toString() {
      return "[" + from + "," + to + ") #" + fileIdx + " t0=" + t0;
    }
  }

  /** Secuencia $GPGGA con fix válido (segundo-del-día) y su offset. */
  static final class Gga {
    int n;
    double[] sec = new double[1024];
    long[] pos = new long[1024];
  }

  private KlfParts() {}

  /** List&lt;Part&gt; si hay ≥2 partes útiles; null si es un solo log. */
  static List<Part> find(String path) throws IOException {
    long len = new File(path).length();
    Gga gga = scanGga(path);
    // Fewer than 2 × MIN_GGA = 120 sentences cannot give two parts of MIN_GGA each.
    if (gga.n < MIN_GGA * 2) return null;
    // Roturas: salto temporal negativo (tolera el rollover 23:59→00:00) o
    // stream detenido >5 min.
    List<Integer> idx = new ArrayList<Integer>();
    for (int i = 1; i < gga.n; i++)
      if (isBreak(gga.sec[i] - gga.sec[i - 1])) idx.add(i);
    // More than MAX_BREAKS jumps is treated as a single log rather than split.
    if (idx.isEmpty() || idx.size() > MAX_BREAKS) return null;
    List<Integer> breaks = new ArrayList<Integer>();
    List<Long> cand = new ArrayList<Long>();
    List<Character> reason = new ArrayList<Character>();
    for (int i : idx) {
      double tA = gga.sec[i - 1], tB = gga.sec[i];
      // Each window starts no earlier than the previous GGA, so the cut offsets come out ascending
      // and the parts built below never overlap.
      long[] bd = boundary(path, gga.pos[i - 1], gga.pos[i]);
      if (bd[1] == 'C') continue; // sin corte reconocible
      breaks.add(i); cand.add(bd[0]); reason.add((char) bd[1]);
    }
    if (breaks.isEmpty()) return null;
    // Los tramos con menos de MIN_GGA sentencias se unen al vecino.
    for (;;) {
      boolean dropped = false;
      // Segment j covers GGA indices [a,b) between breaks j-1 and j. A short segment drops the
      // break after it, or the last break if it is the final segment, so it merges with a
      // neighbour. The scan restarts after each removal until every segment has MIN_GGA.
      for (int j = 0; j <= breaks.size(); j++) {
        int a = j == 0 ? 0 : breaks.get(j - 1);
        int b = j < breaks.size() ? breaks.get(j) : gga.n;
        if (b - a < MIN_GGA) {
          // The index is an int, so remove works by position, not by value. The three lists stay
          // parallel only if each loses the same position.
          breaks.remove(Math.min(j, breaks.size() - 1));
          cand.remove(Math.min(j, cand.size() - 1));
          reason.remove(Math.min(j, reason.size() - 1));
          dropped = true; break;
        }
      }
      if (!dropped) break;
    }
    if (breaks.isEmpty()) return null;
    List<Part> parts = new ArrayList<Part>();
    long from = 0;
    for (int j = 0; j <= cand.size(); j++) {
      long to = j < cand.size() ? cand.get(j) : len;
      // Stays infinite if no GGA falls inside the byte range.
      double t0 = Double.POSITIVE_INFINITY;
      for (int i = 0; i < gga.n; i++)
        if (gga.pos[i] >= from && gga.pos[i] < to && gga.sec[i] < t0) t0 = gga.sec[i];
      parts.add(new Part(from, to, j, t0));
      from = to;
    }
    StringBuilder log = new StringBuilder("[merge] .klf unido: " + parts.size() + " partes (límites");
    for (int i = 0; i < cand.size(); i++) log.append(' ').append(cand.get(i))
        .append((char) (int) reason.get(i));
    Collections.sort(parts, new java.util.Comparator<Part>() {
      public int compare(Part a, Part b) {
        return Integer.compare(a.fileIdx, b.fileIdx);
      }
    });
    log.append("), orden");
    for (Part p : parts) log.append(' ').append(p.fileIdx);
    DepthPipeline.info(log.toString());
    return parts;
  }

  /** Escanea las sentencias GGA válidas del archivo con su instante y offset. */
  static Gga scanGga(String path) throws IOException {
    final Gga gga = new Gga();
    // 4 MiB of scan plus a 256-byte tail (4,194,304 + 256).
    byte[] chunk = new byte[4194560];
    int carry = 0;
    long ofs = 0;
    InputStream in = new FileInputStream(path);
    try {
      boolean eof = false;
      while (!eof || carry > 0) {
        while (!eof && carry < chunk.length) {
          int r = in.read(chunk, carry, chunk.length - carry);
          if (r <= 0) { eof = true; break; }
          carry += r;
          KlfLoader.onBytes(r);
        }
        // Sin EOF se dejan 256 bytes de cola para la siguiente vuelta.
        int limit = eof ? carry : carry - 256;
        // The tail is longer than the 128-byte sentence limit plus the two checksum digits. A
        // sentence starting before limit is therefore complete in the buffer, and one starting in
        // the tail is scanned on the next round.
        for (int i = 0; i < limit; i++) {
          if (chunk[i] != '$') continue;
          double t = parseGgaSeconds(chunk, i, carry);
          if (!Double.isNaN(t)) {
            if (gga.n == gga.sec.length) {
              gga.sec = Arrays.copyOf(gga.sec, gga.n * 2);
              gga.pos = Arrays.copyOf(gga.pos, gga.n * 2);
            }
            gga.sec[gga.n] = t; gga.pos[gga.n] = ofs + i; gga.n++;
          }
        }
        if (eof) break;
        carry -= limit;
        System.arraycopy(chunk, limit, chunk, 0, carry);
        // ofs always holds the file offset of chunk[0], so gga.pos are absolute file offsets.
        ofs += limit;
      }
    } finally { in.close(); }
    return gga;
  }

  /**
   * Segundo-del-día de la $..GGA que empieza en start, o NaN. Exige
   * caracteres imprimibles hasta el '*' (a menos de 128 bytes), al menos 9
   * caracteres antes del '*', checksum válido, fix distinto de 0 y posición
   * no nula.
   */
  private static double parseGgaSeconds(byte[] buf, int start, int end) {
    int stop = Math.min(end, start + 128);
    int star = -1;
    for (int k = start + 1; k < stop; k++) {
      int c = buf[k] & 0xff;
      if (c == '*') { star = k; break; }
      if (c < 0x20 || c > 0x7e) return Double.NaN; // binario: no es $GP legible
    }
    // The two checksum digits after '*' must also lie inside the buffer.
    if (star < 0 || star + 2 >= end) return Double.NaN;
    int w = star - start;
    if (w < 9) return Double.NaN;
    // ISO-8859-1 maps each byte to one char, so string indices match buffer offsets from start.
    String s = new String(buf, start, w + 3, StandardCharsets.ISO_8859_1);
    int comma = s.indexOf(',');
    // Any talker prefix is accepted as long as the first field ends in GGA.
    if (comma < 3 || !s.startsWith("GGA", comma - 3)) return Double.NaN;
    int cs = 0;
    // The checksum is the XOR of every char between '$' and '*', both excluded.
    for (int i = 1; i < w; i++) cs ^= s.charAt(i);
    double exp = JsMath.parseInt(KlfParser.sub(s, w + 1, w + 3), 16);
    if (Double.isNaN(exp) || cs != exp) return Double.NaN;
    // $GPGGA: time,lat,N,lon,E,fix(6),sats(7),...
    String[] f = s.split(",", -1);
    if (f.length < 10) return Double.NaN;
    double fix = JsMath.parseInt(f[6], 10);
    if (Double.isNaN(fix) || fix == 0) return Double.NaN;
    double lat = KlfParser.latToDeg(f[2], f[3]);
    double lon = KlfParser.lonToDeg(f[4], f[5]);
    if (Double.isNaN(lat) || Double.isNaN(lon)) return Double.NaN;
    // A 0,0 position (within 0.0001°) counts as no fix.
    if (Math.abs(lat) < 0.0001 && Math.abs(lon) < 0.0001) return Double.NaN;
    return KlfParser.nmeaSecOfDay(f[1]);
  }

  /** {offset del corte, motivo}: 'A' primera trama de tipo 1 (saltando las
   *  de flag 32 que la siguen) seguida de una de tipo 2; 'B' trama de tipo 1
   *  tras la cual el contador de la siguiente de tipo 2 no continúa el de la
   *  anterior; 'C' sin corte (offset nextGgaOfs). */
  static long[] boundary(String path, long prevGgaOfs, long nextGgaOfs) throws IOException {
    // The window starts at the previous GGA or 16 MiB before the next one, whichever is later.
    long from = Math.max(prevGgaOfs, nextGgaOfs - MAX_WIN);
    int wl = (int) (nextGgaOfs - from);
    byte[] m = new byte[wl];
    RandomAccessFile fd = new RandomAccessFile(path, "r");
    try { fd.seek(from); fd.readFully(m); }
    finally { fd.close(); }
    int[] pos = new int[1024];
    int[] kind = new int[1024]; // 0 NMEA u otra BB, 1 BB sin modo 1, 2 BB modo 1 tipo 3
    int[] flag = new int[1024];
    int[] a1 = new int[1024], a2 = new int[1024];
    int cp = 0, n = 0;
    while (cp < wl) {
      int ln = 0, en = cp + 1, k = -1, f = 0, x = 0, y = 0;
      // Binary frame layout: 0xBB 0x55, then the mode in the low two bits of byte 3, the type in
      // byte 4 and the payload length in byte 5. The frame is ln + 8 bytes, ending in a two-byte
      // checksum.
      if ((m[cp] & 0xff) == 0xBB && cp + 6 <= wl && (m[cp + 1] & 0xff) == 0x55) {
        ln = m[cp + 5] & 0xff;
        if (cp + 8 + ln <= wl && fletcher(m, cp, ln + 8)) {
          en = cp + 8 + ln;
          f = m[cp + 4] & 0xff;
          if ((m[cp + 3] & 3) != 1) {
            k = 1;
          } else if (f == 3 && ln >= 7) {
            // The counter is the little-endian 16-bit value in bytes 6–7. y = ln - 6 is how far
            // the next counter should advance.
            k = 2; x = (m[cp + 6] & 0xff) | ((m[cp + 7] & 0xff) << 8); y = ln - 6;
          } else k = 0;
        }
      } else if (m[cp] == '$') {
        int v = cp + 1;
        while (v < wl && v < cp + 128 && m[v] != '*') v++;
        if (v < wl && m[v] == '*') { en = Math.min(wl, v + 3); k = 0; }
      }
      // On an unrecognised byte, resync one byte further. A recognised frame is skipped whole, so
      // its payload is never rescanned for headers.
      if (k < 0) { cp++; continue; }
      if (n == pos.length) {
        pos = Arrays.copyOf(pos, pos.length * 2);
        kind = Arrays.copyOf(kind, kind.length * 2);
        flag = Arrays.copyOf(flag, flag.length * 2);
        a1 = Arrays.copyOf(a1, a1.length * 2);
        a2 = Arrays.copyOf(a2, a2.length * 2);
      }
      pos[n] = cp; kind[n] = k; flag[n] = f;
      a1[n] = x; a2[n] = y;
      n++;
      cp = en;
    }
    for (int i = 0; i < n; i++) {
      if (kind[i] != 1 || flag[i] == 32) continue;
      int j = i + 1;
      while (j < n && kind[j] == 1 && flag[j] == 32) j++;
      // The earliest match in the window wins.
      if (j < n && kind[j] == 2) return new long[] {from + pos[i], 'A'};
    }
    int lastPage = -1, lastLen = 0;
    for (int i = 0; i < n; i++) {
      if (kind[i] == 2) { lastPage = a1[i]; lastLen = a2[i]; continue; }
      if (kind[i] != 1 || lastPage < 0) continue;
      int j = i + 1;
      while (j < n && kind[j] == 1) j++;
      if (j >= n || kind[j] != 2) continue;
      int p2 = a1[j];
      // Example: counter 100 with ln 20 (y = 14) expects the next counter at 114. A counter of 0
      // is never taken as a break.
      if (p2 != 0 && p2 != lastPage + lastLen)
        return new long[] {from + pos[i], 'B'};
    }
    return new long[] {nextGgaOfs, 'C'};
  }

  private static boolean fletcher(byte[] b, int off, int total) {
    int s1 = 0, s2 = 0;
    // Sums bytes 2 .. total-3. With ln ≤ 255 that is at most 259 bytes, so s2 stays below about 17
    // million and the int cannot overflow. Only the low 8 bits are compared.
    for (int j = 0; j < total - 4; j++) { s1 += b[off + 2 + j] & 0xff; s2 += s1; }
    return (s1 & 0xff) == (b[off + total - 2] & 0xff)
        && (s2 & 0xff) == (b[off + total - 1] & 0xff);
  }

  /** Salto hacia atrás de más de 60 s que no sea el paso de medianoche, o
   *  stream detenido >5 min. */
  static boolean isBreak(double dt) {
    // Backward jumps of -85,800 s (23 h 50 min) or more are the midnight rollover; for example,
    // 86,399 → 0 gives -86,399. Jumps between -60 and 0 s and forward gaps up to 300 s are not
    // breaks.
    return dt < -60 && dt > -85800 || dt > 300;
  }
}
