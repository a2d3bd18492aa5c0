package es.sylalin.native3d;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Capas de resolucion maxima fuera del heap.
 *
 * Cada campo se suelta del objeto y se vuelve a leer del disco cuando hace
 * falta:
 *  - del fichero del cache (lazyAt), leyendo solo el trozo de cada campo;
 *  - de una copia propia para las capas que no estan en ese fichero.
 */
final class HqSpill {
  private SceneData scene;
  private boolean out;
  private final File own;
  private final Map<String, Src> where = new HashMap<>();
  private final Object lock = new Object();
  private int users;
  private HQ.Result hq;

  HqSpill(File dir) {
    // The name carries the current time and a random id so each spill gets its own file;
    // deleteStale removes any file with this prefix.
    own = new File(dir, "u3d_spill_" + System.currentTimeMillis() + "_" + UUID.randomUUID() + ".bin");
  }

  static final String[] HQ_FIELDS = {
    "base", "geo", "nrm", "ao", "weed", "conf", "shade"
  };
  static final Set<String> LAZY = new HashSet<>(
      Arrays.asList(HQ_FIELDS));

  /**
   * Saca del heap las capas de maxima resolucion de la escena. Devuelve los
   * MB que quedan en disco.
   */
  long spill(SceneData scene) {
    synchronized (lock) {
      // Spill runs once per object: out stays true until delete(), so a second call returns 0 and
      // keeps the first registration.
      if (scene == null || scene.hq == null || out) return 0;
      this.scene = scene;
      this.hq = scene.hq;
      where.clear();

      // 1) capas que ya estan en el fichero del cache
      long bytes = 0;
      if (scene.lazyAt != null && scene.lazyFile != null) {
        for (Map.Entry<String, long[]> e : scene.lazyAt.entrySet()) {
          String name = e.getKey();
          if (name.equals("normal")) {
            // The cache's normal only backs normalKeep when normalKeep is the very same array as
            // scene.normal. Otherwise it is skipped and written to the own file below.
            if (scene.normalKeep == null || scene.normalKeep != scene.normal) continue;
            name = "normalKeep";
          }
          Src s = new Src();
          s.file = scene.lazyFile;
          s.offset = e.getValue()[0];
          s.count = e.getValue()[1];
          s.elementSize = (int) e.getValue()[2];
          s.littleEndian = true;
          s.len = scene.lazyLen;
          s.time = scene.lazyTime;
          where.put(name, s);
          bytes += s.count * s.elementSize;
        }
      }

      // 2) las capas que no vienen del cache se escriben a un fichero propio
      RandomAccessFile raf = null;
      FileChannel ch = null;
      ByteBuffer buf = null;
      long pos = 0;
      try {
        for (String name : HQ_FIELDS) {
          // Cache entries use "hq." keys, so layers already readable from the cache file are not
          // written again.
          if (where.containsKey("hq." + name)) continue;
          Object data = get(hq, name);
          if (data == null) continue;
          if (ch == null) {
            raf = new RandomAccessFile(own, "rw");
            // Truncates whatever an earlier file of the same name held.
            raf.setLength(0);
            ch = raf.getChannel();
            // Chunks go out in native order, and own() records that order so read() decodes them
            // back correctly.
            buf = ByteBuffer.allocateDirect(1 << 20).order(ByteOrder.nativeOrder());
          }
          long n = write(ch, buf, pos, data);
          where.put("hq." + name, own(pos, data));
          pos += n;
          bytes += n;
        }
        if (scene.normalKeep != null && !where.containsKey("normalKeep")) {
          if (ch == null) {
            raf = new RandomAccessFile(own, "rw");
            raf.setLength(0);
            ch = raf.getChannel();
            buf = ByteBuffer.allocateDirect(1 << 20).order(ByteOrder.nativeOrder());
          }
          long n = write(ch, buf, pos, scene.normalKeep);
          where.put("normalKeep", own(pos, scene.normalKeep));
          // This is the last write, so pos is not advanced.
          bytes += n;
        }
        if (ch != null) {
          // Length and date are taken only after all writes are forced, so acquire() compares
          // against the finished file.
          ch.force(false);
          long len = own.length();
          long time = own.lastModified();
          for (Src s : where.values()) {
            if (s.file == own) { s.len = len; s.time = time; }
          }
        }
      } catch (Throwable t) {
        SceneBuilder.log("capas fuera del heap: no se pudo escribir (" + t + "), se quedan en memoria");
        // retirar las que ya se hubiesen escrito a este fichero
        for (Iterator<Map.Entry<String, Src>> it = where.entrySet().iterator(); it.hasNext(); ) {
          if (it.next().getValue().file == own) it.remove();
        }
      } finally {
        if (raf != null) try { raf.close(); } catch (Throwable ignored) {}
      }

      // se sueltan del heap las capas que tienen copia en disco
      for (String name : HQ_FIELDS) {
        if (where.containsKey("hq." + name)) set(hq, name, null);
      }
      if (where.containsKey("normalKeep")) scene.normalKeep = null;
      out = true;
      // Whole MiB, rounded down: 3,145,728 bytes gives 3, and under 1 MiB gives 0.
      return bytes >> 20;
    }
  }

  private Src own(long offset, Object data) {
    Src s = new Src();
    s.file = own;
    s.offset = offset;
    if (data instanceof float[]) {
      s.elementSize = 4;
      s.count = ((float[]) data).length;
    } else {
      s.elementSize = 1;
      s.count = ((byte[]) data).length;
    }
    s.littleEndian = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
    return s;
  }

