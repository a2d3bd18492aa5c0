/*
 * Draws a settings panel as one custom view and handles its touches. build fills two row lists,
 * one for 3D mode and one for 2D mode, and the field rows points at whichever list is shown.
 * onMeasure stacks the active rows and stores each row's y and h. onDraw paints the rows and
 * records their hit rectangles, which onTouchEvent reads to flip toggles, pick segment options or
 * drag sliders. Toggle and slider changes go through setValue, which updates matching keys in both
 * lists, and every change is reported to the UiOverlay through setting.
 */
package es.sylalin.visor3d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

class SettingsPanel extends View {
  private final UiOverlay ui;
  private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

  // Dos conjuntos de filas: los controles 3D y los 2D.
  private final ArrayList<Row> rows3d = new ArrayList<Row>();
  private final ArrayList<Row> rows2d = new ArrayList<Row>();
  /**
   * The active list, used by measuring, drawing and touch handling; the helpers title, slider and
   * toggle append to it.
   */
  private ArrayList<Row> rows = rows3d;
  /**
   * Starts in 2D, so build ends with rows pointing at rows2d.
   */
  private boolean in2d = true;

  /**
   * One panel line. onMeasure sets y and h, and onDraw fills track, seg0, seg1 and sw, so touches
   * are tested against the last drawn layout. A segment row keeps its chosen option, 0 or 1, in
   * value.
   */
  static final class Row {
    int kind;                 // 0 título · 1 slider · 2 conmutador · 3 segmento
    String key, label, fmt;
    String opt0, opt1;        // opciones de un conmutador tipo segmento
    float value, min, max, step;
    float y, h;
    boolean on;
    RectF track = new RectF();
    RectF seg0 = new RectF();
    RectF seg1 = new RectF();
    RectF sw = new RectF();
  }

  /**
   * Size unit multiplied into every dimension; setUnit replaces it and measures again.
   */
  private float u = 2.55f;
  /**
   * The slider row being dragged from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; null when no
   * drag is in progress.
   */
  private Row drag;

  SettingsPanel(Context c, UiOverlay ui) { super(c); this.ui = ui; build(); }

  // Construye las filas de cada modo.
  void build() {
    // Both lists are cleared first so a second build does not duplicate rows, and rows is aimed at
    // each list in turn because the helpers append to whichever list it names.
    rows3d.clear();
    rows2d.clear();
    rows = rows3d;
    toggle("water", Native3DText.water, false);
    slider("bright", Native3DText.bright, 0.50f, 2.50f, 0.05f, 1.0f, "%.0f%%");
    toggle("track", Native3DText.track, false);
    rows = rows2d;
    if (get3d("view") != null) rows.add(get3d("view"));
    title(map2dLabel());
    slider("mapBright", satBrightLabel(), 0.40f, 2.0f, 0.05f, 1.0f, "%.0f%%");
    slider("bright", Native3DText.mapBright, 0.50f, 2.50f, 0.05f, 2.0f, "%.0f%%");
    toggle("track", Native3DText.track, false);
    title(Native3DText.isoTitle);
    toggle("lines", Native3DText.lines, true);
    slider("step", Native3DText.step, 0.5f, 5.0f, 0.5f, 0.5f, "%.1f m");
    // Restore the list for the current mode so a rebuild keeps showing the same set.
    rows = in2d ? rows2d : rows3d;
  }

  /**
   * Searches only the 3D list, whatever mode is active.
   */
  private Row get3d(String key) { for (Row r : rows3d) if (key.equals(r.key)) return r; return null; }

  // Cambia el juego de filas que se muestra según el modo activo.
  void setMode2d(boolean on2d) {
    // Choosing the mode already shown does nothing. drag is cleared because the dragged row may
    // belong to the list being hidden, and requestLayout is needed because the two lists differ in
    // rows and heights.
    if (on2d == in2d) return;
    in2d = on2d;
    rows = on2d ? rows2d : rows3d;
    drag = null;
    requestLayout();
    invalidate();
  }
  boolean mode2d() { return in2d; }

