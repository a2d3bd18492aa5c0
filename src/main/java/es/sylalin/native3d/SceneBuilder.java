/*
 * Builds the 3D seabed scene for a KLF recording. build first asks SceneCache for a stored scene
 * and, on a hit, only rebuilds the object batches and the boat. On a miss it reads the recording
 * and its 2D grid, then takes one of two paths. buildLite makes a mesh from bathymetry alone, with
 * no detection. The full path runs pings, HQ terrain, mesh, target detection, the echo view and
 * textures, then caches the result. The static fields are shared state: lut and the palette tables
 * come from loadPalette and are read when textures and batches are made, and LITE, cacheOnly,
 * boatIn and tmpDir steer every build.
 */
package es.sylalin.native3d;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Construye la escena 3D de una grabación KLF, o la recupera de la caché.
 */
public final class SceneBuilder {

    private SceneBuilder() {
    }

    /**
     * Callback that receives a phase label and a fraction of 0..1. The full path reports 0.05,
     * 0.25, 0.45, 0.90 and 0.95, the lite path 0.6 and 0.85, and both end with "Listo" at 1.
     */
    public interface Progress {
        void on(String fase, float frac);
    }

    /** LUT activa, cargada por loadPalette. */
    public static byte[] lut;

    /** Todas las paletas cargadas por loadPalette y sus ids. */
    public static byte[][] palLuts;
    public static String[] palIds;

    /** true: escena simplificada (buildLite) */
    public static boolean LITE = true;

    /** opcional: modelo del barco */
    public static InputStream boatIn;

    /** directorio temporal; Amp.deleteStale lo limpia */
    public static File tmpDir;

    /**
     * Thrown by build when cacheOnly is set, LITE is off and the cache returned no scene, so the
     * caller can avoid a full rebuild.
     */
    public static final class NotCached extends Exception {
        NotCached() { super("sin cache"); }
    }

    /** true: no construir la escena completa si no está en la caché */
    public static volatile boolean cacheOnly;

