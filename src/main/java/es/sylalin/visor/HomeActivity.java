/*
 * Builds its whole interface in code as three full-screen layers stacked in one FrameLayout: the
 * file list, the permission card and a busy overlay. onResume chooses which layer to show each
 * time the screen returns, from hasAccess, skipPerm and pendingKlf. scan fills the shared files
 * list, which the adapter and the row click handler read in the same order. Files picked from
 * other folders are first copied into the imports folder on a background thread, then opened like
 * any other klf through open.
 */
package es.sylalin.visor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import es.sylalin.visor3d.Native3DActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Pantalla principal del visor: lista los klf de la biblioteca (KLF_DIR) y de la carpeta de importados,
 * con orden por fecha o por tamaño y filtro de solo grandes, y un botón para escoger un fichero de otra
 * carpeta. El klf elegido se abre en Native3DActivity. Si llega un klf pendiente y hay permiso, se abre
 * directamente en la vista 3D y esta pantalla se cierra.
 */
public class HomeActivity extends Activity {

    private static final String TAG = "SylalinVisor";

    /**
     * Size threshold in bytes (250 MiB = 262,144,000): files strictly larger get the badge in the
     * list and survive the only-big filter.
     */
    private static final long BIG = 250L * 1024 * 1024;

    /**
     * Request codes that tell onActivityResult which launched activity is answering; only REQ_PICK
     * results are acted on there.
     */
    private static final int REQ_PICK = 7101, REQ_PERM = 7102, REQ_ALL = 7103;

    /**
     * Colours are ARGB ints, so the top byte is alpha: 0xFF is opaque, and SUB's 0x99 makes
     * secondary text about 60% opaque.
     */
    private static final int ACCENT = 0xFF26B6FE, BG = 0xFF0B141C, CARD = 0xFF121E29;
    private static final int SUB = 0x99E8EEF8, TXT = 0xFFE8EEF8;

    /**
     * Resolved once in onCreate, then passed to the 3D view as the lang query parameter of every
     * open.
     */
    private String lang;
    private SharedPreferences prefs;
    /**
     * Rebuilt by every scan and read by the adapter and the row click handler, so a position in
     * the list is an index into this list.
     */
    private final ArrayList<File> files = new ArrayList<>();
    /**
     * Used only from getView on the UI thread, to show each file's last-modified time.
     */
    private final SimpleDateFormat DF = new SimpleDateFormat("dd/MM/yyyy  HH:mm", Locale.ROOT);

    private FrameLayout root;
    private LinearLayout listScreen, permScreen;
    /**
     * The busy overlay and the permission layer, which is the ScrollView wrapping permScreen, not
     * permScreen itself.
     */
    private View busy, permView;
    private ListView list;
    private Adapter adapter;
    private TextView info, busyText;
    private TextView chipDate, chipSize, chipBig;
    private String pendingKlf; // klf pedido por Galbedex, pendiente de abrir.
    /**
     * Not saved in the Bundle, so a recreated activity starts with it false and shows the
     * permission card again.
     */
    private boolean skipPerm; // el usuario eligió seguir sin permiso y escoger ficheros.

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Native3DActivity.initBrand(this);
        // Language is fixed before any view is built, so every VisorText label read below is
        // already in that language.
        lang = VisorText.resolve(getIntent().getStringExtra("lang"));
        VisorText.set(lang);
        // Null when the activity is launched without a pending klf; onResume consumes it.
        pendingKlf = getIntent().getStringExtra("pendingKlf");
        // Stores the sort and filter choices, keys bySize and onlyBig, so they persist across
        // launches.
        prefs = getSharedPreferences("visor", MODE_PRIVATE);

