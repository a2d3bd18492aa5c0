/*
 * Builds a floating waypoint card in code and places it next to an anchor point inside a parent
 * panel of size pw by ph. show() fills the texts, measures the card at a chosen width, positions
 * it through FrameLayout margins and records the opening time. Each action button then goes
 * through close() and one Listener callback. The shared state is the listener, the opening time
 * used by the 400 ms tap gate, and the armed time of the two-tap IR confirmation, which disarm()
 * and a delayed main-thread runnable clear.
 */
package es.sylalin.native3d;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/** Ficha flotante de un waypoint, colocada ARRIBA del ancla (o debajo si no
 *  cabe) y centrada en horizontal sobre ella. Botones ECO / IR / BORRAR y una
 *  X de cierre. IR pide un segundo toque de confirmacion antes de 4 s; el
 *  debounce de apertura evita que el toque que abre la ficha caiga en un boton. */
class WpCard extends FrameLayout {
    /**
     * Callbacks run from click handlers on the UI thread. close() fires onClose before each of
     * onEcho, onGo and onDel, so the card is already hidden when an action runs.
     */
    interface Listener { void onEcho(); void onGo(); void onDel(); void onClose(); }

    private final float d;                       // densidad (px = dp * d)
    /**
     * Bound to the main looper, so the delayed disarm runnable runs on the UI thread and may
     * change bGo directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // ─── fila de botones (peso 1 cada uno: mismo ancho)
    private final TextView bEcho, bGo, bDel;

    private final TextView title, sub;

    // ─── estado ─────────────────────────────────────────────────────────────
    private Listener listener;
    /**
     * Set at the end of show(), after the layout params are applied; every action button ignores
     * taps until 400 ms past this value, but the X does not.
     */
    private long openT;                 // ms de apertura de la card (debounce de apertura)
    /**
     * Any value older than 4000 ms also counts as disarmed, which is why 0 works: now - 0 always
     * exceeds 4000.
     */
    private long armed;                 // ms del primer toque de IR (0 = desarmado)

    WpCard(Context ctx, float density) {
        super(ctx);
        d = density;

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xF00A0E1A);
        bg.setCornerRadius(14 * d);
        // The stroke is at least 1 px even when the density rounds to 0.
        bg.setStroke(Math.max(1, Math.round(d)), 0x24FFFFFF);
        setBackground(bg);
        setElevation(12 * d);

        LinearLayout body = new LinearLayout(ctx);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(px(16), px(14), px(16), px(14));

        title = text(ctx, 15, Typeface.BOLD, 0xFFFFFFFF);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tp.rightMargin = px(26);            // hueco para la X en la esquina
        body.addView(title, tp);

