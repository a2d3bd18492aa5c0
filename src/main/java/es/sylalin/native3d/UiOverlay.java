/*
 * Overlay that stacks a full-size drawing view under a settings panel and an echo panel, both
 * hidden at first. onSizeChanged derives the shared scale unit and places the panels, and the
 * drawing view reads the outer fields (unit, palettes, legend, stats, flags) on every draw. Each
 * draw also rebuilds the button and swatch rectangles that its touch handling then tests, so taps
 * only work after at least one draw. setPalettes and setStats replace data and invalidate the
 * drawing view, and user actions are reported through the Listener.
 */
package es.sylalin.native3d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Locale;

// UI nativa superpuesta: cápsula superior, botones de eco, ajustes y cerrar,
// leyenda de color, muestras de paleta y resumen de área/profundidad, más los
// paneles de ajustes y del eco.
public class UiOverlay extends FrameLayout {

    /**
     * Callbacks to the host: close, gear and echo come from the buttons, onPalette from a swatch
     * tap, and onSetting through setting().
     */
    public interface Listener {
        void onClose();
        void onGear(boolean open);
        void onEcho(boolean on);
        void onSetting(String uid, float value);
        void onPalette(int index);
    }

    private final Listener listener;
    final Bar bar;
    final SettingsPanel panel;
    final EchoPanel echoPanel;

    // escala global de la interfaz: las medidas de botones/paneles se
    // multiplican por esto, calculado en onSizeChanged a partir del ancho y
    // alto de la superficie.
    float unit = 2.55f;
    /**
     * echoOn moves the legend, changes the palette strip layout and shows the echo panel; gearOpen
     * is toggled by the gear button and shows the settings panel.
     */
    boolean echoOn, gearOpen;
    // eco no disponible: se oculta el botón del eco y se amplía la paleta
    // para ocupar el ancho.
    volatile boolean noEcho;
    String[] palIds = new String[0];
    /**
     * One three-colour gradient per palette, filled by setPalettes; its length is the number of
     * swatches drawn.
     */
    int[][] palGrad = new int[0][];
    int palSel = 0;
    int[] legendGrad;          // 16 colores muestreados de la LUT
    /**
     * Five labels written by setStats; the legend is not drawn while this is empty.
     */
    String[] legendLabels = new String[0];
    /**
     * Both stay empty until setStats; drawStats skips the summary while area is empty.
     */
    String area = "", depth = "";
    // cápsula superior: se puede ocultar, y su título/subtítulo se actualizan
    // desde fuera.
    volatile boolean hideBadge;
    volatile String badgeTitle = "ULTRA MEGA HD";
    volatile boolean badgeSub = true;

    /**
     * The bar is added first, so the panels added after it are drawn above it and are offered
     * touches before it when visible.
     */
    public UiOverlay(Context ctx, Listener l) {
        super(ctx);
        listener = l;
        setWillNotDraw(false);

        bar = new Bar(ctx);
        addView(bar, new FrameLayout.LayoutParams(-1, -1));

        panel = new SettingsPanel(ctx, this);
        panel.setVisibility(GONE);
        addView(panel);

        echoPanel = new EchoPanel(ctx, this);
        echoPanel.setVisibility(GONE);
        addView(echoPanel);
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // escala respecto a una superficie de referencia de 753×471
        unit = Math.min(w / 753f, h / 471f);
        // Without the echo button the width term is 1.4 times larger; a 753×1000 surface gives 1.4
        // here instead of 1.
        if (noEcho) unit = Math.min((w / 753f) * 1.4f, h / 471f);
        // panel de ajustes debajo del engranaje
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(
                Math.round(250 * unit), FrameLayout.LayoutParams.WRAP_CONTENT);
        pp.gravity = Gravity.END | Gravity.TOP;
        pp.topMargin = Math.round(62 * unit);
        pp.rightMargin = Math.round(16 * unit);
        panel.setLayoutParams(pp);
        panel.setUnit(unit);
        // panel del eco abajo a la izquierda
        echoPanel.barOnly = noEcho;
        // Echo panel width is min(560u, 32% of width), or 62% when there is no echo; in that
        // bar-only mode its height is a fixed 46u.
        FrameLayout.LayoutParams ep = new FrameLayout.LayoutParams(
                Math.round(Math.min(560 * unit, w * (noEcho ? 0.62f : 0.32f))),
                noEcho ? Math.round(46 * unit) : Math.round(Math.min(h * 0.46f, 520 * unit)));
        ep.gravity = Gravity.BOTTOM | Gravity.START;
        echoPanel.setLayoutParams(ep);
    }

