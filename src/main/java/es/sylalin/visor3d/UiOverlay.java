/*
 * Draws a 2D heads-up layer over a view and turns taps on it into Listener calls. In the default
 * layout it shows three round buttons at the top right, a vertical colour ramp with five labels on
 * the right, and a row of palette swatches near the bottom. With noEcho set, a bottom-left dock
 * with two buttons and a horizontally scrollable palette pill replaces that layout. setPalettes
 * and setStats rebuild the gradient and label data and invalidate the inner Bar; each Bar draw
 * pass rebuilds the hit rectangles its touch handlers test, so a touch acts on the layout of the
 * last draw. Sizes scale from the unit u recomputed in onSizeChanged, except in the dock, which
 * measures in display density.
 */
package es.sylalin.visor3d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Interfaz 2D superpuesta: botones, rampa de color con 5 marcas, pastillas de
 * paletas, estadísticas y panel de ajustes.
 */
public class UiOverlay extends FrameLayout {

  // Valores que se actualizan desde fuera.
  volatile float uBoost = 1f;
  volatile String badgeTitle = "ULTRA MEGA HD";   // título de la pastilla
  volatile boolean badgeSub = true;               // mostrar el subtítulo
  /**
   * Chooses between the top-button layout and the bottom dock; it is read in onSizeChanged,
   * layoutEcho, drawing and touch handling. Being volatile, a write from another thread is visible
   * to the UI thread.
   */
  volatile boolean noEcho = false;

  // Color de acento, recoloreado por Brand.
  static final int ACCENT = es.sylalin.visor3d.Brand.recolor(0xFF26B6FE);

  /**
   * onGear and onEcho receive the state after it has been toggled locally; onPalette receives an
   * index into the arrays passed to setPalettes.
   */
  public interface Listener {
    void onCenter();           // reencuadrar
    void onClose();             // salir
    void onGear(boolean open);
    void onEcho(boolean on);
    void onPalette(int index);
    void onSetting(String key, float value);
  }

  private final Listener listener;
  final Bar bar;
  final SettingsPanel panel;
  final EchoPanel echoPanel;

  /**
   * Mirrors the settings panel's visibility; each place that flips it also sets the panel to
   * VISIBLE or GONE to match.
   */
  boolean gearOpen = false;
  boolean echoOn = false;
  volatile boolean split = false;
  volatile boolean hideBadge = false;

  /**
   * Pixels per layout unit; this starting value is used until the first onSizeChanged.
   */
  float u = 2.55f;

  // datos del HUD
  String[] palIds = new String[0];
  int[][] palGrad = new int[0][];   // 3 colores por paleta
  /**
   * Index of the outlined palette, set by setPalettes and by taps on a swatch.
   */
  int palSel = 0;
  int[] legendGrad;                 // 16 colores de la rampa de la leyenda
  String[] legendLabels = new String[0]; // 5 marcas
  String area = "", depth = "";

  /**
   * Children are added in order, so the panels are drawn above the Bar and receive touches before
   * it.
   */
  public UiOverlay(Context ctx, Listener l) {
    super(ctx);
    this.listener = l;
    setWillNotDraw(false);
    bar = new Bar(ctx);
    addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    panel = new SettingsPanel(ctx, this);
    panel.setVisibility(GONE);
    addView(panel);
    echoPanel = new EchoPanel(ctx, this);
    echoPanel.setVisibility(GONE);
    addView(echoPanel);
  }

  // Con fullW el dock se aparta más del borde izquierdo.
  boolean fullW = false;
  /**
   * Repaints only on a real change; fullW affects only the dock position.
   */
  void setFullW(boolean v) { if (fullW != v) { fullW = v; bar.invalidate(); } }

