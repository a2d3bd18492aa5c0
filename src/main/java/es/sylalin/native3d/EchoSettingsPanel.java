package es.sylalin.native3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Panel lateral de ajustes del eco 2D: 5 pestañas a la izquierda (contraste,
 * freq, paleta, escala, velocidad) y el control de la pestaña activa a la
 * derecha. Las imágenes salen de assets/. Se oculta solo a los 10 s sin tocarlo.
 * <p>Todas las coordenadas se diseñan en unidades base y se escalan por
 * densidad × 0,75.
 */
final class EchoSettingsPanel extends View {

    /** Identificadores de tema de las 10 paletas, en orden. */
    static final int[] THEME_IDS = {11, 7, 9, 10, 12, 31, 17, 49, 53, 54};
    /** Paletas cuyo ícono off/on vive en assets/pal/ ("{nombre}_{on|off}.png"):
     *  null = usan "{pal_ice|pal_midnight}_{on|off}" de ultra3d/replay/. */
    static final String[] PAL_ASSET = {"pal/fuego", null, null, "pal/dureza", "pal/violeta",
            "pal/nocturna", "pal/rosa", "pal/infierno", "pal/terracota", "pal/carbonnoche"};

    /** Etiquetas "FILTRO RUIDO" por idioma, indexadas por {@link #lang}. */
    static String[] NOISE = {"FILTRO RUIDO", "NOISE FILTER", "RAUSCHFILTER",
            "FILTRO RUMORE", "FILTRE BRUIT", "RUISFILTER", "FILTRU ZGOMOT",
            "\u0428\u0423\u041c\u041e\u0412 \u0424\u0418\u041b\u0422\u042a\u0420", "FILTR SZUMU"};

    /** Idioma del panel (índice en {@link #NOISE}). */
    static int lang;

    /** Escala de dibujo: píxeles por unidad base (densidad × 0,75). */
    private final float unit;
    private final HashMap<String, Bitmap> imageCache = new HashMap<>();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Echo2D echo;
    private Listener listener;

    String    tab       = "contraste";  // pestaña activa
    int       high      = 75;           // umbral alto preferido (manual, 0-120)
    int       low       = 8;            // umbral bajo preferido (manual, 0-10)
    int       scale     = 3;            // distancia preferida (modo manual, 1-25)
    int       velPct    = 90;           // velocidad preferida (% del ritmo base)
    int       noise     = 0;            // filtro de ruido (0-4)
    boolean   scaleAuto = true;         // distancia automática en escala
    boolean   fullRange = true;         // alcance total (activo por defecto)
    int       freqLow   = 450;          // Hz de la banda LOW según la 2D
    boolean   highAuto;                 // el alto sigue el auto de la paleta actual
    private float palScroll;            // desplazamiento de la lista de paletas

    private boolean dragPal;            // el gesto activo es el scroll de paletas
    private boolean moved;              // hubo desplazamiento: no es un toque
    private float   lastY;
    private float   downY;              // Y del toque inicial del gesto

    private final Runnable hide = new Runnable() {
        @Override public void run() { setVisibility(GONE); }
    };

    EchoSettingsPanel(Context c) {
        super(c);
        // One base unit is density × 0.75 pixels. For example, at density 2.0 a unit is 1.5 px and
        // pw() is round(265 × 1.5) = 398 px.
        unit = getResources().getDisplayMetrics().density * 0.75f;
        setVisibility(GONE);
    }

    void setEcho(Echo2D echo, Listener l) {
        this.echo = echo;
        this.listener = l;
    }

    /** Imagen de assets/, cacheada (también los fallos). Null si no hay tal asset. */
    private Bitmap loadAsset(String path) {
        Bitmap b = imageCache.get(path);
        // A failed load is cached as null, and containsKey tells it apart from a path never tried,
        // so a missing asset is opened only once.
        if (b == null && !imageCache.containsKey(path)) {
            try (InputStream in = getContext().getAssets().open(path)) {
                b = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                b = null;
            }
            imageCache.put(path, b);
        }
        return b;
    }