    public static SceneData build(String klfPath, boolean perf, Progress prog)
            throws Exception {
        long t0 = System.currentTimeMillis();
        // Stale temporary files are removed before the cache lookup.
        Amp.deleteStale(tmpDir);
        SceneData d = SceneCache.load(klfPath, perf, prog);
        if (d != null) {
            // For a full cached scene the objects are written to the object cache again, which is
            // what liteObjects later loads.
            if (!d.lite) SceneCache.saveObjs(klfPath, d);
            // Batches are recomputed from the loaded arrays with the current lut. Lite scenes go
            // through liteObjects, full ones straight to Objects3D.build.
            d.batches = d.lite ? liteObjects(klfPath, d, perf) : Objects3D.build(d, lut, perf);
            // A boat that fails to load is only logged, and the scene is returned without it.
            if (boatIn != null) try { d.boat = Objects3D.boat(boatIn); }
            catch (Exception eb) { log("barco: " + eb); }
            lap("escena desde la caché", t0);
            prog.on("Listo", 1f);
            return d;
        }
        // cacheOnly only blocks the full path; with LITE set, a lite scene is still built on a
        // cache miss.
        if (cacheOnly && !LITE) throw new NotCached();
        prog.on("Leyendo la grabación…", 0.05f);
        KlfLoader.Src src = KlfLoader.load(klfPath);
        HQ.Sky sky = KlfLoader.buildSky(src);
        long t = lap("lectura+malla2D", t0);
        // A null sky ends the build with a user message: noGps when the track latitude is missing
        // or empty, otherwise noData.
        if (sky == null) throw new UserMsg((src.trackLat == null || src.trackLat.length == 0)
                ? Native3DText.noGps : Native3DText.noData);
        if (LITE) return buildLite(klfPath, src, perf, prog, t0);

        // perf=true = preset APP_LOW_GPU.
        prog.on("Calculando el fondo…", 0.25f);
        Pings pings = Pings.extract(KlfLoader.toPingsSrc(src));
        t = lap("pings", t);
        // perf takes the low-GPU preset; otherwise "lux" or "mega" is chosen by HQ.LUX. Both
        // presets are given 4096.
        HQ.Preset pre = perf ? HQ.appLowGpuPreset(4096)
                : HQ.preset(HQ.LUX ? "lux" : "mega", false, 4096);
        if (!perf) pre.shadow = 0;
        prog.on("Generando ULTRA MEGA HD…", 0.45f);
        HQ.Result hq = HQ.build(pings, sky, pre);
        // Drops the rough, objH, objS and resid arrays after HQ.build. Targets.detect later
        // receives pings with these fields null, while X and Y are kept for pingX and pingY.
        pings.rough = null; pings.objH = null; pings.objS = null; pings.resid = null;
        t = lap("buildHQ", t);
        HQ.Mesh mesh = HQ.meshGrid(hq, pre.meshMax);
        t = lap("meshGrid", t);
        float[] rockCore = hq.rock.clone(); // copia previa a la detección, para la textura

        d = new SceneData();
        d.gw = mesh.gridW; d.gh = mesh.gridH; d.cell = (float) mesh.cellSize;
        // The centre is half the mesh extent; for example, gridW 200 and cellSize 0.5 give cx =
        // 50.
        d.cx = (float) (mesh.gridW * mesh.cellSize / 2.0);
        d.cz = (float) (mesh.gridH * mesh.cellSize / 2.0);
        d.height = mesh.height; d.edgeV = mesh.edgeV;
        d.mark = new boolean[mesh.mark.length];
        // Mesh marks are bytes; any non-zero value becomes true.
        for (int i = 0; i < d.mark.length; i++) d.mark[i] = mesh.mark[i] != 0;
        d.texExtX = (float) mesh.texExtX; d.texExtY = (float) mesh.texExtY;
        d.minD = (float) mesh.minDepth; d.maxD = (float) mesh.maxDepth;
        // borderDepth reads gw, gh, mark, height and minD, so it must come after those are set.
        d.borderD = borderDepth(d);
        d.hq = hq;
        d.preset = pre;
        int area = 0;
        for (byte m : sky.mark) if (m != 0) area++;
        // Marked sky cells times cell area; for example, 1000 cells of 0.5 give 250 m².
        d.areaM2 = (float) (area * sky.cell * sky.cell);
        d.world = new World3D(mesh);
        double[] ll0 = d.world.origin();
        d.lat0 = ll0[0];
        d.lon0 = ll0[1];

        prog.on(Native3DText.targets, 0.90f);
        // Detection works on the loaded source, the pings and hq, and may change hq.rock, which is
        // why rockCore was copied before it.
        Targets.Result tg = Targets.detect(Targets.input(src), pings, hq, perf);
        t = lap("deteccion", t);
        // Eco acústico 2D.
        EchoData eco = EchoData.fromAmp(src.amp, src.resD, src.offD, src.echoTs);
        Echo2D echo2d = new Echo2D(eco);
        // Maps each echo column to a depth from the view depths, echo depths, echo GPS and track
        // depth.
        echo2d.depthForCol = Targets.depthForCol(src.depthViewD, src.depthD, src.echoGps,
                src.trackDepth);
        echo2d.echoDepth = src.depthD;
        t = lap("deteccion", t);
        prog.on("Pintando el fondo…", 0.95f);
        Textures.Options o = new Textures.Options();
        o.preset = pre;
        o.sonarOn = true;
        o.exag = 2.3;
        // The post-detection rock array is set aside and the pre-detection copy is installed only
        // while textures are composed. The finally block restores it even if compose throws, so
        // d.hq keeps the detected rock.
        float[] keepRock = hq.rock;
        hq.rock = rockCore;
        Textures tex;
        try {
            tex = Textures.compose(hq, lut, o, null);
        } finally {
            hq.rock = keepRock;
        }
        d.TW = tex.TW; d.TH = tex.TH; d.albedo = tex.albedo; d.normal = tex.normal;
        // normalKeep gets the same array reference as normal, not a separate copy.
        d.normalKeep = tex.normal;
        t = lap("texturas", t);

        // Each detected list is copied into parallel float arrays that share one index per object.
        // The doubles are narrowed to float.
        int nW = tg.struct.weed.size(), nT = tg.struct.trees.size();
        int nF = tg.fish.size(), nR = tg.rocks.size();
        d.weedX = new float[nW]; d.weedY = new float[nW]; d.weedD = new float[nW];
        d.weedH = new float[nW];
        for (int i = 0; i < nW; i++) {
            Targets.Weed w = tg.struct.weed.get(i);
            d.weedX[i] = (float) w.x;
            d.weedY[i] = (float) w.y;
            d.weedD[i] = (float) w.depth; d.weedH[i] = (float) w.h;
        }
        d.treeX = new float[nT]; d.treeY = new float[nT]; d.treeD = new float[nT];
        d.treeH = new float[nT]; d.treeW = new float[nT]; d.treeDir = new float[nT];
        for (int i = 0; i < nT; i++) {
            Targets.Tree tr = tg.struct.trees.get(i);
            d.treeX[i] = (float) tr.x;
            d.treeY[i] = (float) tr.y;
            d.treeD[i] = (float) tr.depth;
            d.treeH[i] = (float) tr.h; d.treeW[i] = (float) tr.w;
            d.treeDir[i] = (float) tr.dir;
        }
        d.fishX = new float[nF]; d.fishY = new float[nF]; d.fishD = new float[nF];
        d.fishAmp = new float[nF]; d.fishDir = new float[nF];
        for (int i = 0; i < nF; i++) {
            Targets.Fish f = tg.fish.get(i);
            d.fishX[i] = (float) f.x;
            d.fishY[i] = (float) f.y;
            d.fishD[i] = (float) f.depth;
            d.fishAmp[i] = (float) f.amp;
            d.fishDir[i] = (float) f.dir;
        }
        d.rockX = new float[nR]; d.rockY = new float[nR]; d.rockD = new float[nR];
        d.rockH = new float[nR]; d.rockW = new float[nR];
        d.rockDir = new float[nR]; d.rockStr = new float[nR];
        for (int i = 0; i < nR; i++) {
            Targets.Rock r = tg.rocks.get(i);
            d.rockX[i] = (float) r.x;
            d.rockY[i] = (float) r.y;
            d.rockD[i] = (float) r.depth;
            d.rockH[i] = (float) r.h; d.rockW[i] = (float) r.w;
            d.rockDir[i] = (float) r.dir; d.rockStr[i] = (float) r.str;
        }
        d.tg = tg;
        // A null rocky list gives zero-length arrays instead of failing.
        int nRk = tg.struct.rocky == null ? 0 : tg.struct.rocky.size();
        d.rockyX = new float[nRk]; d.rockyY = new float[nRk]; d.rockyD = new float[nRk];
        d.rockyR = new float[nRk]; d.rockyHard = new float[nRk];
        for (int i = 0; i < nRk; i++) {
            Targets.Rocky rk = tg.struct.rocky.get(i);
            d.rockyX[i] = (float) rk.x;
            d.rockyY[i] = (float) rk.y;
            d.rockyD[i] = (float) rk.depth; d.rockyR[i] = (float) rk.r;
            d.rockyHard[i] = (float) rk.hard;
        }
        // Batches are built only after every object array is filled, because Objects3D.build reads
        // them from d.
        d.batches = Objects3D.build(d, lut, perf);
        d.echo = echo2d;
        d.pingX = pings.X; d.pingY = pings.Y;
        if (boatIn != null) try { d.boat = Objects3D.boat(boatIn); }
        catch (Exception eb) { log("barco: " + eb); }
        lap("objetos", t);
        log("ULTRA MEGA HD: " + nT + " arboles, " + nW + " vegetacion, " + nF + " peces, "
                + nR + " piedras, " + nRk + " pedregales (deteccion "
                + (Targets.OLD_DETECTORS ? "antigua" : HQ.LUX ? "plataforma LUXURY"
                        : "plataforma ULTRA MEGA HD")
                + ": peces " + tg.msFish + " ms, vegetacion/arboles " + tg.msStruct
                + " ms, piedras " + tg.msRocks + " ms, post " + tg.msPost + " ms "
                + tg.post + ")");
        // The objects are saved on their own so a later lite scene can show them. The whole scene
        // is then saved in the background with the echo data.
        SceneCache.saveObjs(klfPath, d);
        SceneCache.saveAsync(klfPath, perf, d, eco); // caché para la próxima apertura
        prog.on("Listo", 1f);
        return d;
    }

