package es.sylalin.visor3d;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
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

/**
 * Vierte a disco, fuera del heap de Java, las capas de calidad alta del terreno y el plano de
 * normales, y las vuelve a leer bajo demanda. Ante cualquier fallo de E/S las capas se quedan en
 * memoria, con un log.
 */
final class HqSpill {
    private final File own;                 // fichero propio del almacén
    private HQ.Result hq;                   // el terreno de calidad alta cuyas capas se vierten
    private SceneData scene;                // la escena propietaria, para dejar su plano de normales
    private final HashMap<String, Src> where = new HashMap<>(); // campo ("hq.x" / "normalKeep") → su origen en disco
    private boolean out;                    // ya se ha vertido a disco y liberado el heap
    private int users;                      // referencias vivas que han pedido las capas
    private final Object lock = new Object(); // ordena el vertido, la lectura y la liberación

    /** Campos del terreno de calidad alta que se pueden verter a disco. */
    static final String[] HQ_FIELDS = {"base", "geo", "nrm", "ao", "weed", "conf", "shade"};

    /** Los mismos campos, como conjunto. */
    static final Set<String> LAZY = new HashSet<>(Arrays.asList(HQ_FIELDS));

    private static final class Src {
        File file; long offset, count; int elementSize; boolean littleEndian; long len, time;
    }

    /**
     * deleteStale removes every file with this prefix, so it has to run before this store writes
     * its own file.
     */
    HqSpill(File cacheDir) {
        own = new File(cacheDir, "u3d_spill_" + System.currentTimeMillis() + "_" + java.util.UUID.randomUUID() + ".bin");
    }

    // Vierte a disco las capas de calidad alta y el plano de normales y los libera del heap.
    // Devuelve el volumen fuera del heap en MB.
    long spill(SceneData s) {
        synchronized (lock) {
            if (s == null || s.hq == null || out) return 0;
            scene = s; hq = s.hq; where.clear();
            long mb = 0;
            // Las capas que ya están en el fichero diferido de la escena se referencian allí, sin copiarlas.
            if (s.lazyAt != null && s.lazyFile != null) {
                for (Map.Entry<String, long[]> e : s.lazyAt.entrySet()) {
                    String name = e.getKey(); long[] a = e.getValue();
                    // A "normal" entry is only reused when normalKeep is the very same array as
                    // normal. Otherwise it is skipped, and normalKeep is written to the own file
                    // below.
                    if (name.equals("normal")) {       // solo vale si el plano de normales es el mismo array
                        if (s.normalKeep != null && s.normalKeep == s.normal) name = "normalKeep";
                        else continue;
                    }
                    Src src = new Src();
                    src.file = s.lazyFile; src.offset = a[0]; src.count = a[1];
                    // lazyAt entries hold {offset, count, elementSize}, and the deferred file is
                    // always read as little-endian.
                    src.elementSize = (int) a[2]; src.littleEndian = true;
                    src.len = s.lazyLen; src.time = s.lazyTime;
                    where.put(name, src);
                    mb += src.count * src.elementSize;
                }
            }
            RandomAccessFile raf = null; FileChannel ch = null; ByteBuffer chunk = null;
            long pos = 0;
            try {
                for (String name : HQ_FIELDS) {
                    // La capa ya está referenciada en el fichero diferido.
                    if (where.containsKey("hq." + name)) continue;
                    Object arr = get(hq, name);
                    if (arr == null) continue;
                    // Primer campo que se escribe: se abre (y se vacía) el fichero propio.
                    if (ch == null) {
                        // Truncating drops anything left over from an earlier spill with the same
                        // name.
                        raf = new RandomAccessFile(own, "rw"); raf.setLength(0);
                        ch = raf.getChannel();
                        // The buffer is 1 MB of direct memory, which holds 262,144 floats per
                        // block. Native order must match what own() records as littleEndian.
                        chunk = ByteBuffer.allocateDirect(1024 * 1024).order(ByteOrder.nativeOrder());
                    }
                    long n = write(ch, chunk, pos, arr);
                    where.put("hq." + name, own(pos, arr));
                    pos += n; mb += n;
                }
                // El plano de normales también se vierte si no estaba ya referenciado.
                if (s.normalKeep != null && !where.containsKey("normalKeep")) {
                    if (ch == null) {
                        raf = new RandomAccessFile(own, "rw"); raf.setLength(0);
                        ch = raf.getChannel();
                        chunk = ByteBuffer.allocateDirect(1024 * 1024).order(ByteOrder.nativeOrder());
                    }
                    mb += write(ch, chunk, pos, s.normalKeep);
                    where.put("normalKeep", own(pos, s.normalKeep));
                }
                if (ch != null) {
                    // Se sellan el tamaño y la fecha del fichero para detectar cambios al leerlo.
                    ch.force(false);
                    // Length and time are read after force, so acquire refuses to read a file that
                    // was altered after sealing.
                    long sealedLen = own.length(), sealedTime = own.lastModified();
                    for (Src s2 : where.values())
                        if (s2.file == own) { s2.len = sealedLen; s2.time = sealedTime; }
                }
            } catch (Throwable t) {
                // Sin fichero propio, sus capas se quedan en memoria.
                SceneBuilder.log("capas fuera del heap: no se pudo escribir (" + t + "), se quedan en memoria");
                // When writing fails, only the own-file entries are dropped, so those fields are
                // not nulled below. Entries in the deferred file stay valid and are still
                // released.
                for (Iterator<Map.Entry<String, Src>> it = where.entrySet().iterator(); it.hasNext(); ) {
                    if (it.next().getValue().file == own) it.remove();
                }
            } finally {
                if (raf != null) {
                    try { raf.close(); } catch (Throwable ignored) {}
                }
            }
            // Se liberan del heap los campos que tienen copia en disco.
            for (String name : HQ_FIELDS)
                if (where.containsKey("hq." + name)) set(hq, name, null);
            if (where.containsKey("normalKeep")) s.normalKeep = null;
            // This is set even if nothing was written, so a second spill returns 0 until delete
            // resets it.
            out = true;
            // Converts bytes to whole MB, rounding down. For example, 3,145,728 bytes gives 3.
            return mb >> 20;
        }
    }

