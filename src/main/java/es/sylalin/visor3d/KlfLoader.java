/*
 * Turns a sonar log into per-column arrays for the fan view and the 3-D scene. As the parser
 * reads, each column goes to Ingest: channel 0 goes through FillPipe to a Filler thread that seals
 * gaps and writes to the Amp store, interleaved channel 1 goes to its own store, and BottomPool
 * detects the bottom on worker threads. After parsing, load cleans the GPS track and fixes
 * navigation timing, reconciles sounder depths with the echogram bottom, and drops no-echo runs.
 * It then maps every column to its nearest GPS point and depth by seq and builds the bathymetry.
 * If the parser throws KlfParser.Break, everything written is aborted and the file is parsed once
 * more, split into the parts KlfParts finds.
 */
package es.sylalin.visor3d;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

/**
 * Loads .klf sonar logs into arrays ready for the fan view and the 3-D scene.
 *
 * <p>Every column goes through {@link Ingest} as it is parsed: gaps are sealed
 * there and the columns are written to the {@link Amp} store.
 */
public final class KlfLoader {
    /**
     * Private constructor: only the static members are used.
     */
    private KlfLoader() {}

    /**
     * When true, load measures the alignment error before and after the navigation fix for
     * single-channel files and stores it in Src.alignBefore/alignAfter; otherwise both stay NaN.
     */
    public static boolean MEASURE = false;
    /** Split flag handed to the parser on the first attempt. */
    public static boolean SPLIT_MERGED = true;
    /** Depth gaps covering more track than this (m) are left out of the 3-D. */
    static final double MAX_FILL_M = 10.0;

    /** Data in arrays ready to render. */
    public static final class Src {
        /**
         * Per-column arrays (amp, echoGps, depthD, depthBathyD, resD, offD, echoTs) follow the
         * columns that survive the no-echo filter, while the track arrays follow the GPS points;
         * echoGps links the two and holds -1 where there is no GPS point.
         */
        public Amp amp;               // columns with their gaps filled
        public Bathy.Result bathy;     // usable 3-D surface, or null
        public double[] trackLat, trackLon; // GPS track
        public int[]    echoGps;      // GPS index of each column
        public double originLat, originLon, mPerDegLat, mPerDegLon; // metric frame of the 3-D
        public double[] trackDepth;   // depth field of each GPS point
        public double[] depthD;       // looked-up depth per column, holes filled
        public double[] depthViewD;   // reconciled view profile per column, or null
        public double[] depthBathyD;  // depthD without the long gaps, for the 3-D
        /** GPS point inside a no-echo stretch; null if there is none. */
        public boolean[] trackNoEcho;
        public double[] resD, offD;   // resolution/offset per column
        public float[] depth, depthView, res, off;
        public long[] echoTs;         // echo timestamp per column
        public int rawEchoCount;      // echoes parsed, before filtering
        public boolean hasFrame;      // did the 3-D produce its metric frame?
        public boolean dualChannel;   // 2-channel file
        public int parts = 1;         // .klf parts joined (KlfParts)
        public double alignBefore = Double.NaN, alignAfter = Double.NaN; // alignment error before/after the nav fix (only MEASURE)
        /** 2nd channel of the same timeline, columns 1:1 with {@code amp}
         *  (null if there is no channel 1 or it does not match). {@code resD1}/{@code offD1}:
         *  its resolution/offset per column. */
        public Amp amp1;
        public double[] resD1, offD1;
    }

    /**
     * Progress state is static and shared by every call to load, which resets it at the start and
     * at each stage change.
     */
    private static volatile int step;        // step in progress
    private static volatile double base;     // progress already spent on the previous steps
    /**
     * cur counts the bytes read in the current stage and total is its expected byte count, never
     * below 1, so onBytes never divides by zero; onBytes caps the fraction at 1 and scales it into
     * what remains above base, e.g. base 0.4, total 2000, cur 500 gives 0.4 + 0.6 × 0.25 = 0.55.
     */
    private static volatile long cur, total = 1;
    /** Overall progress 0..1: bytes read, continuing from {@code base} after a restart. */
    static volatile double readFrac = 0;
    // no-echo run filter; -Dnuntius.rawdepth=1 turns it off
    static boolean NO_ECHO_FILTER = !"1".equals(System.getProperty("sylalin.rawdepth"));

    /**
     * Stages in the order load sets them; ST_PARTS only occurs after the first parse attempt
     * broke.
     */
    static final int ST_READ = 0, ST_PARTS = 1, ST_DEPTH = 2, ST_BATHY = 3;

    /** Counts bytes read and updates {@link #readFrac}. */
    static void onBytes(int n) { cur += n; readFrac = base + (1.0 - base) * Math.min(1.0, cur / (double) Math.max(1L, total)); }

    /**
     * At most two attempts. The first parses the whole file with the SPLIT_MERGED flag. On
     * KlfParser.Break all stores are aborted, KlfParts.find looks for joined parts, and the second
     * attempt parses with splitting off, part by part when parts were found. A second Break
     * becomes IllegalStateException. Each attempt gets a fresh Amp.Writer and Ingest, so nothing
     * written by a broken attempt reaches the result.
     */
    public static Src load(String path) throws IOException {
        // A missing or empty file has length 0, which is clamped to 1 so the progress ratio stays
        // finite.
        step = ST_READ; base = 0; cur = 0; total = Math.max(1, new File(path).length());
        readFrac = 0;
        Amp.deleteStale(SceneBuilder.tmpDir); // temp files from crashed runs
        boolean split = SPLIT_MERGED; List<KlfParts.Part> parts = null;
        for (int attempt = 0; ; attempt++) {
            Amp.Writer aw = new Amp.Writer(SceneBuilder.tmpDir);
            Ingest ingest = new Ingest(aw);
            try { return load(path, ingest, split, parts); }
            catch (KlfParser.Break b) {
                // Both the ingest pipes and the channel-0 writer are aborted before retrying or
                // rethrowing, so their threads stop and their stores are released.
                ingest.abort(); aw.abort();
                if (attempt > 0) throw new IllegalStateException(b);
                // Progress continues from where the first attempt stopped, with the remaining
                // range spread over twice the file size. Example: stopped at 0.3, then after
                // reading one file length readFrac is 0.3 + 0.7 × 0.5 = 0.65.
                step = ST_PARTS; base = readFrac; cur = 0; total = 2 * Math.max(1, new File(path).length());
                long t0 = System.currentTimeMillis(); parts = KlfParts.find(path);
                SceneBuilder.lapPub("  partes ("+(parts==null?"no es una union":parts.size()+" partes")+")", t0);
                // parts may still be null when the file is not a join; the retry then parses the
                // whole file again with splitting off.
                split = false;
            } catch (IOException | RuntimeException | Error e) { ingest.abort(); aw.abort(); throw e; }
        }
    }

    /**
     * Joins the parts end to end: each part parsed with KlfParser on its own
     * byte range, its echoes into one continuous list (shift from the end of
     * the previous, by its seq range and not by parts.size(): the seqs are not
     * 0..n continuous between components).
     */
    private static KlfParser.Result parseParts(String path, List<KlfParts.Part> parts,
                                               Ingest ingest) throws IOException {
        // The merged result starts with empty lists so addAll can append to them; isDualChannel is
        // set if any part is dual.
        KlfParser.Result all = new KlfParser.Result();
        all.echograms = new ArrayList<>(); all.gpsTrack = new ArrayList<>(); all.distances = new ArrayList<>();
        // shift accumulates the seq span of all earlier parts, so seqs keep increasing across
        // parts.
        double shift = 0;
        for (int pi = 0; pi < parts.size(); pi++) {
            KlfParts.Part p = parts.get(pi);
            KlfParser.Result r = KlfParser.parseRange(path, p.from, p.to, ingest);
            // Seq range of THIS component (echoes, GPS and distances), before
            // shifting: it is what marks the next part's offset.
            double maxSeq = 0;
            // maxSeq is one past the highest seq of any record kind in this part. Example: echoes
            // up to 99 and a GPS point at seq 120 give 121, so the next part's seq 0 becomes 121
            // and sorts after every record of this part.
            for (KlfParser.Echo e : r.echograms) maxSeq = Math.max(maxSeq, e.seq + 1);
            for (KlfParser.GpsPt g : r.gpsTrack) maxSeq = Math.max(maxSeq, g.seq + 1);
            // Distance seqs can be fractional, so they are rounded up before one is added.
            for (KlfParser.Dist d : r.distances) maxSeq = Math.max(maxSeq, Math.ceil(d.seq) + 1);
            // comp records the part index; load uses it later to split echoes, GPS and distances
            // back by part for the navigation fix.
            for (KlfParser.Echo e : r.echograms) { e.seq += shift; e.comp = pi; }
            for (KlfParser.GpsPt g : r.gpsTrack)  { g.seq += shift; g.comp = pi; }
            for (KlfParser.Dist d : r.distances)  { d.comp = pi; d.seq += shift; }
            shift += maxSeq;
            all.echograms.addAll(r.echograms);
            all.gpsTrack.addAll(r.gpsTrack); all.distances.addAll(r.distances);
            if (r.isDualChannel) all.isDualChannel = true;
        }
        return all;
    }

