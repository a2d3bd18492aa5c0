/*
 * Caches a computed 3D scene on disk so that a later run on the same source file can skip
 * recomputing it. load builds a key from the source file and every flag that shapes the scene,
 * hashes it into a directory name, and reads scene.bin and amp.bin through the tagged reader In.
 * That read checks the header, the structure and a trailing CRC, and on any failure other than
 * running out of memory it deletes the entry. saveAsync snapshots the scene and hands it to a
 * low-priority thread running save, which writes into a temporary directory, renames it into place
 * and then trims old entries by recency, count and bytes. LOCK guards saver and savingKey, so a
 * load of an entry that is still being written waits for it. A separate objs file holds only the
 * fauna and flora placement.
 */
package es.sylalin.native3d;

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
 * Caché en disco de la escena 3D calculada.
 *
 * <p>El formato es un escritor binario a mano (sin serialización Java),
 * protegido con clave completa, magia y CRC, y con la identidad de las clases
 * y campos escrita en el propio fichero (un esquema que no coincida recalcula
 * en vez de romperse).</p>
 */
public final class SceneCache {
	/**
	 * When false, load, saveObjs and loadObjs return at once and saveAsync writes nothing.
	 */
	public static volatile boolean enabled = true;
	/**
	 * Limit in bytes for one entry's estimated size in save, and for the total that evict keeps
	 * across entries (1 GiB).
	 */
	public static long MAX_BYTES = 1024L * 1024L * 1024L;
	/**
	 * Maximum number of entry directories that evict keeps, counting the one just written or being
	 * reserved.
	 */
	public static int MAX_ENTRIES = 3;
	/**
	 * Part of both the scene key and the objs key, so raising it makes every existing entry miss.
	 */
	public static final int PIPELINE_VERSION = 8;
	/**
	 * Goes into the scene key but not into the objs key.
	 */
	public static volatile long appStamp = 0;
	/**
	 * First 8 bytes of scene.bin and of every objs file, checked before anything else is parsed.
	 */
	private static final long MAGIC = 0x4E33444341434845L;
	/**
	 * Written right after the magic and also embedded in the key, so a format change misses at
	 * both levels.
	 */
	static final int FORMAT = 2;
	/**
	 * Written twice: once at the end of the CRC-covered body and once at the start of the trailer.
	 */
	private static final int END = 0x454E4421;
	/**
	 * Trailer length: a 4-byte END plus the 8-byte CRC value; the reader's body length excludes
	 * it.
	 */
	private static final int TRAILER = 12;
	/**
	 * 1 MiB: the buffer size of Out and In, and the copy block and output buffer size used by
	 * save.
	 */
	static final int CHUNK = 1 << 20;
	/**
	 * Names of HQ.Result array fields that read leaves in scene.bin, recording only their offsets;
	 * null loads every field.
	 */
	public static volatile Set<String> lazyHq;
	// Campos de SceneData que no se guardan: se escriben como nulos.
	static final Set<String> SKIP = new HashSet<>(Arrays.asList(
			"echo", "batches", "boat", "world"));
	// Etiquetas.
	static final int T_NULL = 0, T_REF = 1, T_STR = 2, T_BYTES = 3, T_BOOLS = 4,
			T_SHORTS = 5, T_CHARS = 6, T_INTS = 7, T_LONGS = 8, T_FLOATS = 9, T_DOUBLES = 10, T_LIST = 11, T_LMAP = 12, T_HMAP = 13, T_OBJ = 14,
			T_INT = 15, T_LONG = 16, T_DOUBLE = 17, T_FLOAT = 18, T_BOOL = 19, T_STRS = 20;

	/**
	 * Monitor for saver and savingKey; load waits on it and the save thread notifies it when done.
	 */
	private static final Object LOCK = new Object();
	/**
	 * Most recently started save thread; each new one joins the previous, so saves run one at a
	 * time in start order.
	 */
	private static Thread saver;
	/**
	 * Key of the entry being written, or null; load waits while its own key equals this.
	 */
	private static String savingKey;
	/**
	 * Fingerprint computed once per process by schema() and reused by every key() call.
	 */
	private static String schemaCache;
	/**
	 * Per-class cache of persistent fields, shared by schema, Out and In on different threads,
	 * hence the lock on the map itself.
	 */
	private static final HashMap<Class<?>, Field[]> FIELDS = new HashMap<>();

	private SceneCache() {
	}

	/**
	 * Null when SceneBuilder.tmpDir is unset, which makes load, saveAsync, the objs methods and
	 * clear do nothing.
	 */
	static File root() {
		return SceneBuilder.tmpDir == null ? null : new File(SceneBuilder.tmpDir, "scene_cache");
	}

	// =====================================================================
	// Clave.
	// =====================================================================

	static String key(String path, boolean lite) throws IOException {
		// Canonical path, length and modification time tie the entry to one exact source file, and
		// the flags and schema fingerprint tie it to the code that computed it. The full string is
		// also stored inside scene.bin and compared on read, so a collision of the shortened hash
		// can never return another scene.
		File f = new File(path);
		return "v" + PIPELINE_VERSION + "|f" + FORMAT + "|" + f.getCanonicalPath() + "|" + f.length() + "|"
				+ f.lastModified() + "|low=" + lite + "|lite=" + SceneBuilder.LITE + "|lux=" + HQ.LUX
				+ "|old=" + Targets.OLD_DETECTORS + "|sand=" + Textures.SAND_RIPPLES + "|app=" + appStamp + "|schema=" + schema();
	}

