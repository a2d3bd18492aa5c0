package es.sylalin.visor3d;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.InputStream;

public class Viewer3D extends ContextWrapper {
    /** Ajustes del ecograma recordados entre aperturas, junto al klf al que pertenecen. */
    private static int[] keepEcho;
    private static String keepKlf;
    /**
     * Both word tables are indexed by langIdx(), so they must keep the same length and language
     * order.
     */
    private static final String[] CH_WORD = {"Canal", "Channel", "Kanal", "Canale", "Canal", "Kanaal", "Canal", "\u041a\u0430\u043d\u0430\u043b", "Kanał"};
    private static final String[] BOTH_WORD = {"Ambos", "Both", "Beide", "Entrambi", "Les deux", "Beide", "Ambele", "\u0414\u0432\u0430\u0442\u0430", "Oba"};
    private String klfPath;
    /**
     * Posts to the main thread, where the views are touched.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    private FrameLayout root;
    private ReplayEchoView rev, rev0, rev1;
    private Replay2D map2d;
    private View wake, loading, divider;
    private RoundBtn btnX, btn3D;
    private boolean start3d;
    private boolean brandLogo = true;
    /** Selector de canal. */
    private LinearLayout chSel;
    private final TextView[] chBtn = new TextView[3];
    /**
     * 0 shows channel 1 only, 1 shows channel 2 only, 2 shows both.
     */
    private int chMode = 2; // por defecto: los dos
    private boolean uniCh2; // en modo un canal, muestra el 2 en vez del 1
    /** Ecograma combinado de los dos canales (vista doble). */
    private Echo2D echoU;
    private WpDialog wpd; private double ptDepth; private int ptCh;     /** Ancho de la vista raíz, para la divisoria. */
    private int rootW;
    /** Fracción de la vista 2D que ocupa el ecograma (0,25-0,75). */
    private float splitFrac = 0.50f;
    private int lastCol;
    private int startCol = -1;
    private EchoSettingsPanel esp;
    private EchoSettingsPanel.Listener espL0;
    private final int[][] espSt = new int[2][];
    private int espTarget;
    private final EchoSettingsPanel.Listener espL1 = new EchoSettingsPanel.Listener() {
        @Override
        public void changed() {
            if (rev0 != null) rev0.requestRender();
        }
    };
    /** Refresca los pins del ecograma cada 3 s mientras el visor siga abierto. */
    private final Runnable pollEchoPins = new Runnable() {
        @Override
        public void run() {
            // The chain ends as soon as the viewer is closed or has no player. Nothing else
            // removes it.
            if (!closed && rev != null) {
                syncEchoPins(false);
                ui.postDelayed(this, 3000L);
            }
        }
    };

    /**
     * Volatile so a write on one thread is seen by reads on the others.
     */
    volatile boolean closed;
    volatile SceneData built;

