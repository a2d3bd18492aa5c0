package es.sylalin.native3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

/**
 * Panel ecográfico dibujado encima del 3D.
 *
 * El gráfico lo pinta {@link Echo2D#render} en un {@link Bitmap} de
 * CW×CH en un hilo aparte; abajo va una barra con botón play, hora,
 * muestrario de paleta y aspa de cierre.
 *
 * Toques:
 *  · arrastre sobre la gráfica — desplaza la ventana de tiempo;
 *  · pulsación larga > 650 ms sin arrastre — guarda la columna;
 *  · tap en botón play — alterna play/pausa;
 *  · tap en muestrario — siguiente paleta;
 *  · tap en aspa — cierra.
 */
class EchoPanel extends View {

    interface Listener {
        void onClose();
        void onCol(int col);      // posición de reproducción (columna)
        void onSaveCol(int col);  // pulsación larga en la gráfica
    }

    /**
     * Geometría fija del ecograma: Echo2D pinta todo el ancho en estas
     * columnas y la ventana de tiempo la da el desplazamiento
     * (scrollX/zoom), no estirando la columna.
     */
    static final int CW = 1040, CH = 836;

    private final UiOverlay ui;
    private Echo2D echo;
    private int[] pixels;
    private Bitmap img;

    private volatile boolean playing;  // arranca pausado: render-on-demand sin tick continuo
    private long lastT;
    volatile double speed = 1.0;    // multiplicador de velocidad de reproducción
    volatile boolean boatMark;
    volatile boolean barOnly;  // solo la barra: sin ecograma ni escala
    /** Instante del último salto (goTo); su marca se desvanece sola. */
    private long markT;

    private volatile boolean dirty = true;  // hay pendiente pintar un frame?
    private volatile boolean rendering;     // hay un hilo de fondo pintando?

    private String timeLbl = "";
    private RectF bPlay, bPal, bClose;
    private float downX, downY, lastX;
    private boolean dragged;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable longPressTask;
    private Listener listener;

    /**
     * Avance de la reproducción cada 33 ms; se vuelve a planificar con
     * postDelayed dentro del mismo run().
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!playing || echo == null) return;
            long now = System.nanoTime();
            // Elapsed seconds since the previous step. play() resets lastT, so the first step
            // after a pause does not count the paused time.
            double dt = (now - lastT) / 1e9;
            lastT = now;
            boolean done;
            synchronized (echo) {
                done = echo.playStep(dt, speed, CW, CH);
            }
            // Avanza el corrimiento y pide repintar el bitmap.
            dirty = true;
            requestRender();
            // At the end of the track the tick stops itself and is not rescheduled.
            if (done) {
                playing = false;
                invalidate();         // el botón pasa a ▶
                return;
            }
            handler.postDelayed(this, 33);
        }
    };

    EchoPanel(Context ctx, UiOverlay u) { super(ctx); this.ui = u; }

    void setEcho(Echo2D e, Listener l) {
        this.echo = e; this.listener = l;
        // e must not be null. The scroll is clamped to the new echo before the first frame.
        echo.clampScroll(CW, CH);
        // CW×CH = 1,040 × 836 = 869,440 ints, about 3.5 MB, reused by every render.
        pixels = new int[CW * CH];
        img = Bitmap.createBitmap(CW, CH, Bitmap.Config.ARGB_8888);
        dirty = true;                                // primer pintado bajo demanda
        requestRender();
    }

    /** Pide un pintado del bitmap si no hay ninguno en curso.
     *  Bajo demanda = un frame por toque/arrastre, no un bucle a 60 fps;
     *  el único hilo a la vez evita amontonar render+setPixels de ~3,5 MB. */
    private void requestRender() {
        // At most one background render runs at a time. A request that arrives during one only
        // leaves dirty set.
        if (echo == null || rendering) return;
        rendering = true;
        // Cleared before the thread starts, so any change made during this render sets it again
        // and triggers the follow-up pass.
        dirty = false;
        new Thread(() -> {
            try {
                long t0 = System.nanoTime(), t1, t2;
                final int[] px = pixels;
                synchronized (px) {
                    synchronized (echo) {
                        // En barOnly el cuerpo no se ve: saltamos el render.
                        if (!barOnly) echo.render(CW, CH, px);
                        timeLbl = echo.timeLabel(CW, CH);
                    }
                }
                t1 = System.nanoTime();
                // The bitmap is copied on the UI thread, under the pixels lock, so it never
                // changes while it is being drawn.
                t2 = System.nanoTime();
                // Timings are logged only every 20th frame.
                if (++frameCount % 20 == 0)
                    android.util.Log.i("Native3D", "ecograma: render "
                            + (t1 - t0) / 1_000_000 + " ms (reusa " + echo.lastReused + "), setPixels "
                            + (t2 - t1) / 1_000_000 + " ms");
                // Posición de reproducción (columna) al listener, en el hilo de UI.
                final int col;
                synchronized (echo) { col = echo.playheadCol(CW, CH); }
                // The listener and invalidate run on the UI thread, once per finished render.
                handler.post(() -> {
                    synchronized (px) { img.setPixels(px, 0, CW, 0, 0, CW, CH); }
                    if (listener != null) listener.onCol(col);
                    invalidate();
                });
            } catch (Throwable t) { android.util.Log.w("Native3D", "ecograma: " + t); }
            // Cleared only after the frame has been posted. Any change that arrived meanwhile left
            // dirty set, so the check below runs one more render instead of losing it.
            rendering = false;
            // Si mientras tanto hubo otro cambio, vuelvo a pintar.
            if (dirty) handler.post(() -> requestRender());
        }, "native3d-echo").start();
    }
    private int frameCount;

