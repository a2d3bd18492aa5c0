/*
 * Draws a circular button: a translucent fill, a thin accent-coloured border, and either a centred
 * text label or an X. An optional progress arc can be drawn on top. Touch events set a pressed
 * flag that darkens the fill and dims the symbol, while the base View still handles the click.
 * setProgress redraws the button, but writing progress or accent directly does not.
 */
package es.sylalin.visor3d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

/** Botón circular: círculo con borde de acento, una letra o una X y, si progress ≥ 0,
 *  un anillo de progreso. */
final class RoundBtn extends View {
    private final String text;
    private final boolean cross;
    private final float density;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean pressed;
    /**
     * Any negative value hides the ring. onDraw clamps the sweep to 0.02..1, so a progress of 0
     * still shows a short arc.
     */
    float progress = -1f;            // 0..1, anillo de progreso; -1 = sin anillo
    int accent = Replay2D.ACCENT;    // color de acento (borde, símbolo y progreso)

    RoundBtn(Context ctx, String text, boolean cross) {
        super(ctx);
        this.text = text;
        this.cross = cross;
        this.density = getResources().getDisplayMetrics().density;
        setClickable(true);
    }

    void setProgress(float v) { progress = v; invalidate(); }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // Calling super keeps normal click handling, since the view is clickable. It returns after
        // the pressed state is updated.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) { pressed = true; invalidate(); }
        else if (e.getActionMasked() == MotionEvent.ACTION_UP
                || e.getActionMasked() == MotionEvent.ACTION_CANCEL) { pressed = false; invalidate(); }
        return super.onTouchEvent(e);
    }

    @Override protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight(), cx = w / 2f, cy = h / 2f;
        // Insets the radius by half a dp so the 1 dp border, which is centred on the circle's
        // edge, stays inside the view.
        float r = Math.min(w, h) / 2f - 0.5f * density;
        // Relleno (más opaco al pulsar) + borde con el color de acento.
        p.setStyle(Paint.Style.FILL);
        p.setColor(pressed ? 0xE60C101C : 0xCC0C101C);
        c.drawCircle(cx, cy, r, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1f * density);
        p.setColor(accent);
        c.drawCircle(cx, cy, r, p);
        // Símbolo en el color de acento (atenuado al pulsar).
        int symbolColor = pressed ? (accent & 0x00FFFFFF) | 0x8C000000 : accent;
        if (progress >= 0f) {
            p.setStrokeWidth(2.5f * density);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setColor(accent);
            float rr = r - 2.5f * density;
            // Starts at the top (-90°) and sweeps clockwise. For example, progress 0.5 gives a
            // 180° sweep.
            c.drawArc(new RectF(cx - rr, cy - rr, cx + rr, cy + rr), -90f,
                    360f * Math.max(0.02f, Math.min(1f, progress)), false, p);
        }
        if (cross) {
            // Each arm reaches 18% of the smaller side from the centre, so the X spans 36% of it.
            float k = Math.min(w, h) * 0.18f;
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(2.4f * density);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setColor(symbolColor);
            c.drawLine(cx - k, cy - k, cx + k, cy + k, p);
            c.drawLine(cx + k, cy - k, cx - k, cy + k, p);
        } else {
            p.setStyle(Paint.Style.FILL);
            p.setTypeface(Typeface.DEFAULT_BOLD);
            p.setTextAlign(Paint.Align.CENTER);
            p.setColor(symbolColor);
            p.setTextSize(Math.min(w, h) * 0.36f);
            // Shifts the baseline down by 0.36 of the text size so the glyph sits roughly centred
            // vertically.
            c.drawText(text, cx, cy + p.getTextSize() * 0.36f, p);
        }
    }
}
