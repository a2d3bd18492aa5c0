package es.sylalin.native3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Motor 2D de echograma.
 * Modo HORIZONTAL: barrido izquierda→derecha, profundidad hacia abajo.
 * Modo dual rotado: dos bandas a ambos lados del centro, tiempo hacia abajo.
 */
public final class Echo2D {

    private static final int BG = 0xFF080B14;

    public static final String[] PALETTE_IDS = {
            "fuego", "ice", "midnight", "dureza", "violeta",
            "nocturna", "rosa", "infierno", "terracota", "carbonnoche"};
    public static final String[] PALETTE_NAMES = {
            "Fuego", "Ice", "Midnight", "Dureza", "Violeta",
            "Nocturna", "Rosa", "Infierno", "Terracota", "Carbón Noche"};

    /** Fracción de la vista donde cae el playhead de la app. */
    public static final double APP_ECHO_POS = 0.94;

    // nivel alto por defecto de cada paleta
    public static final int[] PALETTE_AUTO_HIGH = {75, 120, 60, 75, 120, 75, 60, 75, 75, 60};
    public static final int DEFAULT_NOISE = 3;
    public static final int AUTO_LOW_SINGLE = 8, AUTO_LOW_MIRROR = 3;
    public static final int[] DEFAULT_LEVELS_SINGLE = {0, 75};
    public static final int[] DEFAULT_LEVELS_MIRROR = {0, 60};
    public static final int[] NOISE_LEVELS = {0, 3, 4, 5};

    // ============================ paletas ============================
    private static final int[][][] PAL_COLORS = {
            {{0, 0, 0}, {0, 0, 0}, {60, 0, 0}, {150, 20, 0}, {230, 80, 0}, {255, 160, 0}, {255, 230, 120}, {255, 255, 255}},
            {{0, 0, 70}, {0, 40, 150}, {0, 100, 230}, {0, 180, 255}, {0, 240, 255}, {80, 255, 230}, {170, 255, 255}, {230, 255, 255}, {255, 255, 255}},
            {{51, 128, 255}, {51, 102, 230}, {77, 77, 204}, {102, 51, 179}, {128, 51, 153}, {153, 77, 128}, {179, 102, 102}, {204, 128, 77}, {230, 153, 51}, {255, 179, 26}},
            {{0, 0, 0}, {0, 0, 0}, {0, 20, 120}, {0, 170, 200}, {30, 200, 40}, {255, 230, 0}, {255, 120, 0}, {230, 20, 20}, {255, 255, 255}},
            {{0, 0, 0}, {0, 0, 0}, {40, 0, 60}, {110, 0, 160}, {200, 40, 220}, {255, 120, 255}, {255, 255, 255}},
            {{0, 0, 0}, {0, 0, 0}, {25, 32, 62}, {55, 60, 95}, {140, 70, 15}, {230, 130, 30}, {255, 190, 80}, {255, 240, 200}},
            {{0, 0, 0}, {0, 0, 0}, {26, 5, 18}, {107, 16, 80}, {194, 42, 143}, {255, 122, 200}, {255, 225, 242}},
            {{0, 0, 0}, {25, 8, 45}, {80, 15, 80}, {150, 30, 70}, {210, 70, 35}, {245, 135, 15}, {252, 200, 60}, {255, 250, 200}},
            {{0, 0, 0}, {38, 18, 12}, {92, 42, 25}, {150, 72, 40}, {200, 110, 60}, {232, 160, 105}, {248, 205, 165}, {255, 240, 220}},
            {{0, 0, 0}, {0, 0, 0}, {30, 30, 34}, {62, 62, 70}, {105, 105, 112}, {150, 25, 20}, {235, 40, 30}, {255, 95, 60}, {255, 190, 150}}
    };
    private static final int[][] PAL_LEVELS = {
            {0, 18, 50, 110, 160, 200, 235, 255},
            {0, 30, 60, 95, 130, 170, 210, 235, 255},
            {0, 28, 56, 84, 112, 140, 168, 196, 224, 255},
            {0, 18, 40, 90, 130, 170, 205, 235, 255},
            {0, 18, 45, 110, 165, 210, 255},
            {0, 18, 60, 100, 145, 195, 230, 255},
            {0, 18, 45, 105, 165, 215, 255},
            {0, 16, 45, 85, 125, 165, 205, 255},
            {0, 16, 45, 85, 125, 165, 205, 255},
            {0, 16, 45, 85, 125, 165, 205, 235, 255}
    };

