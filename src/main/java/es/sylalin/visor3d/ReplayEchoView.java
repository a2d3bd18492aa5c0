package es.sylalin.visor3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Ecosonda en 2D en reproducción: la rejilla (Echo2D) se renderiza a un
 * bitmap en un hilo aparte y se muestra en una {@code View}, con etiquetas,
 * chinchetas, profundidad actual, barra de progreso y lupa.
 *
 * <p>Interacción: arrastrar = scroll, un toque = saltar a esa columna,
 * mantener = lupa (al soltar se elige el punto), doble toque = ajustes.
 * Los cambios se avisan por {@link Listener}.
 */
class ReplayEchoView extends View {

    /** Avisos al padre. */
    interface Listener {
        void onCol(int col);
        /** Un toque elige un punto concreto: la columna en la que se pulsó y
         *  la profundidad a esa altura (según el rango activo). */
        void onPoint(int col, double depth);
        /** Doble toque sobre la gráfica: abrir los ajustes. */
        void onSettings();
    }

    private Echo2D echo;
    private Listener listener;

    private Bitmap img;
    private int[] pixels;
    private int canvasWidth = 0;
    private int canvasHeight = 0;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final float density;

    private volatile boolean rendering = false;
    private volatile boolean dirty = false;

    /** Escala del render respecto al tamaño de la vista (0.6 en render bajo). */
    private float scale = 1.0f;
    /** Render reducido: se reduce el tamaño del canvas para ahorrar carga. */
    private final boolean low;

    /** Añade una chincheta sin etiqueta. */
    void addPin(int col, double depth) { addPin(col, depth, null); }

    /** Chinchetas ancladas sobre la gráfica por columna y profundidad. */
    private final ArrayList<double[]> pins = new ArrayList<>();   // {col, depth}
    private final ArrayList<Object> pinTags = new ArrayList<>();  // tag por chincheta
    private Bitmap pinBmp;

    interface PinTap { void onPin(ReplayEchoView v, Object tag, float cx, float cy); }
    PinTap pinTap;

    /** Si está activo, no se añaden chinchetas. */
    boolean noPins;

    /**
     * pins and pinTags are parallel lists. Index i of one always belongs to index i of the other.
     */
    void addPin(int col, double depth, Object tag) {
        if (noPins) return;
        pins.add(new double[]{col, depth});
        pinTags.add(tag);
        invalidate();
    }
    /**
     * Both lists are cleared together to keep their indices aligned.
     */
    void clearPins() { pins.clear(); pinTags.clear(); invalidate(); }

    /** Chincheta bajo el dedo (índice o -1). */
    private int pinAt(float x, float y) {
        if (pins.isEmpty() || echo == null) return -1;
        float w = getWidth(), h = getHeight();
        float draw = 18 * density;
        double gridX, zoom, distFrom, distTo;
        synchronized (echo) {
            gridX = echo.gridX(); zoom = echo.zoom;
            distFrom = echo.distFrom; distTo = echo.distTo;
        }
        int best = -1; float bd = Float.MAX_VALUE;
        for (int i = 0; i < pins.size(); i++) {
            double[] pin = pins.get(i);
            if (pinTags.get(i) == null) continue;   // solo las que llevan etiqueta se pueden tocar
            // Column to canvas pixels is (col - gridX) / zoom, then scaled to view pixels. For
            // example, col 500, gridX 400 and zoom 2 give 50 canvas px. With canvasWidth 648 and W
            // 1080 that is about 83 view px.
            float cx = (float) (((pin[0] - gridX) / zoom) * (w / Math.max(1, canvasWidth)));
            // Depth is placed linearly between distFrom and distTo. Depths of 0 or less sit at
            // mid-height. The 1e-6 floor avoids dividing by zero on an empty range.
            float cy = pin[1] > 0
                ? (float) (h * ((pin[1] - distFrom) / Math.max(1e-6, distTo - distFrom)))
                : h / 2f;
            // The hit point is the centre of the icon: half its height above the tip, or below the
            // tip when flipped, matching how onDraw mirrors the pin.
            float ay = flipV ? h - cy + draw / 2f : cy - draw / 2f;
            float ddx = Math.abs(x - cx), ddy = Math.abs(y - ay);
            // A pin only counts within 20 dp across and 22 dp vertically. The nearest one by |dx|
            // + |dy| wins.
            if (ddx > 20 * density || ddy > 22 * density) continue;
            float d = ddx + ddy;
            if (d < bd) { bd = d; best = i; }
        }
        return best;
    }