        root = new FrameLayout(this);
        root.setBackgroundColor(BG);
        // Build order is stacking order: the list sits at the bottom, the permission card over it
        // and the busy overlay on top. scan and show need these views, and onResume runs only
        // after they exist.
        buildList();
        buildPerm();
        buildBusy();
        setContentView(root);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the new extras.
        setIntent(intent);
        String p = intent.getStringExtra("pendingKlf");
        // An intent without the extra keeps any klf still pending; onResume, which follows, opens
        // it.
        if (p != null) pendingKlf = p;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Con permiso y un klf pendiente, se abre directamente en la vista 3D.
        if (hasAccess()) {
            if (pendingKlf != null) {
                // Cleared before opening, so returning to this screen does not open the same file
                // again.
                String p = pendingKlf;
                pendingKlf = null;
                open(p, true);
                return;
            }
            // Reached on every resume with access, including the return from the all-files
            // settings screen, which is how a grant made there takes effect.
            show(false);
            scan();
        } else if (skipPerm) {
            show(false);
            scan();
        } else {
            show(true); // sin permiso: pantalla de permiso.
        }
    }

    private boolean hasAccess() {
        // API 30 and up checks all-files access, which is granted in system settings rather than
        // by a dialog.
        if (Build.VERSION.SDK_INT >= 30) {
            return Environment.isExternalStorageManager();
        }
        return checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void askAccess() {
        // Tries the app-specific settings page first, then the general all-files page, and falls
        // back to the file picker when neither can be started.
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                Intent i = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(i, REQ_ALL);
            } catch (Throwable t) {
                Log.w(TAG, "ajustes permiso app: " + t);
                try {
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION), REQ_ALL);
                } catch (Throwable te) {
                    Log.w(TAG, "ajustes permiso: " + te);
                    pick(); // sin pantalla de ajustes: selector de ficheros.
                }
            }
        } else {
            // Below API 30 the runtime read permission is requested through the standard dialog.
            requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, REQ_PERM);
        }
    }

    private void show(boolean perm) {
        // Exactly one of the two layers is visible; the busy overlay is controlled separately.
        permView.setVisibility(perm ? View.VISIBLE : View.GONE);
        listScreen.setVisibility(perm ? View.GONE : View.VISIBLE);
    }

    /** Rellena la lista con los klf de la biblioteca (si hay permiso) y de importados. **/
    private void scan() {
        // Emptied first, so each call rebuilds the list from disk and picks up files added or
        // deleted since the last scan.
        files.clear();
        boolean all = hasAccess();
        // The library folder is read only with storage access; without it only imports are listed.
        if (all) addKlf(VisorDirs.KLF_DIR);
        addKlf(VisorDirs.imports(this));
        // Sorting by size is the default until a chip stores a choice.
        final boolean bySize = prefs.getBoolean("bySize", true);
        boolean onlyBig = prefs.getBoolean("onlyBig", false);
        if (onlyBig) {
            // Solo los que pasan de BIG.
            for (int i = files.size() - 1; i >= 0; i--) {
                if (files.get(i).length() <= BIG) files.remove(i);
            }
        }
        // Sorts in descending order: a smaller key returns 1 and goes later, so a 300 MB file
        // comes before a 100 MB one, and the newest file comes first when sorting by date.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File c) {
                long x = bySize ? a.length() : a.lastModified();
                long y = bySize ? c.length() : c.lastModified();
                return x == y ? 0 : (x < y ? 1 : -1);
            }
        });
        // Marks the active sort chip and the filter chip from the same values used for sorting.
        chip(chipDate, !bySize);
        chip(chipSize, bySize);
        chip(chipBig, onlyBig);
        String t = files.size() + " " + VisorText.count;
        // An empty list replaces the count with a message, and the filter gets its own message so
        // the user can tell the filter hid the files.
        if (files.isEmpty()) t = onlyBig ? VisorText.emptyBig : VisorText.empty;
        // Appended even when files are listed, to say the library folder was not read.
        if (!all) t += "\n" + VisorText.noPermList;
        info.setText(t);
        // Called after the list has been rebuilt, so the ListView redraws from the new contents.
        adapter.notifyDataSetChanged();
    }

    private void addKlf(File dir) {
        // listFiles gives null for a missing or unreadable folder, so either case simply adds
        // nothing.
        File[] kids = dir != null ? dir.listFiles() : null;
        if (kids == null) return;
        for (File f : kids) {
            if (!f.isFile()) continue;
            // Matches the extension in any case, so "A.KLF" is listed too; subfolders are not
            // searched.
            if (f.getName().toLowerCase(Locale.ROOT).endsWith(".klf")) files.add(f);
        }
    }

    /** Abre el klf en la vista 3D; si lo pidió Galbedex, cierra esta pantalla. **/
    private void open(String path, boolean fromGalbedex) {
        // The 3D view receives the file path, quality "uhd" and the language as query parameters
        // of a URI with its own scheme and the authority "open".
        Intent i = new Intent(Intent.ACTION_VIEW,
                new Uri.Builder().scheme(Native3DActivity.SCHEME).authority("open")
                        .appendQueryParameter("klf", path)
                        .appendQueryParameter("q", "uhd")
                        .appendQueryParameter("lang", lang).build());
        // The explicit class name means the intent is not resolved by the URI scheme alone.
        i.setClassName(getPackageName(), "es.sylalin.visor3d.Native3DActivity");
        Log.i(TAG, "abrir " + path + (fromGalbedex ? " (pedido por Galbedex)" : ""));
        startActivity(i);
        // Disables the switch animation so the 3D view appears at once.
        overridePendingTransition(0, 0);
        // Only a klf pending on arrival closes this screen; files picked from the list or the
        // picker leave it on the back stack.
        if (fromGalbedex) finish();
    }

    private void pick() {
        // Any document type can be picked; the copy gets a .klf name whatever was chosen.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        try {
            startActivityForResult(i, REQ_PICK);
        } catch (Throwable t) {
            // Failing to start the picker is reported to the user instead of crashing.
            Toast.makeText(this, String.valueOf(t), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Cancelled picks and empty results return silently.
        if (req != REQ_PICK || res != RESULT_OK || data == null || data.getData() == null) return;
        importAndOpen(data.getData());
    }

    private void importAndOpen(final Uri uri) {
        // Nombre y tamaño según el proveedor del documento.
        String name = "grabacion.klf";
        // -1 marks a size the provider did not report.
        long size = -1;
        try {
            Cursor c = getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    // Columns are read in projection order: 0 is the display name and 1 is the
                    // size.
                    if (!c.isNull(0)) name = c.getString(0);
                    if (!c.isNull(1)) size = c.getLong(1);
                }
                c.close();
            }
        } catch (Throwable ignored) {
        }
        final long total = size;
        // Replacing '/' keeps the copy directly inside the imports folder, since a slash would be
        // taken as a subfolder.
        name = name.replace('/', '_');
        // Adding .klf makes the copy visible to scan, for example "track" becomes "track.klf".
        if (!name.toLowerCase(Locale.ROOT).endsWith(".klf")) name += ".klf";
        final File dst = new File(VisorDirs.imports(this), name);

        // Ya importado con el mismo tamaño: se abre sin copiar.
        if (dst.isFile() && total > 0 && dst.length() == total) {
            // Passes true only while a pending klf is still set, in which case open also closes
            // this screen.
            open(dst.getAbsolutePath(), pendingKlf != null);
            return;
        }

        // The overlay blocks the screen while the copy runs off the UI thread.
        busy.setVisibility(View.VISIBLE);
        busyText.setText(VisorText.copying);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                // The copy is written to a ".part" name, which scan skips because it does not end
                // in .klf, so a half-copied file never shows up in the list.
                File part = new File(dst.getPath() + ".part");
                InputStream in = null;
                FileOutputStream out = null;
                try {
                    in = getContentResolver().openInputStream(uri);
                    out = new FileOutputStream(part);
                    // Reads 1 MiB (1,048,576 bytes) at a time.
                    byte[] buf = new byte[1 << 20];
                    long done = 0, lastShown = 0;
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        done += n;
                        // Updates the progress text once more than 8 MiB (8,388,608 bytes) has
                        // been copied since the last update, instead of on every read.
                        if (done - lastShown > (8 << 20)) {
                            lastShown = done;
                            final long shown = done;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Shifting by 20 turns bytes into whole MiB: 20 MiB copied of
                                    // 100 shows as "20 / 100 MB", and without a known size only
                                    // "20 MB".
                                    busyText.setText(VisorText.copying + "\n" + (shown >> 20)
                                            + (total > 0 ? " / " + (total >> 20) : "") + " MB");
                                }
                            });
                        }
                    }
                    out.close();
                    in.close();
                    // If the rename fails, for example because an older copy already holds the
                    // name, that copy is deleted and the rename is tried once more.
                    ok = part.renameTo(dst) || (dst.delete() && part.renameTo(dst));
                } catch (Throwable t) {
                    Log.w(TAG, "copiar: " + t);
                    try {
                        if (out != null) out.close();
                    } catch (Throwable ignored) {
                    }
                    try {
                        if (in != null) in.close();
                    } catch (Throwable ignored) {
                    }
                }
                if (!ok) {
                    // Any failure removes the partial file.
                    part.delete();
                }
                final boolean success = ok;
                // Views are touched only on the UI thread: the overlay is hidden and the copy is
                // either opened or reported as failed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        busy.setVisibility(View.GONE);
                        if (success) open(dst.getAbsolutePath(), false);
                        else Toast.makeText(HomeActivity.this, VisorText.copyFail, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }, "visor-import").start();
    }

    /**
     * Nothing happens here; the grant is read by hasAccess in onResume.
     */
    @Override
    public void onRequestPermissionsResult(int code, String[] p, int[] r) {
    }

    /* ─── IU ─── */
    private int dp(float v) {
        // Converts dp to pixels: at density 2.0, dp(18) gives 36 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private TextView text(float sp, int col, boolean bold) {
        TextView t = new TextView(this);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(col);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    private GradientDrawable round(int fill, int stroke, float rdp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dp(rdp));
        // A stroke of 0 means no border at all.
        if (stroke != 0) g.setStroke(dp(1), stroke);
        return g;
    }

    private TextView button(String txt, boolean primary, View.OnClickListener click) {
        TextView t = text(15, primary ? 0xFFFFFFFF : TXT, true);
        t.setText(txt);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(18), dp(10), dp(18), dp(10));
        // A primary button is filled with the accent colour and has no border; a secondary one is
        // translucent white with a faint border.
        t.setBackground(round(primary ? ACCENT : 0x1FFFFFFF, primary ? 0 : 0x33FFFFFF, 10));
        t.setOnClickListener(click);
        return t;
    }

    private void chip(TextView t, boolean on) {
        // Selected chips get a translucent accent fill, an accent border and white text;
        // unselected ones are faint and use the secondary text colour.
        t.setBackground(round(on ? 0x4026B6FE : 0x14FFFFFF, on ? ACCENT : 0x33FFFFFF, 18));
        t.setTextColor(on ? 0xFFFFFFFF : SUB);
    }

    private TextView chipView(String txt, View.OnClickListener click) {
        TextView t = text(14, SUB, true);
        t.setText(txt);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(14), dp(7), dp(14), dp(7));
        t.setOnClickListener(click);
        return t;
    }

    private void buildList() {
        listScreen = new LinearLayout(this);
        listScreen.setOrientation(LinearLayout.VERTICAL);
        listScreen.setPadding(dp(20), dp(14), dp(20), dp(8));

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        TextView title = text(22, 0xFFFFFFFF, true);
        title.setText(VisorText.title);
        titles.addView(title);
        TextView sub = text(13, SUB, false);
        sub.setText(VisorText.folder);
        titles.addView(sub);
        // Weight 1 with zero width lets the titles take all the width the two buttons leave.
        header.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(button(VisorText.refresh, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scan();
            }
        }));
        // A fixed 10 dp spacer between the two buttons.
        header.addView(new View(this), new LinearLayout.LayoutParams(dp(10), 1));
        header.addView(button(VisorText.openFile, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pick();
            }
        }));
        listScreen.addView(header);

        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        chipDate = chipView(VisorText.sortDate, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chip stores the choice, then rescans, and scan redraws the chips from
                // preferences.
                prefs.edit().putBoolean("bySize", false).apply();
                scan();
            }
        });
        chipSize = chipView(VisorText.sortSize, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.edit().putBoolean("bySize", true).apply();
                scan();
            }
        });
        chipBig = chipView(VisorText.onlyBig, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored filter, so each tap turns it on or off.
                prefs.edit().putBoolean("onlyBig", !prefs.getBoolean("onlyBig", false)).apply();
                scan();
            }
        });
        // Each chip gets its own params with an 8 dp right margin.
        for (TextView t : new TextView[]{chipDate, chipSize, chipBig}) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = dp(8);
            row.addView(t, lp);
        }
        hs.addView(row);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hp.topMargin = dp(12);
        listScreen.addView(hs, hp);

        info = text(13, SUB, false);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ip.topMargin = dp(8);
        ip.bottomMargin = dp(6);
        listScreen.addView(info, ip);

        list = new ListView(this);
        // A transparent divider leaves 8 dp gaps between cards, and the transparent selector shows
        // no highlight.
        list.setDivider(new ColorDrawable(0));
        list.setDividerHeight(dp(8));
        list.setSelector(new ColorDrawable(0));
        adapter = new Adapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> p, View v, int i, long id) {
                // Guards against a position outside files, which scan rebuilds on every call.
                if (i < files.size()) open(files.get(i).getAbsolutePath(), false);
            }
        });
        // Height 0 with weight 1 makes the list fill the space left below the header, chips and
        // info line.
        listScreen.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        root.addView(listScreen, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Formats binary megabytes: 1536 MiB gives "1.50 GB", 12.4 MiB gives "12 MB" and 2.5 MiB gives
     * "2.5 MB"; Locale.US always uses a dot as the decimal separator.
     */
    private static String mb(long bytes) {
        double m = bytes / (1024.0 * 1024.0);
        if (m >= 1024) return String.format(Locale.US, "%.2f GB", m / 1024.0);
        if (m >= 10) return Math.round(m) + " MB";
        return String.format(Locale.US, "%.1f MB", m);
    }

    private void buildPerm() {
        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        permScreen = new LinearLayout(this);
        permScreen.setOrientation(LinearLayout.VERTICAL);
        permScreen.setGravity(Gravity.CENTER);
        permScreen.setPadding(dp(32), dp(24), dp(32), dp(24));
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(28), dp(24), dp(28), dp(24));
        // The card uses the CARD fill, a faint border and 16 dp corners.
        card.setBackground(round(CARD, 0x24FFFFFF, 16));
        TextView ph = text(20, 0xFFFFFFFF, true);
        ph.setText(VisorText.permTitle);
        card.addView(ph);
        TextView pb = text(15, TXT, false);
        pb.setText(VisorText.permBody);
        pb.setLineSpacing(0, 1.15f);
        LinearLayout.LayoutParams pbp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pbp.topMargin = dp(14);
        card.addView(pb, pbp);
        LinearLayout br = new LinearLayout(this);
        br.setOrientation(LinearLayout.HORIZONTAL);
        br.addView(button(VisorText.permGrant, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askAccess();
            }
        }));
        br.addView(new View(this), new LinearLayout.LayoutParams(dp(12), 1));
        br.addView(button(VisorText.permPick, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continuing without access switches to the list, which shows only imports, and
                // opens the picker at once.
                skipPerm = true;
                show(false);
                scan();
                pick();
            }
        }));
        LinearLayout.LayoutParams brp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        brp.topMargin = dp(20);
        card.addView(br, brp);
        TextView later = text(13, SUB, false);
        later.setText(VisorText.permLater);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(14);
        card.addView(later, lp);

        // The card width is capped at 720 dp and leaves 32 dp on each side: on a 1080 px screen at
        // density 3 that is min(2160, 888) = 888 px.
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                Math.min(dp(720), getResources().getDisplayMetrics().widthPixels - dp(64)),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        permScreen.addView(card, cp);
        sv.addView(permScreen, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(sv, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // show toggles the ScrollView so the whole permission layer is hidden, not just its
        // content.
        permView = sv;
    }

    private void buildBusy() {
        LinearLayout ov = new LinearLayout(this);
        ov.setOrientation(LinearLayout.VERTICAL);
        ov.setGravity(Gravity.CENTER);
        // The page background colour with alpha 0xE6, so the list shows faintly through the
        // overlay.
        ov.setBackgroundColor(0xE60B141C);
        busyText = text(16, TXT, false);
        busyText.setGravity(Gravity.CENTER);
        ov.addView(busyText);
        ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Indeterminate, because the copy length is not always known; the exact numbers appear in
        // busyText.
        pb.setIndeterminate(true);
        LinearLayout.LayoutParams pbp = new LinearLayout.LayoutParams(dp(280), dp(8));
        pbp.topMargin = dp(16);
        ov.addView(pb, pbp);
        ov.setClickable(true); // se traga los toques hasta que se acabe la copia.
        ov.setVisibility(View.GONE);
        busy = ov;
        // Added last, so it covers both other layers when visible.
        root.addView(ov, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows the shared files list directly, with the position as the item id.
     */
    private final class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int i) {
            return files.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View v, ViewGroup p) {
            LinearLayout row;
            TextView name, date, tag;
            // A recycled row carries its three TextViews in its tag, so they are reused without
            // searching the view tree.
            if (v instanceof LinearLayout && v.getTag() instanceof TextView[]) {
                row = (LinearLayout) v;
                TextView[] tv = (TextView[]) v.getTag();
                name = tv[0];
                date = tv[1];
                tag = tv[2];
            } else {
                row = new LinearLayout(HomeActivity.this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(16), dp(12), dp(16), dp(12));
                LinearLayout col = new LinearLayout(HomeActivity.this);
                col.setOrientation(LinearLayout.VERTICAL);
                name = text(16, 0xFFFFFFFF, true);
                name.setSingleLine(true);
                name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                date = text(13, SUB, false);
                col.addView(name);
                col.addView(date);
                row.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                tag = text(12, 0xFFFFFFFF, true);
                tag.setPadding(dp(10), dp(4), dp(10), dp(4));
                tag.setBackground(round(0xFFE08A1E, 0, 8));
                LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tp.leftMargin = dp(12);
                row.addView(tag, tp);
                // Only rows built here carry this tag, which is what the reuse check above looks
                // for.
                row.setTag(new TextView[]{name, date, tag});
            }
            File f = files.get(i);
            // The background and layout params are set for every row, new or recycled.
            row.setBackground(round(CARD, 0x14FFFFFF, 12));
            row.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            String nm = f.getName();
            // Removes the four-character ".klf" suffix from the displayed name, in any case.
            if (nm.toLowerCase(Locale.ROOT).endsWith(".klf")) nm = nm.substring(0, nm.length() - 4);
            // Files whose folder is the library folder are library files; any other file is an
            // import and gets the ⤓ mark. getParentFile is not null here, because every file was
            // listed from a folder.
            boolean fromKlf = f.getParentFile().getAbsolutePath().equals(VisorDirs.KLF_DIR.getAbsolutePath());
            name.setText(nm);
            date.setText(DF.format(new Date(f.lastModified()))
                    + "   ·   " + mb(f.length()) + (fromKlf ? "" : "   ·   ⤓"));
            tag.setText(VisorText.big);
            // Uses the same strict threshold as the only-big filter, so every file kept by that
            // filter shows the badge.
            tag.setVisibility(f.length() > BIG ? View.VISIBLE : View.GONE);
            return row;
        }
    }
}
