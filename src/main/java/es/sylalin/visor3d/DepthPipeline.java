/*
 * Recovers a depth and position record from sonar pings. It finds the seabed in each echo's
 * amplitudes, drops outlying GPS points and inconsistent sounder readings, merges the sounder
 * series with the echogram bottom column by column, and marks long runs of dead pings for removal.
 * Two repair passes then re-time GPS and sounder events against the echogram: one splits
 * interleaved recordings into streams whose clocks advance separately, the other warps time onto
 * columns by dynamic programming. Both passes only rewrite the seq of the shared GPS and Dist
 * objects and return lists re-sorted by seq. Bottom series carry echo indices that the later
 * passes use as positions in the echo list.
 */
package es.sylalin.visor3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;

/**
 * Tuberías de recuperación del sonar: seguimiento del fondo sobre el ecograma, limpieza de la traza GPS,
 * filtro de consistencia y reconciliación sonda-ecograma, eliminación de picos, pings sin eco y
 * recolocación de GPS/sonda (recorridos entrelazados y retraso variable).
 */
final class DepthPipeline {

	/**
	 * Gates every diagnostic written by info; all messages go to standard error.
	 */
	static boolean verbose = true;
	static void info(String s) { if (verbose) System.err.println(s); }

	private DepthPipeline() {}

	// ---- seguimiento del fondo: detectBottomTrack --------------------------------------------------
	// Si los pings alternan canal 0/1, cada eco del canal 0 se promedia con el del canal 1 que lo sigue
	// (cuando tiene la misma longitud) y echoIdx apunta a su índice en la lista original de ecos.

	/** Detecta el fondo en cada ping con {@link Bottom} y devuelve las lecturas entre 0,05 y 500 m. */
	static List<KlfParser.Dist> detectBottomTrack(List<KlfParser.Echo> echoes, Amp.Store store) {
		// Starts as the whole echo list. With interleaved channels it becomes the channel-0 pings
		// only, reds holds each one's channel-1 partner or null, and redFor maps each back to its
		// original index.
		List<KlfParser.Echo> eases = echoes;
		List<KlfParser.Echo> reds = null;
		int[] redFor = null; // índice original de cada eco del canal 0
		// Interleaving is recognised only from the first two pings, channel 0 then channel 1.
		if (echoes.size() > 1 && echoes.get(0).channel == 0 && echoes.get(1).channel == 1) {
			eases = new ArrayList<>();
			reds = new ArrayList<>();
			List<Integer> origIdx = new ArrayList<>();
			for (int i = 0; i < echoes.size(); i++) {
				KlfParser.Echo e = echoes.get(i);
				if (e.channel != 0) continue;
				KlfParser.Echo r = (i + 1 < echoes.size() && echoes.get(i + 1).channel == 1) ? echoes.get(i + 1) : null;
				// A partner is used only when it has the same sample count, so the per-sample
				// average lines up. For channels 0,1,0,0,1 this gives eases at indices 0,2,3, reds
				// {1, null, 4} and redFor {0,2,3}.
				origIdx.add(i); eases.add(e); reds.add(r != null && e.len == r.len ? r : null);
			}
			redFor = new int[origIdx.size()];
			for (int i = 0; i < redFor.length; i++) redFor[i] = origIdx.get(i);
		}

		// The buffers are reused across pings and replaced only when a longer ping arrives, so one
		// allocation serves most recordings.
		byte[] cache = new byte[20000];
		byte[] rcache = new byte[20000];
		List<KlfParser.Dist> out = new ArrayList<>();
		Bottom F = new Bottom();
		// Counts every entry of eases, skipped pings included, so it stays aligned with reds and
		// redFor.
		int pingNo = -1;
		for (KlfParser.Echo ch : eases) {
			pingNo++;
			int len = ch.len;
			// Pings under 30 samples, or with zero or negative resolution, yield no reading.
			if (len < 30 || ch.res <= 0) continue;
			if (cache.length < len) { cache = new byte[len]; rcache = new byte[len]; }
			store.read(ch.pos, cache, 0, len, null);
			// con pareja del canal 1: media de ambas amplitudes
			KlfParser.Echo red = reds != null ? reds.get(pingNo) : null;
			if (red != null) {
				store.read(red.pos, rcache, 0, len, null);
				// Unsigned mean of the two channels, truncated by the shift: 200 and 101 give 150.
				for (int i = 0; i < len; i++) cache[i] = (byte) (((cache[i] & 0xff) + (rcache[i] & 0xff)) >> 1);
			}
			double d = F.depth(cache, len, ch.res, ch.off);
			// Both bounds are exclusive, so an estimate of exactly 0.05 or 500 is dropped along
			// with NaN.
			if (Double.isNaN(d) || d <= 0.05 || d >= 500) continue;
			KlfParser.Dist dr = new KlfParser.Dist();
			dr.value = d; dr.timestamp = ch.timestamp; dr.seq = ch.seq;
			// Always points into the caller's echo list, even when channel-1 pings were folded in,
			// because reconcileDepth and smoothedBottom index echoes with it.
			dr.echoIdx = redFor != null ? redFor[pingNo] : pingNo;
			out.add(dr);
		}
		return out;
	}

	// ---- limpieza de la traza GPS: sanitizeGpsTrack ------------------------------------------------
	// Descarta puntos con coordenadas no finitas, en (0,0) (lat y lon < 0,0001), a más de 5 km de la
	// mediana de la propia traza o a más de 2 km del último punto conservado.

	private static double haversineKm(double a, double b, double c, double d) {
		// Arguments are latitude and longitude pairs in degrees; 12742 km is twice the mean Earth
		// radius in the haversine formula, and the min(1.0) keeps rounding from pushing asin out
		// of its domain.
		double sA = JsMath.sin((c - a) * Math.PI / 180.0 / 2.0);
		double sB = JsMath.sin((d - b) * Math.PI / 180.0 / 2.0);
		return 12742.0 * JsMath.asin(Math.sqrt(Math.min(1.0,
			sA * sA + JsMath.cos(a * Math.PI / 180.0) * JsMath.cos(c * Math.PI / 180.0) * (sB * sB))));
	}

	static List<KlfParser.GpsPt> sanitizeGpsTrack(List<KlfParser.GpsPt> raw) {
		// Fewer than three points are returned as the same list without any check.
		if (raw.size() < 3) return raw;
		double[] la = new double[raw.size()], lo = new double[raw.size()];
		for (int i = 0; i < la.length; i++) { la[i] = raw.get(i).lat; lo[i] = raw.get(i).lon; }
		Arrays.sort(la); Arrays.sort(lo);
		// Latitude and longitude medians are taken separately, and for even counts the upper
		// middle is used, so the reference need not be a real point.
		double medLa = la[la.length >> 1], medLo = lo[lo.length >> 1];
		List<KlfParser.GpsPt> kept = new ArrayList<>();
		KlfParser.GpsPt last = null;
		int dropped = 0;
		for (KlfParser.GpsPt p : raw) {
			// Because last moves only on kept points, one jump beyond 2 km drops every following
			// point until the track returns within 2 km of the last kept one.
			if (!(isFinite(p.lat) && isFinite(p.lon)) || (Math.abs(p.lat) < 1e-4 && Math.abs(p.lon) < 1e-4) ||
				haversineKm(p.lat, p.lon, medLa, medLo) > 5 ||
				(last != null && haversineKm(p.lat, p.lon, last.lat, last.lon) > 2)) { dropped++; continue; }
			kept.add(p); last = p;
		}
		if (dropped > 0) info("[gps] " + dropped + " punto(s) GPS descartado(s) por la puerta de entrada");
		return kept;
	}

	static boolean isFinite(double v) { return !Double.isNaN(v) && !Double.isInfinite(v); }

	// ---- depuración de la sonda: filterDepthConsistency ---------------------------------------------
	// Con al menos 3 lecturas válidas en la ventana de las 5 últimas, una lectura se rechaza si menos de
	// 3 de ellas están dentro del 20 % de su valor. La ventana guarda toda lectura finita > 0,5 m, se
	// acepte o no. Conserva el largo de la entrada y marca lo rechazado con NaN en value.

