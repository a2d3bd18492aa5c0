/*
 * A custom Android view that draws a settings panel from PNG assets laid out in a 265×530
 * design-unit grid and scaled to pixels by unitPx. A left column of three tab icons picks which
 * controls fill the right-hand area: contrast pills, a scale or speed pill, or a scrollable noise
 * and palette list. Each touch is converted to design units and restarts a 10-second hide timer.
 * It then goes either to touchTab, for the pills, or to tapPal, for the list. Most changes reach
 * the Echo2D through apply, which writes them while holding the Echo2D's monitor, redraws, and
 * notifies the Listener. touchTab does nothing until setEcho has supplied an Echo2D.
 */
package es.sylalin.visor3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;
import java.util.HashMap;

/** Panel de ajustes del eco: pestañas con icono y controles tipo píldora.
 *  Se oculta solo tras 10 s sin toques. */
final class EchoSettingsPanel extends View {
    interface Listener { void changed(); }

    /**
     * One Paint serves every draw call, so onDraw and pill reset alignment, alpha and style after
     * changing them.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    /**
     * Maps an asset path to its bitmap. A failed load is stored as null, so it is not retried on
     * every frame.
     */
    private final HashMap<String, Bitmap> img = new HashMap<>();
    /**
     * Bound to the main looper so the hide runnable runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final float density = getResources().getDisplayMetrics().density;
    /**
     * One design unit in pixels. For example, density 2 gives unitPx 1.5 and a panel of 398×795
     * px.
     */
    private final float unitPx = density * 0.75f;

    private Echo2D echo;
    private Listener listener;
    String tab = "contraste", targetIcon;
    /**
     * Touch handling keeps high in 0..120, low in 0..10, scale in 1..25, velPct in steps of 10
     * from 10 to 100, and noise in 0..4.
     */
    int high = 75, low = 8, scale = 3, velPct = 90, noise = 0;
    /**
     * Index into NOISE, so it must stay below its nine entries.
     */
    static int lang;
    /**
     * THEME_IDS only sets how many palette tiles are drawn and hit-tested. The tile index, not the
     * id, is what goes to setPalette.
     */
    static final int[] THEME_IDS = {11, 7, 9, 10, 12, 31, 17, 49, 53, 54};
    /**
     * Parallel to THEME_IDS. Entry 1 falls back to the replay asset pal_ice and entry 2 to
     * pal_midnight.
     */
    static final String[] PAL_ASSET = {"pal/fuego", null, null, "pal/dureza", "pal/violeta", "pal/nocturna", "pal/rosa", "pal/infierno", "pal/terracota", "pal/carbonnoche"};
    static String[] NOISE = {"FILTRO RUIDO", "NOISE FILTER", "RAUSCHFILTER", "FILTRO RUMORE", "FILTRE BRUIT", "RUISFILTER", "FILTRU ZGOMOT", "ШУМОВ ФИЛТЪР", "FILTR SZUMU"};
    boolean scaleAuto = true, fullRange = true, highAuto = false;
    /**
     * chPick -1 hides the two-option selector, while 0 or 1 highlights that option.
     */
    int freqLow = 450, chPick = -1;

    /**
     * Vertical scroll of the palette list, kept between 0 and palContent() minus the 480-unit
     * visible height.
     */
    private float palScroll;
    private float lastY;
    private float downY;                // Y del toque inicial del gesto
    private boolean dragPal;
    private boolean moved;
    /**
     * Set on ACTION_DOWN and kept through ACTION_MOVE, so a drag keeps adjusting the pill it
     * started on.
     */
    private int lockPill = -1; // -1 ninguna, 0 high, 1 low
    ChListener chL;
    private static final float CH_Y = 336f, CH_H = 44f;
    interface ChListener { void pick(int c); }

    /**
     * Hiding only changes visibility; no listener is told.
     */
    private final Runnable hide = new Runnable() { public void run() { setVisibility(GONE); } };

    EchoSettingsPanel(Context c) { super(c); setVisibility(GONE); }

    void setEcho(Echo2D e, Listener l) { echo = e; listener = l; }

