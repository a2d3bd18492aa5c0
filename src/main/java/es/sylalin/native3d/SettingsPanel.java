/*
 * Holds an ordered list of title, slider and toggle rows, stacks them vertically in multiples of a
 * pixels-per-unit factor, paints them on a rounded card and turns touches into value changes.
 * onMeasure sets each row's top and height, onDraw sets the slider track and toggle swatch
 * rectangles, and onTouchEvent hit-tests against both, so a row reacts only once it has been
 * measured and drawn. User changes go out through ui.setting with the row key, while setValue only
 * changes what is shown.
 */
package es.sylalin.native3d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Native view-settings panel: section titles, sliders and toggles drawn by
 * hand on a Canvas as a rounded translucent card.
 * Every change notifies via UiOverlay.setting(key, value).
 */
class SettingsPanel extends View {

    /**
     * top and height come from onMeasure, track and swatch from onDraw; only the fields matching
     * kind are used.
     */
    static final class Row {
        int kind;            // 0=title, 1=slider, 2=toggle
        String key, label, fmt;
        float min, max, step, value, top, height;
        boolean on;
        RectF track = new RectF(), swatch = new RectF();
    }

    private final ArrayList<Row> rows = new ArrayList<>();
    /**
     * Shared by every drawing step, which is why text alignment and letter spacing are put back
     * after use.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final UiOverlay ui;
    /**
     * Every size is a multiple of this; setUnit rescales the whole panel.
     */
    private float u = 2.55f;   // pixels per layout unit
    /**
     * Slider grabbed on ACTION_DOWN and moved by ACTION_MOVE until the gesture ends.
     */
    private Row drag;

    SettingsPanel(Context c, UiOverlay ui) {
        super(c);
        this.ui = ui;
        build();
    }

    /**
     * Clears and recreates every row with its default, so values set earlier are lost.
     */
    void build() {
        rows.clear();
        title(Native3DText.view);
        slider("exag", Native3DText.exag, 0.5f, 6f, 0.1f, 2.3f, "×%.1f");
        toggle("water", Native3DText.water, false);
        slider("bright", Native3DText.bright, 0.5f, 2.5f, 0.05f, 2.25f, "%.0f%%");
        toggle("sat", Native3DText.sat, true);
        slider("mapBright", Native3DText.mapBright, 0.4f, 2f, 0.05f, 1f, "%.0f%%");
        toggle("track", Native3DText.track, false);
        title(Native3DText.isoTitle);
        toggle("lines", Native3DText.lines, false);
        slider("step", Native3DText.step, 0.5f, 5f, 0.5f, 0.5f, "%.1f m");
        title(Native3DText.mega);
        toggle("flora", Native3DText.flora, true);
    }

    Row title(String label) {
        Row r = new Row(); r.kind = 0; r.label = label.toUpperCase();
        rows.add(r); return r;
    }

    Row slider(String key, String label, float min, float max, float step, float value, String fmt) {
        Row r = new Row(); r.kind = 1; r.key = key; r.label = label;
        r.min = min; r.max = max; r.step = step; r.value = value; r.fmt = fmt;
        rows.add(r); return r;
    }

    Row toggle(String key, String label, boolean on) {
        Row r = new Row(); r.kind = 2; r.key = key; r.label = label; r.on = on;
        rows.add(r); return r;
    }

    /**
     * Title rows have no key and never match; a null key throws NullPointerException because
     * equals is called on it.
     */
    Row get(String key) {
        for (Row r : rows) {
            if (key.equals(r.key)) return r;
        }
        return null;
    }

    void setValue(String key, float value) {
        Row r = get(key);
        if (r == null) return;
        // Any non-zero value turns a toggle on; nothing is sent to ui here.
        if (r.kind == 2) r.on = value != 0f; else r.value = value;
        invalidate();
    }

    void setLabel(String key, String label) {
        Row r = get(key);
        if (r == null) return;
        r.label = label;
        requestLayout();
        invalidate();
    }

    void setUnit(float unitPx) {
        u = unitPx;
        requestLayout();
        invalidate();
    }