    /** Objetos para la escena lite: usa los que ya tiene d o, si no hay, los de
     *  la caché de objetos; sin ninguno, la lista queda vacía. */
    static List<Objects3D.Batch> liteObjects(String klfPath, SceneData d, boolean perf) {
        try {
            // Objects count as present when tg and treeX exist and any of the weed, tree, fish or
            // rock arrays is non-empty; pedregales are not counted. buildLite leaves all of them
            // empty, so it always goes on to the object cache.
            boolean ok = d.tg != null && d.treeX != null
                    && d.treeX.length + d.weedX.length + d.fishX.length + d.rockX.length > 0;
            if (!ok) ok = SceneCache.loadObjs(klfPath, d);
            if (!ok) return new ArrayList<Objects3D.Batch>();
            return Objects3D.build(d, lut, perf);
        } catch (Throwable t) {
            log("fauna y flora sobre el 3D normal: " + t);
        }
        return new ArrayList<Objects3D.Batch>();
    }

    /** Escena simplificada a partir de la batimetría de la grabación, sin detección. */
    private static SceneData buildLite(String klfPath, KlfLoader.Src src, boolean perf,
            Progress prog, long tStart) throws Exception {
        // t0 times the lite steps, while tStart, passed in from build, times the whole build for
        // the final lap.
        long t0 = System.currentTimeMillis();
        prog.on("Calculando el fondo…", 0.6f);
        HQ.Preset pre = LiteScene.preset(perf);
        HQ.Result hq = LiteScene.fromBathy(src.bathy, perf);
        HQ.Mesh mesh = HQ.meshGrid(hq, pre.meshMax);
        long t = lap("lite malla " + hq.W + "x" + hq.H + " -> " + mesh.gridW + "x" + mesh.gridH,
                t0);

        SceneData d = new SceneData();
        d.gw = mesh.gridW; d.gh = mesh.gridH; d.cell = (float) mesh.cellSize;
        d.cx = (float) (mesh.gridW * mesh.cellSize / 2.0);
        d.cz = (float) (mesh.gridH * mesh.cellSize / 2.0);
        d.height = mesh.height; d.edgeV = mesh.edgeV;
        d.mark = new boolean[mesh.mark.length];
        for (int i = 0; i < d.mark.length; i++) d.mark[i] = mesh.mark[i] != 0;
        d.texExtX = (float) mesh.texExtX; d.texExtY = (float) mesh.texExtY;
        d.minD = (float) mesh.minDepth; d.maxD = (float) mesh.maxDepth;
        d.borderD = borderDepth(d);
        d.hq = hq;
        d.preset = pre;
        // The area comes from the bathymetry's own sky grid, not the one build made with
        // KlfLoader.buildSky.
        HQ.Sky sky = src.bathy.sky;
        int area = 0;
        for (byte m : sky.mark) if (m != 0) area++;
        d.areaM2 = (float) (area * sky.cell * sky.cell);
        d.world = new World3D(mesh);
        double[] ll0 = d.world.origin();
        d.lat0 = ll0[0];
        d.lon0 = ll0[1];

        float[][] pingXY = LiteScene.pingXY(src);
        EchoData eco = EchoData.fromAmp(src.amp, src.resD, src.offD, src.echoTs);
        Echo2D echo2d = new Echo2D(eco);
        echo2d.depthForCol = Targets.depthForCol(src.depthViewD, src.depthD, src.echoGps,
                src.trackDepth);
        echo2d.echoDepth = src.depthD;
        prog.on("Pintando el fondo…", 0.85f);
        Textures.Options o = new Textures.Options();
        o.preset = pre;
        // Unlike the full path, the sonar layer is left off here.
        o.sonarOn = false;
        o.exag = 2.3;
        Textures tex = Textures.compose(hq, lut, o, null);
        d.TW = tex.TW; d.TH = tex.TH; d.albedo = tex.albedo; d.normal = tex.normal;
        d.normalKeep = tex.normal;
        lap("lite texturas " + tex.TW + "x" + tex.TH, t);

        // sin detección: todos los objetos vacíos
        d.weedX = d.weedY = d.weedD = d.weedH = new float[0];
        d.treeX = d.treeY = d.treeD = d.treeH = d.treeW = d.treeDir = new float[0];
        d.fishX = d.fishY = d.fishD = d.fishAmp = d.fishDir = new float[0];
        d.rockX = d.rockY = d.rockD = d.rockH = d.rockW = d.rockDir = d.rockStr = new float[0];
        d.rockyX = d.rockyY = d.rockyD = d.rockyR = d.rockyHard = new float[0];
        // An empty targets result together with lite = true makes a later cache load take the
        // liteObjects branch.
        d.tg = LiteScene.emptyTargets();
        d.lite = true;
        d.batches = liteObjects(klfPath, d, perf);
        d.echo = echo2d;
        d.pingX = pingXY[0]; d.pingY = pingXY[1];
        if (boatIn != null) try { d.boat = Objects3D.boat(boatIn); }
        catch (Exception eb) { log("barco: " + eb); }
        lap("3D NORMAL (lite) total", tStart);
        // No saveObjs here: a lite scene has no detected objects of its own to store.
        SceneCache.saveAsync(klfPath, perf, d, eco);
        prog.on("Listo", 1f);
        return d;
    }