    public static int paletteIndex(String id) {
        // An unknown id falls back to the first palette.
        for (int i = 0; i < PALETTE_IDS.length; i++) if (PALETTE_IDS[i].equals(id)) return i;
        return 0;
    }

    // ============================ estado ============================
    private final EchoData echoData, mirrorData;

    public  double[] depthForCol;            // fondo (m) por columna
    public  double[] echoDepth;              // fondo robusto (m) por columna (para AUTO-D)
    public  boolean  autoFullRange;          // AUTO-D usa el rango completo del fichero
    public  double   fileRange;              // rango real del fichero
    public  int      lastReused;             // cols reutilizadas de la caché del frame previo
    public  boolean  blackBeyondData;          // negro más allá de los datos propios de cada columna
    private int      prevW, prevH, prevSig;
    private double   prevFrom, prevTo;
    private int[]    prevPx, prevCol;          // pixels y col-fuente del frame previo

    private int  pal = 0;
    private int[] colorLut;                    // ARGB por nivel tras aplicar low/high
    // ── realce de ruido local ──
    private int  noiseFloor = 0;             // 0 off · 12/24/36/48/60 niveles 0-255
    private int   gen = 1, cacheSize = 0;      // caché de fondo por columna
    private double lastBottomM = Double.NaN;
    private double[] cacheBottom;
    private byte[]   cacheCh;                  // canal de cada entrada de la caché
    private int[]    cacheGen;

    // vista
    public double zoom = 1;                 // columnas por píxel
    public double scrollX = 0;             // columna izquierda (fracción, continuo)
    public double distFrom = 0, distTo = 1;     // rango visible (metros)
    public final double distOrigFrom, distOrigTo; // rango del fichero
    public boolean autoDistance = true;    // AUTO-D activo

    // dos bandas, vista rotada
    public final boolean dualRotated;

    /** Columnas por segundo a velocidad 1×. */
    public static final double PLAY_COLS_PER_SEC = 60.0;
    /** Velocidades de reproducción. */
    public static final double[] PLAY_SPEEDS = {1, 2, 4, 8, 0.5};

    public boolean mirrorSide;           // dos bandas: amplía el factor de AUTO-D

    /**
     * @param mirrorData datos de la otra banda; null para una banda.
     */
    public Echo2D(EchoData echoData, EchoData mirrorData) {
        this.echoData = echoData;
        this.mirrorData = mirrorData;
        this.dualRotated = mirrorData != null;
        this.mirrorSide = mirrorData != null;
        double fromMax = echoData.maxRange, toMax = mirrorData != null ? mirrorData.maxRange : 0;
        double r = Math.max(fromMax, toMax);
        distOrigFrom = 0;
        // A file with no range still gets a 1 m span, so the distance divisions never use zero.
        distOrigTo = r > 0 ? r : 1;
        distFrom = 0; distTo = distOrigTo;
        if (dualRotated) {
            // Field initializers for low/high run before this body, so the dual defaults replace
            // 0/75 here.
            low = DEFAULT_LEVELS_MIRROR[0]; high = DEFAULT_LEVELS_MIRROR[1];
        }
        cacheBottom = new double[echoData.n];
        cacheCh = new byte[echoData.n];
        cacheGen = new int[echoData.n];
        // colorLut must exist before setNoiseLevel, since render and signature() read it.
        rebuild();
        // Nivel de ruido por defecto.
        setNoiseLevel(DEFAULT_NOISE);
    }

    public Echo2D(EchoData echoData) { this(echoData, null); }

    // ============================ paleta / levels ============================

    public int columns()         { return echoData.n; }
    public void setPalette(int i) { pal = Math.max(0, Math.min(PALETTE_IDS.length - 1, i)); rebuild(); }
    public int palette()          { return pal; }
    public void setLevels(double b, double t) { this.low = b; this.high = t; rebuild(); }
    public double low()           { return low; }
    public double high()          { return high; }
    // niveles de amplitud (0..100)
    private double low = 0, high = 75;

    /** Realce de ruido local: niveles 0..5 → 0,12,24,36,48,60 niveles 0-255. */
    public void setNoiseLevel(int level) {
        // Levels 0..5 map to floors 0..60. DEFAULT_NOISE 3 gives 36.
        level = Math.max(0, Math.min(5, level));
        noiseFloor = level * 12;
        clearCache();
    }