    /**
     * Parses the whole file or the joined parts, finishes ingest, then derives depth and track
     * data into a Src. The order matters: ingest.finish must run before any bot() or bottom()
     * call, and the navigation fix must come before the depth steps because it replaces the GPS
     * and distance lists they read.
     */
    private static Src load(String path, Ingest ingest, boolean split, List<KlfParts.Part> parts) throws IOException {
        KlfParser.Result r; long t = System.currentTimeMillis();
        boolean joined = parts != null; // several parts joined end to end
        if (joined) r = parseParts(path, parts, ingest);
        else r = KlfParser.parseFile(path, ingest, split);
        // finish drains the filler threads and waits for every bottom batch; after it, ingest.amp,
        // amp1 and the bottom candidates are ready.
        ingest.finish();
        step = ST_DEPTH; readFrac = 1.0;
        t = SceneBuilder.lapPub("  parse", t);
        List<KlfParser.Echo> echoes = r.echograms;
        // The GPS track is sanitized before any use, so every later step sees the cleaned track.
        List<KlfParser.GpsPt> gps = DepthPipeline.sanitizeGpsTrack(r.gpsTrack);
        List<KlfParser.Dist> dists = r.distances;
        boolean noGps = gps.isEmpty(); boolean dual = r.isDualChannel;
        // alignment metric before the navigation fix (only with MEASURE)
        double alignBefore = (MEASURE && !dual) ? DepthPipeline.alignErr(dists, echoes, ingest.bot()) : Double.NaN;
        // Fetched only when needed and reused; later branches fall back to ingest.bot() while it
        // is still null.
        DepthPipeline.Bot bot = null; // bottom candidates from ingest, fetched when a nav fix needs them
        // Joined files get the navigation fix part by part, since each part carries its own track
        // and timing.
        if (joined && !noGps && !echoes.isEmpty()) {
            // per component: GPS untangling / delay realignment on each part on its own
            bot = ingest.bot();
            List<KlfParser.GpsPt> gg = new ArrayList<>(); List<KlfParser.Dist> dd = new ArrayList<>();
            // echoes arrive grouped by comp (file order)
            int n = echoes.size(), s = 0; List<Integer> ids = new ArrayList<>();
            { Set<Integer> seen = new HashSet<>();
              // ids lists the components in order of first appearance; the cursor s then walks the
              // echo list, so each component's echoes must be contiguous.
              for (KlfParser.Echo e : echoes) if (seen.add(e.comp)) ids.add(e.comp); }
            for (int comp : ids) {
                // [e0, s) is this component's slice of echoes, the same file-column range that
                // subBot cuts from the bottom samples.
                int e0 = s; while (s < n && echoes.get(s).comp == comp) s++;
                List<KlfParser.Echo> se = echoes.subList(e0, s);
                List<KlfParser.GpsPt> gc = new ArrayList<>();
                for (KlfParser.GpsPt g : gps) if (g.comp == comp) gc.add(g);
                List<KlfParser.Dist> dc = new ArrayList<>();
                for (KlfParser.Dist d : dists) if (d.comp == comp) dc.add(d);
                DepthPipeline.Bot cb = subBot(bot, e0, s); // bottom samples of this component
                // at least 3 backward NMEA time jumps (not midnight wraps): a single stray point is noise
                int outOfOrder = 0;
                // Counts backward NMEA jumps of more than 2 s and stops at 3. Example: 100 then 95
                // counts; 86390 then 5 is a jump of -86385, treated as a wrap and not counted.
                for (int g = 1; g < gc.size() && outOfOrder < 3; g++) {
                    double dd2 = gc.get(g).nmeaSec - gc.get(g-1).nmeaSec;
                    if (dd2 < -2 && dd2 > -85_800) outOfOrder++;
                }
                // Three or more jumps lead to untangling the GPS streams. Otherwise only
                // single-channel parts with distances get their navigation delay realigned, and
                // dual-channel parts without jumps are left as they are.
                if (!gc.isEmpty() && outOfOrder >= 3) {
                    DepthPipeline.NavResult nv = DepthPipeline.untangleGpsStreams(gc, dc, se, cb);
                    gc = nv.gpsTrack; dc = nv.distances;
                } else if (!gc.isEmpty() && !dual && !dc.isEmpty()) {
                    DepthPipeline.NavResult nv = DepthPipeline.realignNavDelay(gc, dc, se, cb);
                    gc = nv.gpsTrack; dc = nv.distances;
                }
                gg.addAll(gc); dd.addAll(dc);
            }
            for (KlfParser.Dist d : dists) if (d.comp < 0) dd.add(d); // distances outside any component are kept
            gps = gg; dists = dd;
        } else if (!noGps && !echoes.isEmpty()) {
            int trackMoves = 0; // at least 3 backward NMEA time jumps: a single stray point is noise
            for (int i = 1; i < gps.size() && trackMoves < 3; i++) {
                double dd = gps.get(i).nmeaSec - gps.get(i-1).nmeaSec;
                if (dd < -2 && dd > -85_800) trackMoves++;
            }
            // Same choice as for the parts: untangle on three jumps, else realign the delay for
            // single-channel files with distances.
            if (trackMoves >= 3) {
                bot = ingest.bot();
                DepthPipeline.NavResult nv = DepthPipeline.untangleGpsStreams(gps, dists, echoes, bot);
                gps = nv.gpsTrack; dists = nv.distances;
            } else if (!dual && !dists.isEmpty()) {
                bot = ingest.bot();
                DepthPipeline.NavResult nv = DepthPipeline.realignNavDelay(gps, dists, echoes, bot);
                gps = nv.gpsTrack; dists = nv.distances;
            }
        }
        // alignment metric after the navigation fix (only with MEASURE)
        double alignErr = (MEASURE && !dual) ? DepthPipeline.alignErr(dists, echoes, ingest.bot()) : Double.NaN;
        t = SceneBuilder.lapPub("  gps/retraso", t);
        double[] depthViewD;            // VIEW profile per column, or null
        boolean reconciledDists;        // dists replaced by the reconciled per-column profile
        // Four depth cases: dual channel with a sounder, no sounder (echogram bottom only), single
        // channel with a sounder, and no echoes at all.
        if (!echoes.isEmpty() && dual && !dists.isEmpty()) {
            // DUAL CHANNEL: depth comes from the channel-0 columns only.
            // Bottom detections are remapped from file column to channel-0 column (-1 = not channel 0).
            int eN = echoes.size();
            // bidx maps a file column to its channel-0 column index, -1 for other channels.
            // Example: channels 0,1,0,1 give bidx [0,-1,1,-1].
            int[] bidx = new int[eN]; Arrays.fill(bidx, -1);
            List<KlfParser.Echo> ch0List = new ArrayList<>();
            for (int k2 = 0; k2 < echoes.size(); k2++) if (echoes.get(k2).channel == 0) { bidx[k2] = ch0List.size(); ch0List.add(echoes.get(k2)); }
            DepthPipeline.Bot bt;
            {
                // Bottom indices from ingest are file columns; the loop keeps those on channel-0
                // columns and renumbers them to ch0List positions, skipping indices outside the
                // echo list.
                DepthPipeline.Bot z = DepthPipeline.filterDepthConsistency(bot != null ? bot : ingest.bot());
                int[] zi = new int[z.n]; double[] zv = new double[z.n]; int zn = 0;
                for (int q = 0; q < z.n; q++) {
                    int co = z.idx[q];
                    if (co < 0 || co >= eN) continue;
                    int cc = bidx[co]; if (cc < 0) continue;
                    zi[zn] = cc; zv[zn] = z.val[q]; zn++;
                }
                bt = new DepthPipeline.Bot(zi, zv, zn);
            }
            // the sounder is kept only if it agrees with the channel-0 echogram
            DepthPipeline.Reconciled ry = DepthPipeline.reconcileDepth(
                ch0List, DepthPipeline.filterDepthConsistency(dists), bt);
            // With an agreeing sounder the reconciled per-column profile replaces the distances
            // and also becomes the view profile, its NaN holes filled from neighbours.
            if (ry.sonarOk) {
                dists = ry.out;
                depthViewD = new double[ry.out.size()];
                for (int i = 0; i < depthViewD.length; i++) depthViewD[i] = ry.out.get(i).value;
                fillBothWays(depthViewD);
                DepthPipeline.info("[bathy] Mirror: sonda + ecograma (canal 0): sonda "
                    + ry.fromSonar + ", ecograma " + ry.fromEcho + " columnas");
            } else {
                // bottom(echoes) indexes the full file-order list, which is the list the bottom
                // indices refer to.
                dists = DepthPipeline.filterDepthConsistency(ingest.bottom(echoes));
                DepthPipeline.info("[bathy] Mirror: la sonda no cuadra con el ecograma -> solo el fondo del ecograma");
                depthViewD = null; // dual without a reliable sounder: echogram bottom only
            }
            // reconciledDists stays false for dual files, so the no-echo filter never treats these
            // distances as one per column.
            reconciledDists = false;
        } else if (!echoes.isEmpty() && (dists.isEmpty() || dual)) {
            // no sounder stream: the echogram bottom is the depth
            dists = DepthPipeline.filterDepthConsistency(ingest.bottom(echoes));
            reconciledDists = false;
            depthViewD = null;
        } else if (!echoes.isEmpty()) {
            // sounder + echogram bottom reconciled into one profile
            dists = DepthPipeline.filterDepthConsistency(dists);
            // The reconciled profile always feeds the view, but the distances are replaced only
            // when the sounder agrees and at least one column took the echogram bottom; dists is
            // then one entry per column, which reconciledDists records.
            DepthPipeline.Reconciled ry = DepthPipeline.reconcileDepth(echoes, dists, DepthPipeline.filterDepthConsistency(bot != null ? bot : ingest.bot()));
            if (ry.sonarOk && ry.fromEcho > 0) {
                dists = ry.out;
                DepthPipeline.info("[bathy] profundidad reconciliada para la batimetría: "
                    + ry.fromEcho + " columnas toman el fondo del ecograma");
                reconciledDists = true;
            } else {
                reconciledDists = false;
            }
            depthViewD = new double[ry.out.size()];
            for (int i = 0; i < depthViewD.length; i++) depthViewD[i] = ry.out.get(i).value;
            fillBothWays(depthViewD);
        } else {
            reconciledDists = false;
            depthViewD = null;
        }
        // interleaved channels: the columns are the channel-0 echoes
        List<KlfParser.Echo> echo0 = echoes;
        // The same test Ingest uses to choose interleaved mode (first two columns on channels 0
        // then 1), so echo0 lines up with the columns stored in ingest.amp.
        if (echoes.size() > 1 && echoes.get(0).channel == 0 && echoes.get(1).channel == 1) {
            echo0 = new ArrayList<>();
            for (KlfParser.Echo e : echoes) if (e.channel == 0) echo0.add(e);
        }
        SceneBuilder.lapPub("  profundidad", t);
        Amp amp = ingest.amp;
        // A mismatch would shift every per-column lookup against the stored columns, so load fails
        // here instead.
        if (amp.n != echo0.size()) throw new IllegalStateException("columnas: " + amp.n + " != " + echo0.size());
        // Counted before any column is dropped; Src.rawEchoCount keeps this number.
        int rawEchoCount = echoes.size(); // echoes parsed
        // NO-ECHO RUNS filter (single channel only): the columns of runs without echo are dropped,
        // the GPS points inside them are flagged and the depths around them despiked.
        if (!dual && echo0 == echoes && NO_ECHO_FILTER) {
            // Runs only for single-stream files, where Ingest filled dead per file column and
            // echo0 is the same list as echoes.
            DepthPipeline.NoEcho ne = DepthPipeline.noEchoRuns(ingest.dead, rawEchoCount);
            if (ne.removed > 0) {
                byte[] kill = ne.kill; // != 0 = column dropped
                // marc holds the seq range of each run; a run {start, length} such as {10, 3}
                // gives [seq of echo 10, seq of echo 12], bounds inclusive.
                double[][] marc = new double[ne.runs.size()][]; // [first, last] seq of each run
                for (int k = 0; k < marc.length; k++) {
                    int[] rn = ne.runs.get(k);
                    marc[k] = new double[]{echoes.get(rn[0]).seq,
                        echoes.get(rn[0] + rn[1] - 1).seq};
                }
                int ngps = 0;
                for (KlfParser.GpsPt g : gps) {
                    if (inRun(marc, g.seq)) { g.noEcho = true; ngps++; }
                }
                if (ngps > 0) DepthPipeline.info("[eco] "+ngps+" punto(s) GPS del tramo sin sonda fuera de la batimetria");
                // Only a capacity estimate: with one distance per column it shrinks by the removed
                // count, and it never goes below 16.
                int keep = Math.max(16, dists.size() - (reconciledDists ? ne.removed : 0));
                List<KlfParser.Dist> keepD = new ArrayList<>(keep);
                // The kill mask applies by index only while dists is still one per raw column;
                // otherwise a distance is dropped when its seq falls inside a run.
                if (reconciledDists && dists.size() == rawEchoCount) {
                    // reconciled: 1:1 with the columns
                    for (int i = 0; i < rawEchoCount; i++) if (kill[i] == 0) keepD.add(dists.get(i));
                } else {
                    // otherwise by seq range of the runs
                    for (KlfParser.Dist d : dists) if (!inRun(marc, d.seq)) keepD.add(d);
                }
                dists = keepD;
                // The view profile is trimmed with the same mask only when it has one value per
                // raw column, which keeps it aligned with the surviving columns.
                if (depthViewD != null && depthViewD.length == rawEchoCount) {
                    int kept = rawEchoCount - ne.removed; double[] scrD = new double[kept]; int w = 0;
                    for (int i = 0; i < rawEchoCount; i++) if (kill[i] == 0) scrD[w++] = depthViewD[i];
                    depthViewD = scrD;
                }
                int reps = depthViewD != null ? DepthPipeline.despike(depthViewD) : 0;
                // Distances are despiked only when they are still one per surviving column; the
                // corrected values are written back into the Dist objects.
                if (reconciledDists && dists.size() == rawEchoCount - ne.removed) {
                    double[] sd = new double[dists.size()];
                    for (int i = 0; i < sd.length; i++) sd[i] = dists.get(i).value;
                    reps += DepthPipeline.despike(sd);
                    for (int i = 0; i < sd.length; i++) dists.get(i).value = sd[i];
                }
                if (reps > 0) DepthPipeline.info("[eco] "+reps+" lectura(s) aislada(s) junto al tramo sin sonda corregidas");
                // drop the killed echoes and amp rows in one pass
                List<KlfParser.Echo> keepE = new ArrayList<>(rawEchoCount - ne.removed);
                for (int i = 0; i < rawEchoCount; i++) if (kill[i] == 0) keepE.add(echoes.get(i));
                echo0 = keepE;
                // amp.drop with the same mask keeps the stored columns aligned with keepE.
                amp = amp.drop(kill);
            }
        }
        // nearest GPS point and depth per surviving column, by seq
        int cols = echo0.size();
        // echoGps stays -1 for every column when there is no GPS, and depthD stays NaN when there
        // are no distances.
        int[] setPoints = new int[cols]; Arrays.fill(setPoints, -1); // column -> GPS
        double[] depthD = new double[cols]; Arrays.fill(depthD, Double.NaN);
        double[] rawD = new double[cols]; // looked-up depth before the holes are filled
        if (cols > 0) {
            // rawD receives the looked-up depth before holes are filled; limitLongGaps needs it to
            // tell real holes from filled ones.
            buildEchoLookup(echo0, gps, dists, setPoints, depthD, rawD);
        }
        DepthPipeline.info("[lookup] built: echos= " + cols + " gps= " + gps.size() + " dist= " + dists.size());
        Src src = new Src();
        src.rawEchoCount = rawEchoCount;
        src.parts = joined ? parts.size() : 1;
        src.alignBefore = alignBefore; src.alignAfter = alignErr;
        src.dualChannel = dual;
        // The second channel is attached only when its column count equals the final channel-0
        // count, since Src promises 1:1 columns.
        if (ingest.amp1 != null && ingest.amp1.n == amp.n) {
            src.amp1 = ingest.amp1; src.resD1 = ingest.res1; src.offD1 = ingest.off1;
        } else if (ingest.amp1 != null) {
            DepthPipeline.info("[mirror] canal 1: " + ingest.amp1.n + " columnas != " + amp.n + " -> solo canal 0");
        }
        src.amp = amp;
        src.resD = new double[cols];
        src.offD = new double[cols];
        src.echoTs = new long[cols];
        // Resolution, offset and timestamp come from the surviving echoes, so they line up with
        // amp.
        for (int i = 0; i < cols; i++) {
            KlfParser.Echo e = echo0.get(i);
            src.resD[i] = e.res; src.offD[i] = e.off; src.echoTs[i] = e.timestamp;
        }
        src.trackLat = new double[gps.size()]; src.trackLon = new double[gps.size()];
        for (int i = 0; i < gps.size(); i++) { src.trackLat[i] = gps.get(i).lat; src.trackLon[i] = gps.get(i).lon; }
        src.trackDepth = new double[gps.size()];
        for (int i = 0; i < gps.size(); i++) src.trackDepth[i] = gps.get(i).depth;
        boolean nouse0 = false; // any GPS point flagged
        boolean[] nouse = new boolean[gps.size()];
        for (int i = 0; i < gps.size(); i++) {
            if (gps.get(i).noEcho) { nouse[i] = true; nouse0 = true; }
        }
        // Null when no GPS point is flagged, so readers can skip the per-point check.
        src.trackNoEcho = nouse0 ? nouse : null;
        src.echoGps = setPoints; src.depthD = depthD;
        src.depthViewD = depthViewD;
        // Without GPS there is no track distance to measure, so the filled depth is used
        // unchanged.
        src.depthBathyD = !noGps ? limitLongGaps(depthD, rawD, setPoints, src.trackLat, src.trackLon, MAX_FILL_M) : depthD;
        // The 3-D surface is built only when hasBathy finds enough depth readings; otherwise bathy
        // stays null and hasFrame false.
        if (!noGps && hasBathy(dists, gps)) {
            step = ST_BATHY;
            Bathy.Result f = Bathy.build(Bathy.pointsFor(src.trackLat, src.trackLon,
                setPoints, src.depthBathyD, MAX_FILL_M, src.trackNoEcho), 1536, 0.5);
            src.bathy = f;
            // Bathy.build can return null; the frame fields then stay 0 and hasFrame false.
            if (f != null) {
                HQ.Sky k = f.sky; // origin/scale for the renderer
                src.hasFrame = true; src.originLat = k.originLat;
                src.originLon = k.originLon; src.mPerDegLat = k.mPerDegLat; src.mPerDegLon = k.mPerDegLon;
            }
        }
        return src;
    }

