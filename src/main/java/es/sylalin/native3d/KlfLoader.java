/*
 * Turns a KLF file into the per-echo and per-GPS-fix arrays of a 3D scene, reading the file in a
 * single parser pass. While the parser runs, Ingest sends amplitude rows through FillPipe to a
 * Filler on its own thread and hands each echo (or a channel 0/1 pair) to BottomPool workers that
 * estimate the seabed. The private load then corrects the GPS track and navigation delay, chooses
 * the depth source, drops runs of columns without sounder, ties every kept echo to its nearest GPS
 * fix and distance by seq, and builds the bathymetry grid. Ingest.finish must run before its
 * bottom, bot() or amp are read. The public load retries once, parsing the file part by part, when
 * the parser throws Break.
 */
package es.sylalin.native3d;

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
import java.util.concurrent.ThreadFactory;

/**
 * KLF → arrays listos para la escena 3D: parse en una pasada, corrección de
 * GPS/retraso, profundidad, filtro de columnas sin sonda y amarre de cada eco al fix
 * GPS y a la distancia de fondo más cercanos en número de serie.
 */
public final class KlfLoader {
    /**
     * Private: the class only has static members and nested types.
     */
    private KlfLoader() {}

    /**
     * When true, single-channel loads measure the depth alignment error before and after
     * navigation correction into Src.alignBefore and alignAfter.
     */
    public static boolean MEASURE;

    /** Metros de track por encima de los cuales un hueco sin dato queda fuera de la batimetría. */
    static final double MAX_FILL_M = 10.0;

    /**
     * Starting value of the split flag passed to KlfParser.parseFile; the retry in load always
     * passes false.
     */
    public static boolean SPLIT_MERGED = true;
    /** Filtro de columnas sin sonda; con {@code -Dnuntius.rawdepth=1} se desactiva. */
    static boolean NO_ECHO_FILTER = !"1".equals(System.getProperty("sylalin.rawdepth"));

    /**
     * Result of load, read by toPingsSrc and buildSky. The echo arrays (resD, offD, echoTs,
     * echoGps, depthD, depthBathyD) have one entry per kept echo, after channel-1 and no-sounder
     * columns are removed. The track arrays have one entry per fix of the corrected GPS track.
     */
    public static final class Src {
        /**
         * Count of every parsed echo, both channels included, before any column is removed.
         */
        public int rawEchoCount;
        /** Número de partes del archivo (1 si no es una unión). */
        public int parts = 1;
        /** Error de alineación de profundidad antes/después de la corrección de GPS.
         *  NaN si no se midió. */
        public double alignBefore = Double.NaN;
        /**
         * Stays NaN unless MEASURE is set and the file is single-channel, like alignBefore.
         */
        public double alignAfter = Double.NaN;
        /**
         * Per kept echo, copied from Echo.res and Echo.off in load.
         */
        public double[] resD;
        public double[] offD;
        /** Timestamp de cada eco. */
        public long[] echoTs;
        /**
         * Latitude and longitude of each corrected GPS fix, in the order that echoGps indexes.
         */
        public double[] trackLat, trackLon;
        /** Profundidad del GPS por trackpoint. */
        public double[] trackDepth;
        /** {@code true} si el trackpoint cae en un tramo sin sonda; {@code null} si no hay
         *  ninguno. */
        public boolean[] trackNoEcho;
        /** Eco → índice del punto GPS más cercano por número de serie. */
        public int[] echoGps;

        /** Profundidad por eco, rellenada. */
        public double[] depthD;
        /** Profundidad reconciliada para la vista; null si no hay. */
        public double[] depthViewD;
        /** Profundidad de la batimetría: como depthD, con NaN en los huecos largos sin dato. */
        public double[] depthBathyD;
        /**
         * Amplitude store whose columns match the kept echoes, because load applies Amp.drop with
         * the same kill mask used on the echo list.
         */
        public Amp amp;
        public float[] depth, res, off;
        public float[] depthView;

        /** true si el KLF trae dos canales. */
        public boolean dualChannel;
        /** Malla batimétrica; null si faltan distancias o GPS. */
        public Bathy.Result bathy;
        /** true si hay marco local (origen y metros por grado) de la malla. */
        public boolean hasFrame;
        /**
         * Copied from the grid's sky only when a grid was built; read them only when hasFrame is
         * true.
         */
        public double originLat, originLon;
        public double mPerDegLat, mPerDegLon;
    }

    /**
     * Null whenever load built no grid: no GPS, too little depth for hasBathy, or Bathy.build
     * returned null.
     */
    public static HQ.Sky buildSky(Src s) {
        return s.bathy != null ? s.bathy.sky : null;
    }

    /**
     * Assigns the Src arrays to the Pings.Src fields without copying them, so both objects refer
     * to the same arrays.
     */
    public static Pings.Src toPingsSrc(Src s) {
        Pings.Src p = new Pings.Src();
        p.amp = s.amp;
        p.res = s.resD;
        p.off = s.offD;
        p.trackLat = s.trackLat;
        p.trackLon = s.trackLon;
        p.echoGps = s.echoGps;
        // Prefers the bathymetry depth, which has NaN over long gaps, and falls back to the filled
        // per-echo depth when it is null.
        p.depth = s.depthBathyD != null ? s.depthBathyD : s.depthD;
        p.depthView = s.depthViewD;
        p.originLat = s.originLat; p.originLon = s.originLon;
        p.mPerDegLat = s.mPerDegLat; p.mPerDegLon = s.mPerDegLon;
        return p;
    }

    /**
     * Narrowing per element: values lose precision beyond float range and digits.
     */
    static float[] toFloat(double[] d) {
        float[] f = new float[d.length];
        for (int i = 0; i < d.length; i++) f[i] = (float) d[i];
        return f;
    }

    /**
     * Keeps the original list index next to the seq, so sorting by seq still tells which GPS fix
     * or distance matched.
     */
    private static final class SeqIdx {
        final double seq; final int idx;
        SeqIdx(double s, int i) { seq = s; idx = i; }
    }

    /** Eco → índice del elemento más cercano por seq (los targets se ordenan in situ). */
    private static int[] nearestBySeq(List<KlfParser.Echo> echos, List<SeqIdx> targets) {
        // The forward-only pointer below needs echo seqs in nondecreasing order and at least one
        // target, since targets.get(j) runs for every echo.
        targets.sort((a, b) -> Double.compare(a.seq, b.seq));
        int[] out = new int[echos.size()];
        // j never moves back. Each echo costs amortised constant time after the sort.
        int j = 0;
        for (int i = 0; i < out.length; i++) {
            double s = echos.get(i).seq;
            while (j + 1 < targets.size() && targets.get(j + 1).seq <= s) j++;
            // targets[j] is now the last target with seq <= s, or the first target when s lies
            // below all of them. For example, with targets at seq 0, 10 and 20, an echo at 14
            // stops at 10.
            int best = targets.get(j).idx;
            if (j + 1 < targets.size()) {
                // Picks the following target only when it is strictly closer, so ties go to the
                // earlier one. With targets 10 and 20, an echo at 14 keeps 10 (4 < 6) and an echo
                // at 16 takes 20.
                if (Math.abs(targets.get(j + 1).seq - s) < Math.abs(targets.get(j).seq - s))
                    best = targets.get(j + 1).idx;
            }
            out[i] = best;
        }
        return out;
    }

    /** Eco ↔ índice de GPS/profundidad más cercana por número de serie + relleno de
     *  profundidad. */
    static void buildEchoLookup(List<KlfParser.Echo> echos, List<KlfParser.GpsPt> gps,
                                 List<KlfParser.Dist> dists, int[] echoGps, double[] depth) {
        // Same lookup without keeping the unfilled depth.
        buildEchoLookup(echos, gps, dists, echoGps, depth, null);
    }

