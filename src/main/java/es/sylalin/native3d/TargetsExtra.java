package es.sylalin.native3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Extra post-processing of detected targets, judged on the echo amplitudes. */
public final class TargetsExtra {
	static final double BIN = 0.05;
	public static boolean ENABLED = true;
	static final int FS = 2;
	private TargetsExtra() {}

	/** Drops false trees and weed, then adds clear-water fish; counts and timings go into {@code r.post} and {@code r.postMs}. */
	static void post(Targets.Input in, Pings pings, HQ.Result result,
										Targets.Result r) {
		// When disabled, r is left untouched.
		if (!ENABLED) return;
		Targets.Struct s = r.struct;
		if (s == null) return;
		/* STEP 1: drop false trees; rock-like ones may become rocks. */
		long t = System.nanoTime();
		int[] trees = pruneLayerNoiseTrees(in, pings, s, r.rocks);
		// trees[0] counts every dropped tree, rock-like ones included, trees[1] counts rocks
		// added and trees[2] the trees merged into them; this entry is trees[0] less trees[2].
		r.post.put("extraFalseTrees", trees[0] - trees[2]);
		r.post.put("extraTreesToRocks", trees[1]);
		// Integer division truncates to whole milliseconds.
		r.postMs.put("extraFalseTrees", (System.nanoTime() - t) / 1000000L);
		/* STEP 2: drop layer-noise weed. */
		t = System.nanoTime();
		r.post.put("extraFalseWeed", pruneLayerNoiseWeed(in, pings, s));
		r.postMs.put("extraFalseWeed", (System.nanoTime() - t) / 1000000L);
		/* STEP 3: recover clear-water fish. */
		t = System.nanoTime();
		r.post.put("extraClearFish", recoverClearFish(in, pings, s, r.fish));
		r.postMs.put("extraClearFish", (System.nanoTime() - t) / 1000000L);
	}

	/** STEP 1. Judges every tree; trees judged rock-like are grouped and added as rocks when no rock lies nearby. */
	/** @return {dropped trees, added rocks}. */
	static int[] pruneLayerNoiseTrees(final Targets.Input in, final Pings pings,
			final Targets.Struct s, final List<Targets.Rock> rocks) {
		final List<Targets.Tree> trees = s.trees;
		final int[] verdict = new int[trees.size()]; /* 0 keep, 1 drop, 2 drop and treat as a rock */
		// Each worker writes only its own index range and uses its own reader.
		Textures.par(trees.size(), new Textures.Rows() { public void run(int i0, int i1) {
			final Amp.Reader reader = in.amp.reader();
			for (int i = i0; i < i1; i++) verdict[i] = judgeTree(in, pings, reader, trees.get(i)); }});
		int rockAdds = 0, rockTrees = 0;
		/* Group rock-like trees whose mid indices are under 150 apart and depths under 1 m apart. */
		if (rocks != null) {
			final List<Targets.Tree> m = new ArrayList<Targets.Tree>();
			for (int i = 0; i < trees.size(); i++) if (verdict[i] == 2) m.add(trees.get(i));
			// Sorts by i0 + i1, which is twice the mid index.
			Collections.sort(m, new Comparator<Targets.Tree>() { public int compare(Targets.Tree a, Targets.Tree b) {
				return Integer.compare(a.i0 + a.i1, b.i0 + b.i1); }});
			for (int k = 0; k < m.size(); ) { int e = k + 1;
				// Each tree is compared with the previous one only, so a group can stretch beyond
				// 150 indices overall.
				while (e < m.size() && ((m.get(e).i0 + m.get(e).i1) / 2)
															 - ((m.get(e - 1).i0 + m.get(e - 1).i1) / 2) < 150 &&
							Math.abs(m.get(e).depth - m.get(e - 1).depth) < 1.0) e++;
				double px = 0, py = 0, depth = 0, nearH = 0; int a = Integer.MAX_VALUE, b = 0;
				for (int j = k; j < e; j++) { final Targets.Tree t = m.get(j);
					px += t.x; py += t.y; depth += t.depth; nearH = Math.max(nearH, t.h);
					a = Math.min(a, t.i0); b = Math.max(b, t.i1); }
				final int mi = (a + b) / 2, n = e - k;
				k = e;
				boolean exists = false; for (final Targets.Rock r : rocks) {
					// Rocks added by earlier groups are in the list too, so a later nearby group
					// adds no second rock.
					if (Math.abs(r.i - mi) < 150 && Math.abs(r.depth - depth / n) < 1.0) { exists = true; break; }}
				if (exists) continue;
				final Targets.Rock rock = new Targets.Rock();
				final int sa = Math.max(0, a), sb = Math.min(pings.n - 1, b);
				// Falls back to 0.6 when either end has no position.
				final double lengthM = (Float.isNaN(pings.X[sa]) || Float.isNaN(pings.X[sb])) ? 0.6 :
					HqMath.hypot((double) pings.X[sb] - pings.X[sa], (double) pings.Y[sb] - pings.Y[sa]);
				rock.x = px / n; rock.y = py / n; rock.depth = depth / n;
				// Height is clamped to 0.3-1.5 and width to 0.4-1.5, so a 2.0 m tree gives a 1.5 m
				// rock.
				rock.h = Math.max(0.3, Math.min(1.5, nearH));
				rock.w = Math.max(0.4, Math.min(1.5, lengthM));
				rock.str = 0.9; rock.i = mi;
				rock.dir = Float.isNaN(pings.X[sa]) || Float.isNaN(pings.X[sb]) || sb <= sa ? 0 :
					StrictMath.atan2((double) pings.Y[sb] - pings.Y[sa], (double) pings.X[sb] - pings.X[sa]);
				rocks.add(rock); rockAdds++; rockTrees += n; } }
		final boolean[] flag = new boolean[trees.size()];
		for (int i = 0; i < trees.size(); i++) flag[i] = verdict[i] != 0;
		return new int[] { keep(trees, flag), rockAdds, rockTrees };
	}

