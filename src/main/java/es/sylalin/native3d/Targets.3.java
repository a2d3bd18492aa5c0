/*
 * Finds upright objects standing above the seabed in per-ping amplitude records and sorts them
 * into tall "trees" and low "weed". detectApp sets a bottom reference for each ping from the
 * soundings and resamples every ping onto a fixed vertical grid around it. It then tracks the
 * bottom echo by dynamic programming and shifts the columns so that the bottom lies on one row.
 * Background levels measured on that aligned grid set thresholds for measuring how high echoes
 * rise above the bottom. Height peaks that pass slope, darkness, contrast and fill tests become
 * Tree records, and unclaimed lower echoes that pass their own tests become Weed records.
 */
package es.sylalin.native3d;

import java.util.ArrayList;
import java.util.List;

public final class Targets {
	// sine and cosine of 10 degrees
	private static final double SIN10 = StrictMath.sin(0.17453292519943295);
	private static final double COS10 = StrictMath.cos(0.17453292519943295);

	/**
	 * detectApp fills only x (from lat), y (from lon), depth, h and i; ld and le start as NaN.
	 */
	public static final class Weed {
		public double x;
		public double y;
		public double depth;
		public double h;
		public int i;
		public int hiA;
		public int maxC;
		public int area;
		public double con;
		public double len;
		public boolean slopeTip;
		public boolean reseated;
		public int span;
		public boolean faint;
		public double ld = Double.NaN;
		public double le = Double.NaN;
	}
	/**
	 * detectApp sets x and y to the mean lat and lon of the span, i0 and i1 to its first and last
	 * ping, and depth, h, w, fill and dir.
	 */
	public static final class Tree {
		public int i0;
		public int i1;
		public double x;
		public double y;
		public double depth;
		public double h;
		public double w;
		public double fill;
		public double crown;
		public double[] prof;
		public double con;
		public boolean fallen;
		public boolean faint;
		public boolean promoted;
		public double dir;
		public int[] span;
		public int area;
		public boolean forest;
	}
	/**
	 * detectApp fills trees and weed and leaves rocky and roughStats null.
	 */
	public static final class Struct {
		public final List<Tree> trees = new ArrayList<>();
		public final List<Weed> weed = new ArrayList<>();
		public List<Rocky> rocky;
		public double[] roughStats;
	}

	/**
	 * detectApp reads i as the peak ping, and l and r as the limits when widening the peak span.
	 */
	private static final class Peak {
		int i;
		int l;
		int r;
	}
	/** Box average over a ping-by-row byte grid; cells outside the grid are skipped. */
	private static final class Avg {
		final byte[] F;
		final int n;
		final int R;

		Avg(byte[] bytes, int n, int rowLength) {
			F = bytes;
			this.n = n;
			R = rowLength;
		}

		/**
		 * Averages a window of (2*halfPings+1) by (2*halfRows+1) cells, counting only cells inside
		 * the grid; at(0, 0, 1, 2) averages the 2 x 3 cells of pings 0..1 and rows 0..2.
		 */
		double at(int ping, int row, int halfPings, int halfRows) {
			int count = 0;
			double sum = 0.0;
			for (int p = ping - halfPings; p <= ping + halfPings; ++p) {
				if (p < 0 || p >= n) {
					continue;
				}
				int rowOffset = R * p;
				for (int c = row - halfRows; c <= row + halfRows; ++c) {
					if (c < 0 || c >= R) {
						continue;
					}
					// The mask reads each byte as an unsigned value from 0 to 255.
					sum += (double) (F[rowOffset + c] & 0xFF);
					++count;
				}
			}
			// Returns 0.0 when the whole window lies outside the grid.
			return count != 0 ? sum / (double) count : 0.0;
		}
	}