    /** Igual, con depthLine = copia de la profundidad antes del relleno. */
    static void buildEchoLookup(List<KlfParser.Echo> echos, List<KlfParser.GpsPt> gps,
                                 List<KlfParser.Dist> dists, int[] echoGps, double[] depth,
                                 double[] depthLine) {
        // echoGps and depth must hold at least n entries. When the GPS list or the distance list
        // is empty, the matching array is left as the caller filled it (load uses -1 and NaN).
        int n = echos.size();
        if (!gps.isEmpty()) {
            List<SeqIdx> targets = new ArrayList<>(gps.size());
            for (int i = 0; i < gps.size(); i++) targets.add(new SeqIdx(gps.get(i).seq, i));
            int[] nearest = nearestBySeq(echos, targets);
            for (int i = 0; i < n; i++) echoGps[i] = nearest[i];
        }
        if (!dists.isEmpty()) {
            List<SeqIdx> targets = new ArrayList<>(dists.size());
            for (int i = 0; i < dists.size(); i++) targets.add(new SeqIdx(dists.get(i).seq, i));
            int[] d = nearestBySeq(echos, targets);
            // Every echo takes the value of its nearest distance, so with any distances a NaN is
            // left only where that distance value is NaN itself.
            for (int i = 0; i < n; i++) depth[i] = dists.get(d[i]).value;
        }
        // Copied before filling, so depthLine keeps NaN exactly where no measured value reached
        // the echo. limitLongGaps measures gaps from this copy.
        if (depthLine != null) System.arraycopy(depth, 0, depthLine, 0, n);
        // Arrastre hacia delante y, al principio, el primer valor hacia atrás.
        double last = Double.NaN;
        // Forward fill: [NaN, 3, NaN, 5] becomes [NaN, 3, 3, 5]. The loop below then sets the
        // leading NaN to 3.
        for (int i = 0; i < n; i++) {
            if (!Double.isNaN(depth[i])) last = depth[i]; else if (!Double.isNaN(last)) depth[i] = last;
        }
        double first = Double.NaN;
        for (int i = 0; i < n; i++) if (!Double.isNaN(depth[i])) { first = depth[i]; break; }
        // Fills only the NaNs before the first value. An all-NaN array stays all NaN.
        if (!Double.isNaN(first)) for (int i = 0; i < n; i++) {
            if (!Double.isNaN(depth[i])) break;
            depth[i] = first;
        }
    }

    // ---- pipeline único (una pasada del parser) ----

    public static Src load(String path) throws IOException {
        // Borra temporales de cargas anteriores.
        Amp.deleteStale(SceneBuilder.tmpDir);
        // parts stays null on the first attempt, so the file is parsed whole.
        boolean split = SPLIT_MERGED;
        List<KlfParts.Part> parts = null;
        // Runs at most twice. A second Break becomes an IllegalStateException wrapping it.
        for (int attempt = 0; true; attempt++) {
            // Each attempt gets a new Writer and Ingest; the old pair is aborted before the loop
            // goes round again.
            Amp.Writer w = new Amp.Writer(SceneBuilder.tmpDir);
            Ingest in = new Ingest(w);
            try {
                return load(path, in, split, parts);
            } catch (KlfParser.Break b) {
                // Reintento una sola vez, por partes.
                in.abort();
                // Ingest.abort interrupts the fill thread and stops the bottom workers. The writer
                // is aborted as well.
                w.abort();
                if (attempt > 0) throw new IllegalStateException(b);
                long t = System.currentTimeMillis();
                // May return null when the file is not a union. The retry then parses the whole
                // file again, with split off.
                parts = KlfParts.find(path);
                SceneBuilder.lapPub("  partes (" + (parts == null
                    ? "no es una union" : parts.size() + " partes") + ")", t);
                split = false;
            } catch (IOException | RuntimeException | Error x) {
                in.abort();
                w.abort();
                // Any other failure aborts the same resources and is rethrown unchanged.
                throw x;
            }
        }
    }

    /**
     * Parsea cada parte de un archivo unido con el mismo Ingest. Los seq de cada parte
     * se desplazan tras los de la anterior y cada registro lleva en {@code comp} el
     * índice de su parte.
     */
    private static KlfParser.Result parseParts(String path, List<KlfParts.Part> parts,
                                                Ingest sink) throws IOException {
        // The part results are concatenated into a new Result, in part order.
        KlfParser.Result r = new KlfParser.Result();
        r.echograms = new ArrayList<>();
        r.gpsTrack = new ArrayList<>();
        r.distances = new ArrayList<>();
        double off = 0;
        for (int pi = 0; pi < parts.size(); pi++) {
            KlfParts.Part p = parts.get(pi);
            KlfParser.Result pr = KlfParser.parseRange(path, p.from, p.to, sink);
            // end becomes one past the largest seq found in this part. Distance seqs can be
            // fractional, so they are rounded up first: echoes up to seq 99 and a distance at 99.4
            // give end = max(100, 101) = 101.
            double end = 0;
            for (KlfParser.Echo e : pr.echograms) end = Math.max(end, e.seq + 1);
            for (KlfParser.GpsPt g : pr.gpsTrack) end = Math.max(end, g.seq + 1);
            for (KlfParser.Dist d : pr.distances) end = Math.max(end, Math.ceil(d.seq) + 1);
            // Shifting by the running offset puts each part's seqs after those of the previous
            // parts. comp records the part, and load uses it to correct each part on its own.
            for (KlfParser.Echo e : pr.echograms) { e.seq += off; e.comp = pi; }
            for (KlfParser.GpsPt g : pr.gpsTrack) { g.seq += off; g.comp = pi; }
            for (KlfParser.Dist d : pr.distances) { d.comp = pi; d.seq += off; }
            off += end;
            r.echograms.addAll(pr.echograms);
            r.gpsTrack.addAll(pr.gpsTrack);
            r.distances.addAll(pr.distances);
            // The union counts as dual-channel if any part is.
            if (pr.isDualChannel) r.isDualChannel = true;
        }
        return r;
    }