    /** Bitmap del panel: assets/ultra3d/replay/{name}.png, cacheado. */
    private Bitmap replayImage(String name) {
        return loadAsset("ultra3d/replay/" + name + ".png");
    }

    // ── medidas ────────────────────────────────────────────────────────
    int pw() { return Math.round(265 * unit); }
    int ph() { return Math.round(530 * unit); }

    /** Alterna visibilidad (se oculta sola a los 10 s sin tocar nada). */
    void toggle() {
        if (getVisibility() == VISIBLE) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            poke();
            invalidate();
        }
    }

    /** (Re)arma el ocultado automático por inactividad de 10 s. */
    private void poke() {
        // The pending hide is removed before reposting, so only one timer exists and every call
        // restarts the full 10 s.
        handler.removeCallbacks(hide);
        handler.postDelayed(hide, 10000);
    }

    /** Rectángulo en unidades base escalado a píxeles. */
    private RectF R(float x, float y, float w, float h) {
        return new RectF(x * unit, y * unit, (x + w) * unit, (y + h) * unit);
    }

    @Override
    protected void onDraw(Canvas cv) {
        // Fondo: PNG replay/panel_bg, si existe.
        Bitmap bg = replayImage("panel_bg");
        if (bg != null) {
            cv.drawBitmap(bg, null, R(0, 0, 265, 530), paint);
        }

        // Pestañas (x35): icono on a color del activo, off en el resto.
        String[] tk = {"contraste", "freq", "paleta", "escala", "grid"};
        String[] on = {"t_contrast_on", "t_freq_on", "t_pal_on", "t_scale_on", "t_speed_on"};
        String[] of = {"t_contrast_off", "t_freq_off", "t_pal_off", "t_scale_off", "t_speed_off"};
        // Tab i spans y 21+99i to 105+99i. The ACTION_UP hit test uses the same bounds, so change
        // both together.
        for (int i = 0; i < 5; i++) {
            Bitmap ic = replayImage((tab.equals(tk[i]) ? on : of)[i]);
            if (ic != null) cv.drawBitmap(ic, null, R(35, 21 + i * 99, 84, 84), paint);
        }

        // Panel derecho (x=155, w=84).
        if (tab.equals("contraste")) {
            // CONTRASTE: umbral alto (arriba) y umbral bajo (abajo).
            pill(cv, 155, 28.5f, 230, (float) high / 120f, false, String.valueOf(high),
                    highAuto || high == Echo2D.PALETTE_AUTO_HIGH[pal()]);
            // bajo: relleno = valor/10; su AUTO es 8.
            pill(cv, 155, 271.5f, 230, Math.min(10, low) / 10f, false, String.valueOf(low), low == 8);
        } else if (tab.equals("freq")) {
            // dos bandas: LOW arriba, 715 Hz abajo.
            String[] band = {"f" + freqLow + "_off", "f715_off"};
            for (int i = 0; i < 2; i++) {
                Bitmap pb = replayImage("pill_half_off");
                if (pb != null) cv.drawBitmap(pb, null, R(155, 28.5f + i * 243, 84, 230), paint);
                Bitmap fb = replayImage(band[i]);
                if (fb != null) cv.drawBitmap(fb, null, R(165, 28.5f + i * 243 + 83, 64, 64), paint);
            }
        } else if (tab.equals("escala") || tab.equals("grid")) {
            boolean escala = tab.equals("escala");
            Bitmap frameOff = replayImage("pill_full_off");
            Bitmap frameOn = replayImage("pill_full_on");
            RectF fr = R(155, 29, 84, 472);
            if (frameOff != null) cv.drawBitmap(frameOff, null, fr, paint);
            // relleno desde abajo: escala (1 = llena) o velocidad.
            float vf = escala ? 1f - (scale - 1) / 24f : velPct / 100f;
            if (frameOn != null && vf > 0f) {
                // The whole "on" bitmap is drawn but clipped to the lower part, so it is revealed
                // from the bottom rather than stretched.
                cv.save();
                cv.clipRect(fr.left, fr.bottom - fr.height() * vf, fr.right, fr.bottom);
                cv.drawBitmap(frameOn, null, fr, paint);
                cv.restore();
            }
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            paint.setTextAlign(Paint.Align.CENTER);
            if (escala) {
                Bitmap ab = replayImage(scaleAuto ? "a_on" : "a_off");
                // botón AUTO abajo; encima, el valor de la escala (gris si es manual).
                RectF ar = R(174.5f, 437, 45, 45);
                if (ab != null) cv.drawBitmap(ab, null, ar, paint);
                paint.setTextSize(25f * unit);
                paint.setColor(!scaleAuto ? 0xFF808080 : 0xFFFFFFFF);
                cv.drawText(String.valueOf(scale), fr.centerX(), ar.top - 4f * unit - 4f * unit, paint);
            } else {
                // velocidad: solo el porcentaje, abajo dentro de la barra, gris.
                paint.setTextSize(19f * unit);
                paint.setColor(0xFFBBBBBB);
                String pv = velPct + "%";
                cv.drawText(pv, fr.centerX(), fr.bottom - 19f * unit - 2f * unit, paint);
            }
            // The paint is shared, so alignment goes back to LEFT, which the other drawing code
            // expects.
            paint.setTextAlign(Paint.Align.LEFT);
        } else if (tab.equals("paleta")) {
            cv.save();
            cv.clipRect(R(155, 25, 84, 480));
            // In content units the capsule spans 55–107 and the first palette starts at 120.
            // tapPal relies on exactly these numbers.
            float ty = 38f - palScroll;
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(11 * unit);
            paint.setColor(Color.WHITE);
            cv.drawText(NOISE[lang], 197 * unit, (ty + 11) * unit, paint);
            paint.setTextAlign(Paint.Align.LEFT);
            // cápsula del filtro de ruido: 5 puntos rellenos hasta el nivel.
            RectF cap = R(155, ty + 14 + 3, 84, 52);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(noise > 0 ? 0x333FA9F5 : 0x22FFFFFF);
            cv.drawRoundRect(cap, 8 * unit, 8 * unit, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * unit);
            paint.setColor(noise > 0 ? 0xFF3FA9F5 : 0xFF888888);
            cv.drawRoundRect(cap, 8 * unit, 8 * unit, paint);
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < 5; i++) {
                // Level n lights dots 0..n, so level 2 lights three. At level 0 only the first dot
                // shows, in grey.
                paint.setColor(i <= noise && noise > 0 ? 0xFF3FA9F5
                        : (i == 0 ? 0xFFAAAAAA : 0x33FFFFFF));
                cv.drawCircle((163 + i * 17) * unit, (ty + 14 + 3 + 26) * unit, 5 * unit, paint);
            }
            ty += 14 + 3 + 52 + 13;
            for (int i = 0; i < 10; i++) {
                boolean sel = pal() == i;
                Bitmap pb;
                if (PAL_ASSET[i] != null) {
                    pb = loadAsset(PAL_ASSET[i] + (sel ? "_on" : "_off") + ".png");
                } else {
                    // Only indices 1 and 2 have a null PAL_ASSET: 1 uses pal_ice and 2 uses
                    // pal_midnight.
                    pb = replayImage((i == 1 ? "pal_ice" : "pal_midnight") + (sel ? "_on" : "_off"));
                }
                if (pb != null) cv.drawBitmap(pb, null, R(155, ty + i * 97, 84, 84), paint);
            }
            cv.restore();
        }
    }

    /** Paleta en curso (la del echo; 5 si aún no hay echo). */
    private int pal() {
        return echo != null ? echo.palette() : 5;
    }

    /** Barra rellena desde abajo hasta fr, con su valor arriba y el AUTO abajo. */
    private void pill(Canvas cv, float x, float y, float h, float fr, boolean auto, String label, boolean locked) {
        RectF r = R(x, y, 84, h);
        Bitmap off = replayImage("pill_half_off");
        Bitmap on = replayImage("pill_half_on");
        if (off != null) cv.drawBitmap(off, null, r, paint);
        fr = Math.max(0f, Math.min(1f, fr));
        if (on != null && fr > 0f) {
            cv.save();
            cv.clipRect(r.left, r.bottom - r.height() * fr, r.right, r.bottom);
            cv.drawBitmap(on, null, r, paint);
            cv.restore();
        }
        // valor, blanco y centrado arriba de la barra.
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(20f * unit);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        cv.drawText(label, r.centerX(), r.top + 12 * unit + 20 * unit * 0.8f, paint);
        paint.setTextAlign(Paint.Align.LEFT);
        // botón AUTO adosado al borde de abajo, centrado.
        Bitmap a = replayImage(locked ? "a_on" : "a_off");
        // round(46.2) = 46. For the high bar, AUTO covers y 202.5–248.5, and touchTab derives the
        // same edges from this size.
        float sz = Math.round(84 * 0.55f);
        if (a != null) cv.drawBitmap(a, null, R(x + (84 - sz) / 2, y + h - 10 - sz, sz, sz), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Touch coordinates are converted to base units so they can be compared with the drawing
        // layout.
        float lx = e.getX() / unit, ly = e.getY() / unit;
        poke();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ly; downY = ly; moved = false;
                dragPal = tab.equals("paleta") && lx >= 155;
                // A touch in the tab column does nothing until release. Only the release position
                // picks the tab, and gaps between tabs pick none.
                if (lx < 140) return true;                 // columna de pestañas: se resuelve al soltar
                touchTab(lx, ly, false);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragPal) {
                    float dy = ly - lastY;
                    // The 3-unit threshold applies to the total distance from the initial touch,
                    // so slow scrolls also count as movement.
                    if (Math.abs(ly - downY) > 3) moved = true;
                    // Scrolling is clamped to 0..598 (1078 − 480). Moving the finger up increases
                    // palScroll.
                    palScroll = Math.max(0, Math.min(Math.max(0, palContent() - 480), palScroll - dy));
                    lastY = ly;
                    invalidate();
                    return true;
                }
                if (lx >= 140) touchTab(lx, ly, true);
                return true;
            case MotionEvent.ACTION_UP:
                if (lx < 140) {
                    String[] tk = {"contraste", "freq", "paleta", "escala", "grid"};
                    for (int i = 0; i < 5; i++) {
                        if (ly >= 21 + i * 99 && ly <= 105 + i * 99) {
                            tab = tk[i];
                            palScroll = 0;
                            invalidate();
                        }
                    }
                    return true;
                }
                if (dragPal && !moved) tapPal(ly);
                return true;
        }
        // Every event is consumed so the panel keeps the whole gesture.
        return true;
    }

    // ── interacción ────────────────────────────────────────────────────

    /** Toque de la columna derecha: según la pestaña, slider o botón AUTO. */
    private void touchTab(float lx, float ly, boolean move) {
        if (echo == null) return;
        if (tab.equals("contraste")) {
            float autoSz = Math.round(84 * 0.55f);
            if (ly >= 28.5f && ly <= 258.5f) {
                // tocar el AUTO ancla el alto al auto de la paleta; si no, valor manual.
                if (move || ly < 248.5f - autoSz - 4) {
                    highAuto = false;
                    // Top maps to 120, the middle (143.5) to 60, and the bottom (258.5) to 0.
                    high = Math.round(Math.max(0f, Math.min(120f,
                            (1f - (ly - 28.5f) / 230f) * 120f)));
                } else {
                    high = Echo2D.PALETTE_AUTO_HIGH[pal()];
                    highAuto = true;
                }
            } else if (ly >= 271.5f && ly <= 501.5f) {
                // el AUTO del bajo es 8.
                if (move || ly < 491.5f - autoSz - 4) {
                    low = Math.round(Math.max(0f, Math.min(10f,
                            (1f - (ly - 271.5f) / 230f) * 10f)));
                } else {
                    low = 8;
                }
            } else {
                return;
            }
            apply();
        } else if (tab.equals("escala")) {
            fullRange = false;          // tocar la escala = elige distancia
            // The AUTO button is drawn at 437–482, and a tap counts as AUTO between 433 and 486.
            // The top maps to scale 1 and the bottom to 25.
            if (move || ly < 433 || ly > 486) {
                scaleAuto = false;
                float fr = Math.max(0f, Math.min(1f, (ly - 29) / 472f));
                scale = Math.max(1, Math.min(25, Math.round(1f + fr * 24f)));
            } else {
                scaleAuto = true;       // botón AUTO
            }
            apply();
        } else if (tab.equals("grid")) {
            // velocidad: arriba = 100%, abajo = 10%, en saltos de 10.
            float fr = Math.max(0f, Math.min(1f, (ly - 29) / 472f));
            // Steps of 10: the middle gives 50. The bottom rounds to 0, which is clamped to 10.
            // Speed only redraws and does not call apply(), so the listener is not told.
            velPct = Math.max(10, Math.min(100, Math.round((1f - fr) * 10) * 10));
            invalidate();
        }
    }

    /** Toque de la columna de paletas: el filtro de ruido o una paleta. */
    private void tapPal(float ly) {
        float cy = ly + palScroll;          // coordenadas del contenido
        if (cy >= 55 && cy <= 107) {        // cápsula del filtro de ruido
            // Wraps from 4 back to 0.
            noise = (noise + 1) % 5;        // cíclico 0..4
            apply();
            return;
        }
        float rel = cy - (120);            // tras la cápsula
        int i = (int) Math.floor(rel / 97f);
        // The 13-unit gaps between palette icons select nothing.
        if (i >= 0 && i < 10 && rel - i * 97 <= 84) {
            // cambio de paleta bajo el cerrojo del echo.
            synchronized (echo) { echo.setPalette(i); }
            if (highAuto) high = Echo2D.PALETTE_AUTO_HIGH[i];
            apply();
        }
    }

    /** Lleva los valores elegidos a la 2D (umbrales, ruido, distancia), redibuja y avisa. */
    void apply() {
        if (echo != null) synchronized (echo) {
            echo.setLevels(low, high);
            echo.setNoiseLevel(noise);
            // alcance total fuerza la distancia automática; si no, manda el
            // AUTO de escala o la escala manual.
            echo.autoFullRange = fullRange;
            // distFrom and distTo are only written in manual mode. With auto they keep whatever
            // values they had.
            if (fullRange) {
                echo.autoDistance = true;
            } else {
                echo.autoDistance = scaleAuto;
                if (!scaleAuto) {
                    // distancia manual: de 0 a la escala, sin pasar del alcance original (mínimo 1).
                    echo.distFrom = 0;
                    // For example, scale 10 with distOrigTo 6 gives 6, and distOrigTo 0 gives 1.
                    echo.distTo = Math.min(scale, Math.max(1, echo.distOrigTo));
                }
            }
        }
        invalidate();
        if (listener != null) listener.changed();
    }

    /** Alto total del contenido de la lista de paletas, en unidades base. */
    private float palContent() {
        // 120 + 9 × 97 + 84 = 1077, the bottom of the last palette icon.
        return 1078f;
    }

    /** Avisado tras cada cambio aplicado desde el panel. */
    interface Listener { void changed(); }
}
