/*
 * Builds a floating card that shows a tapped 3D object's name, depth and size, with a button that
 * runs an action supplied by the caller. The card starts hidden. show fills the title and rows
 * from an Obj and the current T/T2 strings, measures itself to choose a width, places itself next
 * to the touch point inside the parent, and then becomes visible. The close button hides the card;
 * the go button hides it and then runs the stored onGo. T.set and T2.set replace static texts
 * shared by every card, so a language change shows only on the next show call.
 */
package es.sylalin.native3d;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tarjeta flotante con los datos de un objeto tocado en el visor 3D: tipo, profundidad,
 * medidas y un botón para saltar al ecograma.
 */
class ObjCard extends FrameLayout
{
    /**
     * El objeto que muestra la tarjeta. {@code k} es su tipo ("fish", "tree", "weed", "rocky" o
     * piedra); {@code h} y {@code w} son alto y ancho en metros y solo se muestran si son &gt; 0;
     * con {@code col} &lt; 0 no hay salto al ecograma.
     */
    static final class Obj
    {
        /**
         * When non-null, this replaces the name that show would otherwise derive from k.
         */
        String title;
        /**
         * show calls k.equals without a null check, so k must be set whenever title is null.
         */
        String k;
        float  depth;
        float  h;
        float  w;
        /**
         * Color of the oval dot beside the title.
         */
        int    color;
        /**
         * show only tests whether this is at least 0, to decide if the go button appears.
         */
        int    col;
        boolean flt;
        float x;
        float y;
    }

    /** Textos de la tarjeta; {@link #set} los cambia al idioma pedido. */
    static final class T
    {
        /**
         * These fields are static, so every card reads the most recent values.
         */
        static String fish = "Pez";
        static String tree = "Rama / árbol hundido";
        static String rock = "Piedra";
        static String depth  = "Profundidad";
        static String height = "Alto";
        static String width  = "Ancho";
        static String go = "Ver en el ecograma";

        static void set(String lang)
        {
            // A null code, or one with no case below (including "es"), returns early and keeps
            // whatever texts were last set.
            if (lang == null) return;
            String[] s;
            switch (lang)
            {
                case "en": s = new String[]{"Fish", "Sunken branch / tree", "Rock", "Depth", "Height", "Width", "Show in the echogram"}; break;
                case "fr": s = new String[]{"Poisson", "Branche / arbre immergé", "Pierre", "Profondeur", "Hauteur", "Largeur", "Voir dans l’échogramme"}; break;
                case "de": s = new String[]{"Fisch", "Versunkener Ast / Baum", "Stein", "Tiefe", "Höhe", "Breite", "Im Echogramm zeigen"}; break;
                case "it": s = new String[]{"Pesce", "Ramo / albero sommerso", "Sasso", "Profondità", "Altezza", "Larghezza", "Vedi nell’ecogramma"}; break;
                case "nl": s = new String[]{"Vis", "Gezonken tak / boom", "Steen", "Diepte", "Hoogte", "Breedte", "Toon in het echogram"}; break;
                case "pl": s = new String[]{"Ryba", "Zatopiona gałąź / drzewo", "Kamień", "Głębokość", "Wysokość", "Szerokość", "Pokaż na echogramie"}; break;
                case "ro": s = new String[]{"Pește", "Cracă / copac scufundat", "Piatră", "Adâncime", "Înălțime", "Lățime", "Vezi în ecogramă"}; break;
                case "bg": s = new String[]{"\u0420\u0438\u0431\u0430",
                        "\u041f\u043e\u0442\u044a\u043d\u0430\u043b \u043a\u043b\u043e\u043d / \u0434\u044a\u0440\u0432\u043e",
                        "\u041a\u0430\u043c\u044a\u043a",
                        "\u0414\u044a\u043b\u0431\u043e\u0447\u0438\u043d\u0430",
                        "\u0412\u0438\u0441\u043e\u0447\u0438\u043d\u0430",
                        "\u0428\u0438\u0440\u0438\u043d\u0430",
                        "\u041f\u043e\u043a\u0430\u0436\u0438 \u0432 \u0435\u0445\u043e\u0433\u0440\u0430\u043c\u0430\u0442\u0430"}; break;
                default: return;
            }
            // Each array holds seven texts in field order: fish, tree, rock, depth, height, width,
            // go.
            fish = s[0]; tree = s[1]; rock = s[2]; depth = s[3]; height = s[4]; width = s[5];
            go = s[6];
        }
    }