    /** Bottom samples with column in [from, to), re-based to {@code from}. */
    static DepthPipeline.Bot subBot(DepthPipeline.Bot b, int from, int to) {
        // Counts first and then copies, so the arrays have the exact size. Example: idx [3, 7, 12]
        // with from 5 and to 12 keeps only 7, stored as 2.
        int n = 0;
        for (int i = 0; i < b.n; i++) if (b.idx[i] >= from && b.idx[i] < to) n++;
        int[] ii = new int[n]; double[] vv = new double[n]; int w = 0;
        for (int i = 0; i < b.n; i++) if (b.idx[i] >= from && b.idx[i] < to) {
            ii[w] = b.idx[i] - from; vv[w++] = b.val[i];
        }
        return new DepthPipeline.Bot(ii, vv, w);
    }

    /** The 3-D's metric frame - null without bathymetry. */
    public static HQ.Sky buildSky(Src s) {
        return s.bathy != null ? s.bathy.sky : null;
    }

    /** Data for {@link Pings}: the columns, the track, the depth and the frame. */
    public static Pings.Src toPingsSrc(Src s) {
        // Depth prefers the profile with long gaps cut out; depthView may be null.
        Pings.Src p = new Pings.Src();
        p.amp = s.amp; p.res = s.resD; p.off = s.offD;
        p.trackLat = s.trackLat; p.trackLon = s.trackLon; p.echoGps = s.echoGps;
        p.depth = s.depthBathyD != null ? s.depthBathyD : s.depthD;
        p.depthView = s.depthViewD;
        // The frame fields are zero when load built no bathymetry.
        p.originLat = s.originLat; p.originLon = s.originLon;
        p.mPerDegLat = s.mPerDegLat; p.mPerDegLon = s.mPerDegLon;
        return p;
    }

