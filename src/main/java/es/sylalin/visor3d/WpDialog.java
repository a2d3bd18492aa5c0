/*
 * Shows a centred overlay card for creating a waypoint: an editable name, local date and time,
 * depth, coordinates and three icon buttons. show() stores the coordinates, depth and listener and
 * fills the texts. A button tap goes through click(), which hides the keyboard and the dialog
 * before calling onSave or onGo; cancel calls nothing. The static labels and newPointName are
 * shared by all instances: setLang() replaces them, button() reads labels once when it builds each
 * caption, and click() and nextName() read newPointName at call time.
 */
package es.sylalin.visor3d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Diálogo nativo para crear un waypoint: nombre editable, fecha y hora,
 * profundidad y coordenadas, con botones Guardar / Ir al punto / Cancelar.
 */
final class WpDialog extends FrameLayout {

    /**
     * Only save and go produce callbacks; cancel and close() hide the dialog without one.
     */
    interface Listener {
        void onSave(String name, double lat, double lon, double depth);
        void onGo(String name, double lat, double lon);
    }

    /**
     * Field initializers run after super(ctx), so getResources() is ready here and density is set
     * before the constructor body calls dp().
     */
    private final float density = getResources().getDisplayMetrics().density;
    private Listener listener;
    /**
     * Copied in show() and passed back unchanged in the callbacks; the dialog never edits them.
     */
    private double lat, lon, depthValue;
    private final EditText name;
    private final TextView date, depth, latLabel, lonLabel;
    private final LinearLayout card;

    // Rótulos de los botones: guardar/ir/cancelar.
    static String[] labels = {"Guardar punto", "Ir al punto", "Cancelar"};
    /**
     * Used when the trimmed name is empty and as the base for nextName(); it is read at call time,
     * so setLang() also affects existing dialogs.
     */
    static String newPointName = "Nuevo punto";
    /** Fija los rótulos y el nombre por defecto según el código de idioma
     *  (español si es nulo o desconocido). */
    static void setLang(String code) {
        // Row order must match IDS, since the same index picks both.
        final String[][] L = {        // {guardar, ir, cancelar, nuevo punto} por idioma
            {"Guardar punto","Ir al punto","Cancelar","Nuevo punto"},
            {"Save point","Go to point","Cancel","New Point"},
            {"Punkt speichern","Zum Punkt","Abbrechen","Neuer Punkt"},
            {"Salva punto","Vai al punto","Annulla","Nuovo punto"},
            {"Enregistrer","Aller au point","Annuler","Nouveau point"},
            {"Punt opslaan","Ga naar punt","Annuleren","Nieuw punt"},
            {"Salvează punct","Mergi la punct","Anulează","Punct nou"},
            {"Запази точка","Към точката","Отказ","Нова точка"},
            {"Zapisz punkt","Idź do punktu","Anuluj","Nowy punkt"}};
        final String[] IDS = {"es","en","de","it","fr","nl","ro","bg","pl"};
        // Matching uses exact equals. Example: "de" gives 2; null is looked up as "es" and gives
        // 0; "pt" or "EN" give -1, which becomes 0 below.
        int i = java.util.Arrays.asList(IDS).indexOf(code != null ? code : "es");
        if (i < 0) i = 0;
        // Fresh arrays replace the statics; button captions already built keep their old text.
        labels = new String[]{L[i][0], L[i][1], L[i][2]};
        newPointName = L[i][3];
    }

