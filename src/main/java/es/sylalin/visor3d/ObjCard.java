package es.sylalin.visor3d;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Tarjeta flotante con el tipo, la profundidad y las medidas de un objetivo; se coloca cerca
 *  del punto tocado, dentro de los márgenes del área disponible. */
class ObjCard extends FrameLayout {
    /** Datos del símbolo tocado. */
    static final class Obj {
        String k;          // tipo: "fish" | "tree" | "weed" | "rocky"; cualquier otro se muestra como piedra
        String title;      // título mostrado; si es null se usa la etiqueta del tipo
        float depth;       // profundidad en m
        float h;           // alto en m; 0 si no aplica
        float w;           // ancho en m; solo se muestra si hay alto
        float x, y;
        int color;         // color del punto junto al título
        boolean flt;
        int col;
    }
    /** Etiquetas de la tarjeta según el idioma. */
    static final class T {
        static String fish = "Pez";
        static String tree = "Rama / árbol hundido";
        static String rock = "Piedra";
        static String depth = "Profundidad";
        static String height = "Alto";
        static String width = "Ancho";
        static String go = "Ver en el ecograma";

        /** Rellena las etiquetas con las traducciones del idioma pedido; con otro idioma se mantienen las actuales. */
        static void set(String L) {
            if (L == null) return;
            String[] s; // fish, tree, rock, depth, height, width, go
            switch (L) {
                case "es": s = new String[] {"Pez", "Rama / árbol hundido", "Piedra", "Profundidad", "Alto", "Ancho", "Ver en el ecograma"}; break;
                case "ro": s = new String[] {"Pește", "Cracă / copac scufundat", "Piatră", "Adâncime", "Înălțime", "Lățime", "Vezi în ecogramă"}; break;
                case "en": s = new String[] {"Fish", "Sunken branch / tree", "Rock", "Depth", "Height", "Width", "Show in the echogram"}; break;
                case "fr": s = new String[] {"Poisson", "Branche / arbre immergé", "Pierre", "Profondeur", "Hauteur", "Largeur", "Voir dans l’échogramme"}; break;
                case "de": s = new String[] {"Fisch", "Versunkener Ast / Baum", "Stein", "Tiefe", "Höhe", "Breite", "Im Echogramm zeigen"}; break;
                case "it": s = new String[] {"Pesce", "Ramo / albero sommerso", "Sasso", "Profondità", "Altezza", "Larghezza", "Vedi nell’ecogramma"}; break;
                case "nl": s = new String[] {"Vis", "Gezonken tak / boom", "Steen", "Diepte", "Hoogte", "Breedte", "Toon in het echogram"}; break;
                case "pl": s = new String[] {"Ryba", "Zatopiona gałąź / drzewo", "Kamień", "Głębokość", "Wysokość", "Szerokość", "Pokaż na echogramie"}; break;
                case "bg": s = new String[] {"Риба", "Потънал клон / дърво", "Камък", "Дълбочина", "Височина", "Ширина", "Покажи в ехограмата"}; break;
                default: return;
            }
            // The order must match the comment above the arrays. The labels are static, so
            // changing them affects every card. An unknown code keeps whatever language was set
            // last.
            fish = s[0]; tree = s[1]; rock = s[2]; depth = s[3]; height = s[4]; width = s[5]; go = s[6];
        }
    }
    /** Etiquetas del fondo estimado según el idioma. */
    static final class T2 {
        static String mud = "Fango";
        static String sand = "Arena";
        static String gravel = "Grava";
        static String rock = "Piedra";
        static String rocky = "Fondo pedregoso";
        static String weed = "Vegetación";
        static String bottom = "Fondo";