    /** Origen en el fichero propio para un array recién escrito en la posición dada. */
    private Src own(long offset, Object src) {
        Src r = new Src();
        r.file = own; r.offset = offset;
        boolean isFloat = src instanceof float[];
        r.count = isFloat ? ((float[]) src).length : ((byte[]) src).length;
        r.elementSize = isFloat ? 4 : 1;
        // Records native order because write() filled the block in ByteOrder.nativeOrder().
        r.littleEndian = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
        return r;
    }

    void acquire(String... wanted) {
        synchronized (lock) {
            users++;
            if (out && hq != null) {
                for (Map.Entry<String, Src> e : where.entrySet()) {
                    String name = e.getKey();
                    // A null or empty wanted means every field. contains() accepts both "x" and
                    // "hq.x".
                    if (wanted != null && wanted.length > 0 && !contains(wanted, name)) continue;
                    // Fields already back in the heap are not read again, so repeated acquires do
                    // no extra I/O.
                    if (name.startsWith("hq.") ? get(hq, name.substring(3)) != null
                            : scene.normalKeep != null) continue;
                    Src m = e.getValue();
                    try {
                        // Si el fichero cambió desde el vertido no se lee.
                        if (m.file.length() != m.len || m.file.lastModified() != m.time)
                            throw new IOException("el fichero ha cambiado");
                        Object arr = read(m);
                        if (name.startsWith("hq.")) set(hq, name.substring(3), arr);
                        else scene.normalKeep = (byte[]) arr;
                    } catch (Throwable t) {
                        // A failed read leaves that field null and the other fields still load.
                        SceneBuilder.log("capas fuera del heap: no se pudo leer " + name + ": " + t);
                    }
                }
            }
        }
    }

    void release() {
        synchronized (lock) {
            // The count is clamped so extra release calls never drive it negative.
            users = Math.max(0, users - 1);
            // Sin usuarios, se vuelven a liberar los campos que tienen copia en disco.
            if (users <= 0 && out && hq != null) {
                for (String name : HQ_FIELDS)
                    if (where.containsKey("hq." + name)) set(hq, name, null);
                if (where.containsKey("normalKeep")) scene.normalKeep = null;
            }
        }
    }