	private static final int CONS_WIN = 5, CONS_PEERS = 3;
	/**
	 * The tolerance is relative to the candidate value: a 10 m reading accepts window values from
	 * 8 m to 12 m.
	 */
	private static final double CONS_TOL = 0.20;

	// Serie {idx[], val[], n} del fondo detectado: idx es el índice del eco, val la profundidad.
	static final class Bot {
		/**
		 * idx and val are parallel arrays of length n; the filtered copy shares idx with its
		 * source.
		 */
		final int[] idx; final double[] val; final int n;
		Bot(int[] idx, double[] val, int n) { this.idx = idx; this.val = val; this.n = n; }
		boolean isEmpty() { return n == 0; }
		/**
		 * Keeps list order and takes each reading's echoIdx as its column.
		 */
		static Bot of(List<KlfParser.Dist> bottom) {
			int[] idx = new int[bottom.size()]; double[] val = new double[bottom.size()];
			for (int i = 0; i < idx.length; i++) { idx[i] = bottom.get(i).echoIdx; val[i] = bottom.get(i).value; }
			return new Bot(idx, val, idx.length);
		}
	}

	static List<KlfParser.Dist> filterDepthConsistency(List<KlfParser.Dist> data) {
		// Fewer than five readings are returned as the same list, unfiltered.
		if (data.size() < CONS_WIN) return data;
		double[] lastV = new double[CONS_WIN]; int lastN = 0;
		List<KlfParser.Dist> out = new ArrayList<>(data.size());
		int rejected = 0;
		for (KlfParser.Dist d : data) {
			double v = d.value; boolean ok = isFinite(v) && v > 0.5;
			// The test starts once three valid readings are in the window. With window {10, 10.5,
			// 11, 30, 10}, 10.2 has four values within 2.04 and passes, while 30 has only itself
			// within 6 and is rejected.
			if (ok && lastN >= CONS_WIN - 2) {
				int near = 0;
				for (int i = 0; i < lastN; i++) if (Math.abs(lastV[i] - v) <= CONS_TOL * v) near++;
				if (near < CONS_PEERS) ok = false;
			}
			// A rejected value still enters the window, so a real change of depth is accepted once
			// three readings at the new level have arrived.
			if (isFinite(v) && v > 0.5) {
				if (lastN < CONS_WIN) { lastV[lastN] = v; lastN++; }
				else { System.arraycopy(lastV, 1, lastV, 0, CONS_WIN - 1); lastV[CONS_WIN - 1] = v; }
			}
			if (ok) out.add(d);
			else { rejected++; KlfParser.Dist c = d.copy(); c.value = Double.NaN; out.add(c); }
		}
		if (rejected > 0) info("[depth] filtro de consistencia: " + rejected + " de " + data.size() + " lecturas descartadas");
		return out;
	}

	// lo mismo sobre la serie del fondo, acompañada de idx[]
	static Bot filterDepthConsistency(Bot data) {
		// Same rules as the list version, with NaN written in place of rejected values.
		if (data.n < CONS_WIN) return data;
		double[] lastV = new double[CONS_WIN]; int lastN = 0;
		double[] val = new double[data.n]; int rejected = 0;
		for (int k = 0; k < val.length; k++) {
			double v = data.val[k]; boolean ok = isFinite(v) && v > 0.5;
			if (ok && lastN >= CONS_WIN - 2) {
				int near = 0;
				for (int i = 0; i < lastN; i++) if (Math.abs(lastV[i] - v) <= CONS_TOL * v) near++;
				if (near < CONS_PEERS) ok = false;
			}
			if (isFinite(v) && v > 0.5) {
				if (lastN < CONS_WIN) { lastV[lastN] = v; lastN++; }
				else { System.arraycopy(lastV, 1, lastV, 0, CONS_WIN - 1); lastV[CONS_WIN - 1] = v; }
			}
			if (ok) val[k] = v; else { rejected++; val[k] = Double.NaN; }
		}
		if (rejected > 0) info("[depth] filtro de consistencia: " + rejected + " de " + data.n + " lecturas descartadas");
		// The result shares the idx array with the input.
		return new Bot(data.idx, val, data.n);
	}

	// ---- reconciliación sonda↔ecograma: reconcileDepth ----------------------------------------------
	// A cada columna del ecograma se le asigna la lectura de sonda de seq más cercana. La sonda se acepta
	// si hay menos de 50 columnas comparables o la mediana de |sonda - ecograma| es ≤ 1 m. Cada columna
	// toma la sonda si casa con el ecograma (o no hay ecograma), si no el ecograma; después se quitan picos.

	static final class Reconciled {
		/**
		 * out holds one entry per echo; medianDiff is NaN when no column had both a sounder and an
		 * echogram value within 30 seq.
		 */
		List<KlfParser.Dist> out;
		boolean sonarOk; double medianDiff; int fromEcho; int fromSonar;
	}

	private static final class SeqVal {
		final double seq;
		final double v;
		SeqVal(double seq, double v) { this.seq = seq; this.v = v; }
	}

	static Reconciled reconcileDepth(List<KlfParser.Echo> echoes, List<KlfParser.Dist> sonarData, List<KlfParser.Dist> bottom) {
		return reconcileDepth(echoes, sonarData, Bot.of(bottom));
	}