        static void set(String L) {
            if (L == null) return;
            String[] s; // mud, sand, gravel, rock, rocky, weed, bottom
            switch (L) {
                case "es": s = new String[] {"Fango", "Arena", "Grava", "Piedra", "Fondo pedregoso", "Vegetación", "Fondo"}; break;
                case "ro": s = new String[] {"Mâl", "Nisip", "Pietriș", "Piatră", "Fund pietros", "Vegetație", "Fund"}; break;
                case "en": s = new String[] {"Mud", "Sand", "Gravel", "Rock", "Rocky bottom", "Vegetation", "Bottom"}; break;
                case "fr": s = new String[] {"Vase", "Sable", "Gravier", "Roche", "Fond rocailleux", "Végétation", "Fond"}; break;
                case "de": s = new String[] {"Schlamm", "Sand", "Kies", "Stein", "Steiniger Grund", "Pflanzen", "Grund"}; break;
                case "it": s = new String[] {"Fango", "Sabbia", "Ghiaia", "Roccia", "Fondale sassoso", "Vegetazione", "Fondo"}; break;
                case "nl": s = new String[] {"Slib", "Zand", "Grind", "Steen", "Stenige bodem", "Begroeiing", "Bodem"}; break;
                case "pl": s = new String[] {"Muł", "Piasek", "Żwir", "Kamień", "Kamieniste dno", "Roślinność", "Dno"}; break;
                case "bg": s = new String[] {"Тиня", "Пясък", "Чакъл", "Камък", "Каменисто дъно", "Растителност", "Дъно"}; break;
                default: return;
            }
            // Same order rule as T.set: the labels are shared by every card, and an unknown code
            // keeps the last values.
            mud = s[0]; sand = s[1]; gravel = s[2]; rock = s[3]; rocky = s[4]; weed = s[5]; bottom = s[6];
        }
    }

    private final float s;
    private final TextView title, rows, go;
    private final android.view.View dot;
    private Runnable onGo;

    ObjCard(Context ctx, float scale) {
        super(ctx);
        s = scale;
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xF00A0E1A);
        bg.setCornerRadius(12 * scale);
        // The border is at least 1 px wide, even when the scale is below 1.
        bg.setStroke(Math.max(1, Math.round(scale)), 0x24FFFFFF);
        setBackground(bg);
        setElevation(10 * scale);

        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(px(14), px(12), px(14), px(12));

        LinearLayout head = new LinearLayout(ctx);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(android.view.Gravity.CENTER_VERTICAL);
        dot = new android.view.View(ctx);
        LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(px(10), px(10));
        dp.rightMargin = px(8);
        head.addView(dot, dp);
        title = text(ctx, 13.5f, Typeface.BOLD, 0xFFFFFFFF);
        head.addView(title);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The right margin of 18, plus the 14 padding, leaves 32 for the 30-wide close button in
        // the corner.
        hp.bottomMargin = px(6); hp.rightMargin = px(18);
        col.addView(head, hp);

        rows = text(ctx, 12.5f, Typeface.NORMAL, 0xB8FFFFFF);
        rows.setLineSpacing(px(4), 1f);
        col.addView(rows);

        go = text(ctx, 12f, Typeface.BOLD, 0xFF04121D);
        go.setGravity(Gravity.CENTER);
        go.setPadding(px(10), px(9), px(10), px(9));
        GradientDrawable gb = new GradientDrawable();
        gb.setColor(UiOverlay.ACCENT);
        gb.setCornerRadius(8 * scale);
        go.setBackground(gb);
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gp.topMargin = px(10);
        col.addView(go, gp);
        addView(col, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Cerrar con la ×
        TextView x = text(ctx, 15f, Typeface.NORMAL, 0x99FFFFFF);
        x.setText("×");
        x.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams xp = new FrameLayout.LayoutParams(px(30), px(28));
        xp.gravity = Gravity.TOP | Gravity.END;
        addView(x, xp);
        x.setOnClickListener(v -> hide());

        go.setOnClickListener(v -> {
            // Hides before running the callback, so the callback sees the card already closed.
            hide();
            if (onGo != null) onGo.run();
        });

        setVisibility(GONE);
        setClickable(true); // consume los toques sobre la tarjeta
    }

    /** Formatea una distancia en m con cm cuando es inferior al metro (p. ej. 0,45 m → 45 cm). */
    private static String fmtDist(float m) {
        // The decimal mark is always a comma, whatever the language. Values from 0.995 to just
        // under 1 round to "100 cm". Example: 2.34 → "2,3 m".
        return m < 1f ? Math.round(m * 100f) + " cm"
                : String.format(java.util.Locale.US, "%.1f", m).replace('.', ',') + " m";
    }