    /**
     * ids and luts are parallel arrays, sel must index luts, and each LUT needs at least 1024 RGB
     * triplets because entry 1023 is read.
     */
    public void setPalettes(String[] ids, byte[][] luts, int sel) {
        palIds = ids; palSel = sel;
        palGrad = new int[ids.length][];
        for (int i = 0; i < ids.length; i++) {
            byte[] lut = luts[i];
            // Stored from high to low LUT index, so the swatch runs left to right from entry 1023
            // down to entry 0.
            palGrad[i] = new int[]{
                rgb(lut, 1023), rgb(lut, 511), rgb(lut, 0) };
        }
        setLegendLut(luts[sel]);
        bar.invalidate();
    }

    /**
     * Samples 16 evenly spaced entries across 0..1023: i=1 gives round(68.2) = 68 and i=15 gives
     * 1023. It does not invalidate; setPalettes does so afterwards.
     */
    void setLegendLut(byte[] lut) {
        legendGrad = new int[16];
        for (int i = 0; i < 16; i++) legendGrad[i] = rgb(lut, Math.round(i / 15f * 1023));
    }

    // rangos ya escalados a metros (minAbs/maxAbs) y área
    public void setStats(float minAbs, float maxAbs, float areaM2) {
        legendLabels = new String[5];
        // Five evenly spaced values; min 2 and max 10 give 2.0, 4.0, 6.0, 8.0 and 10.0 m.
        for (int i = 0; i < 5; i++) {
            float v = minAbs + (maxAbs - minAbs) * i / 4f;
            legendLabels[i] = String.format(Locale.US, "%.1f m", v);
        }
        // From 10000 m² up the area is shown in hectares: 25000 becomes "2.50 ha", while 950.4
        // becomes "950 m²".
        area = areaM2 >= 10000 ? String.format(Locale.US, "%.2f ha", areaM2 / 10000f)
                               : Math.round(areaM2) + " m²";
        depth = String.format(Locale.US, "%.1f–%.1f m", minAbs, maxAbs);
        bar.invalidate();
    }

    /**
     * The LUT holds three bytes per entry in R, G, B order; masking with 0xFF undoes Java's signed
     * bytes, and alpha is forced opaque. Entry 1023 starts at offset 3069.
     */
    static int rgb(byte[] lut, int idx) {
        int o = idx * 3;
        return 0xFF000000 | ((lut[o] & 0xFF) << 16) | ((lut[o + 1] & 0xFF) << 8) | (lut[o + 2] & 0xFF);
    }

    void setting(String uid, float v) { listener.onSetting(uid, v); }
    /**
     * The echo panel stays hidden when noEcho is set even if on is true; turning off also stops
     * it. The listener is called even when the state does not change.
     */
    void setEcho(boolean on) {
        echoOn = on;
        echoPanel.setVisibility(on && !noEcho ? VISIBLE : GONE);
        if (!on) echoPanel.stop();
        listener.onEcho(on);
        bar.invalidate();
    }

    // ── Barra unificada ─────────────────────────────────────────────────────
    // Una sola View dibuja (en orden) la cápsula del badge centrada arriba, los
    // botones de arriba a la derecha (eco, engranaje, cerrar), la leyenda de
    // color a la izquierda, las muestras de paleta abajo y el resumen de
    // área/profundidad abajo a la derecha.
    class Bar extends View {
        /**
         * One paint is shared by every drawing step, so each step sets the style, shader, colour
         * and typeface it relies on.
         */
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Null until the first draw; isInRect treats null as a miss.
         */
        RectF btnClose, btnGear, btnEcho;
        /**
         * Rebuilt by each drawPalettes with only the swatches actually drawn, in palette index
         * order.
         */
        final ArrayList<RectF> palRects = new ArrayList<>();
        Bar(Context c) { super(c); }

