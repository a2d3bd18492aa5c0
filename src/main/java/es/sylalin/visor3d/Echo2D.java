/*
 * Turns sonar echo records into ARGB pixel arrays. Each record column's 0..255 amplitudes are read
 * from EchoData, optionally thinned by a depth-dependent noise filter, resampled over the visible
 * distance window and mapped through a 256-entry lookup table built from a palette and low/high
 * levels. With one record, columns run left to right and distance grows downwards; with two, each
 * row is a column and the two channels grow outwards from the centre. render() first auto-fits the
 * distance window, then draws, copying unchanged columns from the previous frame when size, colour
 * signature and window match. Scrolling, zoom, playback, playhead, grid labels and time text all
 * share the scrollX/zoom state.
 */
package es.sylalin.visor3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Renderizado 2D del sonar.
 *
 * Los valores de amplitud se tratan como 0..255 y se convierten a color
 * mediante una tabla de paleta y niveles.
 */
public final class Echo2D {
    /**
     * Fill for pixels whose column lies outside the record, and for the whole frame when the
     * record has no columns.
     */
    private static final int BG = 0xFF080B14;

    // ===== Filtro de ruido =====
    public static final int AUTO_LOW_SINGLE = 8;
    public static final int AUTO_LOW_MIRROR = 3;
    /**
     * Fraction of the visible window, counted from scrollX, where the playhead sits; playheadCol
     * and scrollToCol both use it, so they undo each other up to flooring and clamping.
     */
    public static final double APP_ECHO_POS = 0.94;
    /**
     * The constructor passes this to setNoiseLevel, which gives a noise floor of 3 × 12 = 36
     * amplitude units.
     */
    public static final int DEFAULT_NOISE = 3;
    public static final int[] NOISE_LEVELS = { 0, 3, 4, 5 };

    // ===== Paletas =====
    public static final String[] PALETTE_IDS = {
            "fuego", "ice", "midnight", "dureza", "violeta", "nocturna",
            "rosa", "infierno", "terracota", "carbonnoche" };
    /**
     * PALETTE_IDS, PALETTE_NAMES, PALETTE_AUTO_HIGH, PAL_COLORS and PAL_LEVELS share one palette
     * index (ten entries each), so a new palette must go in the same position in every one of
     * them.
     */
    public static final String[] PALETTE_NAMES = {
            "Fuego", "Ice", "Midnight", "Dureza", "Violeta", "Nocturna",
            "Rosa", "Infierno", "Terracota", "Carbón Noche" };
    public static final int[] PALETTE_AUTO_HIGH = { 75, 120, 60, 75, 120, 75, 60, 75, 75, 60 };
    /**
     * The field initialisers of low and high equal the single pair; the constructor loads the
     * mirror pair only when a second record is given.
     */
    public static final int[] DEFAULT_LEVELS_SINGLE = { 0, 75 };
    public static final int[] DEFAULT_LEVELS_MIRROR = { 0, 60 };

    /** Colores de paso (RGB) de cada paleta. */
    private static final int[][][] PAL_COLORS = {
            { {0, 0, 0}, {0, 0, 0}, {60, 0, 0}, {150, 20, 0}, {230, 80, 0},
              {255, 160, 0}, {255, 230, 120}, {255, 255, 255} },
            { {0, 0, 70}, {0, 40, 150}, {0, 100, 230}, {0, 180, 255}, {0, 240, 255}, {80, 255, 230}, {170, 255, 255},
              {230, 255, 255}, {255, 255, 255} },
            { {51, 128, 255}, {51, 102, 230}, {77, 77, 204}, {102, 51, 179}, {128, 51, 153}, {153, 77, 128},
              {179, 102, 102}, {204, 128, 77}, {230, 153, 51}, {255, 179, 26} },
            { {0, 0, 0}, {0, 0, 0}, {0, 20, 120}, {0, 170, 200}, {30, 200, 40}, {255, 230, 0}, {255, 120, 0},
              {230, 20, 20}, {255, 255, 255} },
            { {0, 0, 0}, {0, 0, 0}, {40, 0, 60}, {110, 0, 160}, {200, 40, 220}, {255, 120, 255}, {255, 255, 255} },
            { {0, 0, 0}, {0, 0, 0}, {25, 32, 62}, {55, 60, 95}, {140, 70, 15}, {230, 130, 30}, {255, 190, 80},
              {255, 240, 200} },
            { {0, 0, 0}, {0, 0, 0}, {26, 5, 18}, {107, 16, 80}, {194, 42, 143}, {255, 122, 200}, {255, 225, 242} },
            { {0, 0, 0}, {25, 8, 45}, {80, 15, 80}, {150, 30, 70}, {210, 70, 35}, {245, 135, 15}, {252, 200, 60},
              {255, 250, 200} },
            { {0, 0, 0}, {38, 18, 12}, {92, 42, 25}, {150, 72, 40}, {200, 110, 60}, {232, 160, 105}, {248, 205, 165},
              {255, 240, 220} },
            { {0, 0, 0}, {0, 0, 0}, {30, 30, 34}, {62, 62, 70}, {105, 105, 112}, {150, 25, 20}, {235, 40, 30},
              {255, 95, 60}, {255, 190, 150} } };
    /** Nivel (0..255) de cada color de paso. */
    private static final int[][] PAL_LEVELS = {
            { 0, 18, 50, 110, 160, 200, 235, 255 },
            { 0, 30, 60, 95, 130, 170, 210, 235, 255 },
            { 0, 28, 56, 84, 112, 140, 168, 196, 224, 255 },
            { 0, 18, 40, 90, 130, 170, 205, 235, 255 },
            { 0, 18, 45, 110, 165, 210, 255 },
            { 0, 18, 60, 100, 145, 195, 230, 255 },
            { 0, 18, 45, 105, 165, 215, 255 },
            { 0, 16, 45, 85, 125, 165, 205, 255 },
            { 0, 16, 45, 85, 125, 165, 205, 255 },
            { 0, 16, 45, 85, 125, 165, 205, 235, 255 } };