	static int judgeTree(Targets.Input in, Pings pings, Amp.Reader reader, Targets.Tree t) {
		double lo = t.depth - t.h /* top of the tree */, hi = t.depth;
		final double contrast = contrast(in, pings, reader, t.i0, t.i1, lo, t.depth),
								 texture = texture(in, pings, reader, t.i0, t.i1, lo, t.depth);
		// A NaN texture becomes 1, which fails every texture threshold below.
		final double texturePrimary = Double.isNaN(texture) ? 1 : texture;
		double[] g = hardness(in, pings, reader, t.i0, t.i1, lo, t.depth);
		double[] u = relief(pings, t.i0, t.i1, lo, 3.0);
		// The rock test runs first so rock-like trees become verdict 2 rather than a plain drop.
		// Any NaN feature fails its comparison, so NaN hardness never marks a rock.
		if (g[0] >= 1.38 && g[0] < 3.0 && g[1] >= 0.98 && texturePrimary < 0.13 && u[0] >= 0.2) return 2;
		if (u[0] >= 0.38 && (g[1] >= 0.6 || texturePrimary < 0.1)) return 1;
		if (u[2] <= -0.42) return 1;
		// A NaN contrast keeps the tree, but only after the relief tests above have had their say.
		if (Double.isNaN(contrast)) return 0;
		if (contrast < 1.35) return 1;
		if (contrast < 2.1 && texturePrimary < 0.1 || contrast < 1.6 && texturePrimary < 0.13) return 1;
		if (contrast < 4.0 && texturePrimary < 0.09 && g[1] < 0.75) return 1;
		if (contrast < 3.0 && texturePrimary < 0.22 && layer(in, pings, reader, t.i0, t.i1, lo - 0.3, hi - 0.2) >= 0.5) return 1;
		return 0;
	}

	/** STEP 2. Drops weed judged to be layer noise; returns how many were dropped. */
	static int pruneLayerNoiseWeed(final Targets.Input in, final Pings pings, final Targets.Struct s) {
		final List<Targets.Weed> list = s.weed;
		final boolean[] flag = new boolean[list.size()];
		Textures.par(list.size(), new Textures.Rows() { public void run(int i0, int i1) {
			final Amp.Reader reader = in.amp.reader();
			for (int i = i0; i < i1; i++) flag[i] = judgeWeed(in, pings, reader, list.get(i)); }});
		return keep(list, flag);
	}

	static boolean judgeWeed(Targets.Input in, Pings pings, Amp.Reader reader, Targets.Weed w) {
		double lo = w.depth - w.h /* top of the weed */, hi = w.depth;
		final double contrast = contrast(in, pings, reader, w.i - 8, w.i + 8, lo, w.depth);
		if (Double.isNaN(contrast)) return false;
		// A contrast in [0.97, 1.3) drops the weed at once. Outside that range it is dropped only
		// by the layer test, or by tall, smooth and anisotropic echo.
		if (contrast < 0.97 || contrast >= 1.3) {
			if (contrast < 2.5 && layer(in, pings, reader, w.i - 8, w.i + 8, lo - 0.3, hi - 0.2) >= 0.65) return true;
			final double texture = texture(in, pings, reader, w.i - 8, w.i + 8, lo, w.depth);
				// A NaN texture or anisotropy fails its comparison and keeps the weed.
				return w.h >= 1.3 && texture < 0.09 &&
					aniso(in, pings, reader, w.i - 20, w.i + 20, lo, w.depth) >= 0.42;
		}
		return true;
	}

	/** Removes the flagged entries in place; returns how many were removed. */
	private static <T> int keep(List<T> list, boolean[] flag) {
		final List<T> dst = new ArrayList<T>(list.size()); int drop = 0;
		for (int i = 0; i < list.size(); i++) if (flag[i]) drop++; else dst.add(list.get(i));
		// Order is kept, and the list is rewritten only when something was dropped; flag must be
		// as long as the list.
		if (drop > 0) { list.clear(); list.addAll(dst); }
		return drop;
	}

	// ---------- echo features ----------

	static double res(Targets.Input in, int i) { final double r = in.res[i]; return r == 0 || Double.isNaN(r) ? 0.01 : r; }
	static double off(Targets.Input in, int i) { final double o = in.off[i]; return o == 0 || Double.isNaN(o) ? 0 : o; }

	/** Mean sample of the BIN-deep bin starting at depth, or -1 when it lies outside the column. */
	static double binMean(byte[] col, double cell, double off, double depth) {
		// For example, with cell 0.02, off 0 and depth 1.0, i = 50 and j = 52, so samples 50 and
		// 51 are averaged.
		int i = (int) Math.floor((depth - off) / cell), j = (int) Math.floor((depth + BIN - off) / cell);
		// Guarantees at least one sample when cell exceeds BIN.
		if (j <= i) j = i + 1;
		if (i < 0 || j > col.length) return -1;
		int sum = 0; for (int k = i; k < j; k++) sum += col[k] & 0xFF;
		return (double) sum / (j - i);
	}