        @Override protected void onDraw(Canvas cv) {
            float w = getWidth(), h = getHeight();
            if (!hideBadge) drawBadge(cv, w);

            // ── botones de la derecha: eco · engranaje (ajustes) · X (cerrar) ──
            final float sz = 36 * unit, top = 16 * unit, right = 16 * unit;
            // Buttons are laid out from right to left with 10u gaps. With unit 1 and width 753:
            // close spans 701–737, gear 655–691 and echo 609–645.
            btnClose = new RectF(w - right - sz, top, w - right, top + sz);
            btnGear  = new RectF(btnClose.left - 10 * unit - sz, top, btnClose.left - 10 * unit, top + sz);
            // sin eco no se pinta ni se registra su botón
            btnEcho = noEcho ? new RectF() : new RectF(btnGear.left - 10 * unit - sz, top, btnGear.left - 10 * unit, top + sz);
            if (!noEcho) button(cv, btnEcho,  echoOn, 0);   // 0 eco
            button(cv, btnGear,  gearOpen, 1);  // 1 gear
            button(cv, btnClose, false, 2);    // 2 close

            // ── paneles: leyenda, paleta y resumen ──
            drawLegend(cv, h);
            drawPalettes(cv, w, h);
            drawStats(cv, w, h);
        }

        void drawBadge(Canvas cv, float w) {
            // cápsula superior centrada: anillo + título + sub
            p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            p.setTextSize(11.5f * unit); p.setLetterSpacing(0.12f);
            // The capsule is as wide as the wider of title and subtitle, each measured with its
            // own size and letter spacing, which are then restored.
            float tw = p.measureText(badgeTitle);
            if (badgeSub) {
                float ls = p.getLetterSpacing(), ts = p.getTextSize();
                p.setTextSize(8.6f * unit); p.setLetterSpacing(0.04f);
                tw = Math.max(tw, p.measureText(Native3DText.sub));
                p.setTextSize(ts); p.setLetterSpacing(ls);
            }
            // The 46u added to the text width covers the 32u left inset of the star and text plus
            // the right padding.
            float bw = tw + 46 * unit, bh = 36 * unit, bx = (w - bw) / 2f, by = 12 * unit;
            RectF capsule = new RectF(bx, by, bx + bw, by + bh);
            p.setStyle(Paint.Style.FILL); p.setShader(null);
            p.setColor(0xE60C101C); cv.drawRoundRect(capsule, bh / 2f, bh / 2f, p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.2f * unit);
            p.setColor(0x40FFFFFF);
            RectF ring = new RectF(capsule); ring.inset(2.5f * unit, 2.5f * unit);
            cv.drawRoundRect(ring, bh / 2f, bh / 2f, p);
            p.setStyle(Paint.Style.FILL); p.setColor(0xD9FFFFFF); p.setLetterSpacing(0);
            p.setTextSize(12 * unit); cv.drawText("✦", bx + 12 * unit, by + bh * 0.62f, p);
            p.setColor(0xFFFFFFFF); p.setTextSize(11.5f * unit); p.setLetterSpacing(0.12f);
            // The title baseline moves up when a subtitle sits under it.
            cv.drawText(badgeTitle, bx + 32 * unit, by + (badgeSub ? 15.5f : 22) * unit, p);
            p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            p.setTextSize(8.6f * unit); p.setLetterSpacing(0.04f); p.setColor(0x9EFFFFFF);
            if (badgeSub) cv.drawText(Native3DText.sub, bx + 32 * unit, by + 27.5f * unit, p);
            // Letter spacing is reset because the shared paint is used next by the other drawing
            // steps.
            p.setLetterSpacing(0);
        }