    /**
     * Positions are in pixels; in single mode lineY is the y of a horizontal grid line, in dual
     * mode it holds the x of a vertical line.
     */
    public static final class GridLabel {
        public double x, y;
        public String text;
        public boolean hasLine;
        public double lineY;
    }

    // ===== Estado =====
    private final EchoData main;
    private final EchoData second;
    /**
     * Fixed at construction by whether a second record was given; it selects rotated drawing and
     * makes every scroll calculation use the height, not the width, as the number of visible
     * columns.
     */
    public final boolean dualRotated;
    /**
     * In the shown code this only picks the auto-distance margin factor; it starts equal to
     * dualRotated.
     */
    public boolean mirrorSide;

    /** Rango completo del archivo (máximo de los dos canales en modo doble). */
    public final double distOrigFrom = 0.0;
    /**
     * Upper bound that applyAutoDistance clamps the window to; falls back to 1 when neither record
     * has a positive maxRange, so the range is never empty.
     */
    public final double distOrigTo;

    private int palIndex = 0;
    /**
     * Percentages fed to levelTable; new values take effect only through rebuild().
     */
    private double low = 0, high = 75;
    /**
     * Amplitude threshold of the noise filter (level × 12); 0 skips both the bottom lookup and the
     * filter in colAmp.
     */
    private int noiseFloor = 0;

    /**
     * 256 opaque ARGB colours indexed by amplitude; rebuilt whenever palette or levels change.
     */
    private int[] colorLut;
    /**
     * Per-channel scratch buffers reused for every column; colAmp returns them directly, so a
     * column's samples stay valid only until the next colAmp call for the same channel.
     */
    private byte[] colBuf = new byte[4096];
    private byte[] colBufSecond = new byte[4096];

    // ===== Caché del filtro de ruido por columna =====
    private int generation = 1;
    /**
     * Entry i is valid only while cacheGen[i] equals generation; generation starts at 1, so the
     * zero-filled array starts out all stale, and bumping it invalidates every entry without
     * touching the arrays.
     */
    private int[] cacheGen;
    private double[] cacheBottom;
    private byte[] cacheChannel;
    /**
     * Counts entries filled since the last clear; colAmp clears the cache once this passes 6000.
     */
    private int cacheSize = 0;
    /**
     * Last accepted bottom depth in metres, carried from column to column when a column has no
     * usable depth; NaN means none yet, which turns the filter off because NaN > 0 is false.
     */
    private double lastBottomM = Double.NaN;

    /** Índice de la paleta con ese id, o 0 si no existe. */
    public static int paletteIndex(String id) {
        // Linear search; a null id also ends at 0, because equals on a non-null string returns
        // false for null.
        for (int i = 0; i < PALETTE_IDS.length; i++) {
            if (PALETTE_IDS[i].equals(id)) return i;
        }
        return 0;
    }

    /** Tabla RGB de 256 entradas interpolando los colores de paso de la paleta. */
    static int[] colorTable(int p) {
        int[][] stops = PAL_COLORS[p];
        int[] levels = PAL_LEVELS[p];
        int[] table = new int[256];
        int n = stops.length;
        int seg = 0;
        // seg only moves forward as v rises, so each level row must ascend from 0 to 255; the n −
        // 2 cap keeps seg + 1 inside the stops. Example, palette 0, v = 34: seg passes level 18
        // and stops at 1 with a = 18, b = 50, t = 0.5, so red = round(0 × 0.5 + 60 × 0.5) = 30.
        for (int v = 0; v < 256; v++) {
            while (seg < n - 2 && v > levels[seg + 1]) seg++;
            int a = levels[seg], b = levels[seg + 1];
            // Two equal neighbouring levels would divide by zero, so t falls back to 0 and the
            // lower stop's colour is used.
            double t = b > a ? (double)(v - a) / (b - a) : 0.0;
            double u = 1.0 - t;
            int r = (int) HqMath.round(stops[seg][0] * u + stops[seg + 1][0] * t) & 0xFF;
            int g = (int) HqMath.round(stops[seg][1] * u + stops[seg + 1][1] * t) & 0xFF;
            int bl = (int) HqMath.round(stops[seg][2] * u + stops[seg + 1][2] * t) & 0xFF;
            // Packed as RRGGBB without alpha; levelTable adds the alpha byte.
            table[v] = r << 16 | g << 8 | bl;
        }
        return table;
    }