	/** Target contrast against surrounding pings; retried on a wider field with less bottom clearance when coverage is poor. */
	static double contrast(Targets.Input in, Pings pings, Amp.Reader reader, int li, int ri, double lo, double hi) {
		double[] f = feats(in, pings, reader, li, ri, lo, hi, 1500, 0.4, 0.2);
		// Retries with a 6000-ping field and 0.25 m clearance when the first ratio is NaN or under
		// 30% of bins are covered. If the retry is also NaN, the first result is returned.
		if (Double.isNaN(f[0]) || f[1] < 0.3) {
			double[] e = feats(in, pings, reader, li, ri, lo, hi, 6000, 0.25, 0.2);
			if (!Double.isNaN(e[0])) return e[0];
		}
		return f[0];
	}

	/** [0] summed target bin means over summed field quantiles for bins covered by both (NaN if none), [1] fraction of bins covered. */
	static double[] feats(Targets.Input in, Pings pings, Amp.Reader reader, int li, int ri, double lo, double hi, int margin, double clearance, double quantile) {
		final int n = in.amp.n;
		li = Math.max(0, li); ri = Math.min(n - 1, ri);
		if (ri < li) return new double[] { Double.NaN, 0 };
		// For example, lo 2.0 and hi 3.0 give ceil(0.88 / 0.05) = 18 bins.
		final int nb = Math.max(1, (int) Math.ceil((hi - 0.12 - lo) / BIN));
		final double[] sum = new double[nb]; final int[] cnt = new int[nb];
		// About 40 target pings are sampled whatever the span length.
		final int step = Math.max(1, (ri - li + 1) / 40);
		for (int i = li; i <= ri; i += step) {
			final double bedEcho = Float.isNaN(pings.D[i]) ? hi : pings.D[i];
			final byte[] col = reader.get(i);
			final double cell = res(in, i), off = off(in, i);
			for (int b = 0; b < nb; b++) {
				double d = lo + b * BIN;
				if (d + 0.12 > bedEcho) break;
				double m = binMean(col, cell, off, d);
				if (m >= 0) { sum[b] += m; cnt[b]++; } }
		}
		final int iL = li - 60, iR = ri + 60; /* field pings exclude the target span widened by 60 */
		final double[][] s25 = new double[nb][];
		final int[] n25 = new int[nb];
		final int s25Step = Math.max(1, (Math.min(n - 1, ri + margin) - Math.max(0, li - margin) + 1) / 300); /* about 300 field pings */
		for (int i = Math.max(0, li - margin); i <= Math.min(n - 1, ri + margin); i += s25Step) {
			if (i >= iL && i <= iR) continue;
			if (Float.isNaN(pings.D[i])) continue;
			final double bedEcho = pings.D[i];
			if (lo + clearance > bedEcho) continue;
			final byte[] col = reader.get(i);
			final double cell = res(in, i), off = off(in, i);
			for (int b = 0; b < nb; b++) {
				double d = lo + b * BIN;
				if (d + clearance > bedEcho) break;
				double m = binMean(col, cell, off, d);
				if (m >= 0) {
					// Each bin keeps at most 301 field samples; later ones are ignored.
					if (s25[b] == null) s25[b] = new double[301];
					int k = n25[b];
					if (k < s25[b].length) { n25[b] = k + 1; s25[b][k] = m; }
				}
			}
		}
		double m25 = 0, ringM = 0; int cov = 0;
		// A bin counts only if the target covered it and at least 15 field samples reached it.
		for (int b = 0; b < nb; b++) if (cnt[b] != 0 && n25[b] >= 15) { cov++;
			Arrays.sort(s25[b], 0, n25[b]);
			ringM += sum[b] / cnt[b];
			// This takes the quantile of the ascending samples; for example, 100 samples at 0.2
			// use index 20.
			m25 += s25[b][(int) (n25[b] * quantile)]; }
		final double frac = (double) cov / nb;
		return new double[] { m25 > 0 ? ringM / m25 : Double.NaN, frac };
	}

	/** Echo texture: mean coefficient of variation across the span's pings of 0.1 m bins. */
	static double texture(Targets.Input in, Pings pings, Amp.Reader reader, int li, int ri, double lo, double hi) {
		final int n = in.amp.n;
		li = Math.max(0, li); ri = Math.min(n - 1, ri);
		// For example, a 1.0 m range gives floor(0.85 / 0.1) = 8 bins.
		final int nb = Math.max(1, (int) Math.floor((hi - 0.15 - lo) / 0.1));
		if (ri - li + 1 < 3) return Double.NaN;
		final double[] sum = new double[nb], ss = new double[nb]; final int[] cnt = new int[nb];
		for (int i = li; i <= ri; i++) {
			final byte[] col = reader.get(i);
			final double cell = res(in, i), off = off(in, i);
			final double bedEcho = Float.isNaN(pings.D[i]) ? hi : pings.D[i];
			for (int b = 0; b < nb; b++) {
				double d = lo + b * 0.1;
				if (d + 0.2 > bedEcho) break;
				double a = binMean(col, cell, off, d), c = binMean(col, cell, off, d + BIN);
				if (a < 0 || c < 0) continue;
				a = (a + c) / 2; sum[b] += a; ss[b] += a * a; cnt[b]++; }
			}
		double cvSum = 0; int bins = 0;
		for (int b = 0; b < nb; b++) { if (cnt[b] < 3) continue;
			final double m = sum[b] / cnt[b];
			// The variance is clamped at 0 against rounding. Dividing by at least 1 stops
			// near-zero means from inflating the ratio.
			cvSum += Math.sqrt(Math.max(0, ss[b] / cnt[b] - m * m)) / Math.max(1, m);
			bins++; }
		return bins > 0 ? cvSum / bins : Double.NaN;
	}