    /**
     * Narrows each value to float; NaN stays NaN.
     */
    static float[] toFloat(double[] a) { float[] f = new float[a.length]; for (int i = 0; i < a.length; i++) f[i] = (float) a[i]; return f; }

    /**
     * Pairs a seq with the index of its entry in the original list, so the entry can still be
     * found after sorting by seq.
     */
    private static final class SeqIdx { final double seq; final int idx; SeqIdx(double s, int i) { seq = s; idx = i; } }
    /** For each echo column (in seq order), the index of the source entry nearest
     *  by seq (ties keep the lower). Sorts {@code src} in place. */
    private static int[] nearestBySeq(List<KlfParser.Echo> echo0, List<SeqIdx> src) {
        // Sorting lets one forward pointer serve all the columns; src must not be empty, which
        // both callers ensure by checking isEmpty first.
        src.sort((a, b) -> Double.compare(a.seq, b.seq));
        int n = echo0.size();
        int[] out = new int[n];
        int p = 0;
        for (int i = 0; i < n; i++) {
            // The pointer p never moves back, so the columns must come in ascending seq; p ends on
            // the last entry at or below s, or stays 0 when s lies below every entry.
            double s = echo0.get(i).seq;
            while (p + 1 < src.size() && src.get(p + 1).seq <= s) p++;
            int bi = src.get(p).idx;
            // The strict comparison keeps the lower entry on ties. Example: entries at 10 and 20
            // give 10 for seq 14, 20 for seq 16 and 10 for seq 15.
            if (p + 1 < src.size() && Math.abs(src.get(p + 1).seq - s) < Math.abs(src.get(p).seq - s)) {
                bi = src.get(p + 1).idx;
            }
            out[i] = bi;
        }
        return out;
    }

    /** echoGps = nearest GPS point by seq; depth = nearest distance by seq,
     *  holes carried forward and leading holes filled. Fills both in place. */
    static void buildEchoLookup(List<KlfParser.Echo> echo0, List<KlfParser.GpsPt> gps,
                                       List<KlfParser.Dist> dists, int[] echoGps, double[] depth) {
        buildEchoLookup(echo0, gps, dists, echoGps, depth, null);
    }