    /**
     * Runs the whole pipeline on one Ingest. It parses, corrects navigation, picks the depth,
     * filters columns without sounder, builds the echo lookup, and builds the grid, in that order.
     */
    private static Src load(String path, Ingest ing, boolean split,
                             List<KlfParts.Part> parts) throws IOException {
        long t0 = System.currentTimeMillis();
        boolean partsMode = parts != null;
        KlfParser.Result r = partsMode ? parseParts(path, parts, ing)
            : KlfParser.parseFile(path, ing, split);
        // Waits for the fill thread and the bottom workers. Until this returns, ing.amp and the
        // bottom arrays read by bot() and bottom() are not set.
        ing.finish();
        long t1 = SceneBuilder.lapPub("  parse", t0);

        List<KlfParser.Echo> echos = r.echograms;
        // Everything below uses the sanitized track. An empty result means audio only: no gap
        // limiting and no grid.
        List<KlfParser.GpsPt> gps = DepthPipeline.sanitizeGpsTrack(r.gpsTrack);
        List<KlfParser.Dist> dist = r.distances;
        // Sin GPS no hay batimetría.
        boolean audioOnly = gps.isEmpty();

        // Dual channel skips the alignment measurement and realignNavDelay.
        boolean isDual = r.isDualChannel;
        double alignBefore = Double.NaN, alignAfter = Double.NaN;
        if (MEASURE && !isDual) alignBefore = DepthPipeline.alignErr(dist, echos, ing.bot());
        // biBot stays null when no navigation correction ran. Later code then calls ing.bot()
        // directly.
        DepthPipeline.Bot biBot = null;
        List<KlfParser.GpsPt> fGps = gps; List<KlfParser.Dist> fDist = dist;
        // With parts, each part's echoes, fixes and distances are corrected separately, and the
        // results are concatenated.
        if (partsMode && !audioOnly && !echos.isEmpty()) {
            // Corrección de navegación por separado dentro de cada parte.
            biBot = ing.bot();
            List<KlfParser.GpsPt> sg = new ArrayList<>();
            List<KlfParser.Dist> sd = new ArrayList<>();
            int ne = echos.size();
            List<Integer> comps = new ArrayList<>();
            Set<Integer> vistos = new HashSet<>();
            // Parts appear in the order their first echo appears. Fixes and distances of a part
            // that has no echoes are never added to sg or sd, except distances with a negative
            // comp (see below).
            for (KlfParser.Echo e : echos) if (vistos.add(e.comp)) comps.add(e.comp);
            int es = 0;
            for (int comp : comps) {
                // Assumes each part's echoes are contiguous, which parseParts ensures by appending
                // parts in order.
                int ee = es;
                while (ee < ne && echos.get(ee).comp == comp) ee++;
                List<KlfParser.Echo> E = echos.subList(es, ee);
                List<KlfParser.GpsPt> G = new ArrayList<>();
                for (KlfParser.GpsPt g : gps) if (g.comp == comp) G.add(g);
                List<KlfParser.Dist> D = new ArrayList<>();
                for (KlfParser.Dist d : dist) if (d.comp == comp) D.add(d);
                // Rebases the bottom indices so they address positions in the echo sublist E.
                DepthPipeline.Bot B = subBot(biBot, es, ee);
                // Saltos atrás del reloj GPS (sin contar el paso de medianoche).
                int bdrift = 0;
                // Counts backward jumps of the NMEA clock by more than 2 s, stopping at three.
                // Drops of 85800 s or more are taken as midnight rollover: 43200 to 43195 counts,
                // while 86399 to 2 (dt = -86397) does not.
                for (int i = 1; i < G.size() && bdrift < 3; i++) {
                    double dt = G.get(i).nmeaSec - G.get(i - 1).nmeaSec;
                    if (dt < -2 && dt > -86400 + 600) bdrift++;
                }
                // Three or more jumps untangle the GPS streams. Otherwise a single-channel part
                // with distances gets its navigation delay realigned, and any other part keeps its
                // data as it is.
                if (!G.isEmpty() && bdrift >= 3) {
                    DepthPipeline.NavResult nv = DepthPipeline.untangleGpsStreams(G, D, E, B);
                    G = nv.gpsTrack; D = nv.distances;
                } else if (!G.isEmpty() && !isDual && !D.isEmpty()) {
                    DepthPipeline.NavResult nv = DepthPipeline.realignNavDelay(G, D, E, B);
                    G = nv.gpsTrack; D = nv.distances;
                }
                sg.addAll(G); sd.addAll(D);
                es = ee;
            }
            // Distances with a negative comp do not belong to any part loop above and are appended
            // unchanged.
            for (KlfParser.Dist d : dist) if (d.comp < 0) sd.add(d);
            fGps = sg; fDist = sd;
        } else if (!audioOnly && !echos.isEmpty()) {
            // Saltos atrás del reloj GPS (sin contar el paso de medianoche).
            int drift = 0;
            // Same backward-jump count as in the part branch, applied to the whole track.
            for (int i = 1; i < gps.size() && drift < 3; i++) {
                double dt = gps.get(i).nmeaSec - gps.get(i - 1).nmeaSec;
                if (dt < -2 && dt > -86400 + 600) drift++;
            }
            if (drift >= 3) {
                biBot = ing.bot();
                DepthPipeline.NavResult nv = DepthPipeline.untangleGpsStreams(gps, dist, echos, biBot);
                fGps = nv.gpsTrack; fDist = nv.distances;
            } else if (!isDual && !dist.isEmpty()) {
                biBot = ing.bot();
                DepthPipeline.NavResult nv = DepthPipeline.realignNavDelay(gps, dist, echos, biBot);
                fGps = nv.gpsTrack; fDist = nv.distances;
            }
        }
        // Measured on the corrected distances against the same ecogram bottom as alignBefore.
        if (MEASURE && !isDual) alignAfter = DepthPipeline.alignErr(fDist, echos, ing.bot());
        long t2 = SceneBuilder.lapPub("  gps/retraso", t1);

        // ---- Profundidad ----
        double[] depthView;
        boolean reconciledEcho; // true si fDist es la salida reconciliada, una entrada por eco
        // Four cases: dual with distances, reconciled against channel 0; no distances or dual
        // without distances, ecogram bottom only; single channel with distances, reconciled; no
        // echoes at all.
        if (!echos.isEmpty() && isDual && !fDist.isEmpty()) {
            // Dos canales: se reconcilia la sonda con el fondo del ecograma del canal 0.
            List<KlfParser.Echo> twoRaw = new ArrayList<>();
            int ne = echos.size();
            // e0Of maps a global echo index to its position among the channel-0 echoes, or -1 for
            // a channel-1 echo.
            int[] e0Of = new int[ne];
            Arrays.fill(e0Of, -1);
            for (int i = 0; i < echos.size(); i++) {
                if (echos.get(i).channel == 0) { e0Of[i] = twoRaw.size(); twoRaw.add(echos.get(i)); }
            }
            DepthPipeline.Bot b2src = DepthPipeline.filterDepthConsistency(
                biBot != null ? biBot : ing.bot());
            int[] b2i = new int[b2src.n]; double[] b2v = new double[b2src.n]; int b2n = 0;
            // Keeps bottom entries that fall on channel-0 echoes and re-indexes them into twoRaw.
            // In dual mode Ingest indexes the bottom by the global index of the channel-0 echo.
            for (int k = 0; k < b2src.n; k++) {
                int ge = b2src.idx[k];
                if (ge >= 0 && ge < ne && e0Of[ge] >= 0) { b2i[b2n] = e0Of[ge]; b2v[b2n] = b2src.val[k]; b2n++; }
            }
            DepthPipeline.Reconciled rec = DepthPipeline.reconcileDepth(twoRaw,
                DepthPipeline.filterDepthConsistency(fDist),
                new DepthPipeline.Bot(b2i, b2v, b2n));
            // If the sounder agrees with the ecogram, the reconciled list replaces the distances
            // and also gives the view depth. Otherwise only the ecogram bottom is used, with no
            // view depth.
            if (rec.sonarOk) {
                fDist = rec.out;
                depthView = new double[rec.out.size()];
                for (int i = 0; i < depthView.length; i++) depthView[i] = rec.out.get(i).value;
                // Leaves no NaN in the view unless no column had a value.
                fillBothWays(depthView);
                DepthPipeline.info("[bathy] Mirror: sonda + ecograma (canal 0): sonda "
                    + rec.fromSonar + ", ecograma " + rec.fromEcho + " columnas");
            } else {
                // La sonda discrepa del ecograma: solo el fondo del ecograma.
                fDist = DepthPipeline.filterDepthConsistency(ing.bottom(echos));
                DepthPipeline.info("[bathy] Mirror: la sonda no cuadra con el ecograma -> solo el fondo del ecograma");
                depthView = null;
            }
            // Stays false for dual files. The index-based column filtering further down only runs
            // for single-channel files anyway.
            reconciledEcho = false;
        } else if (!echos.isEmpty() && (fDist.isEmpty() || isDual)) {
            // Sin distancias (o dual sin sonda): el fondo sale del ecograma.
            fDist = DepthPipeline.filterDepthConsistency(ing.bottom(echos));
            // The ecogram bottom stands in for missing distances, so there is nothing to reconcile
            // and no view depth.
            reconciledEcho = false;
            depthView = null;
        } else if (!echos.isEmpty()) {
            // The reconciled list replaces the distances only when the sounder is accepted and at
            // least one column took the ecogram bottom.
            fDist = DepthPipeline.filterDepthConsistency(fDist);
            DepthPipeline.Reconciled rec = DepthPipeline.reconcileDepth(echos, fDist,
                DepthPipeline.filterDepthConsistency(biBot != null ? biBot : ing.bot()));
            if (rec.sonarOk && rec.fromEcho > 0) {
                fDist = rec.out;
                DepthPipeline.info("[bathy] profundidad reconciliada para la batimetría: "
                    + rec.fromEcho + " columnas toman el fondo del ecograma");
                reconciledEcho = true;
            } else {
                reconciledEcho = false;
            }
            // The view depth comes from the reconciled output whether or not it replaced the
            // distances.
            depthView = new double[rec.out.size()];
            for (int i = 0; i < depthView.length; i++) depthView[i] = rec.out.get(i).value;
            fillBothWays(depthView);
        } else {
            // With no echoes there is no depth to build.
            reconciledEcho = false;
            depthView = null;
        }

        // Con canales alternos 0/1 solo cuentan las columnas del canal 0.
        List<KlfParser.Echo> deptE = echos;
        // Uses the same test as Ingest for dual mode (first echo on channel 0, second on channel
        // 1). Ingest then pushed only channel-0 rows to the Filler, so only those columns count
        // here.
        if (echos.size() > 1 && echos.get(0).channel == 0 && echos.get(1).channel == 1) {
            deptE = new ArrayList<>();
            for (KlfParser.Echo e : echos) if (e.channel == 0) deptE.add(e);
        }

        SceneBuilder.lapPub("  profundidad", t2);

        // ---- Filtrado de tramos sin sonda ----
        Amp amp = ing.amp;
        // Amplitude columns and depth echoes must match one to one. Every index below relies on
        // this.
        if (amp.n != deptE.size())
            throw new IllegalStateException("columnas: " + amp.n + " != " + deptE.size());

        int rawTotal = echos.size();
        boolean anyNoEcho = false;
        List<KlfParser.Dist> keptDist;
        // Filtering only runs for single-channel files without alternating channels, and is turned
        // off when NO_ECHO_FILTER is false.
        if (!isDual && deptE == echos && NO_ECHO_FILTER) {
            int n = echos.size();
            // Works from the dead-ping flags that Ingest set per global echo index, limited to the
            // first n entries.
            DepthPipeline.NoEcho ne = DepthPipeline.noEchoRuns(ing.dead, n);
            if (ne.removed > 0) {
                byte[] kill = ne.kill;
                // Tramos en seq, el mismo eje que los trackpoints GPS.
                double[][] span = new double[ne.runs.size()][];
                // Each run is {first column, length}, so run {10, 3} becomes the seq span of
                // echoes 10 to 12, inclusive.
                for (int i = 0; i < span.length; i++) {
                    int[] run = ne.runs.get(i);
                    span[i] = new double[] { echos.get(run[0]).seq,
                        echos.get(run[0] + run[1] - 1).seq };
                }
                int nTrk = 0;
                // Marked fixes become trackNoEcho and are passed to Bathy.pointsFor.
                for (KlfParser.GpsPt g : fGps) if (inRun(span, g.seq)) { g.noEcho = true; nTrk++; }
                if (nTrk > 0) DepthPipeline.info("[eco] " + nTrk + " punto(s) GPS del tramo sin sonda fuera de la batimetria");
                // The capacity is only a size hint, never smaller than 16.
                List<KlfParser.Dist> kd = new ArrayList<>(
                    Math.max(16, fDist.size() - (reconciledEcho ? ne.removed : 0)));
                // A reconciled list with one entry per echo is cut by column index. Any other list
                // is cut by seq, using the spans.
                if (reconciledEcho && fDist.size() == n) {
                    for (int i = 0; i < n; i++) if (kill[i] == 0) kd.add(fDist.get(i));
                } else {
                    for (KlfParser.Dist d : fDist) if (!inRun(span, d.seq)) kd.add(d);
                }
                // The view depth is compacted only when it has one value per echo. Otherwise it is
                // left as it is.
                if (depthView != null && depthView.length == n) {
                    double[] dp = new double[n - ne.removed];
                    int j = 0; for (int i = 0; i < n; i++) if (kill[i] == 0) dp[j++] = depthView[i];
                    depthView = dp;
                }
                // Lecturas aisladas junto a los tramos quitados.
                int despiked = 0;
                // Despiking runs after the removal, because columns on either side of a removed
                // run are now neighbours.
                if (depthView != null) despiked = DepthPipeline.despike(depthView);
                // Despikes the reconciled distances only when there is still one per kept echo,
                // then writes the values back into the Dist objects.
                if (reconciledEcho && kd.size() == n - ne.removed) {
                    double[] kdDp = new double[kd.size()];
                    for (int i = 0; i < kdDp.length; i++) kdDp[i] = kd.get(i).value;
                    despiked += DepthPipeline.despike(kdDp);
                    for (int i = 0; i < kdDp.length; i++) kd.get(i).value = kdDp[i];
                }
                if (despiked > 0) DepthPipeline.info("[eco] " + despiked + " lectura(s) aislada(s) junto al tramo sin sonda corregidas");
                List<KlfParser.Echo> ka = new ArrayList<>(n - ne.removed);
                for (int i = 0; i < n; i++) if (kill[i] == 0) ka.add(echos.get(i));
                deptE = ka;
                // The same kill mask keeps the amplitude columns aligned with deptE.
                amp = amp.drop(kill);
                keptDist = kd;
            } else {
                keptDist = fDist;
            }
        } else {
            keptDist = fDist;
        }

        // ---- Amarre eco ↔ GPS/profundidad más cercana por número de serie ----
        int ne0 = deptE.size();
        // -1 and NaN mean no GPS fix and no depth. buildEchoLookup leaves them when the track or
        // the distance list is empty.
        int[] echoGps = new int[ne0]; Arrays.fill(echoGps, -1);
        // Filled copy: every echo gets the nearest value, plus the forward and backward fill.
        double[] deptP = new double[ne0]; Arrays.fill(deptP, Double.NaN);
        // Unfilled copy, used only to find gaps for limitLongGaps.
        double[] deptLC = new double[ne0]; // profundidad antes del relleno (NaN = sin medida)
        if (ne0 > 0) {
            buildEchoLookup(deptE, fGps, keptDist, echoGps, deptP, deptLC);
        }
        DepthPipeline.info("[lookup] built: echos= " + ne0 + " gps= " + fGps.size() + " dist= " + keptDist.size());

        Src s = new Src();
        // Counts the echoes before channel-1 and no-sounder columns were removed.
        s.rawEchoCount = rawTotal;
        s.parts = partsMode ? parts.size() : 1;
        s.alignBefore = alignBefore;
        s.alignAfter = alignAfter;
        s.dualChannel = isDual;
        s.amp = amp;
        int ne = ne0;
        s.resD = new double[ne]; s.offD = new double[ne]; s.echoTs = new long[ne];
        for (int i = 0; i < ne; i++) {
            KlfParser.Echo e = deptE.get(i);
            s.resD[i] = e.res; s.offD[i] = e.off; s.echoTs[i] = e.timestamp;
        }
        s.trackLat = new double[fGps.size()]; s.trackLon = new double[fGps.size()];
        for (int i = 0; i < fGps.size(); i++) { s.trackLat[i] = fGps.get(i).lat; s.trackLon[i] = fGps.get(i).lon; }
        s.trackDepth = new double[fGps.size()];
        for (int i = 0; i < fGps.size(); i++) s.trackDepth[i] = fGps.get(i).depth;
        boolean[] tne = new boolean[fGps.size()];
        // anyNoEcho is set only here, from the flags set during filtering.
        for (int i = 0; i < fGps.size(); i++) if (fGps.get(i).noEcho) { tne[i] = true; anyNoEcho = true; }
        // Null rather than an all-false array when no fix was flagged.
        s.trackNoEcho = anyNoEcho ? tne : null;
        s.echoGps = echoGps;
        s.depthD = deptP;
        s.depthViewD = depthView;
        // Los huecos largos sin medida no entran en la batimetría.
        if (!audioOnly) {
            // Returns the same array when no gap is longer than MAX_FILL_M, so depthD and
            // depthBathyD may be the same array.
            deptP = limitLongGaps(deptP, deptLC, echoGps, s.trackLat, s.trackLon, MAX_FILL_M);
        }
        // Always set here. toPingsSrc's fallback to depthD therefore applies only to a Src filled
        // by other code.
        s.depthBathyD = deptP;
        if (!audioOnly && hasBathy(keptDist, fGps)) {
            // The grid points come from the track position of each echo's fix and from the
            // bathymetry depth, with the no-echo flags passed along.
            Bathy.Result br = Bathy.build(Bathy.pointsFor(s.trackLat, s.trackLon, echoGps, s.depthBathyD, MAX_FILL_M, s.trackNoEcho), 1536, 0.5);
            s.bathy = br;
            // Build can return null. hasFrame then stays false and the origin fields stay zero.
            if (br != null) {
                HQ.Sky sky = br.sky;
                s.hasFrame = true;
                s.originLat = sky.originLat; s.originLon = sky.originLon;
                s.mPerDegLat = sky.mPerDegLat; s.mPerDegLon = sky.mPerDegLon;
            }
        }
        return s;
    }

