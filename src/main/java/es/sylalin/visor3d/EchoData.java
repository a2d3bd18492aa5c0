package es.sylalin.visor3d;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;

/**
 * Datos acústicos por columnas de bytes. Origen doble: una amplitud ya en RAM
 * ({@link #fromAmp}) o columnas volcadas por el {@link Builder}, en memoria o en un
 * fichero temporal respaldado por segmentos {@code MappedByteBuffer} de 1&nbsp;GiB.
 * Ambos caminos se leen igual vía {@link #read}.
 */
public final class EchoData {

  /** Medio tamaño de la ventana deslizante de máximo (±15 columnas). */
  private static final int FBS_STEPS = 15;

  /** Tamaño de cada segmento en memoria (debe caber bajo el límite de mmap). */
  private static final long SEG = 1L << 30;

  public final int n;
  /** Offset en bytes de cada columna en el bloque. */
  final long[] start;
  /** Longitud de cada columna en bytes (0 = columna vacía). */
  final int[] len;
  final double[] res;
  final double[] off;
  final long[] ts;

  private final File file;
  private final ByteBuffer[] seg; // segmentos de datos (mapeados del fichero o un arreglo en RAM)

  /** Amplitud en RAM; si está, {@link #read} copia sus filas en lugar de leer {@code seg}. */
  private final Amp amp;

  /** Caché perezoso del máximo de {@code sl} en la ventana deslizante de ±{@link #FBS_STEPS}
   *  columnas alrededor de cada columna. */
  private volatile int[] ownWin;

  public final double maxRange;

  private EchoData(int n, long[] start, int[] len,
                   double[] res, double[] off, long[] ts, ByteBuffer[] seg, File file) {
    this(n, start, len, res, off, ts, seg, file, null);
  }

  /** Calcula el alcance máximo a partir de la longitud, resolución y desplazamiento
   *  de cada columna. */
  private EchoData(int n, long[] start, int[] len,
                   double[] res, double[] off, long[] ts, ByteBuffer[] seg, File file,
                   Amp amp) {
    this.n = n;
    this.start = start;
    this.len = len;
    this.res = res;
    this.off = off;
    this.ts = ts;
    this.seg = seg;
    this.file = file;
    this.amp = amp;
    double mr = 0;
    for (int c = 0; c < n; c++) {
      int ln = len[c];
      if (ln == 0) continue; // columna vacía: sin altura útil
      double r = res[c];
      if (r <= 0) continue;
      // Example: off 2.0, 100 bytes at res 0.05 gives an end of 7.0. Columns with zero or negative
      // resolution are skipped.
      double end = off[c] + ln * r;
      if (end > mr) mr = end;
    }
    maxRange = mr;
  }

  public int length(int c) { return len[c]; }

  /** Longitud de la columna {@code c} recortada por el MAYOR {@code sl} en una ventana
   *  deslizante de ±{@link #FBS_STEPS} columnas alrededor de {@code c}. Sin amplitud o
   *  sin {@code sl}, devuelve {@link #length}. */
  public int ownLength(int c) {
    Amp af = amp;
    if (af == null || af.sl == null) return len[c];
    int[] w = ownWin;
    if (w == null) {
      int[] sl = af.sl;
      int nh = Math.min(sl.length, len.length);
      int ln = len.length;
      w = new int[ln];
      for (int k = 0; k < ln; k++) {
        int m = 0;
        // For k = 20 the window covers columns 5 to 35, clipped to the last column that has sl.
        if (k < nh) for (int kk = Math.max(0, k - FBS_STEPS), end = Math.min(nh - 1, k + FBS_STEPS); kk <= end; kk++)
          if (sl[kk] > m) m = sl[kk]; else if (k >= nh) m = len[k];
        // Columns beyond sl keep their full length.
        if (k >= nh) m = len[k]; // fuera del alcance de sl: longitud de la columna
        w[k] = m;
      }
      // Two threads may both build the array, but they get identical contents, so the last write
      // is harmless.
      ownWin = w; // volatile: publicación segura (el cálculo es determinista)
    }
    // The window maximum can exceed this column's own length, so it is clipped.
    return Math.min(w[c], len[c]);
  }

  /** Longitud de la columna {@code c} recortada por su propio {@code sl}, sin ventana
   *  deslizante. Sin amplitud, sin {@code sl} o fuera de él, devuelve {@link #length}. */
  public int rawOwnLength(int c) {
    Amp af = amp;
    if (af == null || af.sl == null || c >= af.sl.length) return len[c];
    return Math.min(af.sl[c], len[c]);
  }

  Amp amp() { return amp; }

  public double res(int c) { return res[c]; }
  public double off(int c) { return off[c]; }
  /** Marca de tiempo de la columna {@code c}, o 0 si no hay marcas. */
  public long timestamp(int c) { return ts != null ? ts[c] : 0L; }