    /** Same as {@link #buildEchoLookup(List, List, List, int[], double[])} but also
     *  copies the looked-up depth into {@code depthCopy} before the holes are
     *  filled; null skips the copy. */
    static void buildEchoLookup(List<KlfParser.Echo> echo0, List<KlfParser.GpsPt> gps,
                                       List<KlfParser.Dist> dists, int[] echoGps, double[] depth,
                                       double[] depthCopy) {
        int n = echo0.size();
        // Without GPS, echoGps keeps whatever the caller put in it (load fills it with -1).
        if (!gps.isEmpty()) {
            List<SeqIdx> gi = new ArrayList<>(gps.size());
            for (int i = 0; i < gps.size(); i++) gi.add(new SeqIdx(gps.get(i).seq, i));
            System.arraycopy(nearestBySeq(echo0, gi), 0, echoGps, 0, n);
        }
        if (!dists.isEmpty()) {
            List<SeqIdx> di = new ArrayList<>(dists.size());
            for (int i = 0; i < dists.size(); i++) di.add(new SeqIdx(dists.get(i).seq, i));
            int[] near = nearestBySeq(echo0, di);
            // Each column takes the value of its nearest distance; a NaN value becomes a hole,
            // filled below.
            for (int i = 0; i < n; i++) depth[i] = dists.get(near[i]).value;
        }
        // The copy is taken before filling, so it keeps the NaN holes.
        if (depthCopy != null) System.arraycopy(depth, 0, depthCopy, 0, n);
        double last = Double.NaN; // carry over dropout holes
        // Example: [NaN, 3, NaN, 5] becomes [NaN, 3, 3, 5] after the forward carry, and then the
        // leading hole takes the first value: [3, 3, 3, 5]. An all-NaN array stays NaN.
        for (int i = 0; i < n; i++) if (!Double.isNaN(depth[i])) last = depth[i]; else if (!Double.isNaN(last)) depth[i] = last;
        double first = Double.NaN;
        for (int i = 0; i < n; i++) if (!Double.isNaN(depth[i])) { first = depth[i]; break; }
        if (!Double.isNaN(first)) for (int i = 0; i < n && Double.isNaN(depth[i]); i++) depth[i] = first;
    }
    /**
     * Run bounds are inclusive; each query scans every run.
     */
    private static boolean inRun(double[][] mk, double seq) {
        for (double[] m : mk) if (seq >= m[0] && seq <= m[1]) return true;
        return false;
    }
    /** Rellena los NaN por vecino en ambos sentidos. */
    static void fillBothWays(double[] a) {
        // The forward pass carries the last value into the holes, then the backward pass fills the
        // leading holes from the next value. Example: [NaN, 2, NaN, 4] becomes [2, 2, 2, 4]; an
        // all-NaN array stays NaN.
        double last = Double.NaN;
        for (int i = 0; i < a.length; i++) if (!Double.isNaN(a[i])) last = a[i]; else if (!Double.isNaN(last)) a[i] = last;
        double next = Double.NaN;
        for (int i = a.length - 1; i >= 0; i--) if (!Double.isNaN(a[i])) next = a[i]; else if (!Double.isNaN(next)) a[i] = next;
    }
    /** Distancia acumulada (m) a lo largo del rastro GPS. */
    static double[] trackCum(double[] lat, double[] lon) {
        // Flat approximation: about 111320 m per degree of latitude, and for longitude the same
        // scaled by the cosine of the first point's latitude. Example: 0.001 degrees of latitude
        // adds about 111 m.
        int n = lat.length; double[] cum = new double[n];
        if (n == 0) return cum;
        double cosLat = Math.cos(lat[0] * Math.PI / 180) * 111320.0;
        for (int i = 1; i < n; i++)
            cum[i] = cum[i-1] + Math.hypot((lat[i] - lat[i-1]) * 111320.0,
                                           (lon[i] - lon[i-1]) * cosLat);
        return cum;
    }
    /** Copia de {@code depthD} con NaN en los huecos de {@code bathyD} que cubren más de
     *  {@code maxLen} m de rastro; sin tales huecos devuelve {@code depthD}. */
    static double[] limitLongGaps(double[] depthD, double[] bathyD, int[] echoGps,
                                         double[] gpsLat, double[] gpsLon, double maxLen) {
        // Holes are found in bathyD (depth before filling) but cut in a copy of depthD; the copy
        // is made only on the first hole that is too long.
        int n = bathyD.length;
        int gn = gpsLat.length;
        if (n == 0 || gn == 0) return depthD;
        double[] cum = trackCum(gpsLat, gpsLon);
        double[] out = null; int huecos = 0, huecosX = 0;
        int i = 0;
        while (i < n) {
            if (!Double.isNaN(bathyD[i])) { i++; continue; }
            int s = i; while (i < n && Double.isNaN(bathyD[i])) i++; int e = i - 1;
            // A hole is measured between the columns next to it: lo is the column before and hi
            // the column after, and at an edge of the profile the hole's own first or last column
            // is used instead.
            int lo = s > 0 ? s - 1 : s, hi = i < n ? i : e;
            // A profile with no depth at all is returned unchanged.
            if (s == 0 && e == n - 1) break; // perfil entero vacío
            // Example: a hole over columns 10..19, with column 9 on a GPS point at 100 m and
            // column 20 on one at 115 m, spans 15 m, more than 10, so columns 10..19 become NaN.
            if (span(cum, echoGps, lo, hi, gn) > maxLen) {
                if (out == null) out = depthD.clone();
                for (int q = s; q <= e; q++) out[q] = Double.NaN;
                huecos++; huecosX += e - s + 1;
            }
        }
        if (out == null) return depthD;
        DepthPipeline.info("[bathy] "+huecos+" hueco(s) sin dato > "+(int) maxLen+" m ("+huecosX+" columnas) fuera de la malla/3D");
        return out;
    }
    private static double span(double[] cum, int[] eg, int c0, int c1, int gn) {
        // Finds the first valid GPS index scanning forward from c0 and the last scanning back from
        // c1, skipping -1 and out-of-range entries; with none found the span is 0, so the hole is
        // kept.
        int a = -1, b = -1;
        for (int k = c0; k <= c1 && a < 0; k++) { int g = eg[k]; if (g >= 0 && g < gn) a = g; }
        for (int k = c1; k >= c0 && b < 0; k--) { int g = eg[k]; if (g >= 0 && g < gn) b = g; }
        return (a < 0 || b < 0) ? 0 : Math.abs(cum[b] - cum[a]);
    }

    /** True when there is enough depth data to build the 3-D surface. */
    static boolean hasBathy(List<KlfParser.Dist> dists, List<KlfParser.GpsPt> gps) {
        // Counts distinct timestamps of plausible readings (between 0.1 and 500); more than five
        // distinct pings is enough. GPS depth fields are tried only when no distance qualified.
        Set<Object> pings = new HashSet<>();
        for (KlfParser.Dist d : dists) {
            if (!(d.value > 0.1 && d.value < 500)) continue;
            pings.add(d.timestamp);
            if (pings.size() > 5) return true;
        }
        if (pings.isEmpty()) for (KlfParser.GpsPt g : gps) {
            if (!(g.depth != 0 && Math.abs(g.depth) > 0.1 && Math.abs(g.depth) < 500)) continue;
            pings.add(g.timestamp);
            if (pings.size() > 5) return true;
        }
        if (pings.size() > 5) return true;
        // Fallback for few distinct timestamps but many distances: each distance goes into the bin
        // of its GPS interval [seq of point i, seq of point i+1), the last one open-ended, and
        // each bin keeps the median of its plausible values.
        if (pings.size() <= 5 && dists.size() > 5 && gps.size() > 2) {
            // median distance between consecutive GPS points
            List<double[]> sd = new ArrayList<>();
            for (KlfParser.Dist d : dists) sd.add(new double[]{d.value, d.seq});
            // Sorted by seq so a single pointer can skip the distances that lie before each bin.
            sd.sort((a, b) -> Double.compare(a[1], b[1]));
            int ng = gps.size();
            double[] binD = new double[ng];
            Arrays.fill(binD, Double.NaN);
            int si = 0;
            for (int gi = 0; gi < ng; gi++) {
                double t0 = gps.get(gi).seq;
                double t1 = gi + 1 < ng ? gps.get(gi + 1).seq : Double.POSITIVE_INFINITY;
                while (si < sd.size() && sd.get(si)[1] < t0) si++;
                List<Double> bc = new ArrayList<>();
                for (int k = si; k < sd.size() && sd.get(k)[1] < t1; k++) {
                    double v = sd.get(k)[0];
                    if (v > 0.1 && v < 500) bc.add(v);
                }
                if (!bc.isEmpty()) {
                    double[] a = new double[bc.size()];
                    for (int k = 0; k < a.length; k++) a[k] = bc.get(k);
                    Arrays.sort(a);
                    // Upper median: for four values the third smallest.
                    binD[gi] = a[a.length / 2];
                }
            }
            // lastIdx ends as the highest GPS index with a binned depth at most two points away.
            int lastIdx = -1; // last GPS point with a depth within 2 points
            for (int i = 0; i < ng; i++) {
                for (int k = i - 2; k <= i + 2; k++) {
                    if (k >= 0 && k < ng && !Double.isNaN(binD[k])) { lastIdx = i; break; }
                }
            }
            // True when that index is 5 or more. Example: 8 points with a depth only in bin 3 give
            // lastIdx 5, so the result is true.
            return lastIdx + 1 > 5;
        }
        return false;
    }

    /** Receives each parsed column: seals its gaps, writes it to the {@link Amp}
     *  store (channel 1 to its own store) and collects bottom candidates. */
    static final class Ingest implements KlfParser.Sink {
        /**
         * Zero column pushed to channel 1 for a channel-0 column that got no pair, which keeps
         * amp1 at one column per channel-0 column.
         */
        private static final byte[] EMPTY1 = new byte[64];
        Amp amp;
        Amp amp1;
        /**
         * Bottom candidates copied from the pool by finish; null until then.
         */
        private int[] btIdx;
        private int btN;
        private double[] btVal;
        /**
         * File-order index of the next column, counted across both channels.
         */
        private int count;
        private FillPipe fill1;
        private KlfParser.Echo first;
        private byte[] firstA;
        /**
         * Number of channel-1 columns pushed; r1 and o1 hold their resolution and offset and
         * double in size as needed.
         */
        private int n1;
        private double off0;
        double[] off1;
        private boolean open0;     // a channel-0 column still waits for its channel-1 pair
        /**
         * Channel-0 column held for bottom detection until its channel-1 pair arrives, with its
         * file index and length; pendA holds a copy of its bytes, grown by doubling, because the
         * caller's array is not kept.
         */
        private KlfParser.Echo pend;
        private int pendIdx;
        private int pendL;
        private double res0;
        double[] res1;
        private Amp.Writer w1;
        private final BottomPool bp = new BottomPool();
        private int mode = -1;     // -1 undecided, 0 single stream, 1 interleaved channels 0/1
        private byte[] pendA = new byte[0];
        /**
         * Dead-kind code per file column, filled only in single-stream mode and read by noEchoRuns
         * in load; it grows to fit.
         */
        byte[] dead = new byte[4096];
        private double[] r1 = new double[1024];
        private double[] o1 = new double[1024];
        /**
         * Pipe for channel 0, or for every column in single-stream mode.
         */
        private final FillPipe fill;