    /** Sub-bot de las columnas [es, ee) de un Bot, con el índice rebasado a 0. */
    static DepthPipeline.Bot subBot(DepthPipeline.Bot bot, int es, int ee) {
        // Two passes, count then copy, keeping the entry order. Indices [3, 7, 12] with es = 5 and
        // ee = 12 keep only 7, rebased to 2.
        int n = 0;
        for (int k = 0; k < bot.n; k++) if (bot.idx[k] >= es && bot.idx[k] < ee) n++;
        int[] idx = new int[n]; double[] val = new double[n];
        int t = 0;
        for (int k = 0; k < bot.n; k++) {
            if (bot.idx[k] >= es && bot.idx[k] < ee) { idx[t] = bot.idx[k] - es; val[t] = bot.val[k]; t++; }
        }
        return new DepthPipeline.Bot(idx, val, t);
    }

    /** ¿Cae seq dentro de alguno de los tramos [desde, hasta]? */
    private static boolean inRun(double[][] run, double seq) {
        // Both ends are inclusive, and every span is checked in turn.
        for (double[] r : run) if (seq >= r[0] && seq <= r[1]) return true;
        return false;
    }

    /** Rellena los NaN con el último valor hacia delante y después hacia atrás. */
    static void fillBothWays(double[] d) {
        // Example: [NaN, 2, NaN, NaN, 5, NaN] becomes [NaN, 2, 2, 2, 5, 5] going forward, then [2,
        // 2, 2, 2, 5, 5] going back. An all-NaN array is left unchanged.
        double next = Double.NaN;
        double last = Double.NaN;
        for (int i = 0; i < d.length; i++) {
            if (!Double.isNaN(d[i])) last = d[i]; else if (!Double.isNaN(last)) d[i] = last;
        }
        for (int i = d.length - 1; i >= 0; i--) {
            if (!Double.isNaN(d[i])) next = d[i]; else if (!Double.isNaN(next)) d[i] = next;
        }
    }