    /**
     * Logs at info level under the tag "Native3D" through android.util.Log, reached by reflection.
     * If that class or call fails, as off Android, the line goes to standard output.
     */
    static void log(String s) {
        try {
            Class<?> l = Class.forName("android.util.Log");
            l.getMethod("i", String.class, String.class).invoke(null, "Native3D", s);
        } catch (Throwable t) {
            System.out.println(s);
        }
    }

    /**
     * Package-visible access to lap for other classes.
     */
    static long lapPub(String tag, long t) { return lap(tag, t); }

    /**
     * Logs the milliseconds since t and returns now, so calls chain as t = lap(tag, t).
     */
    private static long lap(String tag, long t) {
        long now = System.currentTimeMillis();
        log("tiempo " + tag + ": " + (now - t) + " ms");
        return now;
    }

    /**
     * Median height of the border cells of the marked zone: marked cells with at least one
     * unmarked 4-neighbour. The outer row and column are skipped so i±1 and i±gw stay in range.
     * Only positive, non-NaN heights count, and no such cell gives minD. For an even count the
     * upper middle is taken: [2,3,5,8] gives index 2, so 5.
     */
    static float borderDepth(SceneData d) {
        int gw = d.gw, gh = d.gh;
        ArrayList<Float> b = new ArrayList<Float>();
        for (int y = 1; y < gh - 1; y++)
            for (int x = 1; x < gw - 1; x++) {
                int i = y * gw + x;
                if (!d.mark[i]) continue;
                if (d.mark[i - 1] && d.mark[i + 1] && d.mark[i - gw] && d.mark[i + gw])
                    continue;
                float h = d.height[i];
                if (!Float.isNaN(h) && h > 0f) b.add(Float.valueOf(h));
            }
        if (b.isEmpty()) return d.minD;
        Collections.sort(b);
        return b.get(b.size() / 2).floatValue();
    }

