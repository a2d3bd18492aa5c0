package es.sylalin.visor3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

/** Panel de ecosonda + ecograma: render a resolución reducida y escalado por hardware,
 *  con el Echo2D completo en memoria. Incluye reproducción (play), desplazamiento mientras
 *  reproduce y guardado de encuadre con pulsación sostenida. */
class EchoPanel extends View {

    /**
     * All callbacks run on the main thread: onCol is posted from the render thread, and the others
     * come from touch handling or tasks on the main-looper handler.
     */
    interface Listener {
        void onCol(int col);       // la columna bajo el marcador ha cambiado
        void onClose();            // se pulsó el botón de cerrar
        void onSaveCol(int col);   // pulsación sostenida: guardar la columna como encuadre
    }

    // Resolución del rasterizado (rápido y reducido en RAM).
    int CW = 1040, CH = 836;

    // Ajusta la resolución del render al tamaño de la vista.
    volatile boolean fit;
    /**
     * pendW > 0 means a size is waiting, and applyFit clears it.
     */
    private volatile int pendW, pendH;   // tamaño pendiente, ya reducido

    private final UiOverlay ui;

    private Echo2D echo;
    private volatile Echo2D echo1;   // curva del segundo haz (null = no disponible)
    private int chMode;              // 0 = ambos, 1 = solo echo1, 2 = solo echo
    private Bitmap img1;
    private int[] pixels1;
    private volatile int h1Shown = 836;
    private String signature1 = "";
    private int[] pixels;
    private Bitmap img;
    private boolean dragged;
    private Runnable longPressTask;
    private float lastX, downX, downY;
    private volatile boolean rendering, dirty = true;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Listener listener;

    // Símbolos/botones para detectar el toque sobre ellos.
    private RectF bPlay, bClose, paletteButton, chButton;

    // Reproducción.
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean playing;
    private long lastT;
    private String timeLbl = "";
    volatile boolean barOnly;      // mostrar solo la barra de controles
    volatile double speed = 1.0;   // velocidad de reproducción
    volatile boolean boatMark;     // marcador de encuadre guardado (triángulo en el borde)
    private long markT;            // destello del marcador de encuadre (momento del toque)
    /**
     * Playback advances by real elapsed time, so speed holds when frames come late. The task stops
     * itself when playStep reports the end or playing was cleared.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!playing || echo == null) return;
            long now = System.nanoTime();
            // Nanoseconds to seconds, e.g. 33 000 000 ns gives 0.033 s.
            double dt = (now - lastT) / 1e9;
            lastT = now;
            boolean end;
            synchronized (echo) { end = echo.playStep(dt, speed, CW, CH); }
            dirty = true;
            requestRender();
            if (end) { playing = false; invalidate(); }
            else handler.postDelayed(this, 33);   // ~30 fps
        }
    };

    EchoPanel(Context context, UiOverlay ui) {
        super(context);
        this.ui = ui;
    }

    @Override protected void onSizeChanged(int w, int h, int iw, int ih) {
        super.onSizeChanged(w, h, iw, ih);
        if (fit && w > 0 && h > 0) {
            // The bottom 46·u strip is the control bar and is left out of the render height. For
            // example, w = 2560, h = 1400 and u = 2 give availH = 1308, scale = 0.5, pendW = 1280
            // and pendH = 654. Views narrower than 1280 keep scale 1, and results are floored at
            // 320 × 200.
            float availH = Math.max(60, h - 46 * ui.u);
            // Reduce con techo de 1280 px de ancho.
            float scale = Math.min(1f, 1280f / w);
            pendW = Math.max(320, Math.round(w * scale));
            pendH = Math.max(200, Math.round(availH * scale));
            dirty = true;
            requestRender();
        }
    }

    /** Aplica el tamaño pendiente. Conserva el encuadre de tiempo. */
    private void applyFit() {
        // pendW is zeroed so the size is applied once; a later onSizeChanged may store another.
        int nw = pendW, nh = pendH;
        pendW = 0;   // consumido
        // Nothing is done without a size, when the size is unchanged, or before setEcho; in that
        // last case the pending size is dropped.
        if (nw <= 0 || nh <= 0 || (nw == CW && nh == CH) || echo == null) return;
        int pcol;
        // The playhead column is read with the old CW and CH and restored with the new ones, so
        // the visible time stays put.
        synchronized (echo) { pcol = echo.playheadCol(CW, CH); }   // mantener el tiempo visible
        CW = nw; CH = nh;
        pixels = new int[CW * CH];
        img = Bitmap.createBitmap(CW, CH, Bitmap.Config.ARGB_8888);
        if (echo1 != null) {
            pixels1 = new int[CW * CH];
            img1 = Bitmap.createBitmap(CW, CH, Bitmap.Config.ARGB_8888);
            // Clearing signature1 forces the next render to copy palette and levels into the
            // second beam again.
            signature1 = "";
            h1Shown = CH;   // hasta que se calcule la altura propia del haz
        }
        synchronized (echo) {
            echo.scrollToCol(pcol, CW, CH);
            echo.clampScroll(CW, CH);
        }
    }