    /** Textos de fondos y vegetación; {@link #set} los cambia al idioma pedido. */
    static final class T2
    {
        static String mud = "Fango";
        static String sand = "Arena";
        static String gravel = "Grava";
        static String rock = "Piedra";
        static String rocky = "Fondo pedregoso";
        static String weed = "Vegetación";
        static String bottom = "Fondo";

        static void set(String lang)
        {
            // The null check is needed because a String switch on null throws; unknown codes keep
            // the current texts.
            if (lang == null) return;
            String[] s;
            switch (lang)
            {
                case "en": s = new String[]{"Mud", "Sand", "Gravel", "Rock", "Rocky bottom", "Vegetation", "Bottom"}; break;
                case "fr": s = new String[]{"Vase", "Sable", "Gravier", "Roche", "Fond rocailleux", "Végétation", "Fond"}; break;
                case "de": s = new String[]{"Schlamm", "Sand", "Kies", "Stein", "Steiniger Grund", "Pflanzen", "Grund"}; break;
                case "it": s = new String[]{"Fango", "Sabbia", "Ghiaia", "Roccia", "Fondale sassoso", "Vegetazione", "Fondo"}; break;
                case "nl": s = new String[]{"Slib", "Zand", "Grind", "Steen", "Stenige bodem", "Begroeiing", "Bodem"}; break;
                case "pl": s = new String[]{"Muł", "Piasek", "Żwir", "Kamień", "Kamieniste dno", "Roślinność", "Dno"}; break;
                case "ro": s = new String[]{"Mâl", "Nisip", "Pietriș", "Piatră", "Fund pietros", "Vegetație", "Fund"}; break;
                case "bg": s = new String[]{"\u0422\u0438\u043d\u044f", "\u041f\u044f\u0441\u044a\u043a",
                        "\u0427\u0430\u043a\u044a\u043b", "\u041a\u0430\u043c\u044a\u043a",
                        "\u041a\u0430\u043c\u0435\u043d\u0438\u0441\u0442\u043e \u0434\u044a\u043d\u043e",
                        "\u0420\u0430\u0441\u0442\u0438\u0442\u0435\u043b\u043d\u043e\u0441\u0442",
                        "\u0414\u044a\u043d\u043e"}; break;
                default: return;
            }
            // Array order is mud, sand, gravel, rock, rocky, weed, bottom.
            mud = s[0]; sand = s[1]; gravel = s[2]; rock = s[3]; rocky = s[4]; weed = s[5];
            bottom = s[6];
        }
    }

    /**
     * Converts dp-like values to pixels; px() and text() both use it.
     */
    private final float scale;
    private final View dot;
    private final TextView title;
    private final TextView rows;
    private final TextView go;
    /**
     * Replaced on every show and may be null; the go click checks for null.
     */
    private Runnable onGo;