    /** Reinicia la caché de fondo y el último fondo válido. */
    public void resetNoiseState() { clearCache(); lastBottomM = Double.NaN; }

    /**
     * gen is also hashed into signature(), so clearing the cache forces renderH to re-render
     * instead of reusing the previous frame's pixels.
     */
    private void clearCache() { gen++; cacheSize = 0; }

    /** Tabla de color de 256 entradas interpolada a partir de la paleta. */
    static int[] colorTable(int palIndex) {
        int[][] col = PAL_COLORS[palIndex]; int[] lv = PAL_LEVELS[palIndex]; int n = col.length; int[] t = new int[256];
        int ln = 0;
        for (int i = 0; i < 256; i++) {
            while (ln < n - 2 && i > lv[ln + 1]) ln++;
            int l0 = lv[ln], l1 = lv[ln + 1];
            // Guards against two equal consecutive levels, which would divide by zero.
            double f = (l1 > l0) ? (double) (i - l0) / (l1 - l0) : 0;
            t[i] = ((int) HqMath.round(col[ln][0] * (1 - f) + col[ln + 1][0] * f) & 0xFF) << 16
                    | ((int) HqMath.round(col[ln][1] * (1 - f) + col[ln + 1][1] * f) & 0xFF) << 8
                    | ((int) HqMath.round(col[ln][2] * (1 - f) + col[ln + 1][2] * f) & 0xFF);
        }
        return t;
    }
    /** LUT aplicado: reescala la tabla de color entre low y high (0..100) y la hace opaca. */
    static int[] levelTable(int[] color, double mLevels, double nLevels) {
        int[] lvl = new int[256];
        // low and high are percentages. The offset maps low into 0..255 sample units, for example
        // low 8 → floor(20) = 20.
        double offset = Math.floor(2.5 * mLevels);
        double diff = nLevels - mLevels;
        // scale works out to 100/(high−low), so low 0, high 75 → 1.333 and a sample of 191 reaches
        // entry 255. If high ≤ low, the huge scale turns the table into a step: black up to
        // offset, top colour above it.
        double scale = diff > 0 ? 255.0 / (diff * 2.55) : 10000.0;
        for (int v = 0; v < 256; v++) {
            int idx = (int) HqMath.round((v - offset) * scale);
            if (idx < 0) idx = 0; else if (idx > 255) idx = 255;
            // The colour table has no alpha, so opacity is forced here.
            lvl[v] = color[idx] | 0xFF000000;
        }
        return lvl;
    }

    private void rebuild() { colorLut = levelTable(colorTable(pal), low, high); }

    // ============================ geometría ============================

    /** scrollX cuantizado a múltiplos del zoom cuando zoom > 1. */
    public double gridX() {
        // Snapping scrollX to a multiple of zoom keeps each pixel on the same column group from
        // frame to frame, so the reuse check in renderH finds matches. For example, zoom 4 and
        // scrollX 9 give round(2.25)·4 = 8.
        return (zoom > 1) ? HqMath.round(scrollX / zoom) * zoom : scrollX;
    }

    /** Clampa scrollX al rango válido. En dual-rotada el eje de tiempo es el alto. */
    public void clampScroll(int viewW, int viewH) {
        int cw = dualRotated ? viewH : viewW;
        double maxScroll = Math.max(0, echoData.n - cw * zoom);
        if (scrollX < 0) scrollX = 0;
        if (scrollX > maxScroll) scrollX = maxScroll;
    }