    /**
     * This must run before any render, because requestRender and touch handling do nothing while
     * echo is null.
     */
    void setEcho(Echo2D e, Listener listener) {
        this.echo = e;
        this.listener = listener;
        e.clampScroll(CW, CH);
        pixels = new int[CW * CH];
        img = Bitmap.createBitmap(CW, CH, Bitmap.Config.ARGB_8888);
        dirty = true;
        requestRender();
    }

    /** Activa el segundo haz como segunda curva + modo de visualización. */
    void setEcho1(Echo2D e1) {
        // Null for either beam disables the second beam, but buffers from an earlier call are
        // kept.
        if (e1 == null || echo == null) {
            this.echo1 = null;
            return;
        }
        // A new Echo2D combines both data sets and takes the main beam's depth settings.
        Echo2D shared = new Echo2D(echo.data(), e1.data());
        shared.depthForCol = echo.depthForCol;
        shared.echoDepth = echo.echoDepth;
        shared.blackBeyondData = echo.blackBeyondData;
        pixels1 = new int[CW * CH];
        img1 = Bitmap.createBitmap(CW, CH, Bitmap.Config.ARGB_8888);
        signature1 = "";
        // The stored mode is clamped to 0..2, so a stray preference value cannot select an unknown
        // layout.
        chMode = Math.max(0, Math.min(2, getContext().getSharedPreferences("visor3d", Context.MODE_PRIVATE)
                .getInt("echoCh", 0)));
        // echo1 is volatile and assigned last, so the render thread sees it only with its buffers
        // and settings already in place.
        this.echo1 = shared;   // publicar ya preparado (el render podría ya leerlo)
        dirty = true;
        requestRender();
        ui.echoTall = (chMode == 0);   // ambos = ecograma alto
        ui.layoutEcho();
    }