    ObjCard(Context ctx, float scale)
    {
        super(ctx);
        this.scale = scale;

        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(0xF00A0E1A);
        bg.setCornerRadius(12 * scale);
        // The stroke is at least 1 px. At scale 0.4, round gives 0, so the max raises it to 1.
        bg.setStroke(Math.max(1, Math.round(scale)), 0x24FFFFFF);
        setBackground(bg);
        setElevation(10 * scale);

        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(px(14), px(12), px(14), px(12));

        LinearLayout header = new LinearLayout(ctx);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(android.view.Gravity.CENTER_VERTICAL);
        dot = new View(ctx);
        LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(px(10), px(10));
        dp.rightMargin = px(8);
        header.addView(dot, dp);
        title = text(ctx, 13.5f, Typeface.BOLD, 0xFFFFFFFF);
        header.addView(title);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hp.bottomMargin = px(6);
        // The column padding of 14 plus this margin of 18 gives 32 units, which keeps the title
        // clear of the 30-unit close button at the top end.
        hp.rightMargin = px(18);
        col.addView(header, hp);

        rows = text(ctx, 12.5f, Typeface.NORMAL, 0xB8FFFFFF);
        rows.setLineSpacing(px(4), 1);
        col.addView(rows);

        go = text(ctx, 12, Typeface.BOLD, 0xFF04121D);
        go.setGravity(android.view.Gravity.CENTER);
        go.setPadding(px(10), px(9), px(10), px(9));
        android.graphics.drawable.GradientDrawable goBg = new android.graphics.drawable.GradientDrawable();
        goBg.setColor(0xFF26B6FE);
        goBg.setCornerRadius(8 * scale);
        go.setBackground(goBg);
        LinearLayout.LayoutParams goLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        goLp.topMargin = px(10);
        col.addView(go, goLp);
        // The column is added before the close button, so the button draws above it and gets
        // touches first.
        addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView close = text(ctx, 15, Typeface.NORMAL, 0x99FFFFFF);
        close.setText("\u00D7");
        close.setGravity(android.view.Gravity.CENTER);
        addView(close, new FrameLayout.LayoutParams(px(30), px(28), android.view.Gravity.TOP | android.view.Gravity.END));

        close.setOnClickListener(new View.OnClickListener()
            {
                @Override public void onClick(View v) { hide(); }
            });
        go.setOnClickListener(new View.OnClickListener()
            {
                @Override public void onClick(View v)
                {
                    hide();
                    if (onGo != null) onGo.run();   // se cierra antes de saltar
                }
            });

        // Hidden until show, so isOpen returns false after construction.
        setVisibility(GONE);
        setClickable(true);   // se come el toque: no pasa a las vistas de debajo
    }

    /** Longitud en cm por debajo de un metro; si no, en m con un decimal y coma. */
    private static String formatDistance(float meters)
    {
        // For example, 0.456 m gives "46 cm". 2.34 m gives "2,3 m": Locale.US fixes the decimal
        // point, which is then turned into a comma.
        if (meters < 1.0f)
        {
            return Math.round(meters * 100.0f) + " cm";
        }
        return String.format(java.util.Locale.US, "%.1f", meters).replace('.', ',') + " m";
    }