    /**
     * Pone NaN en {@code depth} sobre los huecos sin medida de {@code measured} cuya
     * longitud sobre el track supera {@code maxGap} metros. Devuelve una copia si cambia
     * algo, si no el mismo array.
     */
    static double[] limitLongGaps(double[] depth, double[] measured, int[] echoGps, double[] trackLat,
            double[] trackLon, double maxGap) {
        // depth must have at least as many entries as measured, and echoGps indexes the track
        // arrays.
        int n = measured.length, nt = trackLat.length;
        // Without columns or without a track there is no length to measure, so depth comes back
        // unchanged.
        if (n == 0 || nt == 0) return depth;
        double[] cum = trackCum(trackLat, trackLon);
        double[] D = null; int runs = 0, pts = 0;
        // i only advances: by one over measured columns, or past the whole NaN run once the run is
        // handled.
        for (int i = 0; i < n; ) {
            if (!Double.isNaN(measured[i])) { i++; continue; }
            // j is the last column of the NaN run that starts at i.
            int j = i; while (j + 1 < n && Double.isNaN(measured[j + 1])) j++;
            // a and b are the measured columns on either side of the run, or the run's own ends at
            // the edges of the array. measured [1, NaN, NaN, 4] gives i = 1, j = 2, a = 0, b = 3.
            int a = i > 0 ? i - 1 : i, b = j + 1 < n ? j + 1 : j;
            // Todo sin medida: no hay hueco que acotar.
            if (i == 0 && j == n - 1) break;
            // The run is blanked only if the track between a and b is longer than maxGap. A length
            // of 0 (no usable fix) never blanks it.
            if (span(cum, echoGps, a, b, nt) > maxGap) {
                // The array is cloned on the first change, so the caller's array is never
                // modified.
                if (D == null) D = depth.clone();
                for (int k = i; k <= j; k++) D[k] = Double.NaN;
                runs++; pts += j - i + 1;
            }
            i = j + 1;
        }
        if (D == null) return depth;
        DepthPipeline.info("[bathy] " + runs + " hueco(s) sin dato > " + (int) maxGap
            + " m (" + pts + " columnas) fuera de la malla/3D");
        return D;
    }

    /** Metros a lo largo del track entre dos columnas. */
    private static double span(double[] cum, int[] echoGps, int a, int b, int nt) {
        // gb is the first valid fix scanning forward from a, and ga the last valid fix scanning
        // back from b. Indices outside the track count as missing.
        int ga = -1, gb = -1;
        for (int k = a; k <= b && gb < 0; k++) {
            int g = echoGps[k]; if (g >= 0 && g < nt) gb = g;
        }
        for (int k = b; k >= a && ga < 0; k--) {
            int g = echoGps[k]; if (g >= 0 && g < nt) ga = g;
        }
        // The track distance between the two fixes. It is 0 when either one is missing.
        return (gb >= 0 && ga >= 0) ? Math.abs(cum[ga] - cum[gb]) : 0;
    }

    /** Acumulado de metros a lo largo del track. */
    static double[] trackCum(double[] lat, double[] lon) {
        // Equirectangular estimate: 111320 m per degree of latitude, and for longitude the same
        // figure scaled by the cosine of the first latitude.
        int n = lat.length;
        double[] cum = new double[n];
        if (n == 0) return cum;
        double mLon = 111320 * Math.cos(lat[0] * Math.PI / 180);
        for (int i = 1; i < n; i++) {
            // A 0.001° step in latitude alone adds about 111.32 m.
            cum[i] = cum[i - 1] + Math.hypot((lat[i] - lat[i - 1]) * 111320,
                (lon[i] - lon[i - 1]) * mLon);
        }
        return cum;
    }

    /** ¿Hay suficiente profundidad válida (distancias o profundidad GPS) para la batimetría? */
    static boolean hasBathy(List<KlfParser.Dist> fdist, List<KlfParser.GpsPt> fgps) {
        // Depths are counted by distinct timestamp, so repeated readings at the same time count
        // once. More than five such timestamps are enough.
        Set<Long> tsWithDepth = new HashSet<>();
        for (KlfParser.Dist d : fdist) {
            // Accepts distances strictly between 0.1 and 500 m.
            if (d.value > 0.1 && d.value < 500) tsWithDepth.add(d.timestamp);
            if (tsWithDepth.size() > 5) return true;
        }
        // GPS depths are checked only when no distance qualified, using the same range on the
        // absolute value.
        if (tsWithDepth.isEmpty()) {
            for (KlfParser.GpsPt g : fgps) {
                if (g.depth != 0.0 && Math.abs(g.depth) > 0.1 && Math.abs(g.depth) < 500) tsWithDepth.add(g.timestamp);
                if (tsWithDepth.size() > 5) return true;
            }
        }
        if (tsWithDepth.size() > 5) return true;

        // Mediana de las distancias válidas entre cada punto GPS y el siguiente (por seq).
        if (tsWithDepth.size() <= 5 && fdist.size() > 5 && fgps.size() > 2) {
            // Fallback when few distinct timestamps qualify but there are more than five distances
            // and more than two fixes: valid distances are grouped per GPS interval by seq.
            List<double[]> candidates = new ArrayList<>(); // {value, seq}
            for (KlfParser.Dist d : fdist) candidates.add(new double[] {d.value, d.seq});
            // Sorting by seq lets pi move only forward from one fix to the next.
            candidates.sort((x, y) -> Double.compare(x[1], y[1]));
            int n = fgps.size(), pi = 0;
            double[] gmed = new double[n]; Arrays.fill(gmed, Double.NaN);
            // Each fix i takes the distances with seq in [its seq, next fix seq), or everything
            // after its seq for the last fix.
            for (int i = 0; i < n; i++) {
                double s0 = fgps.get(i).seq;
                double s1 = (i + 1 < n) ? fgps.get(i + 1).seq : Double.POSITIVE_INFINITY;
                while (pi < candidates.size() && candidates.get(pi)[1] < s0) pi++;
                List<Double> vals = new ArrayList<>();
                int q = pi;
                while (q < candidates.size() && candidates.get(q)[1] < s1) {
                    double v = candidates.get(q)[0];
                    if (v > 0.1 && v < 500) vals.add(v);
                    q++;
                }
                if (!vals.isEmpty()) {
                    double[] vv = new double[vals.size()];
                    for (int t = 0; t < vv.length; t++) vv[t] = vals.get(t);
                    // Upper median: [2, 4, 6, 8] gives 6.
                    Arrays.sort(vv); gmed[i] = vv[vv.length / 2];
                }
            }
            // maxValid is the last fix with a valid median no more than two positions away. One
            // median at index 3 out of 10 fixes already makes fixes 1 to 5 count, so maxValid = 5
            // and the result is true.
            int maxValid = -1;
            for (int i = 0; i < n; i++) {
                for (int k = i - 2; k <= i + 2; k++) {
                    if (k >= 0 && k < n && !Double.isNaN(gmed[k])) { maxValid = i; break; }
                }
            }
            if (maxValid + 1 > 5) return true;
        }
        return false;
    }