    WpDialog(Context ctx) {
        super(ctx);
        // Taps on this layer outside the card are consumed here instead of reaching views beneath.
        setClickable(true);                       // traga toques de fondo
        card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(0xCC000000);      // negro traslúcido
        int pad = dp(18);
        card.setPadding(pad, pad, pad, pad);

        // Nombre: línea azul, editable; teclado con acción "Listo" y sin la
        // interfaz de edición a pantalla completa.
        name = new EditText(ctx);
        // A null background removes the default underline and its padding; zero padding keeps the
        // name flush with the rows below.
        name.setBackground(null);
        name.setPadding(0, 0, 0, 0);
        // Sized in raw pixels from dp, so it follows density, not the user's font scale.
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(22));
        name.setTypeface(Typeface.DEFAULT_BOLD);
        name.setTextColor(0xFF3FA9F5);            // azul
        name.setSingleLine(true);
        // DONE plus NO_EXTRACT_UI keeps the keyboard from switching to the full-screen edit view.
        name.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        name.setInputType(InputType.TYPE_CLASS_TEXT);
        card.addView(name, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Filas de info (icono dibujado + texto).
        date = row(ctx, 0, 15);
        depth = row(ctx, 1, 15);
        latLabel = row(ctx, 2, 13);
        lonLabel = row(ctx, 3, 13);

        // Botones: icono + rótulo debajo.
        LinearLayout bar = new LinearLayout(ctx);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        blp.topMargin = dp(30);
        card.addView(bar, blp);
        // Three 64dp cells with two 18dp gaps take 228dp, within the 244dp left inside the 280dp
        // card after 18dp padding on each side.
        bar.addView(button(ctx, 0), new LinearLayout.LayoutParams(dp(64), LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(dp(64), LayoutParams.WRAP_CONTENT);
        glp.leftMargin = dp(18);
        bar.addView(button(ctx, 1), glp);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(dp(64), LayoutParams.WRAP_CONTENT);
        clp.leftMargin = dp(18);
        bar.addView(button(ctx, 2), clp);

        addView(card, new LayoutParams(dp(280), LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setVisibility(GONE);
    }

    private int dp(float v) { return Math.round(v * density); }

    /** Fila de info: icono blanco dibujado a mano + texto. La añade a la
     *  tarjeta y devuelve el texto. */
    private TextView row(Context ctx, final int kind, int sp) {
        LinearLayout r = new LinearLayout(ctx);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        // Draws in dp units scaled by u inside its 18dp square; kind picks the glyph.
        View icon = new View(ctx) {
            final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas c) {
                float u = density;
                p.setStyle(Paint.Style.STROKE);
                p.setColor(0xFFFFFFFF);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setStrokeJoin(Paint.Join.ROUND);
                // The width is set again on every draw because the clock branch narrows it partway
                // through.
                p.setStrokeWidth(1.5f * u);
                if (kind == 0) {           // reloj: fecha
                    float cx = 9 * u, cy = 9 * u;
                    c.drawCircle(cx, cy, 7.8f * u, p);
                    c.drawLine(cx, cy, cx - 2.9f * u, cy - 4.1f * u, p);
                    p.setStrokeWidth(1.2f * u);
                    c.drawLine(cx, cy, cx, cy - 5.7f * u, p);
                } else if (kind == 1) {    // ancla: profundidad
                    float cx = 9 * u;
                    c.drawLine(cx - 5 * u, 2.5f * u, cx + 5 * u, 2.5f * u, p);   // cepo
                    c.drawLine(cx, 2.5f * u, cx, 14 * u, p);                     // caña
                    Path a = new Path();                                         // brazos
                    a.moveTo(cx - 4 * u, 10.6f * u); a.lineTo(cx, 14.7f * u); a.lineTo(cx + 4 * u, 10.6f * u);
                    c.drawPath(a, p);
                } else if (kind == 2) {    // líneas horizontales: lat
                    c.drawLine(2.5f * u, 5 * u, 15.5f * u, 5 * u, p);
                    c.drawLine(4.1f * u, 9 * u, 13.9f * u, 9 * u, p);
                    c.drawLine(2.5f * u, 13 * u, 15.5f * u, 13 * u, p);
                } else {                   // barras verticales: lon
                    c.drawLine(5 * u, 2.5f * u, 5 * u, 15.5f * u, p);
                    c.drawLine(9 * u, 4.1f * u, 9 * u, 13.9f * u, p);
                    c.drawLine(13 * u, 2.5f * u, 13 * u, 15.5f * u, p);
                }
            }
        };
        r.addView(icon, new LinearLayout.LayoutParams(dp(18), dp(18)));
        TextView t = new TextView(ctx);
        t.setTextColor(0xE6FFFFFF);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(sp));
        t.setSingleLine(true);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tlp.leftMargin = dp(10);
        r.addView(t, tlp);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rlp.topMargin = dp(12);
        card.addView(r, rlp);
        return t;
    }

    /** idx 0=Guardar, 1=Ir, 2=Cancelar. Imagen desde
     *  assets/ultra3d/replay/wp_*.png; vista dibujada a mano si el PNG falta.
     *  Botón = imagen + rótulo debajo. */
    private View button(Context ctx, final int idx) {
        LinearLayout cell = new LinearLayout(ctx);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        View iv;
        String icon = new String[]{"wp_save", "wp_go", "wp_cancel"}[idx];
        // Any exception while opening or decoding the asset falls through to the drawn icon below.
        try {
            java.io.InputStream is = ctx.getAssets().open("ultra3d/replay/" + icon + ".png");
            ImageView v = new ImageView(ctx);
            v.setImageBitmap(android.graphics.BitmapFactory.decodeStream(is));
            is.close();
            v.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv = v;
        } catch (Exception e) {
            // Cancel is red and the others blue, the same colours as their captions.
            final int color = idx == 2 ? 0xFFFF3333 : 0xFF3FA9F5;
            iv = new View(ctx) {          // dibujado a mano: anillo + glyph
            final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas c) {
                float w = getWidth(), h = getHeight(), u = density;
                // The radius is reduced by one dp so the 2dp ring stays inside the view bounds.
                float cx = w / 2, cy = h / 2, r = Math.min(w, h) / 2 - u;
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2 * u);
                p.setColor(color);
                c.drawCircle(cx, cy, r, p);               // anillo
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setStrokeJoin(Paint.Join.ROUND);
                p.setStrokeWidth(2.4f * u);
                if (idx == 0) {                           // disquete
                    c.drawRoundRect(new RectF(cx - 9 * u, cy - 9 * u, cx + 9 * u, cy + 9 * u),
                            2 * u, 2 * u, p);
                    c.drawRect(cx - 5 * u, cy - 9 * u, cx + 4 * u, cy - 4 * u, p);
                    p.setStyle(Paint.Style.FILL);
                    c.drawCircle(cx, cy + 3 * u, 2.6f * u, p);
                } else if (idx == 1) {                    // flecha de navegación
                    Path a = new Path();
                    a.moveTo(cx - 9 * u, cy - 1 * u);
                    a.lineTo(cx + 9 * u, cy - 8 * u);
                    a.lineTo(cx + 2 * u, cy + 9 * u);
                    a.lineTo(cx, cy + 1 * u);
                    a.close();
                    c.drawPath(a, p);
                } else {                                  // aspa
                    c.drawLine(cx - 6 * u, cy - 6 * u, cx + 6 * u, cy + 6 * u, p);
                    c.drawLine(cx + 6 * u, cy - 6 * u, cx - 6 * u, cy + 6 * u, p);
                }
            }
        };
        }
        // Only the 44dp icon handles taps; the caption beneath it does not.
        iv.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { click(idx); }
        });
        cell.addView(iv, new LinearLayout.LayoutParams(dp(44), dp(44)));
        TextView l = new TextView(ctx);
        // labels is read once here, so later setLang() calls do not change this caption.
        l.setText(labels[idx]);
        l.setGravity(Gravity.CENTER);
        l.setTypeface(Typeface.DEFAULT_BOLD);
        l.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(10));
        l.setTextColor(idx == 2 ? 0xFFFF3333 : 0xFF3FA9F5);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        llp.topMargin = dp(5);
        cell.addView(l, llp);
        return cell;
    }

    private void click(int idx) {
        // The keyboard and dialog are hidden before dispatch, so callbacks run with the dialog
        // gone; cancel (idx 2) ends after this step.
        hideKb();
        setVisibility(GONE);
        if (listener == null) return;
        if (idx == 0) {
            // The name is trimmed, e.g. "  Boya  " becomes "Boya"; a blank name becomes
            // newPointName. Only save receives the depth.
            listener.onSave(name.getText().toString().trim().isEmpty()
                    ? newPointName : name.getText().toString().trim(), lat, lon, depthValue);
        } else if (idx == 1) {
            listener.onGo(name.getText().toString().trim().isEmpty()
                    ? newPointName : name.getText().toString().trim(), lat, lon);
        }
    }

    private void hideKb() {
        // Any failure getting the service or hiding the keyboard is ignored, and clearFocus still
        // runs.
        try {
            InputMethodManager im = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(name.getWindowToken(), 0);
        } catch (Throwable ignore) {}
        name.clearFocus();
    }

    void show(String defaultName, double la, double lo, double dep, Listener l) {
        show(defaultName, la, lo, dep, 0, l);
    }

    /** Con time > 0 (ms de la columna del ecograma) la fecha es la de ese instante; si no, ahora. */
    void show(String defaultName, double la, double lo, double dep, long time, Listener l) {
        // Replaces the values from any earlier show; the fields stay as they are after the dialog
        // closes.
        lat = la; lon = lo; depthValue = dep; listener = l;
        Calendar c = Calendar.getInstance();
        if (time > 0) c.setTimeInMillis(time);
        int h = c.get(Calendar.HOUR_OF_DAY), mi = c.get(Calendar.MINUTE);
        name.setText(defaultName);
        // Fecha + hora local (fecha, 4 espacios, hora).
        date.setText(c.get(Calendar.DAY_OF_MONTH) + "/" + (c.get(Calendar.MONTH) + 1)
                + "/" + c.get(Calendar.YEAR) + "    " + (h < 10 ? "0" : "") + h
                + ":" + (mi < 10 ? "0" : "") + mi);
        // Locale.US keeps a dot as the decimal separator, e.g. 12.34 gives "12.3 m".
        depth.setText(String.format(Locale.US, "%.1f m", dep));   // decimal con punto
        latLabel.setText(String.format(Locale.US, "Lat: %.6f", la));
        lonLabel.setText(String.format(Locale.US, "Lon: %.6f", lo));
        setVisibility(VISIBLE);
        bringToFront();
        // Sin autofoco: el teclado no se abre solo.
    }

    boolean isOpen() { return getVisibility() == VISIBLE; }

    /** Hora (ms) en que se creó el último diálogo. */
    static long opened;

    /** ¿Hay app con la que ir al punto? El proceso principal del paquete (la app que lleva el
     *  barco) está en marcha. */
    static boolean boatLinked(Context ctx) {
        try {
            for (android.app.ActivityManager.RunningAppProcessInfo info
                    : ((android.app.ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses()) {
                if (ctx.getPackageName().equals(info.processName)) return true;
            }
        } catch (Throwable ignore) {}
        return false;
    }

    /** Cierre externo: oculta sin callback y esconde el teclado. */
    void close() { hideKb(); setVisibility(GONE); }

    /** Nombre por defecto: «Nuevo punto», luego «Nuevo punto(n)» con n =
     *  mayor número existente + 1 (los huecos no se rellenan). */
    static String nextName(List<Pins.Wp> bad) {
        // n stays -1 while no default-named point has been seen.
        int n = -1;
        if (bad != null) for (Pins.Wp wp : bad) {
            String nm = wp.name == null ? "" : wp.name;
            // un punto llamado «New Point» a secas también cuenta como el 0
            if (nm.equals(newPointName) || nm.equals("New Point")) n = Math.max(n, 0);
            else if (nm.startsWith(newPointName + "(") && nm.endsWith(")")) {
                // Non-numeric text inside the brackets throws and is skipped; negative numbers
                // parse but can never raise n.
                try { n = Math.max(n, Integer.parseInt(nm.substring(newPointName.length() + 1,
                        nm.length() - 1))); } catch (Exception ignore) {}
            }
        }
        return n < 0 ? newPointName : newPointName + "(" + (n + 1) + ")";
    }
}
