package es.sylalin.visor3d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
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

/**
 * Minicard en la posición del waypoint seleccionado: acciones directas (ECHO /
 * GO / DEL / ×). Se posiciona con márgenes dentro del FrameLayout padre a partir
 * de coordenadas de pantalla.
 */
class WpCard extends FrameLayout {

    /** Modo solo lectura: oculta GO y DEL. */
    static boolean READ_ONLY;

    /** Muestra u oculta el botón ECHO. */
    boolean showEcho = true;

    /**
     * Callbacks run on the main thread from the click handlers. onClose fires on every close of an
     * open card, including just before onEcho, onGo and onDel.
     */
    interface Listener {
        void onClose();

        void onDel();

        void onEcho();

        void onGo();
    }

    private Listener listener;
    private long openT;            // ms de apertura (inicio de la ventana antitáctil)
    private final float unit;
    private final TextView title;
    private final TextView sub;
    private final View wEcho;
    private final TextView bEcho;
    private final View wDel;
    private final TextView bDel;
    private final View goAction;     // contenedor del botón GO (hijos: icono + label)
    private final View goIcon;       // tile del icono: se redibuja al armar/desarmar (blanco↔acento)
    private final TextView goLabel;  // texto GO ↔ confirmación al armar
    private long armed;              // 0 = desarmado · >0 = confirmación visible desde ese ms
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int goCol = Color.WHITE; // estado del botón GO: reposo blanco / armado acento

    WpCard(Context ctx, float unit) {
        super(ctx);
        this.unit = unit;
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC000000);
        bg.setCornerRadius(9 * unit);
        setBackground(bg);
        setElevation(12 * unit);

        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(toPx(12), toPx(9), toPx(12), toPx(5));

        title = text(ctx, 17, Typeface.BOLD, Replay2D.ACCENT);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams lpT = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpT.rightMargin = toPx(22);           // deja libre la zona de la × de cierre
        col.addView(title, lpT);