    /** Muestra la tarjeta de {@code obj} junto al punto (x, y), dentro de un padre de
     * parentW x parentH píxeles. Queda abierta hasta que se cierra. */
    void show(Obj obj, float x, float y, int parentW, int parentH, Runnable onGo)
    {
        // Each show replaces the previous callback.
        this.onGo = onGo;
        android.graphics.drawable.GradientDrawable d = new android.graphics.drawable.GradientDrawable();
        d.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        d.setColor(obj.color);
        dot.setBackground(d);
        // A non-null title wins. Otherwise "fish" maps to T.fish, "tree" to T.tree, "weed" to
        // T2.weed, "rocky" to T2.rocky, and any other kind to T.rock.
        title.setText(obj.title != null ? obj.title
                : obj.k.equals("fish") ? T.fish
                : obj.k.equals("tree") ? T.tree
                : obj.k.equals("weed") ? T2.weed : obj.k.equals("rocky") ? T2.rocky : T.rock);

        StringBuilder b = new StringBuilder();
        // Depth is always shown with one decimal, for example 3.46 gives "3,5 m".
        b.append(T.depth).append(": <b><font color='#FFFFFF'>")
            .append(String.format(java.util.Locale.US, "%.1f", obj.depth).replace('.', ','))
            .append(" m</font></b>");
        // Width is nested inside the height check, so an object with w > 0 but h <= 0 shows
        // neither value.
        if (obj.h > 0)
        {
            b.append("<br>").append(T.height).append(": <b><font color='#FFFFFF'>")
                .append(formatDistance(obj.h)).append("</font></b>");
            if (obj.w > 0)
            {
                b.append(" \u00B7 ").append(T.width).append(": <b><font color='#FFFFFF'>")
                    .append(formatDistance(obj.w)).append("</font></b>");
            }
        }
        // fromHtml turns the br tags into line breaks, so the rows' text has one line per measure.
        rows.setText(android.text.Html.fromHtml(b.toString()));
        // Sin columna en el ecograma no hay a dónde ir: el botón se oculta.
        go.setText(T.go);
        go.setVisibility(obj.col >= 0 ? View.VISIBLE : View.GONE);

        android.text.TextPaint tp = title.getPaint();
        // The wanted width is the larger of the title width plus 36 units and the last text line's
        // width, plus 28 units. The 36 covers the dot (10), its margin (8) and the header's right
        // margin (18). The 28 covers the column's side padding (14 each).
        int wantW = Math.round(Math.max(tp.measureText(title.getText().toString()) + px(36),
                rows.getPaint().measureText(rows.getText().toString().split("\n")[rows.getText().toString().split("\n").length - 1])) + px(28));
        // The width is clamped to at most 260 units and the parent width minus 24, and the
        // 190-unit floor wins last. At scale 2, with wantW 300 and parentW 1000, the result is
        // max(380, min(520, 976, 300)) = 380.
        int cardW = Math.max(px(190), Math.min(Math.min(px(260), parentW - px(24)), wantW));
        // The card is measured before it is laid out, so its height is known for placement; that
        // height is capped at the parent height.
        measure(MeasureSpec.makeMeasureSpec(cardW, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(parentH, MeasureSpec.AT_MOST));
        int cardH = getMeasuredHeight();

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(cardW, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The card sits 14 units right of the touch point, clamped 12 units inside the parent's
        // edges. At scale 2, with parentW 1000, cardW 400 and x 900, the 928 is capped at 1000 -
        // 400 - 24 = 576.
        lp.leftMargin = Math.round(Math.max(12 * scale, Math.min(parentW - cardW - 12 * scale, x + 14 * scale)));
        // The card sits above the touch point. With y 100, cardH 300 and scale 2, the result is
        // 100 - 300 - 28 = -228, which the lower bound raises to 24.
        lp.topMargin = Math.round(Math.max(12 * scale, Math.min(parentH - cardH - 12 * scale, y - cardH - 14 * scale)));
        setLayoutParams(lp);
        setVisibility(VISIBLE);
        // Moves the card above its siblings in the parent so it is not drawn behind other views.
        bringToFront();
    }

    void hide()
    {
        // Only the visibility changes; onGo and the texts stay until the next show.
        setVisibility(GONE);
    }

    boolean isOpen()
    {
        // True only after show and before hide or a button tap.
        return getVisibility() == VISIBLE;
    }

    private int px(float dp)
    {
        // Rounds to the nearest pixel, for example 14 at scale 1.5 gives 21.
        return Math.round(dp * scale);
    }

    private TextView text(Context ctx, float sp, int style, int color)
    {
        TextView t = new TextView(ctx);
        // The size is set in raw pixels (sp * scale), so the system font-size setting does not
        // change it.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * scale);
        t.setTextColor(color);
        t.setTypeface(Typeface.create(Typeface.DEFAULT, style));
        // Removes the extra top and bottom font padding so the rows and header keep the spacing
        // set here.
        t.setIncludeFontPadding(false);
        return t;
    }
}