        /**
         * The channel-0 writer belongs to the caller, which aborts it; the channel-1 writer is
         * created lazily and aborted here.
         */
        Ingest(Amp.Writer writer) {
            fill = new FillPipe(new Filler(writer));
        }

        /**
         * Created on the first channel-1 column, so single-stream files never open a second store.
         */
        private void push1(byte[] data, int len, double res, double off, int[] gaps) throws IOException {
            if (fill1 == null) {
                w1 = new Amp.Writer(SceneBuilder.tmpDir);
                fill1 = new FillPipe(new Filler(w1));
            }
            // Grows the resolution and offset arrays by doubling when they are full.
            if (n1 == r1.length) {
                r1 = Arrays.copyOf(r1, n1 * 2);
                o1 = Arrays.copyOf(o1, n1 * 2);
            }
            r1[n1] = res;
            o1[n1] = off;
            n1++;
            fill1.push(data, len, res, gaps);
        }

        /** A channel-0 column without channel-1 pair gets an empty channel-1 column. */
        private void close0() throws IOException {
            if (open0) {
                open0 = false;
                push1(EMPTY1, EMPTY1.length, res0, off0, null);
            }
        }

        @Override
        public void echo(KlfParser.Echo e, byte[] data, int len) throws IOException {
            // idx counts every column passed in, of both channels.
            int idx = count++;
            if (mode < 0) {
                // the first two columns decide whether the channels are interleaved
                if (idx == 0) {
                    first = e;
                    firstA = Arrays.copyOf(data, len);
                    return;
                }
                // Interleaved only when the first column is channel 0 and the second channel 1;
                // anything else is one stream, and every column is stored.
                mode = (first.channel == 0 && e.channel == 1) ? 1 : 0;
                route(first, firstA, firstA.length, 0);
                first = null;
                firstA = null;
            }
            route(e, data, len, idx);
        }

        private void route(KlfParser.Echo e, byte[] data, int len, int idx) throws IOException {
            // In single-stream mode every column goes to the main store; in interleaved mode only
            // channel 0 does.
            if (mode == 0 || e.channel == 0) {
                fill.push(data, len, e.res, e.gaps);
            }
            if (mode == 1) {
                // A new channel-0 column first pads the previous one if it got no pair, then opens
                // itself. A channel-1 column is stored only while a channel-0 column is open, so a
                // stray or repeated channel 1 is dropped and amp1 stays 1:1 with amp.
                if (e.channel == 0) {
                    close0();
                    open0 = true;
                    res0 = e.res;
                    off0 = e.off;
                } else if (e.channel == 1 && open0) {
                    open0 = false;
                    push1(data, len, e.res, e.off, e.gaps);
                }
            }
            // Single stream: the dead kind and bottom detection run on each column at once,
            // indexed by file column.
            if (mode == 0) {
                if (idx >= dead.length) {
                    dead = Arrays.copyOf(dead, Math.max(idx + 1, dead.length * 2));
                }
                dead[idx] = DepthPipeline.deadKind(data, len, e.res);
                bp.add(idx, e, data, null, len);
                return;
            }
            if (e.channel == 0) {
                // held until its channel-1 pair arrives: the bottom is searched on both averaged
                flushPend();
                if (pendA.length < len) {
                    pendA = new byte[Math.max(len, pendA.length * 2)];
                }
                System.arraycopy(data, 0, pendA, 0, len);
                pend = e;
                pendIdx = idx;
                pendL = len;
                return;
            }
            // A channel-1 column is averaged with the held channel 0 only when both report the
            // same len; otherwise channel 0 is searched alone.
            if (pend != null) {
                bp.add(pendIdx, pend, pendA, pend.len == e.len ? data : null, pendL);
                pend = null;
            }
        }

        /**
         * Sends a held channel-0 column alone, when its pair never came.
         */
        private void flushPend() {
            if (pend != null) {
                bp.add(pendIdx, pend, pendA, null, pendL);
                pend = null;
            }
        }

        /**
         * A file with a single column never reached a second echo call, so that column is routed
         * here as a single stream. The held column is flushed before the bottom pool finishes, and
         * close0 pads channel 1 before its pipe finishes.
         */
        void finish() throws IOException {
            if (mode < 0) {
                mode = 0;
                if (first != null) {
                    route(first, firstA, firstA.length, 0);
                }
                first = null;
                firstA = null;
            }
            flushPend();
            amp = fill.finish();
            if (mode == 1) {
                close0();
                if (fill1 != null) {
                    amp1 = fill1.finish();
                    res1 = Arrays.copyOf(r1, n1);
                    off1 = Arrays.copyOf(o1, n1);
                }
                r1 = null;
                o1 = null;
            }
            bp.finish();
            btIdx = bp.idx;
            btVal = bp.val;
            btN = bp.n;
        }

        /**
         * Stops the pool and the filler threads; the channel-0 writer is left to the caller.
         */
        void abort() {
            bp.abort();
            fill.abort();
            if (fill1 != null) {
                fill1.abort();
            }
            if (w1 != null) {
                w1.abort();
            }
        }

        /**
         * Reads the arrays set by finish; before finish they are null with a count of 0.
         */
        DepthPipeline.Bot bot() {
            return new DepthPipeline.Bot(btIdx, btVal, btN);
        }

        /** The bottom candidates as distances on the given columns. */
        List<KlfParser.Dist> bottom(List<KlfParser.Echo> echoes) {
            // btIdx values are file-column indices, so echoes must be the file-order list they
            // came from.
            List<KlfParser.Dist> out = new ArrayList<>(btN);
            for (int i = 0; i < btN; i++) {
                KlfParser.Echo e = echoes.get(btIdx[i]);
                KlfParser.Dist d = new KlfParser.Dist();
                d.value = btVal[i];
                d.timestamp = e.timestamp;
                d.seq = e.seq;
                d.echoIdx = btIdx[i];
                out.add(d);
            }
            return out;
        }
    }

    /** Seals the gaps of each column from its neighbours and writes it to the store. */
    static final class Filler {
        private static final int M = 63;      // ring index mask (64 slots)
        static boolean ONLY_LOST = true;      // fill only the samples inside the reported gaps
        private static final int STEPS = 15;  // neighbour columns looked at on each side
        /**
         * Next column for step2 (gap fill and write) and for step3 (length extension); step3
         * trails step2.
         */
        private int next2;
        private int next3;
        private int nseg;
        /**
         * Number of columns pushed so far.
         */
        private int total;
        /**
         * Ring holding the last 64 columns' samples, resolution and gaps, indexed by column & M;
         * 64 slots cover step2 looking 15 columns either way and step3 reaching back behind it.
         */
        private final byte[][] ring = new byte[64][];
        private final double[] rres = new double[64];
        private final int[][] rgap = new int[64][];
        /**
         * Position the writer returned for each column, used as a segment base for neighbours.
         */
        private long[] pos = new long[1024];
        /**
         * ln is the raw length of each column and len3 its length after step3 extends it.
         */
        private int[] ln = new int[1024];
        private int[] len3 = new int[1024];
        /**
         * Column c's extension segments are the entries [segStart[c], segStart[c+1]) of segBase
         * and segTo; segTo is the sample length covered once that segment is read from segBase.
         */
        private int[] segStart = new int[1025];
        private long[] segBase = new long[1024];
        private int[] segTo = new int[1024];
        /**
         * Reusable scratch for step2's next-non-zero table.
         */
        private int[] nextNZ = new int[0];
        private final Amp.Writer w;

        Filler(Amp.Writer w) {
            this.w = w;
        }