  private static String roundLabel() {
    return new String[]{"Redondeo","Rounding","Rundung","Arrotondamento","Arrondi","Afronding","Rotunjire","Заобляне","Zaokrąglenie"}[langIdx()];
  }
  private static String satBrightLabel() {
    return new String[]{"Brillo del satélite","Satellite brightness","Satellitenhelligkeit","Luminosità satellite","Luminosité satellite","Satelliethelderheid","Luminozitate satelit","Яркост на сателита","Jasność satelity"}[langIdx()];
  }
  private static String viewTitle() {
    return new String[]{"Vista","View","Ansicht","Vista","Vue","Weergave","Vizualizare","Изглед","Widok"}[langIdx()];
  }
  private static String map2dLabel() {
    return new String[]{"Mapa 2D","2D map","2D-Karte","Mappa 2D","Carte 2D","2D-kaart","Hartă 2D","2D карта","Mapa 2D"}[langIdx()];
  }
  /**
   * Position of Replay2D.lang in the code list picks the entry from each nine-entry table; a code
   * not in the list falls back to index 0.
   */
  private static int langIdx() {
    int k = Arrays.asList("es","en","de","it","fr","nl","ro","bg","pl").indexOf(Replay2D.lang);
    return k < 0 ? 0 : k;
  }

  /**
   * Title labels are stored in upper case; title, slider and toggle all append to the active list
   * and return the new row.
   */
  Row title(String s) { Row r = new Row(); r.kind = 0; r.label = s.toUpperCase(); rows.add(r); return r; }
  Row slider(String key, String label, float min, float max, float step, float v, String fmt) {
    Row r = new Row(); r.kind = 1; r.key = key; r.label = label;
    r.min = min; r.max = max; r.step = step; r.value = v; r.fmt = fmt; rows.add(r); return r;
  }
  Row toggle(String key, String label, boolean on) {
    Row r = new Row(); r.kind = 2; r.key = key; r.label = label; r.on = on; rows.add(r); return r;
  }
  /**
   * Looks only in the active list, so a key found only in the other mode's list returns null.
   */
  Row get(String key) { for (Row r : rows) if (key.equals(r.key)) return r; return null; }
  /**
   * A toggle row reads any nonzero v as on; every other kind stores v unchanged. The key view also
   * switches the shown list: 0 selects 2D, any other value 3D.
   */
  void setValue(String key, float v) {
    // El valor se guarda en ambos conjuntos (3D y 2D).
    for (ArrayList<Row> setRows : new ArrayList[]{rows3d, rows2d})
      for (Row r : setRows) {
      if (!key.equals(r.key)) continue;
      if (r.kind == 2) r.on = v != 0; else r.value = v;
    }
    // Si este ajuste cambia el modo 2D/3D, las filas visibles también lo siguen.
    if (key.equals("view")) setMode2d(v == 0);
    invalidate();
  }
  /**
   * Renames matching rows in the 3D list only; a 2D row with the same key keeps its label.
   */
  void setLabel(String key, String label) {
    for (Row r : rows3d) if (key.equals(r.key)) { r.label = label; requestLayout(); invalidate(); }
  }
  void setUnit(float unit) { u = unit; requestLayout(); invalidate(); }

  @Override protected void onMeasure(int wSpec, int hSpec) {
    // Rows stack down from a 14u top margin. A title is 18u tall, plus 12u of spacing above it
    // unless it is the first row; a segment row is 52u and any other row 28u. Example: a title,
    // then a slider, gives 14u + 18u + 28u + 6u bottom margin = 66u.
    float y = 14 * u;
    for (Row r : rows) {
      r.h = r.kind == 0 ? 8 * u + 10 * u + (y > 14 * u ? 12 : 0) * u
               : r.kind == 3 ? 52 * u : 28 * u;
      r.y = y; y += r.h;
    }
    setMeasuredDimension(MeasureSpec.getSize(wSpec), Math.round(y + 6 * u));
  }