    /**
     * The first title is 18 units tall, later titles 30 with a 12-unit gap, other rows 28, between
     * 14 units of top and 6 of bottom padding: the rows from build total 350 units, 893 pixels at
     * the default 2.55.
     */
    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        float padTop = u * 14f;
        float y = padTop;
        for (Row r : rows) {
            if (r.kind == 0) {
                float gap = y > padTop ? u * 12f : 0f;   // section margins
                r.height = gap + u * 8f + u * 10f;
            } else {
                r.height = u * 28f;
            }
            r.top = y;
            y += r.height;
        }
        float padBottom = u * 6f;
        setMeasuredDimension(View.MeasureSpec.getSize(wSpec), Math.round(y + padBottom));
    }

    @Override
    protected void onDraw(Canvas cv) {
        float w = getWidth(), h = getHeight();
        float padX = u * 16f;
        RectF card = new RectF(0, 0, w, h);
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xeb0a0e1a);   // dark glass card
        cv.drawRoundRect(card, u * 14f, u * 14f, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(u * 1f);
        p.setColor(0x1affffff);
        cv.drawRoundRect(card, u * 14f, u * 14f, p);

        for (Row r : rows) {
            float cy = r.top + r.height / 2f;
            if (r.kind == 0) {
                p.setStyle(Paint.Style.FILL);
                p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                p.setTextSize(u * 10f);
                p.setLetterSpacing(0.12f);
                p.setColor(0x73ffffff);
                cv.drawText(r.label, padX, r.top + r.height - u * 8f, p);
                p.setLetterSpacing(0f);
                continue;
            }
            p.setStyle(Paint.Style.FILL);
            p.setTypeface(Typeface.DEFAULT);
            p.setTextSize(u * 12f);
            p.setColor(0xccffffff);
            // Slider labels get 42% of the inner width to leave room for track and value text;
            // toggle labels get 75%.
            float labelW = (w - padX * 2) * (r.kind == 1 ? 0.42f : 0.75f);
            drawWrapped(cv, r.label, padX, cy, labelW);
            if (r.kind == 1) {
                float trackLeft = padX + labelW + u * 8f;
                // Leaves 38 units for the right-aligned value text plus an 8-unit gap.
                float trackRight = w - padX - u * 38f - u * 8f;
                r.track.set(trackLeft, cy - u * 3f, trackRight, cy + u * 3f);
                // Clamped so an out-of-range value draws the knob at a track end.
                float frac = Math.max(0f, Math.min(1f, (r.value - r.min) / (r.max - r.min)));
                float knob = trackLeft + (trackRight - trackLeft) * frac;
                p.setColor(0x47ffffff);
                cv.drawRoundRect(r.track, u * 3f, u * 3f, p);
                p.setColor(0xff26b6fe);
                cv.drawRoundRect(new RectF(trackLeft, r.track.top, knob, r.track.bottom),
                        u * 3f, u * 3f, p);
                cv.drawCircle(knob, cy, u * 7f, p);
                p.setTextSize(u * 11f);
                p.setColor(0x8cffffff);
                p.setTextAlign(Paint.Align.RIGHT);
                // Formats with "%%" are percentages, so the factor is scaled by 100: bright at
                // 2.25 shows 225%, exag at 2.3 shows ×2.3.
                float shown = r.fmt.contains("%%") ? r.value * 100f : r.value;
                String good = String.format(Locale.US, r.fmt, shown);
                cv.drawText(good, w - padX, cy + u * 4f, p);
                p.setTextAlign(Paint.Align.LEFT);
            } else {
                float swW = u * 34f, swH = u * 19f;
                float swLeft = w - padX - swW;
                r.swatch.set(swLeft, cy - swH / 2f, swLeft + swW, cy + swH / 2f);
                p.setColor(r.on ? 0xff26b6fe : 0x24ffffff);
                cv.drawRoundRect(r.swatch, swH / 2f, swH / 2f, p);
                p.setColor(0xffffffff);
                float knobX = r.on ? r.swatch.right - u * 9.5f : r.swatch.left + u * 9.5f;
                cv.drawCircle(knobX, cy, u * 7.5f, p);
            }
        }
    }

    private void drawWrapped(Canvas cv, String text, float x, float cy, float maxWidth) {
        if (p.measureText(text) <= maxWidth) {
            cv.drawText(text, x, cy + u * 4f, p);
            return;
        }
        // Break at the last space whose first line fits; otherwise draw on one line.
        int cut = text.lastIndexOf(' ');
        // Steps back through spaces until the text before one fits; only the first line is
        // measured.
        while (cut > 0 && p.measureText(text.substring(0, cut)) > maxWidth) {
            cut = text.lastIndexOf(' ', cut - 1);
        }
        // With no space past index 0, the label stays on one overflowing line.
        if (cut <= 0) {
            cv.drawText(text, x, cy + u * 4f, p);
            return;
        }
        cv.drawText(text.substring(0, cut), x, cy - u * 3f, p);
        cv.drawText(text.substring(cut + 1), x, cy + u * 11f, p);
    }

    /**
     * Always returns true so the rest of each gesture keeps arriving after ACTION_DOWN.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float tx = e.getX(), ty = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                drag = null;
                for (Row r : rows) {
                    if (ty < r.top || ty >= r.top + r.height) continue;
                    // Sliders take a press within 10 units either side of the track; toggles flip
                    // on a press anywhere in their row. Row bands don't overlap, so at most one
                    // row responds.
                    if (r.kind == 1 && tx >= r.track.left - u * 10f && tx <= r.track.right + u * 10f) {
                        drag = r;
                        slide(r, tx);
                    } else if (r.kind == 2) {
                        r.on = !r.on;
                        invalidate();
                        ui.setting(r.key, r.on ? 1f : 0f);
                    }
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (drag != null) slide(drag, tx);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                drag = null;
                return true;
        }
        return true;
    }

    private void slide(Row r, float tx) {
        // Width is floored at 1 to avoid dividing by zero before the track has been drawn.
        float frac = Math.max(0f, Math.min(1f, (tx - r.track.left) / Math.max(1f, r.track.width())));
        float value = r.min + frac * (r.max - r.min);
        // Rounds to multiples of step counted from zero: on the "step" slider (0.5 to 5, step
        // 0.5), a touch 30% along gives 1.85, which is 3.7 steps and rounds to 2.0.
        float stepped = Math.round(value / r.step) * r.step;
        // Only a change of step is reported, so moves within one step send nothing.
        if (stepped != r.value) {
            r.value = stepped;
            invalidate();
            ui.setting(r.key, stepped);
        }
    }
}