  /** Copia la columna {@code c} al arreglo {@code dst} (por trozos, ya que una columna
   *  puede cruzar el borde de un segmento de 1 GiB). */
  public void read(int c, byte[] dst) {
    if (amp != null) { // origen RAM: copia de fila
      amp.row(c, dst);
      return;
    }
    long s = start[c];
    int n = len[c];
    int done = 0;
    while (done < n) {
      // Split the absolute offset into a segment and a position inside it; for example, s = SEG +
      // 10 gives segment 1, position 10.
      int si = (int) (s / SEG);
      int off = (int) (s % SEG);
      // Each read uses its own duplicate, so concurrent reads never move a shared position.
      ByteBuffer b = seg[si].duplicate();
      ((Buffer) b).position(off);
      // A column can cross a segment edge. One that starts 4 bytes before the edge with 10 bytes
      // takes 4 bytes here, then 6 bytes from offset 0 of the next segment.
      int take = Math.min(n - done, b.remaining());
      b.get(dst, done, take);
      done += take;
      s += take;
    }
  }

  /** Borra el fichero temporal, si lo hay; el origen RAM no tiene nada que cerrar. */
  public void close() {
    if (file != null) {
      //noinspection ResultOfMethodCallIgnored
      file.delete();
    }
  }

  /**
   * Envuelve una amplitud ya en RAM; el alcance máximo se calcula en el constructor.
   */
  public static EchoData fromAmp(Amp a, double[] res, double[] off, long[] ts) {
    // start stays null because read takes the amp path and never looks at it.
    return new EchoData(a.n, null, a.len, res, off, ts,
        null, null, a);
  }

  /** Construye los datos a partir de columnas en memoria; con {@code workDir} se vuelcan
   *  a un fichero temporal en él. */
  public static EchoData fromArrays(byte[][] cols, double[] res, double[] off, long[] ts,
                                    File workDir) throws IOException {
    Builder b = new Builder(cols.length, workDir);
    try {
      for (int c = 0; c < cols.length; c++) {
        b.add(cols[c], res[c], off[c], ts != null ? ts[c] : 0L);
      }
    } catch (IOException | RuntimeException e) {
      if (b.raf != null) {
        // Cerrar el fichero cierra también su canal y el flujo que escribe sobre él.
        try { b.raf.close(); } catch (IOException x) { e.addSuppressed(x); }
        //noinspection ResultOfMethodCallIgnored
        b.file.delete();
      }
      throw e;
    }
    return b.build();
  }

  /**
   * Acumula columnas y las reparte en segmentos de {@link #SEG} bytes.
   */
  public static final class Builder {
    private final long[] start;
    private final int[] len;
    private final double[] res;
    private final double[] off;
    private final long[] ts;
    private final int cap;
    private int n;
    private long pos;

    private final File file;
    private final RandomAccessFile raf;
    private final FileChannel ch;
    private final BufferedOutputStream out;
    /** Destino en memoria cuando no hay directorio de trabajo. */
    private ByteArrayOutputStream heap;

    /**
     * Con {@code workDir} las columnas van a un fichero temporal en él; sin él, a memoria.
     */
    public Builder(int n, File workDir) throws IOException {
      this.cap = n;
      this.start = new long[n];
      this.len = new int[n];
      this.res = new double[n];
      this.off = new double[n];
      this.ts = new long[n];
      if (workDir != null) {
        File tmp = File.createTempFile("echo", ".amp", workDir);
        tmp.deleteOnExit();
        this.file = tmp;
        this.raf = new RandomAccessFile(tmp, "rw");
        this.ch = raf.getChannel();
        this.out = new BufferedOutputStream(
            Channels.newOutputStream(ch), 64 * 1024);
      } else {
        this.file = null;
        this.raf = null;
        this.ch = null;
        this.heap = new ByteArrayOutputStream(1 << 20); // capacidad inicial de 1 MiB
        this.out = new BufferedOutputStream(heap, 64 * 1024);
      }
    }

    public void add(byte[] col, double resM, double offM, long tsMs) throws IOException {
      int ln = col != null ? col.length : 0;
      // Column n occupies bytes [pos, pos + ln). A null column is recorded as empty, and adding
      // more than cap columns overflows the arrays.
      start[n] = pos;
      len[n] = ln;
      res[n] = resM;
      off[n] = offM;
      ts[n] = tsMs;
      if (ln > 0) out.write(col, 0, ln);
      pos += ln;
      n++;
    }

    public EchoData build() throws IOException {
      // Flush first so the buffered tail is in the file before it is mapped.
      out.flush();
      ByteBuffer[] seg;
      if (ch != null) {
        // Segmentos de SEG bytes memoria-mapeados (límite de mmap del JVM).
        int nseg = (int) Math.max(1, (pos + SEG - 1) / SEG);
        seg = new ByteBuffer[nseg];
        for (int k = 0; k < nseg; k++) {
          long s = k * SEG;
          long l = Math.min(SEG, pos - s);
          seg[k] = ch.map(FileChannel.MapMode.READ_ONLY, s, Math.max(0, l));
        }
        // Mappings stay valid after the channel is closed.
        ch.close();
        raf.close();
      } else {
        // Origen RAM: un solo segmento sobre el arreglo acumulado.
        seg = new ByteBuffer[]{ByteBuffer.wrap(heap.toByteArray())};
        // toByteArray already made a copy, so the accumulator is released.
        heap = null;
      }
      if (n != cap) {
        // Deben añadirse exactamente cap columnas.
        throw new IllegalStateException("added " + n + " of " + cap + " columns");
      }
      return new EchoData(n, start, len, res, off, ts, seg, file);
    }
  }
}