    /** Aplica los niveles bajo/alto (en %) a la tabla de colores; resultado opaco. */
    static int[] levelTable(int[] colors, double lo, double hi) {
        int[] lut = new int[256];
        // lo shifts the start of the ramp by 2.5 amplitude units per percent, and the scale
        // spreads hi − lo percent (2.55 units each) over all 256 colours. Example lo = 0, hi = 75:
        // start 0, scale 255 / 191.25 ≈ 1.333, so amplitude 150 maps to colour 200 and amplitudes
        // from about 192 upwards clamp to colour 255.
        double start = Math.floor(2.5 * lo);
        double span = hi - lo;
        // With hi ≤ lo the huge scale turns the ramp into a step: every amplitude above start
        // jumps to the last colour.
        double scale = span > 0 ? 255.0 / (span * 2.55) : 10000.0;
        for (int v = 0; v < 256; v++) {
            double idx = HqMath.round((v - start) * scale);
            lut[v] = colors[idx < 0 ? 0 : idx > 255 ? 255 : (int) idx] | 0xFF000000;
        }
        return lut;
    }

    public Echo2D(EchoData main, EchoData second) {
        this.main = main;
        this.second = second;
        this.dualRotated = second != null;
        this.mirrorSide = second != null;
        double a = main.maxRange;
        double b = second != null ? second.maxRange : 0;
        this.distOrigTo = Math.max(a, b) > 0 ? Math.max(a, b) : 1;
        // These assignments run after the field initialisers of distFrom and distTo, so the
        // visible window starts as the whole file.
        this.distFrom = distOrigFrom;
        this.distTo = distOrigTo;
        if (dualRotated) {
            low = DEFAULT_LEVELS_MIRROR[0];
            high = DEFAULT_LEVELS_MIRROR[1];
        }
        // Cache arrays are sized by the main record, so colAmp caches only indices below main.n.
        cacheGen = new int[main.n];
        cacheBottom = new double[main.n];
        cacheChannel = new byte[main.n];
        // Must run before any render because colorLut starts null; setNoiseLevel then also bumps
        // generation.
        rebuild();
        setNoiseLevel(DEFAULT_NOISE);
    }

    public Echo2D(EchoData main) { this(main, null); }

    public int columns() { return main.n; }

    /** Timestamp de una columna. */
    public long ts(int i) { return main.timestamp(i); }

    /** Datos del registro principal. */
    EchoData data() { return main; }

    // ===== Paleta y niveles =====
    public void setPalette(int idx) {
        palIndex = Math.max(0, Math.min(PALETTE_IDS.length - 1, idx));
        rebuild();
    }
    public int palette() { return palIndex; }
    public void setLevels(double lo, double hi) { low = lo; high = hi; rebuild(); }
    public double low() { return low; }
    public double high() { return high; }

    // ===== Filtro de ruido =====
    public void setNoiseLevel(int level) {
        // Clamps the level to 0..5 and scales it by 12, giving a floor of 0..60; changing it
        // invalidates the cached bottoms.
        noiseFloor = Math.max(0, Math.min(5, level)) * 12;
        clearCache();
    }
    /** Descarta la caché del filtro de ruido y el último fondo detectado. */
    public void resetNoiseState() {
        clearCache();
        // Unlike clearCache alone, this also drops the carried-over bottom, so filtering waits
        // until depthForCol supplies a new one.
        lastBottomM = Double.NaN;
    }
    private void clearCache() { generation++; cacheSize = 0; }

    /** Copia ajustes visibles desde otro renderer. */
    public void copySettings(Echo2D from) {
        this.palIndex = from.palIndex;
        this.low = from.low;
        this.high = from.high;
        this.noiseFloor = from.noiseFloor;
        this.autoFullRange = from.autoFullRange;
        this.autoDistance = from.autoDistance;
        this.blackBeyondData = from.blackBeyondData;
        this.fileRange = from.fileRange;
        // In auto-distance mode the window is recomputed on the next render, so only a manually
        // set window is copied.
        if (!from.autoDistance) {
            this.distFrom = from.distFrom;
            this.distTo = from.distTo;
        }
        rebuild();
        clearCache();
    }

    private void rebuild() {
        // Palette colours are computed first and levels applied on top; any change to palIndex,
        // low or high needs this call.
        colorLut = levelTable(colorTable(palIndex), low, high);
    }

    // ===== Ventana temporal (un px por muestra en zoom=1) =====
    public double gridX() { return zoom > 1 ? HqMath.round(scrollX / zoom) * zoom : scrollX; }

    public void clampScroll(int w, int h) {
        // In rotated mode the record runs vertically, so the view holds h columns. max = n −
        // viewCols × zoom; e.g. 1000 columns, 800 px, zoom 1 keeps scrollX in 0..200, and a record
        // shorter than the view pins scrollX to 0.
        int viewCols = dualRotated ? h : w;
        double max = Math.max(0, main.n - viewCols * zoom);
        if (scrollX < 0) scrollX = 0;
        if (scrollX > max) scrollX = max;
    }