	/** Thin-layer test: best fraction, over depth bins seen in >=30 pings, of pings where the bin is 1.25x brighter than 0.35-0.7 m above and 1.1x brighter than 0.3-0.5 m below. */
	static double layer(Targets.Input in, Pings pings, Amp.Reader reader, int li, int ri, double lo, double hi) {
		final int n = in.amp.n;
		// The search widens 1500 pings each side, sampling about 300 pings.
		li = Math.max(0, li - 1500); ri = Math.min(n - 1, ri + 1500);
		final int step = Math.max(1, (ri - li + 1) / 300),
							nb = Math.max(1, (int) Math.ceil((hi - lo) / BIN) + 1);
		final int[] hit = new int[nb], tot = new int[nb];
		for (int i = li; i <= ri; i += step) { if (Float.isNaN(pings.D[i])) continue;
			// Pings whose bottom is shallower than lo + 0.7 are skipped.
			final double bed = pings.D[i]; if (!(bed < lo + 0.7)) {
			final byte[] col = reader.get(i);
			final double cell = res(in, i), off = off(in, i);
			for (int b = 0; b < nb; b++) { final double d = lo + b * BIN;
				if (d + 0.7 >= bed) break; /* keep 0.7 m clear of the bottom */
				if (d < 0.8) continue; /* skip bins shallower than 0.8 m */
				final double m = (binMean(col, cell, off, d - 0.05) + binMean(col, cell, off, d) + binMean(col, cell, off, d + 0.05)) / 3; /* 3-bin smooth */
				double above = 0;
				int aCount = 0; for (double da = d - 0.7; da <= d - 0.35; da += BIN) { double mAbove = binMean(col, cell, off, da); if (mAbove >= 0) { above += mAbove;
					aCount++; }}
				double below = 0;
				int bCount = 0; for (double db = d + 0.3; db <= d + 0.5; db += BIN) { double mBelow = binMean(col, cell, off, db); if (mBelow >= 0) { below += mBelow;
					bCount++; }}
				if (aCount == 0 || bCount == 0) continue;
				tot[b]++;
				// The floor of 1.0 means a dark region above still needs a level of at least 1.25.
				if (m >= Math.max(1.0, above / aCount) * 1.25 && m >= below / bCount * 1.1) hit[b]++; }
			}
		}
		// Returns 0 when no bin was evaluated in 30 pings.
		double best = 0; for (int b = 0; b < nb; b++) if (tot[b] >= 30) best = Math.max(best, (double) hit[b] / tot[b]);
		return best;
	}

	// ---------- fish candidates ----------

	/** Bottom depth: the depth view where it is above 0.3 m, else the raw depth. */
	static double bd(Targets.Input in, int i) {
		return in.depthView != null && in.depthView[i] > 0.3 ? in.depthView[i] : in.depth[i]; }

	/** Fish track kept open while scanning pings. */
	private static final class FishCandidate {
		int first, last, gap, count, peak, median; double top, bottom, weightedDepthSum, weightSum, dFirst, dLast,
			weightedXSum, weightedYSum, thkSum; boolean used;
	}

	/** Bright segments shorter than 0.6 m between max(0.6 m, 12% of the bottom) and 0.35 m above the bottom, brighter than the median sample + 45 (at least 75), bridging single-sample gaps. out[4k..4k+3] = {top, bottom, peak, median}; null if none. */
	static double[] segs(Targets.Input in, Pings pings, byte[] col, int i, int[]
				scratch /* 256 histogram */) {
		final double bed = bd(in, i);
		// A NaN position gives no segments, so the fish position sums never take a NaN X or Y.
		if (col == null || !(bed > 1) || Float.isNaN(pings.X[i])) return null;
		final double cell = res(in, i), offv = off(in, i);
		int bi = (int) Math.max(0, Math.round((Math.max(0.6, 0.12 * bed) - offv) / cell)),
			bj = (int) Math.min(col.length - 1, Math.round((bed - 0.35 - offv) / cell));
		if (bj <= bi + 10) return null;
		Arrays.fill(scratch, 0);
		int total = 0; for (int j = bi; j <= bj; j += 3) { scratch[col[j] & 0xFF]++;
			total++; }
		// This walks the histogram to the median bin. total is positive here because bj > bi + 10
		// guarantees samples.
		int lv = -1, sumL = 0; while (sumL < total / 2.0) sumL += scratch[++lv];
		// For example, a median of 20 gives a level of 75, and a median of 40 gives 85.
		double level = Math.max(lv + 45, 75);
		double[] out = null; int o = 0;
		for (int j = bi; j <= bj; j++) {
			if ((col[j] & 0xFF) <= level) continue;
			final int start = j;
			int peak = col[j] & 0xFF, gaps = 0;
			while (j + 1 <= bj) { final int next = col[j + 1] & 0xFF;
				// A sample at or below the level ends the segment unless it is a single dip
				// followed by a bright sample; a second dip ends it.
				if (next <= level) {
					if (gaps != 0) break;
					if (j + 2 > bj || (col[j + 2] & 0xFF) <= level) break;
				}
				if (next <= level) gaps++; else gaps = 0;
				if (next > peak) peak = next;
				j++;
			}
			final double c0 = start * cell + offv, c1 = j * cell + offv;
			// Only segments thinner than 0.6 m are reported; the buffer doubles when full.
			if (c1 - c0 < 0.6) { if (out == null) out = new double[16]; else if (o + 4 > out.length) out = Arrays.copyOf(out, out.length * 2);
				// The fourth slot holds the column median lv.
				out[o] = c0; out[o + 1] = c1; out[o + 2] = peak; out[o + 3] = lv; o += 4; }
		}
		return out == null ? null : Arrays.copyOf(out, o);
	}