        // kind: 0 eco, 1 engranaje, 2 cerrar. Icono trazado en una cuadrícula
        // de 24 unidades, desplazado al centro del botón; el trazo escala con unit.
        void button(Canvas cv, RectF r, boolean active, int kind) {
            p.setShader(null);
            p.setStyle(Paint.Style.FILL); p.setColor(0xE00C101C);
            cv.drawRoundRect(r, 8 * unit, 8 * unit, p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1 * unit);
            // An active button gets an accent-blue border; otherwise the border is a faint white.
            p.setColor(active ? 0x9926B6FE : 0x26FFFFFF);
            cv.drawRoundRect(r, 8 * unit, 8 * unit, p);
            int col = active ? ACCENT : 0xD9FFFFFF;
            float cx = r.centerX(), cy = r.centerY();
            float sc = (18 * unit) / 24f;          // 18 unidades lógicas sobre la cuadrícula de 24
            p.setColor(col); p.setStrokeWidth(2 * sc);
            p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
            cv.save(); cv.translate(cx - 12 * sc, cy - 12 * sc);
            if (kind == 0) {   // eco
                cv.drawRoundRect(new RectF(3 * sc, 4 * sc, 21 * sc, 20 * sc), 2 * sc, 2 * sc, p);
                Path eye = new Path();
                eye.moveTo(3 * sc, 15 * sc);
                eye.cubicTo(7 * sc, 9 * sc, 10 * sc, 9 * sc, 13 * sc, 13 * sc);
                eye.cubicTo(16 * sc, 17 * sc, 18 * sc, 13 * sc, 21 * sc, 10 * sc);
                cv.drawPath(eye, p);
            } else if (kind == 1) {   // gear
                cv.drawCircle(12 * sc, 12 * sc, 3 * sc, p);
                Path g = new Path();
                for (int i = 0; i < 8; i++) {
                    // Eight teeth, one every π/4: each outer edge spans ±0.22 rad at radius 9.5,
                    // followed by a valley point a quarter-step (π/8) later at radius 7.2.
                    double a = i * Math.PI / 4, a1 = a - 0.22, a2 = a + 0.22, a3 = a + 0.39269908169872414;
                    float ro = 9.5f * sc, ri = 7.2f * sc;
                    if (i == 0) g.moveTo(12 * sc + (float) Math.cos(a1) * ro, 12 * sc + (float) Math.sin(a1) * ro);
                    else g.lineTo(12 * sc + (float) Math.cos(a1) * ro, 12 * sc + (float) Math.sin(a1) * ro);
                    g.lineTo(12 * sc + (float) Math.cos(a2) * ro, 12 * sc + (float) Math.sin(a2) * ro);
                    g.lineTo(12 * sc + (float) Math.cos(a3) * ri, 12 * sc + (float) Math.sin(a3) * ri);
                }
                g.close(); cv.drawPath(g, p);
            } else {   // close (X)
                // The X uses a thicker stroke than the other icons.
                p.setStrokeWidth(2.6f * sc);
                cv.drawLine(7 * sc, 7 * sc, 17 * sc, 17 * sc, p);
                cv.drawLine(17 * sc, 7 * sc, 7 * sc, 17 * sc, p);
            }
            cv.restore();
        }

        void drawLegend(Canvas cv, float h) {
            // Returns until both a LUT and the stats labels have been set.
            if (legendGrad == null || legendLabels.length == 0) return;
            // caja: barra de degradado + etiquetas al lado
            p.setTypeface(Typeface.DEFAULT); p.setTextSize(10 * unit);
            float tw = 0;
            for (String s : legendLabels) tw = Math.max(tw, p.measureText(s));
            // Width is 10u padding + 12u bar + 8u gap + widest label + 10u padding; height is a
            // 160u bar plus 20u padding.
            float bw = 10*unit + 12*unit + 8*unit + tw + 10*unit, bh = 160*unit + 20*unit;
            // With the echo on, the card is centred at 34% of the height to clear the echo panel
            // at the bottom left; otherwise it is centred vertically.
            float bx = 16*unit, by = echoOn ? h * 0.34f - bh / 2 : (h - bh) / 2;
            RectF card = new RectF(bx, by, bx + bw, by + bh);
            p.setShader(null); p.setStyle(Paint.Style.FILL); p.setColor(0xBF0A0E1A);
            cv.drawRoundRect(card, 12 * unit, 12 * unit, p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1 * unit); p.setColor(0x14FFFFFF);
            cv.drawRoundRect(card, 12 * unit, 12 * unit, p);
            // barra vertical: arriba el mínimo, abajo el máximo
            RectF bar = new RectF(bx + 10 * unit, by + 10 * unit, bx + 22 * unit, by + bh - 10 * unit);
            int[] colors = legendGrad; int n = colors.length;
            float[] pos = new float[n];
            // Even stops from 0 to 1; n is always 16 here, so n − 1 is never zero.
            for (int i = 0; i < n; i++) pos[i] = i / (n - 1f);
            // Opaque white, because the paint alpha also scales the shader's colours.
            p.setStyle(Paint.Style.FILL); p.setColor(0xFFFFFFFF);
            p.setShader(new LinearGradient(0, bar.top, 0, bar.bottom, colors, pos, Shader.TileMode.CLAMP));
            cv.drawRoundRect(bar, 6 * unit, 6 * unit, p);
            p.setShader(null);
            p.setColor(0xBFFFFFFF);
            for (int i = 0; i < legendLabels.length; i++) {
                // Five labels in four equal steps: the first baseline is at bar.top + 9u and the
                // last at bar.bottom − 1u.
                float ty = bar.top + (bar.height() - 10 * unit) * i / 4f + 9 * unit;
                cv.drawText(legendLabels[i], bar.right + 8 * unit, ty, p);
            }
        }

