/*
 * Saves built scenes to disk and restores them. saveAsync takes a shallow snapshot of a SceneData
 * and queues a background save. The save writes amp.bin and scene.bin into a temporary directory,
 * renames it to the hashed key, then evicts the least recently used entries. load waits for any
 * pending save of the same key, then read checks and rebuilds the scene. Out and In use a
 * reflective, tagged format with back-references, class descriptions checked against current
 * fields, a CRC trailer, and optional skipping of arrays whose file offsets are kept instead.
 * Fauna and flora go to separate files through saveObjs and loadObjs; LOCK guards savingKey and
 * saver, which order the saves and let loads wait.
 */
package es.sylalin.visor3d;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.CRC32;

/**
 * On-disk cache of built 3D scenes.
 *
 * Each entry is a directory named after the hash of its key: `scene.bin` holds the serialized
 * {@link SceneData} plus the echogram metadata, `amp.bin` the raw echogram amplitudes. Fauna and flora
 * are kept apart, one file per sonar file, under `objs/`. Entries are evicted oldest first when the
 * number of entries or the total size goes over the limits.
 */
public final class SceneCache {

    /** Switch off. */
    public static volatile boolean enabled = true;
    /** Part of every cache key. */
    public static volatile long appStamp;
    /** Cap of entries on the disk. */
    public static int MAX_ENTRIES = 6;
    /** Cap of what occupies the whole directory. */
    public static long MAX_BYTES = 2560L << 20;

    /**
     * Written as the first eight bytes of every scene.bin and every objs file; read and loadObjs
     * reject a file whose first long differs.
     */
    private static final long MAGIC = 5634922614419048517L;
    /**
     * Written right after the magic and also part of every key, so an entry of another format is
     * both missed by name and rejected by read.
     */
    static final int FORMAT = 2;
    /**
     * Size in bytes of the Out and In buffers and of the copy buffer in save; 1 << 20 is 1,048,576
     * bytes.
     */
    static final int CHUNK = 1 << 20;

    /** Names of the HQ.Result array fields that are left on disk and read only when asked for. */
    public static volatile Set<String> lazyHq;
    /**
     * Monitor guarding saver and savingKey. load waits on it, and each save notifies it when it
     * ends.
     */
    private static final Object LOCK = new Object();
    /**
     * Most recently queued save thread. Each new thread joins the one stored here before saving,
     * so awaitSave needs to join only this one.
     */
    private static Thread saver;
    /**
     * Key of the save queued last or running now. A load of an equal key polls until it becomes
     * null or changes.
     */
    private static String savingKey;
    /**
     * Computed once by schema and reused, since the fields of loaded classes cannot change while
     * the program runs.
     */
    private static String schemaCache;

    /** Version of the scene building; part of every cache key. */
    public static final int PIPELINE_VERSION = 13;

    private SceneCache() {}

    /**
     * Null while SceneBuilder.tmpDir is null. load, saveAsync, drop, clear and objsFile then do
     * nothing.
     */
    static File root() {
        return SceneBuilder.tmpDir == null ? null : new File(SceneBuilder.tmpDir, "scene_cache");
    }

    /**
     * Everything that, if it changed, would make the entry another one: the sonar file, the quality,
     * the building switches, the app stamp and the structure of the saved data.
     */
    static String key(String path, boolean lowQuality) throws IOException {
        // The canonical path, length and modification time together give an edited or moved sonar
        // file another key, so a stale entry is never found rather than read wrongly; the key
        // starts "v13|f2|" followed by the path.
        File f = new File(path);
        StringBuilder s = new StringBuilder();
        s.append("v").append(PIPELINE_VERSION);
        s.append("|f").append(FORMAT);
        s.append("|").append(f.getCanonicalPath());
        s.append("|").append(f.length()).append("|").append(f.lastModified());
        s.append("|low=").append(lowQuality);
        s.append("|lite=").append(SceneBuilder.LITE);
        s.append("|lux=").append(HQ.LUX);
        s.append("|old=").append(Targets.OLD_DETECTORS);
        s.append("|sand=").append(Textures.SAND_RIPPLES);
        s.append("|app=").append(appStamp);
        // The schema hash goes last, so a change to the name or type of any saved field gives a
        // new directory name; the old directory is later removed by LRU eviction.
        s.append("|schema=").append(schema());
        return s.toString();
    }

