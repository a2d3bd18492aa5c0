package es.sylalin.visor3d;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Arrays;

public class Viewer3D extends ContextWrapper {

    /**
     * The order matters: langIdx returns positions in this array, and the first entry is the
     * fallback.
     */
    private static final String[] LANGS = {"es", "en", "de", "it", "fr", "nl", "ro", "bg", "pl"};

    public interface Host {
        Activity activity();
        boolean panel();
        void reload(Intent i);
        void close();
    }

    final Host host;
    volatile SceneData built;
    Renderer3D rnd;
    private GLSurfaceView gl;
    private Replay2D map2d;
    private ReplayEchoView rev, rev1, rev0;   // vista de eco principal y dos vistas adicionales de canal
    private Echo2D echoU;
    private FrameLayout root;
    private UiOverlay hud;
    private RoundBtn btn2D, btnX, btn3D;
    private View loading, wake, divider;
    private LinearLayout chSel;
    private EchoSettingsPanel esp;   // panel de ajuste del sonda/canal del 2D
    private ObjCard objCard;         // tarjeta de objeto
    private WpCard card;             // tarjeta de waypoint
    private WpDialog wpd;            // diálogo de waypoint
    private SideBar2D side;          // barra lateral izquierda (Eco/Mapa/Canal)
    private int rootW, rootH;
    private int chMode = 2;    // selector de canal: 0, 1 o 2
    private float splitFrac = 0.5f;   // fracción del ancho de la izquierda (Eco)
    private boolean withUni = true;   // incluir el canal uniforme
    private boolean multi;
    private float lx, ly, downX, downY; private long downT; private int lastCol;
    private volatile boolean echoOn;
    private volatile boolean riding;
    private float pinch, mx, my;
    private boolean brandLogo = true;   // logo en la esquina
    private TextView satAttr;           // atribución de las teselas de satélite
    private boolean in3D;                 // vista 3D activa
    private boolean uniCh2;               // añadir el canal 2 sobre el uniforme