	static Reconciled reconcileDepth(List<KlfParser.Echo> echoes, List<KlfParser.Dist> sonarData, Bot bottom) {
		int n = echoes.size();
		// Per-echo bottom depth; columns without a bottom above 0.5 m stay NaN, and a later
		// reading for the same index overwrites an earlier one.
		double[] echoAt = new double[n]; Arrays.fill(echoAt, Double.NaN);
		for (int k = 0; k < bottom.n; k++) {
			int i = bottom.idx[k]; double v = bottom.val[k];
			if (i >= 0 && i < n && v > 0.5) echoAt[i] = v;
		}
		double[] sonarAt = new double[n]; Arrays.fill(sonarAt, Double.NaN);
		// The huge sentinel marks columns with no sounder reading, so they fail every gap check of
		// 30 or less.
		int[] gapAt = new int[n]; Arrays.fill(gapAt, 1 << 30);
		List<SeqVal> bySeq = new ArrayList<>();
		// NaN fails the > 0.5 test, so missing readings never enter the lookup.
		for (KlfParser.Dist x : sonarData) if (x.value > 0.5) bySeq.add(new SeqVal(x.seq, x.value));
		if (!bySeq.isEmpty()) {
			bySeq.sort(Comparator.comparingDouble(a -> a.seq));
			int j = 0;
			for (int k = 0; k < n; k++) {
				double sk = echoes.get(k).seq;
				while (j + 1 < bySeq.size() && bySeq.get(j + 1).seq <= sk) j++;
				SeqVal o = bySeq.get(j);
				// Picks the nearer of the two readings around the echo, keeping the earlier one on
				// a tie. Readings at seq 10 and 20 and an echo at 16 give the reading at 20.
				if (j + 1 < bySeq.size() && Math.abs(bySeq.get(j + 1).seq - sk) < Math.abs(o.seq - sk)) o = bySeq.get(j + 1);
				sonarAt[k] = o.v; gapAt[k] = (int) Math.abs(o.seq - sk);
			}
		}

		// Se descartan lecturas de sonda más hondas que el alcance del ecograma (el menor entre el de la
		// columna y la mediana del de sus vecinas a ±60 columnas, con un 5 % + 0,2 m de margen).
		int rejected = 0;
		if (!bySeq.isEmpty()) {
			double[] profMax = new double[n];
			// Far end of each column's range: offset plus samples times resolution, for example
			// 2000 samples at 0.05 gives 100 m with no offset.
			for (int k = 0; k < n; k++) { KlfParser.Echo e = echoes.get(k); profMax[k] = e.off + e.len * e.res; }
			double[] win = new double[16];
			for (int i = 0; i < n; i++) {
				// Only readings beyond 55 % of the column's range are checked, so shallow columns
				// skip the neighbour median.
				if (sonarAt[i] > profMax[i] * 0.55) {
					int k = 0;
					// Samples every tenth column from -60 to +60, at most 13 values, which fits
					// the 16-slot buffer.
					for (int c = i - 60; c <= i + 60; c += 10) if (c >= 0 && c < n) {
						double v = profMax[c]; if (v > 0) win[k++] = v;
					}
					Arrays.sort(win, 0, k);
					// med is the column's own range and m the upper-middle neighbour range, or the
					// column's own when no neighbour has one.
					double med = profMax[i], m = k > 0 ? win[k >> 1] : med;
					double limit = Math.min(med, m);
					// With a limit of 40 m the cut is 42.2 m, so a 45 m reading is discarded.
					if (limit > 0 && sonarAt[i] > limit * 1.05 + 0.2) { sonarAt[i] = Double.NaN; rejected++; }
				}
			}
		}

		double[] diff = new double[n]; int nd = 0;
		// Only columns with both values and a sounder reading within 30 seq of the echo are
		// compared.
		for (int i = 0; i < n; i++) if (isFinite(sonarAt[i]) && isFinite(echoAt[i]) && gapAt[i] <= 30) diff[nd++] = Math.abs(sonarAt[i] - echoAt[i]);
		Arrays.sort(diff, 0, nd);
		double medianDiff = nd > 0 ? diff[nd >> 1] : Double.NaN;
		// With fewer than 50 comparable columns the sounder is accepted without evidence; this
		// includes nd == 0, where medianDiff is NaN.
		boolean sonarOk = !bySeq.isEmpty() && (nd < 50 || medianDiff <= 1);

		// src: 1 = sonda, 2 = ecograma, 0 = sin dato
		double[] base = new double[n]; byte[] src = new byte[n]; boolean[] hasEcho = new boolean[n];
		for (int k = 0; k < n; k++) {
			double y = sonarAt[k], s = echoAt[k], v; byte o;
			// When the sounder is usable it wins if there is no echogram value or if it lies
			// within max(1 m, 25 %) of it: against an 8 m echogram, 9.5 m is kept and 11 m loses.
			if (sonarOk && isFinite(y) && gapAt[k] <= 30)
				if (!isFinite(s)) { v = y; o = 1; }
				else if (Math.abs(y - s) <= Math.max(1, s * 0.25)) { v = y; o = 1; }
				else { v = isFinite(s) ? s : y; o = 2; }
			else if (isFinite(s)) { v = s; o = 2; }
			else if (sonarOk && isFinite(y) && gapAt[k] <= 30) { v = y; o = 1; }
			else { v = Double.NaN; o = 0; }
			// hasEcho records whether the echogram had a value, which tightens the despiking
			// tolerance for sounder-only columns.
			base[k] = v; src[k] = o; hasEcho[k] = isFinite(s);
		}
		// Quitar picos tras la fusión: mediana de hasta 16 vecinos a ±60 columnas (valores previos al pase);
		// la tolerancia es más estricta para columnas de sonda sin ecograma.
		double[] clean = base.clone();
		double[] win = new double[32], l = new double[32], rr = new double[32];
		for (int i = 0; i < n; i++) {
			if (!isFinite(base[i])) continue;
			int k = 0, nl = 0, nr = 0;
			// Walks outward one column at a time on both sides; since two values can be added per
			// step, k can reach 17, which the 32-slot buffers cover.
			for (int c = 1; c <= 60 && k < 16; c++) {
				double a = i - c >= 0 ? clean[i - c] : Double.NaN;
				double b = i + c < n ? clean[i + c] : Double.NaN;
				if (isFinite(a)) { win[k++] = a; l[nl++] = a; }
				if (isFinite(b)) { win[k++] = b; rr[nr++] = b; }
			}
			// Columns with fewer than six finite neighbours keep their value.
			if (k < 6) continue;
			Arrays.sort(win, 0, k);
			double med = win[k >> 1];
			// A sounder-only column with a neighbour median of 10 m may deviate 4 m; any other
			// column may deviate 6 m.
			double tol = Math.max(src[i] == 1 && !hasEcho[i] ? 1 : 1.5, med * (src[i] == 1 && !hasEcho[i] ? 0.4 : 0.6));
			// A value matched by the median of either side is kept, so a real step in the seabed,
			// where one side already sits at the new depth, survives.
			if (Math.abs(base[i] - med) > tol && !(side(l, nl, base[i]) || side(rr, nr, base[i]))) {
				double y = sonarAt[i]; // si la sonda casa con la mediana del vecindario, se queda la sonda
				// The replacement is the sounder reading when it agrees with the neighbourhood,
				// otherwise the neighbour median, which is then counted as echogram.
				if (sonarOk && isFinite(y) && gapAt[i] <= 30 && Math.abs(y - med) <= Math.max(1, med * 0.25)) {
					base[i] = y; src[i] = 1;
				} else { base[i] = med; src[i] = 2; }
			}
		}
		Reconciled r = new Reconciled();
		r.out = new ArrayList<>(n);
		int fe = 0, fs = 0, blank = 0;
		for (int k = 0; k < n; k++) {
			KlfParser.Echo e = echoes.get(k);
			KlfParser.Dist d = new KlfParser.Dist();
			// Every echo gets an entry, even a NaN one, and echoIdx is its own position.
			d.value = base[k]; d.timestamp = e.timestamp; d.seq = e.seq; d.echoIdx = k;
			r.out.add(d);
			if (src[k] == 1) fs++;
			else if (src[k] == 2) fe++;
			else blank++;
		}
		// The source counts are taken after despiking, so replaced columns are counted under their
		// new source.
		r.sonarOk = sonarOk; r.medianDiff = medianDiff; r.fromSonar = fs; r.fromEcho = fe;
		info(String.format(Locale.ROOT, "[depth] sonda vs ecograma: mediana |dif| %.2f m (%d cols)%s · columnas: sonda %d, ecograma %d, sin dato %d",
			medianDiff, nd, sonarOk ? "" : " → serie de la sonda DESCARTADA", fs, fe, blank) +
			(rejected > 0 ? " · " + rejected + " con lectura de sonda mas honda que el alcance (descartadas)" : ""));
		return r;
	}

	// Sustituye por la mediana de hasta 16 vecinos (±60) los valores que se apartan más de
	// max(1,5 m; 60 %), salvo que la mediana de un lado los respalde; devuelve cuántos cambió.
	static int despike(double[] serie) {
		// Works in place on serie and reads neighbours from the snapshot base; the count returned
		// is the number of values replaced.
		int n = serie.length, fixed = 0;
		double[] base = serie.clone();
		double[] win = new double[32], l = new double[32], rr = new double[32];
		for (int i = 0; i < n; i++) {
			if (!isFinite(serie[i])) continue;
			int k = 0, nl = 0, nr = 0;
			for (int c = 1; c <= 60 && k < 16; c++) {
				double a = i - c >= 0 ? base[i - c] : Double.NaN;
				double b = i + c < n ? base[i + c] : Double.NaN;
				if (isFinite(a)) { win[k++] = a; l[nl++] = a; }
				if (isFinite(b)) { win[k++] = b; rr[nr++] = b; }
			}
			if (k < 6) continue;
			Arrays.sort(win, 0, k);
			double med = win[k >> 1];
			double tol = Math.max(1.5, med * 0.6);
			// Same rule as the pass in reconcileDepth: both sides must fail to back the value
			// before it is replaced.
			if (Math.abs(serie[i] - med) > tol && !side(l, nl, serie[i]) && !side(rr, nr, serie[i])) {
				serie[i] = med; fixed++;
			}
		}
		return fixed;
	}

	// true si la mediana de un lado (al menos 4 valores) casa con el dato: max(1 m; 25 %)
	private static boolean side(double[] lado, int n, double dato) {
		// Sorts the caller's buffer in place. This does no harm because both callers refill it for
		// each column.
		if (n < 4) return false;
		Arrays.sort(lado, 0, n);
		double m = lado[n >> 1];
		// A side median of 20 m backs values within 5 m; below 4 m the 1 m floor applies.
		return Math.abs(dato - m) <= Math.max(1, m * 0.25);
	}

	// ---- eco muerto: deadPing -----------------------------------------------------------------------
	// Muestrea una de cada dos amplitudes desde ~1 m de rango; el ping está muerto si la media queda bajo 3.