    /**
     * Rango de distancia automático para las columnas visibles: el rango completo del
     * fichero (autoFullRange), el fondo máximo × factor recortado al final de los datos,
     * o, sin fondo, la mediana del final de los datos. Se recorta al rango del fichero.
     */
    public void applyAutoDistance(int viewW, int viewH) {
        if (echoData.n == 0) return;
        int cw = dualRotated ? viewH : viewW;
        double vd = cw * zoom;
        int c0 = (int) Math.max(0, Math.floor(scrollX));
        // c1 < c0 happens only when scrollX lies past the last column.
        int c1 = (int) Math.min(echoData.n - 1, Math.ceil(scrollX + vd));
        if (c1 < c0) return;
        double tbMax = 0, bestTb = 0; int withTb = 0;
        boolean haveDepth = echoDepth != null && echoDepth.length >= echoData.n;
        for (int i = c0; i <= c1; i++) {
            if (haveDepth) {
                double d = echoDepth[i];
                // Only depths within (0.05, 500) m count as a bottom.
                if (d > 0.05 && d < 500 && !Double.isInfinite(d)) { if (d > tbMax) tbMax = d; withTb++; }
            }
            if (echoData.res[i] != 0 && !Double.isNaN(echoData.res[i]) && echoData.len[i] != 0) {
                double end = echoData.off[i] + echoData.len[i] * echoData.res[i];
                if (end > bestTb) bestTb = end;
            }
        }
        double fd;
        // Two bands get a wider margin below the deepest bottom than one band.
        double factor = mirrorSide ? 2.5 : 1.5;
        if (autoFullRange && fileRange > 0) {
            fd = fileRange;                       // rango completo del fichero
        } else if (withTb > 0 && tbMax > 0) {
            fd = tbMax * factor;
            // Never extends past the farthest end of the data in view.
            if (bestTb > 0) fd = Math.min(fd, bestTb);
        } else {
            // sin fondo: mediana del final de los datos (muestreada)
            int vw = c1 - c0; int stp = Math.max(1, (vw + 1) / 400);
            double[] vals = new double[vw / stp + 1]; int k = 0;
            for (int i = c0; i <= c1; i += stp) {
                if (echoData.res[i] != 0 && !Double.isNaN(echoData.res[i]) && echoData.len[i] != 0)
                    vals[k++] = echoData.off[i] + echoData.len[i] * echoData.res[i];
            }
            Arrays.sort(vals, 0, k);
            // With an even count this takes the upper of the two middle values.
            fd = k > 0 ? vals[k >> 1] : bestTb;
        }
        if (fd <= 0) return;
        // recorta a [distOrigFrom, distOrigTo]
        double to = Math.min(fd, distOrigTo);
        double from = Math.max(0, distOrigFrom);
        // A span under 1 m is rejected and the previous distFrom/distTo stay.
        if (to - from < 1.0) return;
        distFrom = from; distTo = to;
    }

    // ============================ RENDER ============================

    /**
     * Renderiza el echograma en {@code pixels} (ARGB, viewW*viewH).
     * Horizontal: eje X = tiempo (→), eje Y = profundidad (↓).
     * Dual-rotada: eje Y = tiempo, eje X = distancia (principal a la izquierda, espejada;
     * segunda banda a la derecha).
     */
    public void render(int viewW, int viewH, int[] pixels) {
        if (autoDistance) applyAutoDistance(viewW, viewH);
        if (echoData.n == 0) {
            Arrays.fill(pixels, 0, viewW * viewH, BG); return;
        }
        // Pixels no band paints (zero-length or off-range columns in dual view) stay transparent
        // 0.
        Arrays.fill(pixels, 0, viewW * viewH, 0);
        if (dualRotated) renderDualRotated(viewW, viewH, pixels);
        else renderH(viewW, viewH, pixels);
    }

    /** Lee + filtra una columna; buffer propio para cada banda. */
    private byte[] colAmp(EchoData d, int col, byte chan, boolean mirror) {
        // Fondo de referencia por columna, cacheado por (columna, canal); sin fondo
        // válido se usa el último conocido.
        double bref = Double.NaN;
        if (noiseFloor > 0) {
            // One cache entry per column is shared by both channels. If the entry was written by
            // the other channel, its bottom is used, so both bands of a row filter against the
            // same bottom; each band reads its own data.
            if (col < cacheGen.length && cacheGen[col] == gen) {
                bref = cacheBottom[col];
            } else {
                int vl = d.len[col]; double vo = (d.off[col] != 0 && !Double.isNaN(d.off[col])) ? d.off[col] : 0;
                double tb = (depthForCol != null && col < depthForCol.length) ? depthForCol[col] : Double.NaN;
                // Only bottoms above 0.3 m and inside this column's data are accepted.
                if (!(tb > 0.3 && tb < vo + vl * d.res[col])) tb = Double.NaN;   // fuera de rango → inválido
                if (!Double.isNaN(tb)) lastBottomM = tb;                          // válido: recordarlo
                // With no valid bottom yet, bref stays NaN. filter then gets a framedLen of 0
                // (Math.min with NaN gives NaN, and the int cast gives 0), so nothing is zeroed.
                bref = Double.isNaN(tb) ? lastBottomM : tb;
                // Bumping gen invalidates every entry at once without touching the arrays. Stale
                // entries simply fail the cacheGen check.
                if (cacheSize > 6000) clearCache();
                if (col < cacheGen.length) { cacheGen[col] = gen; cacheBottom[col] = bref; cacheCh[col] = chan; cacheSize++; }
            }
        }
        int len = d.len[col];
        byte[] arr;
        // Buffers grow to at least double and never shrink.
        if (mirror) { if (colBuf2.length < len) colBuf2 = new byte[Math.max(len, colBuf2.length * 2)]; arr = colBuf2; }
        else        { if (colBuf.length < len)  colBuf  = new byte[Math.max(len, colBuf.length * 2)];  arr = colBuf; }
        d.read(col, arr);
        // srcLen is a side output of colAmp. Callers must read it right after the call, before the
        // next colAmp overwrites it.
        srcLen = len;
        if (noiseFloor > 0) filter(arr, len, d, col, bref);
        return arr;
    }

