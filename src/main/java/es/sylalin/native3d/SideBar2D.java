/*
 * Draws a 56 dp wide vertical strip of asset icons on a translucent backdrop and maps taps in it
 * to listener callbacks. It starts hidden; show4s makes it visible and schedules the hide runnable
 * 4 seconds later on the main thread, and a tap above the first divider hides it at once. Icon
 * slots in onDraw and tap bands in onTouchEvent use the same dp offsets, so changing one means
 * changing the other.
 */
package es.sylalin.native3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;

/**
 * Side toolbar drawn on a Canvas. show4s() shows it for four seconds;
 * tapping the logo area hides it at once.
 */
final class SideBar2D extends View {

    interface Listener {
        void onNav(String target);
        void onEcho(boolean on);
        void onMap(boolean on);
    }

    /**
     * Selects the on or off icon in onDraw; flipped by taps, after which the listener gets the new
     * value.
     */
    boolean echoOn = true;
    boolean mapOn = true;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    /**
     * SRC_IN keeps each bitmap's alpha but replaces its colours with one flat colour, used for
     * icons drawn with tint set.
     */
    private final Paint grey = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Listener listener;
    private final float density;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean shown;
    private final Bitmap logo, auto, grid, gear, coneOn, coneOff, bathyOn, bathyOff, histOn, cov, sat, batt;
    private final Runnable hide = new Runnable() {
        @Override public void run() { shown = false; setVisibility(GONE); }
    };

    SideBar2D(Context c, Listener l) {
        super(c);
        this.listener = l;
        density = getResources().getDisplayMetrics().density;
        grey.setColorFilter(new PorterDuffColorFilter(0xff5b5b5b, PorterDuff.Mode.SRC_IN));
        logo = loadBitmap("brandlogo.png", true);
        auto = loadBitmap("sb_autopilot", false);
        grid = loadBitmap("sb_grid", false);
        gear = loadBitmap("sb_settings", false);
        coneOn = loadBitmap("sb_cone_on", false);
        coneOff = loadBitmap("sb_cone_off", false);
        bathyOn = loadBitmap("sb_bathy_on", false);
        bathyOff = loadBitmap("sb_bathy_off", false);
        histOn = loadBitmap("sb_hist_on", false);
        cov = loadBitmap("sb_cov0", false);
        sat = loadBitmap("sb_sat0", false);
        batt = loadBitmap("sb_batt0", false);
        setVisibility(GONE);
    }

    /**
     * Root names are opened as given; other names map to ultra3d/replay/<name>.png. A failed root
     * load falls back to "logo" in that folder, and a failed icon yields null, which draw skips.
     */
    private Bitmap loadBitmap(String name, boolean root) {
        try {
            String p = root ? name : "ultra3d/replay/" + name + ".png";
            InputStream is = getContext().getAssets().open(p);
            Bitmap b = BitmapFactory.decodeStream(is);
            is.close();
            return b;
        } catch (Exception e) {
            return root ? loadBitmap("logo", false) : null;
        }
    }

    /**
     * Removing the pending hide first makes repeated calls restart the 4 s countdown.
     */
    void show4s() {
        shown = true;
        setVisibility(VISIBLE);
        bringToFront();
        handler.removeCallbacks(hide);
        handler.postDelayed(hide, 4000);
    }

    boolean isOpen() { return shown; }

    @Override
    protected void onDraw(Canvas cv) {
        float w = 56 * density, h = getHeight();
        paint.setColor(0xbf000000); paint.setStyle(Paint.Style.FILL);
        cv.drawRect(0, 0, w, h, paint);
        if (logo != null) {
            float lh = 36 * density, lw = Math.min(64 * density, logo.getWidth() * lh / logo.getHeight());
            cv.drawBitmap(logo, null, new RectF((w - lw) / 2f, 15 * density, (w + lw) / 2f, 15 * density + lh), paint);
        }
        // group: tools
        paint.setColor(0xffffffff);
        cv.drawRect(0, 61 * density, w, 62 * density, paint);
        draw(cv, auto, ic(62, 48, 24), true);
        draw(cv, grid, ic(110, 48, 24), true);
        draw(cv, echoOn ? coneOn : coneOff, ic(158, 48, 24), false);
        draw(cv, mapOn ? bathyOn : bathyOff, ic(206, 48, 24), false);
        draw(cv, gear, ic(254, 48, 24), true);
        paint.setColor(0xffffffff);
        cv.drawRect(0, 302 * density, w, 303 * density, paint);
        draw(cv, histOn, ic(308, 48, 24), false);
        cv.drawRect(0, 361 * density, w, 362 * density, paint);
        draw(cv, cov, ic(367, 44, 28), false);
        draw(cv, sat, ic(411, 44, 24), false);
        draw(cv, batt, ic(455, 44, 24), false);
    }

    /**
     * Square box of sizeDp, 16 dp from the left, centred in a cell starting at topDp: with density
     * 2, ic(62, 48, 24) gives left 32, top 148, right 80, bottom 196.
     */
    private RectF ic(float topDp, float cellDp, float sizeDp) {
        float cy = (topDp + cellDp / 2f) * density;
        float s = sizeDp * density;
        return new RectF(16 * density, cy - s / 2f, 16 * density + s, cy + s / 2f);
    }

    /**
     * Fits the bitmap in the box keeping its aspect ratio and centres it: a 96×48 bitmap in a
     * 48×48 box is drawn 48×24.
     */
    private void draw(Canvas cv, Bitmap b, RectF box, boolean tint) {
        if (b == null) return;
        float s = Math.min(box.width() / b.getWidth(), box.height() / b.getHeight());
        float w = b.getWidth() * s, h = b.getHeight() * s;
        cv.drawBitmap(b, null, new RectF(box.centerX() - w / 2f, box.centerY() - h / 2f,
                box.centerX() + w / 2f, box.centerY() + h / 2f), tint ? grey : paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX();
        // x stays in pixels for the strip test, while y is turned into dp to match the layout
        // offsets.
        float y = e.getY() / density;
        // Touches right of the strip are left unconsumed.
        if (x > 56 * density) return false;
        // Other actions inside the strip are consumed so ACTION_UP still arrives; taps act on
        // release only.
        if (e.getActionMasked() != MotionEvent.ACTION_UP) return true;
        if (y < 61) { hide.run(); return true; }   // brand closes the menu
        // Bands from 62 to 302 dp are the 48 dp icon cells; the divider gap from 302 to 308 and
        // everything from 356 down consume the tap without an action.
        if (y >= 62 && y < 110) listener.onNav("autopilot");
        else if (y >= 110 && y < 158) listener.onNav("raking");
        else if (y >= 158 && y < 206) { echoOn = !echoOn; invalidate(); listener.onEcho(echoOn); }
        else if (y >= 206 && y < 254) { mapOn = !mapOn; invalidate(); listener.onMap(mapOn); }
        else if (y >= 254 && y < 302) listener.onNav("settings");
        else if (y >= 308 && y < 356) listener.onNav("live");
        return true;
    }
}
