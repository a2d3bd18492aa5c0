/*
 * Draws the isobath polylines and then their labels onto a transparent bitmap of TW×TH pixels,
 * with every coordinate, width, alpha and font size taken from the given Isobaths in grid units.
 */
package es.sylalin.native3d;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

/**
 * Rasteriza las isobatas y sus etiquetas en un bitmap transparente del
 * tamano de la textura.
 */
final class IsoLayer {
  private IsoLayer() { }

  static Bitmap render(Isobaths iso) {
    Bitmap bmp = Bitmap.createBitmap(iso.TW, iso.TH, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(bmp);
    // Maps grid coordinates 0..W-1 onto the full texture width, so with W=101 and TW=1000 the
    // factor is 10 and grid x=100 lands on pixel 1000.
    c.scale(iso.TW / (float) (iso.W - 1), iso.TH / (float) (iso.H - 1));
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setStyle(Paint.Style.STROKE);
    p.setStrokeJoin(Paint.Join.ROUND);
    p.setStrokeCap(Paint.Cap.ROUND);
    Path path = new Path();
    for (Isobaths.Poly poly : iso.polys) {
      double[] a = poly.pts;
      // Fewer than four doubles means fewer than two points, so there is no segment to draw.
      if (a.length < 4) continue;
      path.reset();
      path.moveTo((float) a[0], (float) a[1]);
      for (int i = 2; i + 1 < a.length; i += 2) path.lineTo((float) a[i], (float) a[i + 1]);
      p.setStrokeWidth((float) poly.lineWidth);
      // Alpha 0..1 becomes the top byte over light grey, so 0.5 rounds to 128 and gives
      // 0x80EBEBEB.
      p.setColor(((int) Math.round(poly.alpha * 255) << 24) | 0x00EBEBEB);
      c.drawPath(path, p);
    }
    // etiquetas: contorno oscuro y relleno claro encima
    Paint tt = new Paint(Paint.ANTI_ALIAS_FLAG);
    tt.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    tt.setTextAlign(Paint.Align.CENTER);
    tt.setStrokeJoin(Paint.Join.ROUND);
    for (Isobaths.Label lbl : iso.labels) {
      tt.setTextSize((float) lbl.fontPx);
      try { tt.setLetterSpacing(0.1f); } catch (Throwable ignored) { /* API < 21 */ }
      Paint.FontMetrics fm = tt.getFontMetrics();
      // Ascent is negative, so this shift centres the glyphs vertically on lbl.y rather than using
      // it as the baseline.
      float baseY = (float) lbl.y - (fm.ascent + fm.descent) / 2f;
      tt.setStyle(Paint.Style.STROKE);
      tt.setStrokeWidth((float) lbl.strokeWidth);
      tt.setColor(0xB4000000); // contorno negro semitransparente
      c.drawText(lbl.text, (float) lbl.x, baseY, tt);
      tt.setStyle(Paint.Style.FILL);
      tt.setColor(0xC8FAFAFA); // relleno casi blanco semitransparente
      c.drawText(lbl.text, (float) lbl.x, baseY, tt);
    }
    return bmp;
  }
}