    /** Detiene toda animación pendiente. */
    void stop() {
        // A tick already queued also returns early, because playing is now false.
        playing = false;
        handler.removeCallbacks(tick);
    }

    /** Arranca o detiene el reproductor desde la columna actual. */
    void play(boolean on) {
        // Asking for the current state does nothing, so this method never posts tick twice.
        if (echo == null || on == playing) return;
        playing = on;
        if (on) {
            synchronized (echo) { echo.startPlay(CW, CH); }
            lastT = System.nanoTime();
            handler.post(tick);     // arranca la animación; se detiene sola al llegar al final
        } else {
            handler.removeCallbacks(tick);
        }
        invalidate();               // refresca el botón play/pausa sin gastar render de gráfico
    }

    /** {@code true} mientras se reproduce. */
    boolean isPlaying() { return playing; }

    /** Lleva la vista a una columna concreta. No arranca ni detiene la animación. */
    void goTo(int col) {
        if (echo == null) return;
        synchronized (echo) { echo.scrollToCol(col, CW, CH); }
        markT = System.currentTimeMillis();   // que se vea el salto
        dirty = true;
        requestRender();
    }

    @Override protected void onDraw(Canvas c) {
        float u = ui.u;
        float w = getWidth(), h = getHeight();
        float barH = 46 * u;
        // With barOnly, graphH is 0: the graph and the marks get no height, and the bar fills the
        // panel.
        float graphH = barOnly ? 0 : (h - barH);   // barOnly: la barra ocupa todo el panel

        // Marco redondeado arriba; abajo se funde con la banda inferior oscura.
        RectF r = new RectF(0, 0, w, h);
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xF2080B14);
        android.graphics.Path border = new android.graphics.Path();
        // Radii pairs run top-left, top-right, bottom-right, bottom-left, so only the top corners
        // are rounded.
        border.addRoundRect(r,
                new float[]{14*u, 14*u, 14*u, 14*u, 0, 0, 0, 0},
                android.graphics.Path.Direction.CW);
        // The clip stays active for the whole draw and is released by the restore at the end.
        c.save(); c.clipPath(border); c.drawRect(r, paint);

        // ECOGRAMA en el tramo superior.
        if (img != null && !barOnly) {
            c.drawBitmap(img, null, new RectF(0, 0, w, graphH), new Paint(Paint.FILTER_BITMAP_FLAG));
            // Etiquetas de la rejilla, alineadas al borde derecho.
            paint.setTextSize(7.5f * u);
            paint.setTypeface(android.graphics.Typeface.DEFAULT);
            paint.setTextAlign(android.graphics.Paint.Align.RIGHT);
            java.util.List<Echo2D.GridLabel> gg;
            synchronized (echo) { gg = echo.grid(CW, CH); }
            for (Echo2D.GridLabel g : gg) {
                // Grid positions are in bitmap rows and are scaled to the drawn height. For
                // example, row 418 of 836 with graphH = 400 lands at y = 200.
                float y = (float) (graphH * (g.y / (double) CH));
                paint.setColor(0x99FFFFFF);
                c.drawText(g.text, w - 4 * u, y - 2 * u, paint);
                if (g.hasLine) {
                    paint.setStrokeWidth(0.6f * u);
                    // anchored to the right edge so it stays put while the chart scrolls.
                    float lineX = w - 36 * u;
                    c.drawLine(lineX, (float) (graphH * (g.lineY / (double) CH)),
                               w, (float) (graphH * (g.lineY / (double) CH)), paint);
                }
            }
            paint.setTextAlign(android.graphics.Paint.Align.LEFT);
        }

