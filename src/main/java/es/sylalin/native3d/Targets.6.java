/*
 * Finds short, compact echo tracks in a sequence of pings and turns each one into a Fish record
 * with position, depth and shape values. detectFish cuts every ping into strong-echo segments with
 * fishSegs, computed 4096 pings at a time in parallel jobs. It then links segments of consecutive
 * pings into PChain objects when their depth bands overlap. A chain is closed and checked by
 * closeFishP at the first ping that gives it no segment, or after the last ping. closeFishP uses
 * contLine and the per-ping hot-run counts that fishSegs writes into a shared array. profOf turns
 * an OrdMap into a nine-bin normalised profile.
 */
package es.sylalin.native3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Targets {

    // ===== Highlighted targets (consistent tracks) ===============

    public static final class Fish {
        /**
         * Amplitude-weighted centroid position and mean depth of the track, and its strongest
         * segment peak divided by 255.
         */
        public double x, y, depth, amp;
        /**
         * thk is the strongest segment's thickness, rise is first depth minus last depth, sag is
         * the mean of the end depths minus the peak segment's depth, and run is the horizontal
         * distance between the first and last pings.
         */
        public double thk, rise, sag, run, dir;
        /**
         * Number of pings in the track and the indices of its first and last ping.
         */
        public int pings, first, lastI;
        public boolean school;
    }

    /** Per-ping inputs for target detection. */
    public static final class Input {
        public Amp amp;
        public double[] res, off;
        /**
         * Per-ping bottom depth; values of 0.3 or less are ignored as bottom references.
         */
        public double[] depth;
        /** Alternate depth tracks; depthView is preferred over depth where it is above 0.3. */
        public double[] depthCol, depthView;
        public boolean dualChannel;
    }

    /**
     * Detects target-like echo tracks.
     * The expensive sample segmentation is computed in block-parallel jobs, then chained with compact scalar state.
     */
    public static List<Fish> detectFish(Input in, Pings P) {
        Amp amp = in.amp; final int N = amp.n;
        // fishSegs writes the hot-run count of ping i into cnt[i], and closeFishP later reads
        // these counts over a chain's span.
        final int[] cnt = new int[N];
        final ArrayList<Fish> out = new ArrayList<>();
        List<PChain> prev = new ArrayList<>();
        List<PChain> cur;
        final List<double[]> segs = new ArrayList<>();
        final int BLK = 4096;
        // Only one block of segment arrays is held at a time, indexed by ping minus cLo.
        final double[][] cache = new double[BLK][];
        int cLo = 0, cHi = 0;
        for (int i = 0; i < N; i++) {
            // When i reaches the end of the cached block, the next block [cHi, min(N, cHi+4096))
            // is filled in parallel; each job has its own reader and histogram buffer, and row j
            // writes only cache[j - blo] and cnt[j].
            if (i >= cHi) {
                cLo = cHi; cHi = Math.min(N, cHi + BLK);
                final int blo = cLo;
                final Amp ampRef = amp; final int[] cntRef = cnt;
                Textures.par(cHi - cLo, new Textures.Rows() {
                    public void run(int r0, int r1) {
                        Amp.Reader rd = ampRef.reader();
                        int[] hist = new int[256];
                        for (int j = blo + r0; j < blo + r1; j++)
                            cache[j - blo] = Targets.fishSegs(in, P, rd.get(j), j, hist, cntRef);
                    }
                });
            }
            segs.clear();
            // A null entry means the ping gave no segments; otherwise the flat array holds four
            // values per segment.
            double[] fs = cache[i - cLo];
            if (fs != null) for (int t = 0; t < fs.length; t += 4)
                segs.add(new double[]{fs[t], fs[t+1], fs[t+2], fs[t+3]});
            cur = new ArrayList<>();
            for (double[] s : segs) {
                PChain match = null;
                // A segment joins the first still-unused chain whose band, widened by 0.10 on each
                // side, overlaps it; e.g. a chain at 2.00–2.20 accepts a segment at 2.28–2.40.
                // Each chain takes at most one segment per ping.
                for (PChain t : prev) if (!t.used && s[0] <= t.d1 + 0.10 && s[1] >= t.d0 - 0.10) { match = t; break; }
                double w = s[2], d = (s[0] + s[1]) / 2;
                if (match != null) {
                    match.used = true; match.n++; match.last = i; match.dLast = d;
                    // Thickness and depth of the strongest segment are replaced only when the peak
                    // is strictly higher.
                    if (s[2] > match.pk) { match.pk = (int) s[2]; match.thk = s[1] - s[0]; match.dPk = d; }
                    match.d0 = Math.min(match.d0, s[0]); match.d1 = Math.max(match.d1, s[1]);
                    // The segment peak is the weight, so the centroid computed in closeFishP leans
                    // toward strong pings.
                    match.sx += P.X[i] * w; match.sy += P.Y[i] * w; match.sd += d * w; match.w += w;
                    match.amp = Math.max(match.amp, s[2]/255); cur.add(match);
                } else {
                    PChain t2 = new PChain(); t2.d0 = s[0]; t2.d1 = s[1];
                    t2.sx = P.X[i]*w; t2.sy = P.Y[i]*w; t2.sd = d*w; t2.w = w; t2.amp = s[2]/255; t2.n = 1;
                    t2.first = i; t2.last = i; t2.thr = s[3]; t2.dFirst = d; t2.dLast = d; t2.pk = (int) s[2]; t2.thk = s[1] - s[0]; t2.dPk = d;
                    cur.add(t2);
                }
            }
            // Chains that got no segment on this ping end here, so every chain covers consecutive
            // pings only.
            for (PChain t : prev) if (!t.used) closeFishP(t, in, P, cnt, out);
            // Flags are cleared so the surviving chains can be matched again on the next ping.
            for (PChain t : cur) t.used = false;
            prev = cur;
        }
        for (PChain t : prev) closeFishP(t, in, P, cnt, out);
        return out;
    }

    // Strong-echo segments in the water column above the bottom: {d0, d1, peak, threshold} per segment.
    // Also stores the number of hot runs of the ping in cnt[i].
    private static double[] fishSegs(Input in, Pings P, byte[] cols, int i, int[] hist, int[] cnt) {
        double sd = (in.depthView != null && in.depthView[i] > 0.3) ? in.depthView[i] : in.depth[i];
        // Writing the test as !(sd > 0.8) also rejects a NaN depth.
        if (cols == null || !(sd > 0.8) || Float.isNaN(P.X[i])) return null;
        double r = res(in, i), o = off(in, i);
        // Sample j lies at depth j*r + o; the searched band runs from max(0.8, 20% of the bottom
        // depth) down to 0.3 above the bottom, while deep stops 0.05 above it.
        int lo = (int) Math.max(0, rnd((Math.max(0.8, sd * 0.2) - o) / r));
        int mid = (int) Math.min(cols.length - 1, rnd((sd - 0.3 - o) / r));
        int deep = (int) Math.min(cols.length - 1, rnd((sd - 0.05 - o) / r));
        if (mid <= lo + 5) return null;
        // The median of every second sample in [lo, mid] sets THR = max(median+80, 120) for
        // segments and TH2 = max(median+40, 70) for hot runs; e.g. median 60 gives 140 and 100,
        // median 20 gives 120 and 70.
        int k, stride=2; Arrays.fill(hist, 0); int tot=0; for(k=lo;k<=mid;k+=stride){hist[cols[k]&255]++;tot++;} int med=0,acc=0; for(;med<256;med++){acc+=hist[med]; if(acc>=tot/2.0) break;} if(med>=256) med=0; double THR=Math.max(med+80,120); med+=40; double TH2=Math.max(med,70);
        { int tRun=0; boolean inT=false; for(int t=lo; t<=mid; t++){ boolean hot=(cols[t]&255)>TH2; if(hot&&!inT) tRun++; inT=hot; } cnt[i]=tRun&0xffff; }
        double[] segs = null; int s = 0;
        for (int j = lo; j <= mid; j++) {
            if ((cols[j] & 255) <= THR) continue;
            int pk = cols[j] & 255, j2 = j;
            // A segment starts above THR and extends while the next sample stays above 0.8*THR,
            // tracking its peak; j then skips past it.
            while (j2 + 1 <= mid && (cols[j2 + 1] & 255) > THR * 0.8) { j2++; if ((cols[j2] & 255) > pk) pk = cols[j2] & 255; }
            double d0 = j * r + o, d1 = j2 * r + o; j = j2;
            // Counts, from just below the segment down to deep, how many samples exceed 0.8*THR; a
            // share of 25% or more means the echo continues toward the bottom and the segment is
            // dropped.
            int hotN=0,deepN=0; for(int t=j+1;t<=deep;t++){deepN++; if((cols[t]&255)>THR*0.8) hotN++;}
            if (!(d1 - d0 >= 0.020 && d1 - d0 < 0.70)) continue;
            if (deepN>0 && (double)hotN/deepN>=0.25) continue;
            // The output buffer starts at 16 values and doubles when full.
            if (segs == null) segs = new double[16];
            else if (s + 4 > segs.length) segs = Arrays.copyOf(segs, segs.length * 2);
            segs[s++] = d0; segs[s++] = d1; segs[s++] = pk; segs[s++] = THR;
        }
        return segs == null ? null : Arrays.copyOf(segs, s);
    }

    // Evaluates a finished chain and adds it as a Fish when it passes all checks.
    // Position is the amplitude-weighted horizontal centroid of the chain.
    private static void closeFishP(PChain ch, Input in, Pings P, int[] cnt, List<Fish> out) {
        Amp amp = in.amp; final Amp.Reader rd = amp.reader(); final int N = amp.n;
        // Only chains of 5 to 40 pings are kept, and chains of 5 or 6 pings also need a peak
        // amplitude of at least 0.7.
        if (ch.n > 40 || ch.n < 5) return;
        if (ch.n < 7 && ch.amp < 0.7) return;
        if (ch.d1 - ch.d0 > 0.70) return;
        double fx = ch.sx / ch.w, fy = ch.sy / ch.w;
        if (!finite(fx) || !finite(fy)) return;
        double ax = fx, ay = fy, adep = ch.sd / ch.w;
        double bedRef = Double.POSITIVE_INFINITY;
        // bedRef is the shallowest valid bottom from either depth track within 5 pings of the
        // chain.
        for (int t = Math.max(0, ch.first - 5); t <= Math.min(N - 1, ch.last + 5); t++) {
            if (in.depth[t] > 0.3) bedRef = Math.min(bedRef, in.depth[t]);
            if (in.depthView != null && in.depthView[t] > 0.3) bedRef = Math.min(bedRef, in.depthView[t]);
        }
        if (!(bedRef - ch.d1 >= 0.30)) return;
        int[] lh = new int[256]; int lt = 0;
        // Local background: median of every third sample within 0.5 of the chain depth, on every
        // second ping up to 30 pings beyond each end.
        for (int t = Math.max(0, ch.first - 30); t <= Math.min(N - 1, ch.last + 30); t += 2) {
            byte[] cl = rd.get(t); if (cl == null) continue;
            double r = res(in, t), o = off(in, t);
            int lo = (int) Math.max(0, rnd((adep - 0.5 - o) / r));
            double hi = Math.min(cl.length - 1, rnd((adep + 0.5 - o) / r));
            for (int j = lo; j <= hi; j += 3) { lh[cl[j] & 255]++; lt++; }
        }
        int med = 0, acc = 0;
        for (; med < 256 && lt > 0; med++) { acc += lh[med]; if (acc >= lt / 2.0) break; }
        if (med >= 256) med = 0;
        // E.g. a median of 40 requires a peak of at least 110, an amplitude of about 0.43.
        if (ch.amp * 255 < med + 70) return;
        // Reject chains whose line continues beyond either end.
        double slope=(ch.dLast-ch.dFirst)/Math.max(1,ch.last-ch.first);
        // Each end is probed over 40 pings along the chain's slope, starting 3 pings away.
        double contBelow=contLine(ch,in,slope,ch.last+3,ch.last+42,+1);
        if (contBelow>0.45) return;
        if (contLine(ch,in,slope,ch.first-3,ch.first-42,-1)>0.45) return;
        int tin=0, tout=0;
        {
            // Strong samples near the chain's depth must mostly lie inside the chain.
            for(int t=Math.max(0,ch.first-20); t<=Math.min(N-1,ch.last+20); t++){
                byte[] cl=rd.get(t); if(cl==null) continue;
                double r=res(in, t), o=off(in, t);
                // Samples above the chain threshold within 0.5 of its depth count as inside only
                // on the chain's own pings and within 0.03 of its band.
                int lo=(int)Math.max(0,rnd((adep-0.5-o)/r)), hi=(int)Math.min(cl.length-1,rnd((adep+0.5-o)/r));
                boolean inSeg=(t>=ch.first && t<=ch.last);
                for(int j=lo;j<=hi;j++){ if((cl[j]&255)<=ch.thr) continue;
                    double dz=j*r+o;
                    if (inSeg && dz>=ch.d0-0.03 && dz<=ch.d1+0.03) tin++; else tout++; }
            }
            if (tout>tin*1.2) return;
        }
        // Reject when too many pings of the chain show strong echo in the water column outside the chain's band.
        {
            int nm = ch.last - ch.first + 1, enc = 0;
            for (int t = ch.first; t <= ch.last; t++) { byte[] cl = rd.get(t); if (cl == null) continue;
                double r = res(in, t), o = off(in, t);
                // The water column runs from depth 0.5 to 0.2 above bedRef; samples within 0.1 of
                // the chain's band are skipped.
                int wl = (int) Math.max(0, rnd((0.5 - o)/r)), wh = (int) Math.min(cl.length - 1, rnd((bedRef - 0.2 - o)/r));
                int tn = 0, ac = 0;
                for (int d = wl; d <= wh; d++) { double dz = d*r + o; if (dz >= ch.d0 - 0.1 && dz <= ch.d1 + 0.1) continue; tn++; if ((cl[d] & 255) > ch.thr) ac++; }
                // A ping counts when more than 2% of the remaining samples exceed the chain
                // threshold.
                if (tn != 0 && (double) ac/tn > 0.02) enc++; }
            if (enc > nm * 0.40) return;
        }
        {
            int[] runs = Arrays.copyOfRange(cnt, ch.first, ch.last+1); Arrays.sort(runs);
            // Rejects the chain when the median hot-run count of its pings is above 5.
            if (runs[runs.length>>1] > 5) return;
        }
        // Flood-fill strong echo from the chain's depth; reject the chain when the fill reaches
        // the bottom or spreads far beyond the chain's own strong samples.
        {
            final Amp amp0 = in.amp;
            final int OVR=60, ac0 = Math.max(0,ch.first-OVR), ac1 = Math.min(N-1,ch.last+OVR);
            double ra=res(in, ch.first), oa=off(in, ch.first);
            // The fill grid spans 60 pings either side of the chain and depths from 1.2 above the
            // mean depth to 0.05 below bedRef, using the first ping's res and off for every ping.
            int lo=(int)Math.max(0,rnd((adep-1.2-oa)/ra)), hi=ir((bedRef+0.05-oa)/ra);
            int H=ac1-ac0+1, W=Math.max(1,hi-lo+1);
            byte[] band=new byte[H*W]; double strongT=ch.thr*0.7;
            int[] q=new int[256]; int qt=0;
            // Seeds are the chain's own pings at the mean-depth sample, when loud at 0.7 of the
            // chain threshold.
            for(int t=ch.first;t<=ch.last;t++){ int b=ir((adep-oa)/ra)-lo; if(b>=0&&b<W&&loud(amp0,t,b+lo,strongT)){ band[(t-ac0)*W+b]=1; if(qt+2>q.length) q=Arrays.copyOf(q,q.length*2); q[qt++]=t-ac0;q[qt++]=b; } }
            int rt=0; boolean hitBed=false;
            while(qt>0 && rt<4000){ int b=q[--qt],row=q[--qt]; rt++; if(b+lo>=hi-8) hitBed=true;
                for(int dir=0;dir<4;dir++){int row2=row+(dir==0?1:dir==1?-1:0),b2=b+(dir==2?1:dir==3?-1:0);
                    if(row2<0||row2>=H||b2<0||b2>=W) continue; int iB=row2*W+b2; if(band[iB]!=0) continue;
                    if(loud(amp0,row2+ac0,b2+lo,strongT)){ band[iB]=1; if(qt+2>q.length) q=Arrays.copyOf(q,q.length*2); q[qt++]=row2; q[qt++]=b2; } } }
            cling: {
                // Exception: a strong chain whose central part has mostly quiet water below it is kept.
                if (HQ.LUX && (hitBed || rt>tin*3+60) && rt<1500) {
                    // The central part leaves out 30% of the span at each end; e.g. first 100 and
                    // last 120 give pings 106 to 114.
                    int icLo=ch.first+(int)Math.floor((ch.last-ch.first)*0.3), icHi=ch.last-(int)Math.floor((ch.last-ch.first)*0.3);
                    int stC=0, inC=0;
                    for(int t=icLo;t<=icHi;t++){ int ua=ir((ch.d1+0.06-oa)/ra), ub=ir((bedRef-0.08-oa)/ra);
                        for(int b2=ua;b2<=ub;b2++){ stC++; if(loud(amp0,t,b2,strongT)) inC++; } }
                    if(stC>=8 && (double)inC/stC<0.40 && ch.pk>=155) break cling; }
                // Without the exception, reaching the bottom or spreading beyond 3*tin+60 cells
                // rejects the chain.
                if(hitBed || rt>tin*3+60) return;
            }
            // Drop thin, weak chains.
            if (ch.thk < 0.035 && ch.pk < 172) return;
        }
        Fish fs = new Fish(); fs.x = ax; fs.y = ay; fs.depth = ch.sd / ch.w; fs.amp = ch.amp; fs.pings = ch.n; fs.first = ch.first; fs.lastI = ch.last;
        fs.thk = toFixed(ch.thk, 3); fs.rise = toFixed(ch.dFirst - ch.dLast, 3); fs.sag = toFixed((ch.dFirst + ch.dLast)/2 - ch.dPk, 3);
        // run is 0 when either end ping has a NaN X.
        fs.run = toFixed(!Float.isNaN(P.X[ch.first]) && !Float.isNaN(P.X[ch.last]) ? HqMath.hypot((double) P.X[ch.last]-P.X[ch.first], (double) P.Y[ch.last]-P.Y[ch.first]) : 0, 2);
        out.add(fs);
    }

    // Fraction of pings along the line extrapolated from one end of the chain whose peak echo is strong;
    // 0 when fewer than 10 pings could be read.
    private static double contLine(PChain ch, Input in, double slope, int t, int stop, int step) {
        Amp amp = in.amp; final Amp.Reader rd = amp.reader(); final int N = amp.n;
        int hits = 0, tot = 0;
        for (; step > 0 ? t <= stop : t >= stop; t += step) {
            if (t < 0 || t >= N) break;
            byte[] cl = rd.get(t); if (cl == null) continue;
            double r = res(in, t), o = off(in, t);
            // Predicted depth extends the chain's end depth by slope per ping of distance from
            // that end.
            double ePred = (step > 0 ? ch.dLast : ch.dFirst) + (t - (step > 0 ? ch.last : ch.first)) * slope;
            int lo = (int) Math.max(0, rnd((ePred - 0.04 - o)/r)), hi = (int) Math.min(cl.length - 1, rnd((ePred + 0.04 - o)/r));
            int mx = 0;
            for (int d = lo; d <= hi; d++) if ((cl[d]&255) > mx) mx = cl[d]&255;
            // A hit needs a peak above max(0.6*thr, 0.62*amp*255); e.g. thr 120 and amp 0.8 give
            // max(72, 126.48) = 126.48.
            tot++; if (mx > Math.max(ch.thr*0.6, ch.amp*255*0.62)) hits++;
        }
        // The walk stops at the first index outside [0, N), so probes near the ends of the data
        // may return 0.
        return tot >= 10 ? (double) hits / tot : 0;
    }

    // PChain = index-based tracking chain.
    private static final class PChain {
        int first;
        int last;
        // number of pings in the chain
        int n;
        // depth band covered by the chain
        double d0;
        double d1;
        // depth at the strongest segment
        double dPk;
        // weighted sums of depth and position, with their total weight
        double sd;
        double dFirst;
        double dLast;
        double sx;
        double sy;
        double w;
        /**
         * Threshold of the ping that started the chain.
         */
        double thr;
        /**
         * Thickness of the strongest segment.
         */
        double thk;
        /**
         * Highest segment peak, 0 to 255.
         */
        int pk;
        double amp;
        /**
         * Set once the chain has taken a segment on the current ping.
         */
        boolean used;
    }

    // Nine-bin profile of the map's values over keys in [lo, hi]: per-bin maximum divided by the
    // overall maximum; null when no value in range is above 0.
    private static double[] profOf(OrdMap map, int lo, int hi) {
        int[] bins = new int[9];
        int top = 0;
        for (int k = 0; k < map.size; k++) {
            int key = map.keys[k], v = map.vals[k];
            if (key >= lo && key <= hi) {
                // Keys map to bin floor((key-lo)/(hi-lo+1)*9), capped at 8; e.g. lo 0 and hi 17
                // put key 2 in bin 1 and key 17 in bin 8.
                int b = (int) Math.min(8.0, Math.floor((double) (key - lo) / Math.max(1, hi - lo + 1) * 9.0));
                if (v > bins[b]) bins[b] = v;
                if (v > top) top = v;
            }
        }
        if (top == 0) return null;
        double[] prof = new double[9];
        // Each bin's maximum is divided by the overall maximum and passed through toFixed with 2
        // digits.
        for (int b = 0; b < 9; b++) prof[b] = toFixed((double) bins[b] / top, 2);
        return prof;
    }
}