    private byte[] colBuf = new byte[4096], colBuf2 = new byte[4096];
    private int srcLen;

    /**
     * Realce de ruido local: anula las muestras por debajo de noiseFloor entre el origen
     * y el fondo bref. Con una banda el umbral crece hacia el origen (hasta ×2,5).
     */
    private void filter(byte[] buf, int len, EchoData d, int col, double bref) {
        double res = d.res[col];
        // NaN bref passes this test. It is handled by framedLen instead.
        if (bref <= 0 || res <= 0) return;   // sin fondo o sin escala vertical no se filtra
        double vo0 = d.off[col] != 0 && !Double.isNaN(d.off[col]) ? d.off[col] : 0;
        // Number of samples from the origin to the bottom. For example bref 20 m, offset 0 and res
        // 0.1 m give 200, capped at len.
        int framedLen = (int) Math.min(len, Math.floor((bref - vo0) / res));
        int water = noiseFloor;
        if (dualRotated) {
            for (int i = 0; i < framedLen; i++)
                if ((buf[i] & 0xFF) < water) buf[i] = 0;
        } else {
            for (int i = 0; i < framedLen; i++) {
                // Threshold ramps from 2.5× water at the first sample down towards 1× at the
                // bottom. With noiseFloor 36, the first sample needs 90.
                double df = 1 - (double) i / framedLen;
                if ((buf[i] & 0xFF) < water * (1 + df * 1.5)) buf[i] = 0;
            }
        }
    }

    /**
     * Hashes noiseFloor, gen and every third LUT entry (0, 3, …, 255). Palette, level or noise
     * changes alter it and stop pixel reuse.
     */
    private int signature() {
        int h = (noiseFloor * 31 + gen) * 31 + (blackBeyondData ? 1 : 0);
        for (int i = 0; i < 256; i += 3) h = h * 31 + colorLut[i];
        return h;
    }

    // ============================ horizontal ============================

    private void renderH(int viewW, int viewH, int[] pixels) {
        double gx = gridX();
        double from = distFrom, to = distTo;
        int[] col = new int[viewW];
        for (int p = 0; p < viewW; p++) col[p] = (int) Math.floor(p * zoom + gx);
        int sig = signature();
        // Si tamaño, rango y firma no cambiaron desde el frame previo, las columnas
        // fuente coincidentes reutilizan sus píxeles; el resto se renderiza.
        boolean reuse = prevPx != null && prevW == viewW && prevH == viewH
                && prevSig == sig && prevFrom == from && prevTo == to;
        lastReused = 0; int pi = 0;
        for (int p = 0; p < viewW; p++) {
            int c = col[p];
            // Columns outside the data are always re-rendered as BG, never copied.
            if (reuse && c >= 0 && c < echoData.n) {
                while (pi < viewW && prevCol[pi] < c) pi++;        // col-fuente prev creciente
                if (pi < viewW && prevCol[pi] == c) {
                    for (int y = 0, dst = p, src = pi; y < viewH; y++, dst += viewW, src += viewW)
                        pixels[dst] = prevPx[src];
                    lastReused++; continue;
                }
            }
            renderColH(p, c, viewW, viewH, pixels, from, to);
        }
        if (prevPx == null || prevPx.length != viewW * viewH) prevPx = new int[viewW * viewH];
        System.arraycopy(pixels, 0, prevPx, 0, viewW * viewH);
        // col is allocated fresh on every call, so keeping the reference does not alias next
        // frame's array.
        prevCol = col; prevW = viewW; prevH = viewH; prevSig = sig; prevFrom = from; prevTo = to;
    }