	static boolean deadPing(byte[] p, int len, double res) {
		// Zero, negative or NaN resolution never marks a ping dead.
		if (!(res > 0)) return false;
		// Number of samples in about one metre, rounded: 50 at a resolution of 0.02.
		int start = (int) Math.floor(1 / res + 0.5);
		// Under 50 samples beyond that start is too little to judge, so the ping counts as alive;
		// this also guarantees k is at least 25 below.
		if (len - start < 50) return false;
		long sum = 0; int k = 0;
		for (int i = start; i < len; i += 2) { sum += p[i] & 0xff; k++; }
		// Mean of unsigned amplitudes over every second sample.
		return (double) sum / k < 3;
	}

	/** deadPing as a mask byte: 1 = dead, 0 = a live ping (2 is left to noEchoRuns' bridging). */
	static byte deadKind(byte[] p, int len, double res) {
		return (byte) (deadPing(p, len, res) ? 1 : 0);
	}

	// ---- retiro de los tramos sin eco: noEchoRuns ---------------------------------------------------
	// deadBeam[i] != 0 marca un ping muerto. Los huecos de hasta NO_ECHO_MAX_CORTE pings vivos entre pings
	// muertos se cuentan como muertos; se retiran los tramos de al menos NO_ECHO_MIN_RUN pings muertos.

	static final int NO_ECHO_MIN_RUN = 60;
	static final int NO_ECHO_MAX_CORTE = 5;
	/**
	 * A trim that would remove more than this fraction of pings is abandoned.
	 */
	static final double NO_ECHO_FAROS = 0.9; // si se iría más del 90 %, no se recorta

	/**
	 * kill stays null unless pings are removed; each run is {first ping, length}.
	 */
	static final class NoEcho { byte[] kill; int removed; List<int[]> runs = new ArrayList<>(); }

	static NoEcho noEchoRuns(byte[] deadBeam, int n) {
		NoEcho r = new NoEcho();
		// A null mask or fewer than 200 pings gives an empty result with kill null.
		if (deadBeam == null || n < 200) return r;
		// Copy so the caller's mask is untouched; bridged live pings are marked 2.
		byte[] gap = Arrays.copyOf(deadBeam, n);
		// At each live stretch after a dead ping, a run of 1 to 5 live pings followed by another
		// dead ping is bridged. Dead at 9, live 10 to 14 and dead at 15 gives j = 15 and j - i =
		// 5, so 10 to 14 are filled.
		for (int i = 1; i < n - 1; i++) if (gap[i] == 0 && gap[i - 1] != 0) {
			int j = i; while (j < n && gap[j] == 0 && j - i <= NO_ECHO_MAX_CORTE) j++;
			if (j < n && gap[j] != 0 && j - i <= NO_ECHO_MAX_CORTE) { while (i < j) gap[i++] = 2; i = j; }
		}
		byte[] kill = new byte[n]; int removed = 0, i = 0;
		// t runs to n inclusive so that a run reaching the last ping is still closed and counted.
		for (int t = 0; t <= n; t++) {
			if (t < n && gap[t] != 0) { i++; continue; }
			if (i >= NO_ECHO_MIN_RUN) {
				r.runs.add(new int[]{ t - i, i }); removed += i;
				for (int k = t - i; k < t; k++) kill[k] = 1;
			}
			i = 0;
		}
		// Nothing removed, or more than 90 % removed (950 of 1000 exceeds 900), returns kill null
		// and no runs.
		if (removed == 0 || removed > n * NO_ECHO_FAROS) {
			if (removed > 0) info("[eco] " + removed + " de " + n + " pings sin eco: es casi toda la grabacion, no se recorta");
			r.runs.clear();
			return r;
		}
		r.kill = kill; r.removed = removed;
		info("[eco] " + removed + " de " + n + " pings sin eco (sonda sin senal) retirados en " + r.runs.size() + " tramo(s)");
		return r;
	}

	// ---- recorridos GPS entrelazados: untangleGpsStreams --------------------------------------------
	// Cuando la hora GPS retrocede al menos 3 veces, los eventos se reparten en recorridos según el avance
	// de su hora. Cada recorrido útil se encaja en las columnas del ecograma comparando su profundidad con
	// el fondo suavizado (recta, o recta con rodilla) y sus seq se recolocan por esa geometría.

	private static final class SyncEvent {
		/**
		 * seq is the working position, sec the recorded clock, streamTime the elapsed time within
		 * its stream, and gps is 1 for a GPS point and 0 for a sounder reading, which also serves
		 * as a counter and tie-break.
		 */
		double seq, sec, streamTime; int gps; double navTime = Double.NaN; boolean hasT = false;
		KlfParser.GpsPt gpsPt; KlfParser.Dist dist;
		double value() { return dist.value; }
		/**
		 * Writes into the shared GpsPt or Dist, which is how both repair passes deliver their
		 * result.
		 */
		void setSeq(double s) { if (gpsPt != null) gpsPt.seq = s; else dist.seq = s; }
	}

	/**
	 * kneeFraction is the share of stream time where the slope changes and kneeValue the column
	 * reached there.
	 */
	private static final class Knee { double score, rangeStart, rangeEnd, kneeFraction, kneeValue;
		Knee(double s, double a, double b, double f, double v) { score = s; rangeStart = a; rangeEnd = b; kneeFraction = f; kneeValue = v; } }

	private static final class Stream {
		List<SyncEvent> events = new ArrayList<>(); double lastSec; double totalTime = 0;
		double startCol, endCol; Knee knee;
	}

	// error medio de un encaje (columna inicial, final, fracción y columna de la rodilla)
	private interface ScoreFn {
		double score(double s0, double s1, double kneeFrac, double kneeCol);
	}

	/**
	 * Events with equal seq put sounder readings before GPS points.
	 */
	private static final Comparator<SyncEvent> EV_ORDER = (a, b) -> {
		int c = Double.compare(a.seq, b.seq);
		return c != 0 ? c : Integer.compare(a.gps, b.gps);
	};

	static final class NavResult {
		List<KlfParser.GpsPt> gpsTrack; List<KlfParser.Dist> distances; boolean applied;
	}

	private static NavResult unchanged(List<KlfParser.GpsPt> g, List<KlfParser.Dist> d) {
		NavResult r = new NavResult(); r.gpsTrack = g; r.distances = d; return r;
	}

	// listas nuevas ordenadas por seq; contienen los mismos objetos, cuyas seq ya se regrabaron
	private static NavResult resort(List<KlfParser.GpsPt> g, List<KlfParser.Dist> d) {
		NavResult r = new NavResult();
		r.gpsTrack = new ArrayList<>(g);
		r.gpsTrack.sort((a, b) -> Double.compare(a.seq, b.seq));
		r.distances = new ArrayList<>(d);
		r.distances.sort((a, b) -> Double.compare(a.seq, b.seq));
		// Marks that seq values were rewritten.
		r.applied = true;
		return r;
	}

	/**
	 * Maps a fraction of stream time to a column: a straight line, or two segments through (kf,
	 * kv). With s0 100, s1 500, kf 0.5 and kv 200, 0.25 gives 150 and 0.75 gives 350.
	 */
	private static double colAt(double frac, double s0, double s1, double kf, double kv) {
		if (Double.isNaN(kf)) return s0 + frac * (s1 - s0);
		return frac <= kf ? s0 + (frac / kf) * (kv - s0) : kv + ((frac - kf) / (1 - kf)) * (s1 - kv);
	}

	static NavResult untangleGpsStreams(List<KlfParser.GpsPt> gpsTrack, List<KlfParser.Dist> distances,
			List<KlfParser.Echo> echoes, List<KlfParser.Dist> bottom) {
		return untangleGpsStreams(gpsTrack, distances, echoes, bottom == null ? null : Bot.of(bottom));
	}