    /** Lee un PNG de ultra3d/replay; null si no se puede leer. */
    private Bitmap asset(String name) {
        try {
            InputStream in = getContext().getAssets().open("ultra3d/replay/" + name + ".png");
            Bitmap b = BitmapFactory.decodeStream(in);
            in.close();
            // Las paletas y el logo conservan sus colores; el resto se tiñe con la marca.
            if (name.startsWith("pal_") || name.equals("logo")) return b;
            return Brand.tint(b);
        } catch (Exception e) { return null; }
    }
    private Bitmap logo;
    private Bitmap bar;
    private Bitmap knob;
    /** Mostrar el logo de la marca. */
    boolean showLogo = true;
    /** Barra de progreso con botón de play. */
    boolean showBar = true;
    /** Mostrar la profundidad actual. */
    boolean showDepth = true;
    /** Margen extra a la derecha de la barra de progreso. */
    float barRightPad = 0f;
    /** Velocidad de la reproducción. */
    double speed = 1.0;
    /** Voltear la imagen verticalmente. */
    boolean flipV;

    /* Gestos: arrastrar = scroll, mantener = lupa, soltar la lupa = elegir
     * punto, toque = saltar a la columna, doble toque = ajustes. */
    private float downX, downY, lastX, lastYr;
    private long downT;
    private boolean dragged, loupe, scrubbing, playTap;
    /** Lupa: al mantener aparece una ampliación sobre el dedo. */
    private float loupeX, loupeY;
    private Runnable longPressRunnable;
    /** Botón de play y pista de la barra de progreso (null sin barra). */
    private android.graphics.RectF playBtn, track;

    private volatile boolean playing;
    private long playIconT, lastTapT;
    private float lastTapX, lastTapY;
    private Runnable single;
    private long lastT;
    private final Runnable tick = new Runnable() {
        public void run() {
            if (!playing || echo == null) return;
            long now = System.nanoTime();
            // dt is the real elapsed time in seconds, so playback speed does not depend on the 33
            // ms tick (about 30 Hz) arriving on time.
            double dt = (now - lastT) / 1e9;
            lastT = now;
            boolean end;
            synchronized (echo) {
                end = echo.playStep(dt, speed, canvasWidth, canvasHeight);
            }
            requestRender();
            // When playStep reports the end, playback stops and the tick is not rescheduled.
            if (end) { playing = false; invalidate(); }
            else handler.postDelayed(this, 33);
        }
    };

    private volatile int seekGen;
    /** Etiqueta que se dibuja en una píldora en la parte superior. */
    String tag;
    private volatile int curCol = -1;
    /** Profundidad real bajo el playhead de la última pasada. */
    private volatile double curDepth = Double.NaN;
    /** Etiquetas de la rejilla de la última pasada. Se pintan como texto de
     *  la vista, no dentro del bitmap escalado. */
    private List<Echo2D.GridLabel> grid = new ArrayList<>();

    ReplayEchoView(Context context, boolean low) {
        super(context);
        this.low = low;
        density = getResources().getDisplayMetrics().density;
        logo = Brand.logo(getContext());
        bar = asset("bar");
        knob = asset("knob");
    }