    /**
     * Rellena los ceros interiores de cada eco (con la fila vecina o interpolando) y lo
     * escribe; alarga las filas cortas con segmentos de filas vecinas de igual resolución.
     * Trabaja 16 ecos por detrás sobre un anillo de 64.
     */
    static final class Filler {
        /**
         * M masks indices into a 64-slot ring. STEPS = 15 is both the neighbour window and how
         * many rows each stage lags behind the one before.
         */
        private static final int M = 63, STEPS = M / 4;
        /**
         * Destination of every filled row. Its positions go into pos.
         */
        private final Amp.Writer w;
        /**
         * Holds the latest 64 rows. Stage 3 of row i runs when about 32 rows have followed it, so
         * its neighbours in the window are still in the ring.
         */
        private final byte[][] ring = new byte[M + 1][];
        /**
         * Resolution of each ring row, used to pick extension donors with the same resolution.
         */
        private final double[] rres = new double[M + 1];
        /**
         * total counts pushed rows. next2 and next3 are the next rows for the fill stage and for
         * the extension stage.
         */
        private int total, next2, next3;
        /**
         * Writer position of each row, by absolute row index.
         */
        private long[] pos = new long[1024];
        /**
         * lengths holds each row's pushed length. len3 holds its length after extension, set by
         * step3.
         */
        private int[] lengths = new int[1024], len3 = new int[1024];
        /**
         * Row i's segments are entries segStart[i] up to segStart[i + 1], hence one more slot than
         * rows.
         */
        private int[] segStart = new int[1025];
        /**
         * Per segment: a writer position, or -1 when no donor was found.
         */
        private long[] segBase = new long[1024];
        /**
         * segTo holds the column each segment reaches. nextNZ is scratch space reused by step2.
         */
        private int[] segTo = new int[1024], nextNZ = new int[0];
        private int nseg;
        /**
         * The writer must be open until finish calls mapFinal.
         */
        Filler(Amp.Writer w) { this.w = w; }
        void push(byte[] d, int len, double res) throws IOException { pushAt(d, 0, len, res); }
        /**
         * The row is copied into the ring, so the caller may reuse d right away.
         */
        void pushAt(byte[] d, int dOff, int len, double res) throws IOException {
            // Per-row arrays grow by half when full. The segment arrays grow separately in addSeg.
            if (total == pos.length) {
                int n = total + (total >> 1);
                pos = Arrays.copyOf(pos, n); lengths = Arrays.copyOf(lengths, n);
                len3 = Arrays.copyOf(len3, n); segStart = Arrays.copyOf(segStart, n + 1);
            }
            byte[] cp = ring[total & M];
            // The slot's old buffer is reused only when its length matches.
            if (cp == null || cp.length != len) cp = new byte[len];
            System.arraycopy(d, dOff, cp, 0, len);
            ring[total & M] = cp; rres[total & M] = res;
            // After this, stage 2 handles rows that have 15 later rows, and stage 3 handles rows
            // 16 behind stage 2.
            lengths[total] = len; total++;
            while (next2 <= total - STEPS - 1) step2(next2++);
            while (next3 <= next2 - STEPS - 1) step3(next3++);
        }
        /**
         * Drains both stages for the remaining rows before the store is mapped. No push may come
         * after this.
         */
        Amp finish() throws IOException {
            while (next2 < total) step2(next2++);
            while (next3 < total) step3(next3++);
            // Rows without segments get the simpler Amp without segment tables.
            Amp.Store store = w.mapFinal();
            Amp amp = (nseg == 0)
                ? new Amp(total, Arrays.copyOf(pos, total), Arrays.copyOf(len3, total), store)
                : new Amp(total, Arrays.copyOf(pos, total), Arrays.copyOf(len3, total), store,
                    Arrays.copyOf(lengths, total), Arrays.copyOf(segStart, total + 1),
                    Arrays.copyOf(segBase, nseg), Arrays.copyOf(segTo, nseg));
            // Frees the tables and the ring. The Filler must not be used after finish.
            pos = null; lengths = null; len3 = null; segStart = null; segBase = null; segTo = null; nextNZ = null;
            for (int i = 0; i <= M; i++) ring[i] = null;
            return amp;
        }
        /**
         * Fills zero samples inside a row, then writes the row. Rows shorter than 10 samples are
         * written unchanged.
         */
        private void step2(int i) throws IOException {
            // The fill happens in the ring slot, so later neighbour lookups see the filled row.
            byte[] dd = ring[i & M];
            if (dd.length >= 10) {
                // Only the first zero with a non-zero neighbour starts filling, and the loop below
                // then fills the whole row before break.
                for (int k = 1; k < dd.length - 1; k++) {
                    // Solo si hay un cero junto a una muestra no nula.
                    if (dd[k] != 0 || (dd[k - 1] == 0 && dd[k + 1] == 0)) continue;
                    // Fila vecina más cercana con datos.
                    byte[] n2 = null;
                    // Searches alternately before and after the row, up to 15 rows away, for the
                    // nearest row of non-zero length.
                    for (int s = 1; s <= STEPS; s++) {
                        int t = i - s;
                        if (t >= 0 && lengths[t] > 0) { n2 = ring[t & M]; break; }
                        t = i + s;
                        if (t < total && lengths[t] > 0) { n2 = ring[t & M]; break; }
                    }
                    int L = dd.length;
                    // The scratch array only grows, and at least doubles when it does.
                    if (nextNZ.length < L) nextNZ = new int[Math.max(L, nextNZ.length * 2)];
                    int nz = L; // nextNZ[x] = próximo índice no nulo después de x (L = ninguno)
                    // Built from the row before any change. Filling goes left to right, so the
                    // values on the right it reads are still original.
                    for (int x = L - 1; x >= 0; x--) { nextNZ[x] = nz; if (dd[x] != 0) nz = x; }
                    int pz = -1; // último no nulo por la izquierda (-1 = ninguno)
                    if (dd[0] != 0) pz = 0;
                    // The first and last samples are never filled.
                    for (int j = 1; j < L - 1; j++) {
                        if (dd[j] == 0) {
                            byte ally;
                            // The neighbour's sample in the same column wins when it is non-zero.
                            if (n2 != null && j < n2.length && (ally = n2[j]) != 0) {
                                dd[j] = ally;
                            } else {
                                int gap = nextNZ[j];
                                // Linear interpolation between the nearest non-zero samples on
                                // each side (bytes read as unsigned). Values 100 at column 2 and
                                // 200 at column 6 give f = 0.25 at column 3, so 125.
                                if (pz >= 0 && gap < L) {
                                    double f = (double) (j - pz) / (gap - pz);
                                    dd[j] = (byte) (int) Math.round((dd[pz] & 0xFF) * (1 - f)
                                        + (dd[gap] & 0xFF) * f);
                                }
                                else if (pz >= 0) dd[j] = dd[pz];
                                else if (gap < L) dd[j] = dd[gap];
                            }
                            // A sample that is still zero does not become the new left anchor.
                            if (dd[j] == 0) continue;
                        }
                        pz = j;
                    }
                    break;
                }
            }
            // Every row is written, filled or not, and its position is recorded for donors in
            // step3.
            pos[i] = w.add(dd, 0, dd.length);
        }
        /**
         * Lengthens short rows to the longest neighbour length among rows of the same resolution
         * by recording segments taken from donor rows. The row bytes are not changed.
         */
        private void step3(int i) {
            // Rows with no extension get an empty segment range.
            segStart[i] = nseg;
            int col = lengths[i]; double rr = rres[i & M];
            // Empty rows and rows with non-positive resolution keep their length.
            if (col != 0 && rr > 0) {
                // Longitud máxima de las filas vecinas con la misma resolución.
                int capCol = col;
                // Earlier rows offer their extended length, later rows their pushed length.
                // Resolutions count as equal within 1e-4.
                for (int s = 1; s <= STEPS; s++) {
                    if (i - s >= 0 && len3[i - s] > capCol && Math.abs(rres[(i - s) & M] - rr) < 1e-4) capCol = len3[i - s];
                    if (i + s < total && lengths[i + s] > capCol && Math.abs(rres[(i + s) & M] - rr) < 1e-4) capCol = lengths[i + s];
                }
                if (capCol > lengths[i]) {
                    // Donante: fila anterior ya alargada o fila posterior con esa longitud.
                    int best = -1; boolean before = false;
                    // The donor is the nearest earlier row already at least capCol long, or the
                    // nearest later row pushed at least that long, searching alternately.
                    for (int s = 1; s <= STEPS; s++) {
                        if (i - s >= 0 && len3[i - s] >= capCol) { best = i - s; before = true; break; }
                        if (i + s < total && lengths[i + s] >= capCol) { best = i + s; break; }
                    }
                    int n = lengths[i];
                    // Without a donor, one segment marked -1 reaches capCol.
                    if (best < 0) addSeg(-1, capCol);
                    else if (!before) addSeg(pos[best], capCol);
                    else {
                        // From an earlier donor, its own samples are used first, then its
                        // segments, until capCol is reached. A row of 100 samples, a donor of 200
                        // with a segment to 300, and capCol 300 give segments (donor, 200) and
                        // (segment base, 300).
                        if (n < lengths[best]) {
                            n = Math.min(lengths[best], capCol); addSeg(pos[best], n);
                        }
                        // El resto sale de los segmentos del donante.
                        for (int s = segStart[best], e = segStart[best + 1]; s < e && n < capCol; s++) {
                            if (segTo[s] > n) { n = Math.min(segTo[s], capCol); addSeg(segBase[s], n); }
                        }
                    }
                    // The extended length is stored even when the donor's segments end before
                    // capCol.
                    col = capCol;
                }
            }
            // Closes this row's segment range. The next row's segments start here.
            len3[i] = col; segStart[i + 1] = nseg;
        }
        private void addSeg(long base, int to) {
            // Doubles both segment arrays together.
            if (nseg == segTo.length) { int n = nseg * 2; segTo = Arrays.copyOf(segTo, n); segBase = Arrays.copyOf(segBase, n); }
            segBase[nseg] = base; segTo[nseg++] = to;
        }
    }