    // ===== Auto-distance =====
    /**
     * Cuando true, el auto-ajuste usa fileRange (si es mayor que 0) en lugar
     * del eco de fondo o de la profundidad de los registros.
     */
    public boolean autoFullRange = false;
    /** Rango usado por el auto-ajuste cuando autoFullRange está activo. */
    public double fileRange = 0;
    /** true = negro donde los datos propios de la columna no llegan. */
    public boolean blackBeyondData;

    /** Profundidad del eco de fondo por columna; se ignoran valores fuera de (0.05, 500). */
    public double[] echoDepth;

    /**
     * Source columns per pixel; scrollX is the possibly fractional source column of the first
     * visible pixel.
     */
    public double zoom = 1;              // >1 acerca (menos columnas)
    public double scrollX = 0;           // primera columna visible
    public double distFrom = 0;          // rango visible [dist] en metros
    public double distTo = 1;
    public boolean autoDistance = true;  // auto-ajusta el rango visible al dibujar
    /** Profundidad del fondo por columna, usada por el filtro de ruido. */
    public double depthForCol[];

    /**
     * Returns the median bottom distance (off + len × res) over at most about 4000 evenly spaced
     * columns, skipping columns with non-positive resolution or length, and 0 when none remain.
     * With an even count it takes the upper middle element, e.g. m = 4 → index 2.
     */
    public double typicalRange() {
        int n = main.n;
        if (n <= 0) return 0;
        int step = Math.max(1, n / 4000);
        double[] tmp = new double[n / step + 1];
        int m = 0;
        for (int i = 0; i < n; i += step) {
            double res = main.res(i), len = main.rawOwnLength(i);
            if (res > 0 && len > 0) { tmp[m++] = main.off(i) + len * res; }
        }
        if (m == 0) return 0;
        Arrays.sort(tmp, 0, m);
        return tmp[Math.min(m - 1, m >> 1)];
    }

    /** Auto-distance: autoajusta solo el rango visible, no el maxRange del archivo. */
    public void applyAutoDistance(int w, int h) {
        if (main.n == 0) return;
        int viewCols = dualRotated ? h : w;
        double visCols = viewCols * zoom;
        // The scanned range is floor(scrollX)..ceil(scrollX + viewCols × zoom), clipped to the
        // record.
        int iFrom = (int)Math.max(0, Math.floor(scrollX));
        int iTo = (int)Math.min(main.n - 1, Math.ceil(scrollX + visCols));
        if (iTo < iFrom) return;
        boolean hasEcho = echoDepth != null && echoDepth.length >= main.n;
        double maxEcho = 0, maxBottom = 0;
        int echoCount = 0;
        for (int i = iFrom; i <= iTo; i++) {
            if (hasEcho) {
                double v = echoDepth[i];
                // NaN fails v > 0.05, so NaN depths are skipped along with out-of-range ones.
                if (v > 0.05 && v < 500 && !Double.isInfinite(v)) {
                    if (v > maxEcho) maxEcho = v;
                    echoCount++;
                }
            }
            // Bottom of the column's own data; zero or NaN resolution and zero length are skipped.
            if (main.res[i] != 0 && !Double.isNaN(main.res[i]) && main.len[i] != 0) {
                double b = main.off[i] + main.len[i] * main.res[i];
                if (b > maxBottom) maxBottom = b;
            }
        }
        // Margen sobre el eco de fondo: 2.5× en espejo, 1.5× en mono.
        double trimFactor = mirrorSide ? 2.5 : 1.5;
        double targetFrom, targetTo;
        // Order of preference: the file range when enabled, then the bottom echo with a margin,
        // then the median record bottom.
        boolean useFileRang = autoFullRange && fileRange > 0;
        if (useFileRang) {
            double L = fileRange;
            targetFrom = 0;
            targetTo = L;
        } else if (echoCount > 0 && maxEcho > 0) {
            // Example, single mode: deepest echo 10 m gives 15 m, then cut to the deepest record
            // bottom if that is shallower, say 12 m.
            double L = maxEcho * trimFactor;
            if (maxBottom > 0) L = Math.min(L, maxBottom);
            targetFrom = 0;
            targetTo = L;
        } else {
            // Fallback: mediana del fondo de los registros de la ventana visible.
            int len = iTo - iFrom;
            // Samples at most about 400 columns, e.g. 2000 visible columns → step 5.
            int step = Math.max(1, (len + 1) / 400);
            double[] tmp = new double[len / step + 1];
            int m = 0;
            for (int i = iFrom; i <= iTo; i += step) {
                if (main.res[i] != 0 && !Double.isNaN(main.res[i]) && main.len[i] != 0) {
                    tmp[m++] = main.off[i] + main.len[i] * main.res[i];
                }
            }
            Arrays.sort(tmp, 0, m);
            // With no valid columns m is 0 and maxBottom is also 0, so the early return below
            // keeps the current window.
            double L = m > 0 ? tmp[m >> 1] : maxBottom;
            targetFrom = 0;
            targetTo = L;
        }
        if (targetTo <= 0) return;  // ventana vacía: conserva la distancia actual
        // The target is clamped to the file range; windows narrower than 1 m are rejected and the
        // previous window stays.
        if (targetTo > distOrigTo) targetTo = distOrigTo;
        if (targetFrom < distOrigFrom) targetFrom = distOrigFrom;
        if (targetTo - targetFrom < 1) return;
        distFrom = targetFrom; distTo = targetTo;
    }