	/** Links the segments of every second ping into fish candidates, allowing one missed ping. */
	static List<double[]> fishCandidates(final Targets.Input in, final Pings pings) {
		final Amp amp = in.amp; final int n = amp.n;
		final List<double[]> out = new ArrayList<double[]>();
		final List<FishCandidate> open = new ArrayList<FishCandidate>();
		// Only even pings are scanned, so count covers every second ping while span covers all
		// pings; close compares count * 2 against span for that reason.
		final double[][] ss = new double[(n + 1) / 2][];
		final double[][] segOf = ss;
		Textures.par(ss.length, new Textures.Rows() { public void run(int i0, int i1) {
			final Amp.Reader reader = amp.reader();
			final int[] scratch = new int[256];
			for (int k = i0; k < i1; k++) segOf[k] = segs(in, pings, reader.get(k * 2), k * 2, scratch); }});
		// Linking runs sequentially because each ping's matches depend on the open list left by
		// the previous ping.
		for (int k = 0; k < ss.length; k++) { final int i = k * 2;
			// Segments are released once consumed to free memory during the scan.
			final double[] s = ss[k]; ss[k] = null;
			final List<FishCandidate> closed = new ArrayList<FishCandidate>();
			final List<FishCandidate> next = new ArrayList<FishCandidate>();
			if (s != null) for (int x = 0; x < s.length; x += 4) {
				final double mid = (s[x] + s[x + 1]) / 2, weight = s[x + 2];
				FishCandidate c = null;
				// A segment joins the first unused open track it overlaps within 0.06 m and whose
				// last mid-depth lies within 0.12 m; the used flag stops one track from taking two
				// segments in the same ping.
				for (final FishCandidate o : open) if (!o.used && s[x] <= o.bottom + 0.06 && s[x + 1] >= o.top - 0.06 && Math.abs(mid - o.dLast) < 0.12) { c = o; break; }
				final double thk = s[x + 1] - s[x];
				if (c == null) { c = new FishCandidate(); c.top = s[x]; c.bottom = s[x + 1]; c.first = i; c.dFirst = mid; c.median = (int) s[x + 3]; }
				c.used = true; c.count++; c.last = i; c.dLast = mid; c.gap = 0;
				c.top = Math.min(c.top, s[x]); c.bottom = Math.max(c.bottom, s[x + 1]);
				c.weightedDepthSum += mid * weight; c.weightSum += weight; c.thkSum += thk;
				c.weightedXSum += pings.X[i] * weight; c.weightedYSum += pings.Y[i] * weight;
				if (s[x + 2] > c.peak) c.peak = (int) s[x + 2];
				next.add(c); }
			// A candidate missed in one even ping stays open with gap 1; if it is missed again it
			// is closed, so a track survives only one skipped sampled ping.
			for (final FishCandidate o : open) if (!o.used) { if (++o.gap <= 1) next.add(o); else closed.add(o); }
			for (final FishCandidate c : next) c.used = false;
			for (final FishCandidate c : closed) close(c, out);
			open.clear(); open.addAll(next);
		}
		for (final FishCandidate c : open) close(c, out);
		return out;
	}

	private static void close(FishCandidate c, List<double[]> out) {
		final int span = c.last - c.first + 1;
		// Kept spans have 8 to 200 pings and segments in at least 70% of the sampled pings. For
		// example, a 20-ping span needs count >= 7. Mean thickness must be at least 0.04 m and
		// total extent at most 0.6 m. weightSum is never zero because every weight is a peak above
		// a level of at least 75.
		if (span < 8 || span > 200 || c.count * 2 < 0.7 * span || c.thkSum / c.count < 0.04 || c.bottom - c.top > 0.6) return;
		/* Reject candidates whose depth changes by more than 0.005 per ping from first to last. */
		if (Math.abs(c.dFirst - c.dLast) / span > 0.005) return;
		out.add(new double[] { c.first, c.last, c.top, c.bottom, c.weightedDepthSum / c.weightSum, c.peak, c.median, c.thkSum / c.count, span, c.dFirst, c.dLast, c.weightedXSum / c.weightSum, c.weightedYSum / c.weightSum });
	}