    /** Una columna: muestreo adaptativo (promedio si downscale, interpolación si upscale). */
    private void renderColH(int p, int c, int viewW, int viewH, int[] pixels, double from, double to) {
        // Columns before or after the file are painted with the background colour.
        if (c < 0 || c >= echoData.n) { for (int y = 0; y < viewH; y++) pixels[y * viewW + p] = BG; return; }
        byte[] arr = colAmp(echoData, c, (byte) 0, false);
        int len = srcLen;
        double res = echoData.res[c], vo = echoData.off[c];
        // Columns with no samples or no vertical scale are painted transparent.
        if (len == 0 || res <= 0) { for (int y = 0; y < viewH; y++) pixels[y * viewW + p] = 0; return; }
        double spr = len * res;
        double uS = from - vo, uE = to - vo;
        double vis = uE - uS, shown = vis / spr;   // fracción mostrada del ping
        if (vis <= 0) { for (int y = 0; y < viewH; y++) pixels[y * viewW + p] = 0; return; }
        // Source samples per output pixel. For example len 1000, viewH 500 and half the ping shown
        // → 1.0.
        double step = (len / (double) viewH) * shown;
        double s0i = uS / res;
        // con blackBeyondData, negro fuera de los datos propios de la columna
        int owntb = blackBeyondData ? echoData.ownLength(c) : Integer.MAX_VALUE;
        // At or above 0.8 samples per pixel it averages; below that it interpolates.
        if (step >= 0.8) {
            // reducción: media de las muestras de cada intervalo
            long idx = (long) Math.floor(s0i);
            for (int y = 0; y < viewH; y++) {
                long idxEnd = (long) Math.floor(s0i + (y + 1) * step);
                double v;
                if (idx >= 0 && idx < len) {
                    if (idxEnd > len) idxEnd = len;
                    // When step < 1 the interval can be empty (idxEnd == idx). The seeded sample
                    // and a divisor of at least 1 then give that single sample rather than a
                    // division by zero.
                    long sum = arr[(int) idx] & 0xFF;
                    for (long t = idx + 1; t < idxEnd; t++) sum += arr[(int) t] & 0xFF;
                    v = Math.floor(sum / (double) Math.max(1, idxEnd - idx));
                } else {
                    v = 0;
                }
                // Tested on the interval start, before idx advances to the next one.
                boolean beyond = blackBeyondData && (idx >= owntb || idx < 0);
                idx = idxEnd;
                int lv = v > 255 ? 255 : (v < 0 ? 0 : (int) v);
                pixels[y * viewW + p] = beyond ? 0xFF000000 : colorLut[lv];
            }
        } else {
            for (int y = 0; y < viewH; y++) {
                // The half-step offset samples the pixel centre.
                double fi = s0i + y * step + 0.5;   // + medio paso de muestreo
                double fl = Math.floor(fi);
                double v;
                if (fl >= 0 && fl < len) {
                    int i0 = (int) fl, i1 = i0 + 1; if (i1 >= len) i1 = len - 1;
                    double fr = fi - Math.floor(fi);
                    // The last sample interpolates with itself.
                    v = HqMath.round((arr[i0] & 0xFF) * (1 - fr) + (arr[i1] & 0xFF) * fr);
                } else v = 0;
                int lv = v > 255 ? 255 : (v < 0 ? 0 : (int) v);
                pixels[y * viewW + p] = (blackBeyondData && (fl >= owntb || fl < 0)) ? 0xFF000000 : colorLut[lv];
            }
        }
    }

    // ============================ dual rotada ============================