	static NavResult untangleGpsStreams(List<KlfParser.GpsPt> gpsTrack, List<KlfParser.Dist> distances,
			List<KlfParser.Echo> echoes, Bot bottom) {
		int n = echoes.size();
		// Short tracks or recordings are returned untouched with applied false.
		if (gpsTrack.size() < 50 || n < 200) return unchanged(gpsTrack, distances);

		// solo eventos con hora NMEA, en orden de grabación
		List<SyncEvent> events = new ArrayList<>();
		// Points without NMEA time are not events and keep their seq.
		for (KlfParser.GpsPt p : gpsTrack) if (!Double.isNaN(p.nmeaSec)) {
			SyncEvent e = new SyncEvent(); e.gpsPt = p; e.seq = p.seq; e.sec = p.nmeaSec; e.gps = 1; events.add(e);
		}
		for (KlfParser.Dist d : distances) if (!Double.isNaN(d.nmeaSec)) {
			SyncEvent e = new SyncEvent(); e.dist = d; e.seq = d.seq; e.sec = d.nmeaSec; e.gps = 0; events.add(e);
		}
		events.sort(EV_ORDER);
		int jumps = 0;
		// A step back of more than 2 s counts as a jump, unless it is nearly a whole day back,
		// which is midnight passing: 86399 to 1 gives -86398 and is ignored.
		for (int i = 1; i < events.size(); i++) { double dt = events.get(i).sec - events.get(i - 1).sec; if (dt < -2 && dt > -85800) jumps++; }
		if (jumps < 3) return unchanged(gpsTrack, distances);

		// cada evento sigue al recorrido cuya hora avanza menos (entre -0,01 y 30 s); como mucho 12 recorridos
		List<Stream> streams = new ArrayList<>();
		// Greedy assignment: with streams last seen at 100 and 200, an event at 201 gives gaps 101
		// and 1, and joins the second.
		for (SyncEvent e : events) {
			Stream tgt = null; double bestGap = Double.POSITIVE_INFINITY;
			for (Stream st : streams) {
				double gap = e.sec - st.lastSec; if (gap < -85800) gap += 86400; // paso de medianoche
				if (gap >= -0.01 && gap < 30 && gap < bestGap) { bestGap = gap; tgt = st; }
			}
			if (tgt == null) {
				// More than twelve concurrent clocks abandons the pass.
				if (streams.size() >= 12) return unchanged(gpsTrack, distances);
				tgt = new Stream(); tgt.lastSec = e.sec; streams.add(tgt); bestGap = 0;
			}
			// Stream time adds only the forward gaps, so streamTime measures progress along that
			// stream alone.
			tgt.totalTime += Math.max(0, bestGap); tgt.lastSec = e.sec;
			e.streamTime = tgt.totalTime;
			tgt.events.add(e);
		}
		// solo recorridos con al menos 20 puntos GPS y más de 20 s
		List<Stream> usable = new ArrayList<>();
		for (Stream st : streams) {
			int nGps = 0; for (SyncEvent e : st.events) nGps += e.gps;
			// nGps sums the 0/1 flags, so it counts GPS points only.
			if (nGps >= 20 && st.totalTime > 20) usable.add(st);
		}
		if (usable.size() < 2) return unchanged(gpsTrack, distances);

		double[] seqs = new double[n]; for (int i = 0; i < n; i++) seqs[i] = echoes.get(i).seq;
		// fondo suavizado (mediana de ±7 columnas)
		double[] smooth = bottom == null || bottom.isEmpty() ? null : smoothedBottom(bottom, n);

		// Streams are placed one after another in the order of their last event's seq.
		usable.sort((a, b) -> Double.compare(a.events.get(a.events.size() - 1).seq, b.events.get(b.events.size() - 1).seq));

		double prevEnd = 0;
		for (Stream st : usable) {
			// Each stream starts at least 50 columns after the previous one ends and no earlier
			// than the column of its last event.
			double lo = Math.max(prevEnd + 50, lowerBoundIndex(seqs, st.events.get(st.events.size() - 1).seq));
			int last = n - 1;
			double hi = Math.min(last, lo);

			List<SyncEvent> samples = new ArrayList<>();
			for (SyncEvent e : st.events) if (e.gps == 0 && e.value() > 0.5) samples.add(e);
			double s0, s1;
			if (smooth != null && samples.size() >= 40) {
				// Keeps about 700 scored samples at most: 2100 samples give a stride of 3.
				int stride = (int) Math.max(1, Math.floor(samples.size() / 700.0));
				List<SyncEvent> sub = new ArrayList<>();
				for (int i = 0; i < samples.size(); i += stride) sub.add(samples.get(i));
				int nEch = n; double[] fondo = smooth;
				// error medio recortado a 3 m entre la profundidad de la sonda y el fondo en la columna encajada
				ScoreFn F = (a, b, kf, kv) -> {
					double t = 0;
					for (SyncEvent e : sub) {
						double raw = JsMath.round(colAt(e.streamTime / st.totalTime, a, b, kf, kv));
						double ref = raw >= 0 && raw < nEch ? fondo[(int) raw] : Double.NaN;
						t += Double.isNaN(ref) ? 3.0 : Math.min(3.0, Math.abs(e.value() - ref));
					}
					return t / sub.size();
				};
				// Score of the default placement, from the end of the previous stream to hi.
				double baseScore = F.score(prevEnd, hi, Double.NaN, 0);
				double nd = n;
				// For n = 10000: M = 500 columns, coarse = 40 and steps {40, 4}.
				double M = JsMath.round(nd * 0.05);
				double coarse = nd / 250.0;
				double[] steps = { Math.max(20, JsMath.round(coarse)), Math.max(4, JsMath.round(nd / 2500.0)) };
				s0 = prevEnd; s1 = hi;
				double bestScore = baseScore;
				// rejilla gruesa y después fina de rectas [g, h]
				for (int pass = 0; pass < 2; pass++) {
					double step = steps[pass];
					// The first step is never below coarse, so pass 0 always scans the wide
					// window; pass 1 searches ±10 steps around the best so far only when n exceeds
					// 1000, and otherwise repeats the wide scan with a step of 4.
					boolean fine = step < coarse;
					double g = fine ? Math.max(Math.max(prevEnd - M, 0), s0 - step * 10) : Math.max(0, prevEnd - M);
					double gEnd = fine ? s0 + step * 10 : lo;
					double hStart = fine ? s1 - step * 10 : lo - M;
					double hEnd = Math.min(last, fine ? s1 + step * 10 : lo + M);
					for (; g <= gEnd; g += step)
						for (double h = Math.max(hStart, g + 200); h <= hEnd; h += step) {
							double t = F.score(g, h, Double.NaN, 0);
							if (t < bestScore) { s0 = g; s1 = h; bestScore = t; }
						}
				}

				// rodilla: tramos start→kv y kv→s1; solo cuenta si mejora la recta en un 20 %
				double span = s1 - s0;
				// Knee positions step by at least 10 columns, and start positions by at least 20.
				double stepFrac = Math.max(10, JsMath.round(span / 120));
				double bandStep = Math.max(20, JsMath.round(nd / 500));
				Knee bestKnee = null;
				// Tries knee fractions 0.1 to 0.9, start columns within six bands of s0 and knee
				// columns within 40 steps of the proportional point, kept 50 columns inside both
				// ends.
				for (int fc = 1; fc <= 9; fc++) {
					double f = fc / 10.0;
					double band = 6 * bandStep;
					double center = s0 + f * span;
					for (double start = Math.max(prevEnd, s0 - band); start <= s0 + band; start += bandStep) {
						double reach = 40 * stepFrac;
						for (double kv = Math.max(start + 50, center - reach); kv <= Math.min(s1 - 50, center + reach); kv += stepFrac) {
							double t = F.score(start, s1, f, kv);
							if (bestKnee == null || t < bestKnee.score) bestKnee = new Knee(t, start, s1, f, kv);
						}
					}
				}
				// A knee is kept only if it scores below 80 % of the best straight line.
				if (bestKnee == null || !(bestKnee.score < 0.8 * bestScore)) bestKnee = null;
				// Fallback when the line starts inside the previous stream: a knee starting at
				// prevEnd. With s0 900, prevEnd 1000 and s1 2000, f = min(0.5, 150 / 1100) ≈ 0.136
				// and kv ≈ 1050. This knee replaces the line score without being compared to it.
				if (bestKnee == null && s0 < prevEnd && s1 - prevEnd > 400) {
					// la recta empieza antes del final del recorrido previo: rodilla desde prevEnd
					double f = Math.min(0.5, ((prevEnd - s0) * 0.5 + prevEnd - s0) / span);
					double kv = s0 + f * span;
					bestKnee = new Knee(F.score(prevEnd, s1, f, kv), prevEnd, s1, f, kv);
				}
				if (bestKnee != null) { bestScore = bestKnee.score; s0 = bestKnee.rangeStart; s1 = bestKnee.rangeEnd; }
				// se adopta solo con error medio ≤ 0,75 m y claramente mejor que la recta inicial
				if (bestScore <= 0.75 && bestScore <= 0.7 * baseScore + 0.05) { if (bestKnee != null) st.knee = bestKnee; }
				else { s0 = prevEnd; s1 = hi; }
			} else { s0 = prevEnd; s1 = hi; }

			// recolocar cada evento por la geometría elegida, interpolando la seq entre columnas
			for (SyncEvent e : st.events) {
				// frac runs from 0 to 1 over the stream's own time and sets where each event falls
				// along the chosen line or knee.
				double frac = st.totalTime > 0 ? e.streamTime / st.totalTime : 0, raw;
				if (st.knee != null) {
					if (frac <= st.knee.kneeFraction) raw = frac / st.knee.kneeFraction * (st.knee.kneeValue - s0) + s0;
					else raw = (s1 - st.knee.kneeValue) * ((frac - st.knee.kneeFraction) / (1 - st.knee.kneeFraction)) + st.knee.kneeValue;
				} else raw = (s1 - s0) * frac + s0;
				double pos = Math.max(0, Math.min(last, raw));
				int i0 = (int) Math.floor(pos), i1 = Math.min(last, i0 + 1);
				double base = seqs[i0];
				// Converts the fractional column to seq by interpolating between neighbouring
				// echoes: position 10.25 between seq 400 and 404 gives 401 for a GPS point and
				// 401.01 for a sounder reading, which keeps GPS first after the re-sort.
				e.setSeq(base + (pos - i0) * (seqs[i1] - base) + (e.gps == 1 ? 0 : 0.01)); // desempate
			}
			// The end of this stream is the floor for placing the next one.
			st.startCol = s0; st.endCol = s1; prevEnd = s1;
		}
		info("[gps] " + usable.size() + " recorridos GPS entrelazados (la hora GPS retrocede " + jumps + " veces) → recolocados");
		return resort(gpsTrack, distances);
	}