	/** Candidate eligibility: 0 = keep, else the rejection reason: 4 = less than 0.4 m above the bottom; 10 = shallower than max(1 m, 20% of the bottom); 5 = peak not 75 above the background median; 11 = background median more than 12 above the candidate's own median; 6 = too much strong echo around the candidate in its depth band; 7 = strong echo at its depth in the flanking pings; 8 = strong echo below it down to the bottom; 9 = strong echo elsewhere in the column in too many pings. */
	static int clearFish(Targets.Input in, Pings pings, Amp.Reader reader, double[] cand) {
		final int n = in.amp.n;
		final int first = (int) cand[0], last = (int) cand[1];
		final double top = cand[2], bot = cand[3], dPing = cand[4], peak = cand[5], median = cand[6];
		double minBed = Double.POSITIVE_INFINITY;
		for (int i = Math.max(0, first - 5); i <= Math.min(n - 1, last + 5); i++) { final double bed = bd(in, i);
			if (bed > 0.3) minBed = Math.min(minBed, bed); }
		// If no ping near the span has a bottom above 0.3 m, minBed stays infinite. This check
		// then passes, and the next one returns 10.
		if (!(minBed - bot >= 0.4)) return 4;
		if (dPing < Math.max(1.0, minBed * 0.2)) return 10;
		/* Background level: median sample within 0.5 m of the candidate depth around the span. */
		final int bA = Math.max(0, first - 30), bB = Math.min(n - 1, last + 30);
		int[] scratch = new int[256];
		int total = 0;
		for (int i = bA; i <= bB; i += 2) { final byte[] col = reader.get(i);
			final double cell = res(in, i), offv = off(in, i);
			int ga = (int) Math.max(0, Math.round((dPing - 0.5 - offv) / cell)),
				gb = (int) Math.min(col.length - 1, Math.round((dPing + 0.5 - off(in, i)) / cell));
			for (int b = ga; b <= gb; b += 3) { scratch[col[b] & 0xFF]++; total++; } }
		int lv = 0;
		// This is the median of the sampled histogram; it stays 0 when no samples fall inside the
		// columns.
		if (total > 0) { lv = -1; int sumL = 0; while (sumL < total / 2.0) sumL += scratch[++lv]; }
		final double bgThr = lv + 45;
		if (peak < lv + 75) return 5;
		// median is the column median that segs recorded for the candidate's first ping.
		if (lv > median + 12) return 11;
		final double dT = top, dB = bot, echo = bgThr;
		/* Strong echo in the depth band outside the candidate itself. */
		{ int inside = 0, outside = 0;
			for (int i = Math.max(0, first - 25); i <= Math.min(n - 1, last + 25); i++) { final byte[] col = reader.get(i);
				final double cell = res(in, i), offv = off(in, i);
				int a = (int) Math.max(0, Math.round((dPing - 0.5 - offv) / cell)),
					b = (int) Math.min(col.length - 1, Math.round((dPing + 0.5 - offv) / cell));
				final boolean inSpan = i >= first && i <= last;
				for (int k = a; k <= b; k++) {
					if ((col[k] & 0xFF) <= echo) continue;
					final double d = k * cell + offv;
					if (inSpan && d >= dT - 0.03 && d <= dB + 0.03) inside++; else outside++; } }
			// Strong samples outside the candidate's own box may number at most 45% of those
			// inside it.
			if (outside > inside * 0.45) return 6; }
		/* Strong echo at the candidate depth in pings 8-80 beyond either end. */
		{ int far = 0, seen = 0;
			for (int d = -1; d <= 1; d += 2)
			 for (int s = 8; s <= 80; s += 2) { int q = d < 0 ? first - s : last + s;
				if (q < 0 || q >= n) continue;
				final byte[] col = reader.get(q);
				final double cell = res(in, q), offv = off(in, q);
				int a = (int) Math.max(0, Math.round((dPing - 0.08 - offv) / cell)),
					b = (int) Math.min(col.length - 1, Math.round((dPing + 0.08 - off(in, q)) / cell));
				int hi = 0;
				for (int k = a; k <= b; k++) { final int x = col[k] & 0xFF;
					if (x > hi) hi = x; }
				seen++;
				if (hi > echo) far++; }
			// Up to 37 pings are checked on each side. The result counts only when more than 10
			// were in range, and it rejects when over a quarter hold an echo above the threshold.
			if (seen > 10 && far / (double) seen > 0.25) return 7; }
		{ int hi = 0, lo = 0;
			for (int i = first; i <= last; i++) { final byte[] col = reader.get(i);
				final double cell = res(in, i), offv = off(in, i), bed = bd(in, i);
				int a = (int) Math.max(0, Math.round((bot + 0.06 - offv) / cell)),
					b = (int) Math.min(col.length - 1, Math.round((bed - 0.1 - offv) / cell));
				for (int k = a; k <= b; k += 2) { lo++;
					if ((col[k] & 0xFF) > echo) hi++; } }
			if (lo > 0 && hi / (double) lo > 0.10) return 8; }
		{ int streaked = 0;
			for (int i = first; i <= last; i++) { final byte[] col = reader.get(i);
				final double cell = res(in, i), offv = off(in, i), bed = bd(in, i);
				int a = (int) Math.max(0, Math.round((0.6 - offv) / cell)),
					b = (int) Math.min(col.length - 1, Math.round((bed - 0.3 - offv) / cell));
				int far = 0, strong = 0;
				for (int k = a; k <= b; k++) {
					double d = k * cell + offv;
					if (d >= dT - 0.15 && d <= dB + 0.15) continue; /* skip the candidate's own depth band */
					far++;
					if ((col[k] & 0xFF) > echo) strong++; }
				if (far > 0 && strong / (double) far > 0.02) streaked++; }
			// Rejects when more than 10% of the span's pings have over 2% strong samples outside
			// the candidate's band.
			if (streaked > (last - first + 1) * 0.1) return 9; }
		return 0;
	}