    /** Carga todas las paletas (3072 bytes cada una) y deja en lut la pedida. */
    public static void loadPalette(InputStream in, String sel)
            throws Exception {
        // The header is the text before the first newline and must hold an "order":[...] list of
        // ids. The tables follow it back to back, one per id and in the same order.
        byte[] data = readAll(in);
        int nl = 0;
        while (data[nl] != '\n') nl++;
        String head = new String(data, 0, nl, "UTF-8");
        // Adding 8 skips the key plus the quote, colon and bracket that follow it, landing on the
        // first id.
        int ko = head.indexOf("order") + 8;
        String ids = head.substring(ko, head.indexOf(']', ko))
                .replace("\"", "");
        palIds = ids.split(",");
        palLuts = new byte[palIds.length][];
        int p = nl + 1;
        for (int i = 0; i < palIds.length; i++, p += 3072) {
            palLuts[i] = new byte[3072];
            System.arraycopy(data, p, palLuts[i], 0, 3072);
        }
        // LUT activa = paleta pedida
        nl = 0;
        while (data[nl] != '\n') nl++;
        head = new String(data, 0, nl, "UTF-8");
        String key = "\"order\":[";
        ko = head.indexOf(key) + key.length();
        ids = head.substring(ko, head.indexOf(']', ko))
                .replace("\"", "");
        int idx = 0;
        String[] ord = ids.split(",");
        for (int i = 0; i < ord.length; i++)
            if (ord[i].equals(sel)) idx = i;
        lut = new byte[3072];
        // Offset = header end + 1 + idx × 3072; for example, a newline at 40 and idx 2 give 41 +
        // 6144 = 6185.
        System.arraycopy(data, nl + 1 + idx * 3072, lut, 0, 3072);
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[65536];
        int n;
        while ((n = in.read(b)) > 0) bo.write(b, 0, n);
        in.close();
        return bo.toByteArray();
    }

    /**
     * Exception whose message is meant for the user; build throws it when no sky grid can be made.
     */
    public static final class UserMsg extends Exception {
        UserMsg(String m) { super(m); }
    }
}