        void drawPalettes(Canvas cv, float w, float h) {
            // Cleared on every draw so taps only test what was last drawn; with no palettes,
            // nothing can be tapped.
            palRects.clear();
            int n = palGrad.length;
            if (n == 0) return;
            float sw = (echoOn ? 22 : 26) * unit, sh = (echoOn ? 14 : 15) * unit;
            float gap = 4 * unit, padX = 8 * unit;
            // sin eco la paleta divide el ancho libre entre todas sus muestras
            if (noEcho) { sh = 24 * unit; gap = 5 * unit; padX = 9 * unit; sw = Math.min(40 * unit, (w - 24 * unit - padX * 2 - (n - 1) * gap) / n); }
            float panH = (noEcho ? 14 : 10) * unit + sh, panW = padX * 2 + (n * sw + (n - 1) * gap);
            // Centred horizontally, 58u above the bottom, which clears the 46u taken by the stats
            // pill and its margin.
            float bx = (w - panW) / 2, by = h - 58 * unit - panH;
            int visible = n;
            if (echoOn) {
                // la tira se centra en el hueco entre el panel del eco y el resumen
                float panelR = Math.min(560 * unit, w * 0.32f) + 12 * unit;
                float avail = w - 16 * unit - statsW() - 12 * unit - panelR;
                // When the strip does not fit, only as many swatches as fit are drawn (at least
                // one). With avail 200, padX 8, gap 4 and sw 22: (200 − 16 + 4) / 26 = 7 swatches,
                // panW 194. The rest get no rectangle and cannot be tapped.
                if (panW > avail) { visible = Math.max(1, (int) ((avail - padX * 2 + gap) / (sw + gap))); panW = visible * sw + (visible - 1) * gap + padX * 2; }
                // Bottom-aligned with the stats pill, 16u from the bottom.
                bx = panelR + (avail - panW) / 2; by = h - 16 * unit - panH;
            }
            RectF strip = new RectF(bx, by, bx + panW, by + panH);
            p.setShader(null); p.setStyle(Paint.Style.FILL); p.setColor(0xD90A0E1A);
            cv.drawRoundRect(strip, panH / 2, panH / 2, p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1 * unit); p.setColor(0x1AFFFFFF);
            cv.drawRoundRect(strip, panH / 2, panH / 2, p);
            for (int i = 0; i < visible; i++) {
                float sx = bx + padX + i * (sw + gap), sy = by + (noEcho ? 7 : 5) * unit;
                RectF sr = new RectF(sx, sy, sx + sw, sy + sh); palRects.add(sr);
                p.setStyle(Paint.Style.FILL); p.setColor(0xFFFFFFFF);
                // With null positions the three colours are spread evenly from left to right.
                p.setShader(new LinearGradient(sr.left, 0, sr.right, 0, palGrad[i], null, Shader.TileMode.CLAMP));
                cv.drawRoundRect(sr, 5 * unit, 5 * unit, p);
                p.setShader(null);
                if (i == palSel) {
                    p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.5f * unit); p.setColor(0xFFFFFFFF);
                    cv.drawRoundRect(sr, 5 * unit, 5 * unit, p);
                }
            }
        }

        /**
         * Must match the text advances in drawStats: regular labels, bold values, a 12u gap
         * between the pairs and 14u padding on each side (28u).
         */
        float statsW() {
            // ancho del resumen: etiquetas regulares + valores en negrita
            p.setTextSize(11 * unit); p.setTypeface(Typeface.DEFAULT);
            float la = p.measureText(Native3DText.area + " "), ld = p.measureText(Native3DText.depth + " ");
            p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            return la + ld + p.measureText(area) + p.measureText(depth) + 12 * unit + 28 * unit;
        }