    // ===== Renderizado =====
    public void render(int w, int h, int[] out) {
        // Auto-fit runs before drawing, so the window used for the columns and for the reuse check
        // is current.
        if (autoDistance) applyAutoDistance(w, h);
        if (main.n == 0) { Arrays.fill(out, 0, w * h, BG); return; }
        // Pixels a mode does not write stay 0; the rotated mode leaves them so for rows with no
        // usable data.
        Arrays.fill(out, 0, w * h, 0);
        if (dualRotated) renderDualRotated(w, h, out);
        else renderH(w, h, out);
    }

    /** Amplitud de una columna con el filtro de ruido aplicado. */
    private byte[] colAmp(EchoData d, int i, byte channel, boolean second) {
        double bottom = Double.NaN;
        if (noiseFloor > 0) {
            // Only indices below main.n have cache slots; other columns of the second record are
            // recomputed on every call.
            boolean cacheable = i < cacheGen.length;
            if (cacheable && cacheGen[i] == generation) bottom = cacheBottom[i];
            else {
                int maxLen = d.len[i];
                double off = d.off[i] != 0 && !Double.isNaN(d.off[i]) ? d.off[i] : 0;
                double inferred = depthForCol != null && i < depthForCol.length
                        ? depthForCol[i] : Double.NaN;
                // A depthForCol value is accepted only above 0.3 m and shallower than the column's
                // deepest sample (off + len × res); otherwise the previous accepted bottom is
                // reused, so results depend on the order in which columns are first visited after
                // a clear.
                if (inferred > 0.3 && inferred < off + maxLen * d.res[i])
                    lastBottomM = inferred;
                bottom = lastBottomM;
                // Clearing bumps generation, which also changes sig() and so turns off column
                // reuse on the next render.
                if (cacheSize > 6000) clearCache();
                if (cacheable) {
                    cacheGen[i] = generation;
                    cacheBottom[i] = bottom;
                    cacheChannel[i] = channel;
                    cacheSize++;
                }
            }
        }
        int n = d.len[i];
        byte[] buf = second ? colBufSecond : colBuf;
        if (buf.length < n) {
            // Growing to at least double the size avoids a new allocation for every slightly
            // longer column.
            buf = new byte[Math.max(n, buf.length * 2)];
            if (second) colBufSecond = buf; else colBuf = buf;
        }
        d.read(i, buf);
        // Callers read srcLen right after this call to know how many bytes of the returned buffer
        // are valid.
        srcLen = n;
        if (noiseFloor > 0) filter(buf, n, d, i, bottom);
        return buf;
    }

    private void filter(byte[] buf, int n, EchoData d, int i, double seaBottomM) {
        double res = d.res[i];
        if (seaBottomM > 0 && res > 0) {
            double off = d.off[i] != 0 && !Double.isNaN(d.off[i]) ? d.off[i] : 0;
            // Number of samples above the bottom, e.g. bottom 20 m, off 0, res 0.05 → 400; capped
            // at n, and not positive when the bottom lies above the first sample, in which case
            // nothing is zeroed.
            int seaSkip = (int)Math.min(n, Math.floor((seaBottomM - off) / res));
            int floor = noiseFloor;
            boolean flat = dualRotated;
            for (int k = 0; k < seaSkip; k++) {
                // Single mode raises the threshold near the start of the column: with floor 36, k
                // = 0 gives 90, k = 200 of 400 gives 63, and it nears 36 at the bottom; rotated
                // mode uses 36 throughout. Samples at or below the bottom are never touched.
                double thr = flat ? floor : floor * ((1 - (double)k / seaSkip) * 1.5 + 1);
                if ((buf[k] & 0xFF) < thr) buf[k] = 0;
            }
        }
    }

    /** Firma de los ajustes que cambian el color: si cambia, se repinta todo. */
    private int sig() {
        // generation is part of the hash, so any cache clear forces a full repaint; the LUT
        // contributes every third entry, 86 of 256.
        int h = (noiseFloor * 31 + generation) * 31 + (blackBeyondData ? 1 : 0);
        for (int i = 0; i < 256; i += 3) h = h * 31 + colorLut[i];
        return h;
    }

    // ---------- shiftCache: reuso columna a columna entre frames ----------
    private int[] prevPixels, prevCols;
    /**
     * Snapshot of the last renderH frame and the source column drawn at each x, used to copy
     * columns that show the same source index again.
     */
    private int prevW, prevH, prevSig;
    private double prevFrom, prevTo;

    private int srcLen;
    /**
     * Number of columns copied in the last renderH call; rotated rendering does not update it.
     */
    public int lastReused;