	/** Adds eligible candidates as fish unless they overlap an existing fish, an already added candidate or a tree; returns how many were added. */
	static int recoverClearFish(final Targets.Input in, final Pings pings, final Targets.Struct s,
			final List<Targets.Fish> fish) {
		if (fish == null) return 0;
		final List<double[]> cands = fishCandidates(in, pings);
		final boolean[] ok = new boolean[cands.size()];
		Textures.par(cands.size(), new Textures.Rows() { public void run(int i0, int i1) {
			final Amp.Reader reader = in.amp.reader();
			for (int i = i0; i < i1; i++) ok[i] = clearFish(in, pings, reader, cands.get(i)) == 0; }});
		final List<double[]> eligible = new ArrayList<double[]>();
		for (int i = 0; i < cands.size(); i++) if (ok[i]) eligible.add(cands.get(i));
		// Longer candidates go first, so they claim a place before shorter overlapping ones.
		Collections.sort(eligible, new Comparator<double[]>() { public int compare(double[] x, double[] y) { return Double.compare(y[8], x[8]); }}); /* longest span first */
		final List<double[]> kept = new ArrayList<double[]>();
		boolean near;
		int added = 0;
		for (final double[] c : eligible) {
			final int a = (int) c[0], b = (int) c[1];
			final double d = c[4];
			// Overlap means ping ranges within 15 pings of each other and depths within 0.4 m.
			near = false; for (final Targets.Fish f : fish) if (a <= f.lastI + 15 && b >= f.first - 15 && Math.abs(f.depth - d) < 0.4) { near = true; break; }
			for (final double[] k : kept) if (a <= k[1] + 15 && b >= k[0] - 15 && Math.abs(k[4] - d) < 0.4) { near = true; break; }
			// A tree blocks a candidate whose ping range touches the tree span widened by 20 pings
			// on each side and whose depth lies below the point 0.3 m above the tree top.
			if (!near) for (final Targets.Tree t : s.trees) { final int lo = t.span != null ? t.span[0] : t.i0, hi = (t.span != null ? t.span[1] : t.i1) + 20; if (a <= hi && b >= lo - 20 && d > t.depth - t.h - 0.3) { near = true; break; } }
			if (near || Double.isNaN(c[11]) || Double.isNaN(c[12])) continue;
			kept.add(c);
			final Targets.Fish f = new Targets.Fish();
			f.x = c[11]; f.y = c[12];
			// The peak is an unsigned byte, so amp falls in 0 to 1.
			f.depth = d; f.amp = c[5] / 255;
			f.pings = (int) c[8];
			f.first = a; f.lastI = b;
			// Rounded to three decimals, e.g. 0.12345 becomes 0.123.
			f.thk = Math.round((c[3] - c[2]) * 1000) / 1000.0;
			// This is positive when the track ends shallower than it started.
			f.rise = Math.round((c[9] - c[10]) * 1000) / 1000.0;
			f.sag = 0;
			f.run = Float.isNaN(pings.X[a]) || Float.isNaN(pings.X[b]) ? 0 :
				Math.round(HqMath.hypot((double) pings.X[b] - pings.X[a], (double) pings.Y[b] - pings.Y[a]) * 100) / 100.0;
			f.dir = b <= a || Float.isNaN(pings.X[a]) || Float.isNaN(pings.X[b]) ? 0 :
				StrictMath.atan2((double) pings.Y[b] - pings.Y[a], (double) pings.X[b] - pings.X[a]);
			fish.add(f); added++; }
		return added;
	}

	/** Hardness features, scaled by bottom echo minus the echo above the target: [0] mean target-band level over the level above, [1] fraction of target bins brighter than the midpoint of the two, [2] mean step across the target's top edge. */
	static double[] hardness(Targets.Input in, Pings pings, Amp.Reader reader, int li, int ri, double lo, double hi) {
		final int n = in.amp.n;
		li = Math.max(0, li); ri = Math.min(n - 1, ri);
		final int step = Math.max(1, (ri - li + 1) / 40);
		final List<double[]> sideCols = new ArrayList<double[]>();
		double sideSum = 0, profSum = 0, ring = 0, dip = 0; int sideN = 0, profN = 0, ringN = 0, dipN = 0;
		for (int i = li; i <= ri; i += step) { if (Float.isNaN(pings.D[i])) continue;
			final byte[] col = reader.get(i);
			final double cell = res(in, i), offv = off(in, i); final double bed = pings.D[i];
			for (double d = bed; d < bed + 0.15; d += BIN) { final double m = binMean(col, cell, offv, d); if (m >= 0) { ring += m; ringN++; }}
			for (double q = Math.max(0.5, lo - 1.0); q < lo - 0.3; q += BIN) { final double m = binMean(col, cell, offv, q); if (m >= 0) { sideSum += m; sideN++; }}
			final int nb = (int) ((bed - 0.1 - lo) / BIN);
			if (nb < 1) continue;
			final double[] prof = new double[nb];
			for (int b = 0; b < nb; b++) { final double m = binMean(col, cell, offv, lo + b * BIN); prof[b] = m; if (m >= 0) { profSum += m; profN++; }}
			sideCols.add(prof);
			final double shelfShadow = binMean(col, cell, offv, lo - 0.15), shoulder = binMean(col, cell, offv, lo + BIN);
			if (shelfShadow >= 0 && shoulder >= 0) { dip += shoulder - shelfShadow; dipN++; }
		}
		final double sideMean = sideN > 0 ? sideSum / sideN : 0, bedtick = ringN > 0 ? ring / ringN : 0,
			mid = (sideMean + bedtick) / 2;
		int valid = 0, bright = 0;
		for (final double[] pr : sideCols) for (final double m : pr) if (m >= 0) { valid++; if (m > mid) bright++; }
		// For example, side 40, bottom 140 and target 120 give (120 - 40) / 100 = 0.8. NaN means
		// no bottom echo was read.
		return new double[] { bedtick > 0 ? (profSum / Math.max(1, profN) - sideMean) / Math.max(1, bedtick - sideMean) : Double.NaN,
			valid > 0 ? bright / (double) valid : Double.NaN, dipN > 0 ? dip / dipN / Math.max(1, bedtick - sideMean) : Double.NaN };
	}