	// ---- retraso variable GPS/sonda: realignNavDelay ------------------------------------------------
	// Alinea por programación dinámica el perfil de la sonda (medianas por intervalos de tiempo) con el
	// fondo suavizado (medianas por bloques de columnas); de la traza sale una curva monótona
	// tiempo→columna que solo se aplica si mejora claramente el casado.

	private static double[] smoothedBottom(Bot bottom, int n) {
		// Median of the valid bottom values in a window of ±7 columns (upper middle for even
		// counts); columns with none stay NaN.
		double[] raw = new double[n]; Arrays.fill(raw, Double.NaN);
		for (int k = 0; k < bottom.n; k++) {
			int i = bottom.idx[k]; double v = bottom.val[k];
			if (i >= 0 && i < n && v > 0.5) raw[i] = v;
		}
		double[] out = new double[n]; Arrays.fill(out, Double.NaN);
		double[] win = new double[15];
		for (int i = 0; i < n; i++) {
			int k = 0;
			for (int c = Math.max(0, i - 7); c <= Math.min(n - 1, i + 7); c++) if (!Double.isNaN(raw[c])) win[k++] = raw[c];
			if (k > 0) { Arrays.sort(win, 0, k); out[i] = win[k >> 1]; }
		}
		return out;
	}

	/**
	 * Upper middle for even counts; NaN for an empty list.
	 */
	private static double median(List<Double> vals) {
		if (vals.isEmpty()) return Double.NaN;
		double[] a = new double[vals.size()];
		for (int i = 0; i < a.length; i++) a[i] = vals.get(i);
		Arrays.sort(a);
		return a[a.length >> 1];
	}

	private static double valueAt(double[] arr, int i) { return i >= 0 && i < arr.length ? arr[i] : Double.NaN; }

	// media de |profundidad - fondo suavizado| (recortada a 3 m) sobre las lecturas con fondo
	static double alignErr(List<KlfParser.Dist> realDistances, List<KlfParser.Echo> echoes, Bot bottom) {
		// Maps each reading to the first echo whose seq is not below its own, so the result
		// depends on seq alignment only; NaN when nothing can be compared.
		int n = echoes.size();
		if (n == 0 || bottom == null || realDistances.isEmpty()) return Double.NaN;
		double[] seqs = new double[n]; for (int i = 0; i < n; i++) seqs[i] = echoes.get(i).seq;
		double[] smooth = smoothedBottom(bottom, n);
		double sumE = 0; int cnt = 0;
		for (KlfParser.Dist d : realDistances) {
			if (!(d.value > 0.5)) continue;
			int c = lowerBoundIndex(seqs, d.seq); double fondo = smooth[c];
			if (!Double.isNaN(fondo)) { sumE += Math.min(3, Math.abs(d.value - fondo)); cnt++; }
		}
		return cnt > 0 ? sumE / cnt : Double.NaN;
	}

	static NavResult realignNavDelay(List<KlfParser.GpsPt> gpsTrack, List<KlfParser.Dist> distances,
			List<KlfParser.Echo> echoes, List<KlfParser.Dist> bottom) {
		return realignNavDelay(gpsTrack, distances, echoes, bottom == null ? null : Bot.of(bottom));
	}