    /**
     * Loads the asset, decodes it, and passes it through Brand.tint unless the path contains
     * "/pal_". Any exception caches null.
     */
    private Bitmap bmp(String n) {
        Bitmap b = img.get(n);
        if (b == null && !img.containsKey(n)) {
            try { InputStream in = getContext().getAssets().open(n); b = BitmapFactory.decodeStream(in); in.close(); if (n.indexOf("/pal_") < 0) b = Brand.tint(b); } catch (Exception e) { b = null; }
            img.put(n, b);
        }
        return b;
    }
    /**
     * Short names resolve to PNGs under ultra3d/replay.
     */
    private Bitmap r(String n) { return bmp("ultra3d/replay/" + n + ".png"); }

    int pw() { return Math.round(unitPx * 265f); }
    int ph() { return Math.round(unitPx * 530f); }
    /**
     * Showing the panel arms the hide timer at once.
     */
    void toggle() {
        if (getVisibility() == VISIBLE) { setVisibility(GONE); }
        else {
            setVisibility(VISIBLE); poke(); invalidate();
        }
    }
    /**
     * Cancels the pending hide and schedules it again, so every touch extends the 10 s window.
     */
    private void poke() { handler.removeCallbacks(hide); handler.postDelayed(hide, 10000); }
    /**
     * Converts a design-unit rectangle to pixels; all hit tests in onTouchEvent use the same
     * units.
     */
    private RectF rr(float x, float y, float w, float h) { return new RectF(x * unitPx, y * unitPx, (x + w) * unitPx, (y + h) * unitPx); }