    private String chLabel(int ch) {
        return CH_WORD[langIdx()] + " " + (ch + 1);
    }
    private GradientDrawable pill(int fill, int stroke, float r) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill); d.setCornerRadius(r);
        // At least 1 px so the outline never disappears at low density.
        d.setStroke(Math.max(1, dp(1)), stroke);
        return d;
    }

    private void setCh(int mode) {
        // Si algún reproductor estaba en marcha, tras el cambio sigue solo el visible.
        boolean was = (rev != null && rev.isPlaying())
                || (rev1 != null && rev1.isPlaying())
                || (rev0 != null && rev0.isPlaying());
        chMode = mode;
        getSharedPreferences("visor3d", MODE_PRIVATE).edit().putInt("chMode", chMode).apply();
        relayout2D();
        // Todos los reproductores vuelven a la última columna alcanzada.
        if (rev  != null) rev.goTo(lastCol);
        if (rev1 != null) rev1.goTo(lastCol);
        // rev0 is repositioned only when visible, while rev and rev1 always are.
        if (rev0 != null && rev0.getVisibility() == View.VISIBLE) rev0.goTo(lastCol);
        if (was) {
            // The first visible player in the order rev, rev0, rev1 resumes. Every other one is
            // stopped, including hidden ones. If none is visible, nothing plays.
            ReplayEchoView[] all = { rev, rev0, rev1 };
            ReplayEchoView resume = null;
            for (ReplayEchoView r : all) {
                if (r == null) continue;
                if (resume == null && r.getVisibility() == View.VISIBLE) resume = r;
                else r.stop();
            }
            if (resume != null) resume.play(true);
        }
        Log.i("Native3D", "canales Mirror: "
                + (chMode == 2 ? "los dos" : "solo canal " + (chMode + 1)));
    }

    private void setUniCh2(boolean c2) {
        // Returning early for an unchanged value avoids a preferences write and a relayout.
        if (uniCh2 == c2) return;
        uniCh2 = c2;
        getSharedPreferences("visor3d", MODE_PRIVATE).edit().putBoolean("uniCh2", uniCh2).apply();
        Log.i("Native3D", "UNICH2: vista de un canal -> canal " + (uniCh2 ? 2 : 1));
        // Reapplies the current mode so the layout picks up the new channel.
        setCh(chMode);
    }

    /** Muestra solo el botón del modo activo. */
    private void paintCh() {
        for (int i = 0; i < 3; i++) {
            if (chBtn[i] == null) continue;
            boolean on = i == chMode;
            chBtn[i].setVisibility(on ? View.VISIBLE : View.GONE);
            float dp = getResources().getDisplayMetrics().density;
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xCC0C101C);
            bg.setCornerRadius(12.5f * dp);
            bg.setStroke(Math.max(1, Math.round(dp * 1.5f)), Replay2D.ACCENT);
            chBtn[i].setBackground(bg);
            chBtn[i].setTextColor(0xFFFFFFFF);
        }
    }
    /** Controles propios de la vista 2D: divisoria arrastrable, selector de
     *  canal y botones X y 3D. */
    private void build2DExtras(final float dp) {
        // Divisoria con agarre. Se arrastra con un dedo.
        divider = new View(this) {
            private final Paint pp = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas cv) {
                float w = getWidth(), h = getHeight(), cx = w / 2f;
                pp.setColor(0xFF000000); cv.drawRect(cx - dp*0.5f, 0, cx + dp*0.5f, h, pp);
                pp.setColor(0x52000000);
                cv.drawRoundRect(new RectF(cx - dp*4, h/2f - dp*22, cx + dp*4, h/2f + dp*22),
                        4*dp, 4*dp, pp);
                pp.setColor(0xB3FFFFFF);
                float y = h/2f;
                cv.drawRoundRect(new RectF(cx - dp*1.5f, y - dp*16, cx + dp*1.5f, y + dp*16),
                        1.5f*dp, 1.5f*dp, pp);
            }
        };
        divider.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) {
                // Recomputed on every event so the fraction stays right if the root has moved on
                // screen.
                int[] ro = new int[2]; root.getLocationOnScreen(ro);
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Keeps the parent from taking the drag over.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Until the root has been measured its width is 0, and dividing by it
                        // would give an infinite or NaN fraction.
                        if (rootW > 0) {
                            // Finger position relative to the root's left edge, as a fraction of
                            // its width. For example, a width of 1200 px and a finger 240 px in
                            // gives 0.2, clamped to 0.25.
                            float f = (e.getRawX() - ro[0]) / (float) rootW;
                            f = Math.max(0.25f, Math.min(0.75f, f));
                            // Relayout only when the divider moves at least 2 px. With a width of
                            // 1000 px, going from 0.500 to 0.501 is 1 px and is skipped.
                            if (Math.abs(f - splitFrac) * rootW >= 2f) { splitFrac = f; relayout2D(); }
                        }
                        return true;
                    // The split is persisted once, at the end of the drag, not on every move.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        getSharedPreferences("visor3d", MODE_PRIVATE)
                                .edit().putFloat("split2d", splitFrac).apply();
                        // Reposicionar los reproductores en la última columna.
                        if (rev != null) rev.goTo(lastCol);
                        if (rev1 != null && rev1.getVisibility() == View.VISIBLE)
                            rev1.goTo(lastCol);
                        Log.i("Native3D", "divisoria: ecograma "
                                + Math.round(splitFrac * 100) + " %");
                        return true;
                    default: return true;
                }
            }
        });
        divider.setVisibility(View.GONE);
        // The 24 dp wide strip is the touch target. The visible line is drawn at its centre.
        root.addView(divider, new FrameLayout.LayoutParams(
                Math.round(24 * dp), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START | Gravity.TOP));

        // Botones de canal: solo se ve el modo actual; un toque pasa al siguiente.
        chSel = new LinearLayout(this);
        chSel.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < 3; i++) {
            final int ch = i;
            TextView b = new TextView(this);
            b.setText(ch == 2 ? BOTH_WORD[langIdx()] : chLabel(ch));
            b.setGravity(Gravity.CENTER);
            b.setTypeface(Typeface.DEFAULT_BOLD);
            b.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * dp);
            b.setPadding(Math.round(10 * dp), 0, Math.round(10 * dp), 0);
            b.setOnClickListener(new View.OnClickListener() {
                // Cycles 0, 1, 2, 0: channel 1, channel 2, both.
                @Override public void onClick(View v) { setCh((chMode + 1) % 3); }
            });
            b.setMinWidth(Math.round(74 * dp));
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, Math.round(25 * dp));
            chSel.addView(b, blp);
            chBtn[i] = b;
        }
        paintCh();
        chSel.setVisibility(View.GONE);
        root.addView(chSel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.TOP));

        // «Cerrar a la app»: X arriba a la derecha.
        btnX = new RoundBtn(this, null, true);
        btnX.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { closeToApp(); }
        });
        FrameLayout.LayoutParams xlp = new FrameLayout.LayoutParams(
                Math.round(35 * dp), Math.round(35 * dp), Gravity.END | Gravity.TOP);
        xlp.topMargin = Math.round(14 * dp); xlp.rightMargin = Math.round(14 * dp);
        root.addView(btnX, xlp);

        // Botón 3D, a la izquierda de la X.
        btn3D = new RoundBtn(this, "3D", false);
        btn3D.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { set3D(true); }
        });
        FrameLayout.LayoutParams blp3d = new FrameLayout.LayoutParams(
                Math.round(35 * dp), Math.round(35 * dp), Gravity.END | Gravity.TOP);
        // 59 dp is the X button's 14 dp margin plus its 35 dp width plus a 10 dp gap.
        blp3d.topMargin = Math.round(14 * dp); blp3d.rightMargin = Math.round(59 * dp);
        root.addView(btn3D, blp3d);
        // Ambos parten ocultos.
        btnX.setVisibility(View.GONE);
        btn3D.setVisibility(View.GONE);
    }

    /** Prepara el canal 2 y la vista combinada de los dos canales, si la escena los tiene. */
    private void setupCh1(SceneData d, int col) {
        // With no second channel, only the layout is refreshed.
        if (d.echo1 == null || rev1 == null) {
            relayout2D();
            return;
        }
        // Lock the copy target before its source, the same order used in every nested lock in this
        // class. Reversing it in one place could deadlock against another thread holding the pair
        // the other way.
        synchronized (d.echo1) { synchronized (d.echo) { d.echo1.copySettings(d.echo); } }
        rev1.setEcho(d.echo1, new ReplayEchoView.Listener() {
                        @Override public void onCol(int c) {
                            if (closed || map2d == null) return;
                            lastCol = c;
                            map2d.placeBoat(c); placeBoat(c);
                            syncCh(rev, c);
                            syncCh(rev0, c);
                        }
                        @Override public void onPoint(int c, double depth) {
                            if (closed || map2d == null) return;
                            double[] ll = colLatLon(c);
                            if (ll == null) return;
                            ptCh = 1; ptDepth = depth;
                            wpd.show(WpDialog.nextName(map2d.allWps()), ll[0], ll[1], depth,
                                    colTime(c), new WpDialog.Listener() {
                                public void onSave(String n, double la, double lo, double de) {
                                    savePt(n, la, lo, de, false);
                                }
                                public void onGo(String n, double la, double lo) {
                                    savePt(n, la, lo, 0, true);
                                }
                                    });
                        }
            // The channel 2 view shares channel 1's settings target.
            @Override public void onSettings() { openSettings(0); }
        });
        rev1.goTo(col);
        try {
            echoU = new Echo2D(d.echo.data(), d.echo1.data());
            echoU.depthForCol = d.echo.depthForCol; echoU.echoDepth = d.echo.echoDepth;
            synchronized (echoU) { synchronized (d.echo) { echoU.copySettings(d.echo); } }
            // rev0 no dibuja pins.
            rev0.noPins = true;
            // Los niveles se siembran de los defectos salvo que haya ajustes
            // recordados para el mismo klf.
            if (keepEcho == null || klfPath == null || !klfPath.equals(keepKlf)) {
                synchronized (d.echo) {
                    d.echo.setPalette(0);
                    d.echo.setLevels(esp.low,
                            esp.highAuto ? Echo2D.PALETTE_AUTO_HIGH[0] : esp.high);
                }
                // Store the automatic high level in the panel so it shows the value actually
                // applied.
                if (esp.highAuto) esp.high = Echo2D.PALETTE_AUTO_HIGH[0];
                // Seeding changed channel 1 after the copy above, so channel 2 is copied again.
                synchronized (d.echo1) { synchronized (d.echo) { d.echo1.copySettings(d.echo); } }
            }
            synchronized (echoU) {
                // The combined view uses palette 1, and PALETTE_AUTO_HIGH is indexed by the same
                // palette number as channel 1's palette 0.
                echoU.setPalette(1);
                echoU.setLevels(esp.low,
                        esp.highAuto ? Echo2D.PALETTE_AUTO_HIGH[1] : esp.high);
            }
            rev0.setEcho(echoU, new ReplayEchoView.Listener() {
                @Override public void onCol(int c) {
                    if (closed || map2d == null) return;
                    lastCol = c;
                    map2d.placeBoat(c); placeBoat(c);
                    syncCh(rev, c);
                    syncCh(rev1, c);
                }
                @Override public void onPoint(int c, double depth) {
                    if (closed || map2d == null) return;
                    double[] ll = colLatLon(c);
                    if (ll == null) return;
                    ptCh = 0; ptDepth = depth;
                    wpd.show(WpDialog.nextName(map2d.allWps()), ll[0], ll[1], depth,
                            colTime(c), new WpDialog.Listener() {
                        public void onSave(String n, double la, double lo, double de) {
                            savePt(n, la, lo, de, false);
                        }
                        public void onGo(String n, double la, double lo) {
                            savePt(n, la, lo, 0, true);
                        }
                    });
                }
                @Override public void onSettings() { openSettings(1); }
            });
            rev0.goTo(col);
        } catch (Throwable tu) {
            // Any failure leaves no combined view. openSettings then falls back to target 0.
            echoU = null;
            Log.w("Native3D", "vista doble: " + tu);
        }
        Log.i("Native3D", "Mirror: dos canales (" + d.echo1.columns() + " columnas), vista "
                + (chMode == 2 ? "los dos" : "canal " + (chMode + 1)));
        relayout2D();
    }

    /** Configura el selector de canal del panel de ajustes: -1 lo oculta, 0/1 marca el canal. */
    private void espCh(int mode) {
        boolean can2 = built != null && built.echo1 != null && rev1 != null;
        boolean span = can2 && mode == 0;
        // The channel picker shows only for target 0 and only when a second channel exists. -1
        // hides it.
        esp.chPick = span ? (uniCh2 ? 1 : 0) : -1;
        esp.chL = new EchoSettingsPanel.ChListener() {
            @Override public void pick(int c) {
                setUniCh2(c == 1);
                // Read back from the field rather than from c, so the panel reflects the stored
                // state.
                esp.chPick = uniCh2 ? 1 : 0;
                esp.invalidate();
            }
                };
    }

    /** Guarda los ajustes del destino actual, restaura los del nuevo
     *  y abre o cierra el panel. */
    private void openSettings(int target) {
        if (esp == null || built == null) return;
        // Without a combined view there is only target 0.
        if (target == 1 && echoU == null) target = 0;
        boolean dual = built.echo1 != null && echoU != null;
        if (target != espTarget) {
            // Snapshot order is high, low, noise, scale, scaleAuto, highAuto, fullRange. The
            // restore below must read the same indexes. keepEcho uses a different eight-entry
            // layout with the palette first.
            espSt[espTarget] = new int[]{esp.high, esp.low, esp.noise, esp.scale,
                    esp.scaleAuto ? 1 : 0, esp.highAuto ? 1 : 0, esp.fullRange ? 1 : 0};
            // Null means this target was never shown, so the panel keeps its current values.
            int[] s = espSt[target];
            if (s != null) {
                esp.high = s[0]; esp.low = s[1]; esp.noise = s[2];
                esp.scale = s[3]; esp.scaleAuto = s[4] != 0; esp.highAuto = s[5] != 0;
                esp.fullRange = s[6] != 0;
            }
            espTarget = target;
            esp.setEcho(target == 1 ? echoU : built.echo, target == 1 ? espL1 : espL0);
            esp.targetIcon = dual ? (target == 1 ? "sb_dual_on" : "sb_uni_on") : null;
            espCh(target);
            // Switching target always leaves the panel open, while the same target toggles it.
            if (esp.getVisibility() != View.VISIBLE) esp.toggle(); else esp.invalidate();
        } else {
            esp.targetIcon = dual ? (target == 1 ? "sb_dual_on" : "sb_uni_on") : null;
            espCh(target);
            esp.toggle();
        }
    }

    /** Lleva un visor a la columna dada si está visible y parado. */
    private void syncCh(ReplayEchoView target, int master) {
        if (target == null || target.getVisibility() != View.VISIBLE) return;
        // An equal column returns early. So if goTo reports back through onCol, the echo between
        // players stops after one round.
        if (target.col() == master) return;
        if (target.isPlaying()) return;
        target.goTo(master);
    }

    /** Muestra la escena en la vista 2D. */
    private void show2D(final SceneData s) {
        if (s.echo == null) {
            setLoading(Native3DText.noData);
            if (loading != null) loading.setVisibility(View.VISIBLE);
            return;
        }
        appEchoSettings(s.echo);
        rev.setEcho(s.echo, new ReplayEchoView.Listener() {
            @Override public void onCol(int c) {
                if (closed || map2d == null) return;
                lastCol = c;
                map2d.placeBoat(c);
                placeBoat(c);
                syncCh(rev1, c);
                syncCh(rev0, c);
            }
            @Override public void onPoint(int c, double depth) {
                if (closed || map2d == null) return;
                double[] ll = colLatLon(c);
                if (ll == null) return;
                ptCh = 0; ptDepth = depth;
                wpd.show(WpDialog.nextName(map2d.allWps()), ll[0], ll[1], depth,
                        colTime(c), new WpDialog.Listener() {
                    public void onSave(String n, double la, double lo, double de) {
                        savePt(n, la, lo, de, false);
                    }
                    public void onGo(String n, double la, double lo) {
                        savePt(n, la, lo, 0, true);
                    }
                        });
            }
            @Override public void onSettings() { openSettings(0); }
        });
        // Panel de ajustes: el listener recuerda los ajustes antes de repintar.
        espTarget = 0; espSt[1] = null; espSt[0] = null; esp.targetIcon = null;
        esp.setEcho(s.echo, espL0 = new EchoSettingsPanel.Listener() {
                        @Override public void changed() {
                            try {
                                // These statics outlive this instance. setupCh1 reuses them only
                                // when the klf path matches.
                                keepKlf = klfPath;
                                keepEcho = new int[]{s.echo.palette(), esp.high, esp.low,
                                        esp.noise, esp.scale, esp.scaleAuto ? 1 : 0,
                                        esp.highAuto ? 1 : 0, esp.fullRange ? 1 : 0};
                            } catch (Throwable ignore) {}
                            rev.requestRender();
                            // El canal 2 copia los ajustes del canal 1.
                            SceneData b = built;
                            Echo2D pe1 = b != null ? b.echo1 : null;
                            if (pe1 != null && rev1 != null) {
                                synchronized (pe1) { synchronized (b.echo) { pe1.copySettings(b.echo); } }
                                rev1.requestRender();
                            }
                        }
            });
        // Logo de marca según ultra3d/app/brand.json.
        try {
            if (getAssets().open("ultra3d/app/brand.json") != null) {
                InputStream in = getAssets().open("ultra3d/app/brand.json");
                // Only the first read of at most 256 bytes is checked. The flag is set only if the
                // literal text "logo":true appears with no spaces. A missing asset throws, leaving
                // brandLogo unchanged.
                byte[] buf = new byte[256]; int n = in.read(buf); in.close();
                brandLogo = n > 0 && new String(buf, 0, n).contains("\"logo\":true");
                wake.invalidate();
            }
        } catch (Exception ignored) {}
        rev.setVisibility(View.VISIBLE);
        map2d.setVisibility(View.VISIBLE);
        wake.bringToFront();
        // Arranca en startCol si es válida; si no, en la última columna.
        int start = (startCol >= 0 && startCol < s.echo.columns())
                ? startCol : s.echo.columns() - 1;
        rev.goTo(start); lastCol = start;
        setupCh1(s, start);
        // Cleared first so it fires once. It is posted so that set3D runs after show2D has
        // finished.
        if (start3d) { start3d = false; ui.post(new Runnable() { @Override public void run() { set3D(true); } }); }
        map2d.sceneReady();
        // Removing before posting keeps repeated calls from stacking several pollers. The first
        // refresh comes after 800 ms, then every 3 s.
        ui.removeCallbacks(pollEchoPins);
        ui.postDelayed(pollEchoPins, 800);
        Log.i("Native3D", "reproductor 2D listo: " + s.echo.columns() + " columnas");
    }
}
