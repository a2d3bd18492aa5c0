package es.sylalin.visor3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Pantalla de carga con barra de progreso, botón de cerrar y, opcionalmente, botón 2D.
 *
 * Tiene dos modos:
 *
 *  - Modo 2D: progress(real, techo, etiqueta) fija el avance medido y un techo hasta el que
 *    la barra puede seguir avanzando despacio mientras llega el siguiente dato.
 *  - Modo 3D: progress3D() indica la fase a partir de la fracción recibida; entre evento y
 *    evento, esta vista interpola la barra dentro de la fase actual.
 *
 * message() sustituye la barra por un mensaje centrado.
 */
final class LoadingView extends View {

    interface Listener {
        /** Botón de cerrar pulsado. */
        void onClose();
        /** Botón 2D pulsado. */
        void on2D();
    }

    private static final String[][] TX = {
        {"Leyendo la grabación…", "Reading the recording…", "Aufnahme wird gelesen…",
            "Lettura della registrazione…", "Lecture de l’enregistrement…",
            "Opname wordt gelezen…", "Se citește înregistrarea…",
            "Четене на записа…", "Wczytywanie nagrania…"},
        {"Uniendo las partes…", "Joining the parts…", "Teile werden verbunden…",
            "Unione delle parti…", "Assemblage des parties…",
            "Delen worden samengevoegd…", "Se unesc părțile…",
            "Свързване на частите…", "Łączenie części…"},
        {"Calculando la profundidad…", "Calculating the depth…", "Tiefe wird berechnet…",
            "Calcolo della profondità…", "Calcul de la profondeur…",
            "Diepte wordt berekend…", "Se calculează adâncimea…",
            "Изчисляване на дълбочината…", "Obliczanie głębokości…"},
        {"Preparando el ecograma…", "Preparing the echogram…", "Echogramm wird vorbereitet…",
            "Preparazione dell’ecogramma…", "Préparation de l’échogramme…",
            "Echogram wordt voorbereid…", "Se pregătește ecograma…",
            "Подготовка на ехограмата…", "Przygotowywanie echogramu…"},
        {"Preparando el mapa…", "Preparing the map…", "Karte wird vorbereitet…",
            "Preparazione della mappa…", "Préparation de la carte…",
            "Kaart wordt voorbereid…", "Se pregătește harta…",
            "Подготовка на картата…", "Przygotowywanie mapy…"},
        {"Calculando el fondo…", "Calculating the bottom…", "Grund wird berechnet…",
            "Calcolo del fondale…", "Calcul du fond…", "Bodem wordt berekend…",
            "Se calculează fundul…", "Изчисляване на дъното…", "Obliczanie dna…"},
        {"Generando ULTRA MEGA HD…", "Generating ULTRA MEGA HD…",
            "ULTRA MEGA HD wird erzeugt…", "Generazione ULTRA MEGA HD…",
            "Génération ULTRA MEGA HD…", "ULTRA MEGA HD wordt gemaakt…",
            "Se generează ULTRA MEGA HD…", "Генериране на ULTRA MEGA HD…",
            "Generowanie ULTRA MEGA HD…"},
        {"Buscando peces, piedras y vegetación…", "Finding fish, rocks and vegetation…",
            "Fische, Steine und Pflanzen werden gesucht…", "Ricerca di pesci, rocce e vegetazione…",
            "Recherche de poissons, roches et végétation…", "Vissen, stenen en planten zoeken…",
            "Se caută pești, pietre și vegetație…", "Търсене на риби, камъни и растителност…",
            "Szukanie ryb, kamieni i roślinności…"},
        {"Pintando el fondo…", "Painting the bottom…", "Grund wird eingefärbt…",
            "Colorazione del fondale…", "Coloration du fond…", "Bodem wordt ingekleurd…",
            "Se colorează fundul…", "Оцветяване на дъното…", "Kolorowanie dna…"},
        {"Abriendo el 3D…", "Opening 3D…", "3D wird geöffnet…", "Apertura del 3D…",
            "Ouverture de la 3D…", "3D wordt geopend…", "Se deschide 3D…",
            "Отваряне на 3D…", "Otwieranie 3D…"}
    };

    /**
     * Row indices into TX. The order must match the rows.
     */
    static final int READ = 0, PARTS = 1, DEPTH = 2, ECHO = 3,
        MAP = 4, BOTTOM = 5, UHD = 6, OBJS = 7, PAINT = 8, OPEN3D = 9;