	/** Relief around a span: [0] max track slope in the span, [1] shoal depth minus the shallowest bottom within span metres of track on either side, [2] mean bottom depth in the span minus the mean of those neighbouring depths. */
	static double[] relief(Pings pings, int li, int ri, double shoal, double span) {
		final int n = pings.n;
		double slope = 0;
		int li0 = Math.max(0, li), ri0 = Math.min(n - 1, ri),
			step = Math.max(1, (ri0 - li0 + 1) / 10),
			center = (li0 + ri0) / 2;
		for (int i = li0; i <= ri0; i += step) slope = Math.max(slope, TargetsLux.slopeAt(pings, i));
		if (Float.isNaN(pings.X[center])) return new double[] { slope, Double.NaN, Double.NaN };
		double local = Double.POSITIVE_INFINITY, near = 0;
		int stations = 0;
		for (int dir = -1; dir <= 1; dir += 2) { double side = 0; int i = dir < 0 ? li0 : ri0;
			while (i > 0 && i < n - 1 && side < span) { int a = i, b = dir < 0 ? a - 1 : a + 1;
				// Each step adds at most 2 m, and steps without positions add nothing, so the walk
				// may run to the end of the pings.
				if (!Float.isNaN(pings.X[a]) && !Float.isNaN(pings.X[b])) side += Math.min(2.0,
					HqMath.hypot((double) pings.X[b] - pings.X[a], (double) pings.Y[b] - pings.Y[a]));
				if (!Float.isNaN(pings.D[b])) { local = Math.min(local, pings.D[b]); near += (double) pings.D[b]; stations++; }
				i = b; }}
		double reported = 0; int reportedN = 0; for (int i = li0; i <= ri0; i++) if (!Float.isNaN(pings.D[i])) { reported += (double) pings.D[i]; reportedN++; }
		// [1] is -Infinity when no neighbouring depth was found.
		return new double[] { slope, shoal - local, stations > 0 ? (reportedN > 0 ? reported / reportedN : Double.NaN) - near / stations : Double.NaN };
	}

	/** Anisotropy: mean change between neighbouring pings over mean change between neighbouring depth bins, on 3-ping smoothed bins. */
	static double aniso(Targets.Input in, Pings pings, Amp.Reader reader, int li, int ri, double lo, double hi) {
		final int n = in.amp.n;
		li = Math.max(0, li); ri = Math.min(n - 1, ri);
		final int nb = (int) ((hi - 0.1 - lo) / BIN), m = ri - li + 1;
		if (nb < 3 || m < 5) return Double.NaN;
		final double[][] g = new double[m][nb];
		for (int i = li; i <= ri; i++) { final byte[] col = reader.get(i);
			final double cell = res(in, i), offv = off(in, i);
			final double bed = Float.isNaN(pings.D[i]) ? hi : pings.D[i];
			for (int b = 0; b < nb; b++) { final double d = lo + b * BIN; g[i - li][b] = d + BIN > bed - 0.05 ? Double.NaN : binMean(col, cell, offv, d); }
		}
		double vert = 0, horz = 0;
		int a = 0; int b = 0;
		// The i + 2 term needs i < m - 2, so m >= 5 leaves at least two rows.
		for (int i = 1; i < m - 2; i++) for (int j = 0; j < nb - 1; j++) {
			final double a0 = (g[i - 1][j] + g[i][j] + g[i + 1][j]) / 3,
									 a1 = (g[i][j] + g[i + 1][j] + g[i + 2][j]) / 3,
									 c1 = (g[i - 1][j + 1] + g[i][j + 1] + g[i + 1][j + 1]) / 3;
			if (!Double.isNaN(a0) && !Double.isNaN(a1) && a0 >= 0 && a1 >= 0) { vert += Math.abs(a1 - a0); a++; }
			if (!Double.isNaN(a0) && !Double.isNaN(c1) && a0 >= 0 && c1 >= 0) { horz += Math.abs(c1 - a0); b++; }
		}
		return a > 0 && b > 0 && horz > 0 ? (vert / a) / (horz / b) : Double.NaN;
	}
}