  @Override protected void onDraw(Canvas c) {
    float w = getWidth(), h = getHeight(), pad = 16 * u;
    RectF bg = new RectF(0, 0, w, h);
    p.setStyle(Paint.Style.FILL); p.setColor(0xEB0A0E1A); c.drawRoundRect(bg, 14 * u, 14 * u, p);
    p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1 * u); p.setColor(0x1AFFFFFF);
    c.drawRoundRect(bg, 14 * u, 14 * u, p);
    for (Row r : rows) {
      float ry = r.y, my = ry + r.h / 2;
      if (r.kind == 3) {
        // El segmento tiene su encabezado arriba, dentro de la fila.
        p.setStyle(Paint.Style.FILL);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        p.setTextSize(10 * u); p.setLetterSpacing(0.12f);
        p.setColor(0x73FFFFFF);
        c.drawText(r.label.toUpperCase(), pad, ry + 10 * u, p);
        p.setLetterSpacing(0);
        // Juego de dos botones.
        float sy = ry + 17 * u, sh = 28 * u, mid = w / 2;
        RectF track = new RectF(pad, sy, w - pad, sy + sh);
        p.setColor(0x24FFFFFF); c.drawRoundRect(track, sh / 2, sh / 2, p);
        // The halves are kept on the row so onTouchEvent can pick an option by comparing x with
        // seg0.right.
        r.seg0.set(track.left, sy, mid, sy + sh);
        r.seg1.set(mid, sy, track.right, sy + sh);
        RectF active = r.value == 0 ? r.seg0 : r.seg1;
        RectF on = new RectF(active);
        on.inset(2 * u, 2 * u);
        p.setColor(UiOverlay.ACCENT);
        c.drawRoundRect(on, (sh - 4 * u) / 2, (sh - 4 * u) / 2, p);
        p.setTextSize(11.5f * u); p.setTextAlign(Paint.Align.CENTER);
        p.setColor(r.value == 0 ? 0xFF04121D : 0xCCFFFFFF);
        c.drawText(r.opt0, r.seg0.centerX(), r.seg0.centerY() + 4 * u, p);
        p.setColor(r.value == 1 ? 0xFF04121D : 0xCCFFFFFF);
        c.drawText(r.opt1, r.seg1.centerX(), r.seg1.centerY() + 4 * u, p);
        p.setTextAlign(Paint.Align.LEFT);
        p.setTypeface(Typeface.DEFAULT);
        continue;
      }
      if (r.kind == 0) {
        p.setStyle(Paint.Style.FILL);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        p.setTextSize(10 * u); p.setLetterSpacing(0.12f); p.setColor(0x73FFFFFF);
        // The baseline sits 8u above the row bottom, so the extra 12u given to later titles lands
        // above their text.
        c.drawText(r.label, pad, ry + r.h - 8 * u, p); p.setLetterSpacing(0);
        continue;
      }
      p.setStyle(Paint.Style.FILL); p.setTypeface(Typeface.DEFAULT);
      p.setTextSize(12 * u); p.setColor(0xCCFFFFFF);
      // Ancho reservado para la etiqueta: menor en los deslizadores, que dejan sitio
      // a la barra y al valor.
      float labelW = (r.kind == 1 ? 0.42f : 0.75f) * (w - pad * 2);
      drawWrapped(c, r.label, pad, my, labelW);
      if (r.kind == 1) {
        float tx = pad + labelW + 8 * u, tx2 = w - pad - 38 * u - 8 * u;
        // The track runs from just past the label to 46u before the right edge, which leaves room
        // for the value text; it is kept for hit-testing and slide.
        r.track.set(tx, my - 3 * u, tx2, my + 3 * u);
        // Fraction of the range, clamped to 0..1. Example: min 0.50, max 2.50 and value 1.0 give t
        // = 0.25, so the knob sits a quarter of the way along.
        float t = Math.max(0, Math.min(1, (r.value - r.min) / (r.max - r.min)));
        float kx = tx + (tx2 - tx) * t;
        p.setColor(0x47FFFFFF); c.drawRoundRect(r.track, 3 * u, 3 * u, p);
        p.setColor(UiOverlay.ACCENT);
        c.drawRoundRect(new RectF(tx, r.track.top, kx, r.track.bottom), 3 * u, 3 * u, p);
        c.drawCircle(kx, my, 7 * u, p);
        p.setTextSize(11 * u); p.setColor(0x8CFFFFFF); p.setTextAlign(Paint.Align.RIGHT);
        // Formats containing %% show the value times 100, so 1.0 prints as 100%; Locale.US keeps a
        // dot as the decimal separator, as in 0.5 m.
        c.drawText(String.format(Locale.US, r.fmt, r.fmt.contains("%%") ? r.value * 100 : r.value),
            w - pad, my + 4 * u, p);
        p.setTextAlign(Paint.Align.LEFT);
      } else { // switch a la derecha de la fila
        float sw = 34 * u, sx = w - pad - sw;
        r.sw.set(sx, my - 19 * u / 2, sx + sw, my + 19 * u / 2);
        p.setColor(r.on ? UiOverlay.ACCENT : 0x24FFFFFF);
        c.drawRoundRect(r.sw, 19 * u / 2, 19 * u / 2, p);
        p.setColor(0xFFFFFFFF);
        float knobX = r.on ? r.sw.right - 9.5f * u : r.sw.left + 9.5f * u;
        c.drawCircle(knobX, my, 7.5f * u, p);
      }
    }
  }

  /**
   * Draws a label on at most two lines within maxW. A label that fits is drawn on one line at
   * y+4u. A label with no usable space is shrunk onto one line; otherwise it is split at a space
   * into lines at y-3u and y+11u, sized so the wider part fits. The paint size is restored
   * afterwards.
   */
  private void drawWrapped(Canvas c, String s, float x, float y, float maxW) {
    float base = p.getTextSize();
    if (p.measureText(s) <= maxW) { c.drawText(s, x, y + 4 * u, p); return; }
    // Starts at the last space and steps back through earlier ones until the text before the space
    // fits; when none fits, lastIndexOf yields -1.
    int sp = s.lastIndexOf(' ');
    while (sp > 0 && p.measureText(s.substring(0, sp)) > maxW) sp = s.lastIndexOf(' ', sp - 1);
    if (sp <= 0) { fit(s, maxW, base); c.drawText(s, x, y + 4 * u, p); p.setTextSize(base); return; }
    String a = s.substring(0, sp), b = s.substring(sp + 1);
    fit(p.measureText(a) > p.measureText(b) ? a : b, maxW, base);
    c.drawText(a, x, y - 3 * u, p); c.drawText(b, x, y + 11 * u, p);
    p.setTextSize(base);
  }
  /**
   * Shrinks the text size in proportion to the overflow, never below 7.5u, and leaves it unchanged
   * when s fits. Example: base 12u, width 150 and maxW 120 give 9.6u.
   */
  private void fit(String s, float maxW, float base) {
    float w = p.measureText(s);
    if (w > maxW) p.setTextSize(Math.max(7.5f * u, base * maxW / w));
  }

  /**
   * Returns true for every event so the panel keeps the whole gesture. Only rows whose vertical
   * band contains y react.
   */
  @Override public boolean onTouchEvent(MotionEvent e) {
    float x = e.getX(), y = e.getY();
    switch (e.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        drag = null;
        for (Row r : rows) {
          if (y < r.y || y >= r.y + r.h) continue;
          // A slider takes touches up to 10u beyond either end of its track; the press both starts
          // the drag and moves the value to the touch point.
          if (r.kind == 1 && x >= r.track.left - 10 * u && x <= r.track.right + 10 * u) {
            drag = r; slide(r, x);
          } else if (r.kind == 2) {
            // Any touch in a toggle row flips it; setValue copies the state into both lists before
            // the overlay is told.
            r.on = !r.on; setValue(r.key, r.on ? 1 : 0); ui.setting(r.key, r.on ? 1 : 0);
          } else if (r.kind == 3) {
            // A touch left of the split picks option 0, anywhere else option 1; tapping the option
            // already chosen does nothing.
            int option = x < r.seg0.right ? 0 : 1;
            if (option == (int) r.value) continue;
            r.value = option;
            // Opción 0 = 2D, opción 1 = 3D.
            setMode2d(option == 0);
            invalidate();
            ui.setting(r.key, r.value);
          }
        }
        return true;
      case MotionEvent.ACTION_MOVE:
        // drag stays null unless the press landed on a slider track, so moves then change nothing.
        if (drag != null) slide(drag, x); return true;
      case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL: drag = null; return true;
    }
    return true;
  }

  private void slide(Row r, float x) {
    // Fraction of the touch along the track, clamped to 0..1; the width is floored at 1 so an
    // undrawn, zero-width track does not divide by zero.
    float t = Math.max(0, Math.min(1, (x - r.track.left) / Math.max(1, r.track.width())));
    float v = r.min + t * (r.max - r.min);
    // Snaps to a multiple of step. Example: range 0.5..5.0, step 0.5, t = 0.37 gives 2.165, which
    // rounds to 4 steps, so 2.0.
    v = Math.round(v / r.step) * r.step;
    // Only a real change updates the rows and tells the overlay, so movement within one step is
    // silent.
    if (v != r.value) { setValue(r.key, v); ui.setting(r.key, v); }
  }
}