        sub = text(ctx, 11, Typeface.NORMAL, 0x99FFFFFF);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.topMargin = px(3);
        sp.bottomMargin = px(10);
        body.addView(sub, sp);

        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // With baseline alignment off, the row places children by their layout rather than lining
        // up their text baselines.
        row.setBaselineAligned(false);
        bEcho = button(ctx, 0x2E26B6FE);
        bGo = button(ctx, 0x2E26B6FE);
        bDel = button(ctx, 0x33FF4D5E);
        TextView[] bs = {bEcho, bGo, bDel};
        for (int i = 0; i < bs.length; i++) {
            // Width 0 with weight 1 makes the row split its width equally among the three buttons;
            // the 8dp left margins on the second and third buttons are the two gaps that show()
            // adds as px(16).
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            if (i > 0) bp.leftMargin = px(8);
            row.addView(bs[i], bp);
        }
        body.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The body fills whatever width show() chooses; the X is added after it, so it draws on
        // top and FrameLayout offers it touches in that corner first.
        addView(body, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // X de cierre (esquina superior derecha).
        TextView x = text(ctx, 26, Typeface.NORMAL, 0xB3FFFFFF);
        x.setText("\u00D7");
        x.setGravity(Gravity.CENTER);
        addView(x, new LayoutParams(px(44), px(44), Gravity.TOP | Gravity.END));
        // The X closes at once, with no opening debounce and no confirmation.
        x.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { close(); }
        });

        // La puerta de debounce evita que el toque de apertura caiga en un boton.
        bEcho.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                // Echo acts only when show() enabled it through echoable.
                if (isPastOpenDelay() && bEcho.isEnabled()) { close(); listener.onEcho(); }
            }
        });
        bGo.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                if (!isPastOpenDelay()) return;
                long now = System.currentTimeMillis();
                // Example: disarmed (armed = 0), so a tap at t arms; a second tap at t+2500 gives
                // 2500, not over 4000, and goes; a tap at t+4100 re-arms instead.
                if (now - armed > 4000L) {            // primer toque: pide confirmacion
                    armed = now;
                    bGo.setText(Pins.T.goConfirm);
                    setBtnBg(bGo, 0x8C26B6FE, 0xFF26B6FE);
                    handler.postDelayed(new Runnable() {
                        @Override public void run() {
                            // The time check skips a newer arming. Example: armed at t, card
                            // reopened (show disarms) and armed again at t+3000; the first
                            // runnable fires at t+4000, sees 1000 ms and leaves it; the second one
                            // disarms at t+7000.
                            if (System.currentTimeMillis() - armed >= 3900L) disarm();
                        }
                    }, 4000L);
                } else {                              // segundo toque: ir
                    // close() runs first, so onClose reaches the listener before onGo.
                    close();
                    listener.onGo();
                }
            }
        });
        bDel.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                // Delete acts on a single tap; only IR asks for confirmation.
                if (isPastOpenDelay()) { close(); listener.onDel(); }
            }
        });

        // Hidden until show(); clickable so taps on the card's empty areas are consumed rather
        // than passed to views underneath.
        setVisibility(GONE);
        setClickable(true);                 // absorbe toques sobre la tarjeta
    }

    // ─── API ────────────────────────────────────────────────────────────────
    /** Muestra la ficha arriba de (ax,ay). (pw,ph) = tamaño del panel. */
    void show(String name, double lat, double lon, boolean echoable,
              float ax, float ay, int pw, int ph, Listener l) {
        // The listener is replaced on each show, and close() and the buttons use whichever was set
        // last.
        listener = l;
        title.setText(name == null ? "" : name);
        // Locale.US forces a dot as the decimal separator, with six decimals per coordinate.
        sub.setText(String.format(Locale.US, "%.6f, %.6f", lat, lon));
        bEcho.setText(Pins.T.echo);
        bGo.setText(Pins.T.go);
        bDel.setText(Pins.T.del);
        bEcho.setEnabled(echoable);
        bEcho.setAlpha(echoable ? 1f : 0.35f);
        // Resets IR to its unarmed text and colours, so a confirmation pending from an earlier
        // opening does not carry over.
        disarm();

        // Ancho minimo para el texto mas largo de los botones (que comparten
        // ancho por igual), para el titulo y para la linea de coordenadas.
        float maxBtn = 0, el;
        // The labels are set above first, so measureText sees the current texts; the extra 18dp
        // covers each button's 8dp side padding.
        for (TextView b : new TextView[]{bEcho, bGo, bDel}) {
            el = b.getPaint().measureText(b.getText().toString()) + px(18);
            if (el > maxBtn) maxBtn = el;
        }
        // The three equal buttons need three times the widest one plus two 8dp gaps; the title
        // adds its 26dp X margin; the final 32dp is the body's 16dp padding on each side.
        float needRow = maxBtn * 3 + px(16);
        float needTitle = title.getPaint().measureText(title.getText().toString()) + px(26);
        float needSub = sub.getPaint().measureText(sub.getText().toString());
        float need = Math.max(Math.max(needRow, needTitle), needSub) + px(32);
        // Example at d = 3, pw = 1080: need 700 px gives max(900, 700) = 900, then min(1020, 900)
        // = 900. The width is never under 300dp unless the panel is narrower than 320dp.
        int desired = Math.min(pw - px(20), Math.max(px(300), Math.round(need)));
        // Measuring now, before layout, gives the height mh needed to choose above or below; the
        // height is capped at the panel height.
        measure(MeasureSpec.makeMeasureSpec(desired, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(ph, MeasureSpec.AT_MOST));
        int mh = getMeasuredHeight();
        float left = ax - desired / 2f;
        float top = ay - mh - 24 * d;       // ARRIBA del ancla
        // Example at d = 3: ay = 200, mh = 400 gives top = 200 - 400 - 72 = -272, below 30, so top
        // = min(1920 - 400 - 30, 200 + 120) = 320.
        if (top < 10 * d) top = Math.min(ph - mh - 10 * d, ay + 40 * d);   // no cabe arriba: debajo
        // desired is at most pw minus 20dp, so the upper bound never falls below the lower one.
        // Example: ax = 100 gives left = -350, raised to 30; the cap pw - desired - 30 = 150
        // leaves it at 30.
        left = Math.min(pw - desired - 10 * d, Math.max(10 * d, left));
        // With default gravity, the margins of these FrameLayout params act as left and top
        // offsets inside the parent.
        LayoutParams lp = new LayoutParams(desired, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = Math.round(left);
        lp.topMargin = Math.round(top);
        setLayoutParams(lp);

        // Set last, so the 400 ms gate counts from the moment the card becomes visible.
        openT = System.currentTimeMillis();
        setVisibility(VISIBLE);
        bringToFront();
    }

    void close() {
        // This guard means a repeated close, or a close on a hidden card, never fires onClose a
        // second time.
        if (getVisibility() != VISIBLE) return;
        setVisibility(GONE);
        if (listener != null) listener.onClose();
    }

    boolean isOpen() { return getVisibility() == VISIBLE; }

    // ─── internos ───────────────────────────────────────────────────────────
    private boolean isPastOpenDelay() {
        // Example: opened at t, a tap at t+300 gives 300, not over 400, and is ignored; a tap at
        // t+401 passes.
        return System.currentTimeMillis() - openT > 400L;
    }

    private void disarm() {
        armed = 0;
        bGo.setText(Pins.T.go);
        setBtnBg(bGo, 0x2E26B6FE, 0x29FFFFFF);
    }

    /**
     * Rounds dp to whole pixels, e.g. with d = 2.625, px(16) = 42.
     */
    private int px(float dp) { return Math.round(dp * d); }

    private TextView text(Context ctx, float sp, int style, int color) {
        TextView t = new TextView(ctx);
        // The size is set in raw pixels as sp*d, so text scales with density but ignores the
        // user's font-size setting.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * d);
        t.setTextColor(color);
        t.setTypeface(Typeface.create(Typeface.DEFAULT, style));
        t.setIncludeFontPadding(false);
        return t;
    }

    private TextView button(Context ctx, int fillARGB) {
        TextView b = text(ctx, 14, Typeface.BOLD, 0xFFFFFFFF);
        b.setGravity(Gravity.CENTER);
        b.setMinHeight(px(46));
        b.setSingleLine(true);                    // una sola linea
        b.setEllipsize(TextUtils.TruncateAt.END); // si falta espacio: elipsis
        b.setPadding(px(8), px(9), px(8), px(9));
        // This stroke colour is the same one disarm() restores on IR.
        setBtnBg(b, fillARGB, 0x29FFFFFF);
        return b;
    }

    /**
     * Builds a new drawable on every call, so each button has its own background and changing IR's
     * colours leaves the others alone.
     */
    private void setBtnBg(TextView b, int fillARGB, int strokeARGB) {
        GradientDrawable s = new GradientDrawable();
        s.setColor(fillARGB);
        s.setCornerRadius(10 * d);
        s.setStroke(Math.max(1, Math.round(d)), strokeARGB);
        b.setBackground(s);
    }
}