    /** Recibe los ecos del parser: amplitudes al FillPipe, fondo al BottomPool y
     *  marca de ecos muertos. Con dos canales empareja canal 0 y canal 1. */
    static final class Ingest implements KlfParser.Sink {
        /**
         * Collects the bottom depth per echo, or per channel-0/1 pair.
         */
        private final BottomPool bottomPool = new BottomPool();
        /**
         * The mode is fixed by the first two echoes and never changes afterwards.
         */
        private int mode = -1; // -1 sin decidir · 0 un canal · 1 dos canales
        /**
         * The first echo waits here until the second one decides the mode.
         */
        private KlfParser.Echo first; private byte[] firstA;
        /**
         * Copy of the last channel-0 echo, waiting for its channel-1 partner. pendIdx is its
         * global echo index.
         */
        private KlfParser.Echo pend; private byte[] pendA = new byte[0]; private int pendIdx, pendL;
        /**
         * One flag per global echo index: 1 means the echo is a dead ping. Set only in
         * single-channel mode.
         */
        byte[] dead = new byte[4096];
        /**
         * Set by finish. Null before that.
         */
        Amp amp;
        private final FillPipe fill;
        /**
         * Copied from BottomPool at finish. bot() and bottom() read these.
         */
        private int btN; private int[] btIdx; private double[] btVal;
        /**
         * Global echo index, both channels included.
         */
        private int count;

        Ingest(Amp.Writer w) { this.fill = new FillPipe(new Filler(w)); }

        /**
         * Called by the parser for each echo in order. buf holds len amplitude bytes.
         */
        @Override public void echo(KlfParser.Echo e, byte[] buf, int len) throws IOException {
            int n = count++;
            if (mode < 0) {
                // El modo se decide con los dos primeros ecos.
                if (n == 0) { first = e; firstA = Arrays.copyOf(buf, len); return; }
                // Dual-channel mode requires the first echo on channel 0 and the second on channel
                // 1.
                mode = (first.channel == 0 && e.channel == 1) ? 1 : 0;
                // Routed before the current echo, so both consumers keep parser order.
                route(first, firstA, firstA.length, 0);
                first = null; firstA = null;
            }
            route(e, buf, len, n);
        }

        private void route(KlfParser.Echo e, byte[] buf, int len, int n) throws IOException {
            // Single channel sends every row to the Filler. Dual channel sends only channel-0
            // rows, which is why load counts only those columns.
            if (mode == 0 || e.channel == 0) fill.push(buf, len, e.res);
            if (mode == 0) {
                // The flag array grows to at least n + 1, usually doubling.
                if (n >= dead.length) dead = Arrays.copyOf(dead, Math.max(n + 1, dead.length * 2));
                if (DepthPipeline.deadPing(buf, len, e.res)) dead[n] = 1;
                // Bottom is computed on the echo alone.
                bottomPool.add(n, e, buf, null, len);
                return;
            }
            // Dos canales: el fondo se calcula sobre la media del canal 0 y el canal 1 siguiente.
            byte[] bd = buf;
            // A new channel-0 echo first flushes a channel-0 echo that is still unpaired, so it
            // gets its bottom alone.
            if (e.channel == 0) {
                flushPend();
                // The copy buffer only grows, and at least doubles when it does.
                if (pendA.length < len) pendA = new byte[Math.max(len, pendA.length * 2)];
                System.arraycopy(buf, 0, pendA, 0, len);
                pend = e; pendIdx = n; pendL = len;
            } else if (pend != null) {
                // The channel-1 row is averaged in only when the two echoes have the same
                // Echo.len. Otherwise channel 0 is used alone.
                byte[] merged = pend.len == e.len ? bd : null;
                // Indexed by the channel-0 echo's global index. A channel-1 echo with no pending
                // partner is ignored.
                bottomPool.add(pendIdx, pend, pendA, merged, pendL);
                pend = null;
            }
        }
        /**
         * Sends an unpaired channel-0 echo with no second buffer.
         */
        private void flushPend() { if (pend != null) { bottomPool.add(pendIdx, pend, pendA, null, pendL); pend = null; } }

        /**
         * The order matters: routing the held first echo and flushing the pending pair must come
         * before both consumers are finished.
         */
        void finish() throws IOException {
            // Un solo eco: modo de un canal.
            if (mode < 0) { mode = 0; if (first != null) route(first, firstA, firstA.length, 0);
                // With zero or one echo, the mode falls back to single channel.
                first = null; firstA = null; }
            flushPend();
            // Waits for the fill thread and returns its amplitude store, rethrowing any error it
            // met.
            amp = fill.finish();
            bottomPool.finish();
            // From here on, bot() and bottom() have data.
            btIdx = bottomPool.idx; btVal = bottomPool.val; btN = bottomPool.n;
        }

        /**
         * Stops both background sides without waiting for them.
         */
        void abort() { bottomPool.abort(); fill.abort(); }

        /** Fondo del ecograma por columna. */
        DepthPipeline.Bot bot() { return new DepthPipeline.Bot(btIdx, btVal, btN); }

        /** Fondo del ecograma como distancias, alineadas con los ecos. */
        List<KlfParser.Dist> bottom(List<KlfParser.Echo> es) {
            // es must be the full echo list in parser order, because the bottom indices are global
            // echo indices.
            List<KlfParser.Dist> out = new ArrayList<>(btN);
            for (int k = 0; k < btN; k++) {
                KlfParser.Echo e = es.get(btIdx[k]);
                KlfParser.Dist d = new KlfParser.Dist();
                d.value = btVal[k]; d.timestamp = e.timestamp; d.seq = e.seq; d.echoIdx = btIdx[k];
                out.add(d);
            }
            return out;
        }
    }

    /** Cálculo del fondo en hilos de trabajo, por lotes de hasta 512 ecos. */
    static final class BottomPool {
        /**
         * BATCH bytes and ROWS echoes per batch. A single longer echo gets a batch of its own
         * size.
         */
        private static final int BATCH = 524288, ROWS = 512;
        /**
         * One thread less than the processor count, capped at 8 processors: 4 processors give 3
         * threads, and 1 processor still gets 1.
         */
        private final int threads = Math.max(1, Math.min(8, Runtime.getRuntime().availableProcessors()) - 1);
        /**
         * At most two batches per thread can be submitted and unfinished. submit blocks the caller
         * beyond that, which bounds memory.
         */
        private final Semaphore sem = new Semaphore(threads * 2);
        private final List<Batch> batches = new ArrayList<>();
        private Batch cur;
        /**
         * Each worker thread keeps its own bottom detector.
         */
        private final ThreadLocal<DepthPipeline.Bottom> bt = new ThreadLocal<DepthPipeline.Bottom>() {
            @Override protected DepthPipeline.Bottom initialValue() { return new DepthPipeline.Bottom(); }
        };
        /**
         * Daemon threads named "fondo", so they do not keep the JVM alive.
         */
        private final ExecutorService ex = Executors.newFixedThreadPool(threads, new ThreadFactory() {
            @Override public Thread newThread(Runnable r) { Thread t = new Thread(r, "fondo"); t.setDaemon(true); return t; }
        });
        /**
         * Set by finish: n valid bottoms with their echo index and depth, in submission order.
         */
        int n; int[] idx; double[] val;