    void delete() {
        synchronized (lock) {
            out = false; hq = null; scene = null;
            where.clear();
            // The return value of delete is ignored, so a file that cannot be removed stays on
            // disk.
            own.delete();
        }
    }

    /** Borra los ficheros de vertido dejados por sesiones anteriores. */
    static void deleteStale(File cacheDir) {
        try {
            File[] all = cacheDir.listFiles();
            if (all == null) return;
            for (File f : all) {
                if (f.getName().startsWith("u3d_spill_"))
                    f.delete();
            }
        } catch (Throwable ignored) {
        }
    }

    /** Carga en el terreno las capas "hq." del fichero diferido de la escena. */
    static void loadLazy(SceneData s) throws IOException {
        // Only "hq." entries are loaded. The first failed read throws and leaves the earlier
        // fields already set.
        if (s.lazyAt == null || s.lazyFile == null) return;
        for (Map.Entry<String, long[]> e : s.lazyAt.entrySet()) {
            String name = e.getKey();
            if (!name.startsWith("hq.")) continue;
            long[] a = e.getValue();
            Src m = new Src();
            m.file = s.lazyFile; m.offset = a[0]; m.count = a[1];
            m.elementSize = (int) a[2]; m.littleEndian = true;
            set(s.hq, name.substring(3), read(m));
        }
    }

    /** Libera del terreno las capas "hq." del fichero diferido de la escena. */
    static void dropLazy(SceneData s) {
        if (s.lazyAt == null) return;
        for (String name : s.lazyAt.keySet())
            if (name.startsWith("hq.")) set(s.hq, name.substring(3), null);
    }

    private static boolean contains(String[] list, String name) {
        for (String n : list) if (name.equals(n) || name.equals("hq." + n)) return true;
        return false;
    }

    private static Object get(Object o, String n) {
        // Returns null for a missing field or any reflection failure, so spill treats such a field
        // as absent.
        try { return o.getClass().getField(n).get(o); } catch (Throwable t) { return null; }
    }

    private static void set(Object o, String n, Object v) {
        // Failures are swallowed, so a field name missing from the object is a no-op.
        try { o.getClass().getField(n).set(o, v); } catch (Throwable ignored) {}
    }

    // Escribe el array por bloques del búfer y devuelve los bytes escritos.
    private static long write(FileChannel ch, ByteBuffer chunk, long pos, Object src) throws IOException {
        long p = pos;
        if (src instanceof float[]) {
            float[] f = (float[]) src;
            for (int off = 0; off < f.length; ) {
                ((Buffer) chunk).clear();
                // The float view shares content with chunk but has its own position. That is why
                // the limit is set by hand to n*4 bytes instead of flipping.
                int n = Math.min(f.length - off, chunk.capacity() / 4);
                chunk.asFloatBuffer().put(f, off, n);
                ((Buffer) chunk).limit(n * 4);
                while (chunk.hasRemaining()) p += ch.write(chunk, p);
                off += n;
            }
        } else {
            byte[] b = (byte[]) src;
            for (int off = 0; off < b.length; ) {
                ((Buffer) chunk).clear();
                int n = Math.min(b.length - off, chunk.capacity());
                chunk.put(b, off, n);
                ((Buffer) chunk).flip();
                while (chunk.hasRemaining()) p += ch.write(chunk, p);
                off += n;
            }
        }
        return p - pos;
    }

    // Se copia a un array en el heap; el búfer mapeado no sale de aquí.
    private static Object read(Src m) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(m.file, "r");
        try {
            MappedByteBuffer mbb = raf.getChannel().map(FileChannel.MapMode.READ_ONLY,
                    m.offset, m.count * m.elementSize);
            mbb.order(m.littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
            // An element size of 4 means float and anything else means byte, matching own().
            if (m.elementSize == 4) {
                float[] f = new float[(int) m.count];
                mbb.asFloatBuffer().get(f);
                return f;
            }
            byte[] b = new byte[(int) m.count];
            mbb.get(b);
            return b;
        } finally {
            raf.close();
        }
    }
}