    private void renderH(int w, int h, int[] out) {
        // gridX snaps scrollX to multiples of zoom when zoom > 1 (zoom 2, scrollX 10.3 → 10),
        // which keeps x × zoom + gx on the same source columns while scrolling, so more of them
        // match the previous frame.
        double gx = gridX();
        double dFrom = distFrom, dTo = distTo;
        int[] colOf = new int[w];
        for (int x = 0; x < w; x++) colOf[x] = (int)Math.floor(x * zoom + gx);
        int sig = sig();
        // Reuse needs the same size, colour signature and distance window; columns are then
        // matched only by source index, not by comparing amplitudes.
        boolean canShift = prevPixels != null && prevW == w && prevH == h
                && prevSig == sig && prevFrom == dFrom && prevTo == dTo;
        lastReused = 0;
        int j = 0;
        for (int x = 0; x < w; x++) {
            int col = colOf[x];
            // colOf and prevCols are both non-decreasing, so j only moves forward and the matching
            // is a single linear merge.
            if (canShift && col >= 0 && col < main.n) {
                while (j < w && prevCols[j] < col) j++;
                if (j < w && prevCols[j] == col) {
                    // reutilizar columna previa
                    int p = j, o = x;
                    for (int yy = 0; yy < h; yy++, p += w, o += w) out[o] = prevPixels[p];
                    lastReused++;
                    continue;
                }
            }
            renderColH(x, col, w, h, out, dFrom, dTo);
        }
        // The snapshot is taken from the finished frame, freshly drawn columns included; prevCols
        // keeps the new colOf array itself.
        if (prevPixels == null || prevPixels.length != w * h) prevPixels = new int[w * h];
        System.arraycopy(out, 0, prevPixels, 0, w * h);
        prevCols = colOf; prevW = w; prevH = h; prevSig = sig; prevFrom = dFrom; prevTo = dTo;
    }

    private void renderColH(int x, int col, int w, int h, int[] out, double dFrom, double dTo) {
        if (col < 0 || col >= main.n) {
            for (int y = 0; y < h; y++) out[y * w + x] = BG;
            return;
        }
        byte[] buf = colAmp(main, col, (byte)0, false);
        int maxLen = srcLen;
        double res = main.res[col];
        double off = main.off[col];
        if (maxLen == 0 || res <= 0) {
            for (int y = 0; y < h; y++) out[y * w + x] = 0;
            return;
        }
        // maxDist cancels out: srcStep reduces to (dTo − dFrom) / res / h samples per pixel, e.g.
        // 30 m at 0.05 m per sample over 300 px → 2. iFrom is the fractional sample index at the
        // top edge, measured from the record's own start distance off.
        double maxDist = maxLen * res;
        double offFrom = dFrom - off;
        double span = dTo - off - offFrom;
        if (span <= 0) { // ventana vacía: sin remuestrear
            for (int y = 0; y < h; y++) out[y * w + x] = 0;
            return;
        }
        double srcStep = (double) maxLen / h * (span / maxDist);
        double iFrom = offFrom / res;
        // ownLength marks where the column's own data ends; without blackBeyondData no pixel is
        // blacked out.
        int ySub = blackBeyondData ? main.ownLength(col) : Integer.MAX_VALUE;
        if (srcStep >= 0.8) {
            // Reducción (downsample): promedio de las muestras del tramo.
            long i0 = (long)Math.floor(iFrom);
            for (int y = 0; y < h; y++) {
                // Each pixel covers samples i0..i1 − 1, clipped at maxLen; if i1 ≤ i0 only sample
                // i0 is used, and max(1, …) avoids dividing by zero. A span starting outside the
                // buffer draws colour 0.
                long i1 = (long)Math.floor(iFrom + srcStep * (y + 1));
                double sum = 0.0;
                if (i0 >= 0 && i0 < maxLen) {
                    if (i1 > maxLen) i1 = maxLen;
                    sum = buf[(int)i0] & 0xFF;
                    for (long i = i0 + 1; i < i1; i++) sum += buf[(int)i] & 0xFF;
                    sum = Math.floor(sum / Math.max(1.0, i1 - i0));
                }
                boolean sub = blackBeyondData && (i0 >= ySub || i0 < 0);
                int lvl = sum > 255 ? 255 : sum < 0 ? 0 : (int)sum;
                // With blackBeyondData, pixels before the first sample or past the column's own
                // data become opaque black.
                out[y * w + x] = sub ? 0xFF000000 : colorLut[lvl];
                i0 = i1;
            }
        } else {
            // Ampliación: interpolación lineal.
            for (int y = 0; y < h; y++) {
                // The +0.5 samples midway between source steps; the last sample is repeated at the
                // end of the buffer.
                double iPos = iFrom + srcStep * y + 0.5;
                double vc;
                double fl = Math.floor(iPos);
                if (fl >= 0 && fl < maxLen) {
                    int fi = (int)fl;
                    int cpos = fi + 1 >= maxLen ? maxLen - 1 : fi + 1;
                    double t = iPos - Math.floor(iPos);
                    vc = HqMath.round((buf[fi] & 0xFF) * (1 - t) + (buf[cpos] & 0xFF) * t);
                } else vc = 0;
                boolean sub = blackBeyondData && (fl >= ySub || fl < 0);
                int lvl = vc > 255 ? 255 : vc < 0 ? 0 : (int)vc;
                out[y * w + x] = sub ? 0xFF000000 : colorLut[lvl];
            }
        }
    }