        // MARCA de instante: regla punteada vertical que se desvanece sola;
        // el color contrasta con la gráfica blanca.
        long now = System.currentTimeMillis(), age = now - markT;
        // markT stays 0 until the first goTo, so no mark is drawn before that.
        if (markT != 0 && age < 2500) {
            Paint mp = new Paint(Paint.ANTI_ALIAS_FLAG);
            mp.setStyle(Paint.Style.STROKE);
            mp.setStrokeWidth(2f * u * 0.55f);
            mp.setColor(0xFFFFD24A);                      // amarillo cálido, lejos del blanco
            // Fades linearly over 2.5 s. At 1,250 ms the alpha is round(127.5) = 128.
            mp.setAlpha(Math.round(255f * (1f - age / 2500f)));
            mp.setPathEffect(new android.graphics.DashPathEffect(
                    new float[]{ 6f * u * 0.55f, 4f * u * 0.55f }, 0));
            float mx = w * 0.94f;
            c.drawLine(mx, 0, mx, graphH, mp);
            // Keeps redrawing every 40 ms until the mark has faded out completely.
            postInvalidateDelayed(40);                    // animar el desvanecido
        }
        // Marca del yate: línea vertical translúcida con triángulo arriba.
        if (boatMark) {
            Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG);
            bp.setColor(0x99FFFFFF);
            bp.setStrokeWidth(1.2f * u);
            float mx = w * 0.94f;
            c.drawLine(mx, 0, mx, graphH, bp);
            android.graphics.Path tri = new android.graphics.Path();
            tri.moveTo(mx - 5 * u, 0); tri.lineTo(mx + 5 * u, 0); tri.lineTo(mx, 7 * u);
            tri.close();
            bp.setStyle(Paint.Style.FILL);
            bp.setColor(0xFF26B6FE);
            c.drawPath(tri, bp);
        }

        // BARRA inferior oscura: play + hora + muestrario + aspa.
        paint.setColor(0xF20C101C);
        c.drawRect(0, graphH, w, h, paint);

        float by = graphH + barH / 2f;
        // Botón play: círculo sólido celeste con triángulo o dos barras
        // verticales en oscuro.
        float pr = 16 * u;
        bPlay = new RectF(10 * u, by - pr, 10 * u + pr * 2, by + pr);
        paint.setColor(0xFF26B6FE);
        c.drawOval(bPlay, paint);
        paint.setColor(0xFF04121D);
        if (playing) {
            // Dos barras verticales (pausa).
            float bw = 5 * u, bh = 12 * u;
            c.drawRect(bPlay.centerX() - bw, by - bh / 2f,
                    bPlay.centerX() - 2 * u, by + bh / 2f, paint);
            c.drawRect(bPlay.centerX() + 2 * u, by - bh / 2f,
                    bPlay.centerX() + bw, by + bh / 2f, paint);
        } else {
            // Triángulo (play).
            android.graphics.Path tri = new android.graphics.Path();
            float ts = 7 * u;
            tri.moveTo(bPlay.centerX() - 4 * u, by - ts);
            tri.lineTo(bPlay.centerX() + ts, by);
            tri.lineTo(bPlay.centerX() - 4 * u, by + ts);
            tri.close();
            c.drawPath(tri, paint);
        }

        // Etiqueta de hora (blanco, negrita, al lado del botón).
        paint.setColor(0xE6FFFFFF);
        paint.setTextSize(12 * u);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        c.drawText(timeLbl, bPlay.right + 10 * u, by + 4.5f * u, paint);

        // Muestrario de paleta (a la derecha, antes del aspa).
        float plx = w - 64 * u, plr = 14 * u;
        bPal = new RectF(plx - plr - 3 * u, by - plr - 3 * u, plx + plr + 3 * u, by + plr + 3 * u);
        paint.setColor(0x14FFFFFF);
        c.drawRoundRect(bPal, 8 * u, 8 * u, paint);
        // gradiente vertical de la paleta actual.
        int pal = echo != null ? echo.palette() : 0;
        paint.setShader(new LinearGradient(plx, by - plr, plx, by + plr,
                Echo2DColors.of(pal), null, android.graphics.Shader.TileMode.CLAMP));
        paint.setColor(0xFFFFFFFF);
        c.drawCircle(plx, by, plr - 1 * u, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * u);
        paint.setColor(0xFFFFFFFF);
        c.drawCircle(plx, by, plr - 1 * u, paint);

        // Cerrar: una X (dos líneas diagonales).
        bClose = new RectF(w - 34 * u, by - 12 * u, w - 10 * u, by + 12 * u);
        paint.setStrokeWidth(2 * u);
        paint.setColor(0xCCFFFFFF);
        paint.setStrokeCap(Paint.Cap.ROUND);
        c.drawLine(bClose.left + 7*u, bClose.top + 7*u, bClose.right - 7*u, bClose.bottom - 7*u, paint);
        c.drawLine(bClose.right - 7*u, bClose.top + 7*u, bClose.left + 7*u, bClose.bottom - 7*u, paint);
        paint.setStyle(Paint.Style.FILL);

        c.restore();
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (echo == null) return true;
        float x = e.getX(), y = e.getY();
        float u = ui.u, tol = 6 * u;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = x; downX = x; downY = y; dragged = false;
                if (longPressTask != null) handler.removeCallbacks(longPressTask);
                // 46*u is barH in onDraw. Presses on the bottom bar do not start a long press.
                if (y < getHeight() - 46 * u) {
                    longPressTask = () -> {
                        longPressTask = null;
                        if (!dragged && echo != null && listener != null) {
                            int c;
                            synchronized (echo) {
                                // Screen x to column: halfway across a 1,080 px wide view with
                                // zoom 2 gives gridX + 0.5 × 1,040 × 2 = gridX + 1,040. The x used
                                // is the one captured from the DOWN event.
                                c = (int) Math.floor(echo.gridX()
                                        + (x / getWidth()) * CW * echo.zoom);
                            }
                            listener.onSaveCol(c);
                        }
                    };
                    handler.postDelayed(longPressTask, 650);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moving more than 6u (horizontal plus vertical distance) counts as a drag and
                // cancels the pending long press.
                if (!dragged && Math.abs(x - downX) + Math.abs(y - downY) > 6 * u) {
                    dragged = true;
                    if (longPressTask != null) { handler.removeCallbacks(longPressTask); longPressTask = null; }
                }
                // Moves over the bottom bar do not scroll.
                if (y < getHeight() - 46 * u) {
                    float dx = x - lastX; lastX = x;
                    synchronized (echo) {
                        // Finger pixels to columns: with a 520 px wide view, zoom 1 and dx = 10,
                        // scrollX drops by 10 × 2 × 1 = 20. Dragging right moves the window back.
                        echo.scrollX -= dx * (CW / (float) getWidth()) * echo.zoom;
                        echo.clampScroll(CW, CH);
                    }
                    dirty = true;       // hay movimiento → un repintado; sin arrastre, no
                    requestRender();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (longPressTask != null) { handler.removeCallbacks(longPressTask); longPressTask = null; }
                return true;
            case MotionEvent.ACTION_UP:
                if (longPressTask != null) { handler.removeCallbacks(longPressTask); longPressTask = null; }
                // The hit rects come from the last onDraw and are null before the first draw, so
                // isInRect returns false then. tol widens each target by 6u on every side.
                if (isInRect(bPlay, x, y, tol)) {
                    playing = !playing;
                    if (playing) {
                        synchronized (echo) { echo.startPlay(CW, CH); }
                        lastT = System.nanoTime();
                        handler.post(tick);
                    } else handler.removeCallbacks(tick);
                    invalidate();        // solo el botón; no pidas render de un track entero
                } else if (isInRect(bPal, x, y, tol)) {
                    // Wraps back to palette 0 after the last one. The choice is stored under
                    // "echoPal".
                    int nx = (echo.palette() + 1) % Echo2D.PALETTE_IDS.length;
                    synchronized (echo) {
                        echo.setPalette(nx);
                        // Al rotar paleta, nivel alto = máximo automático de la paleta nueva.
                        echo.setLevels(0, Echo2D.PALETTE_AUTO_HIGH[nx]);
                    }
                    getContext().getSharedPreferences("native3d", android.content.Context.MODE_PRIVATE)
                            .edit().putInt("echoPal", nx).apply();
                    dirty = true;       // cambió la paleta → hay que repintar
                    requestRender();
                } else if (isInRect(bClose, x, y, tol)) {
                    stop();             // corta el tick antes de cerrar
                    if (listener != null) listener.onClose();
                }
                return true;
        }
        return true;
    }

    private static boolean isInRect(RectF r, float x, float y, float tol) {
        return r != null && x >= r.left - tol && x <= r.right + tol
                && y >= r.top - tol && y <= r.bottom + tol;
    }
}