	/**
	 * An np of 0 means every ping in amp. Depth holds one sounding per ping, and NaN or 0 counts
	 * as missing. Lat and lon are compared only through hypot differences, against distances such
	 * as 1.2 and 0.25.
	 */
	private static Struct detectApp(Amp amp, double[] col_res, double[] col_nul, float[] lat, float[] lon, int np, double[] depth, int PRO) {
		// Clamps np to amp.n: with np = 0 and amp.n = 500 it becomes 500.
		np = Math.min(amp.n, np != 0 ? np : amp.n);
		Amp.Reader amp_r = amp.reader();
		int res_v = ir(375.0);
		int center = ir(300.0);
		byte[] M = new byte[res_v * np];
		float[] navig = new float[np]; // per-ping bottom reference
		float[] depthF = new float[np];
		for (int i = 0; i < np; ++i) {
			double dd = depth[i];
			// Missing soundings become 0, which every later "> 0.3" test treats as no bottom.
			depthF[i] = (float) (Double.isNaN(dd) || dd == 0.0 ? 0.0 : dd);
		}
		// Coarse running median of the soundings, one value per 10 pings.
		int vStep = (np + 9) / 10;
		float[] vMin = new float[vStep];
		// Each window spans at most 310 pings sampled every third one, so at most 104 values,
		// which fits in 107.
		float[] scratch = new float[107];
		for (int v = 0; v < vStep; ++v) {
			int nv = 0;
			for (int j = Math.max(0, (v - 15) * 10); j < Math.min(np, (v + 16) * 10); j += 3) {
				float dj = depthF[j];
				if (dj > 0.3) {
					scratch[nv++] = dj;
				}
			}
			vMin[v] = nv != 0 ? median(scratch, nv) : 0.0f;
		}
		for (int i = 0; i < np; ++i) {
			double b = vMin[i / 10];
			float dd = depthF[i];
			if (dd > 0.3) {
				// Uses the sounding unless it is more than 0.4 shallower than the median: median
				// 5.0 with sounding 4.2 gives 4.6, and sounding 5.3 gives 5.3.
				b = Math.max(dd, b - 0.4);
			}
			// A ping without a sounding takes the median, and stays inactive if that median is 0.
			navig[i] = (float) b;
		}
		// Resample every ping onto a 0.02 m grid that starts 6 m above its bottom reference.
		for (int i = 0; i < np; ++i) {
			double b = navig[i];
			if (b > 0.3) {
				byte[] bb = amp_r.get(i);
				double regCr = rz(col_res[i]);
				double regNul = oz(col_nul[i]);
				int base = i * res_v;
				for (int j = 0; j < res_v; ++j) {
					// Grid row j lies at depth b - 6 + 0.02 j and is mapped to a sample index
					// through col_nul and col_res. Indices outside the ping read as 0.
					int ix = ir((b - 6.0 + j * 0.02 - regNul) / regCr);
					M[base + j] = ix >= 0 && ix < bb.length ? bb[ix] : 0;
				}
			}
		}
		int smoothMLA = ir(90.0);
		int bins = smoothMLA + 1;
		// Penalty for shifting the tracked bottom between neighbouring pings.
		float[] colPenalty = new float[13]; // index = shift + 6
		for (int i = 0; i < 13; ++i) {
			int shift = i - 6;
			// A shift of -3 bins costs 0.18.
			colPenalty[i] = (float) (Math.abs(shift) * 0.06);
		}
		float[] colDrv = new float[np];
		boolean[] active = new boolean[np];
		float[] colBest = new float[bins];
		int nSamples = smoothMLA + 31;
		float[] colCum = new float[nSamples];
		float[] colZ = new float[bins + 1];
		float[] colPre = new float[smoothMLA + 32];
		float[] colVal = new float[bins + 1];
		for (int i = 0; i < np; ++i) {
			float d = navig[i];
			if (d > 0.3) {
				active[i] = true;
				// The search window starts 3 below the reference but not above 0.2: a reference of
				// 5.0 gives 2.0.
				colDrv[i] = (float) Math.max(0.2, d - 3.0);
			}
		}
		// Track the bottom echo across pings by dynamic programming: each column scores
		// candidate depths in 0.05 m bins and keeps a back-pointer to the best predecessor.
		double firstDrv = 0.0;
		boolean warm = false;
		float[] prevScore = new float[bins];
		float[] scoreCur = new float[bins];
		// Stores one byte per ping and bin: a shift from -6 to 6, 125 for a restart, or 126 for
		// the start of the track.
		byte[] matchBackPtr = new byte[np * bins];
		short[] matchCpre = new short[np];
		for (int i = 0; i < np; ++i) {
			if (!active[i]) {
				continue;
			}
			byte[] bb = amp_r.get(i);
			double regCr = rz(col_res[i]);
			double regNul = oz(col_nul[i]);
			double base = colDrv[i];
			int len = bb.length;
			// Mean amplitude of each 0.05 m band.
			for (int iL = 0; iL < nSamples; ++iL) {
				// Band iL covers z to z + 0.05, so band 6 begins at the window start.
				double z = base + (iL - 6) * 0.05;
				int macd = ir((z - regNul) / regCr);
				int indT = ir((z + 0.05 - regNul) / regCr);
				if (macd < 0) {
					macd = 0;
				}
				if (indT > len) {
					indT = len;
				}
				double sum = 0.0;
				for (int k = macd; k < indT; ++k) {
					sum += (double) (bb[k] & 0xFF);
				}
				// The band is clipped to the sample range, and an empty band scores 0.
				colCum[iL] = indT > macd ? (float) (sum / (double) (indT - macd)) : 0.0f;
			}
			double maxOfCn = 0.0;
			for (int iL = 0; iL < nSamples; ++iL) {
				float cval = colCum[iL];
				if (cval > maxOfCn) {
					maxOfCn = cval;
				}
			}
			// Normalises by the brightest band mean, with a floor of 30 so weak pings are not
			// over-amplified.
			double targetContrast = 1.0 / Math.max(30.0, maxOfCn);
			colPre[0] = 0.0f;
			for (int iL = 0; iL < nSamples; ++iL) {
				// colPre[k] is the sum of the first k band means, so the bands a..b-1 sum to
				// colPre[b] - colPre[a].
				colPre[iL + 1] = (float) ((double) colPre[iL] + colCum[iL]);
			}
			// Step response: the six bands below minus the six bands above, normalised.
			for (int iL = 0; iL < bins; ++iL) {
				float s0 = colPre[iL + 6];
				double cnt = (double) s0 - colPre[iL];
				// For example, six bands of 10 above and six of 40 below give (240 - 60) / 6 = 30;
				// with a maximum of 40 this yields 0.75.
				colZ[iL] = (float) (Math.max(0.0, ((double) colPre[iL + 12] - s0 - cnt) / 6.0) * targetContrast);
			}
			colVal[bins] = 0.0f;
			for (int iL = smoothMLA; iL >= 0; --iL) {
				// colVal[iL] is the largest step at or below bin iL (a suffix maximum).
				colVal[iL] = Math.max(colVal[iL + 1], colZ[iL]);
			}
			for (int iL = 0; iL < bins; ++iL) {
				double cnt = (double) colPre[iL + 24] - colPre[iL + 6];
				int strideRight = iL + 8;
				double peel = strideRight < bins ? colVal[strideRight] : 0.0;
				// Adds 0.6 times the normalised mean of the 18 bands iL+6..iL+23 and subtracts 1.2
				// times the strongest step 8 or more bins deeper, so a candidate with a stronger
				// step below it is penalised.
				colBest[iL] = (float) (colZ[iL] + cnt * 0.6 / 18.0 * targetContrast - peel * 1.2);
			}
			// The first active ping seeds the scores and marks every bin as the start of the
			// track.
			if (!warm) {
				System.arraycopy(colBest, 0, prevScore, 0, bins);
				firstDrv = colDrv[i];
				for (int iL = 0; iL < bins; ++iL) {
					matchBackPtr[i * bins + iL] = 126; // start of the track
				}
				warm = true;
				continue;
			}
			// Records the previous ping's best bin, which the backtrack uses after a restart.
			double dejavu = -1.0E9;
			for (int p = 0; p < bins; ++p) {
				float d = prevScore[p];
				if (d > dejavu) {
					dejavu = d;
					matchCpre[i] = (short) p;
				}
			}
			// Converts the change in window start since the previous active ping into 0.05 bins,
			// so bin iL here lines up with bin iL + driftStep there.
			int driftStep = ir((colDrv[i] - firstDrv) / 0.05);
			for (int iL = 0; iL < bins; ++iL) {
				int j = iL + driftStep;
				int yiMin = Math.max(-6, -j);
				// Keeps j + dv inside 0..smoothMLA; if j itself lies out of range the loop is
				// empty.
				int yiMax = Math.min(6, smoothMLA - j);
				double yb = -1.0E9;
				int dvAprev = 0;
				for (int dv = yiMin; dv <= yiMax; ++dv) {
					double score = (double) prevScore[j + dv] - colPenalty[dv + 6];
					if (score > yb) {
						yb = score;
						dvAprev = dv;
					}
				}
				// Reached only when no predecessor exists, because the window drifted past the
				// previous bins.
				if (yb < -1.0E8) {
					// No reachable predecessor: restart from the previous column's best bin.
					double vBest = -1.0E9;
					for (int p = 0; p < bins; ++p) {
						float d = prevScore[p];
						if (d > vBest) {
							vBest = d;
						}
					}
					// The restart costs 0.72, the same as a 12-bin shift at 0.06 per bin.
					yb = vBest - 0.72;
					dvAprev = 125;
				}
				scoreCur[iL] = (float) (yb + colBest[iL]);
				matchBackPtr[i * bins + iL] = (byte) dvAprev;
			}
			System.arraycopy(scoreCur, 0, prevScore, 0, bins);
			firstDrv = colDrv[i];
		}
		float[] depthM = HqMath.nanArray(np);
		int bestIdx = 0;
		double bestScore = -1.0E9;
		for (int iL = 0; iL < bins; ++iL) {
			float s = prevScore[iL];
			if (s > bestScore) {
				bestScore = s;
				bestIdx = iL;
			}
		}
		// Walk the back-pointers from the last ping to recover the tracked bottom.
		for (int i = np - 1; i >= 0; --i) {
			if (!active[i]) {
				continue;
			}
			depthM[i] = (float) (colDrv[i] + bestIdx * 0.05);
			byte dv = matchBackPtr[i * bins + bestIdx];
			if (dv == 126) {
				break;
			}
			if (dv == 125) {
				// After a restart the track continues from the previous ping's best bin.
				bestIdx = matchCpre[i];
				continue;
			}
			int iPrev = i - 1;
			while (iPrev >= 0 && !active[iPrev]) {
				--iPrev;
			}
			if (iPrev < 0) {
				break;
			}
			int drift = ir((colDrv[i] - colDrv[iPrev]) / 0.05);
			// Mirrors the forward step: the predecessor bin is the current bin plus drift plus
			// shift, clamped to the bin range.
			bestIdx = Math.max(0, Math.min(smoothMLA, bestIdx + drift + dv));
		}
		float[] dMap = new float[np]; // per-ping bottom row in the resampled grid
		for (int i = 0; i < np; ++i) {
			// With navig 5.0 and depthM 5.1 the row is (5.1 - (-1.0)) / 0.02 = 305. Pings without
			// a track use center.
			float row = finite(depthM[i]) ? (float) Math.max(0.0, Math.min(res_v - 1, (depthM[i] - (navig[i] - 6.0)) / 0.02)) : (float) center;
			dMap[i] = row;
		}
		// Shift every column so that its bottom lies on the same row.
		byte[] anch = new byte[res_v * np];
		for (int i = 0; i < np; ++i) {
			// The offset moves the bottom row onto center, and rows shifted past either edge
			// become 0.
			int off = ir(dMap[i]) - center;
			int src = i * res_v;
			for (int j = 0; j < res_v; ++j) {
				int m = j + off;
				anch[src + j] = m >= 0 && m < res_v ? M[m + src] : 0;
			}
		}
		Avg I = new Avg(anch, np, res_v);
		// Water-column statistics (median and scaled MAD) every sixth ping, in a narrow
		// and a wide box.
		int step = 6;
		float[] iSurf = HqMath.nanArray(np);
		float[] w1s = HqMath.nanArray(np);
		float[] iDeep = HqMath.nanArray(np);
		float[] w2s = HqMath.nanArray(np);
		float[] nm1 = new float[res_v];
		float[] nm2 = new float[res_v];
		float[] tmp = new float[res_v];
		for (int i = 0; i < np; ++i) {
			double floor = navig[i] - 6.0 + dMap[i] * 0.02;
			if (!(floor > 0.6)) {
				continue;
			}
			// Limits the upper box to 5 above the bottom, leaving at least max(0.8, 25 %) of the
			// depth below the surface. A floor of 4 gives 3.0 for r1Depth and 1.5 for r2Depth.
			double r1Depth = Math.min(5.0, floor - Math.max(0.8, floor * 0.25));
			double r2Depth = Math.min(2.5, r1Depth * 0.5);
			if (r1Depth - r2Depth < 0.3 || i % step != 0) {
				continue;
			}
			int r1Lo = row(center, r1Depth, 0.02);
			int r2Hi = row(center, r2Depth, 0.02);
			int taken = 0;
			int nSrow = (r2Hi - r1Lo + 1) / 2;
			double[] c1s = new double[nSrow + 1];
			double[] c2s = new double[nSrow + 1];
			// Samples every second row; c1s uses the narrow box and c2s the wide one.
			for (int r = r1Lo; r < r2Hi; r += 2) {
				c1s[taken] = I.at(i, r, 1, 2);
				c2s[taken] = I.at(i, r, 2, 7);
				++taken;
			}
			for (int k = 0; k < taken; ++k) {
				nm1[k] = (float) c1s[k];
				nm2[k] = (float) c2s[k];
			}
			float n1k = median(nm1, taken);
			float n1 = median(nm2, taken);
			// w1s and w2s receive the narrow-box median and spread, and iDeep and iSurf the
			// wide-box ones.
			w1s[i] = n1k;
			iDeep[i] = n1;
			for (int k = 0; k < taken; ++k) {
				tmp[k] = (float) Math.abs(c2s[k] - n1);
			}
			// 1.48 times the median absolute deviation estimates a standard deviation for normal
			// noise, with a floor of 2.
			iSurf[i] = (float) Math.max(2.0, median(tmp, taken) * 1.48);
			for (int k = 0; k < taken; ++k) {
				tmp[k] = (float) Math.abs(c1s[k] - n1k);
			}
			int k2 = taken;
			w2s[i] = (float) Math.max(2.0, median(tmp, k2) * 1.48);
		}
		fillGaps(w1s, 0.0);
		fillGaps(iSurf, 2.0);
		fillGaps(iDeep, 0.0);
		fillGaps(w2s, 2.0);
		// w1MedFast and iSurfSlow derive from the narrow box, and w1MedSlow and iSurfFast from the
		// wide box.
		float[] w1MedFast = smoothMed(w1s, 601, 0.25);
		float[] iSurfFast = smoothMed(iSurf, 301, -1.0);
		float[] w1MedSlow = smoothMed(iDeep, 601, 0.25);
		float[] iSurfSlow = smoothMed(w2s, 301, -1.0);
		// Smoothed background level per height row above the bottom, every sixth ping.
		int sKK = ir(40.0);
		// Counts the sampled pings, rounded up: np = 13 samples pings 0, 6 and 12.
		int SH = (np + step - 1) / step;
		float[][] left_S = new float[sKK][];
		float[][] left_C = new float[sKK][];
		for (int j = 0; j < sKK; ++j) {
			float[] vSrow = new float[SH];
			float[] aRow = new float[SH];
			// Height row j is centred at 0.1 (j + 0.5) above the bottom.
			double zz = 0.1 * ((double) j + 0.5);
			int ri = row(center, zz + 0.08, 0.02);
			for (int k = 0; k < SH; ++k) {
				int i = k * step;
				vSrow[k] = (float) I.at(i, ri, 1, 2);
				aRow[k] = (float) I.at(i, ri, 2, 7);
			}
			left_S[j] = smoothMed(vSrow, 101, 0.3);
			left_C[j] = smoothMed(aRow, 101, 0.3);
		}
		// Height of echoes standing above the bottom, per ping.
		int py_max = row(center, 0.08, 0.02);
		int wSpan = ir(15.0);
		int k_bottom_max = ir(36.0);
		int k_MAX = ir(30.0);
		float[] hTrub = new float[np];
		for (int i = 0; i < np; ++i) {
			double ths1 = Math.max(18.0, iSurfSlow[i] * 4.0);
			double thi1 = Math.max(8.0, iSurfFast[i] * 4.0);
			// The narrow threshold adds max(18, 4 x spread) to the median; the wide threshold adds
			// max(8, 4 x spread).
			double th2 = w1MedFast[i] + ths1;
			double thi2 = w1MedSlow[i] + thi1;
			// Picks the sampled column at or before ping i.
			int k1 = Math.min(SH - 1, i / step);
			double abs_depth = navig[i] - 6.0 + dMap[i] * 0.02;
			// Limits the scan so that max(0.8, 20 %) of the depth stays below the surface: an
			// abs_depth of 3 gives about 106 rows before the py_max cap.
			int bTmax = (int) Math.min(py_max, rnd((abs_depth - Math.max(0.8, abs_depth * 0.2) - 0.08) / 0.02));
			if (bTmax < 4) {
				continue;
			}
			// First row above the bottom with a bright narrow echo.
			int kBase = -1;
			for (int kb = 0; kb < Math.min(bTmax, k_bottom_max); ++kb) {
				if (I.at(i, py_max - 1 - kb, 1, 2) > tSq(th2, ths1, left_S, sKK, k1, kb, 0.02, 0.1)) {
					kBase = kb;
					break;
				}
			}
			if (kBase < 0) {
				continue;
			}
			int hBand = 0;
			for (int kb = kBase; kb < Math.min(bTmax, kBase + wSpan); ++kb) {
				if (I.at(i, py_max - 1 - kb, 1, 2) > tSq(th2, ths1, left_S, sKK, k1, kb, 0.02, 0.1)) {
					++hBand;
				}
			}
			// At least 20 % of the wSpan rows from kBase must be bright.
			if ((double) hBand < 0.2 * (double) wSpan) {
				continue;
			}
			byte[] matchBand = new byte[bTmax + 1];
			int vTopM = kBase, vCenM = kBase, absent = 0, presN = 0, presT = 0;
			// absent counts consecutive rows bright in neither box. vCenM ends at the highest
			// present row, and presT at the number of present rows.
			for (int kb = vCenM; kb < bTmax; ++kb) {
				int row = py_max - 1 - kb;
				boolean sticky = I.at(i, row, 1, 2) > tSq(th2, ths1, left_S, sKK, k1, kb, 0.02, 0.1);
				if (sticky) {
					matchBand[kb] = 1;
				}
				if (!sticky && !(I.at(i, row, 2, 7) > tSq(thi2, thi1, left_C, sKK, k1, kb, 0.02, 0.1))) {
					if (++absent > k_MAX) {
						break; // gap too long: object ended
					}
				} else {
					++presN;
					presT = presN;
					vCenM = kb;
					absent = 0;
				}
			}
			int sumFirst = 0;
			for (int k = vTopM; k <= vCenM; ++k) {
				sumFirst += matchBand[k];
			}
			// Trim the top while the narrow echoes are too sparse.
			while (vCenM > vTopM + 4 && (double) sumFirst / (double) (vCenM - vTopM + 1) < 0.25) {
				sumFirst -= matchBand[vCenM];
				--vCenM;
			}
			// Lowers it further while fewer than 45 % of the rows are present, taking off each
			// present row removed.
			for (; vCenM > vTopM + 4 && (double) presT / (double) (vCenM - vTopM + 1) < 0.45; --vCenM) {
				int row = py_max - 1 - vCenM;
				if (I.at(i, row, 1, 2) > tSq(th2, ths1, left_S, sKK, k1, vCenM, 0.02, 0.1) || I.at(i, row, 2, 7) > tSq(thi2, thi1, left_C, sKK, k1, vCenM, 0.02, 0.1)) {
					--presT;
				}
			}
			hTrub[i] = (float) ((vCenM + rnd(4.0)) * 0.02);
		}
		float[] hTM = medFilt(hTrub, 5);
		// Pings near long runs of dark pings are not trusted.
		boolean[] dark = new boolean[np];
		int run_n = 0;
		// The loop runs to i == np so that a run ending on the last ping is also handled.
		for (int i = 0; i <= np; ++i) {
			if (i < np && dark(amp_r.get(i))) {
				++run_n;
				continue;
			}
			if (run_n >= 50) {
				// Marks 400 pings beyond each end of the run: a run over pings 100..149 marks
				// pings 0..549.
				for (int j = Math.max(0, i - run_n - 400); j < Math.min(np, i + 400); ++j) {
					dark[j] = true;
				}
			}
			run_n = 0;
		}
		Struct result = new Struct();
		List<Peak> peaks = findPeaks(hTM, 0.9, 0.35, 6);
		// Claimed pings belong to an accepted tree, so later peaks inside them are skipped and
		// weed never reuses them.
		boolean[] claimed = new boolean[np];
		for (Peak lob : peaks) {
			if (claimed[lob.i]) {
				continue;
			}
			double h = hTM[lob.i];
			double prom = h * 0.35;
			double ha = bottomAbs(navig, dMap, lob.i, 6.0, 0.02);
			double clearance = ha * 0.2;
			// With a depth of 3, the clearance is max(0.8, 0.6) = 0.8, and a peak higher than 2.25
			// is rejected as reaching near the surface.
			if (ha > 1.2 && !(h > ha - Math.max(0.8, clearance) + 0.05)) {
				// Local bottom slope over about 1.2 m on either side.
				int slIL = lob.i;
				int slIR = lob.i;
				// Widens in both directions until the points lie 1.2 apart or the record ends.
				while (slIL > 0 && HqMath.hypot((double) lat[lob.i] - lat[slIL], (double) lon[lob.i] - lon[slIL]) < 1.2) {
					--slIL;
				}
				while (slIR < np - 1 && HqMath.hypot((double) lat[slIR] - lat[lob.i], (double) lon[slIR] - lon[lob.i]) < 1.2) {
					++slIR;
				}
				double slZ = HqMath.hypot((double) lat[slIR] - lat[slIL], (double) lon[slIR] - lon[slIL]);
				// The slope is the bottom difference over the distance, and 0 when the points lie
				// 0.5 or less apart.
				double slS = slZ > 0.5 ? Math.abs(bottomAbs(navig, dMap, slIR, 6.0, 0.02) - bottomAbs(navig, dMap, slIL, 6.0, 0.02)) / slZ : 0.0;
				// A peak must stand above what the beam width and the slope can produce.
				if (!(h < (1.0 - COS10) * ha + SIN10 * ha * Math.min(slS, 3.0) + 0.4)) {
					int pL = lob.i;
					// Widens while the filtered height stays at or above 35 % of the peak height,
					// within the peak's limits.
					while (pL > lob.l && hTM[pL - 1] >= prom) {
						--pL;
					}
					int pR = lob.i;
					while (pR < lob.r && hTM[pR + 1] >= prom) {
						++pR;
					}
					int nFp = pR - pL + 1;
					int w_eff = Math.max(15, nFp);
					// Reject peaks near pings without a bottom or with very weak returns.
					int bai = Math.max(0, pL - 40);
					boolean rock = false;
					// Rejects the peak if any ping within 40 of the span lacks a bottom reference,
					// or if a checked ping (every fourth) averages below 4 over every eighth
					// sample.
					while (bai <= Math.min(np - 1, pR + 40) && !rock) {
						if (!(navig[bai] > 0.3)) {
							rock = true;
						} else {
							if (bai % 4 == 0) {
								byte[] bb = amp_r.get(bai);
								double s2 = 0.0;
								int c2 = 0;
								for (int k = 0; k < bb.length; k += 8) {
									s2 += (double) (bb[k] & 0xFF);
									++c2;
								}
								if (c2 == 0 || s2 / (double) c2 < 4.0) {
									rock = true;
								}
							}
						}
						++bai;
					}
					if (rock) {
						continue;
					}
					if (dark[lob.i]) {
						continue;
					}
					// odRel..odMrel is a band just above the bottom, and odMid..odTrel a band
					// above the peak top.
					double odRel = ha - Math.max(0.3, h * 0.8);
					double odMrel = ha - 0.15;
					double odTrel = ha - h - 0.3;
					double odMid = Math.max(Math.max(0.8, clearance), odTrel - 1.0);
					double mrawS = sideM(amp_r, col_res, col_nul, np, pL, pR, w_eff, odRel, odMrel);
					double mrawM = odTrel - odMid > 0.3 ? rawM(amp_r, col_res, col_nul, np, pL, pR, odMid, odTrel) : Double.NaN;
					double mrawD = rawM(amp_r, col_res, col_nul, np, pL, pR, odRel, odMrel);
					double b0nd;
					// Takes the lower reference when both are finite.
					if (finite(mrawS) && finite(mrawM)) {
						b0nd = Math.min(mrawS, mrawM);
					} else {
						b0nd = finite(mrawS) ? mrawS : mrawM;
					}
					if (!finite(mrawD) || !finite(b0nd)) {
						continue;
					}
					double contrast_dB = mrawD - b0nd;
					// The contrast must exceed max(6, 1.2 times the wide-box spread).
					if (contrast_dB <= Math.max(6.0, iSurfFast[lob.i] * 1.2)) {
						continue;
					}
					// The same contrast further up the water column means it is not the target.
					double odDeepB = Math.max(Math.max(0.8, clearance), odTrel - 2.0);
					if (odTrel - odDeepB > 0.5) {
						double deepPct = rawM(amp_r, col_res, col_nul, np, pL, pR, odDeepB, odTrel);
						double coronaPct = sideM(amp_r, col_res, col_nul, np, pL, pR, w_eff, odDeepB, odTrel);
						// Rejects the peak when a band up to 2 above its top shows more than 60 %
						// of the same contrast.
						if (finite(deepPct) && finite(coronaPct) && deepPct - coronaPct > contrast_dB * 0.6) {
							continue;
						}
					}
					double sx = 0.0;
					double sy = 0.0;
					int nCnt = 0;
					// Averages only the finite positions, so x is a mean latitude and y a mean
					// longitude.
					for (int j = pL; j <= pR; ++j) {
						if (finite(lat[j]) && finite(lon[j])) {
							sx += (double) lat[j];
							sy += (double) lon[j];
							++nCnt;
						}
					}
					if (nCnt == 0) {
						continue;
					}
					double width = HqMath.hypot((double) lat[pR] - lat[pL], (double) lon[pR] - lon[pL]);
					if (Double.isNaN(width) || width == 0.0) {
						width = 0.3;
					}
					// Fill ratio of bright cells between the peak top and 0.1 m above the bottom.
					int bottomRow = py_max - 1;
					// Row indices fall as height rises, so bmh is the peak top and the band runs
					// downward every second row to corT.
					int bmh = bottomRow - ir(h / 0.02);
					int corT = bottomRow - ir(5.0);
					int nFTc = 0;
					int nFin = 0;
					for (int j = pL; j <= pR; ++j) {
						double trAdp = w1MedFast[j] + Math.max(18.0, iSurfSlow[j] * 4.0);
						for (int bai2 = Math.max(0, bmh); bai2 <= corT; bai2 += 2) {
							++nFin;
							if (I.at(j, bai2, 0, 2) > trAdp) {
								++nFTc;
							}
						}
					}
					double fille = nFin != 0 ? (double) nFTc / nFin : 0.0;
					// The same band beside the peak, on both sides.
					int nFLank = Math.max(15, nFp);
					int bL = pL - 8;
					double fSideL = fside(I, w1MedFast, iSurfSlow, np, bL - nFLank, bL, bmh, corT);
					int pRT2 = pR + 8;
					double fSideR = fside(I, w1MedFast, iSurfSlow, np, pRT2, pRT2 + nFLank, bmh, corT);
					double fSide;
					if (finite(fSideL) && finite(fSideR)) {
						fSide = Math.min(fSideL, fSideR);
					} else {
						if (finite(fSideL)) {
							fSide = fSideL;
						} else {
							// With neither flank finite the side reference is 0.
							fSide = finite(fSideR) ? fSideR : 0.0;
						}
					}
					// And the band above the peak top.
					int mbrOn = bmh - ir(65.0);
					int mbrOf = bmh - ir(15.0);
					// Skipped when the band would reach above the top of the grid.
					if (mbrOn >= 0) {
						int nFaF = 0;
						int nFfF = 0;
						for (int j = pL; j <= pR; ++j) {
							double trAf = w1MedFast[j] + Math.max(18.0, iSurfSlow[j] * 4.0);
							for (int bai2 = mbrOn; bai2 <= mbrOf; bai2 += 2) {
								++nFaF;
								if (I.at(j, bai2, 0, 2) > trAf) {
									++nFfF;
								}
							}
						}
						if (nFaF != 0) {
							fSide = Math.min(fSide, (double) nFfF / nFaF);
						}
					}
					// Takes the lowest of the side and above references; the peak needs a fill of
					// at least 0.3 and at least 0.24 more than that reference.
					if (fille < 0.3 || fille - fSide < 0.24) {
						continue;
					}
					Tree t = new Tree();
					t.x = sx / (double) nCnt;
					t.y = sy / (double) nCnt;
					t.depth = bottomAbs(navig, dMap, lob.i, 6.0, 0.02);
					t.h = h;
					t.w = Math.max(0.3, width);
					t.fill = 0.3;
					// Measures the angle of the span from the latitude axis toward longitude.
					t.dir = StrictMath.atan2((double) lon[pR] - lon[pL], (double) lat[pR] - lat[pL]);
					t.i0 = pL;
					t.i1 = pR;
					result.trees.add(t);
					for (int j = pL; j <= pR; ++j) {
						claimed[j] = true;
					}
				}
			}
		}
		// Lower echoes not claimed by a tree are weed candidates.
		double wc_last = Double.NaN;
		double wr_last = Double.NaN;
		for (int i = 0; i < np; ++i) {
			if (claimed[i]) {
				continue;
			}
			float tb = hTM[i];
			if (!(tb >= 0.15 && tb < 0.9)) {
				continue;
			}
			if (!finite(lat[i])) {
				continue;
			}
			double ha = bottomAbs(navig, dMap, i, 6.0, 0.02);
			// Needs a bottom below 0.6 and keeps max(0.5, 20 %) of the depth clear to the surface.
			if (!(ha > 0.6) || hTM[i] > ha - Math.max(0.5, ha * 0.2)) {
				continue;
			}
			int stuL = i;
			int stuR = i;
			while (stuL > 0 && HqMath.hypot((double) lat[i] - lat[stuL], (double) lon[i] - lon[stuL]) < 1.2) { --stuL; }
			while (stuR < np - 1 && HqMath.hypot((double) lat[stuR] - lat[i], (double) lon[stuR] - lon[i]) < 1.2) { ++stuR; }
			double stuC = HqMath.hypot((double) lat[stuR] - lat[stuL], (double) lon[stuR] - lon[stuL]);
			double stuS = stuC > 0.5 ? Math.abs(bottomAbs(navig, dMap, stuR, 6.0, 0.02) - bottomAbs(navig, dMap, stuL, 6.0, 0.02)) / stuC : 0.0;
			// On a slope, a low echo may be the slope itself.
			if (stuS > 0.08 && tb < ha * SIN10 * Math.min(stuS, 3.0) + 0.15) {
				continue;
			}
			// Spacing is checked only against the last accepted weed.
			if (finite(wc_last) && HqMath.hypot(lat[i] - wc_last, lon[i] - wr_last) < 0.25) {
				continue; // too close to the previous weed
			}
			// Fill ratio of bright cells from the echo top down to the bottom.
			int bmkW = py_max - 1;
			int topRow = bmkW - ir(hTM[i] / 0.02);
			double thrS = w1MedFast[i] + Math.max(18.0, iSurfSlow[i] * 4.0);
			int nFB = 0;
			int nFW = 0;
			// Tests every row from the echo top down to the bottom over 7 pings centred on i.
			for (int wek = Math.max(0, i - 3); wek <= Math.min(np - 1, i + 3); ++wek) {
				for (int bai2 = Math.max(0, topRow); bai2 <= bmkW; ++bai2) {
					++nFB;
					if (I.at(wek, bai2, 0, 1) > thrS) {
						++nFW;
					}
				}
			}
			double fifB = nFB != 0 ? (double) nFW / nFB : 0.0;
			if (fifB < 0.3) {
				continue;
			}
			// The band above the echo top, 12 and 16 pings to either side.
			int nLB = 0;
			int nLW = 0;
			for (int dp : new int[] { -16, -12, 12, 16 }) {
				int pr = i + dp;
				if (pr < 0 || pr >= np) {
					continue;
				}
				// Checks rows 10 to 25 above the echo top.
				for (int bai2 = Math.max(0, topRow - 10); bai2 >= Math.max(0, topRow - 25); --bai2) {
					++nLB;
					if (I.at(pr, bai2, 0, 1) > thrS) {
						++nLW;
					}
				}
			}
			double looka = nLB != 0 ? (double) nLW / nLB : 0.0;
			// The echo must be at least 0.2 fuller than the band above it beside it.
			if (fifB - looka < 0.2) {
				continue;
			}
			Weed wh = new Weed();
			// x takes latitude and y longitude, as for trees.
			wh.x = lat[i];
			wh.y = lon[i];
			wh.depth = bottomAbs(navig, dMap, i, 6.0, 0.02);
			wh.h = hTM[i];
			wh.i = i;
			result.weed.add(wh);
			wc_last = lat[i];
			wr_last = lon[i];
		}
		return result;
	}

}
