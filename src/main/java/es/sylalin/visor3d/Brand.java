package es.sylalin.visor3d;

/** Tematiza la vista 3D con el color de la marca (ultra3d/app/brand.json): los azules
 *  se recolorean hacia el tono del acento, conservando saturación y brillo. */
final class Brand {
    /** Acento de la marca; 0xFF3FA9F5 si no hay marca. */
    static final int ACCENT;
    /** ¿Hay marca?: sin ella, no se recolorea nada (la vista es la de base). */
    static final boolean CUSTOM;
    /** ¿Declara la marca un logo propio (ultra3d/replay/logo.png)? */
    static final boolean NLOGO;
    /** Nombre de la marca; "" = ninguna. */
    static final String NAME;
    /**
     * Filled in the static block from accent, even without a brand, so tint() always has a hue to
     * copy.
     */
    private static final float[] accentHsv = new float[3];

    static {
        int acc = 0xFF3FA9F5;
        String nm = "";
        boolean custom = false, nlogo = false;
        // Any failure here keeps whatever was already assigned to the locals. A malformed accent
        // after a valid name still keeps NAME and NLOGO, but nothing is recoloured.
        try {
            java.io.InputStream in = app().getAssets().open("ultra3d/app/brand.json");
            byte[] buf = new byte[512];
            // Only what a single read returns, at most 512 bytes, is parsed. A longer or truncated
            // file fails to parse and the base colours stay.
            int n = in.read(buf);
            in.close();
            // On an empty stream n is -1 and max() avoids a negative length. The resulting parse
            // fails and is caught.
            org.json.JSONObject root = new org.json.JSONObject(new String(buf, 0, Math.max(0, n), "UTF-8"));
            nlogo = root.optBoolean("logo", false);
            nm = root.optString("name", "");
            String hex = root.optString("accent", "");
            // Only the "#RRGGBB" form is accepted. Bad hex digits make parseInt throw, which
            // leaves CUSTOM false.
            if (hex.startsWith("#") && hex.length() == 7) {
                acc = 0xFF000000 | Integer.parseInt(hex.substring(1), 16);
                custom = true;
            }
        } catch (Throwable ignored) {}          // sin brand.json: colores de base
        ACCENT = acc;
        CUSTOM = custom;
        NLOGO = nlogo;
        NAME = nm;
        android.graphics.Color.colorToHSV(acc, accentHsv);
    }

    private static android.content.Context app() throws Exception {
        // Application actual vía ActivityThread
        return (android.content.Context) Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication").invoke(null);
    }

    /** El color con el RGB del acento, conservando su alfa. Sin marca, intocado. */
    static int withAccent(int c) {
        // Example: c = 0x80123456 with accent 0xFF00FF00 gives 0x8000FF00, keeping the alpha and
        // taking the accent's RGB.
        return CUSTOM ? (c & 0xFF000000) | (ACCENT & 0x00FFFFFF) : c;
    }

    /** Copia de una textura con los pixels azules recoloreados al acento (matiz 170..250,
     *  saturación y brillo suficientes). Sin marca o sin cambios, la misma bitmap. */
    static android.graphics.Bitmap tint(android.graphics.Bitmap src) {
        if (!CUSTOM || src == null) return src;
        try {
            int w = src.getWidth(), h = src.getHeight();
            int[] px = new int[w * h];
            src.getPixels(px, 0, w, 0, 0, w, h);
            float[] hsv = new float[3];
            boolean changed = false;
            for (int i = 0; i < px.length; i++) {
                int c = px[i];
                // Fully transparent pixels are never recoloured.
                if (c >>> 24 == 0) continue;
                int r = blue(c, hsv);
                if (r == c) continue;
                px[i] = r;
                changed = true;
            }
            // The source is not recycled. The caller gets either src or a new ARGB_8888 copy,
            // whatever the source config.
            if (!changed) return src;
            android.graphics.Bitmap out = android.graphics.Bitmap.createBitmap(w, h,
                android.graphics.Bitmap.Config.ARGB_8888);
            out.setPixels(px, 0, w, 0, 0, w, h);
            return out;
        } catch (Throwable t) {
            return src;
        }
    }

    /** Un color con la regla de tint(): un azul va al tono del acento, alfa intacto. Sin
     *  marca, intocado. */
    static int recolor(int c) {
        return CUSTOM ? blue(c, new float[3]) : c;
    }

    /** La regla de tint() para un color (hsv, de trabajo): los azules al acento, el resto igual. */
    private static int blue(int c, float[] hsv) {
        android.graphics.Color.colorToHSV(c, hsv);
        // solo los azules; el resto de colores y los apagados quedan intactos
        if (hsv[0] < 170f || hsv[0] > 250f || hsv[1] < .22f || hsv[2] < .18f) return c;
        hsv[0] = accentHsv[0];
        // Saturation and brightness are scaled by the accent's value over .74 and .96,
        // capped at 1. Example: pixel S .5 with accent S .37 gives .25.
        hsv[1] = Math.min(1f, hsv[1] * accentHsv[1] / .74f);
        hsv[2] = Math.min(1f, hsv[2] * accentHsv[2] / .96f);
        return (c & 0xFF000000) | (android.graphics.Color.HSVToColor(hsv) & 0x00FFFFFF);
    }