	/**
	 * Hex of the first 10 bytes of SHA-1, giving 20 characters used as directory and file names; a
	 * missing digest or charset becomes a RuntimeException.
	 */
	static String hash(String s) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 10; i++) {
				// For a Byte argument, %x formats negative values as unsigned, so byte -1 becomes
				// "ff" and byte 10 becomes "0a".
				sb.append(String.format("%02x", d[i]));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Huella de los campos de las clases guardadas: un cambio de campos que no
	 * toque PIPELINE_VERSION cambia también la clave.
	 */
	static synchronized String schema() {
		// Cached without limit, since the classes cannot change while the process runs.
		if (schemaCache != null) {
			return schemaCache;
		}
		StringBuilder sb = new StringBuilder();
		// Keyed by class name, so the fingerprint lists classes alphabetically whatever order the
		// stack visits them in, and the hash stays stable.
		TreeMap<String, Class<?>> seen = new TreeMap<>();
		ArrayList<Class<?>> todo = new ArrayList<>();
		todo.add(SceneData.class);
		Class<?>[] roots = {HQ.Result.class, HQ.Sky.class,
				HQ.Preset.class, Targets.Result.class, Targets.Struct.class,
				Targets.Fish.class, Targets.Tree.class, Targets.Weed.class, Targets.Rock.class, Targets.Rocky.class};
		for (Class<?> c : roots) {
			todo.add(c);
		}
		// Depth-first walk over a stack: each class is expanded once, and the types of its fields
		// and their direct generic arguments inside the package are pushed.
		while (!todo.isEmpty()) {
			Class<?> c = todo.remove(todo.size() - 1);
			if (!seen.containsKey(c.getName())) {
				seen.put(c.getName(), c);
				for (Field f : fields(c)) {
					// Skipped SceneData fields are not followed, but their names and types still
					// enter the fingerprint below, because that loop lists all fields.
					if (c == SceneData.class && SKIP.contains(f.getName())) {
						continue;
					}
					Class<?> t = f.getType();
					// Array-typed fields are not followed, so their element classes count only
					// when they are reachable another way.
					if (t.getName().startsWith("es.sylalin.native3d.") && !t.isArray()) {
						todo.add(t);
					}
					Type gen = f.getGenericType();
					if (gen instanceof ParameterizedType) {
						for (Type arg : ((ParameterizedType) gen).getActualTypeArguments()) {
							// Only direct class arguments are followed; a nested argument such as
							// a list of lists of package types is not expanded.
							if (arg instanceof Class<?> && ((Class<?>) arg).getName().startsWith("es.sylalin.native3d.")) {
								todo.add((Class<?>) arg);
							}
						}
					}
				}
			}
		}
		for (Class<?> c : seen.values()) {
			sb.append(c.getName()).append('{');
			for (Field f : fields(c)) {
				sb.append(f.getName()).append(':').append(f.getType().getName()).append(';');
			}
			sb.append('}');
		}
		// The hashed text looks like name{field:type;field:type;} for each class in turn, so any
		// added, removed, renamed or retyped field changes the key.
		schemaCache = hash(sb.toString());
		return schemaCache;
	}

	/**
	 * Keeps instance fields only, leaving out static, transient and synthetic ones, and sorts them
	 * by name. getDeclaredFields has no guaranteed order, so sorting is what makes Out, In and
	 * schema walk the same sequence. The returned array is shared from the cache, so callers must
	 * not modify it.
	 */
	static Field[] fields(Class<?> c) {
		synchronized (FIELDS) {
			Field[] a = FIELDS.get(c);
			if (a != null) {
				return a;
			}
			ArrayList<Field> l = new ArrayList<>();
			for (Field f : c.getDeclaredFields()) {
				int mod = f.getModifiers();
				if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) {
					continue;
				}
				f.setAccessible(true);
				l.add(f);
			}
			Collections.sort(l, new Comparator<Field>() {
				public int compare(Field x, Field y) {
					return x.getName().compareTo(y.getName());
				}
			});
			a = l.toArray(new Field[0]);
			FIELDS.put(c, a);
			return a;
		}
	}

	// =====================================================================
	// Lectura.
	// =====================================================================

	public static SceneData load(String path, boolean lite, SceneBuilder.Progress prog) {
		// Every case other than a full, valid read returns null, meaning the caller must compute
		// the scene itself.
		File root = root();
		if (!enabled || root == null) {
			return null;
		}
		String key;
		File dir;
		try {
			key = key(path, lite);
			dir = new File(root, hash(key));
		} catch (Throwable t) {
			SceneBuilder.log("cache: sin clave: " + t);
			return null;
		}
		// Si esta misma entrada se está guardando, espera a que acabe.
		synchronized (LOCK) {
			// Waits at most 120 s. wait releases LOCK so the saver can clear savingKey, and the
			// 500 ms timeout rechecks the deadline even when no notify arrives. An interrupt stops
			// the wait and carries on.
			long deadline = System.currentTimeMillis() + 120_000;
			if (key.equals(savingKey) && prog != null) {
				prog.on("Abriendo el 3D guardado…", 0.1f);
			}
			while (key.equals(savingKey) && System.currentTimeMillis() < deadline) {
				try {
					LOCK.wait(500);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		File data = new File(dir, "scene.bin");
		// save publishes an entry by renaming a complete temporary directory, so a missing
		// scene.bin means there is no entry yet, not a partial one.
		if (!data.isFile()) {
			return null;
		}
		long t0 = System.currentTimeMillis();
		try {
			if (prog != null) {
				prog.on("Abriendo el 3D guardado…", 0.3f);
			}
			SceneData sd = read(dir, key, lite);
			// evict sorts entries by directory modification time, so this marks the entry as
			// recently used.
			dir.setLastModified(System.currentTimeMillis()); // LRU.
			SceneBuilder.log("cache: escena leída de " + dir.getName() + " en "
					+ (System.currentTimeMillis() - t0) + " ms");
			return sd;
		} catch (OutOfMemoryError e) {
			// No borrar un guardado válido por falta de memoria.
			SceneBuilder.log("cache: sin memoria para leer la escena guardada (" + e + "), se deja intacta");
			System.gc();
			return null;
		} catch (Throwable t) {
			// Key mismatch, schema change, bad CRC and failed structure checks all land here, and
			// deleting the directory lets the next save write a fresh entry.
			SceneBuilder.log("cache: entrada no válida (" + t + "), se borra y se calcula de nuevo");
			deleteRec(dir);
			return null;
		}
	}

	private static File objsFile(String path) throws IOException {
		File root = root();
		if (root == null) {
			return null;
		}
		File f = new File(path);
		// Narrower than the scene key: it leaves out the lite flags, FORMAT, appStamp and the
		// schema fingerprint, so an objs file can outlive scene entries invalidated by those.
		String key = "objs|v" + PIPELINE_VERSION + "|" + f.getCanonicalPath() + "|" + f.length() + "|" + f.lastModified()
				+ "|lux=" + HQ.LUX + "|old=" + Targets.OLD_DETECTORS;
		return new File(new File(root, "objs"), hash(key) + ".bin");
	}

	/** Guarda dónde está cada fauna y flora del {@link Targets.Result}. */
	public static void saveObjs(String path, SceneData sd) {
		// Lite scenes and scenes without a Targets.Result are never written here.
		if (!enabled || sd == null || sd.tg == null || sd.lite) {
			return;
		}
		long t0 = System.currentTimeMillis();
		try {
			File out = objsFile(path);
			// An existing file is never overwritten; because mtime and size are in the key, a
			// changed source gets a new file name.
			if (out == null || out.isFile()) {
				return;
			}
			out.getParentFile().mkdirs();
			// Only these arrays and tg go into the file; Objs is in the package, so Out writes it
			// as a tagged object with a class descriptor.
			Objs o = new Objs();
			o.tg = sd.tg;
			o.weedX = sd.weedX;
			o.weedY = sd.weedY;
			o.weedD = sd.weedD;
			o.weedH = sd.weedH;
			o.treeX = sd.treeX;
			o.treeY = sd.treeY;
			o.treeD = sd.treeD;
			o.treeH = sd.treeH;
			o.treeW = sd.treeW;
			o.treeDir = sd.treeDir;
			o.fishX = sd.fishX;
			o.fishY = sd.fishY;
			o.fishD = sd.fishD;
			o.fishAmp = sd.fishAmp;
			o.fishDir = sd.fishDir;
			o.rockX = sd.rockX;
			o.rockY = sd.rockY;
			o.rockD = sd.rockD;
			o.rockH = sd.rockH;
			o.rockW = sd.rockW;
			o.rockDir = sd.rockDir;
			o.rockStr = sd.rockStr;
			o.rockyX = sd.rockyX;
			o.rockyY = sd.rockyY;
			o.rockyD = sd.rockyD;
			o.rockyR = sd.rockyR;
			o.rockyHard = sd.rockyHard;
			// Written under a .tmp name and renamed afterwards, so the final name only ever holds
			// a complete file. Unlike scene.bin, it has no END or trailer.
			File tmp = new File(out.getPath() + ".tmp");
			RandomAccessFile raf = new RandomAccessFile(tmp, "rw");
			try {
				raf.setLength(0);
				Out w = new Out(raf.getChannel());
				w.i64(MAGIC);
				w.value(o);
				w.flush();
			} finally {
				raf.close();
			}
			// File.renameTo can fail when the target exists on some platforms, so any leftover is
			// removed first.
			if (out.exists()) {
				out.delete();
			}
			if (!tmp.renameTo(out)) {
				throw new IOException("rename");
			}
			SceneBuilder.log("fauna y flora guardada (" + (out.length() >> 10) + " KB) en "
					+ (System.currentTimeMillis() - t0) + " ms");
		} catch (Throwable t) {
			SceneBuilder.log("fauna y flora: no se guardo: " + t);
		}
	}

	/**
	 * Returns true only after copying every field into sd. It returns false when disabled, when no
	 * file exists, on a magic mismatch, on a read or schema error, or when tg is null.
	 */
	public static boolean loadObjs(String path, SceneData sd) {
		if (!enabled) {
			return false;
		}
		try {
			File in = objsFile(path);
			if (in == null || !in.isFile()) {
				return false;
			}
			RandomAccessFile raf = new RandomAccessFile(in, "r");
			Objs o;
			try {
				FileChannel ch = raf.getChannel();
				In r = new In(ch, ch.size());
				if (r.i64() != MAGIC) {
					throw new IOException("magia");
				}
				// object() checks the class name prefix and every field name and type against the
				// current classes, so a changed Objs or Targets layout throws and returns false.
				o = (Objs) r.value();
			} finally {
				raf.close();
			}
			if (o == null || o.tg == null) {
				return false;
			}
			sd.tg = o.tg;
			sd.weedX = o.weedX;
			sd.weedY = o.weedY;
			sd.weedD = o.weedD;
			sd.weedH = o.weedH;
			sd.treeX = o.treeX;
			sd.treeY = o.treeY;
			sd.treeD = o.treeD;
			sd.treeH = o.treeH;
			sd.treeW = o.treeW;
			sd.treeDir = o.treeDir;
			sd.fishX = o.fishX;
			sd.fishY = o.fishY;
			sd.fishD = o.fishD;
			sd.fishAmp = o.fishAmp;
			sd.fishDir = o.fishDir;
			sd.rockX = o.rockX;
			sd.rockY = o.rockY;
			sd.rockD = o.rockD;
			sd.rockH = o.rockH;
			sd.rockW = o.rockW;
			sd.rockDir = o.rockDir;
			sd.rockStr = o.rockStr;
			sd.rockyX = o.rockyX;
			sd.rockyY = o.rockyY;
			sd.rockyD = o.rockyD;
			sd.rockyR = o.rockyR;
			sd.rockyHard = o.rockyHard;
			SceneBuilder.log("fauna y flora guardada: " + sd.treeX.length + " arboles, " + sd.weedX.length
					+ " vegetacion, " + sd.fishX.length + " peces, " + sd.rockX.length + " piedras");
			return true;
		} catch (Throwable t) {
			SceneBuilder.log("fauna y flora: no se pudo leer: " + t);
			return false;
		}
	}

	/**
	 * Holder for the placement arrays. Its fields mirror SceneData fields of the same names and
	 * are copied one-for-one in saveObjs and loadObjs, so a new field must be added to both lists.
	 */
	static final class Objs {
		Targets.Result tg;
		float[] weedX, weedY, weedD, weedH;
		float[] treeX, treeY, treeD, treeH, treeW, treeDir;
		float[] fishX, fishY, fishD, fishAmp, fishDir;
		float[] rockX, rockY, rockD, rockH, rockW, rockDir, rockStr;
		float[] rockyX, rockyY, rockyD, rockyR, rockyHard;
	}

	/**
	 * Reads the header and body in exactly the order save wrote them, then checks END, the trailer
	 * CRC, the structure and the amp.bin bounds. Only after that does it rebuild world and echo,
	 * which are not serialized. Any exception means the entry is invalid and load deletes it.
	 */
	static SceneData read(File dir, String key, boolean lite) throws Exception {
		File scene = new File(dir, "scene.bin");
		File amp = new File(dir, "amp.bin");
		RandomAccessFile raf = new RandomAccessFile(scene, "r");
		try {
			FileChannel ch = raf.getChannel();
			long size = ch.size();
			if (size < 64) {
				throw new IOException("scene.bin corto");
			}
			// El CRC cubre todo el cuerpo: se hashea mientras se lee.
			In r = new In(ch, size - TRAILER);
			if (r.i64() != MAGIC) {
				throw new IOException("magia");
			}
			if (r.i32() != FORMAT) {
				throw new IOException("formato");
			}
			// The full key is compared here; the directory name holds only a 20-character hash of
			// it.
			if (!key.equals(r.str())) {
				throw new IOException("clave distinta");
			}
			byte[] gridLut = (byte[]) r.value();
			// Paleta guardada ≠ paleta actual: albedo, normal y normalKeep no
			// se leen del caché, se recomponen abajo con la paleta actual.
			boolean sameLut = SceneBuilder.lut != null && Arrays.equals(gridLut, SceneBuilder.lut);
			// {cx, cz, originLat, originLon, mPerDegLat, mPerDegLon}.
			double[] worldP = (double[]) r.value();
			// These per-column arrays mirror save's writes one-for-one; reordering either side
			// makes every existing entry fail here with a tag or CRC error.
			int n = r.i32();
			int[] col = (int[]) r.value();
			double[] res = (double[]) r.value();
			double[] off = (double[]) r.value();
			long[] ts = (long[]) r.value();
			double[] depthForCol = (double[]) r.value();
			double[] echoDepth = (double[]) r.value();
			long ampLen = r.i64();
			long[] pos = (long[]) r.value();
			int[] sl = (int[]) r.value();
			int[] segStart = (int[]) r.value();
			int[] segTo = (int[]) r.value();
			long[] segBase = (long[]) r.value();
			// Every per-column array must have exactly n entries, one per echogram column.
			if (col.length != n || res.length != n || off.length != n || pos == null || pos.length != n) {
				throw new IOException("ecograma: tamaños");
			}
			// With segments, segStart is a prefix table of n+1 entries whose last value equals
			// segTo.length, and segTo and segBase run in parallel. Example: n=2, segStart {0,3,5},
			// segTo.length 5.
			if (sl != null && (sl.length != n || segStart == null || segStart.length != n + 1 || segTo == null || segBase == null || segTo.length != segBase.length || segStart[n] != segTo.length)) {
				throw new IOException("ecograma: tramos");
			}
			// Fields in skipTop are walked through with value(true) so the stream stays aligned,
			// but they are discarded and repainted below.
			r.skipTop = sameLut ? null
					: new HashSet<>(Arrays.asList("albedo", "normal", "normalKeep"));
			// Capas de HQ en lazyHq: no se cargan, solo se anota dónde están.
			r.lazy = lazyHq;
			SceneData sd = (SceneData) r.value();
			// Reset so that nothing read after SceneData is skipped or deferred.
			r.skipTop = null;
			r.lazy = null;
			if (r.i32() != END) {
				throw new IOException("fin");
			}
			// finish requires the body to be consumed exactly to bodyLen, so any extra bytes
			// before the trailer fail.
			r.finish();
			ByteBuffer tail = ByteBuffer.allocate(TRAILER).order(ByteOrder.LITTLE_ENDIAN);
			// The trailer is read straight from the channel at size - 12, outside In, so it is not
			// part of the CRC it holds.
			ch.read(tail, size - TRAILER);
			((Buffer) tail).flip();
			if (tail.getInt() != END || tail.getLong() != r.crc.getValue()) {
				throw new IOException("CRC");
			}
			// La capa diferida se lee de scene.bin a demanda.
			if (!r.lazyAt.isEmpty()) {
				// Each lazyAt value is {byte offset in scene.bin, element count, bytes per
				// element}, keyed as "hq.<field>" or "normal"; file length and time are kept
				// alongside.
				sd.lazyFile = scene;
				sd.lazyAt = r.lazyAt;
				sd.lazyLen = scene.length();
				sd.lazyTime = scene.lastModified();
			}
			// Una etiqueta o un CRC coincidentes no son prueba de estructura.
			check(sd, n);
			sd.world = new World3D(worldP[0], worldP[1], worldP[2], worldP[3],
					worldP[4], worldP[5]);
			// amp.bin must have exactly the length recorded in the header.
			if (amp.length() != ampLen) {
				throw new IOException("amp.bin: tamaño");
			}
			// Toda fila escrita hace referencia a amp.bin: una columna o
			// tramo que salga del fichero es un caché manipulado o incompleto.
			for (int c = 0; c < n; c++) {
				// A row's byte length is sl[c] when segmented, otherwise col[c]. Example: pos
				// 1000, len 200, ampLen 1100 gives 1200 > 1100, so the row is rejected.
				int len = sl != null ? sl[c] : col[c];
				long rowPos = pos[c];
				if (rowPos < 0 || rowPos + len > ampLen) {
					throw new IOException("amp.bin: fila " + c);
				}
			}
			if (segBase != null) {
				for (int s = 0; s < segBase.length; s++) {
					// Every segment base must be an offset inside amp.bin.
					if (segBase[s] >= ampLen) {
						throw new IOException("amp.bin: tramo " + s);
					}
				}
			}
			RandomAccessFile ampRaf = new RandomAccessFile(amp, "r");
			Amp amps;
			try {
				amps = new Amp(n, pos, col,
						new Amp.Store(amp, ampRaf.getChannel(), ampLen), sl, segStart, segBase, segTo);
			} catch (Throwable t) {
				ampRaf.close();
				throw t;
			}
			ampRaf.close();
			// Echo2D is in SKIP and never serialized; it is rebuilt from amp.bin and the
			// per-column arrays, then the depth arrays captured at save time are restored.
			EchoData e = EchoData.fromAmp(amps, res, off, ts);
			Echo2D ex = new Echo2D(e);
			ex.depthForCol = depthForCol;
			ex.echoDepth = echoDepth;
			sd.echo = ex;
			if (!sameLut) {
				// Paleta distinta a la guardada: repinta el albedo con la actual.
				long t0 = System.currentTimeMillis();
				Textures.Options to = new Textures.Options();
				to.preset = sd.preset;
				to.sonarOn = true;
				to.exag = 2.3;
				sd.hq.shade = null;
				// El repinte necesita las capas diferidas: se cargan antes de
				// compose() y se sueltan después.
				if (sd.lazyAt != null) {
					HqSpill.loadLazy(sd);
					// sd.normal is replaced just below, so the stored offset of the old normal no
					// longer describes it and is dropped.
					sd.lazyAt.remove("normal");
				}
				Textures t = Textures.compose(sd.hq, SceneBuilder.lut, to, null);
				if (sd.lazyAt != null) {
					HqSpill.dropLazy(sd);
				}
				sd.albedo = t.albedo;
				sd.normal = t.normal;
				sd.normalKeep = t.normal;
				// The repainted textures must keep the TW×TH that check() validated against the
				// stored arrays.
				if (t.TW != sd.TW || t.TH != sd.TH) {
					throw new IOException("texturas: tamaño");
				}
				SceneBuilder.log("cache: otra paleta → albedo repintado en "
						+ (System.currentTimeMillis() - t0) + " ms");
			}
			return sd;
		} finally {
			raf.close();
		}
	}

	/**
	 * A matching tag and CRC only prove the bytes are those written, so this checks the lengths
	 * the renderer relies on. height and mark need gw*gh cells, edgeV the same when present, and
	 * albedo and normal need TW*TH*4 bytes. hq.mask needs W*H, and hq.base needs W*H too unless it
	 * is deferred, in which case it must still be null. Example: W=512 and H=256 give 131072.
	 */
	private static void check(SceneData sd, int n) throws IOException {
		int cells = sd.gw * sd.gh;
		if (sd.height == null || sd.height.length != cells || sd.mark == null || sd.mark.length != cells) {
			throw new IOException("malla");
		}
		if (sd.edgeV != null && sd.edgeV.length != cells) {
			throw new IOException("edgeV");
		}
		if (sd.albedo != null && sd.albedo.length != sd.TW * sd.TH * 4) {
			throw new IOException("albedo");
		}
		if (sd.normal != null && sd.normal.length != sd.TW * sd.TH * 4) {
			throw new IOException("normal");
		}
		// Index 1 of a lazyAt entry is the element count, so a deferred base must have been
		// recorded with exactly W*H elements.
		boolean baseLazy = sd.lazyAt != null && sd.lazyAt.containsKey("hq.base")
				&& sd.lazyAt.get("hq.base")[1] == (long) sd.hq.W * sd.hq.H;
		if (sd.hq == null || (baseLazy ? sd.hq.base != null
				: sd.hq.base == null || sd.hq.base.length != sd.hq.W * sd.hq.H)
				|| sd.hq.mask.length != sd.hq.W * sd.hq.H) {
			throw new IOException("hq");
		}
		// preset, tg and both ping arrays must be present, and the ping arrays must be of equal
		// length.
		if (sd.preset == null || sd.tg == null || sd.pingX == null || sd.pingY == null
				|| sd.pingX.length != sd.pingY.length) {
			throw new IOException("datos");
		}
		// sd.echo y world se reconstruyen en read().
	}

	// =====================================================================
	// Escritura asíncrona.
	// =====================================================================

	public static void saveAsync(final String path, boolean lite, final SceneData res, final EchoData ed) {
		// Returns without saving when disabled, with no root, with null inputs, when the key
		// fails, or when world or the palette is missing.
		final File root = root();
		if (!enabled || root == null || res == null || ed == null) {
			return;
		}
		final String key;
		try {
			key = key(path, lite);
		} catch (Throwable t) {
			SceneBuilder.log("cache: sin clave: " + t);
			return;
		}
		// Copia de los campos: el hilo de guardado no usa la instancia viva.
		final SceneData snap = new SceneData();
		try {
			// Only references are copied: replacing a field in res later does not affect the
			// snapshot, but writes into shared arrays are still visible to the saver.
			for (Field f : fields(SceneData.class)) {
				f.set(snap, f.get(res));
			}
		} catch (Throwable t) {
			SceneBuilder.log("cache: " + t);
			return;
		}
		// World3D no se guarda como objeto (está en SKIP): se escriben sus campos.
		final double[] world = res.world == null ? null : new double[]{
				res.world.cx, res.world.cz, res.world.originLat, res.world.originLon,
				res.world.mPerDegLat, res.world.mPerDegLon};
		// echo itself is in SKIP, so its two depth arrays are taken here and written separately.
		final double[] depthForCol = res.echo != null ? res.echo.depthForCol : null;
		final double[] echoDepth = res.echo != null ? res.echo.echoDepth : null;
		// Captured now so that a palette change during the save does not alter what is stored with
		// this scene.
		final byte[] lut = SceneBuilder.lut;
		if (world == null || lut == null) {
			return;
		}
		final Thread[] previous = new Thread[1];
		// savingKey is set before the thread exists, so a load that arrives immediately already
		// waits.
		synchronized (LOCK) {
			savingKey = key;
		}
		// Prioridad mínima: no compite con el cálculo en marcha.
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					// Joining the predecessor keeps one writer at a time. That predecessor clears
					// savingKey on exit only when it equals its own key, so for the same key this
					// thread sets it again afterwards.
					if (previous[0] != null) {
						previous[0].join();
					}
				} catch (InterruptedException ignored) {
				}
				synchronized (LOCK) {
					savingKey = key;
				}
				long t0 = System.currentTimeMillis();
				try {
					long b = save(root, key, snap, world, depthForCol, echoDepth, lut, ed);
					// 0 means the entry already existed or was too large or lacked space; only
					// real writes are logged.
					if (b > 0) {
						SceneBuilder.log("cache: escena guardada (" + (b >> 20) + " MB) en "
								+ (System.currentTimeMillis() - t0) + " ms");
					}
				} catch (Throwable x) {
					SceneBuilder.log("cache: no se pudo guardar: " + x);
				} finally {
					// Clears savingKey and saver only if they still belong to this thread, then
					// wakes any load waiting on LOCK.
					synchronized (LOCK) {
						if (key.equals(savingKey)) {
							savingKey = null;
						}
						if (saver == Thread.currentThread()) {
							saver = null;
						}
						LOCK.notifyAll();
					}
				}
			}
		}, "native3d-cache");
		t.setPriority(Thread.MIN_PRIORITY);
		// Daemon, so it never keeps the JVM alive; a save cut off at exit leaves only a .tmp
		// directory, which the next save removes.
		t.setDaemon(true);
		synchronized (LOCK) {
			previous[0] = saver;
			saver = t;
		}
		t.start();
	}

	/** Espera al guardado en curso. */
	public static void awaitSave() throws InterruptedException {
		// Joins only the latest thread, but each thread joins its predecessor first, so this also
		// waits for all earlier saves.
		Thread t;
		synchronized (LOCK) {
			t = saver;
		}
		if (t != null) {
			t.join();
		}
	}

	/**
	 * @return bytes guardados, o 0 si ya estaba o no entró.
	 */
	static long save(File root, String key, SceneData res, double[] world, double[] depthForCol,
			double[] echoDepth, byte[] lut, EchoData ed) throws Exception {
		root.mkdirs();
		// Tmp de una ejecución anterior: reclamable.
		File[] old = root.listFiles();
		if (old != null) {
			for (File f : old) {
				if (f.getName().contains(".tmp")) {
					deleteRec(f);
				}
			}
		}
		File dir = new File(root, hash(key));
		// A published entry for this key is never overwritten.
		if (new File(dir, "scene.bin").isFile()) {
			return 0;
		}
		// Tamaño de amp.bin: el del almacén, o la suma de las filas.
		Amp in = ed.amp();
		// The stored size when EchoData has an Amp, otherwise the sum of row lengths; for example
		// rows of 3, 0 and 5 bytes give 8.
		long ampSize = in != null ? in.st.size : 0;
		for (int i = 0; in == null && i < ed.n; i++) {
			ampSize += ed.length(i);
		}
		long total = estimate(res) + ampSize;
		if (total > MAX_BYTES) {
			SceneBuilder.log("cache: escena demasiado grande (" + (total >> 20) + " MB), no se guarda");
			return 0;
		}
		// Requires 200 MiB free beyond the entry itself: a 300 MiB entry needs 500 MiB usable.
		if (root.getUsableSpace() < (200L << 20) + total) {
			SceneBuilder.log("cache: poco espacio libre, no se guarda");
			return 0;
		}
		evict(root, total, null); // Deja hueco antes de escribir.
		// The name contains ".tmp", so evict ignores it and the next save's cleanup removes any
		// leftover; nanoTime keeps it distinct from earlier runs.
		File tmp = new File(root, dir.getName() + ".tmp" + System.nanoTime());
		if (!tmp.mkdirs()) {
			throw new IOException("no se pudo crear " + tmp);
		}
		long[] pos;
		int[] sl;
		int[] segStart, segTo;
		long[] segBase;
		File amp = new File(tmp, "amp.bin");
		// amp.bin se escribe y sincroniza antes que scene.bin; el rename del
		// directorio temporal publica la entrada completa.
		boolean moved;
		FileOutputStream fos;
		try {
			// When the Amp's backing file exists with exactly the expected size, it is renamed
			// into the temp directory instead of copied; if renaming fails, the copy path below
			// runs.
			moved = in != null && in.st.file != null && in.st.file.isFile() && in.st.file.length() == ampSize
					&& renameAmp(in.st.file, amp);
			fos = moved ? null : new FileOutputStream(amp);
		} catch (Throwable t) {
			deleteRec(tmp);
			throw t;
		}
		try {
			if (moved) {
				// Copies are trimmed to ed.n columns (n+1 for segStart) so that read's length
				// checks match the header's n.
				pos = Arrays.copyOf(in.pos, ed.n);
				if (in.sl != null) {
					sl = Arrays.copyOf(in.sl, ed.n);
					segStart = Arrays.copyOf(in.segStart, ed.n + 1);
					segTo = in.segTo.clone();
					segBase = in.segBase.clone();
				} else {
					sl = null;
					segStart = segTo = null;
					segBase = null;
				}
			} else if (in == null) {
				// Without an Amp, rows are pulled one by one through ed.read and laid end to end,
				// pos[i] being the running offset: lengths 3, 0, 5 give pos 0, 3, 3. buf grows to
				// the longest row.
				pos = new long[ed.n];
				byte[] buf = new byte[4096];
				BufferedOutputStream bos = new BufferedOutputStream(fos, CHUNK);
				long p = 0;
				for (int i = 0; i < ed.n; i++) {
					int len = ed.length(i);
					pos[i] = p;
					p += len;
					if (buf.length < len) {
						buf = new byte[len];
					}
					if (len > 0) {
						ed.read(i, buf);
						bos.write(buf, 0, len);
					}
				}
				bos.flush();
				sl = null;
				segStart = segTo = null;
				segBase = null;
			} else {
				byte[] b = new byte[CHUNK];
				// Copies the store in CHUNK pieces; the last piece is shorter, for example 2.5 MiB
				// copies as 1, 1 and 0.5 MiB.
				for (long off = 0; off < ampSize; ) {
					int k = (int) Math.min(CHUNK, ampSize - off);
					in.st.read(off, b, 0, k, null);
					fos.write(b, 0, k);
					off += k;
				}
				pos = Arrays.copyOf(in.pos, ed.n);
				if (in.sl != null) {
					sl = Arrays.copyOf(in.sl, ed.n);
					segStart = Arrays.copyOf(in.segStart, ed.n + 1);
					segTo = in.segTo.clone();
					segBase = in.segBase.clone();
				} else {
					sl = null;
					segStart = segTo = null;
					segBase = null;
				}
			}
			if (fos != null) {
				// amp.bin reaches storage before scene.bin is written, so a published scene.bin
				// never points into unsynced row data.
				fos.getFD().sync();
			}
		} catch (Throwable t) {
			try {
				if (fos != null) {
					fos.close();
				}
			} finally {
				deleteRec(tmp);
			}
			throw t;
		}
		if (fos != null) {
			try {
				fos.close();
			} catch (Throwable t) {
				deleteRec(tmp);
				throw t;
			}
		}
		RandomAccessFile raf;
		try {
			raf = new RandomAccessFile(new File(tmp, "scene.bin"), "rw");
		} catch (Throwable t) {
			deleteRec(tmp);
			throw t;
		}
		try {
			// Truncates, since the file is new but RandomAccessFile does not clear existing
			// content.
			raf.setLength(0);
			FileChannel ch = raf.getChannel();
			Out w = new Out(ch);
			// This header order is what read expects, field for field.
			w.i64(MAGIC);
			w.i32(FORMAT);
			w.str(key);
			w.value(lut);
			w.value(world);
			w.i32(ed.n);
			// ed.len may be longer than ed.n; it is trimmed so that read's col.length == n check
			// passes.
			w.value(ed.len.length == ed.n ? ed.len : Arrays.copyOf(ed.len, ed.n));
			w.value(ed.res);
			w.value(ed.off);
			w.value(ed.ts);
			w.value(depthForCol);
			w.value(echoDepth);
			w.i64(ampSize);
			w.value(pos);
			w.value(sl);
			w.value(segStart);
			w.value(segTo);
			w.value(segBase);
			// SceneData is written with its SKIP fields as nulls; the data they held was written
			// above as plain arrays.
			w.value(res);
			w.i32(END);
			// The final flush hashes the last partial buffer, so the CRC covers everything from
			// the magic to the inner END.
			w.flush();
			// CRC + fin.
			ByteBuffer tail = ByteBuffer.allocate(TRAILER).order(ByteOrder.LITTLE_ENDIAN);
			// The trailer goes straight to the channel after the body, so it is not included in
			// the CRC it carries.
			tail.putInt(END).putLong(w.crc.getValue());
			((Buffer) tail).flip();
			while (tail.hasRemaining()) {
				ch.write(tail);
			}
			// Content and metadata are forced to storage before the rename can publish the
			// directory.
			ch.force(true);
		} catch (Throwable t) {
			try {
				raf.close();
			} finally {
				deleteRec(tmp);
			}
			throw t;
		}
		try {
			raf.close();
			if (dir.exists()) {
				// A full entry would already have returned 0, so anything here has no valid
				// scene.bin.
				deleteRec(dir);
			}
			// The rename is the single step that makes the entry visible to load.
			if (!tmp.renameTo(dir)) {
				throw new IOException("rename");
			}
		} catch (Throwable t) {
			deleteRec(tmp);
			throw t;
		}
		// A fresh modification time makes this the newest entry; evict then counts it as kept and
		// trims the others.
		dir.setLastModified(System.currentTimeMillis());
		evict(root, 0, dir);
		return size(dir);
	}

	/**
	 * Only a successful rename is logged; on failure save creates amp.bin and copies the data
	 * instead.
	 */
	private static boolean renameAmp(File src, File dst) {
		boolean ok = src.renameTo(dst);
		if (ok) {
			SceneBuilder.log("cache: amp.bin movido (sin copiar) desde " + src.getName());
		}
		return ok;
	}

	private static long estimate(SceneData r) {
		// Tamaño aproximado, para las cuotas.
		long b = (r.albedo != null ? (long) r.albedo.length : 0) + (r.normal != null ? (long) r.normal.length : 0)
				+ (r.height != null ? r.height.length * 9L : 0);
		HQ.Result hq = r.hq;
		// Null parts count as zero; the result only gates the size limit and the free-space check.
		return b + (hq != null ? (long) hq.W * hq.H * 38 : 0);
	}

	/**
	 * Keeps the newest directories while both MAX_ENTRIES and MAX_BYTES still hold and deletes the
	 * rest, going on past a rejected one. A pending write (need > 0) or a kept directory takes one
	 * slot in advance. Example: with 3 entries allowed and keep set, count starts at 1, the two
	 * newest others that fit in bytes stay, and older ones are deleted.
	 */
	static void evict(File root, long need, File keep) {
		File[] dirs = root.listFiles();
		if (dirs == null) {
			return;
		}
		ArrayList<File> l = new ArrayList<>();
		for (File d : dirs) {
			// Temporary directories, the objs directory and the kept directory are neither counted
			// as candidates nor deleted here.
			if (d.isDirectory() && !d.getName().contains(".tmp") && !d.getName().equals("objs") && !d.equals(keep)) {
				l.add(d);
			}
		}
		Collections.sort(l, new Comparator<File>() {
			// Más reciente primero; lo viejo es lo que se borra.
			public int compare(File a, File b) {
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		// Starts from the bytes already reserved: the kept entry's real size plus the size about
		// to be written.
		long used = (keep != null ? size(keep) : 0) + need;
		int count = (need > 0 || keep != null) ? 1 : 0;
		for (File d : l) {
			long sz = size(d);
			if (count + 1 <= MAX_ENTRIES && used + sz <= MAX_BYTES) {
				count++;
				used += sz;
			} else {
				deleteRec(d);
				SceneBuilder.log("cache: borrada (LRU) " + d.getName());
			}
		}
	}

	/**
	 * Recursive sum; a missing path or an unreadable directory counts as 0.
	 */
	static long size(File f) {
		if (f.isFile()) {
			return f.length();
		}
		long s = 0;
		File[] c = f.listFiles();
		if (c != null) {
			for (File x : c) {
				s += size(x);
			}
		}
		return s;
	}

	/**
	 * Depth-first, since a directory must be empty before File.delete can remove it; failures are
	 * ignored.
	 */
	static void deleteRec(File f) {
		File[] c = f.listFiles();
		if (c != null) {
			for (File x : c) {
				deleteRec(x);
			}
		}
		f.delete();
	}

	/**
	 * Removes everything under the root, including the objs directory and any temporary
	 * directories.
	 */
	public static void clear() {
		File root = root();
		if (root == null || !root.exists()) {
			return;
		}
		File[] dirs = root.listFiles();
		if (dirs != null) {
			for (File d : dirs) {
				deleteRec(d);
			}
		}
	}

	// =====================================================================
	// Escritor.
	// =====================================================================

	static final class Out {
		/**
		 * Little-endian staging buffer; every byte passes through it, and so through the CRC,
		 * before reaching the channel.
		 */
		final ByteBuffer b = ByteBuffer.allocate(CHUNK).order(ByteOrder.LITTLE_ENDIAN);
		final CRC32 crc = new CRC32();
		/**
		 * Identity map from each object already written to its index in write order; In must add
		 * to its refs list in exactly the same order.
		 */
		final IdentityHashMap<Object, Integer> refs = new IdentityHashMap<>();
		/**
		 * Class to descriptor index; each class's descriptor is written once per stream, at first
		 * use.
		 */
		final HashMap<Class<?>, Integer> classes = new HashMap<>();
		final FileChannel ch;

		Out(FileChannel ch) {
			this.ch = ch;
		}

		/**
		 * Hashes the buffered bytes before writing them, so the CRC follows file order exactly.
		 */
		void flush() throws IOException {
			((Buffer) b).flip();
			crc.update(b.array(), 0, b.limit());
			while (b.hasRemaining()) {
				ch.write(b);
			}
			((Buffer) b).clear();
		}

		/**
		 * Ensures n contiguous bytes, so a primitive never splits across a flush; n is at most 8.
		 */
		void room(int n) throws IOException {
			if (b.remaining() < n) {
				flush();
			}
		}

		void u8(int v) throws IOException {
			room(1);
			b.put((byte) v);
		}

		void i32(int v) throws IOException {
			room(4);
			b.putInt(v);
		}

		void i64(long v) throws IOException {
			room(8);
			b.putLong(v);
		}

		/**
		 * The length prefix counts UTF-8 bytes, not chars.
		 */
		void str(String s) throws IOException {
			byte[] a = s.getBytes("UTF-8");
			i32(a.length);
			bytes(a, a.length);
		}

		void bytes(byte[] a, int n) throws IOException {
			// Copies in pieces as large as the buffer allows, so arrays bigger than CHUNK span
			// several flushes.
			for (int i = 0; i < n; ) {
				if (!b.hasRemaining()) {
					flush();
				}
				int k = Math.min(n - i, b.remaining());
				b.put(a, i, k);
				i += k;
			}
		}

		/**
		 * Strings and boxed primitives are written inline and take no reference index; In likewise
		 * skips adding them to refs. Arrays, lists, maps and objects get an index, so shared or
		 * cyclic objects are written once.
		 */
		void value(Object o) throws Exception {
			if (o == null) {
				u8(T_NULL);
				return;
			}
			if (o instanceof String) {
				u8(T_STR);
				str((String) o);
				return;
			}
			if (o instanceof Integer) {
				u8(T_INT);
				i32((Integer) o);
				return;
			}
			if (o instanceof Long) {
				u8(T_LONG);
				i64((Long) o);
				return;
			}
			if (o instanceof Double) {
				u8(T_DOUBLE);
				i64(Double.doubleToRawLongBits((Double) o));
				return;
			}
			if (o instanceof Float) {
				u8(T_FLOAT);
				i32(Float.floatToRawIntBits((Float) o));
				return;
			}
			if (o instanceof Boolean) {
				u8(T_BOOL);
				u8((Boolean) o ? 1 : 0);
				return;
			}
			// Un objeto ya escrito se escribe como referencia a su índice.
			Integer id = refs.get(o);
			if (id != null) {
				u8(T_REF);
				i32(id);
				return;
			}
			// The index is assigned before the contents are written, so a self-reference inside
			// becomes T_REF; In adds the object to refs before its contents in the same way.
			refs.put(o, refs.size());
			Class<?> c = o.getClass();
			if (c.isArray()) {
				array(o);
				return;
			}
			if (o instanceof List) {
				// Only ArrayList or other java.util lists are accepted, and all come back as
				// ArrayList.
				if (c != ArrayList.class && !c.getName().startsWith("java.util.")) {
					throw new IOException("lista " + c);
				}
				List<?> l = (List<?>) o;
				u8(T_LIST);
				i32(l.size());
				for (Object x : l) {
					value(x);
				}
			} else if (o instanceof Map) {
				// Only LinkedHashMap keeps its kind; every other map, TreeMap included, is read
				// back as a HashMap.
				u8(o instanceof LinkedHashMap ? T_LMAP : T_HMAP);
				Map<?, ?> m = (Map<?, ?>) o;
				i32(m.size());
				for (Map.Entry<?, ?> e : m.entrySet()) {
					value(e.getKey());
					value(e.getValue());
				}
			} else {
				if (!c.getName().startsWith("es.sylalin.native3d.")) {
					throw new IOException("tipo no soportado: " + c.getName());
				}
				u8(T_OBJ);
				Field[] fs = fields(c);
				Integer cid = classes.get(c);
				// On first use the descriptor is -1, then the class name, the field count and each
				// field's name and type; later uses write only the index.
				if (cid == null) {
					// Primera vez: nombre de la clase y de cada campo con su tipo.
					classes.put(c, classes.size());
					i32(-1);
					str(c.getName());
					i32(fs.length);
					for (Field f : fs) {
						str(f.getName());
						str(f.getType().getName());
					}
				} else {
					i32(cid);
				}
				// Only the SKIP fields of SceneData are nulled; fields with those names in other
				// classes are written normally.
				boolean top = c == SceneData.class;
				for (Field f : fs) {
					Class<?> t = f.getType();
					if (top && SKIP.contains(f.getName())) {
						u8(T_NULL);
					} else if (t == int.class) {
						i32(f.getInt(o));
					} else if (t == double.class) {
						i64(Double.doubleToRawLongBits(f.getDouble(o)));
					} else if (t == float.class) {
						i32(Float.floatToRawIntBits(f.getFloat(o)));
					} else if (t == long.class) {
						i64(f.getLong(o));
					} else if (t == boolean.class) {
						u8(f.getBoolean(o) ? 1 : 0);
					} else if (t == byte.class) {
						u8(f.getByte(o));
					} else if (t == short.class) {
						room(2);
						b.putShort(f.getShort(o));
					} else if (t == char.class) {
						room(2);
						b.putChar(f.getChar(o));
					} else {
						value(f.get(o));
					}
				}
			}
		}

		/**
		 * Primitive arrays are written as a tag, an element count and raw little-endian elements,
		 * moved in bulk through typed views.
		 */
		void array(Object o) throws Exception {
			if (o instanceof byte[]) {
				byte[] a = (byte[]) o;
				u8(T_BYTES);
				i32(a.length);
				bytes(a, a.length);
				return;
			}
			if (o instanceof boolean[]) {
				boolean[] a = (boolean[]) o;
				u8(T_BOOLS);
				i32(a.length);
				for (int i = 0; i < a.length; i++) {
					if (!b.hasRemaining()) {
						flush();
					}
					b.put((byte) (a[i] ? 1 : 0));
				}
			} else if (o instanceof float[]) {
				float[] a = (float[]) o;
				u8(T_FLOATS);
				i32(a.length);
				for (int i = 0; i < a.length; ) {
					room(4);
					// Moves as many whole elements as the buffer can hold. Example: 10 bytes left
					// and 5 floats to go gives k=2 and the position moves 8; the next room(4) sees
					// 2 bytes and flushes.
					int k = Math.min(a.length - i, b.remaining() >> 2);
					// The view has its own position, so the byte buffer's position must be
					// advanced by hand.
					b.asFloatBuffer().put(a, i, k);
					((Buffer) b).position(b.position() + k * 4);
					i += k;
				}
			} else if (o instanceof double[]) {
				double[] a = (double[]) o;
				u8(T_DOUBLES);
				i32(a.length);
				for (int i = 0; i < a.length; ) {
					room(8);
					int k = Math.min(a.length - i, b.remaining() >> 3);
					b.asDoubleBuffer().put(a, i, k);
					((Buffer) b).position(b.position() + k * 8);
					i += k;
				}
			} else if (o instanceof int[]) {
				int[] a = (int[]) o;
				u8(T_INTS);
				i32(a.length);
				for (int i = 0; i < a.length; ) {
					room(4);
					int k = Math.min(a.length - i, b.remaining() >> 2);
					b.asIntBuffer().put(a, i, k);
					((Buffer) b).position(b.position() + k * 4);
					i += k;
				}
			} else if (o instanceof long[]) {
				long[] a = (long[]) o;
				u8(T_LONGS);
				i32(a.length);
				for (int i = 0; i < a.length; ) {
					room(8);
					int k = Math.min(a.length - i, b.remaining() >> 3);
					b.asLongBuffer().put(a, i, k);
					((Buffer) b).position(b.position() + k * 8);
					i += k;
				}
			} else if (o instanceof short[]) {
				short[] a = (short[]) o;
				u8(T_SHORTS);
				i32(a.length);
				for (int i = 0; i < a.length; ) {
					room(2);
					int k = Math.min(a.length - i, b.remaining() >> 1);
					b.asShortBuffer().put(a, i, k);
					((Buffer) b).position(b.position() + k * 2);
					i += k;
				}
			} else if (o instanceof char[]) {
				char[] a = (char[]) o;
				u8(T_CHARS);
				i32(a.length);
				for (int i = 0; i < a.length; ) {
					room(2);
					int k = Math.min(a.length - i, b.remaining() >> 1);
					b.asCharBuffer().put(a, i, k);
					((Buffer) b).position(b.position() + k * 2);
					i += k;
				}
			} else {
				if (!(o instanceof String[])) {
					throw new IOException("array no soportado: " + o.getClass().getName());
				}
				String[] a = (String[]) o;
				u8(T_STRS);
				i32(a.length);
				// Each element goes through value, so null elements come back as null and other
				// elements as UTF-8 strings.
				for (int i = 0; i < a.length; i++) {
					value(a[i]);
				}
			}
		}
	}

	// =====================================================================
	// Lector.
	// =====================================================================

	static final class In {
		/**
		 * lastAt, lastN and lastEl describe the array whose data most recently started: its file
		 * offset, element count and bytes per element.
		 */
		int lastEl;
		long lastN;
		Set<String> lazy;
		/**
		 * File offset of the next byte to load into the buffer; the reads are positional, so the
		 * channel's own position is never used.
		 */
		long pos;
		Set<String> skipTop;
		final ByteBuffer b = ByteBuffer.allocate(CHUNK).order(ByteOrder.LITTLE_ENDIAN);
		final CRC32 crc = new CRC32();
		final ArrayList<Object> refs = new ArrayList<>();
		final ArrayList<Field[]> cls = new ArrayList<>();
		final ArrayList<Constructor<?>> ctors = new ArrayList<>();
		/**
		 * Deferred field name to {offset, count, bytes per element} in scene.bin.
		 */
		final HashMap<String, long[]> lazyAt = new HashMap<>();
		long lastAt = -1L;
		/**
		 * Reference index of a deferred array to its location, so a later T_REF to it reports the
		 * same place.
		 */
		final HashMap<Integer, long[]> skippedById = new HashMap<>();
		final FileChannel ch;
		final long bodyLen;

		In(FileChannel ch, long bodyLen) {
			this.ch = ch;
			this.bodyLen = bodyLen;
			((Buffer) b).limit(0);
		}

		// Anota la posición en el fichero del array que empieza a leerse.
		private void mark(long n, int el) {
			// pos minus the unread bytes is the file offset of the next byte, which is the first
			// element after the count. Example: pos 1048576 with 1000 bytes unread gives 1047576.
			lastAt = pos - b.remaining();
			lastN = n;
			lastEl = el;
		}

		void need(int n) throws IOException {
			if (b.remaining() >= n) {
				return;
			}
			// Moves the unread bytes to the front and reads until at least n are available. Only
			// the newly read bytes are hashed, so each body byte enters the CRC exactly once.
			b.compact();
			int start = b.position();
			while (b.position() < n) {
				long left = bodyLen - pos;
				if (left <= 0) {
					throw new IOException("fin inesperado");
				}
				// Reads never go past bodyLen, so the trailer never enters the buffer or the CRC.
				if (b.remaining() > left) {
					((Buffer) b).limit(b.position() + (int) left);
				}
				int r = ch.read(b, pos);
				if (r <= 0) {
					throw new IOException("fin inesperado");
				}
				pos += r;
				((Buffer) b).limit(b.capacity());
			}
			crc.update(b.array(), start, b.position() - start);
			((Buffer) b).flip();
		}

		void finish() throws IOException {
			// The body must have been read exactly: nothing left in the buffer and pos at bodyLen.
			if (b.remaining() != 0 || pos != bodyLen) {
				throw new IOException("sobran datos");
			}
		}

		int u8() throws IOException {
			need(1);
			return b.get() & 0xff;
		}

		int i32() throws IOException {
			need(4);
			return b.getInt();
		}

		long i64() throws IOException {
			need(8);
			return b.getLong();
		}

		String str() throws IOException {
			int n = i32();
			byte[] a = new byte[n];
			bytes(a, n);
			return new String(a, "UTF-8");
		}

		// Con a == null salta los bytes sin copiarlos.
		void bytes(byte[] a, int n) throws IOException {
			for (int i = 0; i < n; ) {
				// Takes whatever is buffered each round, so a long array is read in pieces of up
				// to CHUNK.
				need(1);
				int k = Math.min(n - i, b.remaining());
				if (a != null) {
					b.get(a, i, k);
				} else {
					((Buffer) b).position(b.position() + k);
				}
				i += k;
			}
		}

		int len() throws IOException {
			int n = i32();
			// Guards array allocation against a negative count.
			if (n < 0) {
				throw new IOException("longitud");
			}
			return n;
		}

		Object value() throws Exception {
			return value(false);
		}

		// Con skip, los arrays se recorren pero no se guardan (devuelve null).
		Object value(boolean skip) throws Exception {
			// Reset on every value, so a stale location is never credited to a field. Only byte
			// and float arrays call mark, so only those can be deferred; other arrays read with
			// skip come back null with no location.
			lastAt = -1L;
			int tag = u8();
			switch (tag) {
				case T_NULL:
					return null;
				case T_REF: {
					int id = i32();
					// A reference to a deferred array carries its location again, so the field
					// that shares it can be deferred too.
					long[] s = skippedById.get(id);
					if (s != null) {
						lastAt = s[0];
						lastN = s[1];
						lastEl = (int) s[2];
					}
					// An index past the list throws, which makes the entry invalid.
					return refs.get(id);
				}
				case T_STR:
					return str();
				case T_BYTES: {
					int n = len();
					mark(n, 1);
					byte[] a = skip ? null : new byte[n];
					// Even a skipped array takes a slot, so reference indices stay in step with
					// the writer.
					refs.add(a);
					bytes(a, n);
					return a;
				}
				case T_BOOLS: {
					int n = len();
					boolean[] a = skip ? null : new boolean[n];
					refs.add(a);
					for (int i = 0; i < n; i++) {
						need(1);
						byte v = b.get();
						if (a != null) {
							a[i] = v != 0;
						}
					}
					return a;
				}
				case T_SHORTS: {
					int n = len();
					short[] a = skip ? null : new short[n];
					refs.add(a);
					for (int i = 0; i < n; ) {
						need(2);
						int k = Math.min(n - i, b.remaining() >> 1);
						if (a != null) {
							b.asShortBuffer().get(a, i, k);
						}
						((Buffer) b).position(b.position() + k * 2);
						i += k;
					}
					return a;
				}
				case T_CHARS: {
					int n = len();
					char[] a = skip ? null : new char[n];
					refs.add(a);
					for (int i = 0; i < n; ) {
						need(2);
						int k = Math.min(n - i, b.remaining() >> 1);
						if (a != null) {
							b.asCharBuffer().get(a, i, k);
						}
						((Buffer) b).position(b.position() + k * 2);
						i += k;
					}
					return a;
				}
				case T_INTS: {
					int n = len();
					int[] a = skip ? null : new int[n];
					refs.add(a);
					for (int i = 0; i < n; ) {
						need(4);
						int k = Math.min(n - i, b.remaining() >> 2);
						if (a != null) {
							b.asIntBuffer().get(a, i, k);
						}
						((Buffer) b).position(b.position() + k * 4);
						i += k;
					}
					return a;
				}
				case T_LONGS: {
					int n = len();
					long[] a = skip ? null : new long[n];
					refs.add(a);
					for (int i = 0; i < n; ) {
						need(8);
						int k = Math.min(n - i, b.remaining() >> 3);
						if (a != null) {
							b.asLongBuffer().get(a, i, k);
						}
						((Buffer) b).position(b.position() + k * 8);
						i += k;
					}
					return a;
				}
				case T_FLOATS: {
					int n = len();
					mark(n, 4);
					float[] a = skip ? null : new float[n];
					refs.add(a);
					for (int i = 0; i < n; ) {
						need(4);
						int k = Math.min(n - i, b.remaining() >> 2);
						if (a != null) {
							b.asFloatBuffer().get(a, i, k);
						}
						((Buffer) b).position(b.position() + k * 4);
						i += k;
					}
					return a;
				}
				case T_DOUBLES: {
					int n = len();
					double[] a = skip ? null : new double[n];
					refs.add(a);
					for (int i = 0; i < n; ) {
						need(8);
						int k = Math.min(n - i, b.remaining() >> 3);
						if (a != null) {
							b.asDoubleBuffer().get(a, i, k);
						}
						((Buffer) b).position(b.position() + k * 8);
						i += k;
					}
					return a;
				}
				case T_LIST: {
					int n = len();
					// Capacity taken from the file; a huge count fails on allocation and the entry
					// is discarded.
					ArrayList<Object> l = new ArrayList<>(n);
					refs.add(l);
					for (int i = 0; i < n; i++) {
						l.add(value());
					}
					return l;
				}
				case T_LMAP:
				case T_HMAP: {
					int n = len();
					Map<Object, Object> m = tag == T_LMAP ? new LinkedHashMap<Object, Object>()
							: new HashMap<Object, Object>();
					refs.add(m);
					for (int i = 0; i < n; i++) {
						// Java evaluates arguments left to right, so the key is read before the
						// value, matching the writer.
						m.put(value(), value());
					}
					return m;
				}
				case T_OBJ:
					return object();
				case T_INT:
					return i32();
				case T_LONG:
					return i64();
				case T_DOUBLE:
					return Double.longBitsToDouble(i64());
				case T_FLOAT:
					return Float.intBitsToFloat(i32());
				case T_BOOL:
					return u8() != 0;
				case T_STRS: {
					int n = len();
					String[] a = new String[n];
					refs.add(a);
					for (int i = 0; i < n; i++) {
						a[i] = (String) value();
					}
					return a;
				}
				default:
					throw new IOException("etiqueta " + tag);
			}
		}

		@SuppressWarnings("unchecked")
		Object object() throws Exception {
			int id = i32();
			if (id == -1) {
				String name = str();
				if (!name.startsWith("es.sylalin.native3d.")) {
					throw new IOException("clase " + name);
				}
				Class<?> c = Class.forName(name);
				Field[] fs = fields(c);
				int n = i32();
				if (n != fs.length) {
					throw new IOException("esquema " + c.getName());
				}
				for (int i = 0; i < n; i++) {
					String fieldName = str();
					String typeName = str();
					if (!fs[i].getName().equals(fieldName) || !fs[i].getType().getName().equals(typeName)) {
						throw new IOException("esquema " + c.getName() + "." + fieldName);
					}
				}
				Constructor<?> k = c.getDeclaredConstructor();
				k.setAccessible(true);
				cls.add(fs);
				ctors.add(k);
				id = cls.size() - 1;
			}
			if (id < 0 || id >= cls.size()) {
				throw new IOException("clase " + id);
			}
			// Added to refs before its fields are read, matching the writer, so references back to
			// it resolve.
			Object o = ctors.get(id).newInstance();
			refs.add(o);
			boolean top = o instanceof SceneData;
			for (Field f : cls.get(id)) {
				Class<?> t = f.getType();
				if (t == int.class) {
					f.setInt(o, i32());
				} else if (t == double.class) {
					f.setDouble(o, Double.longBitsToDouble(i64()));
				} else if (t == float.class) {
					f.setFloat(o, Float.intBitsToFloat(i32()));
				} else if (t == long.class) {
					f.setLong(o, i64());
				} else if (t == boolean.class) {
					f.setBoolean(o, u8() != 0);
				} else if (t == byte.class) {
					f.setByte(o, (byte) u8());
				} else if (t == short.class) {
					need(2);
					f.setShort(o, b.getShort());
				} else if (t == char.class) {
					need(2);
					f.setChar(o, b.getChar());
				} else {
					// A field is skipped when it is one of SceneData's skipTop names, and deferred
					// when it is an array of HQ.Result listed in lazy.
					boolean skip = top && skipTop != null && skipTop.contains(f.getName());
					boolean lz = lazy != null && o instanceof HQ.Result && lazy.contains(f.getName()) && t.isArray();
					int before = refs.size();
					// The ref count before the read shows whether this value added exactly one new
					// entry, a fresh array, or was a reference.
					Object v = value(skip || lz);
					if (lz && lastAt >= 0L) {
						lazyAt.put("hq." + f.getName(), new long[]{lastAt, lastN, lastEl});
						// Only a fresh array is tied to its reference index; a reference already
						// has its location restored at T_REF.
						if (refs.size() == before + 1) {
							skippedById.put(before, new long[]{lastAt, lastN, lastEl});
						}
						v = null;
					}
					// In deferred mode the in-memory normal is kept, but its location is still
					// recorded so it can be read again from scene.bin.
					if (lazy != null && top && f.getName().equals("normal") && v != null && lastAt >= 0L) {
						lazyAt.put("normal", new long[]{lastAt, lastN, lastEl});
					}
					if (skip) {
						v = null;
					}
					// Un campo final de colección o mapa se rellena en su sitio.
					if (Modifier.isFinal(f.getModifiers())) {
						// The read collection or map is copied into the one the constructor made,
						// and fixRef points later references at that instance.
						Object cur = f.get(o);
						if (cur instanceof Collection && v instanceof Collection) {
							Collection<Object> col = (Collection<Object>) cur;
							col.clear();
							col.addAll((Collection<Object>) v);
							fixRef(v, cur);
							continue;
						}
						if (cur instanceof Map && v instanceof Map) {
							Map<Object, Object> map = (Map<Object, Object>) cur;
							map.clear();
							map.putAll((Map<Object, Object>) v);
							fixRef(v, cur);
							continue;
						}
					}
					f.set(o, v);
				}
			}
			return o;
		}

		/**
		 * Searches from the end, since the object being replaced was added to refs recently.
		 */
		void fixRef(Object from, Object to) {
			for (int i = refs.size() - 1; i >= 0; i--) {
				if (refs.get(i) == from) {
					refs.set(i, to);
					return;
				}
			}
		}
	}
}