    /**
     * Only one render thread runs at a time. The rendering flag drops further calls, and dirty,
     * cleared here before the thread starts, records any request that arrives meanwhile so one
     * more render is posted when the thread finishes.
     */
    private void requestRender() {
        if (echo == null || rendering) return;
        // The pending size is applied here, on the UI thread and before the flag is set, so CW, CH
        // and the buffers never change under a running render.
        if (pendW > 0) applyFit();   // aplica el tamaño pendiente desde el hilo de UI
        rendering = true;
        dirty = false;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    long t0 = System.nanoTime();
                    double zoom, xMin;
                    String sig;   // firma (paleta + niveles) para sincronizar el segundo haz
                    synchronized (echo) {
                        if (!barOnly) echo.render(CW, CH, pixels);
                        timeLbl = echo.timeLabel(CW, CH);  // también con el panel oculto (tiempo en el botón)
                        xMin = echo.scrollX;
                        zoom = echo.zoom;
                        sig = echo.palette() + "/" + echo.low() + "/" + echo.high();
                    }
                    long t1 = System.nanoTime();
                    handler.post(new Runnable() { @Override public void run() { img.setPixels(pixels, 0, CW, 0, 0, CW, CH); } });
                    // echo1 is read once into a local so a concurrent setEcho1(null) cannot change
                    // it between the check and the use.
                    Echo2D e1 = echo1;
                    if (e1!= null && !barOnly) {   // segundo haz: a media altura si se muestran ambos
                        // In mode 0 the second beam fills only the top CH / 2 rows of pixels1,
                        // e.g. 418 of 836, and h1Shown tells onDraw how many rows are valid.
                        int h1 = (chMode == 0) ? (CH / 2) : CH;
                        int pcol;
                        synchronized (echo) { pcol = echo.playheadCol(CW, CH); }
                        // Here e1 is held while echo is taken, so any other code that holds both
                        // must take them in the same order.
                        synchronized (e1) {
                            // La misma paleta y, tras cambiarla, los mismos niveles del grande.
                            if (!sig.equals(signature1)) {
                                synchronized (echo) {
                                    e1.setPalette(echo.palette());
                                    e1.setLevels(echo.low(), echo.high());
                                }
                                signature1 = sig;
                            }
                            // The second beam follows the main zoom and is scrolled so its
                            // playhead column matches the main one.
                            e1.zoom = zoom;
                            e1.scrollToCol(pcol, CW, h1);
                            e1.render(CW, h1, pixels1);
                        }
                        handler.post(new Runnable() { @Override public void run() { img1.setPixels(pixels1, 0, CW, 0, 0, CW, h1); h1Shown = h1; } });
                    }
                    // Timings are logged once every 20 renders.
                    if (++frameCount % 20 == 0) {
                        Log.i("Native3D", "ecograma: render " + (t1 - t0) / 1000000
                                + " ms (reusa " + echo.lastReused + "), setPixels "
                                + (System.nanoTime() - t1) / 1000000 + " ms");
                    }
                    // The column is posted so the listener and invalidate run on the UI thread,
                    // not on the render thread.
                    final int col;
                    synchronized (echo) { col = echo.playheadCol(CW, CH); }
                    handler.post(new Runnable() {
                        @Override public void run() {
                            if (listener != null) listener.onCol(col);
                            invalidate();
                        }
                    });
                } catch (Throwable t) {
                    Log.w("Native3D", "ecograma: " + t);
                }
                // Cleared on the UI thread after the posted copies, so neither a render nor applyFit
                // changes the buffers before they are copied; a request that arrived meanwhile is
                // replayed there.
                handler.post(new Runnable() { @Override public void run() { rendering = false; if (dirty) requestRender(); } });
            }
        }, "native3d-echo").start();
    }
    private int frameCount;

    void stop() {   // detiene la reproducción
        playing = false;
        // Removing the posted tick ensures no further step runs after stop.
        handler.removeCallbacks(tick);
    }

    void play(boolean on) {
        // Calls that would not change state are ignored, so a second play(true) neither restarts
        // playback nor posts a second tick.
        if (echo == null || on == playing) return;
        playing = on;
        if (on) {
            synchronized (echo) { echo.startPlay(CW, CH); }
            lastT = System.nanoTime();
            handler.post(tick);
        } else {
            handler.removeCallbacks(tick);
        }
        invalidate();
    }

    boolean isPlaying() { return playing; }

    /** Lleva el encuadre a la columna indicada y redibuja. */
    void goTo(int col) {
        if (echo == null) return;
        synchronized (echo) {
            echo.scrollToCol(col, CW, CH);
        }
        // markT starts the 2.5 s flash drawn by onDraw.
        markT = System.currentTimeMillis();
        dirty = true;
        requestRender();
    }

    @Override protected void onDraw(Canvas canvas) {
        // A pending size is picked up here when no render is running.
        if (pendW > 0 && !rendering) {   // tamaño pendiente de onSizeChanged
            dirty = true;
            requestRender();
        }
        float u = ui.u;
        float W = getWidth(), H = getHeight();
        float plotTop = 0;
        float plotBottom = barOnly ? 0 : H - 46 * u;
        RectF cardRect = new RectF(0, 0, W, H);   // fondo de la tarjeta
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xf2080b14);
        Path clip = new Path();
        float ecoRad = 14 * u;
        // Only the top corners are rounded; the radii are x,y pairs clockwise from the top left.
        clip.addRoundRect(cardRect, new float[] { ecoRad, ecoRad, ecoRad, ecoRad, 0, 0, 0, 0 }, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        canvas.drawRect(cardRect, paint);
        if (img != null && !barOnly) {
            Echo2D e1 = echo1;
            boolean dual = (e1 != null && img1 != null);
            boolean stacked = dual && chMode == 0;       // ambos: echo1 arriba, echo abajo
            boolean only1 = dual && chMode == 1;         // solo echo1
            float splitY = stacked ? plotTop + (plotBottom - plotTop) / 2 : plotBottom;
            // The value is clamped to 1..CH so the source rect is never empty or taller than the
            // bitmap.
            int img1Height = Math.max(1, Math.min(CH, h1Shown));   // altura propia del haz
            Rect s1 = new Rect(0, 0, CW, img1Height);
            // Only the top img1Height rows of img1 hold the current frame, so the source rect
            // crops to them.
            if (stacked || only1)   // segundo haz, recortado a su altura renderizada
                canvas.drawBitmap(img1, s1, new RectF(0, plotTop, W,
                        only1 ? plotBottom : splitY), new Paint(Paint.FILTER_BITMAP_FLAG));
            if (!only1)   // el principal, debajo de la separación si se muestran ambos
                canvas.drawBitmap(img, null, new RectF(0, stacked ? splitY : plotTop, W, plotBottom),
                        new Paint(Paint.FILTER_BITMAP_FLAG));
            if (stacked) {   // separación entre ambos haces
                paint.setColor(0xcc000000);
                canvas.drawRect(0, splitY - 0.75f * u, W, splitY + 0.75f * u, paint);
            }
            paint.setTextSize(7.5f * u);  // como la etiqueta de profundidad
            paint.setTypeface(Typeface.DEFAULT);   // sin negrita (como “49 m”)
            paint.setTextAlign(Paint.Align.RIGHT);
            if ((stacked || only1)) {   // distancia horizontal por la parte alta, desde el borde
                int x1h = Math.max(1, h1Shown);
                List<Echo2D.GridLabel> g1;
                synchronized (e1) { g1 = e1.grid(CW, x1h); }
                paint.setTextAlign(Paint.Align.CENTER);
                for (Echo2D.GridLabel g : g1) {
                    // Grid x is in render columns and scaled to view width; g.x = 520 with CW =
                    // 1040 on a 2080 px view gives 1040.
                    float xx = (float) ((g.x / (double) CW) * (W));
                    // The metre suffix is dropped to keep the top labels short.
                    String lab = g.text.replace(" m", "");
                    paint.setColor(0x99ffffff);
                    canvas.drawText(lab, xx, 9 * u, paint);
                    if (g.hasLine) {
                        paint.setColor(0x99afafaf);  // marca gris
                        paint.setStrokeWidth(0.6f * u);
                        canvas.drawLine(xx, 11 * u, xx, 16 * u, paint);
                    }
                }
                paint.setTextAlign(Paint.Align.RIGHT);
            }
            if (!only1) {
                float baseTop = stacked ? splitY : plotTop;
                float innerH = plotBottom - baseTop;
                List<Echo2D.GridLabel> grid;
                synchronized (echo) { grid = echo.grid(CW, CH); } // retícula desde el Echo2D
                for (Echo2D.GridLabel g : grid) {
                    // g.y is in render rows of CH and is mapped into the main beam's own band,
                    // which starts at splitY when both beams are shown.
                    float y = baseTop + (float) ((g.y / (double) CH) * innerH);
                    paint.setColor(0x99ffffff);  // etiquetas (blanco translúcido)
                    canvas.drawText(g.text, W - 4 * u, y - 2 * u, paint);
                    if (g.hasLine) {
                        float tw = paint.measureText(g.text);   // raya del ancho de la etiqueta
                        paint.setColor(0x99afafaf);    // marca gris
                        paint.setStrokeWidth(0.6f * u);
                        float ly = baseTop + (float) ((g.lineY / (double) CH) * innerH);
                        canvas.drawLine(W - 4 * u - tw, ly, W - 4 * u, ly, paint);
                    }
                }
            }
            paint.setTextAlign(Paint.Align.LEFT);
        }
        // Destello del marcador tras goTo().
        long dt = System.currentTimeMillis() - markT;
        if (markT != 0 && dt < 2500) {
            Paint mp = new Paint(Paint.ANTI_ALIAS_FLAG);
            mp.setStyle(Paint.Style.STROKE);
            mp.setStrokeWidth(2f * u * 0.55f);
            mp.setColor(0xffffd24a);
            // Alpha falls linearly; at dt = 1250 ms it is round(127.5) = 128.
            mp.setAlpha(Math.round(255f * (1f - dt / 2500f)));   // se desvanece en ~2,5 s
            mp.setPathEffect(new DashPathEffect(new float[] { 6f * u * 0.55f, 4f * u * 0.55f }, 0));
            float mx = W * 0.94f;
            canvas.drawLine(mx, plotTop, mx, plotBottom, mp);
            // Redrawing repeats every 40 ms until the flash has faded.
            postInvalidateDelayed(40);
        }
        // Marcador guardado: triángulo pegado al borde superior.
        if (boatMark) {
            Paint mp = new Paint(Paint.ANTI_ALIAS_FLAG);
            mp.setColor(0x99ffffff);   // línea blanca
            mp.setStrokeWidth(1.2f * u);
            float mx = W * 0.94f;
            canvas.drawLine(mx, plotTop, mx, plotBottom, mp);
            Path tri = new Path();
            tri.moveTo(mx - 5 * u, plotTop);
            tri.lineTo(mx + 5 * u, plotTop);
            tri.lineTo(mx, plotTop + 7 * u);
            tri.close();
            mp.setStyle(Paint.Style.FILL);
            mp.setColor(Brand.recolor(0xff26b6fe));
            canvas.drawPath(tri, mp);
        }
        // Controles (play, hora, paleta, haz, cierre) en la franja inferior.
        paint.setColor(0xf20c101c);
        canvas.drawRect(0, plotBottom, W, H, paint);
        float cy = plotBottom + 23 * u;
        // Button rectangles are rebuilt on every draw and are what hitTest uses, so touches follow
        // the last drawn layout. Before the first draw they are null and never hit.
        bPlay = new RectF(10 * u, cy - 16 * u, 10 * u + 32 * u, cy + 16 * u);   // destino del toque
        paint.setColor(UiOverlay.ACCENT);
        canvas.drawOval(bPlay, paint);
        paint.setColor(0xff04121d);                      // símbolo oscuro sobre el círculo
        if (playing) {                                   // “pausa”
            canvas.drawRect(bPlay.centerX() - 5 * u, cy - 6 * u, bPlay.centerX() - 2 * u, cy + 6 * u, paint);
            canvas.drawRect(bPlay.centerX() + 2 * u, cy - 6 * u, bPlay.centerX() + 5 * u, cy + 6 * u, paint);
        } else {                                         // “play” (triángulo)
            Path tri = new Path();
            tri.moveTo(bPlay.centerX() - 4 * u, cy - 7 * u);
            tri.lineTo(bPlay.centerX() + 7 * u, cy);
            tri.lineTo(bPlay.centerX() - 4 * u, cy + 7 * u);
            tri.close();
            canvas.drawPath(tri, paint);
        }
        paint.setColor(0xe6ffffff);                      // hora del momento mostrado
        paint.setTextSize(12 * u);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        canvas.drawText(timeLbl, bPlay.right + 10 * u, cy + 4.5f * u, paint);
        // Botón de paleta: círculo con el degradado de la escala a la derecha de los controles.
        float sx = W - 64 * u;
        float ph = 14 * u;
        paletteButton = new RectF(sx - ph - 3 * u, cy - ph - 3 * u, sx + ph + 3 * u, cy + ph + 3 * u);
        paint.setColor(0x14ffffff);
        canvas.drawRoundRect(paletteButton, 8 * u, 8 * u, paint);        // fondo táctil del botón
        int palId = (echo != null ? echo.palette() : 0);
        paint.setShader(new LinearGradient(sx, cy - ph, sx, cy + ph,
                Echo2DColors.of(palId), null, Shader.TileMode.CLAMP));
        paint.setColor(0xffffffff);
        canvas.drawCircle(sx, cy, ph - 1 * u, paint);            // degradado de la paleta activa
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * u);
        paint.setColor(0xffffffff);
        canvas.drawCircle(sx, cy, ph - 1 * u, paint);
        // chButton is set to null when there is no second beam, so hitTest ignores it.
        if (echo1!= null) {   // alternar el modo de haces
            chButton = new RectF(paletteButton.left - 50 * u,
                    cy - 12 * u, paletteButton.left - 8 * u, cy + 12 * u);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x14ffffff);
            canvas.drawRoundRect(chButton, 8 * u, 8 * u, paint);   // mismo fondo translúcido claro
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.2f * u);
            paint.setColor(0x99ffffff);
            canvas.drawRoundRect(chButton, 8 * u, 8 * u, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(UiOverlay.ACCENT);                // etiqueta en color acento
            paint.setTextSize(11 * u);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(chMode == 0 ? "1+2" : chMode == 1 ? "1" : "2",
                    chButton.centerX(), cy + 4 * u, paint);
            paint.setTextAlign(Paint.Align.LEFT);
        } else chButton = null;
        // Cierre: × (translúcida sobre el color de la franja).
        bClose = new RectF(W - 34 * u, cy - 12 * u, W - 10 * u, cy + 12 * u);
        paint.setStrokeWidth(2 * u);
        paint.setColor(0xccffffff);
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(bClose.left + 7 * u, bClose.top + 7 * u, bClose.right - 7 * u, bClose.bottom - 7 * u, paint);
        canvas.drawLine(bClose.right - 7 * u, bClose.top + 7 * u, bClose.left + 7 * u, bClose.bottom - 7 * u, paint);
        paint.setStyle(Paint.Style.FILL);
        // This restores the canvas saved before the rounded clip.
        canvas.restore();
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (echo == null) return true;
        float y = e.getY(), x = e.getX();
        // hitTest widens each button by this margin on all sides.
        float tap = 6 * ui.u;   // radio de toque (acompaña a la UI)
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = x; downX = x; downY = y; dragged = false;
                if (longPressTask != null) handler.removeCallbacks(longPressTask);
                // The long press is armed only above the control strip; this 46·u height must
                // match onSizeChanged and onDraw.
                if (y < getHeight() - 46 * ui.u) {
                    longPressTask = new Runnable() { @Override public void run() {
                        longPressTask = null;
                        if (!dragged && echo != null && listener != null) {
                            int col;
                            synchronized (echo) {
                                // Columna global bajo el dedo.
                                col = (int) Math.floor(echo.gridX()
                                        + (x / getWidth()) * CW * echo.zoom);
                            }
                            listener.onSaveCol(col);
                        }
                    }};
                    // Pulsación sostenida de 650 ms.
                    handler.postDelayed(longPressTask, 650);
                }
                return true;
            case MotionEvent.ACTION_MOVE: {
                // Un arrastre cancela la pulsación sostenida (es un swipe, no un guardado).
                if (!dragged && (Math.abs(x - downX) + Math.abs(y - downY) > 6 * ui.u)) {
                    dragged = true;
                    if (longPressTask != null) { handler.removeCallbacks(longPressTask); longPressTask = null; }
                }
                if (y < getHeight() - 46 * ui.u) {   // zona del ecograma: arrastra la ventana
                    float dx = x - lastX;
                    lastX = x;
                    synchronized (echo) {
                        // View pixels become render columns scaled by zoom; dx = 10 on a 2080 px
                        // view with CW = 1040 and zoom 1 moves scrollX by 5, and dragging right
                        // lowers it.
                        echo.scrollX -= dx * ((float) CW / getWidth()) * echo.zoom;
                        echo.clampScroll(CW, CH);
                    }
                    dirty = true;
                    requestRender();
                }
                return true; }
            case MotionEvent.ACTION_CANCEL:
                if (longPressTask != null) { handler.removeCallbacks(longPressTask); longPressTask = null; }
                return true;
            case MotionEvent.ACTION_UP: {
                // Lifting the finger always cancels a pending long press.
                if (longPressTask != null) { handler.removeCallbacks(longPressTask); longPressTask = null; }
                // This toggles like play(), but without its same-state check, since the state
                // always flips here.
                if (hitTest(bPlay, x, y, tap)) {
                    playing = !playing;
                    if (playing) {
                        synchronized (echo) { echo.startPlay(CW, CH); }
                        lastT = System.nanoTime();
                        handler.post(tick);
                    } else {
                        handler.removeCallbacks(tick);
                    }
                    invalidate();
                    return true;
                }
                if (hitTest(paletteButton, x, y, tap)) {   // paleta siguiente + niveles automáticos
                    // Palettes cycle modulo PALETTE_IDS.length, and levels reset to 0 and that
                    // palette's automatic upper level.
                    int next = (echo.palette() + 1) % Echo2D.PALETTE_IDS.length;
                    synchronized (echo) {
                        echo.setPalette(next);
                        echo.setLevels(0, Echo2D.PALETTE_AUTO_HIGH[next]);
                    }
                    // La paleta elegida se guarda en preferencias.
                    getContext().getSharedPreferences("visor3d", Context.MODE_PRIVATE)
                            .edit().putInt("echoPal", next).apply();
                    dirty = true;
                    requestRender();
                    return true;
                }
                if (hitTest(chButton, x, y, tap)) {   // ciclo: 1+2 → 1 → 2
                    // Modes cycle 0 → 1 → 2 → 0 and are saved under the key setEcho1 reads.
                    chMode = (chMode + 1) % 3;
                    getContext().getSharedPreferences("visor3d", Context.MODE_PRIVATE)
                            .edit().putInt("echoCh", chMode).apply();
                    ui.echoTall = (chMode == 0);   // ambos = ecograma alto; si no, bajo
                    ui.layoutEcho();
                    dirty = true;
                    requestRender();
                    invalidate();
                    return true;
                }
                if (hitTest(bClose, x, y, tap)) {
                    // Playback stops before the listener is told, so no tick runs after close.
                    stop();
                    if (listener != null) listener.onClose();
                    return true;
                }
                // All touches are consumed, including those that hit no button.
                return true; }
        }
        return true;
    }

    /**
     * A null rectangle never hits.
     */
    private static boolean hitTest(RectF r, float x, float y, float tap) {
        return r != null && x >= r.left - tap && x <= r.right + tap
                && y >= r.top - tap && y <= r.bottom + tap;
    }
}