    /** Asigna la ecosonda y el listener. */
    void setEcho(Echo2D e, Listener l) {
        echo = e; listener = l;
        // If the view has no size yet, onSizeChanged clamps and renders once it is laid out.
        if (canvasWidth > 0) {
            synchronized (echo) { if (curCol >= 0) echo.scrollToCol(curCol, canvasWidth, canvasHeight); else echo.clampScroll(canvasWidth, canvasHeight); }
            requestRender();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Empty sizes are ignored, and the previous buffers stay in place.
        if (w <= 0 || h <= 0) return;
        scale = low ? 0.6f : 1.0f;
        // The canvas is at least 16x16. For example, a 1080x600 view in low mode gets a 648x360
        // canvas.
        int cw = Math.max(16, Math.round(w * scale)), ch = Math.max(16, Math.round(h * scale));
        if (cw != canvasWidth || ch != canvasHeight) {
            // Conservamos la columna bajo el playhead actual y la restauramos
            // después del cambio de tamaño, porque el canvasWidth cambia.
            int colAtPlayhead = curCol;
            // A render already running used the old canvas width, so its playhead column no longer
            // matches. It is discarded.
            seekGen++;
            synchronized (this) {
                    canvasWidth = cw; canvasHeight = ch;
                    // New buffers are sized to the canvas: cw * ch ARGB pixels.
                    pixels = new int[cw * ch];
                    img = Bitmap.createBitmap(cw, ch, Bitmap.Config.ARGB_8888);
            }
            if (echo != null) {
                synchronized (echo) {
                    if (colAtPlayhead >= 0) {
                        echo.scrollToCol(colAtPlayhead, canvasWidth, canvasHeight);
                    } else {
                        echo.clampScroll(canvasWidth, canvasHeight);
                    }
                }
                requestRender();
            }
        }
    }
    /** Espejo vertical de una coordenada y de la vista. */
    private float flipY(float y) { return flipV ? getHeight() - y : y; }

    /**
     * Lanza un render asíncrono de la vista actual. Si ya hay uno en curso,
     * marca "dirty" para que se vuelva a hacer al acabar.
     */
    void requestRender() {
        // canvasWidth stays 0 until the first non-empty onSizeChanged, so there is no buffer to
        // render into before then.
        if (echo == null || canvasWidth == 0) return;
        // Only one render thread runs at a time. Extra requests only mark dirty.
        if (rendering) { dirty = true; return; }
        rendering = true; dirty = false;
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The generation is read before rendering. Any goTo, seekFrac, resize or
                    // release that runs meanwhile bumps seekGen, and the finished render is then
                    // too old to move the playhead or report onCol. Its labels and depth are still
                    // applied.
                    final int gen = seekGen;
                    // Buffer, bitmap y tamaño se leen juntos bajo el monitor
                    // de la vista, para no mezclar los de un cambio de tamaño.
                    int[] px; Bitmap iimg; int w, h;
                    // onSizeChanged swaps buffer, bitmap and size under this same monitor, so this
                    // render gets one consistent set. If a resize happens later, this thread keeps
                    // writing into the old buffers it already holds.
                    synchronized (ReplayEchoView.this) {
                        px = pixels; iimg = img; w = canvasWidth; h = canvasHeight;
                    }
                    final List<Echo2D.GridLabel> labels;
                    final int col;
                    synchronized (echo) {
                        echo.render(w, h, px);
                        labels = echo.grid(w, h);
                        col = Math.max(0, Math.min(echo.columns() - 1,
                            echo.playheadCol(w, h)));
                    }
                    // The col clamp keeps col at 0 or above even with zero columns. The length
                    // check then keeps depthForCol from being indexed past its end.
                    final double depth = echo.depthForCol != null
                        && col < echo.depthForCol.length ? echo.depthForCol[col] : Double.NaN;
                    iimg.setPixels(px, 0, w, 0, 0, w, h);
                    // Labels, depth and playhead are handed to the main thread, which is the only
                    // place onDraw and the listener read them.
                    handler.post(new Runnable() { public void run() {
                        grid = labels; curDepth = depth;
                        // Un render lanzado antes de un salto está obsoleto:
                        // no mueve el playhead.
                        if (gen == seekGen && col != curCol) {
                            curCol = col;
                            if (listener != null) listener.onCol(col);
                        }
                        invalidate();
                    }});
                } catch (Throwable t) { Log.w("Native3D", "reproductor: " + t); }
                // This runs even after an exception, so a failed render never blocks later ones.
                // Requests that arrived meanwhile collapse into one re-run with the latest state.
                rendering = false;
                handler.post(new Runnable() { public void run() { if (dirty) requestRender(); } });
            }
        }, "replay-echo").start();
    }

    void play(boolean on) {
        if (echo == null || on == playing) return;
        playing = on;
        // onDraw fades this flash over 700 ms from this timestamp.
        playIconT = System.currentTimeMillis();   // arranca el destello del icono
        if (on) {
            synchronized (echo) { echo.startPlay(canvasWidth, canvasHeight); }
            // lastT is reset so the first tick's dt does not include the time spent paused.
            lastT = System.nanoTime();
            handler.post(tick);
        } else handler.removeCallbacks(tick);
        invalidate();
    }
    boolean isPlaying() { return playing; }
    /** Para la reproducción (si hay) sin tocar el resto del estado. */
    void stop() {
        playing = false;
        handler.removeCallbacks(tick);
        invalidate();
    }

    /** Limpieza al salir: suelta el listener y quita todos los callbacks
     *  pendientes del Handler. */
    void release() {
        playing = false; listener = null;
        // This also covers a render thread that finishes later and posts its result after the
        // Handler was cleared.
        seekGen++;   // descarta renders que aún giren
        // Clears the tick, the long press and any render results already posted.
        handler.removeCallbacksAndMessages(null);
        cancelLp();
    }

    /** Columna bajo el playhead (la reproducción). */
    int col() { return curCol; }

    /** Profundidad bajo el playhead en la última pasada (o NaN). */
    double depth() { return curDepth; }
    /** Salto instantáneo a una columna. */

    void goTo(int col) {
        // Salto "en frío": descartamos el render en curso y pintamos la columna.
        seekGen++;
        // With no echo or size yet, only curCol is stored. onSizeChanged then scrolls to it once
        // the canvas exists.
        if (echo == null || canvasWidth == 0) { curCol = col; return; }
        curCol = col;
        synchronized (echo) { echo.scrollToCol(col, canvasWidth, canvasHeight); }
        requestRender();
    }

    /** Salto por fracción 0..1 del historial (la barra de progreso). */
    void seekFrac(float frac) {
        int n = echo != null ? echo.columns() : 0;
        if (n <= 0) return;
        frac = Math.max(0f, Math.min(1f, frac));
        // Maps the fraction onto 0..n-1. For example, n = 101 and frac = 0.5 give column 50.
        int col = Math.round(frac * (n - 1));
        seekGen++;
        curCol = col;
        // Redraws right away so the knob moves before the render finishes.
        invalidate();
        synchronized (echo) { echo.scrollToCol(col, canvasWidth, canvasHeight); }
        requestRender();
        // seekFrac notifies the listener itself. The later render does not notify again because
        // curCol already equals col. goTo does not notify, so its callers do.
        if (listener != null) listener.onCol(col);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float W = getWidth(), H = getHeight();
        canvas.save();
        canvas.clipRect(0, 0, W, H);   // nada fuera del marco
        canvas.drawColor(0xff000000);
        Bitmap b;
        synchronized (this) { b = img; }
        if (b != null) {
            // Con flipV se espeja solo el bitmap; el texto se pinta derecho.
            boolean flip = flipV;
            if (flip) { canvas.save(); canvas.scale(1, -1, W / 2, H / 2); }
            canvas.drawBitmap(b, null, new RectF(0, 0, W, H), bitmapPaint);
            if (flip) canvas.restore();
        }

        // Etiquetas de la rejilla, con el texto nítido de la vista.
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(6.6f * density);
        paint.setTextAlign(Paint.Align.RIGHT);
        for (Echo2D.GridLabel gl : grid) {
            // sx and sy convert canvas pixels to view pixels. Labels are drawn at view resolution,
            // outside the scaled bitmap.
            float sx = W / Math.max(1, canvasWidth);
            float sy = H / Math.max(1, canvasHeight);
            float tx = (float) gl.x * sx;
            float ty = (float) gl.y * sy;
            if (flipV) {
                // La imagen viene espejada; el texto se dibuja a pelo para
                // salir nítido y derecho.
                float y = H - ty + 5f * density;
                paint.setColor(0xd9c8c8d2);
                canvas.drawText(gl.text, tx, y, paint);
                if (gl.hasLine) {
                    float w = paint.measureText(gl.text);
                    paint.setColor(0x99afafaf);
                    paint.setStrokeWidth(Math.max(1f, 0.5f * density));
                    float ly = H - (float) gl.lineY * sy;
                    canvas.drawLine(tx - w, ly, tx, ly, paint);
                }
            } else if (echo != null && echo.dualRotated) {
                float halfW = paint.measureText(gl.text) / 2f;
                // The centred text is kept 2 dp inside both view edges.
                float x = Math.max(halfW + 2f * density, Math.min(W - halfW - 2f * density, tx));
                Paint.Align save = paint.getTextAlign();
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setColor(0xd9c8c8d2);
                canvas.drawText(gl.text, x, ty, paint);
                paint.setTextAlign(save);
                if (gl.hasLine) {
                    paint.setColor(0x99afafaf);
                    paint.setStrokeWidth(Math.max(1f, 0.5f * density));
                    canvas.drawLine(x - halfW, ty + 3f * density, x + halfW, ty + 3f * density, paint);
                }
            } else {
                paint.setColor(0xd9c8c8d2);
                canvas.drawText(gl.text, tx, ty, paint);
                if (gl.hasLine) {
                    float w = paint.measureText(gl.text);
                    paint.setColor(0x99afafaf);
                    paint.setStrokeWidth(Math.max(1f, 0.5f * density));
                    float ly = echo != null && echo.dualRotated ? ty + 3f * density : (float) gl.lineY * sy;
                    canvas.drawLine(tx - w, ly, tx, ly, paint);
                }
            }
        }
        paint.setTextAlign(Paint.Align.LEFT);

        // Chinchetas sobre la gráfica.
        if (!pins.isEmpty() && echo != null) {
            // The pin icon loads once. If loading fails, pinBmp stays null, pins are not drawn,
            // and loading is tried again on the next draw.
            if (pinBmp == null) try {
                InputStream in = getContext().getAssets().open("map_assets/pin.png");
                pinBmp = BitmapFactory.decodeStream(in); in.close();
            } catch (Exception ignore) { }
            double gridX, zoom, distFrom, distTo;
            synchronized (echo) {
                gridX = echo.gridX(); zoom = echo.zoom;
                distFrom = echo.distFrom; distTo = echo.distTo;
            }
            // Columna y profundidad a coordenadas de vista, para que sigan
            // al scroll y al zoom.
            float draw = 18 * density;
            for (double[] pin : pins) {
                float x = (float) (((pin[0] - gridX) / zoom) * (W / Math.max(1, canvasWidth)));
                // The margin of one icon size keeps pins near the edges partly visible.
                if (x < -draw || x > W + draw) continue;   // fuera de la vista
                float y = pin[1] > 0
                    ? (float) ((pin[1] - distFrom) / Math.max(1e-6, distTo - distFrom) * H)
                    : H / 2f;   // sin profundidad conocida: en medio
                // Con flipV el pin se espeja alrededor de su punta.
                if (flipV) {
                    float ay = H - y;
                    if (pinBmp != null) {
                        canvas.save();
                        // Mirroring around the tip keeps the tip on the depth while the icon hangs
                        // below it.
                        canvas.scale(1, -1, x, ay);
                        canvas.drawBitmap(pinBmp, null, new RectF(x - draw/2, ay - draw, x + draw/2, ay), bitmapPaint);
                        canvas.restore();
                    }
                } else if (pinBmp != null) {
                    canvas.drawBitmap(pinBmp, null, new RectF(x - draw/2, y - draw, x + draw/2, y), bitmapPaint);
                }
            }
        }

        // Logo semitransparente.
        if (showLogo && logo != null) {
            // bitmapPaint is shared with the main bitmap and the pins, so its alpha is restored to
            // full right after.
            bitmapPaint.setAlpha(140);
            canvas.drawBitmap(logo, null, Brand.corner(logo, density), bitmapPaint);
            bitmapPaint.setAlpha(255);
        }

        // Profundidad actual (abajo a la izquierda, grande, con sombra).
        if (showDepth && !Double.isNaN(curDepth) && curDepth > 0) {
            String num = String.format(Locale.US, "%.1f", curDepth);
            paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            paint.setColor(0xffffffff);
            paint.setTextSize(50 * density);
            paint.setShadowLayer(3 * density, 0, 0.6f * density, 0x59000000);
            float tx = 21 * density, ty = H - 66.8f * density;
            canvas.drawText(num, tx, ty, paint);
            float nw = paint.measureText(num);
            paint.setTextSize(25 * density);
            canvas.drawText("m", tx + nw + 9.6f * density, ty, paint);
            paint.clearShadowLayer();
        }

        // Etiqueta en una píldora arriba, empezando a 76 dp del borde izquierdo.
        if (tag != null) {
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(11 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            float tw = paint.measureText(tag);
            float cx = 76 * density + tw / 2;
            paint.setColor(0x99000000);
            RectF pill = new RectF(cx - tw/2 - 8*density, 8*density, cx + tw/2 + 8*density, 26*density);
            canvas.drawRoundRect(pill, 9*density, 9*density, paint);
            paint.setColor(0xffffffff);
            canvas.drawText(tag, cx, 21.5f*density, paint);
            paint.setTextAlign(Paint.Align.LEFT);
        }

        // Barra de progreso abajo: botón de play y pista con mando.
        final float cy = H - 14 * density - 15 * density;   // centro vertical de la barra
        playBtn = showBar ? new RectF(14 * density, cy - 15 * density, 44 * density, cy + 15 * density) : null;
        final float barL = showBar ? 54 * density : 20 * density;
        final float barW = W - barL - 20 * density - barRightPad;
        final float barR = barL + barW;
        track = new RectF(barL, cy - 15 * density, barR, cy + 15 * density);
        // A null track is how onTouchEvent knows scrubbing is off. playBtn works the same way.
        if (!showBar) track = null;
        if (showBar) {
            // Play: círculo oscuro con anillo de la marca y símbolo blanco.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xcc0c101c);
            canvas.drawCircle(playBtn.centerX(), playBtn.centerY(), 15 * density, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            paint.setColor(Brand.recolor(0xff3fa9f5));
            canvas.drawCircle(playBtn.centerX(), playBtn.centerY(), 14.5f * density, paint);
            paint.setStyle(Paint.Style.FILL);
            float pcx = playBtn.centerX(), pcy = playBtn.centerY();
            paint.setColor(0xffffffff);
            if (playing) {
                canvas.drawRect(pcx - 5.5f * density, pcy - 6.3f * density, pcx - 1.9f * density, pcy + 6.3f * density, paint);
                canvas.drawRect(pcx + 1.9f * density, pcy - 6.3f * density, pcx + 5.5f * density, pcy + 6.3f * density, paint);
            } else {
                Path tri = new Path();
                tri.moveTo(pcx - 4.0f * density, pcy - 7.2f * density);
                tri.lineTo(pcx + 7.2f * density, pcy);
                tri.lineTo(pcx - 4.0f * density, pcy + 7.2f * density);
                tri.close();
                canvas.drawPath(tri, paint);
            }
            // Pista y mando según la columna actual.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x99808894);
            RectF trackBg = new RectF(barL, cy - 11.5f * density, barR, cy + 11.5f * density);
            canvas.drawRoundRect(trackBg, 11.5f * density, 11.5f * density, paint);
            int n = echo != null ? echo.columns() : 0;
            // For example, n = 201 and curCol 50 give frac 0.25. The knob travels barW minus its
            // own 30 dp width so it stays inside the track.
            float frac = n > 1 && curCol >= 0 ? Math.max(0f, Math.min(1f, (float) curCol / (n - 1))) : 0f;
            float knobX = barL + frac * (barW - 30 * density);
            paint.setColor(0xffffffff);
            canvas.drawCircle(knobX + 15 * density, cy, 15 * density, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            paint.setColor(Brand.recolor(0xff3fa9f5));
            canvas.drawCircle(knobX + 15 * density, cy, 14.5f * density, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        long now = System.currentTimeMillis() - playIconT;
        if (playIconT != 0 && now < 700) {
            // Destello del icono de play/pausa en el centro, que se desvanece en 700 ms.
            int a = Math.round(200 * (1 - now / 700f));
            float AR = 34 * density;
            float acx = W / 2, acy = H / 2;
            // A black disc with the fading alpha. a never exceeds 200, so the shift fits in the
            // alpha byte.
            paint.setColor((a << 24));
            canvas.drawCircle(acx, acy, AR, paint);
            paint.setColor((a << 24) | 0xffffff);
            // The flash shows the state just entered: a triangle when playback starts and bars
            // when it pauses.
            if (playing) {
                Path p = new Path();
                p.moveTo(acx - 10 * density, acy - 15 * density);
                p.lineTo(acx + 16 * density, acy);
                p.lineTo(acx - 10 * density, acy + 15 * density);
                p.close();
                canvas.drawPath(p, paint);
            } else {
                canvas.drawRect(acx - 11*density, acy - 14*density, acx - 4*density, acy + 14*density, paint);
                canvas.drawRect(acx + 4*density, acy - 14*density, acx + 11*density, acy + 14*density, paint);
            }
            // Keeps redrawing every 30 ms until the 700 ms have passed.
            postInvalidateDelayed(30);
        }
        canvas.restore();
        // Drawn after the clip is restored, so the loupe can extend past the view while loupeOnTop
        // has turned off the parent's clipping.
        if (loupe && img != null) drawLoupe(canvas, img, W, H);
    }

    
    /** Eleva la vista y deja de recortar a los hijos del padre, para que la
     *  lupa pueda salirse del marco. */
    private void loupeOnTop(boolean t) {
        try {
            // While the loupe is shown, the parent stops clipping its children and the view is
            // raised 4 dp.
            if (getParent() instanceof ViewGroup)
                ((ViewGroup) getParent()).setClipChildren(!t);
            setTranslationZ(t ? 4 * density : 0);
        } catch (Throwable ignore) { }
    }

    /** Lupa: círculo ampliado sobre el dedo (o debajo si no cabe), con cruz
     *  y la profundidad a esa altura. */
    private void drawLoupe(Canvas canvas, Bitmap src, float W, float H) {
        final float R = 70 * density;
        float skx = loupeX;
        float sky = loupeY - R - 24 * density;          // encima del dedo
        // getTop() is relative to the parent. The loupe moves below the finger when the parent has
        // no room above it.
        if (getTop() + sky < R + 4 * density)           // sin sitio arriba: abajo
            sky = loupeY + R + 24 * density;
        canvas.save();
        Path clip = new Path();
        clip.addCircle(skx, sky, R, Path.Direction.CW);
        canvas.clipPath(clip);
        // Recorte del bitmap alrededor del dedo, en píxeles del bitmap (con
        // flipV se lee la fila espejada y el recorte se vuelve a espejar).
        float srcX = canvasWidth / W;
        float srcY = canvasHeight / H;
        float half = R / 2f;
        // The bitmap itself is never flipped, so the finger's y is mirrored before sampling and
        // the sample is mirrored back when drawn.
        float byv = flipY(loupeY);
        Rect r = new Rect(Math.round((loupeX - half) * srcX), Math.round((byv - half) * srcY),
                          Math.round((loupeX + half) * srcX), Math.round((byv + half) * srcY));
        canvas.drawColor(0xff080b14);                   // fondo oscuro
        boolean flip = flipV;
        if (flip) { canvas.save(); canvas.scale(1, -1, skx, sky); }
        canvas.drawBitmap(src, r, new RectF(skx - R, sky - R, skx + R, sky + R), bitmapPaint);
        if (flip) canvas.restore();
        canvas.restore();
        // Realce: aro blanco + cruz amarilla.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setColor(0xffffffff);
        canvas.drawCircle(skx, sky, R, paint);
        paint.setStrokeWidth(1.2f * density);
        paint.setColor(0xffffd24a);
        float rr = 4 * density;
        canvas.drawLine(skx - 14 * density, sky, skx - rr, sky, paint);
        canvas.drawLine(skx + rr, sky, skx + 14 * density, sky, paint);
        canvas.drawLine(skx, sky - 14 * density, skx, sky - rr, paint);
        canvas.drawLine(skx, sky + rr, skx, sky + 14 * density, paint);
        paint.setStyle(Paint.Style.FILL);
        // Profundidad a la altura del dedo, según el rango visible.
        double depth;
        // Depth here is linear in the finger's height within the visible range. It is not the
        // per-column depth.
        synchronized (echo) { depth = echo.distFrom + (echo.distTo - echo.distFrom) * (flipY(loupeY) / H); }
        String num = String.format(Locale.US, "%.1f m", depth);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(15 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(0xffffffff);
        paint.setShadowLayer(3 * density, 0, 0f, 0xff000000);
        canvas.drawText(num, skx, sky + R - 12 * density, paint);
        paint.clearShadowLayer();
        paint.setTextAlign(Paint.Align.LEFT);
    }

    /** Columna bajo una coordenada x de la vista. */
    private int colAt(float fx) {
        synchronized (echo) {
            // Inverse of the pin mapping: view x becomes canvas px, then columns through zoom. The
            // result is floored and clamped to 0..columns-1, which gives 0 even with no columns.
            return (int) Math.max(0, Math.min(echo.columns() - 1,
                Math.floor(echo.gridX() + fx / getWidth() * canvasWidth * echo.zoom)));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (echo == null) return true;
        float ax = e.getX(), ay = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ax; lastYr = ay; downX = ax; downY = ay; downT = System.currentTimeMillis();
                dragged = false; scrubbing = false; loupe = false; cancelLp();
                // The play zone is the whole corner left of the button plus 8 dp and below its top
                // minus 8 dp. The play/pause toggle fires on ACTION_UP.
                if (playBtn != null && ax < playBtn.right + 8 * density && ay > playBtn.top - 8 * density) {
                    cancelLp(); playTap = true; break;
                }
                // Any touch below the track top minus 14 dp scrubs, whatever its x, as long as the
                // play zone did not take it. The parent is told not to intercept so it cannot
                // steal the drag.
                if (track != null && ay > track.top - 14 * density) {
                    scrubbing = true; getParent().requestDisallowInterceptTouchEvent(true); scrub(ax); break;
                }
                // Mantener pulsado 800 ms sin arrastrar abre la lupa.
                longPressRunnable = new Runnable() { public void run() {
                    longPressRunnable = null;
                    if (dragged) return;
                    loupe = true;
                    loupeOnTop(true);
                    loupeX = downX; loupeY = downY;
                    stop(); invalidate();
                }};
                // Con dualRotated no hay lupa.
                if (!echo.dualRotated)
                    handler.postDelayed(longPressRunnable, 800);
                else longPressRunnable = null;
                break;
            case MotionEvent.ACTION_MOVE: {
                if (scrubbing) { scrub(ax); break; }
                if (loupe) { loupeX = ax; loupeY = ay; invalidate(); break; }
                // The drag starts after 15 dp of total movement (|dx| + |dy|). Until then a touch
                // is still a tap or a long press.
                if (!dragged && (Math.abs(ax - downX) + Math.abs(ay - downY)) > 15 * density) {
                    dragged = true; cancelLp();   // Si nos movemos, cancelamos.
                }
                if (dragged) {
                    float dx = ax - lastX; lastX = ax;
                    float dy = ay - lastYr; lastYr = ay;
                    synchronized (echo) {
                        if (echo.dualRotated) {
                            // Con dualRotated el scroll sigue al eje vertical.
                            echo.scrollX += dy * (canvasHeight / (float) getHeight()) * echo.zoom;
                        } else {
                            echo.scrollX -= dx * (canvasWidth / (float) getWidth()) * echo.zoom;
                        }
                        // Clamped after every step so scrollX never leaves the valid range.
                        echo.clampScroll(canvasWidth, canvasHeight);
                    }
                    requestRender();
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                cancelLp();
                // Play/pausa de barra de progreso.
                if (playTap) { playTap = false; play(!playing); break; }
                if (scrubbing) { scrubbing = false; break; }
                if (loupe) {
                    loupe = false;
                    loupeOnTop(false);
                    invalidate();
                    // Suelta la lupa: marca el punto bajo el dedo (col y depth).
                    int col = colAt(ax);
                    double d = Double.NaN;
                    // The real per-column depth is preferred. A missing, NaN or non-positive value
                    // falls back to the finger's height within the visible range.
                    if (echo.depthForCol != null && col < echo.depthForCol.length)
                        d = echo.depthForCol[col];
                    if (Double.isNaN(d) || d <= 0) {
                        synchronized (echo) {
                            d = echo.distFrom + (echo.distTo - echo.distFrom) * (flipY(ay) / getHeight());
                        }
                    }
                    if (listener != null) listener.onPoint(col, d);
                    break;
                }
                if (dragged) break;   // Hemos hecho scroll, lo dejamos.
                // Toque sobre una chincheta: se avisa a pinTap.
                int tap = pinTap != null ? pinAt(ax, ay) : -1;
                if (tap >= 0) {
                    // Resetting lastTapT keeps a tap right after a pin tap from counting as a
                    // double tap.
                    lastTapT = 0;   // el siguiente toque no debe emparejarse con este
                    pinTap.onPin(this, pinTags.get(tap), ax, ay);
                    break;
                }
                // Doble toque cerca y rápido: abrir ajustes; toque suelto:
                // saltar a esa columna (sin dualRotated y en pausa).
                long tn = System.currentTimeMillis();
                // A double tap is a second tap within 320 ms and 40 dp on both axes. When paused,
                // the first tap has already jumped to its column.
                if (tn - lastTapT < 320 && Math.abs(ax - lastTapX) < 40 * density
                        && Math.abs(ay - lastTapY) < 40 * density) {
                    if (single != null) { handler.removeCallbacks(single); single = null; }
                    lastTapT = 0;
                    if (listener != null) listener.onSettings();
                    break;
                }
                // The tap is recorded for double-tap detection even when it causes no jump.
                lastTapT = tn; lastTapX = ax; lastTapY = ay;
                if (echo != null && !echo.dualRotated && !playing) {
                    int col = colAt(ax);
                    goTo(col);
                    // goTo does not notify, so the jump is reported here.
                    if (listener != null) listener.onCol(col);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                // A cancelled loupe closes without reporting a point.
                cancelLp(); scrubbing = false; loupe = false;
                loupeOnTop(false);
                invalidate();
                break;
        }
        return true;
    }

    /** Cancela la pulsación larga pendiente. */
    private void cancelLp() {
        if (longPressRunnable != null) {
            handler.removeCallbacks(longPressRunnable);
            longPressRunnable = null;
        }
    }

    private void scrub(float ax) {
        if (track == null) return;
        // Inverse of the knob placement in onDraw: the 15 dp offset and 30 dp width match, so the
        // knob centre follows the finger.
        float f = (ax - track.left - 15 * density) / Math.max(1, track.width() - 30 * density);
        seekFrac(f);   // clamp + salto + callback
    }
}