    /** Muestra la ficha de {@code o} cerca de ({@code cx},{@code cy}) dentro de un área {@code w}×{@code h}. */
    void show(Obj o, float cx, float cy, int w, int h, Runnable onGo) {
        this.onGo = onGo;
        // Punto del color del objetivo.
        GradientDrawable dc = new GradientDrawable();
        dc.setShape(GradientDrawable.OVAL);
        dc.setColor(o.color);
        dot.setBackground(dc);
        // Título; las filas, en HTML con los valores en blanco y negrita.
        title.setText(o.title != null ? o.title : (o.k.equals("fish") ? T.fish : o.k.equals("tree") ? T.tree
                : o.k.equals("weed") ? T2.weed : o.k.equals("rocky") ? T2.rocky : T.rock));
        StringBuilder body = new StringBuilder();
        body.append(T.depth).append(": <b><font color='#FFFFFF'>")
                .append(String.format(java.util.Locale.US, "%.1f", o.depth).replace('.', ',')).append(" m</font></b>");
        // Width is never shown without a positive height.
        if (o.h > 0) {
            body.append("<br>").append(T.height).append(": <b><font color='#FFFFFF'>").append(fmtDist(o.h)).append("</font></b>");
            if (o.w > 0)
                body.append(" · ").append(T.width).append(": <b><font color='#FFFFFF'>").append(fmtDist(o.w)).append("</font></b>");
        }
        rows.setText(Html.fromHtml(body.toString()));
        go.setText(T.go);
        // The button shows only with a callback and a column to go to (a bottom card tapped off
        // the track has col -1); onGo is replaced on every show.
        go.setVisibility(onGo != null && o.col >= 0 ? VISIBLE : GONE);

        // Ancho según el título y la última línea de las filas, acotado al área disponible.
        int maxW = Math.min(px(260), w - px(24));
        // Only the title and the last text line of the rows are measured. Html.fromHtml turns each
        // <br> into a line break. The title gets 36 extra: dot 10, its margin 8 and the right
        // margin 18 kept for the close button. The +28 covers the 14 + 14 side padding. Example at
        // scale 2: a 150 px title gives 150 + 72 + 56 = 278 px.
        float contentW = Math.max(title.getPaint().measureText(title.getText().toString()) + px(36),
                rows.getPaint().measureText(rows.getText().toString().split("\n")[
                        rows.getText().toString().split("\n").length - 1])) + px(28);
        // Clamped to between 190 and 260 dp, and to the area width less 24 dp. The 190 minimum
        // wins when the area is narrower than that.
        int cardW = Math.max(px(190), Math.min(maxW, Math.round(contentW)));
        // The card is measured here, before layout, so its height is known for placing it above
        // the touch point.
        measure(MeasureSpec.makeMeasureSpec(cardW, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
        int cardH = getMeasuredHeight();
        LayoutParams lp = new LayoutParams(cardW, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A la derecha y encima del toque; luego se ciñe a los márgenes del área.
        lp.leftMargin = Math.round(Math.max(12 * s, Math.min(w - cardW - 12 * s, cx + 14 * s)));
        // When there is no room above the touch, the card is pinned 12 dp from the top and may
        // cover the touched point.
        lp.topMargin = Math.round(Math.max(12 * s, Math.min(h - cardH - 12 * s, cy - cardH - 14 * s)));
        setLayoutParams(lp);
        setVisibility(VISIBLE);
        bringToFront();
    }

    void hide() { setVisibility(GONE); }

    boolean isOpen() { return getVisibility() == VISIBLE; }

    /**
     * Converts dp to pixels using the scale passed to the constructor.
     */
    private int px(float dp) { return Math.round(dp * s); }

    private TextView text(Context ctx, float sp, int style, int color) {
        TextView t = new TextView(ctx);
        // The size is given in pixels, so the system font scale does not apply.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * s);
        t.setTextColor(color);
        t.setTypeface(Typeface.create(Typeface.DEFAULT, style));
        t.setIncludeFontPadding(false);
        return t;
    }
}