	static NavResult realignNavDelay(List<KlfParser.GpsPt> gpsTrack, List<KlfParser.Dist> distances,
			List<KlfParser.Echo> echoes, Bot bottom) {
		int n = echoes.size();
		// Both the size limits and a non-empty bottom are required, otherwise the lists are
		// returned untouched.
		if (gpsTrack.size() < 50 || distances.size() < 100 || n < 1000 || bottom == null || bottom.isEmpty()) return unchanged(gpsTrack, distances);

		// eje de tiempo común sobre la hora grabada, desenvolviendo el paso de medianoche
		List<SyncEvent> evs = new ArrayList<>();
		// Unlike untangleGpsStreams, every point and reading enters, including those without a
		// recorded time.
		for (KlfParser.GpsPt p : gpsTrack) { SyncEvent e = new SyncEvent(); e.gpsPt = p; e.seq = p.seq; e.sec = p.nmeaSec; e.gps = 1; evs.add(e); }
		for (KlfParser.Dist d : distances) { SyncEvent e = new SyncEvent(); e.dist = d; e.seq = d.seq; e.sec = d.nmeaSec; e.gps = 0; evs.add(e); }
		evs.sort(EV_ORDER);
		double offset = 0, prevSec = 0, t0Sec = 0; boolean anchored = false, prevValid = false;
		for (SyncEvent e : evs) {
			if (Double.isNaN(e.sec) || Double.isInfinite(e.sec)) continue;
			double s = e.sec + offset;
			// A drop of almost a full day is midnight passing: 86399 followed by 1 becomes 86401.
			if (prevValid && s - prevSec < -85800) { offset += 86400; s += 86400; }
			// Any other step back of more than 2 s abandons the pass.
			if (prevValid && s - prevSec < -2) return unchanged(gpsTrack, distances); // la hora retrocede
			if (!anchored) { t0Sec = s; anchored = true; }
			// Times are measured from the first timed event.
			e.navTime = s - t0Sec; e.hasT = true;
			prevSec = s; prevValid = true;
		}
		if (!anchored) return unchanged(gpsTrack, distances);
		// eventos sin hora: la del anterior, o la del siguiente al principio
		double lastT = 0; boolean seen = false;
		// Untimed events take the previous event's time; the backward loop then gives leading
		// untimed events the next time, or 0 when none exists.
		for (SyncEvent e : evs) { if (e.hasT) { lastT = e.navTime; seen = true; } else if (seen) { e.navTime = lastT; e.hasT = true; } }
		lastT = 0; seen = false;
		for (int i = evs.size() - 1; i >= 0; i--) { SyncEvent e = evs.get(i); if (!e.hasT) { e.navTime = seen ? lastT : 0; e.hasT = true; } else { lastT = e.navTime; seen = true; } }
		double durSec = evs.get(evs.size() - 1).navTime;
		// Recordings shorter than two minutes are left as they are.
		if (durSec < 120) return unchanged(gpsTrack, distances);

		double[] seqs = new double[n]; for (int i = 0; i < n; i++) seqs[i] = echoes.get(i).seq;
		double[] smooth = smoothedBottom(bottom, n);
		List<SyncEvent> pts = new ArrayList<>();
		for (SyncEvent e : evs) if (e.gps == 0 && e.value() > 0.5) pts.add(e);
		if (pts.size() < 100) return unchanged(gpsTrack, distances);

		// casado actual: media de |profundidad - fondo suavizado| (recortada a 3 m)
		int cntE = 0; double sumE = 0;
		for (SyncEvent p : pts) {
			int c = lowerBoundIndex(seqs, p.seq); double fondo = valueAt(smooth, c);
			if (!Double.isNaN(fondo)) { sumE += Math.min(3, Math.abs(p.value() - fondo)); cntE++; }
		}
		// Below 30 % coverage the current fit counts as infinite, so the later test then rests
		// only on the proposed error being at most 0.8 m.
		double errBefore = cntE >= pts.size() * 0.3 ? sumE / cntE : Double.POSITIVE_INFINITY;

		// Bins are at least 1 s wide and number about 2000 at most: 5000 s gives 3 s bins and 1667
		// of them.
		double binSec = Math.max(1, Math.ceil(durSec / 2000));
		int lastBin = (int) Math.floor(durSec / binSec);
		int nBins = lastBin + 1;
		// Column blocks are sized so their count roughly equals the bin count: 20000 echoes and
		// 1667 bins give 12 columns per block and 1667 blocks.
		int perBlock = (int) Math.max(1, JsMath.round((double) n / nBins));
		int nBlocks = (int) Math.ceil((double) n / perBlock);
		List<List<Double>> bins = new ArrayList<>(nBins);
		for (int b = 0; b < nBins; b++) bins.add(new ArrayList<>());
		// The last event can fall exactly at durSec, hence the clamp to the last bin.
		for (SyncEvent p : pts) bins.get((int) Math.max(0, Math.min(lastBin, Math.floor(p.navTime / binSec)))).add(p.value());
		double[] binArr = new double[nBins]; for (int b = 0; b < nBins; b++) binArr[b] = median(bins.get(b));
		double[] blockArr = new double[nBlocks];
		for (int b = 0; b < nBlocks; b++) {
			List<Double> blk = new ArrayList<>();
			for (int i = b * perBlock; i < Math.min(n, (b + 1) * perBlock); i++) if (!Double.isNaN(smooth[i])) blk.add(smooth[i]);
			blockArr[b] = median(blk);
		}
		// DP: 1 = diagonal, 2 = un intervalo por dos bloques, 3 = dos intervalos por un bloque, 0 = inicio
		int size = nBins * nBlocks;
		double[] dp = new double[size]; Arrays.fill(dp, 1e30);
		byte[] back = new byte[size];
		// A path may begin anywhere in the first 10 % of blocks along bin 0, or the first 10 % of
		// bins along block 0; a start cell costs twice its own cost.
		int syncStart = (int) Math.ceil(nBins * 0.1), syncEnd = (int) Math.ceil(nBlocks * 0.1);
		for (int bi = 0; bi < nBins; bi++) for (int bj = 0; bj < nBlocks; bj++) {
			double c = cost(binArr, blockArr, bi, bj);
			int k = bi * nBlocks + bj; double bestP = 1e30; byte bp = 0;
			if ((bi == 0 && bj <= syncEnd) || (bj == 0 && bi <= syncStart)) bestP = c * 2;
			// A diagonal move adds its cell twice, while a slanted move adds the skipped cell
			// twice and its own once, so dividing by the cell count at the end compares paths of
			// different length.
			if (bi > 0 && bj > 0 && dp[k - nBlocks - 1] + c * 2 < bestP) { bestP = dp[k - nBlocks - 1] + c * 2; bp = 1; }
			if (bi > 0 && bj > 1) { double p = dp[k - nBlocks - 2] + cost(binArr, blockArr, bi, bj - 1) * 2 + c; if (p < bestP) { bestP = p; bp = 2; } }
			if (bi > 1 && bj > 0) { double p = dp[k - 2 * nBlocks - 1] + cost(binArr, blockArr, bi - 1, bj) * 2 + c; if (p < bestP) { bestP = p; bp = 3; } }
			dp[k] = bestP; back[k] = bp;
		}
		// mejor final (costo normalizado por la longitud) cerca de la última fila o la última columna
		int ci = lastBin, cj = nBlocks - 1;
		double bestEnd = 1e30;
		// Ends are searched near the last bin or the last block, each divided by the path length
		// so that shorter and longer paths compare fairly.
		for (int j = nBlocks - 1 - syncEnd; j < nBlocks; j++) { double c = valueAt(dp, lastBin * nBlocks + j) / (nBins + j); if (c < bestEnd) { bestEnd = c; cj = j; } }
		for (int i = lastBin - syncStart; i < nBins; i++) { double c = valueAt(dp, i * nBlocks + nBlocks - 1) / (i + nBlocks); if (c < bestEnd) { bestEnd = c; cj = nBlocks - 1; ci = i; } }
		// Cells never reached keep 1e30, so no valid end means no change.
		if (!(bestEnd < 1e30)) return unchanged(gpsTrack, distances);
		// traza de regreso: se guardan los pares (tiempo, columna) cuyo perfil casa a menos de 0,8 m
		List<double[]> path = new ArrayList<>();
		while (true) {
			double bV = binArr[ci], mV = blockArr[cj];
			// Stores the bin centre in seconds and the block centre in columns, only where the two
			// profiles agree.
			if (!Double.isNaN(bV) && !Double.isNaN(mV) && Math.abs(bV - mV) < 0.8) path.add(new double[]{ (ci + 0.5) * binSec, (cj + 0.5) * perBlock });
			byte mv = back[ci * nBlocks + cj];
			// A start cell has no back move, which ends the trace.
			if (mv == 0) break;
			if (mv == 1) { ci--; cj--; }
			else if (mv == 2) { ci--; cj -= 2; }
			else { ci -= 2; cj--; }
		}
		// Reversed so the pairs run forward in time.
		Collections.reverse(path);
		if (path.size() < 20) return unchanged(gpsTrack, distances);
		// curva tiempo→columna: recta media más la mediana de los residuos a ±30 s, forzada a no decrecer
		double slope0 = n / durSec;
		double[] residG = new double[path.size()];
		for (int q = 0; q < path.size(); q++) residG[q] = path.get(q)[1] - path.get(q)[0] * slope0;
		double[] trend = new double[path.size()];
		for (int q = 0; q < path.size(); q++) {
			double t0 = path.get(q)[0]; List<Double> nb = new ArrayList<>();
			// Residuals from pairs within ±30 s on both sides feed the local median.
			for (int k = q; k >= 0 && path.get(k)[0] >= t0 - 30; k--) nb.add(residG[k]);
			for (int k = q + 1; k < path.size() && path.get(k)[0] <= t0 + 30; k++) nb.add(residG[k]);
			trend[q] = median(nb);
		}
		double[] knotT = new double[path.size()], knotCol = new double[path.size()];
		int knotN = 0;
		for (int q = 0; q < path.size(); q++) {
			double col = path.get(q)[0] * slope0 + trend[q];
			// A knot is dropped when it would fall below the previous one, so the curve never
			// decreases.
			if (knotN <= 0 || !(col < knotCol[knotN - 1])) { knotT[knotN] = path.get(q)[0]; knotCol[knotN] = col; knotN++; }
		}
		final int knotCount = knotN;
		// interpolación lineal entre nudos; fuera de ellos, prolongación con la pendiente media
		DoubleUnaryOperator warp = t -> {
			// Before the first knot and after the last, the curve continues with the average
			// slope.
			if (t <= knotT[0]) return knotCol[0] + (t - knotT[0]) * slope0;
			if (t >= knotT[knotCount - 1]) return knotCol[knotCount - 1] + (t - knotT[knotCount - 1]) * slope0;
			int lo = 0, hi = knotCount - 1;
			// Binary search for the two knots bracketing t.
			while (hi - lo > 1) { int mid = (lo + hi) >> 1; if (knotT[mid] <= t) lo = mid; else hi = mid; }
			double frac = knotT[hi] > knotT[lo] ? (t - knotT[lo]) / (knotT[hi] - knotT[lo]) : 0;
			return knotCol[lo] + frac * (knotCol[hi] - knotCol[lo]);
		};
		// casado con la curva propuesta; se aplica solo si mejora de verdad
		int cntN = 0; double sumN = 0;
		for (SyncEvent p : pts) {
			// Rounds to a column and scores it like errBefore, with columns outside the echogram
			// not counted.
			double c = JsMath.round(warp.applyAsDouble(p.navTime)); double fondo = c >= 0 && c < n ? smooth[(int) c] : Double.NaN;
			if (!Double.isNaN(fondo)) { sumN += Math.min(3, Math.abs(p.value() - fondo)); cntN++; }
		}
		double errAfter = cntN >= pts.size() * 0.3 ? sumN / cntN : Double.POSITIVE_INFINITY;
		// All three tests must pass: 1.2 m falling to 0.7 m is at most 0.8, at most 0.84 and gains
		// 0.5, so the warp is applied.
		if (!(errAfter <= 0.8 && errAfter <= errBefore * 0.7 && errBefore - errAfter >= 0.3)) {
			info(String.format(Locale.ROOT, "[gps] retraso GPS/sonda: sin cambios (casado %.2f → %.2f m)", errBefore, errAfter));
			return unchanged(gpsTrack, distances);
		}
		double maxShift = 0;
		for (SyncEvent e : evs) {
			// Every event is moved, including GPS points and readings without their own time, by
			// the time given to it above.
			double pos = Math.max(0, Math.min(n - 1, warp.applyAsDouble(e.navTime)));
			int i0 = (int) Math.floor(pos), i1 = Math.min(n - 1, i0 + 1);
			// Largest move, in columns, from each event's former column.
			maxShift = Math.max(maxShift, Math.abs(pos - lowerBoundIndex(seqs, e.seq)));
			double base = seqs[i0];
			e.setSeq(base + (pos - i0) * (seqs[i1] - base) + (e.gps == 1 ? 0 : 0.01));
		}
		info(String.format(Locale.ROOT, "[gps] GPS/sonda grabados con retraso variable → recolocados (casado %.2f → %.2f m, desfase máx. %d columnas)",
			errBefore, errAfter, Math.round(maxShift)));
		return resort(gpsTrack, distances);
	}