        void drawStats(Canvas cv, float w, float h) {
            if (area.isEmpty()) return;
            float tot = statsW(), sbh = 30 * unit;
            float sbx = w - 16 * unit - tot, sby = h - 16 * unit - sbh;
            RectF pill = new RectF(sbx, sby, sbx + tot, sby + sbh);
            p.setShader(null); p.setStyle(Paint.Style.FILL); p.setColor(0xBF0A0E1A);
            cv.drawRoundRect(pill, sbh / 2, sbh / 2, p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1 * unit); p.setColor(0x14FFFFFF);
            cv.drawRoundRect(pill, sbh / 2, sbh / 2, p);
            p.setStyle(Paint.Style.FILL); p.setTextSize(11 * unit);
            // The baseline sits 4u below the pill's centre so the text looks vertically centred.
            float cx = sbx + 14 * unit, cy = sby + sbh / 2 + 4 * unit;
            p.setTypeface(Typeface.DEFAULT); p.setColor(0xBFFFFFFF);
            cv.drawText(Native3DText.area + " ", cx, cy, p);
            cx += p.measureText(Native3DText.area + " ");
            p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD)); p.setColor(0xFFFFFFFF);
            cv.drawText(area, cx, cy, p);
            cx += p.measureText(area) + 12 * unit;
            p.setTypeface(Typeface.DEFAULT); p.setColor(0xBFFFFFFF);
            cv.drawText(Native3DText.depth + " ", cx, cy, p);
            cx += p.measureText(Native3DText.depth + " ");
            p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD)); p.setColor(0xFFFFFFFF);
            cv.drawText(depth, cx, cy, p);
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            // A gesture whose down lands off every control returns false and is left to other
            // views. Only the up triggers an action, and it must also land on a control.
            if (e.getActionMasked() != MotionEvent.ACTION_DOWN
                    && e.getActionMasked() != MotionEvent.ACTION_UP) return hit(e.getX(), e.getY());
            if (!hit(e.getX(), e.getY())) return false;
            if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                float x = e.getX(), y = e.getY();
                // margen de toque alrededor de cada botón
                float touch = 6 * unit;
                // The 6u margins overlap in the 10u gaps between buttons, so this order (close,
                // gear, echo, palettes) decides ties.
                if (isInRect(btnClose, x, y, touch)) {
                    listener.onClose();                       // solo la X cierra
                } else if (isInRect(btnGear, x, y, touch)) {
                    gearOpen = !gearOpen;
                    panel.setVisibility(gearOpen ? VISIBLE : GONE);
                    listener.onGear(gearOpen); invalidate();  // el engranaje solo abre/cierra el panel
                } else if (!noEcho && isInRect(btnEcho, x, y, touch)) {
                    setEcho(!echoOn);                     // el botón del eco solo activa/desactiva el eco
                } else {
                    // Enlarged swatch areas can overlap (10u margin against a 5u gap without
                    // echo), so the swatch whose centre is horizontally nearest wins.
                    int hit = -1; float best = Float.MAX_VALUE;
                    for (int i = 0; i < palRects.size(); i++) {
                        RectF r = palRects.get(i);
                        float hitR = noEcho ? 10 * unit : 2 * unit;
                        if (isInRect(r, x, y, hitR)) { float dx = Math.abs(r.centerX() - x); if (dx < best) { best = dx; hit = i; } }
                    }
                    // Tapping the swatch that is already selected does nothing.
                    if (hit >= 0 && hit != palSel) { palSel = hit; invalidate(); listener.onPalette(hit); }
                }
            }
            return true;
        }

        /**
         * Tests the same areas and margins as the up handling; the two must agree or taps are
         * claimed without any action.
         */
        boolean hit(float x, float y) {
            float touch = 6 * unit;
            if (isInRect(btnClose, x, y, touch) || isInRect(btnGear, x, y, touch) || (!noEcho && isInRect(btnEcho, x, y, touch))) return true;
            for (RectF r : palRects) { float hitR = noEcho ? 10 * unit : 2 * unit; if (isInRect(r, x, y, hitR)) return true; }
            return false;
        }
        /**
         * Edges are inclusive and pushed out by the touch margin; a null rectangle never matches.
         */
        boolean isInRect(RectF r, float x, float y, float touch) {
            return r != null && x >= r.left - touch && x <= r.right + touch
                    && y >= r.top - touch && y <= r.bottom + touch;
        }
    }

    /**
     * Same hue as the active button border, but fully opaque; used for the active icon.
     */
    static final int ACCENT = 0xFF26B6FE;
}