    @Override protected void onDraw(Canvas c) {
        paint.setColor(0xffffffff);
        paint.setStyle(Paint.Style.FILL);
        Bitmap s = r("panel_bg");
        if (s != null) c.drawBitmap(s, null, rr(0,0,265,530), paint);
        String[] tabs = {"contraste","freq","paleta","escala","grid"};
        String[] on = {"t_contrast_on","t_freq_on","t_pal_on","t_scale_on","t_speed_on"};
        String[] off = {"t_contrast_off","t_freq_off","t_pal_off","t_scale_off","t_speed_off"};
        // Only tabs 0, 2 and 3 get icons, at y 21, 120 and 219. The freq and grid tabs cannot be
        // picked from the column.
        int[] vis = {0, 2, 3};
        for (int p = 0; p < vis.length; p++) {
            int i = vis[p];
            boolean sel = tab.equals(tabs[i]);
            Bitmap b = r(sel ? on[i] : off[i]);
            if (b != null) c.drawBitmap(b, null, rr(35, 21 + p * 99, 84, 84), paint);
        }
        if (targetIcon != null) {
            Bitmap b = r(targetIcon);
            if (b != null) {
                paint.setColor(0xffffffff); paint.setAlpha(150);
                c.drawBitmap(b, null, rr(16,492,21,22), paint); paint.setAlpha(255);
            }
        }
        // selector de 2 opciones numeradas
        if (chPick >= 0) {
            int blueS = Brand.recolor(0xFF0492FF), blueE = Brand.recolor(0xFF48DAFD);
            paint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            paint.setTextSize(unitPx * 19);
            paint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < 2; i++) {
                // Circles sit at x 55 and 99 with radius 20. The touch test splits them at x 77,
                // their midpoint.
                float acx = (55 + i * 44) * unitPx, acy = unitPx * 358f, ar = unitPx * 20f;
                if (i == chPick) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setShader(new LinearGradient(0, acy - ar, 0, acy + ar, blueE, blueS, Shader.TileMode.CLAMP));
                    c.drawCircle(acx, acy, ar, paint);
                    paint.setShader(null);
                    paint.setColor(0xFF0C101C);
                    // A dark disc 4 units smaller over the gradient disc leaves only a ring
                    // visible.
                    c.drawCircle(acx, acy, ar - unitPx * 4f, paint);
                    paint.setColor(blueE);
                } else {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(unitPx * 4f);
                    paint.setColor(0x4CAEAEAE);
                    c.drawCircle(acx, acy, ar - unitPx * 2f, paint);
                    paint.setStyle(Paint.Style.FILL);
                }
                // Shifting the baseline by 0.36 of the 19-unit text size centres the digit
                // vertically.
                c.drawText(String.valueOf(i + 1), acx, acy + unitPx * 19f * 0.36f, paint);
            }
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xffffffff);
        }
        if (tab.equals("contraste")) {
            // techo (high) arriba, piso (low) abajo
            pill(c, 155, 28.5f, 230, high / 120f, false, String.valueOf(high), highAuto || high == Echo2D.PALETTE_AUTO_HIGH[currentPalette()]);
            // low above 10 shows as full. The badge lights at the default value of 8.
            pill(c, 155, 271.5f, 230, Math.min(10, low) / 10f, false, String.valueOf(low), low == 8);
        } else if (tab.equals("freq")) {
            // 2 pildoras de frecuencia
            for (int i = 0; i < 2; i++) {
                int freq = i == 0 ? freqLow : 715;
                Bitmap base = r("pill_half_off");
                if (base != null) c.drawBitmap(base, null, rr(155, 28.5f + i * 243, 84, 230), paint);
                Bitmap f = r("f" + freq + "_off");
                if (f != null) c.drawBitmap(f, null, rr(165, 28.5f + i * 243 + 83, 64, 64), paint);
            }
        } else if (tab.equals("escala")  || tab.equals("grid")) {
            boolean scaleTab = tab.equals("escala");
            Bitmap offB = r("pill_full_off"), onB = r("pill_full_on");
            // Scale is inverted, so scale 1 fills the pill and 25 empties it; scale 13 gives 1 -
            // 12/24 = 0.5.
            float value = scaleTab ? (1f - (scale - 1) / 24f) : velPct / 100f;
            RectF pill = rr(155, 29, 84, 472);
            if (offB != null) c.drawBitmap(offB, null, pill, paint);
            // Clipping to the lower part draws the "on" image as a bar rising from the bottom.
            if (onB != null && value > 0) { c.save(); c.clipRect(pill.left, pill.bottom - pill.height() * value, pill.right, pill.bottom); c.drawBitmap(onB, null, pill, paint); c.restore(); }
            paint.setTypeface(android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD));
            paint.setTextAlign(Paint.Align.CENTER);
            if (scaleTab) {
                Bitmap a = r(scaleAuto ? "a_on" : "a_off");
                RectF pa = rr(174.5f, 437, 45, 45);
                if (a != null) c.drawBitmap(a, null, pa, paint);
                paint.setTextSize(unitPx * 25);
                paint.setColor(scaleAuto ? 0xffffffff : 0xff808080);
                c.drawText(String.valueOf(scale), pill.centerX(), pa.top - unitPx * 4 - unitPx * 4, paint);
            } else {
                paint.setTextSize(unitPx * 19);
                paint.setColor(0xffBBBBBB);
                c.drawText(velPct + "%", pill.centerX(), pill.bottom - unitPx * 19 - unitPx * 2, paint);
            }
            paint.setTextAlign(Paint.Align.LEFT);
        } else if (tab.equals("paleta")) {
            c.save();
            c.clipRect(rr(155, 25, 84, 480));
            float oy = 38 - palScroll;
            // filtro de ruido, encima de la paleta
            paint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(unitPx * 11);
            paint.setColor(0xffffffff);
            c.drawText(NOISE[lang], 197 * unitPx, (oy + 11) * unitPx, paint);
            paint.setTextAlign(Paint.Align.LEFT);
            // At scroll 0, ny is 55 and the box spans 55..107, the same band tapPal checks.
            float ny = oy + 14 + 3, nh = 52;
            RectF nb = rr(155, ny, 84, nh);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(noise > 0 ? Brand.recolor(0x333FA9F5) : 0x22FFFFFF);
            c.drawRoundRect(nb, unitPx * 8, unitPx * 8, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(unitPx * 2);
            paint.setColor(noise > 0 ? Brand.recolor(0xFF3FA9F5) : 0xFF888888);
            c.drawRoundRect(nb, unitPx * 8, unitPx * 8, paint);
            paint.setStyle(Paint.Style.FILL);
            // At noise 0 only the first dot is grey. At noise k, dots 0..k are lit.
            for (int i = 0; i < 5; i++) { paint.setColor(i <= noise && noise > 0 ? Brand.recolor(0xFF3FA9F5) : (i == 0 ? 0xffaaaaaa : 0x33ffffff)); c.drawCircle((163 + i * 17) * unitPx, (ny + 26) * unitPx, unitPx * 5, paint); }
            // Tiles start at oy + 82, which is 120 at scroll 0, matching tapPal's offset, and
            // repeat every 97 units.
            float oyp = ny + nh + 13;
            paint.setColor(0xffffffff);
            for (int i = 0; i < THEME_IDS.length; i++) {
                boolean sel = currentPalette() == i;
                Bitmap b;
                String ai = PAL_ASSET[i];
                if (ai != null)
                    b = bmp(ai + (sel ? "_on" : "_off") + ".png");
                else
                    b = r(i == 1 ? "pal_ice" + (sel ? "_on" : "_off") : "pal_midnight" + (sel ? "_on" : "_off"));
                if (b != null) c.drawBitmap(b, null, rr(155, oyp + i * 97, 84, 84), paint);
            }
            c.restore();
        }
    }

    /**
     * Without an Echo2D, palette 5 is assumed.
     */
    private int currentPalette() { return echo != null ? echo.palette() : 5; }
    private void pill(Canvas c, float l, float t, float h, float v, boolean a, String n, boolean auto) {
        RectF box = rr(l, t, 84, h);
        Bitmap off = r("pill_half_off"), on = r("pill_half_on");
        if (off != null) c.drawBitmap(off, null, box, paint);
        v = Math.max(0f, Math.min(1f, v));
        // The value is clamped first, so out-of-range inputs draw an empty or a full bar.
        if (on != null && v > 0) { c.save(); c.clipRect(box.left, box.bottom - box.height() * v, box.right, box.bottom); c.drawBitmap(on, null, box, paint); c.restore(); }
        paint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        paint.setTextSize(unitPx * 20); paint.setColor(0xffffffff); paint.setTextAlign(Paint.Align.CENTER);
        c.drawText(n, box.centerX(), box.top + unitPx * 12 + unitPx * 20 * 0.8f, paint);
        paint.setTextAlign(Paint.Align.LEFT);
        Bitmap b = r(auto ? "a_on" : "a_off");
        // Math.round(46.2f) is 46, the badge size in design units.
        float s = Math.round(46.2f);
        if (b != null) c.drawBitmap(b, null, rr(l + (84 - s) / 2f, t + h - 10 - s, s, s), paint);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX() / unitPx, y = e.getY() / unitPx;
        poke();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = y; downY = y; moved = false;
                // List dragging only starts on the palette tab, right of x 155.
                dragPal = tab.equals("paleta") && x >= 155;
                // Left-column touches are only acted on at ACTION_UP.
                if (x < 140) return true;
                touchTab(x, y, false);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragPal) {
                    float dy = y - lastY;
                    if (Math.abs(y - downY) > 3) moved = true;
                    // dy is subtracted so the content follows the finger. For example, the maximum
                    // scroll is 1078 - 480 = 598.
                    palScroll = Math.max(0, Math.min(Math.max(0, palContent() - 480), palScroll - dy));
                    lastY = y;
                    invalidate();
                    return true;
                }
                if (x >= 140) touchTab(x, y, true);
                return true;
            case MotionEvent.ACTION_UP:
                // selector de 2 opciones: avisa solo si cambia
                if (x < 140 && chPick >= 0 && x >= 25 && x <= 129 && y >= 328 && y <= 388) {
                    int pc = x < 77 ? 0 : 1;
                    if (pc != chPick && chL != null) chL.pick(pc);
                    return true;
                }
                if (x < 140) {
                    for (int i = 0; i < 3; i++) {
                        int[] vis = {0,2,3};
                        int t = i * 99 + 21;
                        // Changing tab resets the palette scroll.
                        if (y >= t && y <= t + 84) { tab = new String[]{"contraste","freq","paleta","escala","grid"}[vis[i]]; palScroll = 0; invalidate(); break; }
                    }
                    return true;
                }
                // A palette tap counts only if the finger never strayed more than 3 units from
                // where it went down.
                if (dragPal && !moved) tapPal(y);
                return true;
        }
        return true;
    }

    private void touchTab(float x, float y, boolean dragging) {
        if (echo == null) return;
        if (tab.equals("contraste")) {
            // al bajar decide qué pildora queda bloqueada
            float h = Math.round(46.2f);
            // The high pill covers y 28.5..258.5 and the low pill from 271.5 downward. A touch
            // elsewhere sets -1, and the whole gesture is ignored.
            if (!dragging) lockPill = y >= 28.5f && y <= 258.5f ? 0 : (y >= 271.5f && y <= 471.5f + 30 ? 1 : -1);
            if (lockPill == 0) {
                float ty = Math.max(28.5f, Math.min(258.5f, y));
                // Pressing at y 198.5 or lower (28.5+230-10-46-4) restores the palette's auto
                // high. Otherwise y maps linearly from 120 at the top to 0 at the bottom; for
                // example, y 143.5 gives 60.
                if (!dragging && y >= (28.5f + 230 - 10 - h - 4)) { high = Echo2D.PALETTE_AUTO_HIGH[currentPalette()]; highAuto = true; }
                else { highAuto = false; high = Math.round(Math.max(0, Math.min(120, (1f - (ty - 28.5f) / 230f) * 120))); }
            } else if (lockPill == 1) {
                float my = Math.max(271.5f, Math.min(501.5f, y));
                // Pressing at y 441.5 or lower restores low to 8. Otherwise y 386.5 gives (1 -
                // 0.5) × 10 = 5.
                if (!dragging && y >= (271.5f + 230 - 10 - h - 4)) low = 8;
                else low = Math.round(Math.max(0, Math.min(10, (1f - (my - 271.5f) / 230f) * 10)));
            } else {
                return; // arrastre fuera de ambas pildoras: no mover nada
            }
            apply();
            return;
        }
        if (tab.equals("escala")) {
            // Any touch on this tab leaves full-range mode.
            fullRange = false;
            // A press on the badge band 433..486 turns scale to auto. Otherwise y 29 gives 1, y
            // 501 gives 25, and y 265 gives 13.
            if (!dragging && y >= 433f && y <= 486f) scaleAuto = true;
            else { scaleAuto = false; float p = Math.max(0, Math.min(1, (y - 29f) / 472f)); scale = Math.max(1,
                Math.min(25, Math.round(1 + p * 24))); }
            apply();
        } else if (tab.equals("grid")) {
            // 10 escalones: 100 -> 90 -> 80 -> ... -> 10
            float p = Math.max(0, Math.min(1, (y - 29f) / 472f));
            // Rounding (1-p)×10 before multiplying gives 10% steps; y 265 gives 50. Only a redraw
            // follows, with no apply.
            velPct = Math.max(10, Math.min(100, Math.round((1f - p) * 10) * 10));
            invalidate();
        }
    }

    private void tapPal(float y) {
        // Adds the scroll to get a position in the unscrolled list.
        float v = y + palScroll;
        // Each tap on the noise box cycles 0→1→2→3→4→0.
        if (v >= 55f && v <= 107f) { noise = (noise + 1) % 5; apply(); return; }
        v -= 120; // luego paleta(s)
        // For example, v 300 becomes 180 and i = 1, a hit since 180 - 97 = 83 ≤ 84. The 13-unit
        // gaps between tiles miss.
        int i = (int) Math.floor(v / 97f);
        if (i >= 0 && i < THEME_IDS.length && v - i * 97 <= 84) { synchronized (echo) { echo.setPalette(i); } apply(); }
    }

    private float palContent() { return 1078; }

    /**
     * When highAuto is set, high is re-derived from the current palette here, so picking a palette
     * moves it too. fullRange forces automatic distance. A manual scale sets distTo to min(scale,
     * max(1, distOrigTo)); for example, scale 13 with distOrigTo 8 gives 8.
     */
    void apply() {
        if (echo != null) synchronized(echo) {
            if (highAuto) high = Echo2D.PALETTE_AUTO_HIGH[currentPalette()];
            echo.setLevels(low, high);
            echo.setNoiseLevel(noise);
            echo.autoFullRange = fullRange;
            if (fullRange) echo.autoDistance = true;
            else { echo.autoDistance = scaleAuto; if (!scaleAuto) { echo.distFrom = 0; echo.distTo = Math.min(scale, Math.max(1, echo.distOrigTo)); } }
        }
        invalidate();
        // The listener is called even when no Echo2D is set.
        if (listener != null) listener.changed();
    }
}