	/**
	 * The mismatch is capped at 3 m so single outliers cannot dominate the alignment.
	 */
	private static double cost(double[] binArr, double[] blockArr, int bi, int bj) {
		double bV = binArr[bi], mV = blockArr[bj];
		if (!Double.isNaN(bV) && !Double.isNaN(mV)) return Math.min(3, Math.abs(bV - mV));
		return 1; // sin dato en alguno de los dos: costo fijo
	}

	// primer índice con seqs[i] >= target en la serie ordenada; como mucho length - 1
	private static int lowerBoundIndex(double[] seqs, double target) {
		// Returns length - 1 when every value is below the target.
		int lo = 0, hi = seqs.length - 1;
		while (lo < hi) { int mid = (lo + hi) >> 1; if (seqs[mid] < target) lo = mid + 1; else hi = mid; }
		return lo;
	}

	// Detector del fondo: media móvil de ±6 muestras y filtro de escalón sobre índices escalados;
	// se queda con la respuesta máxima, ponderada por el índice, que supere el umbral.
	static final class Bottom {
		/**
		 * Sets the first index searched: with a resolution of 0.02, T is 0.0214, ceil(0.45 / T) is
		 * 22, and the search starts at 15.
		 */
		static final double NEAR_FIELD = 0.45;
		private static final int ISTART = 4, INIT_WIN = 6;
		private static final double C1 = -3, C2 = 8, C3 = 5, C4 = -1, C5 = -1;
		private static final double T1 = 1.07, S2 = 1.04, S3 = 1.06, S4 = 1.1, S5 = 1.15;
		private static final double minRange = 0, maxRange = 1000, gainSlope = 1, threshold = 1;
		/**
		 * gainSlopeInv evaluates to 1000 and thresholdInt to 10^7, the score a candidate must
		 * beat.
		 */
		private static final double gainSlopeInv = Math.floor(maxRange);
		private static final double thresholdInt = gainSlopeInv * 10 * maxRange * threshold;
		private double[] cash = new double[0];
		/**
		 * Scaled-index tables by sample count, discarded all at once when more than 64 are held.
		 */
		private final Map<Integer, int[]> idxCache = new HashMap<>();

		double depth(byte[] beam, int len, double res, double off) {
			if (cash.length < len) cash = new double[len];
			double[] mean = cash;
			{
				// mean[i] is ten times the average of samples i - 6 up to i + 5, clipped to start
				// at sample 4 and end at len. A constant amplitude of 20 gives 200.
				long sum = 0;
				for (int i = ISTART; i < Math.min(ISTART + INIT_WIN, len); i++) sum += beam[i] & 0xff;
				for (int i = ISTART; i < len; i++) {
					int hi = i + INIT_WIN, lo = i - INIT_WIN;
					int cnt = Math.min(hi, len) - Math.max(lo, ISTART);
					mean[i] = cnt > 0 ? (sum * 10.0) / cnt : 0;
					if (hi < len) sum += beam[hi] & 0xff;
					if (lo >= ISTART) sum -= beam[lo] & 0xff;
				}
			}
			// Scaled resolution that converts between sample index and depth.
			double T = res * T1;
			int indexStart = (int) Math.max(Math.max(ISTART, Math.ceil(NEAR_FIELD / T) - 7),
				Math.floor((minRange <= 0 ? 0 : minRange) / T));
			// The search ends at ceil(1000 / T), or at len - 1 if that comes first; the loop
			// excludes this end.
			int indexEnd = (int) Math.min(len - 1, Math.ceil(maxRange / T));
			// los índices escalados solo dependen de la longitud: se guardan por longitud
			int[] cidx = idxCache.get(len);
			if (cidx == null) {
				cidx = new int[len * 4];
				for (int i = 0; i < len; i++) {
					// For i = 93, base is 100 and the four indices are 104, 106, 110 and 115, each
					// capped at len - 1.
					int b = i * 4, base = i + 7;
					cidx[b] = (int) Math.min(Math.floor(S2 * base), len - 1);
					cidx[b + 1] = (int) Math.min(Math.floor(S3 * base), len - 1);
					cidx[b + 2] = (int) Math.min(Math.floor(S4 * base), len - 1);
					cidx[b + 3] = (int) Math.min(Math.floor(S5 * base), len - 1);
				}
				if (idxCache.size() > 64) idxCache.clear();
				idxCache.put(len, cidx);
			}
			int px = -1;
			double pi = thresholdInt;
			for (int i = indexStart; i < indexEnd; i++) {
				int ii = cidx[i * 4], jj = cidx[i * 4 + 1], kk = cidx[i * 4 + 2], ll = cidx[i * 4 + 3];
				double h = C1 * mean[i] + C2 * mean[ii] + C3 * mean[jj] + C4 * mean[kk] + C5 * mean[ll];
				// Multiplies h by (1000 + i), so deeper indices need less raw response: at i =
				// 100, h must exceed about 9091.
				double current = gainSlopeInv * h + h * i;
				if (current > pi) { pi = current; px = i; }
			}
			if (px < 0) return Double.NaN;
			// Converts the winning index back to depth: px = 93, res 0.02 and no offset give 100 ×
			// 1.07 × 0.02 = 2.14.
			return (px + 7) * T1 * res + off;
		}
	}
}
