package es.sylalin.visor3d;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

/**
 * Rasteriza en un bitmap las isobatas vectoriales de {@link Isobaths}.
 */
final class IsoLayer {
    private IsoLayer() {}

    /**
     * Pinta las isobatas en un bitmap ARGB transparente de {@code TW×TH} píxeles. El
     * {@code Canvas} se escala para mapear la rejilla de datos sobre el bitmap. Las líneas
     * se pintan en gris claro con el alfa de cada polilínea; las etiquetas, casi blancas y
     * con un trazo oscuro alrededor para que se lean sobre cualquier fondo.
     */
    static Bitmap render(Isobaths iso) {
        Bitmap bmp = Bitmap.createBitmap(iso.TW, iso.TH, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        // Coordenadas de datos → píxeles del tile
        c.scale(iso.TW / (float) (iso.W - 1), iso.TH / (float) (iso.H - 1));

        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeJoin(Paint.Join.ROUND);
        line.setStrokeCap(Paint.Cap.ROUND);
        Path path = new Path();
        for (Isobaths.Poly p : iso.polys) {
            double[] pt = p.pts;
            // pts holds x,y pairs, so fewer than 4 values is fewer than two points.
            if (pt.length < 4)
                continue;
            path.reset();
            path.moveTo((float) pt[0], (float) pt[1]);
            for (int k = 2; k + 1 < pt.length; k += 2)
                path.lineTo((float) pt[k], (float) pt[k + 1]);
            line.setStrokeWidth((float) p.lineWidth);
            // Alpha goes from 0..1 to 0..255 and then into the top byte. For example, 0.5 gives
            // 128.
            int a = (int) Math.round(p.alpha * 255.0);
            line.setColor((a << 24) | 0xEBEBEB);   // gris claro
            c.drawPath(path, line);
        }

        Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
        txt.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        txt.setTextAlign(Paint.Align.CENTER);
        txt.setStrokeJoin(Paint.Join.ROUND);
        for (Isobaths.Label l : iso.labels) {
            txt.setTextSize((float) l.fontPx);
            try {
                // On platforms without letter spacing the call fails, and text keeps the default
                // spacing.
                txt.setLetterSpacing(0.1f);
            } catch (Throwable ignored) {
            }
            // Centrar en altura sobre la métrica de la fuente
            Paint.FontMetrics fm = txt.getFontMetrics();
            // Shifts the baseline so the glyphs centre on y. For example, ascent -10 and descent 3
            // give ty = y + 3.5.
            float ty = (float) l.y - (fm.ascent + fm.descent) / 2f;
            // The dark stroke goes first and the fill on top, so only an outline shows around the
            // glyphs.
            txt.setStyle(Paint.Style.STROKE);
            txt.setStrokeWidth((float) l.strokeWidth);
            txt.setColor(0xB4000000);              // trazo oscuro para legibilidad
            c.drawText(l.text, (float) l.x, ty, txt);
            txt.setStyle(Paint.Style.FILL);
            txt.setColor(0xC8FAFAFA);              // cuerpo casi blanco
            c.drawText(l.text, (float) l.x, ty, txt);
        }
        return bmp;
    }
}