  /**
   * Trae al heap las capas indicadas (o todas si no se indica nada).
   * Cuenta usuarios: la ultima en soltar (release) las vuelve a tirar.
   */
  void acquire(String... fields) {
    synchronized (lock) {
      // Counts even when nothing is spilled, so every release() has a matching increment.
      users++;
      if (!out || hq == null) return;
      for (Map.Entry<String, Src> e : where.entrySet()) {
        String key = e.getKey();
        // A requested field matches its bare name or "hq." plus it; null or empty means every
        // field.
        if (fields != null && fields.length > 0 && !contains(fields, key)) continue;
        if (key.startsWith("hq.")) {
          if (get(hq, key.substring(3)) != null) continue;
        } else if (scene.normalKeep != null) continue;
        Src s = e.getValue();
        try {
          // el fichero cambio desde que se registro el trozo: no se lee
          if (s.file.length() != s.len || s.file.lastModified() != s.time)
            throw new IOException("el fichero ha cambiado");
          Object data = read(s);
          if (key.startsWith("hq.")) set(hq, key.substring(3), data);
          else scene.normalKeep = (byte[]) data;
        } catch (Throwable t) {
          // On failure the field stays null; the next acquire() tries again.
          SceneBuilder.log("capas fuera del heap: no se pudo leer " + key + ": " + t);
        }
      }
    }
  }

  /** La ultima sesion que uso las capas las suelta. */
  void release() {
    synchronized (lock) {
      // Clamped so an extra release() cannot push the count below zero.
      users = Math.max(0, users - 1);
      if (users > 0 || !out || hq == null) return;
      for (String f : HQ_FIELDS) {
        if (where.containsKey("hq." + f)) set(hq, f, null);
      }
      if (where.containsKey("normalKeep")) scene.normalKeep = null;
    }
  }

  /** Olvida las capas y borra la copia propia. */
  void delete() {
    synchronized (lock) {
      out = false;
      hq = null;
      scene = null;
      where.clear();
      // Only the own copy is removed; the cache file is left as is.
      own.delete();
    }
  }

  /** Borra las copias propias que quedaron en el directorio. */
  static void deleteStale(File cacheDir) {
    try {
      File[] fs = cacheDir.listFiles();
      if (fs == null) return;
      for (File f : fs) {
        if (f.getName().startsWith("u3d_spill_")) f.delete();
      }
    } catch (Throwable ignored) {}
  }

  /** Carga en la escena las capas hq. que estan en el fichero del cache. */
  static void loadLazy(SceneData scene) throws IOException {
    if (scene.lazyAt == null || scene.lazyFile == null) return;
    for (Map.Entry<String, long[]> e : scene.lazyAt.entrySet()) {
      if (!e.getKey().startsWith("hq.")) continue;
      Src s = new Src();
      s.file = scene.lazyFile;
      s.offset = e.getValue()[0];
      s.count = e.getValue()[1];
      s.elementSize = (int) e.getValue()[2];
      // Unlike acquire(), this does not check the file's length or date.
      s.littleEndian = true;
      set(scene.hq, e.getKey().substring(3), read(s));
    }
  }

  /** Suelta las capas hq. que se pueden volver a leer del fichero del cache. */
  static void dropLazy(SceneData scene) {
    if (scene.lazyAt == null) return;
    for (String name : scene.lazyAt.keySet()) {
      if (name.startsWith("hq.")) set(scene.hq, name.substring(3), null);
    }
  }

  private static boolean contains(String[] fields, String key) {
    for (String f : fields) {
      if (key.equals(f) || key.equals("hq." + f)) return true;
    }
    return false;
  }

  private static Object get(Object o, String name) {
    // Only public fields are reached. Any failure returns null, which spill() treats as a missing
    // layer.
    try { return o.getClass().getField(name).get(o); } catch (Throwable t) { return null; }
  }

  private static void set(Object o, String name, Object v) {
    try { o.getClass().getField(name).set(o, v); } catch (Throwable ignored) {}
  }

  private static long write(FileChannel ch, ByteBuffer buf, long at, Object data)
      throws IOException {
    long pos = at;
    if (data instanceof float[]) {
      float[] f = (float[]) data;
      for (int i = 0; i < f.length; ) {
        buf.clear();
        // With a 1 MiB buffer this is at most 262,144 floats per chunk.
        int n = Math.min(f.length - i, buf.capacity() / 4);
        buf.asFloatBuffer().put(f, i, n);
        i += n;
        // The float view does not move buf's position, so the limit is set to the bytes written.
        buf.limit(n * 4);
        while (buf.hasRemaining()) pos += ch.write(buf, pos);
      }
    } else {
      byte[] b = (byte[]) data;
      for (int i = 0; i < b.length; ) {
        buf.clear();
        int n = Math.min(b.length - i, buf.capacity());
        buf.put(b, i, n);
        i += n;
        buf.flip();
        while (buf.hasRemaining()) pos += ch.write(buf, pos);
      }
    }
    return pos - at;
  }

  private static Object read(Src s) throws IOException {
    RandomAccessFile raf = new RandomAccessFile(s.file, "r");
    try {
      // The mapped size is count times elementSize. The int casts below only hold for counts
      // within int range.
      MappedByteBuffer m = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, s.offset,
          s.count * s.elementSize);
      m.order(s.littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
      // Element size 4 means float data; any other size is read as bytes.
      if (s.elementSize == 4) {
        float[] f = new float[(int) s.count];
        m.asFloatBuffer().get(f);
        return f;
      }
      byte[] b = new byte[(int) s.count];
      m.get(b);
      return b;
    } finally {
      raf.close();
    }
  }

  private static final class Src {
    File file;
    long offset;
    long count;
    int elementSize;
    boolean littleEndian;
    long len;           // tamano y fecha del fichero al registrar el trozo:
    long time;          // permiten detectar que el fichero cambio
  }
}