    private static android.graphics.Bitmap logoBmp;
    private static boolean logoDone;

    /** Logotipo de la marca: assets/brandlogo.png, el logo propio de la marca, el de
     *  NAVIGATOR o, en último caso, el icono de la app; null si nada se pudo cargar. */
    static synchronized android.graphics.Bitmap logo(android.content.Context c) {
        if (logoDone) return logoBmp;
        // Set before trying, so one failed load is never retried and every later call gets the
        // same result, null included.
        logoDone = true;
        try {
            java.io.InputStream in = c.getAssets().open("brandlogo.png");
            android.graphics.Bitmap b = android.graphics.BitmapFactory.decodeStream(in);
            in.close();
            logoBmp = trim(b);
        } catch (Throwable ignored) {}
        if (logoBmp == null && NLOGO) {
            try {
                java.io.InputStream in = c.getAssets().open("ultra3d/replay/logo.png");
                // Unlike the other candidates, this one is not trimmed.
                logoBmp = android.graphics.BitmapFactory.decodeStream(in);
                in.close();
            } catch (Throwable ignored) {}
        }
        // NAVIGATOR: solo el 40 % izquierdo de su imagen, recortado
        if (logoBmp == null && "NAVIGATOR".equals(NAME)) {
            try {
                java.io.InputStream in = c.getAssets().open("ultra3d/images/navigator-logo.png");
                android.graphics.Bitmap full = android.graphics.BitmapFactory.decodeStream(in);
                in.close();
                // Example: a 500 px wide image keeps 200 px. max(1, …) keeps the width valid for
                // tiny images.
                int w = Math.max(1, Math.round(full.getWidth() * 0.4f));
                logoBmp = trim(android.graphics.Bitmap.createBitmap(full, 0, 0, w, full.getHeight()));
            } catch (Throwable ignored) {}
        }
        // icono de la app, dibujado a 48 dp
        if (logoBmp == null) {
            try {
                android.graphics.drawable.Drawable d =
                    c.getPackageManager().getApplicationIcon(c.getPackageName());
                // Example: density 2.0 gives a 96 × 96 bitmap.
                int sz = Math.round(48 * c.getResources().getDisplayMetrics().density);
                android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(sz, sz,
                    android.graphics.Bitmap.Config.ARGB_8888);
                android.graphics.Canvas cv = new android.graphics.Canvas(b);
                d.setBounds(0, 0, sz, sz);
                d.draw(cv);
                logoBmp = b;
            } catch (Throwable ignored) {}
        }
        return logoBmp;
    }

    /** Recorta los márgenes transparentes (alfa <= 12) del logo; si no queda nada, la
     *  misma bitmap. */
    static android.graphics.Bitmap trim(android.graphics.Bitmap src) {
        if (src == null) return null;
        int w = src.getWidth(), h = src.getHeight();
        int[] px = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);
        int x0 = w, y0 = h, x1 = -1, y1 = -1;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if ((px[y * w + x] >>> 24) > 12) {
                    if (x < x0) x0 = x;
                    if (x > x1) x1 = x;
                    if (y < y0) y0 = y;
                    if (y > y1) y1 = y;
                }
        // No pixel above the threshold leaves x1 = -1, so the source is returned as is.
        if (x1 < x0 || y1 < y0) return src;
        return android.graphics.Bitmap.createBitmap(src, x0, y0, x1 - x0 + 1, y1 - y0 + 1);
    }

    /** Rectángulo del logo en la esquina [l,t,r,b] (píxeles de pantalla, u = densidad):
     *  un recuadro para el logo de marca y otro para el de base, con el logo encajado
     *  por fit(). */
    static android.graphics.RectF corner(android.graphics.Bitmap b, float u) {
        float l, t, r, bt;
        // The branded box starts 4u left of the origin, so it may extend past the left edge.
        if (CUSTOM) { l = -4 * u; t = 15 * u; r = 60 * u; bt = 51 * u; }
        else { l = 12.4f * u; t = 14.8f * u; r = 45.4f * u; bt = 50 * u; }
        return fit(b, l, t, r, bt);
    }

    /** Encaja la imagen centrada y sin deformar en el recuadro [l,t,r,bt]. */
    static android.graphics.RectF fit(android.graphics.Bitmap b,
                                      float l, float t, float r, float bt) {
        float w = r - l, h = bt - t;
        // Example: box 64 × 36 (branded, u = 1) with a 200 × 100 logo gives s = 0.32. That draws
        // 64 × 32 at (-4, 17)–(60, 49).
        float s = Math.min(w / b.getWidth(), h / b.getHeight());
        float tw = b.getWidth() * s, th = b.getHeight() * s;
        return new android.graphics.RectF((w - tw) / 2 + l, (h - th) / 2 + t,
                                          l + (w + tw) / 2, t + (h + th) / 2);
    }
}