    /** Modo doble rotado: canal principal a la izquierda (espejado), secundario
     *  a la derecha. Cada fila corresponde a una columna del registro. */
    private void renderDualRotated(int w, int h, int[] out) {
        // The left half gets w / 2 pixels and the right half the rest, so an odd width gives the
        // extra pixel to the secondary channel.
        int splitX = w / 2;
        double gx = gridX();
        double dFrom = distFrom, dTo = distTo;
        // vy = h − 1 reads column gx and vy = 0 reads column (h − 1) × zoom + gx, so rows run
        // backwards through the window.
        for (int vy = 0; vy < h; vy++) {
            // La fila superior muestra la columna más reciente de la ventana.
            int idx = (int)Math.floor((h - 1 - vy) * zoom + gx);
            // Izquierda = canal principal, distancia creciendo hacia la izquierda.
            if (idx >= 0 && idx < main.n) {
                byte[] buf = colAmp(main, idx, (byte)0, false);
                int maxLen = srcLen;
                double res = main.res[idx], off = main.off[idx];
                if (maxLen > 0 && res > 0) {
                    double maxDist = maxLen * res;
                    double offFrom = dFrom - off;
                    double span = dTo - off - offFrom;
                    if (span > 0) {
                        // The same samples-per-pixel as single mode, but over each half's width;
                        // both halves always interpolate through sampleLin and ignore
                        // blackBeyondData.
                        double srcStep = (double) maxLen / splitX * (span / maxDist);
                        double iFrom = offFrom / res;
                        for (int bx = 0; bx < splitX; bx++) {
                            int lvl = sampleLin(buf, maxLen, iFrom + srcStep * bx);
                            // bx counts outwards from the centre, so writing at splitX − 1 − bx
                            // makes distance grow towards the left edge.
                            out[vy * w + (splitX - 1 - bx)] = colorLut[lvl];
                        }
                    }
                }
            } else for (int bx = 0; bx < splitX; bx++) out[vy * w + bx] = BG;
            // Derecha = canal secundario.
            if (idx >= 0 && idx < second.n) {
                // The second channel has its own buffer, so it does not overwrite the main
                // channel's samples; rows past second.n get BG even when the main record has them.
                byte[] buf = colAmp(second, idx, (byte)1, true);
                int maxLen = srcLen;
                double res = second.res[idx], off = second.off[idx];
                if (maxLen > 0 && res > 0) {
                    double maxDist = maxLen * res;
                    double offFrom = dFrom - off;
                    double span = dTo - off - offFrom;
                    if (span > 0) {
                        double srcStep = (double) maxLen / (w - splitX) * (span / maxDist);
                        double iFrom = offFrom / res;
                        for (int bx = 0; bx < w - splitX; bx++) {
                            int lvl = sampleLin(buf, maxLen, iFrom + srcStep * bx);
                            out[vy * w + splitX + bx] = colorLut[lvl];
                        }
                    }
                }
            } else for (int bx = 0; bx < w - splitX; bx++) out[vy * w + splitX + bx] = BG;
        }
    }

    /**
     * Interpolates between sample floor(iPos) and the next one, repeating the last sample at the
     * end and returning 0 outside 0..maxLen − 1. Example: iPos 10.25 with samples 100 and 140 →
     * 110.
     */
    private static int sampleLin(byte[] buf, int maxLen, double iPos) {
        double fl = Math.floor(iPos);
        double val;
        if (fl >= 0 && fl < maxLen) {
            int fi = (int)fl;
            int ci = Math.min(fi + 1, maxLen - 1);
            double t = iPos - fl;
            val = HqMath.round((buf[fi] & 0xFF) * (1 - t) + (buf[ci] & 0xFF) * t);
        } else val = 0;
        return val > 255 ? 255 : val < 0 ? 0 : (int)val;
    }

