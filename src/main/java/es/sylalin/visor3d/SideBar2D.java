package es.sylalin.visor3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;

/** Barra izquierda vertical, semitransparente: marca, accesos (piloto, rejilla,
 *  ajustes, directo), canal de ECO, MAPA y estado (cobertura, satélites,
 *  batería). Aparece con show4s() y se oculta sola a los 4 s. Toques por Y. */
final class SideBar2D extends View {
    interface Listener {
        void onNav(String tab);          // global
        void onEcho(boolean on);         // toggle ECO
        void onMap(boolean on);          // toggle ECO MAPA (bathy on/off)
        void onCh(int ch, boolean uni);  // FIJO/DUAL -> canal
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint grey = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Listener listener;
    private final float density;
    private final Bitmap logo, auto, grid, gear, coneOn, coneOff, bathyOn, bathyOff,
            dualOn, dualOff, uniOn, uniOff, histOn, cov, sat, batt;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean shown; // visible ~4 s tras show4s()
    boolean echoOn = true, mapOn = true, uni = true, dual;
    int ch = 2; // canal de ECO; 0 = solo UNI
    /**
     * Runs from the delayed post and also directly on a logo tap. Any still-queued run only
     * repeats the same hidden state.
     */
    private final Runnable hide = new Runnable() { public void run() { shown = false; setVisibility(GONE); } };

    SideBar2D(Context c, Listener l) {
        super(c);
        listener = l;
        density = getResources().getDisplayMetrics().density;
        // tinte gris oscuro para los iconos de acción
        grey.setColorFilter(new PorterDuffColorFilter(
                0xFF5B5B5B, PorterDuff.Mode.SRC_IN));
        logo = Brand.logo(getContext());
        auto = asset("sb_autopilot", false);
        grid = asset("sb_grid", false);
        gear = asset("sb_settings", false);
        coneOn = asset("sb_cone_on", false);
        coneOff = asset("sb_cone_off", false);
        bathyOn = asset("sb_bathy_on", false);
        bathyOff = asset("sb_bathy_off", false);
        dualOn = asset("sb_dual_on", false);
        dualOff = asset("sb_dual_off", false);
        uniOn = asset("sb_uni_on", false);
        uniOff = asset("sb_uni_off", false);
        histOn = asset("sb_hist_on", false);
        cov = asset("sb_cov0", false);
        sat = asset("sb_sat0", false);
        batt = asset("sb_batt0", false);
        setVisibility(GONE);
    }

    /** Decodifica un asset. raw=false carga ultra3d/replay/<name>.png y lo pasa
     *  por Brand.tint; raw=true abre la ruta tal cual, sin tinte, y si falla
     *  recurre a brandFallback(). */
    private Bitmap asset(String name, boolean raw) {
        try {
            // raw=false builds the path under ultra3d/replay/ with a .png suffix. raw=true opens
            // name exactly as given.
            InputStream s = getContext().getAssets().open(!raw ? "ultra3d/replay/" + name + ".png" : name);
            Bitmap b = BitmapFactory.decodeStream(s);
            s.close();
            return raw ? b : Brand.tint(b);
        } catch (Exception e) { return raw ? brandFallback() : null; }
    }

    /** Logo de marca si brand.json lo activa; si no, el icono de la app a 48 dp
     *  como último remedio. */
    private Bitmap brandFallback() {
        try {
            InputStream s = getContext().getAssets().open("ultra3d/app/brand.json");
            byte[] buf = new byte[256];
            // A single read of at most 256 bytes: a flag past that point, or left for a later
            // read, is not seen.
            int n = s.read(buf);
            s.close();
            // Literal text match, so a space after the colon does not count as enabled.
            if (n > 0 && new String(buf, 0, n).contains("\"logo\":true")) return asset("logo", false);
        } catch (Exception e) { } // sin brand.json: icono de la app
        try {
            Drawable d = getContext().getPackageManager()
                    .getApplicationIcon(getContext().getPackageName());
            // With density 2.0 this gives a 96 px square.
            int px = Math.round(48 * getResources().getDisplayMetrics().density);
            Bitmap b = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            d.setBounds(0, 0, px, px);
            d.draw(c);
            return b;
        } catch (Throwable t) { return null; }
    }

    /** Se muestra y se oculta sola a los 4 s. */
    void show4s() {
        shown = true;
        setVisibility(VISIBLE);
        bringToFront();
        // Cancelling first restarts the 4 s countdown on every call instead of queueing several
        // hides.
        handler.removeCallbacks(hide);
        handler.postDelayed(hide, 4000);
    }

    /**
     * Reports the show4s()/hide state, which is separate from View.isShown().
     */
    boolean isOpen() { return shown; }

    private RectF icon(float topDp, float rowDp, float iconDp) {
        // Row from topDp, rowDp tall, with a square iconDp icon centred in it and its left edge at
        // 16 dp. icon(62,48,24) at density 2 gives x 32..80 and y 148..196 px.
        float cy = (topDp + rowDp / 2f) * density;
        return new RectF(16 * density, cy - iconDp / 2f * density,
                (16 + iconDp) * density, cy + iconDp / 2f * density);
    }