        /**
         * i is the echo index that the result is reported under. buf2, when not null, is averaged
         * sample by sample with buf.
         */
        void add(int i, KlfParser.Echo e, byte[] buf, byte[] buf2, int len) {
            // Echoes shorter than 30 samples, or with non-positive resolution, get no bottom at
            // all.
            if (len < 30 || e.res <= 0) return;
            // A new batch starts when the current one has 512 rows or not enough room for this
            // echo.
            if (cur == null || cur.m == ROWS || cur.used + len > cur.data.length) {
                submit();
                cur = new Batch();
                cur.data = new byte[Math.max(BATCH, len)];
            }
            int at = cur.used;
            // The row is copied, so the caller may reuse buf as soon as add returns.
            if (buf2 == null) System.arraycopy(buf, 0, cur.data, at, len);
            else for (int k = 0; k < len; k++) cur.data[at + k] = (byte) ((buf[k] & 0xFF) + (buf2[k] & 0xFF) >> 1);
            // Each row's position, length, echo index, resolution and offset go into parallel
            // arrays.
            cur.at[cur.m] = at; cur.len[cur.m] = len; cur.idx[cur.m] = i;
            cur.res[cur.m] = e.res; cur.off[cur.m] = e.off; cur.m++; cur.used += len;
        }
        /**
         * Hands the current batch to the pool. The batch is kept in batches, so finish can collect
         * results in order.
         */
        private void submit() {
            final Batch b = cur;
            // An empty or missing batch is not submitted.
            if (b == null || b.m == 0) return;
            cur = null;
            batches.add(b);
            sem.acquireUninterruptibly();
            b.f = ex.submit(new Runnable() {
                @Override public void run() {
                    try {
                        // The per-row copy into tmp gives the detector an array of exactly the
                        // row's length.
                        DepthPipeline.Bottom dp = bt.get();
                        byte[] tmp = new byte[0];
                        for (int k = 0; k < b.m; k++) {
                            int len = b.len[k];
                            if (tmp.length != len) tmp = new byte[len];
                            System.arraycopy(b.data, b.at[k], tmp, 0, len);
                            b.out[k] = dp.depth(tmp, len, b.res[k], b.off[k]);
                        }
                        // The inputs are released once computed. Only out and idx are read later.
                        b.data = null; b.at = null; b.len = null; b.res = null; b.off = null;
                    } finally { sem.release(); }
                }
            });
        }
        /**
         * Submits the last batch, waits for every batch in order, and keeps depths strictly
         * between 0.05 and 500.
         */
        void finish() {
            submit();
            try {
                int m = 0;
                // A worker exception comes out here, and its cause is rethrown wrapped in a
                // RuntimeException.
                for (Batch b : batches) { b.f.get(); m += b.m; }
                idx = new int[m]; val = new double[m]; n = 0;
                for (Batch b : batches) for (int j = 0; j < b.m; j++) {
                    double d = b.out[j];
                    // Rejected depths leave their echo without a bottom entry, so the arrays can
                    // be shorter than the number of echoes.
                    if (d > 0.05 && d < 500) { idx[n] = b.idx[j]; val[n++] = d; }
                }
                batches.clear();
            } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new RuntimeException(e); }
            catch (ExecutionException e) { throw new RuntimeException(e.getCause()); }
            finally { ex.shutdown(); }
        }
        /**
         * Interrupts running workers. Batches already queued are dropped.
         */
        void abort() { ex.shutdownNow(); }

        /**
         * One unit of work: packed rows and their per-row parameters, plus the result slots.
         */
        private static final class Batch {
            byte[] data; int used, m;
            int[] at = new int[ROWS], len = new int[ROWS];
            final int[] idx = new int[ROWS];
            double[] res = new double[ROWS], off = new double[ROWS];
            final double[] out = new double[ROWS];
            Future<?> f;
        }
    }

    /** Pasa los ecos al Filler en un hilo aparte, en bloques de hasta 1024 ecos / 512 KiB
     *  que se reciclan entre dos colas. */
    static final class FillPipe {
        /**
         * A block holds up to 1024 rows and 512 KiB of samples, and a single row may not exceed
         * the block.
         */
        private static final int BLOCK = 1 << 19, ROWS = 1024;
        private final Filler fill;
        /**
         * Filled blocks wait here for the fill thread. The producer blocks once 4 are waiting.
         */
        private final ArrayBlockingQueue<Blk> full = new ArrayBlockingQueue<>(4);
        /**
         * Six blocks circulate between the two queues. No block is allocated per push.
         */
        private final ArrayBlockingQueue<Blk> free = new ArrayBlockingQueue<>(6);
        private final Thread thread;
        private Blk cur;
        /**
         * Written by the fill thread before it ends and read after join, which makes the value
         * visible to the reader.
         */
        private Amp amp;
        /**
         * First failure of the fill thread, rethrown by finish.
         */
        private volatile Throwable err;

        FillPipe(Filler fill) {
            this.fill = fill;
            // The six preallocated blocks. Together with the queue bounds they limit memory to a
            // fixed number of blocks.
            for (int i = 0; i < 6; i++) free.add(new Blk());
            // The consumer pushes every row of each full block into the Filler and returns the
            // block to free.
            thread = new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        while (true) {
                            Blk b = full.take();
                            // The end marker finishes the Filler only if nothing failed, so amp
                            // stays null after an error.
                            if (b.end) { if (err == null) amp = FillPipe.this.fill.finish(); return; }
                            // After an error, blocks are still recycled without being processed,
                            // so the producer is not stuck on take.
                            if (err == null) {
                                int off = 0;
                                try {
                                    for (int k = 0; k < b.m; k++) {
                                        FillPipe.this.fill.pushAt(b.data, off, b.len[k], b.res[k]);
                                        off += b.len[k];
                                    }
                                } catch (Throwable t) { err = t; }
                            }
                            b.m = 0; b.used = 0;
                            // Returning the block lets the producer continue.
                            free.put(b);
                        }
                    } catch (Throwable t) { if (err == null) err = t; }
                }
            }, "franjas");
            // Daemon, so an unfinished pipe does not keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }

        /**
         * Copies the row into the current block, so d may be reused right after.
         */
        void push(byte[] d, int len, double res) throws IOException {
            // A row longer than a block could never fit and is rejected.
            if (len > BLOCK) throw new IllegalStateException("eco de " + len + " muestras");
            // A full block is queued first, and a fresh one is taken from free.
            if (cur != null && (cur.m == ROWS || cur.used + len > BLOCK)) flush();
            if (cur == null) cur = take();
            System.arraycopy(d, 0, cur.data, cur.used, len);
            cur.len[cur.m] = len; cur.res[cur.m] = res;
            cur.m++; cur.used += len;
        }
        /**
         * An interrupt while waiting becomes an IOException, with the interrupt flag set again.
         */
        private Blk take() throws IOException {
            try { return free.take(); } catch (InterruptedException e) {
                Thread.currentThread().interrupt(); throw new IOException(e); }
        }
        private void put(Blk b) throws IOException {
            try { full.put(b); } catch (InterruptedException e) {
                Thread.currentThread().interrupt(); throw new IOException(e); }
        }
        /**
         * Empty blocks are never queued.
         */
        private void flush() throws IOException {
            if (cur == null || cur.m <= 0) return;
            put(cur);
            cur = null;
        }
        /**
         * Queues the last block and a separate end marker, waits for the thread, then rethrows its
         * failure with its own type where possible.
         */
        Amp finish() throws IOException {
            flush();
            // A new block serves only as the marker, so all six recycled blocks stay in
            // circulation.
            Blk e = new Blk(); e.end = true;
            put(e);
            try { thread.join(); } catch (InterruptedException x) {
                Thread.currentThread().interrupt(); throw new IOException(x); }
            // The thread's error is rethrown as its own type when it is an IOException,
            // RuntimeException or Error, and wrapped otherwise.
            if (err instanceof IOException) throw (IOException) err;
            if (err instanceof RuntimeException) throw (RuntimeException) err;
            if (err instanceof Error) throw (Error) err;
            if (err != null) throw new RuntimeException(err);
            return amp;
        }
        /** Interrumpe el hilo aunque esté bloqueado en una cola. */
        void abort() { thread.interrupt(); }

        /**
         * Block passed between the two threads: packed samples with length and resolution per row.
         * end marks the last block.
         */
        private static final class Blk {
            final byte[] data = new byte[BLOCK];
            final int[] len = new int[ROWS];
            final double[] res = new double[ROWS];
            int m, used;
            boolean end;
        }
    }
}