    private void renderDualRotated(int viewW, int viewH, int[] pixels) {
        // With an odd width the right band gets the extra pixel.
        int half = viewW / 2;
        double gx = gridX(), from = distFrom, to = distTo;
        for (int y = 0; y < viewH; y++) {
            int c = (int) Math.floor(y * zoom + gx);
            // izquierda: banda principal, espejada (distancia crece hacia la izquierda)
            if (c < 0 || c >= echoData.n) { for (int x = 0; x < half; x++) pixels[y * viewW + x] = BG; }
            else {
                byte[] arr = colAmp(echoData, c, (byte) 0, false);
                int len = srcLen; double res = echoData.res[c], vo = echoData.off[c];
                if (len > 0 && res > 0) {
                    double spr = len * res, uS = from - vo, vis = (to - vo) - uS;
                    if (vis > 0) {
                        double step = (len / (double) half) * (vis / spr), s0i = uS / res;
                        for (int x = 0; x < half; x++) {
                            // Distance grows leftward from the centre.
                            int out = half - 1 - x;     // espejado
                            pixels[y * viewW + out] = colorLut[sampleLin(arr, len, s0i + x * step)];
                        }
                    }
                }
            }
            // derecha: segunda banda, sin espejar
            if (c < 0 || c >= mirrorData.n) { for (int x = 0; x < viewW - half; x++) pixels[y * viewW + half + x] = BG; }
            else {
                byte[] arr = colAmp(mirrorData, c, (byte) 1, true); int len = srcLen;
                double res = mirrorData.res[c], vo = mirrorData.off[c];
                if (len > 0 && res > 0) {
                    double spr = len * res, uS = from - vo, vis = (to - vo) - uS;
                    int rw = viewW - half;
                    if (vis > 0) {
                        double step = (len / (double) rw) * (vis / spr), s0i = uS / res;
                        for (int x = 0; x < rw; x++)
                            pixels[y * viewW + half + x] = colorLut[sampleLin(arr, len, s0i + x * step)];
                    }
                }
            }
        }
    }

    private static int sampleLin(byte[] arr, int len, double fi) {
        double fl = Math.floor(fi);
        double v;
        if (fl >= 0 && fl < len) {
            int i0 = (int) fl, i1 = Math.min(i0 + 1, len - 1);
            double fr = fi - i0;
            v = HqMath.round((arr[i0] & 0xFF) * (1 - fr) + (arr[i1] & 0xFF) * fr);
        } else v = 0;
        return v > 255 ? 255 : (v < 0 ? 0 : (int) v);
    }

    // ============================ rejilla numérica ============================

    /** Una etiqueta de la rejilla: texto + posición en pixels + (dual) línea divisoria. */
    public static final class GridLabel {
        public String text; public double x, y; public double lineY; public boolean hasLine;
    }

    /**
     * Genera las etiquetas de distancia de la rejilla para pintar tras el frame.
     * Una banda: 4 líneas con texto alineado a la derecha y el final del rango abajo.
     * Dual: divisiones a cada lado del centro, con 0 m en el centro.
     */
    public List<GridLabel> grid(int viewW, int viewH) {
        List<GridLabel> out = new ArrayList<>();
        if (!dualRotated) {
            for (int i = 1; i < 5; i++) {
                double m = distFrom + (distTo - distFrom) * i / 5.0;
                GridLabel g = new GridLabel(); g.text = fmt(m);
                // +0.5 centres a one-pixel line on the pixel row.
                g.lineY = Math.floor(viewH * i / 5.0) + 0.5;
                g.x = viewW - 4; g.y = g.lineY - 10; g.hasLine = true;
                out.add(g);
            }
            GridLabel last = new GridLabel(); last.text = fmt(distTo);
            last.x = viewW - 4; last.y = viewH - 6; out.add(last);
        } else {
            int half = viewW / 2;
            for (int i = 0; i <= 5; i++) {
                double m = distFrom + (distTo - distFrom) * i / 5.0;
                double frac = i / 5.0;   // 0 al centro, 1 a los extremos
                if (i > 0) {
                    GridLabel l = new GridLabel(); l.text = fmt(m);
                    l.x = Math.floor(half * (1 - frac)); l.y = viewH - 6;
                    // In dual view lineY holds an x position for a vertical line. The outermost
                    // division (i = 5) draws none.
                    l.lineY = l.x + 0.5; l.hasLine = (i < 5); out.add(l);
                    GridLabel r = new GridLabel(); r.text = fmt(m);
                    r.x = Math.floor(half + half * frac); r.y = viewH - 6;
                    r.lineY = r.x + 0.5; r.hasLine = (i < 5); out.add(r);
                }
            }
            // centro: 0 m, sin línea
            GridLabel c0 = new GridLabel(); c0.text = "0.00 m"; c0.x = half; c0.y = viewH - 6;
            out.add(c0);
        }
        return out;
    }