        sub = text(ctx, 11.5f, Typeface.NORMAL, Color.WHITE);
        LinearLayout.LayoutParams lpS = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpS.topMargin = toPx(4);
        lpS.bottomMargin = toPx(5);
        col.addView(sub, lpS);

        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBaselineAligned(false);
        // cada acción = icono arriba + texto abajo
        bEcho = label(ctx, Replay2D.ACCENT);
        goLabel = label(ctx, Color.WHITE);
        bDel = label(ctx, Color.RED);
        wEcho = action(ctx, 0, bEcho);
        goAction = action(ctx, 1, goLabel);
        wDel = action(ctx, 2, bDel);
        // This relies on action() adding the icon tile as child 0 and the label as child 1.
        goIcon = ((LinearLayout) goAction).getChildAt(0); // el tile del icono (redibujable)
        View[] acts = {wEcho, goAction, wDel};
        for (View a : acts) {
            row.addView(a, new LinearLayout.LayoutParams(0, toPx(44), 1f));
        }
        // READ_ONLY is read here and in show(). Clearing it later does not bring back buttons
        // hidden here.
        if (READ_ONLY) {
            goAction.setVisibility(View.GONE);
            wDel.setVisibility(View.GONE);
        }
        col.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        addView(col, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView x = text(ctx, 21, Typeface.NORMAL, Color.WHITE);
        x.setText("×");
        x.setGravity(Gravity.CENTER);
        addView(x, new FrameLayout.LayoutParams(toPx(36), toPx(36),
                Gravity.TOP | Gravity.END));
        x.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        wEcho.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isGuardPassed() && wEcho.isEnabled()) {
                    close();
                    listener.onEcho();
                }
            }
        });
        // GO: doble toque. El primer toque arma la confirmación durante 4 s; el segundo
        // dentro de esa ventana envía. La card no se cierra al armar.
        goAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard is checked before arming, so a tap inside the first 400 ms neither
                // arms nor sends.
                if (!isGuardPassed()) return;
                long now = System.currentTimeMillis();
                // armed == 0 makes now - armed huge, so a disarmed button always arms. A second
                // tap more than 4000 ms after arming re-arms instead of sending.
                if (now - armed > 4000) { // primer toque: armar
                    armed = now;
                    goLabel.setText(Pins.T.goConfirm);
                    goCol = Replay2D.ACCENT;
                    goLabel.setTextColor(goCol);
                    goIcon.invalidate();
                    // This is not cancelled when a new arm happens. Each pending task compares
                    // against the latest armed value instead.
                    handler.postDelayed(new Runnable() {
                        @Override public void run() {
                            // An older task from a previous arm finds a newer armed value less
                            // than 3900 ms old and leaves it armed. The 100 ms slack covers
                            // posting delay. Example: armed at t=0, the task runs at about 4000,
                            // the gap is at least 3900, so it disarms.
                            if (System.currentTimeMillis() - armed >= 3900) disarm();
                        }
                    }, 4000);
                } else { // 2.º toque en ventana → enviar
                    close();
                    listener.onGo();
                }
            }
        });
        wDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isGuardPassed()) {
                    close();
                    listener.onDel();
                }
            }
        });

        setVisibility(GONE);
        setClickable(true); // que el toque dentro no atraviese a la vista de debajo
    }

    /** Ventana antitáctil: los botones no responden hasta 400 ms tras abrir la card. */
    private boolean isGuardPassed() {
        // openT starts at 0, so before the first show() the guard already passes.
        return System.currentTimeMillis() - openT > 400;
    }

    private void disarm() {
        armed = 0;
        goLabel.setText(Pins.T.go);
        goCol = Color.WHITE;
        goLabel.setTextColor(goCol);
        goIcon.invalidate();
    }

    /** Abre la card junto al wp (px de pantalla), acotada al canvas {cw,ch}. */
    void show(String name, double lat, double lon, boolean hasEcho,
              float sx, float sy, int cw, int ch, Listener l) {
        listener = l;
        title.setText(name == null ? "" : name);
        // Locale.US keeps a dot as the decimal separator, e.g. "40.416775, -3.703790".
        sub.setText(String.format(Locale.US, "%.6f, %.6f", lat, lon));
        bEcho.setText(Pins.T.echo);
        goLabel.setText(Pins.T.go);
        bDel.setText(Pins.T.del);

        wEcho.setEnabled(hasEcho);
        wEcho.setAlpha(hasEcho ? 1f : 0.35f);
        wEcho.setVisibility(showEcho ? View.VISIBLE : View.GONE);
        // GO is shown only when WpDialog.boatLinked() is true, and never when READ_ONLY.
        if (!READ_ONLY) goAction.setVisibility(WpDialog.boatLinked(getContext()) ? View.VISIBLE : View.GONE);
        // This also resets goLabel to the plain GO text before it is measured below.
        disarm(); // estado limpio a cada apertura

        // Ancho mínimo = el botón más ancho (con padding horizontal) × nº de visibles:
        // las tres celdas weight=1 quedan iguales y el texto no se troncha.
        float pad = toPx(12);
        float longest = 0f;
        int vis = 0;
        View[] acts = {wEcho, goAction, wDel};
        TextView[] labs = {bEcho, goLabel, bDel};
        for (int i = 0; i < 3; i++) {
            // Hidden buttons neither count nor widen the card.
            if (acts[i].getVisibility() != View.VISIBLE) continue;
            vis++;
            float w = labs[i].getPaint().measureText(labs[i].getText().toString());
            // en GO debe caber también el texto de confirmación (el armado no puede ensanchar la card)
            if (i == 1) w = Math.max(w, labs[i].getPaint().measureText(Pins.T.goConfirm));
            // Example: labels 40, 28 and 32 px with a 12 px pad give longest 52. With three
            // visible buttons the row needs 156 px.
            longest = Math.max(longest, w + pad);
        }
        // The extra 24 covers the 22 dp right margin that keeps the title clear of the ×.
        float titleW = title.getPaint().measureText(title.getText().toString()) + toPx(24);
        float subW = sub.getPaint().measureText(sub.getText().toString());
        // The width is at least 130 dp but never more than the canvas minus 20 dp. The outer min
        // wins on narrow canvases.
        int W = Math.min(cw - toPx(20), Math.max(toPx(130), Math.round(Math.max(longest * vis,
                Math.max(titleW, subW)) + toPx(24))));
        // The card is measured now so its height is known before it is placed. Height is capped at
        // the canvas height.
        measure(MeasureSpec.makeMeasureSpec(W, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(ch, MeasureSpec.AT_MOST));
        int ch2 = getMeasuredHeight();
        float left = sx - W / 2f;
        // By default the card sits centred above the point, with a 24-unit gap.
        float top = sy - ch2 - 24 * unit;
        // If that would leave less than 10 units at the top, the card goes 40 units below the
        // point instead, but not past the bottom margin.
        if (top < 10 * unit) top = Math.min(ch - ch2 - 10 * unit, sy + 40 * unit);
        // This keeps a 10-unit margin on both sides. Because W ≤ cw - 20 dp, the left bound never
        // exceeds the right one.
        left = Math.min(cw - W - 10 * unit, Math.max(10 * unit, left));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(W, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = Math.round(left);
        lp.topMargin = Math.round(top);
        setLayoutParams(lp);
        // The guard window starts only after placement, just before the card becomes visible.
        openT = System.currentTimeMillis(); // arranca la ventana antitáctil al mostrarse
        setVisibility(VISIBLE);
        bringToFront();
    }

    void close() {
        // The visibility check makes repeat closes no-ops, so onClose fires once per opening.
        if (getVisibility() == VISIBLE) {
            setVisibility(GONE);
            if (listener != null) listener.onClose();
        }
    }

    boolean isOpen() {
        return getVisibility() == VISIBLE;
    }

    private int toPx(float dp) {
        return Math.round(dp * unit);
    }

    private TextView text(Context ctx, float sp, int style, int col) {
        TextView t = new TextView(ctx);
        // Sizes are given as dp-like values scaled by unit and applied in px, not as system sp.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * unit);
        t.setTextColor(col);
        t.setTypeface(Typeface.create(Typeface.DEFAULT, style));
        t.setIncludeFontPadding(false);
        return t;
    }

    /** Etiqueta (debajo del icono) con el color dado. */
    private TextView label(Context ctx, int color) {
        TextView t = text(ctx, 11.0f, Typeface.NORMAL, color);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);
        return t;
    }

    /** Botón = icono vectorial arriba + texto abajo. kind: 0 eco, 1 go, 2 del.
     *  El icono se dibuja en onDraw, así su color sigue a goCol al invalidarlo. */
    private View action(Context ctx, final int kind, TextView label) {
        LinearLayout b = new LinearLayout(ctx);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setGravity(Gravity.CENTER);
        View icon = new View(ctx) {
            private final Paint ip = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override
            protected void onDraw(Canvas c) {
                // The icons are drawn on a 30-unit grid. 30 × 0.73 = 21.9 units fills the 22 dp
                // tile.
                float D = unit * 0.73f;
                // goCol is read on each draw, so invalidating the tile is enough to recolour the
                // GO arrow.
                ip.setColor(kind == 0 ? Replay2D.ACCENT : kind == 1 ? goCol : 0xFFFF0000);
                ip.setStrokeJoin(Paint.Join.ROUND);
                ip.setStrokeCap(Paint.Cap.ROUND);
                if (kind == 0) { // ECHO: marco redondeado con una onda
                    ip.setStyle(Paint.Style.STROKE);
                    ip.setStrokeWidth(2.4f * D);
                    c.drawRoundRect(new RectF(3.5f * D, 5f * D, 26.5f * D, 25f * D), 3f * D, 3f * D, ip);
                    Path a = new Path();
                    a.moveTo(3.5f * D, 19f * D);
                    a.cubicTo(9f * D, 11f * D, 12f * D, 11f * D, 16f * D, 16f * D);
                    a.cubicTo(20f * D, 21f * D, 22.5f * D, 16f * D, 26.5f * D, 12f * D);
                    c.drawPath(a, ip);
                } else if (kind == 1) { // GO = flecha plena
                    ip.setStyle(Paint.Style.FILL);
                    Path p = new Path();
                    p.moveTo(15f * D, 3.5f * D);
                    p.lineTo(24.5f * D, 26f * D);
                    p.lineTo(15f * D, 20.5f * D);
                    p.lineTo(5.5f * D, 26f * D);
                    p.close();
                    c.drawPath(p, ip);
                } else { // papelera dentro de un círculo
                    ip.setStyle(Paint.Style.STROKE);
                    ip.setStrokeWidth(2.4f * D);
                    c.drawCircle(15f * D, 15f * D, 12.6f * D, ip);
                    ip.setStyle(Paint.Style.FILL);
                    c.drawRoundRect(new RectF(10.5f * D, 12.6f * D, 19.5f * D, 22.5f * D), 1.5f * D, 1.5f * D, ip);
                    c.drawRect(9f * D, 9.6f * D, 21f * D, 11.6f * D, ip);
                    c.drawRect(13f * D, 7.6f * D, 17f * D, 9.6f * D, ip);
                }
            }
        };
        b.addView(icon, new LinearLayout.LayoutParams(toPx(22), toPx(22)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = toPx(2);
        b.addView(label, lp);
        return b;
    }
}