    /** Dibuja un icono sin deformar (centrado y escalado proporcional al hueco).
     *  tintGrey=true aplica el color gris; false lo deja tal cual. */
    private void draw(Canvas c, Bitmap bmp, RectF r, boolean tintGrey) {
        if (bmp == null) return;
        // Fits by the tighter axis. A 48×24 bitmap in a 24×24 box gets sc=0.5 and is drawn 24×12,
        // centred.
        float sc = Math.min(r.width() / bmp.getWidth(), r.height() / bmp.getHeight());
        float w = bmp.getWidth() * sc, h = bmp.getHeight() * sc;
        RectF d = new RectF(r.centerX() - w / 2, r.centerY() - h / 2,
                r.centerX() + w / 2, r.centerY() + h / 2);
        c.drawBitmap(bmp, null, d, tintGrey ? grey : paint);
    }

    @Override protected void onDraw(Canvas c) {
        float W = 56 * density, H = getHeight();
        paint.setColor(0xBF000000);
        paint.setStyle(Paint.Style.FILL);
        c.drawRect(0, 0, W, H, paint);
        // Logo en el cajetín 0–61; se omite si no hay.
        if (logo != null) {
            float lh = 36 * density;
            // Height is 36 dp and width follows the aspect ratio, capped at 64 dp. A 200×100 logo
            // would be 72 dp wide, so it is capped.
            float lw = Math.min(64 * density, lh * logo.getWidth() / (float) logo.getHeight());
            c.drawBitmap(logo, null, new RectF((W - lw) / 2f, 15 * density,
                    (W + lw) / 2f, 15 * density + lh), paint);
        }
        // drawBitmap uses the paint's alpha, so opaque white here makes the following untinted
        // icons draw fully opaque.
        paint.setColor(0xFFFFFFFF);
        c.drawRect(0, 61 * density, W, 62 * density, paint);
        draw(c, auto, icon(62, 48, 24), true);
        draw(c, grid, icon(110, 48, 24), true);
        // Con DUAL el canal ocupa dos filas y desplaza 48 dp todo lo de abajo.
        float ex = dual ? 48 : 0;
        if (dual) {
            // Top row is lit while ECO is on with a non-zero channel. Bottom row is lit while ECO
            // is on with ch 0 or uni set. onTouchEvent derives the same two states.
            draw(c, (echoOn && ch != 0) ? dualOn : dualOff, icon(158, 48, 24), false);
            draw(c, (echoOn && (ch == 0 || uni)) ? uniOn : uniOff, icon(206, 48, 24), false);
        } else {
            // Uses the cone icons when the UNI ones failed to load.
            draw(c, echoOn ? (uniOn != null ? uniOn : coneOn)
                    : (uniOff != null ? uniOff : coneOff), icon(158, 48, 24), false);
        }
        draw(c, mapOn ? bathyOn : bathyOff, icon(206 + ex, 48, 24), false);
        draw(c, gear, icon(254 + ex, 48, 24), true);
        paint.setColor(0xFFFFFFFF);
        c.drawRect(0, (302 + ex) * density, W, (303 + ex) * density, paint);
        draw(c, histOn, icon(308 + ex, 48, 24), false);
        c.drawRect(0, (361 + ex) * density, W, (362 + ex) * density, paint);
        draw(c, cov, icon(367 + ex, 44, 28), false);
        draw(c, sat, icon(411 + ex, 44, 24), false);
        draw(c, batt, icon(455 + ex, 44, 24), false);
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // x stays in pixels, while y is in dp so it compares directly with the row offsets in
        // onDraw.
        float x = e.getX(), y = e.getY() / density;
        if (x > 56 * density) return false; // solo la barra
        // Accepting DOWN/MOVE is what delivers the later UP. Only UP acts.
        if (e.getActionMasked() != MotionEvent.ACTION_UP) return true;
        if (y < 61) { hide.run(); return true; } // marca ⇒ oculta la barra
        // CANAL con DUAL activo: fila de arriba = DUAL, fila de abajo = UNI
        if (dual && y >= 158 && y < 254) {
            boolean top = y < 206;
            boolean wasOn = echoOn;
            boolean oUni = echoOn && (ch == 0 || uni);
            boolean o3d = echoOn && ch != 0;
            if (top) o3d = !o3d; else oUni = !oUni;
            // With both rows off, ch and uni stay as they were for the next time ECO is switched
            // on.
            if (!oUni && !o3d) { // apagados los dos -> ECO se cierra y vuelve el icono FIJO
                echoOn = false; invalidate(); listener.onEcho(false);
            } else {
                // UNI only: ch becomes 0 and uni is left unchanged.
                if (!o3d) ch = 0;            // solo UNI
                else {
                    if (ch == 0) ch = 2;     // vuelve al canal por defecto
                    uni = oUni;
                }
                echoOn = true; invalidate();
                listener.onCh(ch, uni);
                // onCh is delivered before onEcho(true).
                if (!wasOn) listener.onEcho(true); // si estaba apagado, enciéndelo
            }
            return true;
        }
        // Maps back to the single-row layout: in DUAL, y=270 becomes 222, the MAPA row.
        if (dual && y >= 254) y -= 48; // DUAL desplaza 48 dp lo que hay bajo el canal
        if (y >= 62 && y < 110) listener.onNav("autopilot");
        else if (y >= 110 && y < 158) listener.onNav("raking");
        else if (y >= 158 && y < 206) { echoOn = !echoOn; invalidate(); listener.onEcho(echoOn); }
        else if (y >= 206 && y < 254) { mapOn = !mapOn; invalidate(); listener.onMap(mapOn); }
        else if (y >= 254 && y < 302) listener.onNav("settings");
        else if (y >= 308 && y < 356) listener.onNav("live");
        // Separator gaps, status rows and anything below are consumed without an action.
        return true;
    }
}