    static String hash(String s) {
        try {
            // SHA-1 over the UTF-8 bytes of the key; the surrounding catch turns the checked
            // exceptions into a RuntimeException.
            MessageDigest d = MessageDigest.getInstance("SHA-1");
            byte[] b = d.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Only the first 10 of the 20 digest bytes are kept, giving a 20-character lowercase
            // hex name used for entry directories and objs files.
            for (int i = 0; i < 10; i++) sb.append(String.format("%02x", b[i]));
            return sb.toString();
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /**
     * Hash of the names and types of every saved field of the scene classes. It is part of the key, so
     * that a change in what is saved turns the cache into a miss instead of restoring something wrong.
     */
    static synchronized String schema() {
        // The walk below runs once; later calls return the stored hash.
        if (schemaCache != null) return schemaCache;
        StringBuilder s = new StringBuilder();
        // A TreeMap keyed by class name makes the final string independent of discovery order, so
        // the hash stays the same from run to run.
        TreeMap<String, Class<?>> all = new TreeMap<String, Class<?>>();
        ArrayDeque<Class<?>> q = new ArrayDeque<Class<?>>();
        q.add(SceneData.class);
        // The walk is seeded with these classes as well as SceneData, so each is hashed whether or
        // not a field path from SceneData reaches it.
        Class<?>[] roots = { HQ.Result.class, HQ.Sky.class, HQ.Preset.class,
                Targets.Result.class, Targets.Struct.class, Targets.Fish.class, Targets.Tree.class,
                Targets.Weed.class, Targets.Rock.class, Targets.Rocky.class };
        for (Class<?> c : roots) q.add(c);
        while (!q.isEmpty()) {
            Class<?> c = q.pop();
            // Each class is visited once, which also ends the walk when classes refer to each
            // other.
            if (all.containsKey(c.getName())) continue;
            all.put(c.getName(), c);
            for (Field f : fields(c)) {
                // SKIP fields of SceneData are not followed because Out writes them as null; their
                // names and types still enter the string below through fields(c).
                if (c == SceneData.class && SKIP.contains(f.getName())) continue;
                Class<?> t = f.getType();
                // Only project classes are followed. Array fields are not, so the element class of
                // an array is reached only if a root or another field names it.
                if (t.getName().startsWith("es.sylalin.visor3d.") && !t.isArray()) q.add(t);
                Type gt = f.getGenericType();
                // Type arguments that are plain project classes, such as the element class of a
                // List field, are followed too; wildcards and nested generic arguments are not.
                if (gt instanceof ParameterizedType)
                    for (Type a : ((ParameterizedType) gt).getActualTypeArguments())
                        if (a instanceof Class && ((Class<?>) a).getName().startsWith("es.sylalin.visor3d."))
                            q.add((Class<?>) a);
            }
        }
        // Each class adds name{field:type;...} in sorted field order, which is the same order Out
        // writes and In checks.
        for (Class<?> c : all.values()) {
            s.append(c.getName()).append('{');
            for (Field f : fields(c))
                s.append(f.getName()).append(':').append(f.getType().getName()).append(';');
            s.append('}');
        }
        schemaCache = hash(s.toString());
        return schemaCache;
    }

    /**
     * The fields the cache reads and writes through reflection: the declared ones that are neither
     * static, transient nor synthetic, sorted by name so that the order does not depend on the compiler.
     */
    private static final HashMap<Class<?>, Field[]> FIELDS = new HashMap<Class<?>, Field[]>();
    /**
     * Results are cached per class under the FIELDS lock, so each class is scanned and made
     * accessible once; every caller gets the same array and must not modify it.
     */
    static Field[] fields(Class<?> c) {
        synchronized (FIELDS) {
            Field[] cached = FIELDS.get(c);
            if (cached != null) return cached;
            ArrayList<Field> fs = new ArrayList<Field>();
            for (Field fd : c.getDeclaredFields()) {
                int md = fd.getModifiers();
                // Static, transient and synthetic fields, such as the link from an inner class to
                // its outer instance, are left out of both the schema hash and the data.
                if (Modifier.isStatic(md) || Modifier.isTransient(md) || fd.isSynthetic()) continue;
                // Lets Out read and In write private fields, including final ones.
                fd.setAccessible(true);
                fs.add(fd);
            }
            // Writer and reader match fields by position, so both depend on this name order rather
            // than on getDeclaredFields order, which the platform does not promise.
            Collections.sort(fs, new Comparator<Field>() {
                @Override
                public int compare(Field a, Field b) { return a.getName().compareTo(b.getName()); }
            });
            Field[] arr = fs.toArray(new Field[0]);
            FIELDS.put(c, arr);
            return arr;
        }
    }

    /**
     * Reads the cached scene, or null when there is none that can be used. An entry that cannot be read
     * is deleted; running out of memory leaves it in place.
     */
    public static SceneData load(String path, boolean lowQuality, SceneBuilder.Progress pr) {
        // Returns null for a disabled cache, a key that cannot be built or a missing scene.bin, so
        // the caller builds the scene instead.
        File root = root();
        if (!enabled || root == null) return null;
        String key; File dir;
        try {
            key = key(path, lowQuality);
            // The entry directory is named by the 20-character hash of the full key.
            dir = new File(root, hash(key));
        } catch (Throwable t) { SceneBuilder.log("cache: sin clave: " + t); return null; }

        // If this same entry is being saved, wait (up to two minutes) for the save to end.
        synchronized (LOCK) {
            // Polls every 500 ms for at most 120000 ms. An interrupt ends the wait early, and the
            // code below then uses whatever is on disk.
            long deadline = System.currentTimeMillis() + 120000L;
            // Progress is reported here only when a save of this key is actually pending.
            if (key.equals(savingKey) && pr != null) pr.on("Abriendo el 3D guardado…", 0.10f);
            while (key.equals(savingKey) && System.currentTimeMillis() < deadline) {
                // wait releases LOCK, so the saving thread can take it in its finally block to
                // clear savingKey and notify.
                try { LOCK.wait(500); } catch (InterruptedException e) { break; }
            }
        }
        // Checked only after the wait, because a save makes its directory appear only at its final
        // rename.
        if (!new File(dir, "scene.bin").isFile()) return null;

        long t0 = System.currentTimeMillis();
        try {
            if (pr != null) pr.on("Abriendo el 3D guardado…", 0.30f);
            // Any failure inside read is thrown and sorted out by the catches below.
            SceneData sd = read(dir, key, lowQuality);
            // Touching the directory marks it as recently used, because evict sorts entries by
            // directory modification time, newest first.
            dir.setLastModified(System.currentTimeMillis());
            SceneBuilder.log("cache: escena leída de " + dir.getName()
                    + " en " + (System.currentTimeMillis() - t0) + " ms");
            return sd;
        } catch (OutOfMemoryError oom) {
            SceneBuilder.log("cache: sin memoria para leer la escena guardada (" + oom + "), se deja intacta");
            System.gc();
            return null;
        } catch (Throwable t) {
            SceneBuilder.log("cache: entrada no válida (" + t + "), se borra y se calcula de nuevo");
            // Any other failure, such as bad magic, format, key, CRC, sizes or schema, deletes the
            // whole directory, so the next load does not fail on it again.
            deleteRec(dir);
            return null;
        }
    }

    /** The file of the fauna and the flora of a sonar file, kept apart from the scene entries. */
    private static File objsFile(String path) throws IOException {
        // A null root means the cache has no place on disk, and callers treat a null file as
        // absent.
        File root = root(); if (root == null) return null;
        File f = new File(path);
        // Unlike key(), this key holds no quality flag and only the LUX and OLD_DETECTORS
        // switches, so both qualities of one sonar file share a single objs file.
        String key = "objs|v" + PIPELINE_VERSION + "|" + f.getCanonicalPath() + "|" + f.length() + "|"
                + f.lastModified() + "|lux=" + HQ.LUX + "|old=" + Targets.OLD_DETECTORS;
        // The objs directory sits in the cache root; evict skips it, so it is neither counted as an
        // entry nor deleted as the least recently used.
        return new File(new File(root, "objs"), hash(key) + ".bin");
    }

    /** The fauna and flora of a scene, as written to the objs file. */
    static final class Objs {
        /**
         * Read and written by reflection in field-name order, so adding or renaming a field
         * changes the class description that In checks, and objs files written before then fail to
         * load.
         */
        Targets.Result tg; float[] weedX, weedY, weedD, weedH;
        float[] treeX, treeY, treeD, treeH, treeW, treeDir;
        float[] fishX, fishY, fishD, fishAmp, fishDir;
        float[] rockX, rockY, rockD, rockH, rockW, rockDir, rockStr;
        float[] rockyX, rockyY, rockyD, rockyR, rockyHard;
    }

    /**
     * Writes the fauna and flora once per sonar file and keeps an existing file as it is. Nothing
     * is written for a lite scene or a scene without targets. Errors are logged and swallowed.
     */
    public static void saveObjs(String path, SceneData sd) {
        if (!enabled || sd == null || sd.tg == null || sd.lite) return;
        long t0 = System.currentTimeMillis();
        try {
            File f = objsFile(path); if (f == null) return;
            if (f.isFile()) return;                        // already saved
            f.getParentFile().mkdirs();
            Objs o = new Objs();
            // The arrays are shared with the scene, not copied; this method only reads them while
            // writing.
            o.tg = sd.tg;
            o.weedX = sd.weedX; o.weedY = sd.weedY; o.weedD = sd.weedD; o.weedH = sd.weedH;
            o.treeX = sd.treeX; o.treeY = sd.treeY; o.treeD = sd.treeD; o.treeH = sd.treeH;
            o.treeW = sd.treeW; o.treeDir = sd.treeDir;
            o.fishX = sd.fishX; o.fishY = sd.fishY; o.fishD = sd.fishD; o.fishAmp = sd.fishAmp; o.fishDir = sd.fishDir;
            o.rockX = sd.rockX; o.rockY = sd.rockY; o.rockD = sd.rockD; o.rockH = sd.rockH;
            o.rockW = sd.rockW; o.rockDir = sd.rockDir; o.rockStr = sd.rockStr;
            o.rockyX = sd.rockyX; o.rockyY = sd.rockyY; o.rockyD = sd.rockyD; o.rockyR = sd.rockyR; o.rockyHard = sd.rockyHard;

            // Written to a temporary file first, then renamed into place
            File tmp = new File(f.getPath() + ".tmp");
            // The file holds the magic and one Objs value. Unlike scene.bin, it has no format
            // number and no CRC trailer.
            RandomAccessFile raf = new RandomAccessFile(tmp, "rw");
            try {
                // Truncation drops anything an earlier, unfinished attempt left in the same tmp
                // file, whose name is fixed by the key.
                raf.setLength(0);
                Out out = new Out(raf.getChannel());
                // Out accepts Objs because, as a nested class of SceneCache, its name carries the
                // project package prefix.
                out.i64(MAGIC); out.value(o);
                out.flush();
            } finally { raf.close(); }
            if (f.exists()) f.delete();
            // A failed rename is thrown so that the catch logs it. The fixed tmp name is reused
            // and truncated by the next attempt.
            if (!tmp.renameTo(f)) throw new IOException("rename");
            SceneBuilder.log("fauna y flora guardada (" + (f.length() >> 10) + " KB) en "
                    + (System.currentTimeMillis() - t0) + " ms");
        } catch (Throwable t) {
            SceneBuilder.log("fauna y flora: no se guardo: " + t);
        }
    }

    /** Fills the fauna and flora of the scene from the objs file; false when there is none to use. */
    public static boolean loadObjs(String path, SceneData sd) {
        if (!enabled) return false;
        try {
            File f = objsFile(path);
            if (f == null || !f.isFile()) return false;
            Objs o; RandomAccessFile raf = new RandomAccessFile(f, "r");
            try {
                FileChannel ch = raf.getChannel();
                // The body limit is the whole file, because objs files carry no trailer.
                In r = new In(ch, ch.size());
                if (r.i64() != MAGIC) throw new IOException("magia");
                // Class descriptions are checked against the current Objs and Targets fields. Any
                // mismatch throws, and the method then returns false.
                o = (Objs) r.value();
            } finally { raf.close(); }
            // A file without targets counts as absent and leaves sd untouched.
            if (o == null || o.tg == null) return false;
            // Arrays are moved into the scene by reference, replacing whatever the scene held.
            sd.tg = o.tg;
            sd.weedX = o.weedX; sd.weedY = o.weedY; sd.weedD = o.weedD; sd.weedH = o.weedH;
            sd.treeX = o.treeX; sd.treeY = o.treeY; sd.treeD = o.treeD; sd.treeH = o.treeH;
            sd.treeW = o.treeW; sd.treeDir = o.treeDir;
            sd.fishX = o.fishX; sd.fishY = o.fishY; sd.fishD = o.fishD; sd.fishAmp = o.fishAmp; sd.fishDir = o.fishDir;
            sd.rockX = o.rockX; sd.rockY = o.rockY; sd.rockD = o.rockD; sd.rockH = o.rockH;
            sd.rockW = o.rockW; sd.rockDir = o.rockDir; sd.rockStr = o.rockStr;
            sd.rockyX = o.rockyX; sd.rockyY = o.rockyY; sd.rockyD = o.rockyD; sd.rockyR = o.rockyR; sd.rockyHard = o.rockyHard;
            SceneBuilder.log("fauna y flora guardada: " + sd.treeX.length + " arboles, "
                    + sd.weedX.length + " vegetacion, " + sd.fishX.length + " peces, "
                    + sd.rockX.length + " piedras");
            return true;
        } catch (Throwable t) {
            SceneBuilder.log("fauna y flora: no se pudo leer: " + t);
            return false;
        }
    }

    /**
     * Reads a cache entry. Throws when the entry is truncated, corrupt, made for another key or does not
     * match its amp.bin. When the palette differs from the saved one, the textures are composed again.
     */
    static SceneData read(File dir, String key, boolean lowQuality) throws Exception {
        File sceneFile = new File(dir, "scene.bin");
        File ampFile = new File(dir, "amp.bin");

        // Both the body and the trailer are read through this channel; the outer finally closes it
        // on every path, including the recomposition below.
        RandomAccessFile raf = new RandomAccessFile(sceneFile, "r");
        try {
        FileChannel ch = raf.getChannel();
        long fileLen = ch.size();
        // Files under 64 bytes are rejected before any parsing.
        if (fileLen < 64) throw new IOException("scene.bin corto");
        // The last 12 bytes are the END marker and the CRC, and In is limited to the body before
        // them.
        long bodyLen = fileLen - TRAILER;
        In r = new In(ch, bodyLen);

        if (r.i64() != MAGIC) throw new IOException("magia");
        if (r.i32() != FORMAT) throw new IOException("formato");
        // The stored key must equal the expected key in full, which catches two keys that share
        // the same 10-byte hash prefix.
        if (!key.equals(r.str())) throw new IOException("clave distinta");

        // Header values come in exactly the order save writes them: palette, world, row count,
        // per-row arrays, amp layout, then the scene.
        byte[] slut = (byte[]) r.value();
        // The saved textures are used only when they were painted with the current palette
        boolean sameLut = SceneBuilder.lut != null && Arrays.equals(slut, SceneBuilder.lut);
        // Six doubles: centre x and z, origin latitude and longitude, and metres per degree of
        // each, in the order saveAsync packs them.
        double[] w = (double[]) r.value();
        int n = r.i32();
        int[] stLoose = (int[]) r.value();
        double[] stRes = (double[]) r.value();
        double[] stOff = (double[]) r.value();
        long[] stTs = (long[]) r.value();
        double[] lazyDepth = (double[]) r.value();
        double[] lazyEcho = (double[]) r.value();
        // Expected byte length of amp.bin, checked against the file further down.
        long aSize = r.i64();
        long[] aPos = (long[]) r.value();
        int[] aSl = (int[]) r.value();
        int[] aSegStart = (int[]) r.value();
        int[] aSegTo = (int[]) r.value();
        long[] aSegBase = (long[]) r.value();
        // Every per-row array must have n entries before any of them is indexed below.
        if (stLoose.length != n || stRes.length != n || stOff.length != n
                || aPos == null || aPos.length != n) throw new IOException("ecograma: tamaños");
        // With segments, sl has n entries, segStart has n+1 bounds whose last equals the segment
        // count, and segTo and segBase are parallel. For example, n=2 with segStart {0,3,5} needs
        // five segments.
        if (aSl != null && (aSl.length != n || aSegStart == null || aSegStart.length != n + 1
                || aSegTo == null || aSegBase == null || aSegTo.length != aSegBase.length
                || aSegStart[n] != aSegTo.length)) throw new IOException("ecograma: tramos");

        // With another palette the saved textures are skipped: they are composed again below
        HashSet<String> skip = null;
        // The three texture fields are read past rather than kept; compose later fills them with
        // the current palette.
        if (!sameLut) {
            skip = new HashSet<String>();
            skip.add("albedo"); skip.add("normal"); skip.add("normalKeep");
        }
        // These two settings apply only while the SceneData value is read, and are cleared right
        // after so they cannot affect other reads of this In.
        r.skipTop = skip; r.lazy = lazyHq;
        SceneData sd = (SceneData) r.value();
        r.skipTop = null; r.lazy = null;

        // END followed by finish() shows that the body was consumed exactly to its last byte.
        if (r.i32() != END) throw new IOException("fin");
        r.finish();

        // The trailer lies past bodyLen, outside what In reads, so it is read straight from the
        // channel. Its CRC must equal the one In built over every body byte it loaded.
        ByteBuffer tb = ByteBuffer.allocate(TRAILER).order(ByteOrder.LITTLE_ENDIAN);
        ch.read(tb, bodyLen); ((Buffer) tb).flip();
        if (tb.getInt() != END || tb.getLong() != r.crc.getValue())
            throw new IOException("CRC");

        // Arrays left on disk: remember where they are, and which file version they belong to
        if (!r.lazyAt.isEmpty()) {
            // Set only when at least one HQ array was left on disk or the position of the normal
            // map was recorded.
            sd.lazyFile = sceneFile;
            sd.lazyAt = r.lazyAt;
            sd.lazyLen = sceneFile.length();
            sd.lazyTime = sceneFile.lastModified();
        }

        // Sizes are checked before any array is indexed to build the world or the echogram.
        check(sd, n);
        // The index order matches the packing in saveAsync: cx, cz, originLat, originLon,
        // mPerDegLat, mPerDegLon.
        sd.world = new World3D(w[0], w[1], w[2], w[3], w[4], w[5]);

        // Every row and every segment of the echogram must lie inside amp.bin
        if (ampFile.length() != aSize) throw new IOException("amp.bin: tamaño");
        // A row's extent is its sl entry when segments exist, otherwise its stLoose length. For
        // example, aPos 900 with lim 200 and aSize 1000 fails, since 1100 > 1000.
        for (int i = 0; i < n; i++) {
            int lim = aSl != null ? aSl[i] : stLoose[i];
            if (aPos[i] < 0 || aPos[i] + lim > aSize) throw new IOException("amp.bin: fila " + i);
        }
        // Only the start of each segment is checked against the size of amp.bin.
        if (aSegBase != null) for (int t = 0; t < aSegBase.length; t++)
            if (aSegBase[t] >= aSize) throw new IOException("amp.bin: tramo " + t);
        // Opened only to give Amp.Store its channel; the finally closes this RandomAccessFile
        // whether or not Amp is built.
        RandomAccessFile ar = new RandomAccessFile(ampFile, "r");
        Amp amp;
        try {
            amp = new Amp(n, aPos, stLoose, new Amp.Store(ampFile, ar.getChannel(), aSize),
                    aSl, aSegStart, aSegBase, aSegTo);
        } finally { ar.close(); }

        // The echogram takes its rows from Amp and its per-row resolution, offset and timestamp
        // from the header arrays.
        EchoData store = EchoData.fromAmp(amp, stRes, stOff, stTs);
        Echo2D echo = new Echo2D(store);
        // The two depth arrays were saved next to the scene because SceneData's echo field is in
        // SKIP and is never written.
        echo.depthForCol = lazyDepth;
        echo.echoDepth = lazyEcho;
        sd.echo = echo;

        if (!sameLut) {
            // Compose the textures again with the current palette
            long t0 = System.currentTimeMillis();
            // Options for repainting: the scene's own preset, sonar on and an exaggeration of 2.3.
            Textures.Options o = new Textures.Options();
            o.preset = sd.preset;
            o.sonarOn = true;
            o.exag = 2.3;
            sd.hq.shade = null;
            // Lazy HQ arrays are loaded for compose and dropped right after, so once the new
            // textures exist memory is back to the lazy state.
            if (sd.lazyAt != null) {
                HqSpill.loadLazy(sd);
                sd.lazyAt.remove("normal");   // the saved normal no longer applies
            }
            // compose paints from the HQ data with the palette in use now, which is the palette
            // that made sameLut false.
            Textures nt = Textures.compose(sd.hq, SceneBuilder.lut, o, null);
            if (sd.lazyAt != null) HqSpill.dropLazy(sd);
            // normalKeep points at the same array as normal, as the saved pair would after a fresh
            // build.
            sd.albedo = nt.albedo; sd.normal = nt.normal; sd.normalKeep = nt.normal;
            // A size mismatch throws, so load deletes the entry instead of returning textures that
            // disagree with TW and TH.
            if (nt.TW != sd.TW || nt.TH != sd.TH) throw new IOException("texturas: tamaño");
            SceneBuilder.log("cache: otra paleta → albedo repintado en "
                    + (System.currentTimeMillis() - t0) + " ms");
        }
        return sd;
        } finally { raf.close(); }
    }

    /** Checks that the sizes of the read scene agree with each other. */
    private static void check(SceneData sd, int n) throws IOException {
        // Grid cell count; height and mark must each have exactly one entry per cell.
        int cells = sd.gw * sd.gh;
        if (sd.height == null || sd.height.length != cells || sd.mark == null || sd.mark.length != cells)
            throw new IOException("malla");
        if (sd.edgeV != null && sd.edgeV.length != cells) throw new IOException("edgeV");
        // When present, each texture has four bytes per texel of the TW by TH texture.
        if (sd.albedo != null && sd.albedo.length != sd.TW * sd.TH * 4) throw new IOException("albedo");
        if (sd.normal != null && sd.normal.length != sd.TW * sd.TH * 4) throw new IOException("normal");
        // A base left on disk is null here, but must have the right length there
        boolean baseLazy = sd.lazyAt != null && sd.lazyAt.containsKey("hq.base")
                && sd.lazyAt.get("hq.base")[1] == (long) sd.hq.W * sd.hq.H;
        if (sd.hq != null) {
            float[] base = sd.hq.base;
            // A base left on disk is valid only when lazyAt records W*H elements for it, since
            // lazyAt holds offset, count and element size. Otherwise the base must be present with
            // W*H entries, and the mask always needs W*H entries.
            if ((baseLazy ? base == null : base != null && base.length == sd.hq.W * sd.hq.H)
                    && sd.hq.mask.length == sd.hq.W * sd.hq.H) {
                // The preset, targets and ping coordinates must all exist, and the ping arrays
                // must be parallel.
                if (sd.preset == null || sd.tg == null || sd.pingX == null || sd.pingY == null
                        || sd.pingX.length != sd.pingY.length) throw new IOException("datos");
                return;
            }
        }
        // Reached when hq is null or one of its arrays fails the size test.
        throw new IOException("hq");
    }

    /**
     * Written after the scene value and again at the start of the trailer; read checks both
     * copies.
     */
    private static final int END = 1162757153;
    private static final int TRAILER = 4 + 8;        // END + CRC

    // Value tags
    static final int T_NULL = 0, T_REF = 1, T_STR = 2,
            T_BYTES = 3, T_BOOLS = 4, T_SHORTS = 5, T_CHARS = 6, T_INTS = 7, T_LONGS = 8,
            T_FLOATS = 9, T_DOUBLES = 10, T_LIST = 11, T_LMAP = 12, T_HMAP = 13,
            T_OBJ = 14, T_INT = 15, T_LONG = 16, T_DOUBLE = 17, T_FLOAT = 18, T_BOOL = 19,
            T_STRS = 20;

    // Fields of SceneData that are not saved
    static final Set<String> SKIP = new HashSet<String>(Arrays.asList(
            "echo", "batches", "boat", "world"));

    /**
     * Structure writer. Objects already written are written again only as a reference. Each class is
     * described once (names and types of its fields) and afterwards referred to by number.
     */
    static final class Out {
        /**
         * A single buffer reused for the whole write; values larger than it are streamed through
         * it in pieces.
         */
        final ByteBuffer b = ByteBuffer.allocate(CHUNK).order(ByteOrder.LITTLE_ENDIAN);
        final FileChannel ch;
        /**
         * CRC over every flushed byte in file order; save writes it into the trailer.
         */
        final CRC32 crc = new CRC32();
        /**
         * Identity keys give two equal but distinct arrays or lists separate ids. Ids count up in
         * first-seen order, which is the order In.refs appends.
         */
        final IdentityHashMap<Object, Integer> refs = new IdentityHashMap<Object, Integer>();
        /**
         * Class ids in order of first description, matching the order In.cls grows.
         */
        final HashMap<Class<?>, Integer> classes = new HashMap<Class<?>, Integer>();

        Out(FileChannel ch) { this.ch = ch; }

        /**
         * The CRC is updated over the buffer contents before writing, so it covers exactly the
         * bytes that reach the channel.
         */
        void flush() throws IOException {
            ((Buffer) b).flip();
            crc.update(b.array(), 0, b.limit());
            while (b.hasRemaining()) ch.write(b);
            ((Buffer) b).clear();
        }
        /**
         * Callers pass at most 8, so after a flush the empty buffer always has room.
         */
        void room(int n) throws IOException { if (b.remaining() < n) flush(); }

        void u8(int v) throws IOException { room(1); b.put((byte) v); }
        void i32(int v) throws IOException { room(4); b.putInt(v); }
        void i64(long v) throws IOException { room(8); b.putLong(v); }
        /**
         * Length-prefixed UTF-8, with the length counted in bytes, not chars.
         */
        void str(String s) throws IOException {
            byte[] d = s.getBytes("UTF-8");
            i32(d.length); bytes(d, d.length);
        }
        /**
         * Copies in pieces as large as the buffer's free space, flushing whenever it fills.
         */
        void bytes(byte[] d, int n) throws IOException {
            for (int o = 0; o < n; ) {
                if (!b.hasRemaining()) flush();
                int c = Math.min(n - o, b.remaining());
                b.put(d, o, c); o += c;
            }
        }

        /**
         * Strings and boxed primitives are written by value each time and never enter refs. In
         * does not register them either, which keeps the ids on both sides in line.
         */
        void value(Object v) throws Exception {
            if (v == null) { u8(T_NULL); return; }
            if (v instanceof String) { u8(T_STR); str((String) v); return; }
            if (v instanceof Integer) { u8(T_INT); i32((Integer) v); return; }
            if (v instanceof Long) { u8(T_LONG); i64((Long) v); return; }
            if (v instanceof Double) { u8(T_DOUBLE); i64(Double.doubleToRawLongBits((Double) v)); return; }
            if (v instanceof Float) { u8(T_FLOAT); i32(Float.floatToRawIntBits((Float) v)); return; }
            if (v instanceof Boolean) { u8(T_BOOL); u8(((Boolean) v) ? 1 : 0); return; }

            // A repeated array, list, map or object is written as T_REF plus its id, so shared
            // arrays stay shared on reading and cycles end.
            Integer ref = refs.get(v);
            if (ref != null) { u8(T_REF); i32(ref); return; }
            // Registered before its contents are written, so a reference back to it from inside
            // resolves to this id.
            refs.put(v, refs.size());

            Class<?> c = v.getClass();
            if (c.isArray()) { array(v); return; }
            if (v instanceof List) {
                // Only java.util lists are accepted; In always reads them back as ArrayList.
                if (c != ArrayList.class && !c.getName().startsWith("java.util."))
                    throw new IOException("lista " + c);
                List<?> l = (List<?>) v; u8(T_LIST); i32(l.size());
                for (Object o : l) value(o);
                return;
            }
            if (v instanceof Map) {
                // LinkedHashMap keeps its own tag so insertion order survives. Any other Map,
                // TreeMap included, comes back as a HashMap.
                u8(v instanceof LinkedHashMap ? T_LMAP : T_HMAP);
                Map<?, ?> m = (Map<?, ?>) v; i32(m.size());
                for (Map.Entry<?, ?> e : m.entrySet()) { value(e.getKey()); value(e.getValue()); }
                return;
            }
            if (!c.getName().startsWith("es.sylalin.visor3d."))
                throw new IOException("tipo no soportado: " + c.getName());

            u8(T_OBJ);
            Field[] fs = SceneCache.fields(c);
            Integer id = classes.get(c);
            // The first time a class is met, the writer emits id -1, the class name, the field
            // count and each field's name and type. Later objects of that class write only the id.
            if (id == null) {
                classes.put(c, classes.size());
                i32(-1); str(c.getName()); i32(fs.length);
                for (Field f : fs) { str(f.getName()); str(f.getType().getName()); }
            } else {
                i32(id);
            }
            boolean top = c == SceneData.class;
            for (Field f : fs) {
                Class<?> t = f.getType();
                // Skipped SceneData fields are written as T_NULL whatever they hold, so the reader
                // sees null.
                if (top && SKIP.contains(f.getName())) { u8(T_NULL); continue; }
                // Primitive fields are written raw without a tag; In knows their types from the
                // class description.
                if (t == int.class) i32(f.getInt(v));
                else if (t == double.class) i64(Double.doubleToRawLongBits(f.getDouble(v)));
                else if (t == float.class) i32(Float.floatToRawIntBits(f.getFloat(v)));
                else if (t == long.class) i64(f.getLong(v));
                else if (t == boolean.class) u8(f.getBoolean(v) ? 1 : 0);
                else if (t == byte.class) u8(f.getByte(v));
                else if (t == short.class) { room(2); b.putShort(f.getShort(v)); }
                else if (t == char.class) { room(2); b.putChar(f.getChar(v)); }
                else value(f.get(v));
            }
        }

        void array(Object v) throws Exception {
            if (v instanceof byte[]) { byte[] a = (byte[]) v; u8(T_BYTES); i32(a.length); bytes(a, a.length); return; }
            if (v instanceof boolean[]) { boolean[] a = (boolean[]) v; u8(T_BOOLS); i32(a.length);
                // Booleans take one byte each, 1 or 0, written one at a time.
                for (boolean x : a) { if (!b.hasRemaining()) flush(); b.put(x ? (byte) 1 : 0); } return; }
            if (v instanceof float[]) { float[] a = (float[]) v; u8(T_FLOATS); i32(a.length);
                // Bulk copy through a view of the buffer, then move the buffer's own position
                for (int o = 0; o < a.length; ) { room(4); int c = Math.min(a.length - o, b.remaining() >> 2);
                    // The view starts at b's position, but writing through it does not move b,
                    // hence the manual position step. For example, 10 free bytes give c = 2
                    // floats, leaving 2 bytes, and the next room(4) flushes.
                    b.asFloatBuffer().put(a, o, c); ((Buffer) b).position(b.position() + c * 4); o += c; } return; }
            if (v instanceof double[]) { double[] a = (double[]) v; u8(T_DOUBLES); i32(a.length);
                // Same scheme for 8-byte elements. room(8) makes sure at least one element fits,
                // so c is never 0 and the loop always advances.
                for (int o = 0; o < a.length; ) { room(8); int c = Math.min(a.length - o, b.remaining() >> 3);
                    b.asDoubleBuffer().put(a, o, c); ((Buffer) b).position(b.position() + c * 8); o += c; } return; }
            if (v instanceof int[]) { int[] a = (int[]) v; u8(T_INTS); i32(a.length);
                for (int o = 0; o < a.length; ) { room(4); int c = Math.min(a.length - o, b.remaining() >> 2);
                    b.asIntBuffer().put(a, o, c); ((Buffer) b).position(b.position() + c * 4); o += c; } return; }
            if (v instanceof long[]) { long[] a = (long[]) v; u8(T_LONGS); i32(a.length);
                for (int o = 0; o < a.length; ) { room(8); int c = Math.min(a.length - o, b.remaining() >> 3);
                    b.asLongBuffer().put(a, o, c); ((Buffer) b).position(b.position() + c * 8); o += c; } return; }
            if (v instanceof short[]) { short[] a = (short[]) v; u8(T_SHORTS); i32(a.length);
                for (int o = 0; o < a.length; ) { room(2); int c = Math.min(a.length - o, b.remaining() >> 1);
                    b.asShortBuffer().put(a, o, c); ((Buffer) b).position(b.position() + c * 2); o += c; } return; }
            if (v instanceof char[]) { char[] a = (char[]) v; u8(T_CHARS); i32(a.length);
                for (int o = 0; o < a.length; ) { room(2); int c = Math.min(a.length - o, b.remaining() >> 1);
                    b.asCharBuffer().put(a, o, c); ((Buffer) b).position(b.position() + c * 2); o += c; } return; }
            // String arrays go element by element through value, so each string carries its own
            // tag and may be null.
            if (v instanceof String[]) { String[] a = (String[]) v; u8(T_STRS); i32(a.length);
                for (String x : a) value(x); return; }
            throw new IOException("array no soportado: " + v.getClass().getName());
        }
    }

    /**
     * Structure reader over a channel, reading by absolute position up to {@code bodyLen} and keeping
     * the CRC of what it read. Arrays asked to be skipped are not kept; their file offsets are.
     */
    static final class In {
        final FileChannel ch; final long bodyLen;
        final ByteBuffer b = ByteBuffer.allocate(CHUNK).order(ByteOrder.LITTLE_ENDIAN);
        final CRC32 crc = new CRC32();
        long pos;                                        // file offset of the next byte to load
        /**
         * Values in order of appearance; a skipped array is stored as null here so that later ids
         * stay in line.
         */
        final ArrayList<Object> refs = new ArrayList<Object>();
        /**
         * Field lists and constructors are indexed by class id, in the order of their first
         * description.
         */
        final ArrayList<Field[]> cls = new ArrayList<Field[]>();
        final ArrayList<Constructor<?>> ctors = new ArrayList<Constructor<?>>();
        /** Top-level SceneData fields read without being kept. */
        Set<String> skipTop;
        /** HQ.Result array fields left on disk. */
        Set<String> lazy;
        // File offset, element count and element size of the last array read
        long lastAt = -1, lastN; int lastEl;
        // Offsets of the arrays left on disk, by name
        final HashMap<String, long[]> lazyAt = new HashMap<String, long[]>();
        // The same offsets by reference id, for later references to a skipped array
        final HashMap<Integer, long[]> skippedById = new HashMap<Integer, long[]>();

        /**
         * A limit of 0 makes the buffer start empty, so the first read loads from the channel.
         */
        In(FileChannel ch, long bodyLen) { this.ch = ch; this.bodyLen = bodyLen; ((Buffer) b).limit(0); }

        private void mark(long n, int el) {
            // pos is the offset after the last loaded byte, so pos minus the unread bytes is the
            // offset of the next byte. For example, pos 4096 with 96 unread bytes gives 4000.
            lastAt = pos - b.remaining();
            lastN = n;
            lastEl = el;
        }

        /**
         * Makes n bytes readable: compact moves the unread bytes to the front, and the rest of the
         * buffer is filled from pos onward.
         */
        void need(int n) throws IOException {
            if (b.remaining() >= n) return;
            b.compact(); int start = b.position();
            while (b.position() < n) {
                long left = bodyLen - pos;
                if (left <= 0) throw new IOException("fin inesperado");
                // never read past the body into the trailer
                if (b.remaining() > left) ((Buffer) b).limit(b.position() + (int) left);
                // A positional read, so the channel's own position is neither used nor moved.
                int read = ch.read(b, pos);
                if (read <= 0) throw new IOException("fin inesperado");
                pos += read;
                ((Buffer) b).limit(b.capacity());
            }
            // The CRC takes only the newly loaded bytes, from start to the buffer position, so
            // each body byte counts once and in file order, as in Out.
            crc.update(b.array(), start, b.position() - start);
            ((Buffer) b).flip();
        }

        /** The whole body must have been consumed. */
        void finish() throws IOException {
            // Both the buffer and the channel body must be exhausted, or trailing data makes the
            // read fail.
            if (b.remaining() != 0 || pos != bodyLen) throw new IOException("sobran datos");
        }

        int u8() throws IOException { need(1); return b.get() & 0xff; }
        int i32() throws IOException { need(4); return b.getInt(); }
        long i64() throws IOException { need(8); return b.getLong(); }
        String str() throws IOException { int n = i32(); byte[] d = new byte[n]; bytes(d, n); return new String(d, "UTF-8"); }

        void bytes(byte[] out, int n) throws IOException {
            for (int o = 0; o < n; ) {
                need(1);
                int c = Math.min(n - o, b.remaining());
                // A null target skips bytes by moving the position. Those bytes were still loaded
                // by need, so they still count in the CRC.
                if (out != null) { b.get(out, o, c); } else { ((Buffer) b).position(b.position() + c); }
                o += c;
            }
        }

        int len() throws IOException {
            int n = i32();
            // A negative length means corrupt data and is rejected before any array is allocated.
            if (n < 0) throw new IOException("longitud");
            return n;
        }

        Object value() throws Exception { return value(false); }

        /** Reads one value; with {@code lazy} an array is read past without being kept. */
        Object value(boolean lazy) throws Exception {
            // Reset first, so any value other than a recorded array leaves lastAt at -1.
            lastAt = -1;
            int t = u8();
            switch (t) {
                case T_NULL: return null;
                // A reference to a skipped array gets null from refs but restores that array's
                // offsets, so a second field naming the same lazy array can still record them.
                case T_REF: { int id = i32();
                    long[] sk = skippedById.get(id);
                    if (sk != null) { lastAt = sk[0]; lastN = sk[1]; lastEl = (int) sk[2]; }
                    return refs.get(id); }
                case T_INT: return i32();
                case T_LONG: return i64();
                case T_FLOAT: return Float.intBitsToFloat(i32());
                case T_DOUBLE: return Double.longBitsToDouble(i64());
                case T_BOOL: return u8() != 0;
                case T_STR: return str();

                // Only byte and float arrays record an offset through mark. It is taken right
                // after the length, so it points at the first element.
                case T_BYTES: { int n = len(); byte[] a = lazy ? null : new byte[n];
                    mark(n, 1); refs.add(a); bytes(a, n); return a; }
                case T_BOOLS: { int n = len(); boolean[] a = lazy ? null : new boolean[n]; refs.add(a);
                    for (int i = 0; i < n; i++) { need(1); byte v = b.get(); if (a != null) a[i] = v != 0; } return a; }
                case T_INTS: { int n = len(); int[] a = lazy ? null : new int[n]; refs.add(a);
                    for (int o = 0; o < n; ) { need(4);
                        int c = Math.min(n - o, b.remaining() >> 2);
                        if (a != null) b.asIntBuffer().get(a, o, c);
                        ((Buffer) b).position(b.position() + c * 4); o += c; } return a; }
                case T_LONGS: { int n = len(); long[] a = lazy ? null : new long[n]; refs.add(a);
                    for (int o = 0; o < n; ) { need(8);
                        int c = Math.min(n - o, b.remaining() >> 3);
                        if (a != null) b.asLongBuffer().get(a, o, c);
                        ((Buffer) b).position(b.position() + c * 8); o += c; } return a; }
                case T_FLOATS: { int n = len(); mark(n, 4); float[] a = lazy ? null : new float[n]; refs.add(a);
                    for (int o = 0; o < n; ) { need(4);
                        int c = Math.min(n - o, b.remaining() >> 2);
                        if (a != null) b.asFloatBuffer().get(a, o, c);
                        ((Buffer) b).position(b.position() + c * 4); o += c; } return a; }
                case T_DOUBLES: { int n = len(); double[] a = lazy ? null : new double[n]; refs.add(a);
                    for (int o = 0; o < n; ) { need(8);
                        int c = Math.min(n - o, b.remaining() >> 3);
                        if (a != null) b.asDoubleBuffer().get(a, o, c);
                        ((Buffer) b).position(b.position() + c * 8); o += c; } return a; }
                case T_SHORTS: { int n = len(); short[] a = lazy ? null : new short[n]; refs.add(a);
                    for (int o = 0; o < n; ) { need(2);
                        int c = Math.min(n - o, b.remaining() >> 1);
                        if (a != null) b.asShortBuffer().get(a, o, c);
                        ((Buffer) b).position(b.position() + c * 2); o += c; } return a; }
                case T_CHARS: { int n = len(); char[] a = lazy ? null : new char[n]; refs.add(a);
                    for (int o = 0; o < n; ) { need(2);
                        int c = Math.min(n - o, b.remaining() >> 1);
                        if (a != null) b.asCharBuffer().get(a, o, c);
                        ((Buffer) b).position(b.position() + c * 2); o += c; } return a; }
                // String arrays are always kept, even when lazy is set.
                case T_STRS: { int n = len(); String[] a = new String[n]; refs.add(a);
                    for (int i = 0; i < n; i++) a[i] = (String) value(); return a; }

                // The list is registered before its elements are read, matching the order in Out.
                case T_LIST: { int n = len(); ArrayList<Object> l = new ArrayList<Object>(n);
                    refs.add(l); for (int i = 0; i < n; i++) l.add(value()); return l; }
                case T_LMAP: case T_HMAP: { int n = len();
                    Map<Object, Object> m = t == T_LMAP ? new LinkedHashMap<Object, Object>()
                            : new HashMap<Object, Object>();
                    // Each entry is read as key, then value, in the order Out wrote them.
                    refs.add(m); for (int i = 0; i < n; i++) m.put(value(), value()); return m; }
                case T_OBJ: return object();
                // An unknown tag means corrupt data or a format this reader does not know.
                default: throw new IOException("etiqueta " + t);
            }
        }

        /**
         * Reads an object. A class description is checked against the current fields of the class; an
         * object is built with its no-argument constructor and its fields are set by reflection.
         */
        @SuppressWarnings("unchecked")
        Object object() throws Exception {
            int id = i32();
            if (id == -1) {
                // The class is looked up by name. Its current fields must match the stored names
                // and types one by one, in the same sorted order, or the read fails.
                Class<?> c = Class.forName(str());
                Field[] have = SceneCache.fields(c);
                int n = i32();
                if (n != have.length) throw new IOException("esquema " + c.getName());
                for (int i = 0; i < n; i++) {
                    String fn = str(); String ft = str();
                    if (!have[i].getName().equals(fn) || !have[i].getType().getName().equals(ft))
                        throw new IOException("esquema " + c.getName() + "." + fn);
                }
                // Needs a no-argument constructor; setAccessible allows a private one.
                Constructor<?> k = c.getDeclaredConstructor(); k.setAccessible(true);
                cls.add(have); ctors.add(k); id = cls.size() - 1;
            }
            if (id < 0 || id >= cls.size()) throw new IOException("clase " + id);
            Object v = ctors.get(id).newInstance();
            // Registered before its fields, as Out registers the object before writing them.
            refs.add(v);
            boolean top = v instanceof SceneData;
            for (Field f : cls.get(id)) {
                Class<?> t = f.getType();
                if (t == int.class) f.setInt(v, i32());
                else if (t == double.class) f.setDouble(v, Double.longBitsToDouble(i64()));
                else if (t == float.class) f.setFloat(v, Float.intBitsToFloat(i32()));
                else if (t == long.class) f.setLong(v, i64());
                else if (t == boolean.class) f.setBoolean(v, u8() != 0);
                else if (t == byte.class) f.setByte(v, (byte) u8());
                else if (t == short.class) { need(2); f.setShort(v, b.getShort()); }
                else if (t == char.class) { need(2); f.setChar(v, b.getChar()); }
                else {
                    // Skipped top-level fields are read past and end up null.
                    boolean sk = top && skipTop != null && skipTop.contains(f.getName());
                    // Only array fields of HQ.Result named in lazy are left on disk.
                    boolean lz = lazy != null && v instanceof HQ.Result
                            && lazy.contains(f.getName()) && t.isArray();
                    // refs size before the read, used below to find the id the skipped array
                    // received.
                    int keep = refs.size();
                    Object got = value(sk || lz);
                    if (lz && lastAt >= 0) {
                        lazyAt.put("hq." + f.getName(), new long[]{ lastAt, lastN, lastEl });
                        // refs grows by exactly one only when the array itself was read here.
                        // After a T_REF nothing is added, and that id already has its entry.
                        if (refs.size() == keep + 1) skippedById.put(keep, new long[]{ lastAt, lastN, lastEl });
                        got = null;
                    }
                    // Also remember where the scene's normal map is
                    if (lazy != null && v instanceof SceneData && f.getName().equals("normal")
                            && got != null && lastAt >= 0) {
                        // Recorded only when lazy fields were requested and the normal was read in
                        // place as a byte or float array.
                        lazyAt.put("normal", new long[]{ lastAt, lastN, lastEl });
                    }
                    if (sk) got = null;
                    // Final collections and maps are filled in place instead of being replaced
                    if (Modifier.isFinal(f.getModifiers())) {
                        // A final field keeps the instance its constructor made, and only its
                        // content is replaced by what was read.
                        Object cur = f.get(v);
                        if (cur instanceof Collection && got instanceof Collection) {
                            ((Collection<?>) cur).clear();
                            ((Collection<Object>) cur).addAll((Collection<?>) got);
                            // Later T_REF ids of the collection that was read then return the
                            // field's own instance, so shared references stay shared.
                            fixRef(got, cur);
                            continue;
                        }
                        if (cur instanceof Map && got instanceof Map) {
                            ((Map<?, ?>) cur).clear();
                            ((Map<Object, Object>) cur).putAll((Map<?, ?>) got);
                            fixRef(got, cur);
                            continue;
                        }
                    }
                    f.set(v, got);
                }
            }
            return v;
        }

        /** Points later references to {@code old} at {@code neu}. */
        void fixRef(Object old, Object neu) {
            // Scans from the end because the replaced value was registered recently, and stops at
            // the first match.
            for (int i = refs.size() - 1; i >= 0; i--)
                if (refs.get(i) == old) { refs.set(i, neu); return; }
        }
    }

    /**
     * Saves the scene on a low-priority background thread. Saves run one after another; while a save
     * is running, {@link #load} of the same key waits for it.
     */
    public static void saveAsync(String path, boolean lowQuality, SceneData sd, EchoData store) {
        File root = root();
        if (!enabled || root == null || sd == null || store == null) return;
        String key;
        try {
            key = key(path, lowQuality);
        } catch (Throwable t) { SceneBuilder.log("cache: sin clave: " + t); return; }
        // Shallow copy, so that later changes to the scene's fields do not reach the save
        SceneData snap = new SceneData();
        try {
            // Copies references only. Arrays and nested objects stay shared with sd, so their
            // contents must not change while the save runs.
            for (Field f : fields(SceneData.class)) f.set(snap, f.get(sd));
        } catch (Throwable t) { SceneBuilder.log("cache: " + t); return; }
        // Six doubles in the order read() unpacks them into World3D.
        double[] w = sd.world == null ? null : new double[]{ sd.world.cx, sd.world.cz,
                sd.world.originLat, sd.world.originLon, sd.world.mPerDegLat, sd.world.mPerDegLon };
        double[] lazyDepth = sd.echo != null ? sd.echo.depthForCol : null;
        double[] lazyEcho = sd.echo != null ? sd.echo.echoDepth : null;
        // The palette is captured now. A later read compares it with the palette of that moment to
        // decide whether the saved textures can be reused.
        byte[] lut = SceneBuilder.lut;
        // Without a world or a palette there is nothing complete to save.
        if (w == null || lut == null) return;
        // One-slot holder that lets the thread see the predecessor, which is assigned below under
        // LOCK before start().
        final Thread[] prev = new Thread[1];
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Saves run strictly in order, each waiting for the thread queued before it.
                    // An interrupt just ends the wait.
                    if (prev[0] != null) prev[0].join();
                } catch (InterruptedException e) {}
                // Set again here because an earlier save of the same key clears savingKey when it
                // ends, even while this save is still queued.
                synchronized (LOCK) { savingKey = key; }
                long t0 = System.currentTimeMillis();
                try {
                    long bytes = save(root, key, snap, w, lazyDepth, lazyEcho, lut, store);
                    if (bytes > 0) SceneBuilder.log("cache: escena guardada (" + (bytes >> 20) + " MB) en "
                            + (System.currentTimeMillis() - t0) + " ms");
                } catch (Throwable t) {
                    SceneBuilder.log("cache: no se pudo guardar: " + t);
                } finally {
                    synchronized (LOCK) {
                        // savingKey is cleared only if no later save has claimed it, and saver
                        // only if it is still this thread.
                        if (key.equals(savingKey)) savingKey = null;
                        if (saver == Thread.currentThread()) saver = null;
                        // Wakes loads waiting on LOCK so they recheck savingKey at once rather
                        // than on their next 500 ms tick.
                        LOCK.notifyAll();
                    }
                }
            }
        }, "native3d-cache");
        // Daemon, so a pending save does not keep the program from exiting; awaitSave joins it
        // when a save must finish.
        th.setPriority(Thread.MIN_PRIORITY);
        th.setDaemon(true);
        synchronized (LOCK) {
            prev[0] = saver;
            // Claimed before the thread runs, so a load started right after this call waits for
            // the save.
            savingKey = key;
            saver = th;
        }
        th.start();
    }

    /** Waits for the last background save to end. */
    public static void awaitSave() throws InterruptedException {
        // Joining the latest saver normally covers all earlier ones, because that thread joins its
        // predecessor before saving.
        Thread t;
        synchronized (LOCK) { t = saver; }
        if (t != null) t.join();
    }

    /**
     * Writes the entry into a temporary directory and renames it into place, so that an entry is either
     * whole or missing. Returns the size of the entry, or 0 when it was not saved. On failure the
     * temporary directory is deleted.
     */
    static long save(File dir, String key, SceneData sd0, double[] w, double[] lazyDepth,
            double[] lazyEcho, byte[] lut, EchoData store) throws Exception {

        // mkdirs is harmless when the root already exists.
        dir.mkdirs();
        // Leftovers of saves that did not end
        File[] temp = dir.listFiles();
        // Any name in the root containing .tmp is removed, directories included. objs is a
        // separate directory, so its tmp files are not touched here.
        if (temp != null) for (File t : temp) if (t.getName().contains(".tmp")) deleteRec(t);

        // Same name as load uses, so a finished save is found by the next load of the same key.
        String name = hash(key);
        File dst = new File(dir, name);
        // Already saved by an earlier job
        if (new File(dst, "scene.bin").isFile()) return 0;

        Amp pool = store.amp();
        long poolBytes;
        if (pool != null) {
            // With a pool, its stored size is the byte length of amp.bin. Without one, the row
            // lengths are summed, since the rows are written end to end below.
            poolBytes = pool.st.size;
        } else {
            poolBytes = 0;
            for (int i = 0; i < store.n; i++) poolBytes += store.length(i);
        }
        // The whole entry, scene plus amplitudes, must fit under MAX_BYTES, or it is not saved at
        // all.
        long estimate = estimate(sd0) + poolBytes;
        if (estimate > MAX_BYTES) {
            SceneBuilder.log("cache: escena demasiado grande (" + (estimate >> 20) + " MB), no se guarda");
            return 0;
        }
        // Keep 200 MB free on the disk
        if (dir.getUsableSpace() < 200L * (1 << 20) + estimate) {
            // For example, an estimate of 300 MB requires at least 500 MB of usable space.
            SceneBuilder.log("cache: poco espacio libre, no se guarda");
            return 0;
        }
        // Evicts before writing so that old entries make room. The new entry counts as one entry
        // with estimate bytes.
        evict(dir, estimate, null);

        // nanoTime makes the temporary name unique among attempts, and the .tmp in it makes evict
        // and the cleanup above treat the directory as temporary.
        File tmp = new File(dir, name + ".tmp" + System.nanoTime());
        if (!tmp.mkdirs()) throw new IOException("no se pudo crear " + tmp);
        try {
        File dstAmp = new File(tmp, "amp.bin");
        // When the echogram already has its amplitudes in a whole file, that file is moved instead of copied
        boolean adopt = pool != null && pool.st.file != null && pool.st.file.isFile()
                && pool.st.file.length() == poolBytes && renameAmp(pool.st.file, dstAmp);
        // With adoption the file is already in place, so no stream is opened and nothing is
        // written to it.
        FileOutputStream amp0 = adopt ? null : new FileOutputStream(dstAmp);
        long[] aPos = null;
        int[] aSl = null, aSegStart = null, aSegTo = null; long[] aSegBase = null;
        try {
            if (adopt) {
                // Layout arrays are copied to n rows, so later changes to the pool do not reach
                // the saved header.
                aPos = Arrays.copyOf(pool.pos, store.n);
                if (pool.sl != null) { aSl = Arrays.copyOf(pool.sl, store.n);
                    aSegStart = Arrays.copyOf(pool.segStart, store.n + 1);
                    aSegTo = pool.segTo.clone(); aSegBase = pool.segBase.clone(); }
            } else if (pool == null) {
                // No pool: write the rows one by one
                aPos = new long[store.n]; long off = 0;
                // The buffer grows to fit the largest row met so far.
                byte[] buf = new byte[4096];
                BufferedOutputStream po = new BufferedOutputStream(amp0, CHUNK);
                for (int i = 0; i < store.n; i++) {
                    int nb = store.length(i);
                    // Rows are laid end to end, each starting where the previous one ended. For
                    // example, lengths 3, 0, 5 give positions 0, 3, 3.
                    aPos[i] = off; off += nb;
                    if (buf.length < nb) buf = new byte[nb];
                    if (nb > 0) { store.read(i, buf); po.write(buf, 0, nb); }
                }
                po.flush();
            } else {
                // Copy the pool in chunks
                byte[] buf = new byte[CHUNK];
                // Copies in buffer-sized pieces. For example, a 2.5 MiB pool is copied as 1 MiB, 1
                // MiB, then 0.5 MiB.
                for (long o = 0; o < poolBytes; ) {
                    int nb = (int) Math.min(CHUNK, poolBytes - o);
                    pool.st.read(o, buf, 0, nb, null); amp0.write(buf, 0, nb); o += nb;
                }
                aPos = Arrays.copyOf(pool.pos, store.n);
                if (pool.sl != null) { aSl = Arrays.copyOf(pool.sl, store.n);
                    aSegStart = Arrays.copyOf(pool.segStart, store.n + 1);
                    aSegTo = pool.segTo.clone(); aSegBase = pool.segBase.clone(); }
            }
            // Synced so that amp.bin is on disk before scene.bin, which describes it, is written.
            if (amp0 != null) amp0.getFD().sync();
        } finally { if (amp0 != null) amp0.close(); }

        File dstScene = new File(tmp, "scene.bin");
        RandomAccessFile raf = new RandomAccessFile(dstScene, "rw");
        try {
            raf.setLength(0);
            FileChannel ch = raf.getChannel();
            // The write order here is the read order in read(), and both must change together.
            Out out = new Out(ch);
            out.i64(MAGIC);
            out.i32(FORMAT);
            out.str(key);
            out.value(lut);
            out.value(w);
            out.i32(store.n);
            // len may be longer than n; only its first n entries are kept so that read's length
            // checks pass.
            out.value(store.len.length == store.n ? store.len
                    : Arrays.copyOf(store.len, store.n));
            out.value(store.res);
            out.value(store.off);
            out.value(store.ts);
            out.value(lazyDepth);
            out.value(lazyEcho);
            // Length of amp.bin, which read compares with the file on disk.
            out.i64(poolBytes);
            out.value(aPos);
            out.value(aSl);
            out.value(aSegStart);
            out.value(aSegTo);
            out.value(aSegBase);
            // SceneData comes last, and its SKIP fields become T_NULL.
            out.value(sd0);
            // End marker inside the body, covered by the CRC; the trailer repeats it.
            out.i32(END);
            out.flush();

            // The trailer goes straight to the channel, outside Out's buffer, so it is not part of
            // its own CRC.
            ByteBuffer tb = ByteBuffer.allocate(TRAILER).order(ByteOrder.LITTLE_ENDIAN);
            tb.putInt(END).putLong(out.crc.getValue()); ((Buffer) tb).flip();
            while (tb.hasRemaining()) ch.write(tb);
            // Forces data and metadata to disk before the rename makes the entry visible.
            ch.force(true);
        } finally { raf.close(); }

        // An existing entry of the same name is replaced. The rename then makes the new entry
        // appear whole.
        if (dst.exists()) deleteRec(dst);
        if (!tmp.renameTo(dst)) throw new IOException("rename");
        // Marks the entry as the newest for LRU ordering.
        dst.setLastModified(System.currentTimeMillis());
        // The second pass counts the finished entry by its real size through keep.
        evict(dir, 0, dst);
        return size(dst);
        } finally {
            // After a successful rename tmp no longer exists, so this only removes a failed
            // attempt.
            if (tmp.exists()) deleteRec(tmp);
        }
    }

    /** Moves the echogram's amp.bin into the entry without copying it. */
    private static boolean renameAmp(File from, File dst) {
        // renameTo returns false rather than throwing when the move cannot be done, and save then
        // falls back to copying the pool.
        if (!from.renameTo(dst)) return false;
        SceneBuilder.log("cache: amp.bin movido (sin copiar) desde " + from.getName());
        return true;
    }

    /** Rough size of what is saved of the scene, without the echogram. */
    private static long estimate(SceneData sd) {
        // Texture byte counts plus fixed per-cell allowances for the height grid and the HQ
        // arrays; used only against MAX_BYTES and the free-space test.
        long b = 0;
        if (sd.albedo != null) b += sd.albedo.length;
        if (sd.normal != null) b += sd.normal.length;
        if (sd.height != null) b += (long) sd.height.length * 9;
        if (sd.hq != null) b += (long) sd.hq.W * sd.hq.H * 38;
        return b;
    }

    // ===== Desalojo =====

    /**
     * Deletes the least recently used entries until the entries left, plus {@code keep} and the
     * {@code neededBytes} of a new one, fit in {@link #MAX_ENTRIES} and {@link #MAX_BYTES}.
     */
    static void evict(File dir, long neededBytes, File keep) {
        File[] all = dir.listFiles();
        if (all == null) return;
        // Candidates are entry directories only; temporaries, objs and the kept entry are left
        // out.
        ArrayList<File> e = new ArrayList<File>();
        for (File f : all)
            if (f.isDirectory() && !f.getName().contains(".tmp") && !f.getName().equals("objs") && !f.equals(keep)) e.add(f);
        // Newest first, so the entries dropped by the loop are the least recently used.
        Collections.sort(e, new Comparator<File>() {
            @Override
            public int compare(File a, File b) { return Long.compare(b.lastModified(), a.lastModified()); }
        });
        // used and count start with the kept entry, or with the one about to be written. For
        // example, with MAX_ENTRIES 6 and a new entry, the five newest old entries stay and the
        // rest go.
        long used = keep != null ? size(keep) : 0;
        int count = keep != null || neededBytes > 0 ? 1 : 0;
        for (File f : e) {
            long sz = size(f);
            // An old entry that is too large is deleted, but smaller entries after it may still be
            // kept because the loop goes on.
            if (count + 1 > MAX_ENTRIES || used + sz + neededBytes > MAX_BYTES) {
                deleteRec(f);
                SceneBuilder.log("cache: borrada (LRU) " + f.getName());
            } else { used += sz; count++; }
        }
    }

    /**
     * Recursive byte total; a missing file or directory counts as 0.
     */
    static long size(File f) {
        if (f.isFile()) return f.length();
        long s = 0; File[] all = f.listFiles();
        if (all != null) for (File c : all) s += size(c);
        return s;
    }

    /**
     * Children go first because File.delete removes only empty directories. Failures are silent.
     */
    static void deleteRec(File f) {
        File[] all = f.listFiles();
        if (all != null) for (File c : all) deleteRec(c);
        f.delete();
    }

    /** Deletes the entry of this file and quality, if there is one. */
    public static void drop(String path, boolean lowQuality) {
        try {
            File root = root();
            if (root == null) return;
            // Built exactly as in load, so it names the same directory.
            File dir = new File(root, hash(key(path, lowQuality)));
            if (dir.exists()) {
                deleteRec(dir);
                SceneBuilder.log("cache: entrada borrada (no cabia al subirla) " + dir.getName());
            }
        } catch (Throwable t) { SceneBuilder.log("cache: no se pudo borrar: " + t); }
    }

    /** Empties the cache. */
    public static void clear() {
        // Everything under the root goes, objs included; the root directory itself stays.
        File root = root();
        if (root == null || !root.exists()) return;
        File[] all = root.listFiles();
        if (all == null) return;
        for (File f : all) deleteRec(f);
    }
}