    public List<GridLabel> grid(int w, int h) {
        List<GridLabel> out = new ArrayList<>();
        if (!dualRotated) {
            // 4 divisiones de grid dentro del rango visible.
            for (int i = 1; i < 5; i++) {
                // Example distFrom 0, distTo 50, h 500: i = 1 gives "10.00 m" with lineY 100.5 and
                // text 10 px above it; the final distTo label at the bottom has no line.
                double d = distFrom + (distTo - distFrom) * i / 5.0;
                GridLabel g = new GridLabel();
                g.text = fmt(d);
                g.lineY = Math.floor((h * i) / 5.0) + 0.5;
                g.x = w - 4; g.y = g.lineY - 10; g.hasLine = true;
                out.add(g);
            }
            GridLabel last = new GridLabel();
            last.text = fmt(distTo);
            last.x = w - 4; last.y = h - 6;
            out.add(last);
        } else {
            // Modo doble: etiquetas simétricas a ambos lados del centro.
            int mid = w / 2;
            for (int i = 0; i <= 5; i++) {
                double d = distFrom + (distTo - distFrom) * i / 5.0;
                // Labels sit at fractions 0.2..1.0 of the half width on each side of mid; the
                // outermost pair (i = 5) has no line.
                double f = i / 5.0;
                if (i > 0) {
                    GridLabel l = new GridLabel();
                    l.text = fmt(d); l.x = Math.floor((1 - f) * mid); l.y = h - 6;
                    l.hasLine = i < 5; l.lineY = l.x + 0.5; out.add(l);
                    GridLabel r = new GridLabel();
                    r.text = fmt(d); r.x = Math.floor(mid + f * mid); r.y = h - 6;
                    r.hasLine = i < 5; r.lineY = r.x + 0.5; out.add(r);
                }
            }
            // The centre label is fixed text, not derived from distFrom.
            GridLabel last = new GridLabel(); last.text = "0.00 m"; last.x = mid; last.y = h - 6;
            out.add(last);
        }
        return out;
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the default locale is.
     */
    static String fmt(double d) { return String.format(Locale.ROOT, "%.2f", d) + " m"; }

    // ===== Playback: avance en coordenadas de columna =====
    public static final double PLAY_COLS_PER_SEC = 60.0;
    public static final double[] PLAY_SPEEDS = { 1, 2, 4, 8, 0.5 };

    /** Avanza el scroll (coords fuente); devuelve true al terminar el archivo. */
    public boolean playStep(double dt, double speed, int w, int h) {
        int viewCols = dualRotated ? h : w;
        double max = Math.max(0, main.n - viewCols * zoom);
        // dt is capped at 0.1 s, so a long frame gap moves at most speed × 6 columns; e.g. speed 2
        // at dt 0.016 → 1.92 columns.
        double next = scrollX + speed * PLAY_COLS_PER_SEC * Math.min(0.1, dt);
        // done is reported on the step that reaches the end, and scrollX is pinned there.
        boolean done = next >= max;
        scrollX = done ? max : next;
        clampScroll(w, h);
        return done;
    }

    /** Arranca desde 0 si ya estaba al final. */
    public void startPlay(int w, int h) {
        int viewCols = dualRotated ? h : w;
        double max = Math.max(0, main.n - viewCols * zoom);
        // Being within half a column of the end counts as finished, so playback restarts from
        // column 0.
        if (scrollX >= max - 0.5) { scrollX = 0; clampScroll(w, h); }
    }

    // ===== Cabezal: situado en APP_ECHO_POS de la ventana visible =====
    /** Columna (registro) en la posición del cabezal. */
    public int playheadCol(int w, int h) {
        int viewCols = dualRotated ? h : w;
        // Example w 800, zoom 1, scrollX 100 → 100 + 752 = column 852.
        return (int)Math.floor(scrollX + viewCols * zoom * APP_ECHO_POS);
    }
    /** Desplaza la ventana para que la columna quede en el cabezal. */
    public void scrollToCol(int col, int w, int h) {
        int viewCols = dualRotated ? h : w;
        // Clamping means columns near either end of the record cannot be brought under the
        // playhead.
        scrollX = col - viewCols * zoom * APP_ECHO_POS;
        clampScroll(w, h);
    }
    public String timeLabel(int w, int h) {
        if (main.n == 0) return "00:00/00:00";
        int viewCols = dualRotated ? h : w;
        // The label uses the centre column of the window, not the playhead column.
        int cur = (int)Math.floor(scrollX + viewCols * zoom / 2.0);
        long t0 = main.timestamp(0);
        long t1 = main.timestamp(main.n - 1);
        // Timestamps are divided by 1000 to give seconds; both ends must be non-zero and
        // increasing, otherwise the label falls back to a percentage, e.g. column 250 of 1000 →
        // "25%/100%".
        if (t0 != 0 && t1 != 0 && t1 > t0) {
            double total = (t1 - t0) / 1000.0;
            double elapsed = main.timestamp(Math.max(0, Math.min(main.n - 1, cur)));
            elapsed = (elapsed - t0) / 1000.0;
            return fmtTime(elapsed) + "/" + fmtTime(total);
        }
        long pct = (long) HqMath.round((cur / (double) main.n) * 100);
        return pct + "%/100%";
    }
    static String fmtTime(double seconds) {
        // Example 3725 s → "1:02:05" and 125 s → "02:05"; hours are not padded.
        long s = (long) Math.max(0, HqMath.round(seconds));
        long h = s / 3600, m = (s % 3600) / 60, ss = s % 60;
        StringBuilder sb = new StringBuilder();
        if (h > 0) sb.append(h).append(':').append(pad(m)).append(':').append(pad(ss));
        else sb.append(pad(m)).append(':').append(pad(ss));
        return sb.toString();
    }
    private static String pad(long v) { return v < 10 ? "0" + v : String.valueOf(v); }

    public double scrubberFrac(int w, int h) {
        int viewCols = dualRotated ? h : w;
        // The centre column divided by the record length, clamped to 0..1.
        double cur = Math.min(main.n, scrollX + viewCols * zoom / 2.0);
        return Math.max(0, Math.min(1, cur / main.n));
    }
}