        /**
         * gaps holds [start, end) pairs; e.g. {5, 9} marks samples 5 to 8.
         */
        private static boolean lost(int[] gaps, int k) {
            for (int g = 0; g < gaps.length; g += 2) {
                if (k >= gaps[g] && k < gaps[g + 1]) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Whole array with no gaps; under ONLY_LOST such a column is stored without filling.
         */
        void push(byte[] data, int len, double res) throws IOException {
            pushAt(data, 0, len, res, null);
        }

        void pushAt(byte[] data, int from, int len, double res, int[] gaps) throws IOException {
            if (total == pos.length) {
                // Grows by half, e.g. 1024 to 1536; segStart keeps one more slot than the columns
                // for the closing index.
                int cap = total + (total >> 1);
                pos = Arrays.copyOf(pos, cap);
                ln = Arrays.copyOf(ln, cap);
                len3 = Arrays.copyOf(len3, cap);
                segStart = Arrays.copyOf(segStart, cap + 1);
            }
            int slot = total & M;
            byte[] row = ring[slot];
            // Reuses the slot's array when the length matches; the copy is needed because data is
            // a shared block buffer.
            if (row == null || row.length != len) {
                row = new byte[len];
            }
            System.arraycopy(data, from, row, 0, len);
            ring[slot] = row;
            rres[slot] = res;
            rgap[slot] = gaps;
            ln[total] = len;
            total++;
            // each step runs once STEPS columns after it are in
            while (next2 <= total - (STEPS + 1)) {
                // step2 for a column waits until the 15 columns after it are in the ring.
                step2(next2++);
            }
            // step3 waits until step2 has written the 15 columns after its column, so their
            // positions and lengths are final.
            while (next3 <= next2 - (STEPS + 1)) {
                step3(next3++);
            }
        }

        /**
         * Drains the columns left, whose look-ahead is cut short at the end; the Amp gets segment
         * tables only when some column was extended. The work arrays are released afterwards.
         */
        Amp finish() throws IOException {
            while (next2 < total) {
                step2(next2++);
            }
            while (next3 < total) {
                step3(next3++);
            }
            Amp.Store store = w.mapFinal();
            Amp amp = nseg == 0 ? new Amp(total, Arrays.copyOf(pos, total), Arrays.copyOf(len3, total), store)
                    : new Amp(total, Arrays.copyOf(pos, total), Arrays.copyOf(len3, total), store,
                    Arrays.copyOf(ln, total), Arrays.copyOf(segStart, total + 1), Arrays.copyOf(segBase, nseg),
                    Arrays.copyOf(segTo, nseg));
            pos = null;
            ln = null;
            len3 = null;
            segStart = null;
            segBase = null;
            segTo = null;
            nextNZ = null;
            for (int i = 0; i <= M; i++) {
                ring[i] = null;
            }
            return amp;
        }

        /** Fills the zero samples of column {@code col} and writes it. */
        private void step2(int col) throws IOException {
            // Runs only on columns of at least 10 samples, and under ONLY_LOST only when gaps were
            // reported. The outer loop looks for a zero sample beside a non-zero one; once found,
            // one pass from sample 1 to length-2 fills the zero samples (only inside reported gaps
            // under ONLY_LOST) and the search ends. The first and last samples are never changed.
            byte[] row = ring[col & M];
            int[] gaps = rgap[col & M];
            if (row.length >= 10 && (!ONLY_LOST || gaps != null)) {
                int k = 1;
                for (int j = 1; j < row.length - 1; j++) {
                    if (row[j] == 0 && (row[j - 1] != 0 || row[j + 1] != 0)) {
                        // nearest non-empty neighbour column
                        byte[] near = null;
                        // Nearest column with samples at distance 1 to 15, checking the earlier
                        // one first at each distance; earlier columns are already filled.
                        for (int d = 1; d <= STEPS; d++) {
                            int before = col - d;
                            if (before >= 0 && ln[before] > 0) {
                                near = ring[before & M];
                                break;
                            }
                            int after = col + d;
                            if (after < total && ln[after] > 0) {
                                near = ring[after & M];
                                break;
                            }
                        }
                        int length = row.length;
                        if (nextNZ.length < length) {
                            nextNZ = new int[Math.max(length, nextNZ.length * 2)];
                        }
                        int[] nz = nextNZ;
                        int last = length - 1;
                        int next = length;
                        // nz[q] is the index of the next non-zero sample after q, or length when
                        // there is none.
                        for (int q = last; q >= 0; q--) {
                            nz[q] = next;
                            if (row[q] != 0) {
                                next = q;
                            }
                        }
                        int prev = row[0] != 0 ? 0 : -1;
                        for (; k < last; k++) {
                            if (row[k] == 0) {
                                if (ONLY_LOST && !lost(gaps, k)) {
                                    continue;
                                }
                                byte b;
                                // A neighbour that is zero here or shorter than k leaves the
                                // sample to interpolation.
                                if (near != null && k < near.length && (b = near[k]) != 0) {
                                    row[k] = b;
                                } else {
                                    // linear between the non-zero samples around it
                                    int nx = nz[k];
                                    if (prev >= 0 && nx < length) {
                                        // Example: prev 4 holding 100 and the next non-zero at 8
                                        // holding 60 give, for k = 6, f = 0.5 and 80. Samples are
                                        // read unsigned through & 0xff.
                                        double f = (double) (k - prev) / (nx - prev);
                                        row[k] = (byte) Math.round((row[prev] & 0xff) * (1.0 - f)
                                                + (row[nx] & 0xff) * f);
                                    } else if (prev >= 0) {
                                        row[k] = row[prev];
                                    } else if (nx < length) {
                                        row[k] = row[nx];
                                    }
                                }
                                // A sample still zero does not become prev, so later interpolation
                                // uses only real data.
                                if (row[k] == 0) {
                                    continue;
                                }
                            }
                            prev = k;
                        }
                        break;
                    }
                }
            }
            // Every column is written, filled or not, and its position is kept for step3.
            pos[col] = w.add(row, 0, row.length);
        }

        /** Extends column {@code col} to the length of its neighbours with the same
         *  resolution, by segments taken from a longer neighbour. */
        private void step3(int col) {
            // The target length is the longest neighbour within 15 columns that has the same
            // resolution (within 0.0001). Earlier neighbours count with their extended len3 and
            // later ones with their raw ln, since those are not extended yet. Columns of length 0
            // or without a positive resolution keep their length.
            segStart[col] = nseg;
            int len = ln[col];
            double res = rres[col & M];
            if (len != 0 && res > 0.0) {
                int want = len;
                for (int d = 1; d <= STEPS; d++) {
                    int before = col - d;
                    if (before >= 0 && len3[before] > want && Math.abs(rres[before & M] - res) < 0.0001) {
                        want = len3[before];
                    }
                    int after = col + d;
                    if (after < total && ln[after] > want && Math.abs(rres[after & M] - res) < 0.0001) {
                        want = ln[after];
                    }
                }
                if (want > ln[col]) {
                    int src = -1;
                    boolean fromBefore = false;
                    // The source is the nearest neighbour that is long enough, earlier first at
                    // each distance; it need not share the resolution.
                    for (int d = 1; d <= STEPS; d++) {
                        int before = col - d;
                        if (before >= 0 && len3[before] >= want) {
                            src = before;
                            fromBefore = true;
                            break;
                        }
                        int after = col + d;
                        if (after < total && ln[after] >= want) {
                            src = after;
                            break;
                        }
                    }
                    int have = ln[col];
                    if (src < 0) {
                        // With no long enough neighbour, one segment with base -1 is recorded up
                        // to want.
                        addSeg(-1L, want);
                    } else if (!fromBefore) {
                        // A later neighbour is still raw, so its stored row alone covers up to
                        // want.
                        addSeg(pos[src], want);
                    } else {
                        // An earlier neighbour covers first with its own row up to its raw length
                        // and then with its own segments, each used only where it reaches past
                        // what is covered. Example: length 100, neighbour raw 120 extended to 150,
                        // want 150: a segment to 120 from its row, then one to 150 from its
                        // segment's base.
                        int srcLen = ln[src];
                        if (have < srcLen) {
                            have = Math.min(srcLen, want);
                            addSeg(pos[src], have);
                        }
                        for (int s = segStart[src], e = segStart[src + 1]; s < e && have < want; s++) {
                            int to = segTo[s];
                            if (to > have) {
                                have = Math.min(to, want);
                                addSeg(segBase[s], have);
                            }
                        }
                    }
                    len = want;
                }
            }
            // segStart[col + 1] closes this column's segment range.
            len3[col] = len;
            segStart[col + 1] = nseg;
        }

        /**
         * The segment arrays grow by doubling when full.
         */
        private void addSeg(long from, int to) {
            if (nseg == segTo.length) {
                segTo = Arrays.copyOf(segTo, nseg * 2);
                segBase = Arrays.copyOf(segBase, nseg * 2);
            }
            segBase[nseg] = from;
            segTo[nseg] = to;
            nseg++;
        }
    }

    /** Bottom detection on worker threads, in batches of columns. */
    static final class BottomPool {
        /**
         * A batch closes at BATCH bytes or ROWS columns, whichever comes first.
         */
        private static final int BATCH = 524288;
        private static final int ROWS = 512;
        private Batch cur;
        int[] idx;
        int n;
        double[] val;
        /**
         * Workers: one fewer than the cores with at most 8 counted, but at least 1; e.g. 4 cores
         * give 3.
         */
        private final int T = Math.max(1, Math.min(8, Runtime.getRuntime().availableProcessors()) - 1);
        /**
         * At most two unfinished batches per worker; submit blocks beyond that, which bounds the
         * memory held by queued batches.
         */
        private final Semaphore sem = new Semaphore(T * 2);
        private final List<Batch> batches = new ArrayList<>();
        /**
         * One Bottom detector per worker thread, reused across its batches.
         */
        private final ThreadLocal<DepthPipeline.Bottom> bt = ThreadLocal.withInitial(DepthPipeline.Bottom::new);
        /**
         * Daemon threads, so a pool left running does not keep the JVM alive.
         */
        private final ExecutorService ex = Executors.newFixedThreadPool(T, runnable -> {
            Thread thread = new Thread(runnable, "fondo");
            thread.setDaemon(true);
            return thread;
        });

        /** Queues column {@code col}; with {@code b} the two channels are averaged. */
        void add(int col, KlfParser.Echo e, byte[] a, byte[] b, int len) {
            // Columns under 30 samples or without a positive resolution are skipped and get no
            // bottom candidate.
            if (len < 30 || e.res <= 0.0) {
                return;
            }
            // A new batch starts when the current one is full by rows or by bytes; a column larger
            // than BATCH gets a batch of its own size.
            if (cur == null || cur.m == ROWS || cur.used + len > cur.data.length) {
                submit();
                cur = new Batch();
                cur.data = new byte[Math.max(BATCH, len)];
            }
            Batch c = cur;
            int at = c.used;
            if (b == null) {
                System.arraycopy(a, 0, c.data, at, len);
            } else {
                for (int k = 0; k < len; k++) {
                    // Unsigned average of the two channels, rounded down: 200 and 101 give 150.
                    c.data[at + k] = (byte) (((a[k] & 0xff) + (b[k] & 0xff)) >> 1);
                }
            }
            c.at[c.m] = at;
            c.len[c.m] = len;
            c.idx[c.m] = col;
            c.res[c.m] = e.res;
            c.off[c.m] = e.off;
            c.m++;
            c.used += len;
        }

        private void submit() {
            Batch b = cur;
            if (b == null || b.m == 0) {
                return;
            }
            cur = null;
            batches.add(b);
            // A permit is taken before submitting and released in the task's finally, also when
            // detection fails.
            sem.acquireUninterruptibly();
            b.f = ex.submit(() -> {
                try {
                    DepthPipeline.Bottom bottom = bt.get();
                    byte[] col = new byte[0];
                    for (int k = 0; k < b.m; k++) {
                        int len = b.len[k];
                        if (col.length != len) {
                            col = new byte[len];
                        }
                        System.arraycopy(b.data, b.at[k], col, 0, len);
                        b.out[k] = bottom.depth(col, len, b.res[k], b.off[k]);
                    }
                    // The inputs are released once processed; only out and idx are read later.
                    b.data = null;
                    b.at = null;
                    b.len = null;
                    b.res = null;
                    b.off = null;
                } finally {
                    sem.release();
                }
            });
        }

        /**
         * Waits for the batches in submission order; a task failure is rethrown as
         * RuntimeException around its cause, and the executor is shut down either way. Only depths
         * between 0.05 and 500 become candidates, kept in submission order.
         */
        void finish() {
            submit();
            int count = 0;
            try {
                for (Batch b : batches) {
                    b.f.get();
                    count += b.m;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            } catch (ExecutionException e) {
                throw new RuntimeException(e.getCause());
            } finally {
                ex.shutdown();
            }
            idx = new int[count];
            val = new double[count];
            n = 0;
            for (Batch b : batches) {
                for (int k = 0; k < b.m; k++) {
                    double d = b.out[k];
                    if (d > 0.05 && d < 500.0) {
                        idx[n] = b.idx[k];
                        val[n] = d;
                        n++;
                    }
                }
            }
            batches.clear();
        }

        /**
         * Interrupts running tasks and stops the pool; its results are not read afterwards.
         */
        void abort() {
            ex.shutdownNow();
        }

        private static final class Batch {
            byte[] data;
            Future<?> f;
            int m;
            int used;
            int[] at = new int[ROWS];
            int[] len = new int[ROWS];
            final int[] idx = new int[ROWS];
            double[] res = new double[ROWS];
            double[] off = new double[ROWS];
            final double[] out = new double[ROWS];
        }
    }

    /** Hands the columns to a {@link Filler} running on its own thread, in blocks. */
    static final class FillPipe {
        /**
         * A block holds at most BLOCK bytes and ROWS columns.
         */
        private static final int BLOCK = 524288;
        private static final int ROWS = 1024;
        private Amp amp;
        private Blk cur;
        /**
         * First failure seen by the worker, read by finish after the join.
         */
        private volatile Throwable err;
        /**
         * Six blocks circulate between free and full; the producer waits when none is free, so at
         * most six full-size blocks exist plus the end marker.
         */
        private final ArrayBlockingQueue<Blk> full = new ArrayBlockingQueue<>(4);
        private final ArrayBlockingQueue<Blk> free = new ArrayBlockingQueue<>(6);
        private final Filler fill;
        private final Thread th;

        FillPipe(Filler fill) {
            this.fill = fill;
            for (int i = 0; i < 6; i++) {
                free.add(new Blk());
            }
            // The worker applies blocks in order. After a failure it stops pushing but still
            // returns blocks to free, so the producer never waits forever; the end block calls
            // Filler.finish only if nothing failed.
            th = new Thread(() -> {
                try {
                    while (true) {
                        Blk blk = full.take();
                        if (blk.end) {
                            if (err == null) {
                                amp = this.fill.finish();
                            }
                            return;
                        }
                        if (err == null) {
                            int at = 0;
                            try {
                                for (int k = 0; k < blk.m; k++) {
                                    this.fill.pushAt(blk.data, at, blk.len[k], blk.res[k], blk.gaps[k]);
                                    at += blk.len[k];
                                }
                            } catch (Throwable e) {
                                err = e;
                            }
                        }
                        blk.m = 0;
                        blk.used = 0;
                        free.put(blk);
                    }
                } catch (Throwable e) {
                    // An interrupt from abort ends the thread here, recorded as the error if none
                    // came first.
                    if (err == null) {
                        err = e;
                    }
                }
            }, "franjas");
            th.setDaemon(true);
            th.start();
        }

        /**
         * Copies the column into the current block, so the caller may reuse its array at once; the
         * gaps array is kept by reference.
         */
        void push(byte[] data, int len, double res, int[] gaps) throws IOException {
            // A single column larger than a block could never fit in one.
            if (len > BLOCK) {
                throw new IllegalStateException("eco de " + len + " muestras");
            }
            // Flushes before the block would overflow; an empty block always takes the column,
            // since len is at most BLOCK.
            if (cur != null && (cur.m == ROWS || cur.used + len > BLOCK)) {
                flush();
            }
            if (cur == null) {
                cur = take();
            }
            System.arraycopy(data, 0, cur.data, cur.used, len);
            cur.len[cur.m] = len;
            cur.res[cur.m] = res;
            cur.gaps[cur.m] = gaps;
            cur.m++;
            cur.used += len;
        }

        private Blk take() throws IOException {
            try {
                return free.take();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
        }

        private void put(Blk blk) throws IOException {
            try {
                full.put(blk);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
        }

        private void flush() throws IOException {
            if (cur != null && cur.m > 0) {
                put(cur);
                cur = null;
            }
        }

        /**
         * Sends the remaining block and an end marker, waits for the worker, then rethrows its
         * error as an IOException, RuntimeException or Error where it is one, else wrapped.
         */
        Amp finish() throws IOException {
            flush();
            Blk end = new Blk();
            end.end = true;
            put(end);
            try {
                th.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
            Throwable e = err;
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            if (e instanceof Error) {
                throw (Error) e;
            }
            if (e != null) {
                throw new RuntimeException(e);
            }
            return amp;
        }

        /**
         * Interrupts the worker; once it ends, blocks still queued are not applied.
         */
        void abort() {
            th.interrupt();
        }

        /**
         * end marks the last block; m columns are packed back to back in data, with used bytes
         * filled so far.
         */
        private static final class Blk {
            boolean end;
            int m;
            int used;
            final byte[] data = new byte[BLOCK];
            final int[] len = new int[ROWS];
            final double[] res = new double[ROWS];
            final int[][] gaps = new int[ROWS][];
        }
    }
}
