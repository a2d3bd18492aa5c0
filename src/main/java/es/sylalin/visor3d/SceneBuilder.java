/*
 * Builds the data for one 3D scene from a recording path, either by restoring it from a cache or
 * by computing it from the raw recording. On a cache miss, build reads the recording and its sky
 * grid. It then takes one of two paths. The lite path, buildLite, meshes and textures the
 * bathymetry and has no targets. The full path builds pings, the HQ surface, the mesh, target
 * detection, textures and target arrays, then saves to the cache. The static fields lut, boatIn,
 * tmpDir, LITE and cacheOnly are read by build, and loadPalette fills lut and the palette tables.
 */
package es.sylalin.visor3d;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class SceneBuilder {

    /**
     * Absolute ceiling on the mesh grid side, applied in both meshCap and buildLite whatever the
     * preset's meshMax is.
     */
    static final int MESH_MAX_ABS = 1600;

    private SceneBuilder() {}

    /**
     * Receives a display label and a completion fraction; build and buildLite report rising
     * fractions and end with 1.
     */
    public interface Progress { void on(String label, float t); }

    /**
     * Carries a message meant for display; build throws it when the recording yields no sky grid.
     */
    public static final class UserMsg extends Exception {
        UserMsg(String s) { super(s); }
    }

    /**
     * lut is the one 3072-byte table passed to texture and object building; palIds and palLuts are
     * parallel, index for index, with FIRST_PAL moved to the front by loadPalette.
     */
    public static byte[] lut, palLuts[]; public static String[] palIds;
    public static final String FIRST_PAL = "sepia_new";
    /**
     * When non-null, each build path tries to read a boat model from it; a failure is logged and
     * the scene is returned without a boat.
     */
    public static InputStream boatIn;
    public static File tmpDir;

    /**
     * Picks the lite path on a cache miss and also sets sd.lite on a cache hit.
     */
    public static boolean LITE = true;

    public static final class NotCached extends Exception {
        NotCached() { super("sin cache"); }
    }
    /**
     * Volatile, so a change from another thread is seen by the next build; it only throws
     * NotCached when LITE is off.
     */
    public static volatile boolean cacheOnly;

    public static SceneData build(String klfPath, boolean lowGpu, Progress prog) throws Exception {
        long t0 = System.currentTimeMillis();
        long start = t0;
        Amp.deleteStale(tmpDir);
        SceneData sd = SceneCache.load(klfPath, lowGpu, prog);
        // The cache key holds lite=LITE, so a scene read back is lite exactly when LITE is set
        // (read() does not store the flag).
        if (sd != null) sd.lite = LITE;
        if (sd != null) {
            // On a non-lite hit the object data is saved again, and the batches are regenerated
            // from the current lut rather than taken from the cache.
            if (!sd.lite) SceneCache.saveObjs(klfPath, sd);
            sd.batches = sd.lite ? liteObjects(klfPath, sd, lowGpu)
                    : Objects3D.build(sd, lut, lowGpu);
            if (boatIn != null) try { sd.boat = Objects3D.boat(boatIn); } catch (Exception ebt) { log("barco: " + ebt); }
            sd.echo1 = Ch1.load(klfPath, sd.echo);
            lap("escena desde la caché", t0);
            prog.on("Listo", 1f);
            return sd;
        }
        // With cacheOnly and LITE both set, a miss still falls through to a full read and a lite
        // build.
        if (cacheOnly && !LITE) throw new NotCached();

        prog.on("Leyendo la grabación…", .05f);
        KlfLoader.Src src = KlfLoader.load(klfPath);
        HQ.Sky sky = KlfLoader.buildSky(src);
        t0 = lap("lectura+malla2D", t0);
        // The message tells a recording with no GPS track apart from one whose track gave no
        // usable grid.
        if (sky == null) throw new UserMsg(src.trackLat == null || src.trackLat.length == 0
                ? Native3DText.noGps : Native3DText.noData);
        if (LITE) return buildLite(klfPath, src, lowGpu, prog, start);

        prog.on("Calculando el fondo…", .25f);
        Pings pings = Pings.extract(KlfLoader.toPingsSrc(src));
        t0 = lap("pings", t0);
        HQ.Preset P = lowGpu ? HQ.appLowGpuPreset(4096) : HQ.preset(HQ.LUX ? "lux" : "mega", false, 4096);
        // The low-GPU preset keeps its own shadow setting; the lux and mega presets get shadows
        // turned off.
        if (!lowGpu) P.shadow = 0;
        prog.on("Generando ULTRA MEGA HD…", .45f);
        HQ.Result hq = HQ.build(pings, sky, P);
        // These arrays are dropped after HQ.build to release memory; pings still goes to
        // Targets.detect later without them, and only X and Y are kept in the scene.
        pings.rough = pings.objH = pings.objS = pings.resid = null;
        t0 = lap("buildHQ", t0);
        HQ.Mesh m = HQ.meshGrid(hq, meshCap(hq, P.meshMax));
        t0 = lap("meshGrid", t0);
        // The copy keeps the rock layer as HQ.build produced it, so textures use it even if
        // meshing or detection change hq.rock; the finally puts back whatever array hq holds by
        // then.
        float[] rock2d = hq.rock.clone();

        sd = new SceneData();
        sd.gw = m.gridW; sd.gh = m.gridH; sd.cell = (float) m.cellSize;
        // Centre of the grid in world units, for example 800 cells of 0.03 give 12.
        sd.cx = (float) (m.gridW * m.cellSize / 2.0); sd.cz = (float) (m.gridH * m.cellSize / 2.0);
        sd.height = m.height; sd.edgeV = m.edgeV; sd.mark = new boolean[m.mark.length];
        for (int i = 0; i < sd.mark.length; i++) sd.mark[i] = m.mark[i] != 0;
        sd.texExtX = (float) m.texExtX; sd.texExtY = (float) m.texExtY;
        sd.minD = (float) m.minDepth; sd.maxD = (float) m.maxDepth;
        sd.borderD = borderDepth(sd);
        sd.hq = hq; sd.preset = P;
        // Area counts marked cells of the sky grid, not of the mesh; e.g. 10 000 marked cells of
        // size 0.5 give 2500.
        int zCells = 0; for (byte b : sky.mark) if (b != 0) zCells++;
        sd.areaM2 = (float) (zCells * sky.cell * sky.cell);
        sd.world = new World3D(m);
        double[] ll = sd.world.origin();
        sd.lat0 = ll[0]; sd.lon0 = ll[1];

        prog.on(Native3DText.targets, .90f);
        Targets.Result tg = Targets.detect(Targets.input(src), pings, hq, lowGpu);
        t0 = lap("deteccion", t0);
        EchoData echoD = EchoData.fromAmp(src.amp, src.resD, src.offD, src.echoTs);
        Echo2D echo = new Echo2D(echoD);
        echo.depthForCol = Targets.depthForCol(src.depthViewD, src.depthD, src.echoGps, src.trackDepth);
        echo.echoDepth = src.depthD;
        Echo2D echo1 = Ch1.make(klfPath, src, echo);
        // Same tag as the detection lap, but this one times the echo construction.
        t0 = lap("deteccion", t0);
        prog.on("Pintando el fondo…", .95f);
        Textures.Options to = new Textures.Options();
        to.preset = P; to.sonarOn = true; to.exag = 2.30;
        float[] savedRock = hq.rock; hq.rock = rock2d;
        Textures tx;
        try { tx = Textures.compose(hq, lut, to, null); } finally { hq.rock = savedRock; }
        sd.TW = tx.TW; sd.TH = tx.TH; sd.albedo = tx.albedo;
        sd.normal = tx.normal; sd.normalKeep = tx.normal;
        t0 = lap("texturas", t0);

        // Each target list becomes parallel float arrays sharing one index per target; a null
        // rocky list gives zero-length arrays.
        int nW = tg.struct.weed.size(), nTr = tg.struct.trees.size(), nF = tg.fish.size(), nRk = tg.rocks.size();
        sd.weedX = new float[nW]; sd.weedY = new float[nW]; sd.weedD = new float[nW]; sd.weedH = new float[nW];
        for (int i = 0; i < nW; i++) { Targets.Weed w = tg.struct.weed.get(i); sd.weedX[i]=(float)w.x; sd.weedY[i]=(float)w.y; sd.weedD[i]=(float)w.depth; sd.weedH[i]=(float)w.h; }
        sd.treeX = new float[nTr]; sd.treeY = new float[nTr]; sd.treeD = new float[nTr]; sd.treeH = new float[nTr]; sd.treeW = new float[nTr]; sd.treeDir = new float[nTr];
        for (int i = 0; i < nTr; i++) { Targets.Tree w = tg.struct.trees.get(i); sd.treeX[i]=(float)w.x; sd.treeY[i]=(float)w.y; sd.treeD[i]=(float)w.depth; sd.treeH[i]=(float)w.h; sd.treeW[i]=(float)w.w; sd.treeDir[i]=(float)w.dir; }
        sd.fishX = new float[nF]; sd.fishY = new float[nF]; sd.fishD = new float[nF]; sd.fishAmp = new float[nF]; sd.fishDir = new float[nF];
        for (int i = 0; i < nF; i++) { Targets.Fish w = tg.fish.get(i); sd.fishX[i]=(float)w.x; sd.fishY[i]=(float)w.y; sd.fishD[i]=(float)w.depth; sd.fishAmp[i]=(float)w.amp; sd.fishDir[i]=(float)w.dir; }
        sd.rockX = new float[nRk]; sd.rockY = new float[nRk]; sd.rockD = new float[nRk]; sd.rockH = new float[nRk]; sd.rockW = new float[nRk]; sd.rockDir = new float[nRk]; sd.rockStr = new float[nRk];
        for (int i = 0; i < nRk; i++) { Targets.Rock w = tg.rocks.get(i); sd.rockX[i]=(float)w.x; sd.rockY[i]=(float)w.y; sd.rockD[i]=(float)w.depth; sd.rockH[i]=(float)w.h; sd.rockW[i]=(float)w.w; sd.rockDir[i]=(float)w.dir; sd.rockStr[i]=(float)w.str; }
        sd.tg = tg;
        int nRl = tg.struct.rocky == null ? 0 : tg.struct.rocky.size();
        sd.rockyX = new float[nRl]; sd.rockyY = new float[nRl]; sd.rockyD = new float[nRl]; sd.rockyR = new float[nRl]; sd.rockyHard = new float[nRl];
        for (int i = 0; i < nRl; i++) { Targets.Rocky w = tg.struct.rocky.get(i); sd.rockyX[i]=(float)w.x; sd.rockyY[i]=(float)w.y; sd.rockyD[i]=(float)w.depth; sd.rockyR[i]=(float)w.r; sd.rockyHard[i]=(float)w.hard; }
        // Called only once the mesh fields and every target array of sd are filled, since it
        // receives sd.
        sd.batches = Objects3D.build(sd, lut, lowGpu);
        sd.echo = echo; sd.pingX = pings.X; sd.pingY = pings.Y; sd.echo1 = echo1;
        if (boatIn != null) try { sd.boat = Objects3D.boat(boatIn); } catch (Exception e) { log("barco: " + e); }
        t0 = lap("objetos", t0);
        log("ULTRA MEGA HD: " + nTr + " arboles, " + nW + " vegetacion, " + nF + " peces, " + nRk + " piedras, " + nRl + " pedregales"
            + " (deteccion " + (Targets.OLD_DETECTORS ? "antigua" : (HQ.LUX ? "plataforma LUXURY" : "plataforma ULTRA MEGA HD"))
            + ": peces " + tg.msFish + " ms, vegetacion/arboles " + tg.msStruct
            + " ms, piedras " + tg.msRocks + " ms, post " + tg.msPost + " ms " + tg.post + ")");
        SceneCache.saveObjs(klfPath, sd);
        // The scene is saved with echoD, so a later build can restore it through SceneCache.load.
        SceneCache.saveAsync(klfPath, lowGpu, sd, echoD);
        prog.on("Listo", 1f);
        return sd;
    }

    /**
     * Clamps userMax to MESH_MAX_ABS, then to about one cell per 0.03 of extent with a floor of
     * 400. For example, with userMax 2000 and an extent of 30, ceil(30/0.03) is 1000, so the cap
     * becomes 1000. An extent of 6 gives 200, which is raised to 400. The floor can exceed a
     * userMax below 400, and the change is logged whenever the cap differs from userMax.
     */
    static int meshCap(HQ.Result hq, int userMax) {
        final double RES_TARGET = 0.030;
        int cap = Math.min(userMax, MESH_MAX_ABS);
        double extent = Math.max(hq.W, hq.H) * hq.c;
        if (extent > 0) cap = (int) Math.max(400, Math.min(cap, Math.ceil(extent / RES_TARGET)));
        if (cap != userMax) log("malla: lado maximo " + userMax + " -> " + cap + " (zona " + Math.round(extent) + " m)");
        return cap;
    }

    /**
     * Always a new empty list, so lite scenes carry no object batches.
     */
    static List<Objects3D.Batch> liteObjects(String klfPath, SceneData sd, boolean lowGpu) {
        return new ArrayList<Objects3D.Batch>();
    }

    /**
     * t0 is build's start time, so the final lap reports the whole lite build; objects are never
     * saved here, only the async scene save runs, and textures are composed with sonar off.
     */
    private static SceneData buildLite(String klfPath, KlfLoader.Src src, boolean lowGpu,
                                       Progress prog, long t0) throws Exception {
        long t = System.currentTimeMillis();
        prog.on("Calculando el fondo…", .60f);
        HQ.Preset P = LiteScene.preset(lowGpu);
        HQ.Result hq = LiteScene.fromBathy(src.bathy, lowGpu);
        HQ.Mesh m = HQ.meshGrid(hq, Math.min(P.meshMax, MESH_MAX_ABS));
        t = lap("lite malla " + hq.W + "x" + hq.H + " -> " + m.gridW + "x" + m.gridH, t);

        SceneData sd = new SceneData();
        sd.gw = m.gridW; sd.gh = m.gridH; sd.cell = (float) m.cellSize;
        sd.cx = (float) (m.gridW * m.cellSize / 2.0); sd.cz = (float) (m.gridH * m.cellSize / 2.0);
        sd.height = m.height; sd.edgeV = m.edgeV; sd.mark = new boolean[m.mark.length];
        for (int i = 0; i < sd.mark.length; i++) sd.mark[i] = m.mark[i] != 0;
        sd.texExtX = (float) m.texExtX; sd.texExtY = (float) m.texExtY;
        sd.minD = (float) m.minDepth; sd.maxD = (float) m.maxDepth;
        sd.borderD = borderDepth(sd);
        sd.hq = hq; sd.preset = P;
        int zCells = 0; for (byte b : src.bathy.sky.mark) if (b != 0) zCells++;
        sd.areaM2 = (float) (zCells * src.bathy.sky.cell * src.bathy.sky.cell);
        sd.world = new World3D(m);
        double[] ll = sd.world.origin(); sd.lat0 = ll[0]; sd.lon0 = ll[1];

        float[][] pingXY = LiteScene.pingXY(src);
        EchoData echoD = EchoData.fromAmp(src.amp, src.resD, src.offD, src.echoTs);
        Echo2D echo = new Echo2D(echoD);
        echo.depthForCol = Targets.depthForCol(src.depthViewD, src.depthD, src.echoGps, src.trackDepth);
        echo.echoDepth = src.depthD;
        Echo2D echo1 = Ch1.make(klfPath, src, echo);

        prog.on("Pintando el fondo…", .85f);
        Textures.Options to = new Textures.Options();
        to.preset = P; to.sonarOn = false; to.exag = 2.30;
        Textures tx = Textures.compose(hq, lut, to, null);
        sd.TW = tx.TW; sd.TH = tx.TH; sd.albedo = tx.albedo;
        sd.normal = tx.normal; sd.normalKeep = tx.normal;
        t = lap("lite texturas " + tx.TW + "x" + tx.TH, t);

        // Each chained assignment makes a group of fields share one zero-length array.
        sd.weedX = sd.weedY = sd.weedD = sd.weedH = new float[0];
        sd.treeX = sd.treeY = sd.treeD = sd.treeH = sd.treeW = sd.treeDir = new float[0];
        sd.fishX = sd.fishY = sd.fishD = sd.fishAmp = sd.fishDir = new float[0];
        sd.rockX = sd.rockY = sd.rockD = sd.rockH = sd.rockW = sd.rockDir = sd.rockStr = new float[0];
        sd.rockyX = sd.rockyY = sd.rockyD = sd.rockyR = sd.rockyHard = new float[0];
        sd.tg = LiteScene.emptyTargets(); sd.lite = true;
        sd.batches = liteObjects(klfPath, sd, lowGpu);

        sd.echo = echo; sd.pingX = pingXY[0]; sd.pingY = pingXY[1]; sd.echo1 = echo1;
        if (boatIn != null) try { sd.boat = Objects3D.boat(boatIn); } catch (Exception e) { log("barco: " + e); }
        lap("3D NORMAL (lite) total", t0);
        SceneCache.saveAsync(klfPath, lowGpu, sd, echoD);
        prog.on("Listo", 1f);
        return sd;
    }

    // Uses Android's log when available (looked up reflectively), stdout otherwise.
    static void log(String s) {
        try {
            Class.forName("android.util.Log").getMethod("i", String.class, String.class).invoke(null, "Native3D", s);
        } catch (Throwable t) { System.out.println(s); }
    }

    static long lapPub(String tag, long t0) { return lap(tag, t0); }

    /**
     * Logs milliseconds since t0 and returns now, so callers chain stages as t0 = lap(tag, t0).
     */
    private static long lap(String tag, long t0) {
        long t = System.currentTimeMillis(); log("tiempo " + tag + ": " + (t - t0) + " ms"); return t;
    }

    /**
     * Takes the median positive height of marked cells that have at least one unmarked
     * 4-neighbour, skipping the outer ring so i±1 and i±gw stay in range. NaN and non-positive
     * heights are ignored, and if none remain the result is minD. For an even count the upper
     * middle is taken: for [2,3,5,7] it is index 2, which gives 5.
     */
    static float borderDepth(SceneData sd) {
        int gw = sd.gw, gh = sd.gh; List<Float> b = new ArrayList<Float>();
        for (int y = 1; y < gh - 1; y++) for (int x = 1; x < gw - 1; x++) {
            int i = y * gw + x;
            if (!sd.mark[i] || (sd.mark[i-1] && sd.mark[i+1] && sd.mark[i-gw] && sd.mark[i+gw])) continue;
            float h = sd.height[i]; if (!Float.isNaN(h) && h > 0) b.add(h);
        }
        if (b.isEmpty()) return sd.minD;
        Collections.sort(b); return b.get(b.size() / 2);
    }

    // Palette file: a JSON header line with an "order" list of ids, followed by one 3072-byte LUT per id.
    public static void loadPalette(InputStream pinHolder, String id) throws Exception {
        byte[] pb = readAll(pinHolder);
        int i = 0; while (pb[i] != '\n') i++;
        String j = new String(pb, 0, i, "UTF-8");
        palIds = j.substring(j.indexOf("order") + 8).substring(0, j.substring(j.indexOf("order") + 8).indexOf(']')).replace("\"", "").split(",");
        palLuts = new byte[palIds.length][];
        for (int q = 0; q < palIds.length; q++) { palLuts[q] = new byte[256 * 12]; System.arraycopy(pb, i + 1 + q * (256 * 12), palLuts[q], 0, 256 * 12); }

        int s = Arrays.asList(palIds).indexOf(FIRST_PAL);
        if (s > 0) {
            String ids = palIds[s]; byte[] lu = palLuts[s];
            // Shifts earlier entries down by one, e.g. [a,b,sepia_new,c] becomes
            // [sepia_new,a,b,c].
            for (int k = s; k > 0; k--) { palIds[k] = palIds[k - 1]; palLuts[k] = palLuts[k - 1]; }
            palIds[0] = ids; palLuts[0] = lu;
        }

        i = 0; while (pb[i] != '\n') i++;
        j = new String(pb, 0, i, "UTF-8");
        String[] ids = j.substring(j.indexOf("\"order\":[") + 9).substring(0, j.substring(j.indexOf("\"order\":[") + 9).indexOf(']')).replace("\"", "").split(",");
        int q = 0; for (int k = 0; k < ids.length; k++) if (ids[k].equals(id)) q = k;
        lut = new byte[256 * 12];
        System.arraycopy(pb, i + 1 + q * (256 * 12), lut, 0, 256 * 12);
    }

    /**
     * Reads until read returns zero or less, then closes the stream.
     */
    private static byte[] readAll(InputStream is) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] q = new byte[65536]; int r;
        while ((r = is.read(q)) > 0) bo.write(q, 0, r); is.close();
        return bo.toByteArray();
    }
}