  @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
    super.onSizeChanged(w, h, ow, oh);
    // Worked example: w=1506, h=942 gives min(2.0, 2.0) = 2, so 1 unit = 2 px.
    u = Math.min(w / 753f, h / 471f);
    // Stretching the width ratio by 1.4 lets the height decide sooner; for 1506×942 this gives
    // min(2.8, 2.0) = 2.
    if (noEcho) u = Math.min(w / 753f * 1.4f, h / 471f);
    // Checked last, so split with uBoost overrides the noEcho value.
    if (split) u = Math.min(w / 753f * uBoost, h / 471f);
    // Panel de ajustes: centrado en vertical junto al borde derecho.
    LayoutParams lp = new LayoutParams(Math.round(250 * u), LayoutParams.WRAP_CONTENT);
    lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
    lp.topMargin = 0; lp.rightMargin = Math.round(16 * u);
    panel.setLayoutParams(lp);
    panel.setUnit(u);
    // barOnly is copied from noEcho on every size change, so it follows the current mode.
    echoPanel.barOnly = noEcho;
    layoutEcho(w, h);
  }

  /** Recoloca el panel echo según el tamaño actual. */
  void layoutEcho() { if (getWidth() > 0) layoutEcho(getWidth(), getHeight()); }
  /**
   * While split is set, the echo panel keeps its previous layout params. Worked example, h=942,
   * u=2, not tall: height = min(433, 1040) = 433 px; with w=1506, width = min(1120, 482) = 482 px.
   */
  private void layoutEcho(int w, int h) {
    if (split) return;
    int eh = noEcho ? Math.round(46 * u) : Math.round(Math.min(h * (echoTall ? 0.80f : 0.46f), u * (echoTall ? 900f : 520f)));
    LayoutParams lp = new LayoutParams(
        Math.round(Math.min(560 * u, w * (noEcho ? 0.62f : 0.32f))), eh);
    lp.gravity = Gravity.BOTTOM | Gravity.START;
    echoPanel.setLayoutParams(lp);
  }
  /** Panel echo en versión alta. */
  volatile boolean echoTall = false;

  /* ====================== data setters ====================== */

  public void setPalettes(String[] ids, byte[][] luts, int selected) {
    // ids is stored by reference. luts needs an entry for every id, each holding at least 1024 RGB
    // triples, because rgb reads up to entry 1023. selected must index luts, or setLegendLut
    // throws.
    this.palIds = ids; this.palSel = selected;
    palGrad = new int[ids.length][];
    for (int i = 0; i < ids.length; i++) {
      byte[] l = luts[i];
      // Each swatch gradient uses the first, middle (511) and last LUT entries.
      palGrad[i] = new int[] { rgb(l, 0), rgb(l, 511), rgb(l, 1023) };
    }
    setLegendLut(luts[selected]);
    bar.invalidate();
  }

  void setLegendLut(byte[] lut) {
    legendGrad = new int[16];
    // Samples 16 evenly spaced LUT entries: k=1 reads entry round(68.2) = 68, and k=15 reads entry
    // 1023.
    for (int k = 0; k < 16; k++) legendGrad[k] = rgb(lut, Math.round(k / 15f * 1023f));
  }

  /**
   * Example: min=0, max=8 gives labels 0.0, 2.0, 4.0, 6.0 and 8.0 m. Locale.US keeps a dot as the
   * decimal separator.
   */
  public void setStats(float min, float max, float areaM2) {
    legendLabels = new String[5];
    for (int i = 0; i < 5; i++) {
      float v = min + (max - min) * i / 4f;   // de min (arriba) a max (abajo)
      legendLabels[i] = String.format(java.util.Locale.US, "%.1f m", v);
    }
    // 12500 m² shows as "1.25 ha"; 9999.6 takes the m² branch and rounds to "10000 m²".
    area = areaM2 >= 10000 ? String.format(java.util.Locale.US, "%.2f ha", areaM2 / 10000f)
        : Math.round(areaM2) + " m²";
    depth = String.format(java.util.Locale.US, "%.1f–%.1f m", min, max);
    bar.invalidate();
  }

  static int rgb(byte[] l, int i) {
    // Entry i occupies bytes 3i..3i+2 as R, G, B; masking with 0xFF undoes Java's signed bytes,
    // and the alpha is forced opaque.
    int o = i * 3; return 0xFF000000 | ((l[o] & 0xFF) << 16) | ((l[o + 1] & 0xFF) << 8) | (l[o + 2] & 0xFF);
  }

  /* ====================== panel callbacks ====================== */
  void setting(String key, float v) { listener.onSetting(key, v); }
  /**
   * The Bar is repainted because the legend is hidden while the panel is visible.
   */
  void toggleGear() { gearOpen = !gearOpen; panel.setVisibility(gearOpen ? VISIBLE : GONE); listener.onGear(gearOpen); bar.invalidate(); }
  // Muestra u oculta el panel echo (nunca visible con noEcho).
  void setEcho(boolean on) { echoOn = on; echoPanel.setVisibility(on && !noEcho ? VISIBLE : GONE); if (!on) echoPanel.stop(); listener.onEcho(on); bar.invalidate(); }

  /* ====================== barra ====================== */

  class Bar extends View {
    /**
     * One Paint is shared by every draw method; each method sets the style, colour, shader and
     * typeface it depends on, and new drawing code must do the same.
     */
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Rebuilt on each draw and null before the first one; isInside treats null as a miss.
     */
    RectF btnClose, btnGear, btnEcho;
    final java.util.ArrayList<RectF> palRects = new java.util.ArrayList<>();

    // Dock inferior (modo noEcho)
    RectF btnCenter;          // botón centrar
    RectF palPill;            // pastilla desplazable de paletas
    /**
     * palScroll is the leftward shift of the dock swatches in pixels, clamped to [0, palMax].
     */
    float palScroll = 0f, palMax = 0f;
    /**
     * tPal records whether the gesture began on the pill; tDownX is used for the drag threshold
     * and tLastX for per-move deltas.
     */
    boolean tPal; float tLastX, tDownX; boolean tMoved;

    Bar(Context ctx) { super(ctx); }

    @Override protected void onDraw(Canvas c) {
      float W = getWidth(), H = getHeight();
      // Returns early, so in dock mode only the dock and legend are drawn and the top button
      // rectangles are not rebuilt.
      if (noEcho) { drawDock(c, W, H); drawLegend(c, W, H); return; }

      // Buttons are laid out right to left with 10u gaps. At u=2 and W=1506: close spans
      // 1402–1474, gear 1320–1392 and echo 1238–1310.
      float btn = 36 * u, pad = 16 * u;
      btnClose = new RectF(W - pad - btn, 16 * u, W - pad, 16 * u + btn);
      btnGear = new RectF(btnClose.left - 10 * u - btn, 16 * u, btnClose.left - 10 * u, 16 * u + btn);
      btnEcho = new RectF(btnGear.left - 10 * u - btn, 16 * u, btnGear.left - 10 * u, 16 * u + btn);
      // Sin eco no hay botón echo.
      if (noEcho) btnEcho.setEmpty();
      else button(c, btnEcho, echoOn, 0);
      // The active flag only picks the darker fill.
      button(c, btnGear, gearOpen, 1);
      button(c, btnClose, false, 2);

      drawLegend(c, W, H);
      drawPalettes(c, W, H);
    }

    /** Pastilla del título centrada arriba: fondo translúcido, chispa, título y
     *  subtítulo opcional. */
    void drawBadge(Canvas c, float W) {
      // The pill is sized to the wider of the title and the subtitle; text size and spacing are
      // restored after the subtitle is measured.
      p.setTypeface(android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD));
      p.setTextSize(11.5f * u); p.setLetterSpacing(0.12f);
      float tw = p.measureText(badgeTitle);
      if (badgeSub) {
        float ls2 = p.getLetterSpacing(), ts2 = p.getTextSize();
        p.setTextSize(8.6f * u); p.setLetterSpacing(0.04f);
        tw = Math.max(tw, p.measureText(Native3DText.sub));
        p.setTextSize(ts2); p.setLetterSpacing(ls2);
      }
      // The extra 46u leaves 32u for the spark before the text and 14u after it.
      float bw = tw + 46 * u, bh = 36 * u, bx = (W - bw) / 2f, by = 12 * u;
      RectF r = new RectF(bx, by, bx + bw, by + bh);
      p.setStyle(Paint.Style.FILL); p.setShader(null);
      p.setColor(0xE60C101C);
      c.drawRoundRect(r, bh / 2, bh / 2, p);
      p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.2f * u); p.setColor(0x40FFFFFF);
      RectF ri = new RectF(r); ri.inset(2.5f * u, 2.5f * u);
      c.drawRoundRect(ri, bh / 2, bh / 2, p);
      p.setStyle(Paint.Style.FILL); p.setColor(0xD9FFFFFF); p.setLetterSpacing(0f);   // chispa
      p.setTextSize(12f * u);
      c.drawText("✦", bx + 12 * u, by + bh * 0.62f, p);
      p.setColor(0xFFFFFFFF); p.setTextSize(11.5f * u); p.setLetterSpacing(0.12f);   // título
      // Without a subtitle the title baseline drops to 22u, so the single line sits in the middle
      // of the 36u pill.
      c.drawText(badgeTitle, bx + 32 * u, by + (badgeSub ? 15.5f : 22f) * u, p);
      p.setTypeface(android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD));
      p.setTextSize(8.6f * u); p.setLetterSpacing(0.04f); p.setColor(0x9EFFFFFF);   // subtítulo
      if (badgeSub) c.drawText(Native3DText.sub, bx + 32 * u, by + 27.5f * u, p);
      p.setLetterSpacing(0f);
    }

    /**
     * kind 0 draws the image icon, 1 the settings icon, and any other value the close cross. The
     * radius shrinks by half the 1u stroke, so the border stays inside r.
     */
    void button(Canvas c, RectF r, boolean active, int kind) {
      float cx = r.centerX(), cy = r.centerY(), rad = Math.min(r.width(), r.height()) / 2f - 0.5f * u;
      float s = r.width();
      // fondo translúcido + borde de acento
      p.setShader(null); p.setStyle(Paint.Style.FILL);
      p.setColor(active ? 0xE60C101C : 0xCC0C101C);
      c.drawCircle(cx, cy, rad, p);
      p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.0f * u); p.setColor(ACCENT);
      c.drawCircle(cx, cy, rad, p);
      p.setColor(ACCENT);
      p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
      if (kind == 0) {
        // Icono de imagen sobre caja 24×24, escalado a 16 unidades y centrado.
        final float vb = 24f, sc = (16f * u) / vb;
        p.setStrokeWidth(2.0f * sc);
        c.save();
        c.translate(cx - 12f * sc, cy - 12f * sc);
        c.drawRoundRect(new RectF(3f * sc, 4f * sc, 21f * sc, 20f * sc), 2f * sc, 2f * sc, p);
        // The two cubic curves form a wavy line across the frame.
        Path below = new Path();
        below.moveTo(3f * sc, 15f * sc);
        below.cubicTo(7f * sc, 9f * sc, 10f * sc, 10f * sc, 13f * sc, 13f * sc);
        below.cubicTo(16f * sc, 17f * sc, 18f * sc, 13f * sc, 21f * sc, 10f * sc);
        c.drawPath(below, p);
        c.restore();
      } else if (kind == 1) {
        // Icono de ajustes: tres barras con tirador desplazado.
        p.setStrokeWidth(1.9f * u);
        // Positions are fractions of the button width, so the icon scales with the button; each
        // handle sits at a different x.
        float y0 = r.top + s * 0.34f, y1 = r.top + s * 0.50f, y2 = r.top + s * 0.66f;
        float hx0 = r.left + s * 0.62f, hx1 = r.left + s * 0.38f, hx2 = r.left + s * 0.56f;
        for (int i = 0; i < 3; i++) {
          float hy = i == 0 ? y0 : i == 1 ? y1 : y2, hx = i == 0 ? hx0 : i == 1 ? hx1 : hx2;
          p.setStyle(Paint.Style.STROKE);
          c.drawLine(r.left + s * 0.24f, hy, r.left + s * 0.76f, hy, p);
          p.setStyle(Paint.Style.FILL);
          c.drawCircle(hx, hy, s * 0.075f, p);
        }
      } else {
        // The cross arms reach 18% of the width from the centre in each direction.
        float k = s * 0.18f;
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2.1f * u);
        c.drawLine(cx - k, cy - k, cx + k, cy + k, p);
        c.drawLine(cx + k, cy - k, cx - k, cy + k, p);
      }
      // Leaves the Paint in FILL style for the next drawing step.
      p.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws nothing until both setPalettes and setStats have run. Box width is 10u padding + 12u
     * band + 8u gap + the widest label + 10u; box height is 180u, of which the band takes 160u.
     */
    void drawLegend(Canvas c, float W, float H) {
      if (legendGrad == null || legendLabels.length == 0) return;
      if (panel.getVisibility() == View.VISIBLE) return;   // el panel ocupa el lateral derecho
      p.setTypeface(android.graphics.Typeface.DEFAULT);
      p.setTextSize(10f * u);
      float lw = 0;   // ancho máximo de las etiquetas
      for (String s : legendLabels) lw = Math.max(lw, p.measureText(s));
      float bw = 10 * u + 12 * u + 8 * u + lw + 10 * u, bh = 160 * u + 20 * u;
      float bx = W - 16 * u - bw, by = (H - bh) / 2f;
      RectF box = new RectF(bx, by, bx + bw, by + bh);
      p.setShader(null); p.setStyle(Paint.Style.FILL);
      p.setColor(0xBF0A0E1A);
      c.drawRoundRect(box, 12 * u, 12 * u, p);
      p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1f * u); p.setColor(0x14FFFFFF);
      c.drawRoundRect(box, 12 * u, 12 * u, p);
      RectF band = new RectF(bx + 10 * u, by + 10 * u, bx + 22 * u, by + bh - 10 * u);
      int n = legendGrad.length; float[] pos = new float[n];
      // Stops are evenly spaced from 0 to 1; with 16 colours each step is 1/15. The first LUT
      // colour is at the top.
      for (int k = 0; k < n; k++) pos[k] = k / (float) (n - 1);
      p.setStyle(Paint.Style.FILL); p.setColor(0xFFFFFFFF);
      p.setShader(new LinearGradient(0, band.top, 0, band.bottom, legendGrad, pos, Shader.TileMode.CLAMP));
      c.drawRoundRect(band, 6 * u, 6 * u, p); p.setShader(null);
      // Etiquetas repartidas a lo alto de la rampa.
      p.setColor(0xBFFFFFFF);
      for (int i = 0; i < legendLabels.length; i++) {
        // The divisor 4 assumes five labels. i=0 lands 9u below the band top; i=4 lands at 150u +
        // 9u, which is 1u above the band bottom.
        float ty = band.top + (band.height() - 10 * u) * i / 4f + 9 * u;
        c.drawText(legendLabels[i], band.right + 8 * u, ty, p);
      }
    }

    void drawPalettes(Canvas c, float W, float H) {
      palRects.clear();
      int n = palGrad.length; if (n == 0) return;
      // nocol holds only while the echo panel is open in the non-split, non-dock layout.
      boolean nocol = echoOn && !split && !noEcho;   // con el panel echo abierto la fila se encoge
      float sw = (nocol ? 22 : 26) * u, sh = (nocol ? 14 : 15) * u, gap = 4 * u, pad = 8 * u;
      if (noEcho) { sh = 24 * u; gap = 5 * u; pad = 9 * u;
        sw = Math.min(40 * u, (W - 24 * u - pad * 2 - (n - 1) * gap) / n); }
      float total = n * sw + (n - 1) * gap + pad * 2, barH = sh + (noEcho ? 14 : 10) * u;
      // hueco libre a la derecha del panel echo
      float rx = Math.min(560 * u, W * 0.32f) + 12 * u, rw = W - 16 * u - rx;
      // Si no caben todas junto al panel echo, se muestran solo las que entran.
      if (nocol && total > rw) {
        // Example with u=1, sw=22, gap=4, pad=8, rw=300: (300 − 16 + 4) / 26 = 11.07, so 11
        // swatches fit in a total of 298. At least one is kept even if none fits.
        int mx = Math.max(1, (int) ((rw - pad * 2 + gap) / (sw + gap)));   // cupo que entra
        n = mx; total = n * sw + (n - 1) * gap + pad * 2;
      }
      float bx = nocol ? rx + (rw - total) / 2f : (W - total) / 2f;
      // The pill is centred 31 dp above the bottom edge, measured in display density rather than
      // u.
      float by = H - getResources().getDisplayMetrics().density * 31 - barH / 2f;   // centrada a 31 dp del borde inferior
      RectF pill = new RectF(bx, by, bx + total, by + barH);
      p.setShader(null); p.setStyle(Paint.Style.FILL); p.setColor(0xD90A0E1A);
      c.drawRoundRect(pill, barH / 2, barH / 2, p);
      p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1f * u); p.setColor(0x1AFFFFFF);
      c.drawRoundRect(pill, barH / 2, barH / 2, p);
      // Only the first n swatches are drawn and registered, so palRects indices still match
      // palGrad indices.
      for (int i = 0; i < n; i++) {
        float tx = bx + pad + i * (sw + gap), ty = by + (noEcho ? 7 : 5) * u, ty2 = ty + sh;
        RectF t = new RectF(tx, ty, tx + sw, ty2); palRects.add(t);
        p.setStyle(Paint.Style.FILL); p.setColor(0xFFFFFFFF);
        // Passing null positions spreads the three colours evenly across the swatch.
        p.setShader(new LinearGradient(t.left, 0, t.right, 0, palGrad[i], null, Shader.TileMode.CLAMP));
        c.drawRoundRect(t, 5 * u, 5 * u, p); p.setShader(null);
        if (i == palSel) {
          p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.5f * u); p.setColor(0xFFFFFFFF);
          c.drawRoundRect(t, 5 * u, 5 * u, p);
        }
      }
    }

    /** Ancho estimado de las estadísticas (para encajar la pastilla). */
    float statsW() {
      // This must use the same sizes and typefaces as drawStats: labels regular, values bold, with
      // a 12u gap between pairs and 14u padding on each side.
      p.setTextSize(11 * u); p.setTypeface(android.graphics.Typeface.DEFAULT);
      float w = p.measureText(Native3DText.area + " ");
      w += p.measureText(Native3DText.depth + " ");
      p.setTypeface(android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD));
      return w + p.measureText(area) + p.measureText(depth) + 12 * u + 14 * u * 2;
    }

    void drawStats(Canvas c, float W, float H) {
      // An empty area means setStats has not run yet.
      if (area.isEmpty()) return;
      float bh = 30 * u, bw = statsW();
      float bx = W - 16 * u - bw, by = H - 16 * u - bh;
      RectF r = new RectF(bx, by, bx + bw, by + bh);
      p.setShader(null); p.setStyle(Paint.Style.FILL);
      p.setColor(0xBF0A0E1A);   // mismo fondo que la leyenda
      c.drawRoundRect(r, bh / 2, bh / 2, p);
      p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1f * u); p.setColor(0x14FFFFFF);
      c.drawRoundRect(r, bh / 2, bh / 2, p);
      p.setStyle(Paint.Style.FILL);
      p.setTextSize(11f * u);
      float tx = bx + 14 * u, ty = by + bh / 2 + 4 * u;
      p.setTypeface(android.graphics.Typeface.DEFAULT);
      p.setColor(0xBFFFFFFF);
      c.drawText(Native3DText.area + " ", tx, ty, p); tx += p.measureText(Native3DText.area + " ");
      p.setTypeface(android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD));
      p.setColor(0xFFFFFFFF);
      c.drawText(area, tx, ty, p); tx += p.measureText(area) + 12 * u;
      p.setTypeface(android.graphics.Typeface.DEFAULT);
      p.setColor(0xBFFFFFFF);
      c.drawText(Native3DText.depth + " ", tx, ty, p); tx += p.measureText(Native3DText.depth + " ");
      p.setTypeface(android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD));
      p.setColor(0xFFFFFFFF);
      c.drawText(depth, tx, ty, p);
    }

    /* ====================== dock (HUD inferior) ====================== */
    // Densidad de pantalla (px por dp).
    float density() { return getResources().getDisplayMetrics().density; }

    /** Botón circular del dock. kind: 0 = centrar (chevrón), otro = ajustes.
     *  Fondo oscuro translúcido + borde de acento. */
    void dockBtn(Canvas c, RectF rect, boolean active, int kind, float d) {
      // Mirrors button but scales by density d; rcir leaves room for half of the d-wide border.
      float cx = rect.centerX(), cy = rect.centerY(), btnW = rect.width();
      p.setShader(null);
      p.setStyle(Paint.Style.FILL); p.setColor(active ? 0xE60C101C : 0xCC0C101C);
      float rcir = btnW / 2f - d * 0.5f;   // deja sitio al borde
      c.drawCircle(cx, cy, rcir, p);
      p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(d); p.setColor(ACCENT);
      c.drawCircle(cx, cy, rcir, p);
      p.setColor(ACCENT);
      p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
      if (kind == 0) {
        // chevrón hacia arriba
        float hw = btnW * 0.22f, hh = btnW * 0.13f;
        p.setStrokeWidth(d * 3.5f);
        Path chevron = new Path();
        float baseY = cy + hh * 0.55f;
        chevron.moveTo(cx - hw, baseY);
        chevron.lineTo(cx, cy - hh);
        chevron.lineTo(cx + hw, baseY);
        c.drawPath(chevron, p);
      } else {
        // tres barras con tirador, como el botón de ajustes de la barra
        p.setStrokeWidth(d * 2.2f);
        float s = btnW;
        float y0 = rect.top + s * 0.34f, y1 = rect.top + s * 0.50f, y2 = rect.top + s * 0.66f;
        float hx0 = rect.left + s * 0.62f, hx1 = rect.left + s * 0.38f, hx2 = rect.left + s * 0.56f;
        for (int i = 0; i < 3; i++) {
          float hy = i == 0 ? y0 : i == 1 ? y1 : y2, hx = i == 0 ? hx0 : i == 1 ? hx1 : hx2;
          p.setStyle(Paint.Style.STROKE);
          c.drawLine(rect.left + s * 0.24f, hy, rect.left + s * 0.76f, hy, p);
          p.setStyle(Paint.Style.FILL);
          c.drawCircle(hx, hy, s * 0.075f, p);
        }
      }
      p.setStyle(Paint.Style.FILL);
    }

    /** Dock inferior izquierdo (centrar y ajustes) más la pastilla desplazable de
     *  paletas. Medidas en dp. */
    void drawDock(Canvas cv, float W, float H) {
      // Worked example with d=3: each button is 90 px and sits 42 px above the bottom edge.
      float d = density();
      float sz = 30 * d;
      float bxLeft = (fullW ? 70 : 14) * d, byBot = H - 14 * d, bt = byBot - sz;

      // Nulling these stops stale rectangles from the top layout from catching taps.
      btnClose = null;
      btnEcho = null;

      btnCenter = new RectF(bxLeft, bt, bxLeft + sz, bt + sz);
      // The gear starts 38 dp after the centre button's left edge, leaving an 8 dp gap between the
      // two 30 dp buttons.
      float gearLeft = 38 * d + bxLeft;
      btnGear = new RectF(gearLeft, bt, gearLeft + sz, bt + sz);
      dockBtn(cv, btnCenter, false, 0, d);
      dockBtn(cv, btnGear, gearOpen, 1, d);
      palRects.clear();

      // pastilla de paletas, a la derecha de los botones
      int n = palGrad.length; if (n == 0) { palPill = null; return; }
      // The pill starts 76 dp from the dock's left edge, 8 dp past the gear. Swatches are 18 dp
      // tall and 30.6 dp wide, with 5 dp gaps and 10 dp end padding.
      float palLeft = bxLeft + 76 * d, pr = 10 * d, sw = 5 * d, sh = sz - 12 * d, sWn = sh * 1.7f;
      float total = n * sWn + (n - 1) * sw + pr * 2;
      // Example: 8 palettes total 8·30.6 + 7·5 + 20 = 299.8 dp; with 200 dp available, pillW is
      // 200 and palMax is 99.8 dp.
      float pillW = Math.max(sz, Math.min(total, W - 14 * d - palLeft));
      palMax = Math.max(0, total - pillW);
      // Re-clamping keeps a stored scroll valid after the view or the palette list shrinks.
      palScroll = Math.max(0, Math.min(palMax, palScroll));
      palPill = new RectF(palLeft, bt, palLeft + pillW, bt + sz);
      p.setShader(null); p.setStyle(Paint.Style.FILL); p.setColor(0xCC0C101C);
      cv.drawRoundRect(palPill, sz / 2f, sz / 2f, p);
      // paletas recortadas al tramo visible, desplazadas por palScroll
      cv.save();
      Path clip = new Path();
      RectF inner = new RectF(palPill); inner.inset(d, d);
      clip.addRoundRect(inner, sz / 2f, sz / 2f, Path.Direction.CW);
      // The clip is inset by d so swatches stay inside the border drawn afterwards.
      cv.clipPath(clip);
      for (int i = 0; i < n; i++) {
        float tx = palLeft + pr + i * (sWn + sw) - palScroll, ty = bt + 6 * d, ty2 = ty + sh;
        RectF t = new RectF(tx, ty, tx + sWn, ty2); palRects.add(t);
        p.setStyle(Paint.Style.FILL); p.setColor(0xFFFFFFFF);
        p.setShader(new LinearGradient(t.left, 0, t.right, 0, palGrad[i], null, Shader.TileMode.CLAMP));
        cv.drawRoundRect(t, sw, sw, p); p.setShader(null);
        if (i == palSel) {
          p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.6f * d); p.setColor(0xFFFFFFFF);
          cv.drawRoundRect(t, sw, sw, p);
        }
      }
      cv.restore();
      // borde de acento dibujado tras el restore para que el recorte no lo corte
      p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(d); p.setColor(ACCENT);
      RectF edge = new RectF(palPill); edge.inset(d * 0.5f, d * 0.5f);
      cv.drawRoundRect(edge, sz / 2f, sz / 2f, p);
      p.setStyle(Paint.Style.FILL);
    }

    /**
     * Returning false on ACTION_DOWN outside the pill and both buttons lets the whole gesture go
     * to the views underneath.
     */
    boolean dockTouch(MotionEvent e) {
      float x = e.getX(), y = e.getY(), d = density();
      float slop = 5 * d;   // tolerancia táctil de 5 dp
      switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          tPal = isInside(palPill, x, y, slop);
          tLastX = x; tDownX = x; tMoved = false;
          return tPal || isInside(btnCenter, x, y, slop) || isInside(btnGear, x, y, slop);
        case MotionEvent.ACTION_MOVE:
          // Arrastre horizontal de la pastilla de paletas.
          if (tPal) {
            float ddx = x - tLastX; tLastX = x;
            // Dragging starts only after the finger moves 8 dp from where it went down; smaller
            // movement still counts as a tap on release.
            if (Math.abs(x - tDownX) > 8 * d) tMoved = true;
            if (tMoved && palMax > 0) {
              // Moving the finger right (ddx > 0) lowers palScroll and reveals earlier swatches.
              palScroll = Math.max(0, Math.min(palMax, palScroll - ddx));
              invalidate();
            }
          }
          return true;
        case MotionEvent.ACTION_UP:
          if (tPal) {
            if (!tMoved) {
              // Toque sin arrastre: la paleta más cercana bajo el dedo.
              int best = -1; float bd = Float.MAX_VALUE;
              for (int i = 0; i < palRects.size(); i++) {
                RectF t = palRects.get(i);
                // Only horizontal distance is tested, with 3 dp of tolerance, because the pill
                // itself already bounded the touch.
                if (x < t.left - 3 * d || x > t.right + 3 * d) continue;
                float dd = Math.abs(t.centerX() - x);
                if (dd < bd) { bd = dd; best = i; }
              }
              // The listener is called only when the selection actually changes.
              if (best >= 0 && best != palSel) { palSel = best; invalidate(); listener.onPalette(best); }
            }
          } else if (isInside(btnCenter, x, y, slop)) listener.onCenter();
          else if (isInside(btnGear, x, y, slop)) { gearOpen = !gearOpen; panel.setVisibility(gearOpen ? VISIBLE : GONE); listener.onGear(gearOpen); invalidate(); }
          break;
      }
      return true;
    }

    /**
     * Outside the dock, events other than down and up answer whether the pointer is over a target.
     * A down outside every target returns false, so the gesture passes elsewhere; actions fire
     * only on up.
     */
    @Override public boolean onTouchEvent(MotionEvent e) {
      if (noEcho) return dockTouch(e);
      int a = e.getActionMasked();
      if (a != MotionEvent.ACTION_DOWN && a != MotionEvent.ACTION_UP) return hit(e.getX(), e.getY());
      if (!hit(e.getX(), e.getY())) return false;
      if (a == MotionEvent.ACTION_UP) {
        // Uses the same 6u slop as hit, so a press that was accepted on down also matches on up.
        float x = e.getX(), y = e.getY(), slop = 6 * u;
        if (isInside(btnClose, x, y, slop)) listener.onClose();
        else if (isInside(btnGear, x, y, slop)) { gearOpen = !gearOpen; panel.setVisibility(gearOpen ? VISIBLE : GONE); listener.onGear(gearOpen); invalidate(); }
        else if (!noEcho && isInside(btnEcho, x, y, slop)) setEcho(!echoOn);
        else {
          // paleta más cercana bajo el toque
          int best = -1; float bd = Float.MAX_VALUE;
          for (int i = 0; i < palRects.size(); i++) {
            // Swatches accept touches up to 2u outside their edges; when several qualify, the one
            // whose centre is horizontally closest wins.
            if (!isInside(palRects.get(i), x, y, (noEcho ? 10 : 2) * u)) continue;
            float dd = Math.abs(palRects.get(i).centerX() - x);
            if (dd < bd) { bd = dd; best = i; }
          }
          if (best >= 0 && best != palSel) { palSel = best; invalidate(); listener.onPalette(best); }
        }
      }
      return true;
    }

    /**
     * Tests the same targets and tolerances as onTouchEvent.
     */
    boolean hit(float x, float y) {
      float slop = 6 * u;
      if (isInside(btnClose, x, y, slop) || isInside(btnGear, x, y, slop) || (!noEcho && isInside(btnEcho, x, y, slop))) return true;
      for (RectF t : palRects) if (isInside(t, x, y, (noEcho ? 10 : 2) * u)) return true;
      return false;
    }

    /**
     * A null rectangle is a miss; otherwise each edge is pushed out by slop and the bounds are
     * inclusive.
     */
    boolean isInside(RectF r, float x, float y, float slop) {
      return r != null && x >= r.left - slop && x <= r.right + slop && y >= r.top - slop && y <= r.bottom + slop;
    }
  }
}