    /**
     * Text row for a 3D fraction. It uses the same thresholds as progress3D().
     */
    static int step3D(float p) {
        if (p < 0.25f) return READ; if (p < 0.45f) return BOTTOM; if (p < 0.9f) return UHD;
        if (p < 0.95f) return OBJS; return PAINT;
    }
    /**
     * Upper fraction of the current step. The last step ends at 0.995.
     */
    static float next3D(float p) {
        if (p < 0.25f) return 0.25f; if (p < 0.45f) return 0.45f; if (p < 0.9f) return 0.9f;
        if (p < 0.95f) return 0.95f; return 0.995f;
    }

    static String t(int i) {
        // This order must match the TX columns. An unknown language falls back to column 0,
        // Spanish.
        int c = Arrays.asList("es","en","de","it","fr","nl","ro","bg","pl").indexOf(Replay2D.lang);
        // Only the UHD row contains the placeholder.
        return TX[i][c < 0 ? 0 : c].replace("ULTRA MEGA HD", Native3DText.map3d);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final float scale;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean show2D;

    private String message;     // mensaje centrado; null = barra de progreso
    private String label = "";  // etiqueta corta bajo la barra
    private String title = "";  // nombre · tamaño del fichero que se está cargando
    private float shown;        // avance pintado, 0..1
    private float goal;         // objetivo de la barra, 0..1
    private float ceil;         // techo máximo hasta el dato real siguiente
    private boolean running;    // temporizador de animación activo

    // --- Modo 3D: progreso por fases ---
    private boolean mode3D;     // true desde el primer progress3D, reset() lo borra
    private int st3 = -1;       // fase 3D actual
    private long t3, tSt, tReadEnd; // inicio de la carga / de la fase / fin de la lectura del KLF
    private float raw3;         // mayor fracción recibida
    /**
     * Bar boundaries of the six 3D phases. Phase i runs from S3[i] to S3[i+1].
     */
    private static final float[] S3 = {0.02f, 0.26f, 0.29f, 0.69f, 0.92f, 0.97f, 1f};
    private boolean press2D, pressX;
    private RectF r2D, rX;

    // Nombre de la app, mostrado si no hay logo.
    private String brandName = "";
    int accent = 0xFF3FA9F5;           // color de acento de la app
    private Bitmap brandLogo;
    private Listener listener;

    LoadingView(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        scale = getResources().getDisplayMetrics().density;
        setClickable(true);
        loadBrand();
    }

    /** Lee la ficha de la app: brand.json ({name, accent, logo}) y el logo (brandlogo.png;
        si falta y "logo" es true, ultra3d/replay/logo.png). */
    private void loadBrand() {
        String json = "";
        try {
            InputStream is = getContext().getAssets().open("ultra3d/app/brand.json");
            // A single read of at most 512 bytes. If the text is cut short, JSONObject throws, and
            // the catch still loads brandlogo.png with the default name and accent.
            byte[] buf = new byte[512];
            int n = is.read(buf);
            is.close();
            if (n > 0) json = new String(buf, 0, n, "UTF-8");
        } catch (Exception ignored) { }
        try {
            // A missing or empty file parses as {}, so all defaults apply.
            JSONObject o = new JSONObject(json.isEmpty() ? "{}" : json);
            brandName = o.optString("name", "");
            String accent = o.optString("accent", "");
            // Only #RRGGBB is accepted, and alpha is forced opaque. Example: "#3FA9F5" gives
            // 0xFF3FA9F5. Non-hex digits throw into the catch.
            if (accent.startsWith("#") && accent.length() == 7)
                this.accent = 0xFF000000 | Integer.parseInt(accent.substring(1), 16);
            boolean spiral = o.optBoolean("logo", false);
            brandLogo = Brand.trim(bitmap("brandlogo.png"));
            // The fallback logo is not passed through Brand.trim.
            if (brandLogo == null && spiral) brandLogo = bitmap("ultra3d/replay/logo.png");
        } catch (Exception e) { brandLogo = Brand.trim(bitmap("brandlogo.png")); }
    }

    private Bitmap bitmap(String path) {
        try {
            InputStream is = getContext().getAssets().open(path);
            Bitmap b = BitmapFactory.decodeStream(is);
            is.close();
            return b;
        } catch (Exception e) { return null; }
    }

    /** Animación de la barra: cada 33 ms acerca shown a goal y, alcanzado, goal a ceil. */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Clearing running lets a later start() post the loop again; attaching the view to a
            // window again calls onVisibilityChanged, which does.
            if (!running || getVisibility() != VISIBLE || !isAttachedToWindow()) { running = false; return; }
            if (mode3D && st3 >= 0) {
                // In 3D, goal only rises, and ceil = goal turns off the slow creep below.
                float e = est3(); if (e > goal) goal = e;
                ceil = goal;
            }
            // Eases 12 % of the gap per tick, at least 0.0015. Example: a gap of 0.5 advances
            // 0.06. Within 0.0005 of goal, goal creeps 0.4 % of the distance to ceil per tick and
            // shown follows exactly.
            if (shown < goal - 0.0005f) shown += Math.max(0.0015f, (goal - shown) * 0.12f);
            else if (goal < ceil) { goal += (ceil - goal) * 0.004f; shown = goal; }
            if (shown > goal) shown = goal;
            invalidate();
            handler.postDelayed(this, 33);
        }
    };

    /** Título: nombre del fichero (sin .klf) y su tamaño. */
    void setRecording(String path) {
        try {
            File f = new File(path);
            String name = f.getName();
            if (name.toLowerCase(Locale.ROOT).endsWith(".klf"))
                name = name.substring(0, name.length() - 4);
            // Below 0.5 MB this rounds to 0 and the size shows in KB, at least 1 KB. Example: 300
            // KB shows "300 KB", and 600 KB shows "1 MB".
            long mb = Math.round(f.length() / 1_048_576.0);
            title = name + " · " + (mb >= 1 ? mb + " MB" : Math.max(1, Math.round(f.length() / 1024.0)) + " KB");
        } catch (Throwable t) { title = ""; }
        invalidate();
    }

    /** Muestra u oculta el botón 2D. */
    void setCalcMode(boolean with2D) { show2D = with2D; invalidate(); }

    /** Vuelve al modo 2D con la barra a cero. */
    void reset() {
        // A ceiling of 0.02 lets the bar creep to 2 % before any data arrives.
        shown = goal = 0f; ceil = 0.02f; message = null; label = "";
        mode3D = false; st3 = -1; raw3 = 0f;
        start(); invalidate();
    }

    /** Progreso del 3D: la fase sale de la fracción recibida; dentro de cada fase la barra
        se interpola en est3(). */
    void progress3D(float rec, String desc) {
        long now = SystemClock.uptimeMillis();
        // Same thresholds as step3D(), but numbered as S3 phases. rec ≥ 1 is phase 5.
        int phase = rec < 0.25f ? 0 : rec < 0.45f ? 1 : rec < 0.9f ? 2 : rec < 0.95f ? 3 : rec < 1f ? 4 : 5;
        // The first 3D event clamps the bar back to at most S3[0], so the phases always start from
        // the beginning. st3 = -1 lets the next line record phase and tSt.
        if (!mode3D) { mode3D = true; t3 = now; st3 = -1; raw3 = 0f; tReadEnd = 0; goal = Math.min(goal, S3[0]); shown = Math.min(shown, goal); }
        // The phase only moves forward. A lower rec later never sends it back.
        if (phase > st3) { st3 = phase; tSt = now; }
        if (rec > raw3) raw3 = rec;
        // Set once, the first time raw3 reaches this value while still in phase 0. From then on
        // est3() switches from fraction to elapsed time.
        if (st3 == 0 && tReadEnd == 0 && raw3 >= 0.23980999f) tReadEnd = now;
        message = null;
        if (desc != null) label = desc;
        start(); invalidate();
    }

    /** Estimación del avance dentro de la fase 3D actual. En la lectura (fase 0) se usa la
        fracción recibida hasta tReadEnd y después el tiempo transcurrido; en las demás fases,
        el tiempo que costó llegar a ellas. */
    private float est3() {
        long now = SystemClock.uptimeMillis();
        // st3 is 0..5, so st3 + 1 never passes the last index of S3.
        float lo = S3[st3], hi = S3[st3 + 1];
        if (st3 == 0) {
            // Maps raw3 from 0.05..0.24 to 0..1 and uses it for the first 55 % of phase 0.
            // Example: raw3 = 0.145 gives s = 0.5, so 0.02 + 0.24 · 0.275 = 0.086.
            float s = Math.max(0f, Math.min(1f, (raw3 - 0.05f) / 0.19f));
            if (tReadEnd == 0) return lo + (hi - lo) * (s * 0.55f);
            float dur = Math.max(1000f, tReadEnd - t3);
            // After the read ends, the remaining 45 % is driven by time, paced at 80 % of the read
            // duration (at least 1000 ms). Example: a 5000 ms read, 2000 ms later, gives 2000 /
            // 4000 = 0.5, so 77.5 % of the phase span.
            return lo + (hi - lo) * (0.55f + 0.45f * Math.min(0.97f, (float) (now - tReadEnd) / (dur * 0.8f)));
        }
        // Each later phase gets the time it took to reach it, scaled by its width against the span
        // already covered since S3[0]. Example: phase 2 (0.29..0.69) reached after 6000 ms covers
        // 0.27, so dur = 6000 · 0.40 / 0.27 ≈ 8900 ms. st3 is at least 1 here, so the divisor is
        // at least 0.24. The floor is 800 ms.
        float dur = Math.max(800f, (tSt - t3) * (hi - lo) / (lo - S3[0]));
        // Capped at 97 % of the phase, so the estimate never reaches the next boundary before the
        // next event.
        return lo + (hi - lo) * Math.min(0.97f, (float) (now - tSt) / dur);
    }

    /** Progreso 2D: 'real' es el avance medido y 'ceil' el techo hasta el que la barra puede
        seguir avanzando mientras llega el siguiente dato. */
    void progress(float real, float ceil, String desc) {
        // Once in 3D mode, only the final value (real ≥ 1) gets through.
        if (mode3D && real < 1f) return; // en modo 3D mandan las fases; solo se acepta el final
        message = null;
        // goal never decreases here and never exceeds 1.
        if (real > goal) goal = Math.min(1f, real);
        // ceil is kept between goal and 1.
        this.ceil = Math.max(goal, Math.min(1f, ceil));
        if (desc != null) label = desc;
        start();
        invalidate();
    }

    /** Sustituye la barra por un mensaje centrado (null = vuelve a la barra). */
    void message(String msg) {
        message = msg;
        // The loop stays stopped until progress, progress3D or reset calls start(). A return to
        // VISIBLE also restarts it, but only while message is null.
        running = false;
        handler.removeCallbacks(tick);
        invalidate();
    }

    /** Cambia la etiqueta bajo la barra. */
    void step(String txt) {
        label = txt;
        invalidate();
    }

    private void start() {
        if (!running) {
            running = true;
            // Removing before posting keeps at most one tick loop queued.
            handler.removeCallbacks(tick);
            handler.post(tick);
        }
    }

    @Override protected void onVisibilityChanged(View changed, int visibility) {
        super.onVisibilityChanged(changed, visibility);
        if (visibility != VISIBLE) {
            running = false;
            handler.removeCallbacks(tick);
        } else if (message == null) {
            start();
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        canvas.drawColor(0xFF0B141C);

        float cx = w / 2f;
        float bw = Math.min(w * 0.62f, scale * 520f), bx = cx - bw / 2f;

        // Logo de la app centrado o, si no hay, su nombre.
        float bottom = h * 0.36f;
        if (brandLogo != null) {
            // Height 72 dp with width from the aspect ratio. max(1, …) guards a zero height. A
            // width over 220 dp is capped and the height recomputed.
            float lh = 72f * scale, lw = lh * brandLogo.getWidth() / Math.max(1, brandLogo.getHeight());
            if (lw > 220f * scale) { lw = 220f * scale; lh = lw * brandLogo.getHeight() / brandLogo.getWidth(); }
            paint.setAlpha(235);
            canvas.drawBitmap(brandLogo, null, new RectF(cx - lw / 2f, bottom - lh, cx + lw / 2f, bottom), paint);
            paint.setAlpha(255);
        } else if (!brandName.isEmpty()) {
            paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            paint.setTextSize(30f * scale);
            paint.setColor(0xFFFFFFFF);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setLetterSpacing(0.18f);
            canvas.drawText(brandName, cx, bottom - 14f * scale, paint);
            paint.setLetterSpacing(0f);
        }

        float by = bottom + 46f * scale;

        // Nombre y tamaño del fichero sobre la barra.
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        paint.setTextSize(17f * scale);
        paint.setColor(0xFFE8F1F8);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(ellipsize(title, bw + 80f * scale), cx, by, paint);

        if (message != null) {
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(15f * scale);
            paint.setColor(0xFFCFE6F5);
            canvas.drawText(ellipsize(message, w - 40f * scale), cx, by + 54f * scale, paint);
        } else {
            // Barra
            float bh = 6f * scale, by_ = by + 34f * scale;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x33FFFFFF);
            RectF track = new RectF(bx, by_, bx + bw, by_ + bh);
            canvas.drawRoundRect(track, bh / 2, bh / 2, paint);
            // At least bh wide, so 0 % still shows a round dot.
            float fw = Math.max(bh, bw * Math.max(0f, Math.min(1f, shown)));
            paint.setColor(accent);
            canvas.drawRoundRect(new RectF(bx, by_, bx + fw, by_ + bh), bh / 2, bh / 2, paint);

            // Etiqueta y porcentaje
            float ty = by_ + bh + 26f * scale;
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(14f * scale);
            paint.setColor(0xFFAFC3D1);
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(ellipsize(label, bw - 70f * scale), bx, ty, paint);
            paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            paint.setColor(0xFFFFFFFF);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(Math.round(Math.max(0f, Math.min(1f, shown)) * 100) + " %", bx + bw, ty, paint);
        }
        paint.setTextAlign(Paint.Align.LEFT);

        // Botón X arriba a la derecha, y botón 2D (solo si show2D) a su izquierda
        float r = 35f * scale;
        // Hit rectangles are rebuilt on every draw. Before the first draw they are null and
        // touches miss.
        rX = new RectF(w - 14f * scale - r, 14f * scale, w - 14f * scale, 14f * scale + r);
        roundBtn(canvas, rX, pressX);
        xGlyph(canvas, rX);
        if (show2D) {
            r2D = new RectF(rX.left - 10f * scale - r, 14f * scale, rX.left - 10f * scale, 14f * scale + r);
            roundBtn(canvas, r2D, press2D);
            txtGlyph(canvas, r2D, "2D");
        } else r2D = null;
    }

    private void roundBtn(Canvas canvas, RectF r, boolean pressed) {
        // Pulled in half a stroke so the outline stays inside the rectangle.
        float rad = r.width() / 2f - scale * 0.5f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(pressed ? 0xE60C101C : 0xCC0C101C);
        canvas.drawCircle(r.centerX(), r.centerY(), rad, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(scale);
        paint.setColor(accent);
        canvas.drawCircle(r.centerX(), r.centerY(), rad, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    private void xGlyph(Canvas canvas, RectF r) {
        float s = r.width() * 0.18f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.4f * scale);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(accent);
        canvas.drawLine(r.centerX() - s, r.centerY() - s, r.centerX() + s, r.centerY() + s, paint);
        canvas.drawLine(r.centerX() + s, r.centerY() - s, r.centerX() - s, r.centerY() + s, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    private void txtGlyph(Canvas canvas, RectF r, String txt) {
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(r.height() * 0.36f);
        paint.setColor(accent);
        paint.setTextAlign(Paint.Align.CENTER);
        // Baseline shifted down so the text sits roughly centered.
        canvas.drawText(txt, r.centerX(), r.centerY() + paint.getTextSize() * 0.36f, paint);
        paint.setTextAlign(Paint.Align.LEFT);
    }

    /** Recorta al final con puntos suspensivos si supera maxW. */
    private String ellipsize(String s, float maxW) {
        if (s == null) return "";
        if (paint.measureText(s) <= maxW) return s;
        int len = s.length();
        while (len > 1 && paint.measureText(s, 0, len) + paint.measureText("…") > maxW) len--;
        return s.substring(0, len) + "…";
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // Each button's hit area extends 10 dp beyond its drawn rectangle.
        float x = e.getX(), y = e.getY(), slop = 10f * scale;
        boolean inX = rX != null && x > rX.left - slop && x < rX.right + slop
            && y > rX.top - slop && y < rX.bottom + slop;
        boolean in2D = r2D != null && x > r2D.left - slop && x < r2D.right + slop
            && y > r2D.top - slop && y < r2D.bottom + slop;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressX = inX; press2D = in2D;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // A click needs both press and release inside the same button. If both match,
                // close wins.
                boolean chX = pressX && inX;
                boolean ch2D = press2D && in2D;
                pressX = false; press2D = false;
                invalidate();
                if (chX && listener != null) listener.onClose();
                else if (ch2D && listener != null) listener.on2D();
                break;
            case MotionEvent.ACTION_CANCEL:
                pressX = false; press2D = false; invalidate();
                break;
        }
        // Every touch is consumed, so views under this one never receive it.
        return true;
    }
}