    private void attachGestures() {
        gl.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) {
                float d = getResources().getDisplayMetrics().density;
                int n = e.getPointerCount();
                // Any touch while riding calls userTouched before the event is handled.
                if (riding) rnd.userTouched();   // tocar en vuelo cede el control
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        lx = e.getX(); ly = e.getY(); downX = lx; downY = ly;
                        downT = System.currentTimeMillis(); multi = false;
                        if (card != null && card.isOpen()) card.close();   // tocar dentro la cierra
                        if (objCard != null && objCard.isOpen()) objCard.hide();  // (o la tarjeta lateral)
                        startLongPress(lx, ly, v.getWidth(), v.getHeight());
                        break;
                    // A second finger turns the gesture into multi-touch. It will no longer count
                    // as a tap or a long press.
                    case MotionEvent.ACTION_POINTER_DOWN: multi = true; cancelLongPress();
                        if (n == 2) { pinch = dist(e); mx = (e.getX(0)+e.getX(1))/2; my = (e.getY(0)+e.getY(1))/2; } break;
                    case MotionEvent.ACTION_POINTER_UP:
                        // The position is taken from the finger that stays down, so the next
                        // one-finger move does not jump. The index choice assumes two pointers.
                        pinch = 0; int ki = (e.getActionIndex()==0)?1:0; lx = e.getX(ki); ly = e.getY(ki); break;
                    case MotionEvent.ACTION_MOVE:
                        if (n >= 2) {   // pellizcar = zoom · arrastrar con 2 dedos = desplazar el mapa
                            float nd = dist(e);
                            float nx = (e.getX(0)+e.getX(1))/2, ny = (e.getY(0)+e.getY(1))/2;
                            // Fingers spreading make the ratio below 1. The max(1, …) guards
                            // against division by zero when both fingers meet.
                            if (pinch > 0) rnd.zoom(pinch / Math.max(1, nd));
                            // Pan offsets are converted to dp and halved. The view height in dp is
                            // passed alongside.
                            rnd.pan((nx - mx) / d * 0.5f, (ny - my) / d * 0.5f, v.getHeight() / d);
                            pinch = nd; mx = nx; my = ny;
                        } else {
                            // si se ha arrastrado ya, no es un toque: cancela la pulsación larga
                            if (Math.abs(e.getX() - downX) + Math.abs(e.getY() - downY) > hud.u * 10) cancelLongPress();
                            rnd.rotate((e.getX() - lx)/d, (e.getY() - ly)/d); lx = e.getX(); ly = e.getY();
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        cancelLongPress(); break;
                    case MotionEvent.ACTION_UP:
                        cancelLongPress();
                        // A tap needs one finger only, under 400 ms, and under 12dp of Manhattan
                        // movement from the down point.
                        if (!multi && System.currentTimeMillis() - downT < 400
                                && Math.abs(e.getX()-downX) + Math.abs(e.getY()-downY) < 12*d)
                            tap3D(e.getX(), e.getY(), v.getWidth(), v.getHeight());
                        break;
                }
                // Every event is consumed, so the rest of the gesture keeps arriving here.
                return true;
            }
        });
    }

    private static float dist(MotionEvent e) {
        float dx = e.getX(0) - e.getX(1), dy = e.getY(0) - e.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    // ---- Panel 2D: eco y mapa.

    private void build2D() {
        // Shrinks the GL surface to 1×1 and redraws it only on request while the 2D panels are in
        // use. layout2D gives it its real size only when the 3D view is active.
        gl.setLayoutParams(new FrameLayout.LayoutParams(1, 1, Gravity.TOP | Gravity.START));
        gl.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        rev = new ReplayEchoView(this, lowRam());
        root.addView(rev, new FrameLayout.LayoutParams(
                -1, -1, Gravity.TOP | Gravity.START));
        // Segunda vista de eco (canal 2).
        rev1 = new ReplayEchoView(this, lowRam());
        rev1.showLogo = false;
        rev1.setVisibility(View.GONE);
        // Segundo eco (canal 0) para la vista doble.
        rev0 = new ReplayEchoView(this, lowRam());
        rev0.showLogo = false;
        rev0.setVisibility(View.GONE);
        // Add order sets the drawing order: rev is at the bottom, then rev0, then rev1 on top.
        root.addView(rev0, new FrameLayout.LayoutParams(-1, -1, Gravity.TOP | Gravity.START));
        root.addView(rev1, new FrameLayout.LayoutParams(-1, -1, Gravity.TOP | Gravity.START));
        SharedPreferences sp2 = getSharedPreferences("visor3d", MODE_PRIVATE);
        // A stored split outside 0.25–0.75 is clamped; for example 0.9 becomes 0.75. layout2D
        // clamps again, so values set later stay in range too.
        splitFrac = Math.max(0.25f, Math.min(0.75f, sp2.getFloat("split2d", 0.5f)));
        chMode = Math.max(0, Math.min(2, sp2.getInt("chMode", 2)));   // recuerda el selector entre sesiones
        withUni = sp2.getBoolean("chUni", true);     // recuerda si el uniforme entra en la doble
        uniCh2 = sp2.getBoolean("uniCh2", false);
        // After this, chMode starts as 0 or 2 only.
        if (chMode == 1) chMode = 2;   // el modo 1 se trata como el 2
        map2d = new Replay2D(host.activity(), new Replay2D.Host() {
            public SceneData scene() { return built; }
            public void goToCol(int c) {
                rev.goTo(c);
                if (rev1 != null) rev1.goTo(c);
                if (rev0 != null && rev0.getVisibility() == View.VISIBLE) rev0.goTo(c);
                lastCol = c;
                if (map2d != null) map2d.placeBoat(c);
            }
            public void open3D() { set3D(true); }   // abre la vista 3D
            public void savePoint(String name, double lat, double lon, double dep) {
                savePt(name, lat, lon, dep, false);
            }
            public void goPoint(String name, double lat, double lon) {
                savePt(name, lat, lon, 0, true);
            }
            public void openWpCard(Pins.Wp w, float sx, float sy) { openCard2D(w, sx, sy); }
            public WpDialog dialog() { return wpd; }
        }, getSharedPreferences("visor3d", MODE_PRIVATE));
        root.addView(map2d, new FrameLayout.LayoutParams(-1, -1, Gravity.TOP | Gravity.END));
        {
            SharedPreferences sp = getSharedPreferences("visor3d", MODE_PRIVATE);
            // The stored value is divided by 2.25, so the default 2.0 gives about 0.89.
            map2d.bathyBright = sp.getFloat("bright2d", 2.0f) / 2.25f;
            map2d.satBright = sp.getFloat("mapBright2d", 1.0f);
        }
        esp = new EchoSettingsPanel(this);
        root.addView(esp, new FrameLayout.LayoutParams(esp.pw(), esp.ph(),
                Gravity.TOP | Gravity.START));
        WpDialog.opened = System.currentTimeMillis();
        wpd = new WpDialog(this);
        root.addView(wpd, new FrameLayout.LayoutParams(-1, -1, Gravity.TOP | Gravity.START));
        // Logo como botón que abre las 4S.
        final float dens = getResources().getDisplayMetrics().density;
        wake = new View(this) {
            Bitmap logo = Brand.logo(Viewer3D.this);
            final Paint pnt = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            @Override protected void onDraw(Canvas c) {
                if (logo == null) return;
                pnt.setAlpha(brandLogo ? 140 : 220);
                c.drawBitmap(logo, null, Brand.corner(logo, dens), pnt);
            }
        };
        wake.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { side.show4s(); wake.invalidate(); }
        });
        root.addView(wake, new FrameLayout.LayoutParams(
                Math.round(70 * dens), Math.round(80 * dens), Gravity.TOP | Gravity.START));
        // Barra lateral izquierda colapsable (Eco / Mapa / Canal).
        side = new SideBar2D(this, new SideBar2D.Listener() {
            public void onEcho(boolean on) {
                // el Eco no se apaga sin Mapa
                if (!on && !side.mapOn) { side.mapOn = true; side.invalidate(); }
                relayout2D();
            }
            public void onCh(int m, boolean uni) {
                withUni = uni;
                // The channel choice is saved so it survives between sessions, like chMode and
                // split2d.
                getSharedPreferences("visor3d", MODE_PRIVATE).edit()
                        .putBoolean("chUni", uni).apply();
                setCh(m);
            }
            public void onMap(boolean on) {
                // Same rule as onEcho, seen from the map side.
                if (!on && !side.echoOn) { side.echoOn = true; side.invalidate(); }
                relayout2D();
            }
            public void onNav(String k) { nav(k); }
        });
        root.addView(side, new FrameLayout.LayoutParams(Math.round(56 * dens), -1,
                Gravity.TOP | Gravity.START));
        rev.showLogo = false;
        build2DExtras(dens);
        // Both stay hidden until layout2D runs with a scene built. Before that it never touches
        // their visibility.
        rev.setVisibility(View.INVISIBLE);
        map2d.setVisibility(View.INVISIBLE);
        root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int l, int t, int r, int b,
                                       int ol, int ot, int orr, int ob) {
                int w = r - l, h = b - t;
                // A zero-width layout is skipped. Panels are recomputed only when the size really
                // changes, not on every layout pass.
                if (w <= 0) return;
                if (w != (orr - ol) || h != (ob - ot)) layout2D(w, h);
            }
        });
    }

    /** Recoloca los paneles del 2D con el estado ACTUAL de la barra (sin esperar al layout). */
    private void relayout2D() { if (rootW > 0) layout2D(rootW, rootH); }

    private void layout2D(int w, int h) {
        rootW = w; rootH = h;
        // Before the side bar exists, both panels count as on.
        boolean echoOn = (side == null) || side.echoOn;
        boolean mapOn = (side == null) || side.mapOn;
        float d = getResources().getDisplayMetrics().density;
        // mapW is the width of the left (echo) column; map2d gets the rest. For example, w=1000
        // and splitFrac=0.5 give 500 each. With only one panel on, it takes the full width.
        int mapW = (echoOn && mapOn)
                ? Math.round(w * Math.max(0.25f, Math.min(0.75f, splitFrac))) : w;
        boolean hasEcho = built != null && built.echo1 != null;
        boolean hasCh0 = rev0 != null && echoU != null;   // canal 0 disponible
        boolean layUni = hasEcho && withUni && chMode != 0;          // canal de fondo en la vista
        boolean dual = hasEcho && chMode == 2 && hasCh0;             // dos secciones
        boolean single = hasEcho && (chMode == 1                     // solo la segunda vista
                || (chMode == 2 && !hasCh0));
        // la vista principal se muestra sin eco, con el selector apagado o con el uniforme
        boolean fullH = !hasEcho || chMode == 0 || layUni;
        // The side bar is redrawn only when its copy of the state differs, so repeated layouts
        // cost nothing.
        if (side != null && (side.dual != hasEcho || side.ch != chMode
                || side.uni != withUni)) {
            side.dual = hasEcho; side.ch = chMode; side.uni = withUni; side.invalidate();
        }
        boolean stacked = fullH && (dual || single);                 // montaje de dos secciones
        // Stacked sections split the height in half. With h=1001, split=500, and the lower view
        // gets 501 so no pixel row is lost.
        int split = stacked ? h / 2 : 0;                             // secciones de media altura
        // Uniforme+canal 2: rev1 ocupa la sección inferior en lugar de rev.
        boolean combine = hasEcho && uniCh2 && rev1 != null && fullH;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) rev.getLayoutParams();
        lp.width = mapW; lp.height = h - split; lp.topMargin = split;
        rev.setLayoutParams(lp);
        if (rev1 != null) {   // rev1: sección inferior, superior o altura completa
            lp = (FrameLayout.LayoutParams) rev1.getLayoutParams();
            lp.width = mapW;
            // With combine, rev1 takes the lower section in place of rev, which is then hidden
            // below.
            lp.height = combine ? h - split : (stacked ? split : h);
            lp.topMargin = combine ? split : 0;
            rev1.setLayoutParams(lp);
        }
        if (rev0 != null) {                             // canal 0 (sección superior)
            lp = (FrameLayout.LayoutParams) rev0.getLayoutParams();
            lp.width = mapW; lp.height = stacked ? split : h; lp.topMargin = 0;
            rev0.setLayoutParams(lp);
        }
        // Barra y profundidad solo en una sección de la vista doble.
        rev.showBar = true;  rev.tag = null;  rev.flipV = false;   rev.showDepth = true;
        // In the stacked view only one section draws the bar and depth scale, so they are not
        // shown twice.
        if (rev1 != null) { rev1.showBar = combine || !stacked; rev1.tag = null; rev1.flipV = false;
            rev1.showDepth = combine || !stacked; }
        if (rev0 != null) { rev0.showBar = !stacked; rev0.showDepth = !stacked; }
        lp = (FrameLayout.LayoutParams) map2d.getLayoutParams();
        lp.width = echoOn && mapOn ? (w - mapW) : w; lp.height = h;
        map2d.setLayoutParams(lp);
        boolean m2d = !in3D && built != null;   // vista 2D
        boolean m3d = in3D && built != null;    // vista 3D
        if (m2d || m3d) {
            rev.setVisibility(echoOn && fullH && !combine ? View.VISIBLE : View.GONE);
            // Hidden views are stopped as well as hidden, so they do not keep working off screen.
            if (!(echoOn && fullH && !combine)) rev.stop();
            if (rev1 != null) {
                boolean on1 = echoOn && (single || combine);
                rev1.setVisibility(on1 ? View.VISIBLE : View.GONE);
                if (!on1) rev1.stop();
            }
            if (rev0 != null) {
                boolean on0 = echoOn && dual;
                rev0.setVisibility(on0 ? View.VISIBLE : View.GONE);
                // rev0 only follows goToCol while visible, so it is brought to the last column
                // each time it is shown.
                if (on0) { syncCh(rev0, lastCol); rev0.invalidate(); } else rev0.stop();
            }
            // In 2D, a switched-off map is INVISIBLE rather than GONE. In 3D it is GONE because
            // the GL surface replaces it.
            map2d.setVisibility(m3d ? View.GONE : (mapOn ? View.VISIBLE : View.INVISIBLE));
            if (!echoOn) esp.setVisibility(View.GONE);
            rev.invalidate(); if (rev1 != null) rev1.invalidate();
        }
        map2d.setFullWidth(!echoOn);
        if (divider != null) {
            lp = (FrameLayout.LayoutParams) divider.getLayoutParams();
            lp.width = Math.round(24 * d); lp.height = h;
            // The 24dp divider is centred on the boundary between echo and map, 12dp to each side.
            lp.leftMargin = mapW - Math.round(12 * d);
            divider.setLayoutParams(lp);
            divider.setVisibility((m2d || m3d) && echoOn && mapOn
                    ? View.VISIBLE : View.GONE);
            divider.bringToFront();
        }
        if (chSel != null) {   // selector de canal de fondo, sobre la vista (abajo)
            lp = (FrameLayout.LayoutParams) chSel.getLayoutParams();
            // Unspecified measuring gives the selector's natural width. It is then right-aligned
            // to the echo column, but never closer than 12dp to the left edge.
            chSel.measure(0, 0);
            lp.gravity = Gravity.BOTTOM | Gravity.START;
            lp.topMargin = 0;
            lp.leftMargin = Math.max(Math.round(12 * d),
                    mapW - chSel.getMeasuredWidth() - Math.round(14 * d));
            lp.bottomMargin = Math.round(20 * d);
            chSel.setLayoutParams(lp);
            // sin hueco a la derecha de la barra
            rev.barRightPad = 0;
            if (rev1 != null) rev1.barRightPad = 0;
            chSel.setVisibility(View.GONE);
            paintCh();
        }
        if (m3d && hud != null) {
            int o3w = (echoOn && mapOn) ? mapW : 0;   // panel 3D a la derecha del Eco
            // With the map off, the GL surface and HUD shrink to 1×1 instead of 0, keeping the
            // same collapsed size build2D uses.
            int fullW = (echoOn && mapOn) ? w - mapW : (mapOn ? w : 1), fullH2 = mapOn ? h : 1;
            gl.setLayoutParams(new FrameLayout.LayoutParams(
                    fullW, fullH2, Gravity.TOP | Gravity.END));
            hud.setLayoutParams(new FrameLayout.LayoutParams(
                    fullW, fullH2, Gravity.TOP | Gravity.END));
            hud.setFullW(!echoOn);   // sin Eco, el HUD ocupa todo el ancho
            hud.setVisibility(mapOn ? View.VISIBLE : View.GONE);
            hud.bringToFront();
            if (btn2D != null) {   // volver al mapa 2D
                lp = (FrameLayout.LayoutParams) btn2D.getLayoutParams();
                lp.gravity = Gravity.TOP | Gravity.END;
                lp.leftMargin = 0;
                lp.rightMargin = Math.round(59 * d); lp.topMargin = Math.round(14 * d);
                lp.width = Math.round(35 * d); lp.height = Math.round(35 * d);
                btn2D.setLayoutParams(lp);
                btn2D.setVisibility(mapOn ? View.VISIBLE : View.GONE);
                btn2D.bringToFront();
            }
            if (satAttr != null) {   // atribución de las teselas de satélite
                lp = (FrameLayout.LayoutParams) satAttr.getLayoutParams();
                // Without the echo column, the text moves 70dp in to clear the 70dp-wide logo in
                // the top-left corner.
                lp.leftMargin = o3w + Math.round((echoOn ? 14 : 70) * d);
                lp.topMargin = Math.round(14 * d);
                satAttr.setLayoutParams(lp);
                satAttr.setVisibility(mapOn && built.satOn && !riding ? View.VISIBLE : View.GONE);
                satAttr.bringToFront();
            }
            if (divider != null) divider.bringToFront();
        }
        // bringToFront calls run in this order, so each later view ends up above the earlier ones.
        // The side bar comes after the logo, and the loading view comes last of all.
        if (btnX != null) { btnX.setVisibility((m2d || m3d) ? View.VISIBLE : View.GONE); btn3D.setVisibility(m2d ? View.VISIBLE : View.GONE); btnX.bringToFront(); btn3D.bringToFront(); }   // 2D / 3D
        if (wake != null) wake.bringToFront();
        if (side != null && side.isShown2()) side.bringToFront();   // por encima del logo
        // ajustes del sonda/canal: panel vertical a la izquierda
        lp = (FrameLayout.LayoutParams) esp.getLayoutParams();
        // 60dp places the panel just right of the 56dp side bar. It is centred vertically, and its
        // top is never placed above 0 when the panel is taller than the screen.
        lp.leftMargin = Math.round(60 * d); lp.topMargin = Math.max(0, (h - esp.ph()) / 2);
        esp.setLayoutParams(lp);
        // diálogo de waypoint sobre el ancho del eco
        lp = (FrameLayout.LayoutParams) wpd.getLayoutParams();
        lp.width = mapW; lp.height = h; wpd.setLayoutParams(lp);
        if (loading != null && loading.getVisibility() == View.VISIBLE) loading.bringToFront();
    }


    private int langIdx() {
        // An unknown language falls back to index 0, the first entry of LANGS.
        int i = Arrays.asList(LANGS).indexOf(Replay2D.lang);
        return i < 0 ? 0 : i;
    }

}