    /** Distancia con dos decimales y unidad ("x.xx m"), Locale.ROOT. */
    static String fmt(double m) { return String.format(Locale.ROOT, "%.2f", m) + " m"; }

    // ============================ reproducción ============================

    /**
     * Avanza el scroll spd × PLAY_COLS_PER_SEC columnas por segundo (dt limitado a 0,1 s).
     * Retorna true si al avanzar llegó al final del fichero.
     */
    public boolean playStep(double dt, double spd, int viewW, int viewH) {
        int cw = dualRotated ? viewH : viewW;
        double maxScroll = Math.max(0, echoData.n - cw * zoom);
        // Capping dt limits the jump after a stall. At 8× that is at most 48 columns per step.
        double frameDt = Math.min(0.1, dt);
        double nextScroll = scrollX + spd * PLAY_COLS_PER_SEC * frameDt;
        // Reaching the end pins scrollX to maxScroll and reports it once per step.
        boolean finished = nextScroll >= maxScroll;
        scrollX = finished ? maxScroll : nextScroll;
        clampScroll(viewW, viewH);
        return finished;
    }

    /** Inicio de la reproducción: si la vista ya está al final, vuelve al principio. */
    public void startPlay(int viewW, int viewH) {
        int cw = dualRotated ? viewH : viewW;
        double maxScroll = Math.max(0, echoData.n - cw * zoom);
        // Within half a column of the end counts as already at the end.
        if (scrollX >= maxScroll - 0.5) { scrollX = 0; clampScroll(viewW, viewH); }
    }

    /** Columna-fuente bajo el playhead de la app. */
    public int playheadCol(int viewW, int viewH) {
        int cw = dualRotated ? viewH : viewW;
        // The playhead sits at 94 % of the time axis. For example cw 500 at zoom 1 → scrollX +
        // 470.
        return (int) Math.floor(scrollX + cw * zoom * APP_ECHO_POS);
    }

    /** Desplaza la vista para que la columna quede bajo el playhead. */
    public void scrollToCol(int col, int viewW, int viewH) {
        int cw = dualRotated ? viewH : viewW;
        // Inverse of playheadCol. Near either end the clamp can keep col from landing under the
        // playhead.
        scrollX = col - cw * zoom * APP_ECHO_POS;
        clampScroll(viewW, viewH);
    }

    /** Etiqueta HUD de tiempo mm:ss/mm:ss del centro de vista (o porcentaje sin tiempos). */
    public String timeLabel(int viewW, int viewH) {
        if (echoData.n == 0) return "00:00/00:00";
        int cw = dualRotated ? viewH : viewW;
        int ctr = (int) Math.floor(scrollX + cw * zoom / 2.0);
        long t0 = echoData.timestamp(0), t1 = echoData.timestamp(echoData.n - 1);
        // Timestamps of 0, or ones that do not increase, fall back to a percentage of columns.
        if (t0 == 0 || t1 == 0 || t1 <= t0) {
            long pct = (long) HqMath.round(ctr / (double) echoData.n * 100.0);
            return pct + "%/100%";
        }
        // Timestamp differences are divided by 1000 to give seconds.
        double curS = (echoData.timestamp(Math.max(0, Math.min(echoData.n - 1, ctr))) - t0) / 1000.0;
        double totalS = (t1 - t0) / 1000.0;
        return fmtTime(curS) + "/" + fmtTime(totalS);
    }

    static String fmtTime(double s) {
        long t = (long) Math.max(0, HqMath.round(s));
        // For example 3725 s → "1:02:05"; under an hour → "mm:ss".
        long h = t / 3600, m = (t % 3600) / 60, sec = t % 60;
        return h > 0 ? h + ":" + pad(m) + ":" + pad(sec) : pad(m) + ":" + pad(sec);
    }

    private static String pad(long v) { return (v < 10 ? "0" : "") + v; }

    /** Fracción 0..1 del centro de vista para posicionar el scrubber. */
    public double scrubberFrac(int viewW, int viewH) {
        int cw = dualRotated ? viewH : viewW;
        double ctr = Math.min(echoData.n, scrollX + cw * zoom / 2.0);
        return Math.max(0, Math.min(1, ctr / echoData.n));
    }
}
