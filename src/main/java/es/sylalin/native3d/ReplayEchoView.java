/*
 * Shows an echo image from an Echo2D in a replay view, with a scrub bar, depth readouts, pins and
 * a magnifier. requestRender draws the image on a worker thread into a buffer that is smaller than
 * the view, copies it into a bitmap, and posts the playhead column, depth and grid labels back to
 * the main thread. onDraw then scales that bitmap up to the view size. During playback a
 * main-thread tick calls playStep about every 33 ms until it reports the end. Calls on the echo
 * mostly hold the echo's own lock, and the view's lock guards the buffer and bitmap while they are
 * swapped on resize.
 */
package es.sylalin.native3d;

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

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/* Vista del eco en el reproductor + barra de desplazamiento fina + throttle de render. */
class ReplayEchoView extends View {
    /**
     * Called on the main thread: onCol when a finished render moves the playhead column, onPoint
     * when a long-press magnifier is released, and onSettings on a double tap.
     */
    interface Listener { void onCol(int col); void onPoint(int col, double depth); void onSettings(); }

    /**
     * When true, the render buffer is 60% of the view size, so fewer pixels are rendered per
     * frame.
     */
    private final boolean low;
    private final float density;
    private Echo2D echo;
    private Listener listener;
    private float scale = 1f;
    /**
     * Size of the render buffer, zero until the first size change; requestRender and goTo treat
     * zero as not yet laid out.
     */
    private int renderW, renderH;
    private int[] px;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG), bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Bitmap img;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Measures real elapsed seconds with nanoTime, so a late handler still advances playback by
     * the true time; for example a 33 ms delay gives dt of about 0.033.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!playing || echo == null) return;
            long now = System.nanoTime(); double dt = (now - lastT) / 1e9; lastT = now;
            boolean end;
            synchronized (echo) { end = echo.playStep(dt, speed, renderW, renderH); }
            requestRender();
            if (end) { playing = false; invalidate(); } else mainHandler.postDelayed(this, 33);
        }
    };
    /**
     * rendering marks a worker in flight, and dirty records any request made meanwhile, so only
     * one extra render follows however many requests arrive.
     */
    private volatile boolean rendering, dirty;
    private volatile boolean playing;
    /**
     * -1 means no column is known yet; onSizeChanged and setEcho then clamp the scroll instead of
     * scrolling to a column.
     */
    private volatile int curCol = -1;
    private volatile double curDepth = Double.NaN;
    private List<Echo2D.GridLabel> grid = new ArrayList<>();
    private long lastT;

    private Bitmap logo, bar, knob;
    private RectF track;
    /**
     * Gesture modes set on down, move or long press and cleared on up or cancel; a move is handled
     * by scrubbing first, then loupe, then drag.
     */
    private boolean scrubbing, dragged, loupe;
    private float downX, downY, lastX, loupeX, loupeY;
    private long downT;
    private Runnable longPress;
    private static final int LOUPE_RADIUS_DIP = 70;
    boolean showLogo = true;
    double speed = 1.0;
    private long playIconT; // momento del ultimo play/pause (animacion del icono)
    // Doble toque = abrir ajustes; toque simple = play/pause con retraso.
    private long lastTapT; private float lastTapX, lastTapY;
    /**
     * Kept so that a second tap inside the double-tap window can cancel the pending play/pause.
     */
    private Runnable singleTapTask;
    // pins: columna + profundidad
    private final ArrayList<double[]> pins = new ArrayList<>();  // [col, depth]
    /**
     * Loaded on the first draw that has pins; if the asset fails it stays null, so pins are
     * skipped and loading is tried again on the next draw.
     */
    private Bitmap pinBmp;

    /**
     * Any of the three bitmaps may be null; onDraw checks each one before drawing it.
     */
    ReplayEchoView(Context ctx, boolean low) {
        super(ctx); this.low = low; this.density = getResources().getDisplayMetrics().density;
        logo = asset("logo"); bar = asset("bar"); knob = asset("knob");
    }

    /** Anade un pin en la columna y profundidad dadas. */
    void addPin(int col, double depth) { pins.add(new double[] { col, depth }); invalidate(); }

    /**
     * Returns null on any open or decode failure instead of throwing; for "bar" the path is
     * ultra3d/replay/bar.png.
     */
    private Bitmap asset(String name) {
        try { java.io.InputStream is = getContext().getAssets().open("ultra3d/replay/" + name + ".png");
            Bitmap b = android.graphics.BitmapFactory.decodeStream(is); is.close(); return b; }
        catch (Exception e) { return null; }
    }

    /**
     * If the view is already laid out, scrolls the new echo to the current column (or clamps its
     * scroll) and renders; otherwise onSizeChanged does this later.
     */
    void setEcho(Echo2D e, Listener l) {
        this.echo = e; this.listener = l;
        if (renderW > 0) { synchronized (e) { if (curCol >= 0) e.scrollToCol(curCol, renderW, renderH); else e.clampScroll(renderW, renderH); } requestRender(); }
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        if (w <= 0 || h <= 0) return;
        // Example: a 1080x600 view in low mode gives a 648x360 buffer; the 16-pixel floor keeps
        // very small views renderable.
        scale = low ? 0.6f : 1f;
        int rw = Math.max(16, Math.round(w * scale)), rh = Math.max(16, Math.round(h * scale));
        if (rw == renderW && rh == renderH) return;
        int keep = curCol; // mantener visible la columna actual
        // Buffer, bitmap and size are replaced together under the view lock, so a render thread
        // always takes a matching set.
        synchronized (this) { renderW = rw; renderH = rh; px = new int[rw * rh]; img = Bitmap.createBitmap(rw, rh, Bitmap.Config.ARGB_8888); }
        if (echo != null) { synchronized (echo) {
            if (keep >= 0) echo.scrollToCol(keep, renderW, renderH); else echo.clampScroll(renderW, renderH); }
            requestRender(); }
    }

    /** Render en segundo plano con throttle (uno a la vez; repite si se pidio otro durante el render). */
    void requestRender() { if (echo == null || renderW == 0) return;
        // A request made during a render only sets dirty; the running render's completion handler
        // starts the next one.
        if (rendering) { dirty = true; return; }
        rendering = true; dirty = false;
        new Thread(new Runnable() { @Override public void run() {
            try {
                int[] px; Bitmap b; int w, h;
                // Snapshots under the view lock; if a resize happens mid-render, this thread keeps
                // filling the old buffer and bitmap, which still match each other.
                synchronized (ReplayEchoView.this) { px = ReplayEchoView.this.px; b = img; w = renderW; h = renderH; }
                java.util.List<Echo2D.GridLabel> gl; int col; double depth;
                synchronized (echo) { echo.render(w, h, px); gl = echo.grid(w, h);
                    // Clamped to 0..columns-1; with zero columns, min gives -1 and max lifts it
                    // back to 0.
                    col = Math.max(0, Math.min(echo.columns() - 1, echo.playheadCol(w, h))); }
                double[] depthForCol = echo.depthForCol;
                // NaN when there is no depth table or the column is past its end.
                depth = (depthForCol != null && col < depthForCol.length) ? depthForCol[col] : Double.NaN;
                b.setPixels(px, 0, w, 0, 0, w, h);
                // Results are applied on the main thread, and the listener fires only when the
                // column actually changes.
                mainHandler.post(() -> { grid = gl; curDepth = depth; if (col != curCol) { curCol = col; if (listener != null) listener.onCol(col); } invalidate(); });
            } catch (Throwable t) { android.util.Log.w("Native3D", "reproductor: " + t); }
            // Posted outside the try, so a failed render still clears rendering and does not block
            // later requests; a pending dirty request starts a fresh render.
            mainHandler.post(() -> { rendering = false; if (dirty) requestRender(); });
        }}, "replay-echo").start();
    }

    /**
     * Repeat calls with the same state do nothing. Resetting lastT keeps the first tick's dt from
     * including paused time, and playIconT starts the 0.7 s icon fade.
     */
    void play(boolean p) { if (echo == null || p == playing) return; playing = p; playIconT = System.currentTimeMillis();
        if (p) { synchronized (echo) { echo.startPlay(renderW, renderH); } lastT = System.nanoTime(); mainHandler.post(tick); }
        else mainHandler.removeCallbacks(tick); invalidate(); }
    boolean isPlaying() { return playing; }
    /**
     * Unlike play(false), leaves playIconT alone, so no pause icon flashes.
     */
    void stop() { playing = false; mainHandler.removeCallbacks(tick); invalidate(); }
    int col() { return curCol; }
    double depth() { return curDepth; }  // profundidad en m en la columna actual (NaN si no hay)
    /**
     * Before layout it only records the column; onSizeChanged later scrolls to it.
     */
    void goTo(int col) { if (echo == null || renderW == 0) { curCol = col; return; }
        synchronized (echo) { echo.scrollToCol(col, renderW, renderH); } requestRender(); } // reusa el eco: sin recargar ni borrar pins
    /** Salta a una fraccion 0-1 del historial. */
    void seekFrac(float f) { Echo2D e = echo; int cols = e != null ? e.columns() : 0;
        if (cols <= 0) return;
        int c = Math.round(Math.max(0, Math.min(1, f)) * (cols - 1)); curCol = c; invalidate();
        synchronized (echo) { echo.scrollToCol(c, renderW, renderH); } requestRender(); }

    @Override protected void onDraw(Canvas g) {
        int W = getWidth(), H = getHeight() ;
        g.drawColor(0xFF000000);
        synchronized (this) { if (img != null) g.drawBitmap(img, null, new RectF(0, 0, W, H), bitmapPaint); }
        // etiquetas de profundidad: escaladas del render a la vista, alineadas a la derecha
        paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setTypeface(android.graphics.Typeface.DEFAULT);
        paint.setTextSize(density * 6.6f); paint.setTextAlign(Paint.Align.RIGHT); 
        for (Echo2D.GridLabel l : grid) {
            // Scale factors from render coordinates to view coordinates; max(1, ...) avoids
            // dividing by zero before layout.
            float ox = W / (float) Math.max(1, renderW), oy = H / (float) Math.max(1, renderH);
            float rx = (float) l.x * ox, ty = (float) l.y * oy;             // texto en (x,y); linea en lineY
            paint.setColor(0xD9C8C8D2); g.drawText(l.text, rx, ty, paint);
            if (l.hasLine) {
                float tw = paint.measureText(l.text);
                paint.setColor(0x99AFAFAF); paint.setStrokeWidth(Math.max(1f, density * 0.5f));
                float ly = (float) l.lineY * oy;
                g.drawLine(rx - tw, ly, rx, ly, paint);
            }
        }
        // pins: col+depth -> pixel; sin profundidad, a media altura
        paint.setTextAlign(Paint.Align.LEFT);
        if (!pins.isEmpty() && echo != null) {
            if (pinBmp == null) try { java.io.InputStream p = getContext().getAssets().open("map_assets/pin.png"); pinBmp = android.graphics.BitmapFactory.decodeStream(p); p.close(); } catch (Exception ignored) {}
            // Copies the scroll and depth range under the lock so that all pins use one consistent
            // view.
            double gx, zoom, df, dt; synchronized (echo) { gx = echo.gridX(); zoom = echo.zoom; df = echo.distFrom; dt = echo.distTo; }
            float pH = 18 * density;
            for (double[] pin : pins) {
                // Example: gx 100, zoom 2 and pin column 140 give 20 render pixels, which is about
                // 33 view pixels for a 648-wide buffer in a 1080-wide view.
                float px = (float) (((pin[0] - gx) / zoom) * (W / (float) Math.max(1, renderW)));
                if (px < -pH || px > W + pH) continue;
                // Depth maps linearly from distFrom at the top to distTo at the bottom; for
                // example 0..20 m, depth 5 and H 600 give y = 150. Depths of zero or less sit at
                // mid-height.
                float py = pin[1] > 0 ? (float) (H * ((pin[1] - df) / Math.max(1e-6, dt - df))) : H / 2f;
                if (pinBmp != null) g.drawBitmap(pinBmp, null, new RectF(px - pH / 2, py - pH, px + pH / 2, py), bitmapPaint);
            }
        }
        // logo atenuado arriba a la izquierda (si showLogo)
        if (showLogo && logo != null) { bitmapPaint.setAlpha(140);
            g.drawBitmap(logo, null, new RectF(12.4f * density, 14.8f * density, 12.4f * density + 33 * density, 14.8f * density + 35.2f * density), bitmapPaint);
            bitmapPaint.setAlpha(255); }
        // profundidad actual abajo a la izquierda: numero a 50, unidad a 25
        if (!Double.isNaN(curDepth) && curDepth > 0) {
            String ds = String.format(Locale.US, "%.1f", curDepth);
            paint.setTypeface(android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.BOLD));
            paint.setColor(0xFFFFFFFF); paint.setTextSize(50 * density); float dx = 21 * density, dy = H - 66.8f * density;
            g.drawText(ds, dx, dy, paint);
            float dw = paint.measureText(ds);
            paint.setTextSize(25 * density);
            g.drawText("m", dx + dw + 9.6f * density, dy, paint);
        }

        // barra de desplazamiento abajo (margen 20dp) con knob
        float pad = 20 * density, trackH = 25 * density, trackW = W - 2 * pad, y = H - pad - trackH / 2f, tL = pad;
        // Saved for onTouchEvent to recognise touches on the bar; it stays null until the first
        // draw.
        track = new RectF(tL, y - trackH / 2f, tL + trackW, y + trackH / 2f);
        if (bar != null) g.drawBitmap(bar, null, new RectF(tL, y - trackH * 0.42f, tL + trackW, y + trackH * 0.42f), bitmapPaint);
        // Example: 201 columns with curCol 50 gives 0.25. The knob travels trackW minus its own
        // size, so it stays inside the bar.
        int cols = echo != null ? echo.columns() : 0; float frac = cols > 1 && curCol >= 0 ? Math.max(0f, Math.min(1f, curCol / (float) (cols - 1))) : 0f;
        float knobSz = 25 * density, kx = tL + frac * (trackW - knobSz);
        if (knob != null) g.drawBitmap(knob, null, new RectF(kx, y - knobSz / 2f, kx + knobSz, y + knobSz / 2f), bitmapPaint);
        // icono de play/pausa que se desvanece en 0.7 s
        long nowT = System.currentTimeMillis(); long dt = nowT - playIconT;
        if (playIconT != 0 && dt < 700) {
            // Alpha falls from 200 to 0 over 700 ms, for example 100 at 350 ms. The icon shows the
            // new state: a triangle once playing, bars once paused.
            int a = Math.round(200 * (1f - dt / 700f));
            float r = 34 * density, cx = W / 2f, cy = H / 2f;
            paint.setColor((a << 24)); g.drawCircle(cx, cy, r, paint);          // fondo negro
            paint.setColor((a << 24) | 0xFFFFFF);                         // icono blanco
            if (playing) { Path tri = new Path(); tri.moveTo(cx - 10 * density, cy - 15 * density);
                tri.lineTo(cx + 16 * density, cy); tri.lineTo(cx - 10 * density, cy + 15 * density); tri.close();
                g.drawPath(tri, paint); }                                       // play = triangulo
            else { g.drawRect(cx - 11 * density, cy - 14 * density, cx - 4 * density, cy + 14 * density, paint);
                g.drawRect(cx + 4 * density, cy - 14 * density, cx + 11 * density, cy + 14 * density, paint); } // pausa = barras
            // Redraws keep coming while the fade runs and stop once 700 ms have passed.
            postInvalidateDelayed(30); }

        // Drawn last so the magnifier covers everything else.
        if (loupe && img != null) drawLoupe(g, img, (float) W, (float) H);
    }

    /** Lupa redonda: eco aumentado + cruz centrada + profundidad del punto. */
    private void drawLoupe(Canvas g, Bitmap img, float VW, float VH) {
        float d = density, r = LOUPE_RADIUS_DIP * d;
        // Placed above the finger, and moved below it when there is no room at the top.
        float cx = loupeX, cy = loupeY - r - 24 * d;            // arriba del dedo
        if (cy < r + 4 * d) cy = loupeY + r + 24 * d;           // mantiene on-screen
        g.save(); 
        android.graphics.Path clip = new android.graphics.Path(); clip.addCircle(cx, cy, r, android.graphics.Path.Direction.CW);
        g.clipPath(clip);
        // The source square spans r view pixels around the finger and fills a 2r-wide circle,
        // which gives 2x magnification in view terms.
        float ksx = renderW / VW, ksy = renderH / VH, half = r / 2f;
        Rect src = new Rect(Math.round((loupeX - half) * ksx), Math.round((loupeY - half) * ksy),
                            Math.round((loupeX + half) * ksx), Math.round((loupeY + half) * ksy));
        g.drawColor(0xFF080B14);
        g.drawBitmap(img, src, new RectF(cx - r, cy - r, cx + r, cy + r), bitmapPaint);
        g.restore();
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2 * d); paint.setColor(0xFFFFFFFF);
        g.drawCircle(cx, cy, r, paint);
        paint.setStrokeWidth(1.2f * d); paint.setColor(0xFFFFD24A);
        g.drawLine(cx - 14 * d, cy, cx - 4 * d, cy, paint); g.drawLine(cx + 4 * d, cy, cx + 14 * d, cy, paint);
        g.drawLine(cx, cy - 14 * d, cx, cy - 4 * d, paint); g.drawLine(cx, cy + 4 * d, cx, cy + 14 * d, paint);
        paint.setStyle(Paint.Style.FILL);
        // The depth shown here is a linear mix across distFrom..distTo at the finger's height and
        // does not use depthForCol.
        double dep; synchronized (echo) { dep = echo.distFrom + (echo.distTo - echo.distFrom) * (loupeY / VH); }
        String ds = String.format(Locale.US, "%.1f m", dep);
        paint.setTypeface(android.graphics.Typeface.DEFAULT_BOLD); paint.setTextSize(15 * d);
        paint.setTextAlign(Paint.Align.CENTER); paint.setColor(0xFFFFFFFF); paint.setShadowLayer(3 * d, 0, 0, 0xFF000000);
        g.drawText(ds, cx, cy + r - 12 * d, paint); paint.clearShadowLayer(); paint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Example: gridX 100, a touch at half the width, renderW 648 and zoom 2 give column 748,
     * clamped to the existing columns.
     */
    private int colAt(float tx) { // columna del eco bajo x
        synchronized (echo) { return (int) Math.max(0, Math.min(echo.columns() - 1, Math.floor(echo.gridX() + (tx / getWidth()) * renderW * echo.zoom))); }
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (echo == null) return true;
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = x; downX = x; downY = y; downT = System.currentTimeMillis(); dragged = false; scrubbing = false; loupe = false; cancelLp();
                // Touches from 14 dp above the bar downward start scrubbing, and the parent is
                // told not to intercept them.
                if (track != null && y > track.top - 14 * density) { scrubbing = true; getParent().requestDisallowInterceptTouchEvent(true); scrub(x); return true; }
                // Skipped if a drag has started; otherwise it opens the magnifier at the
                // touch-down point and stops playback.
                longPress = new Runnable() { @Override public void run() { longPress = null; if (dragged) return;
                    loupe = true; loupeX = downX; loupeY = downY; stop(); invalidate(); } };
                mainHandler.postDelayed(longPress, 800);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (scrubbing) { scrub(x); return true; }
                if (loupe) { loupeX = x; loupeY = y; invalidate(); return true; }
                // Drag starts once the combined x plus y movement passes 15 dp, which also cancels
                // the long press.
                if (!dragged && (Math.abs(x - downX) + Math.abs(y - downY)) > 15 * density) { dragged = true; cancelLp(); }
                if (dragged) { float dx = x - lastX; lastX = x;
                    // Finger movement is converted to render pixels and then scaled by zoom;
                    // moving the finger right lowers scrollX.
                    synchronized (echo) { echo.scrollX -= dx * (renderW / (float) getWidth()) * echo.zoom; echo.clampScroll(renderW, renderH); }
                    requestRender(); } return true;
            case MotionEvent.ACTION_UP:
                cancelLp();
                if (scrubbing) { scrubbing = false; return true; }
                if (loupe) { loupe = false; invalidate();
                    // Prefers the column's recorded depth and falls back to the height-based mix
                    // when that depth is missing or not positive.
                    int c = colAt(x); double dep = (echo.depthForCol != null && c < echo.depthForCol.length) ? echo.depthForCol[c] : Double.NaN;
                    if (Double.isNaN(dep) || dep <= 0) synchronized (echo) { dep = echo.distFrom + (echo.distTo - echo.distFrom) * (y / getHeight()); }
                    if (listener != null) listener.onPoint(c, dep); return true; }
                if (dragged) return true; // fin del scroll, no es tap
                long nowT = System.currentTimeMillis();
                // A second tap within 500 ms and 40 dp opens settings; resetting lastTapT stops a
                // third tap from counting as another double tap.
                if (nowT - lastTapT < 500 && Math.abs(x - lastTapX) < 40 * density && Math.abs(y - lastTapY) < 40 * density) {
                    if (singleTapTask != null) { mainHandler.removeCallbacks(singleTapTask); singleTapTask = null; }
                    lastTapT = 0; if (listener != null) listener.onSettings(); return true;
                }
                lastTapT = nowT; lastTapX = x; lastTapY = y;
                singleTapTask = new Runnable() { @Override public void run() { singleTapTask = null; play(!playing); } };
                mainHandler.postDelayed(singleTapTask, 320);                    // play/pause tras 320 ms si no hay doble toque
                return true;
            case MotionEvent.ACTION_CANCEL:
                cancelLp(); scrubbing = false; loupe = false; invalidate();
                return true;
        }
        return true;
    }

    private void cancelLp() { if (longPress != null) { mainHandler.removeCallbacks(longPress); longPress = null; } }

    /** Posiciona el cursor segun x sobre la barra. */
    private void scrub(float x) {
        // Insets the bar by half a knob (12.5 dp) on each side, so a finger at the inset edge maps
        // to 0 or 1; max(1, ...) guards a zero width.
        if (track == null) return; float tL = track.left + 12.5f * density, tW = track.width() - 25 * density;
        seekFrac((x - tL) / Math.max(1, tW + 0));
    }
}
