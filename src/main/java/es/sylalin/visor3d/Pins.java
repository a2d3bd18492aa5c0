/*
 * Stores saved positions and navigation orders in plain files, and builds the 3D meshes for map
 * pins and dots. Three readers (an external JSON list, the app's own waypoints.json, and the
 * semicolon-separated PTS file) each keep their last parsed list, keyed by the file's modification
 * time and length. Each reader returns a new list, drops entries without coordinates or at exactly
 * (0,0), and keeps the old list when reading fails. savePoint and command append lines to PTS, and
 * readPending replays them in order. Both readWps overloads share the lastSig field to detect
 * changes, and readWpsCached briefly overrides it.
 */
package es.sylalin.visor3d;

import java.io.File;

/** Puntos guardados (archivos .u3d_* y waypoints.json) con lectura
 *  cacheada, órdenes escritas en PTS y geometría de chinchetas y puntos. */
final class Pins {

    // === Puntos guardados ===
    // Carpeta y archivos de puntos (.u3d_points.txt) y navegación
    // (.u3d_nav.txt); setPkg les pone el paquete como sufijo.
    static final File DIR = new File("/storage/emulated/0/Documents/HorizonSonar");
    static String PTS = ".u3d_points.txt";
    static String NAV = ".u3d_nav.txt";

    private Pins() {}

    /** Añade el paquete como sufijo a los nombres de PTS y NAV. */
    static void setPkg(String pkg) {
        // A null or empty package keeps the default names; pkg "abc" gives ".u3d_points.abc.txt".
        // PTS is looked up on every read or write, so the new name applies only to calls made
        // after this one.
        if (pkg != null && pkg.length() > 0) {
            PTS = ".u3d_points." + pkg + ".txt";
            NAV = ".u3d_nav." + pkg + ".txt";
        }
    }

    /**
     * One position: lat and lon come from the file's latitude/longitude fields, mine is set only
     * for PTS points, and d holds the optional fourth PTS column (0 when missing or unparsable).
     */
    static final class Wp {
        double lat, lon;
        float d;
        boolean mine;
        String name;
        float x, z;
    }

    // Cache de puntos guardados: se relee el archivo solo si su tamaño o
    // hora cambian.
    private static java.util.ArrayList<Wp> cache = new java.util.ArrayList<Wp>();
    /**
     * -1 can never equal a real length, so the first call with an existing file always parses it.
     */
    private static long cacheT = -1, cacheLen = -1;

    /**
     * Reads .u3d_wps.json through readWps() and keeps the result until the file's time or length
     * changes. The caller gets a new list holding the same Wp objects, so changes to the list do
     * not reach the cache.
     */
    static synchronized java.util.ArrayList<Wp> readWpsCached() {
        File f = new File(DIR, ".u3d_wps.json");
        // A missing file returns the last list read, not an empty one.
        if (!f.isFile()) return new java.util.ArrayList<Wp>(cache);
        if (f.lastModified() != cacheT || f.length() != cacheLen) {
            // Fuerza a releer (la firma es distinta de la última)
            String s = lastSig; lastSig = "\0";
            java.util.ArrayList<Wp> wps = readWps();
            lastSig = s;
            // On null (missing file or parse error) the time and length are not stored, so the
            // next call tries again.
            if (wps != null) { cache = wps; cacheT = f.lastModified(); cacheLen = f.length(); }
        }
        return new java.util.ArrayList<Wp>(cache);
    }

    // === Puntos de la propia app (waypoints.json) ===
    // Se leen "name", "latitude" y "longitude" de cada objeto.
    private static java.util.ArrayList<Wp> appCache = new java.util.ArrayList<Wp>();
    private static long appT = -1, appLen = -1;

    static synchronized java.util.ArrayList<Wp> readAppWaypoints(android.content.Context ctx) {
        File f = new File(ctx.getFilesDir(), "waypoints.json");
        // Same caching as readWpsCached: an unchanged time and length skip the read and return a
        // copy of the last list.
        if (!f.isFile()) return new java.util.ArrayList<Wp>(appCache);
        if (f.lastModified() == appT && f.length() == appLen)
            return new java.util.ArrayList<Wp>(appCache);
        try {
            // Reads the whole file into memory; the loop repeats read() because a single call may
            // return fewer bytes than asked for.
            byte[] buf = new byte[(int) f.length()];
            java.io.FileInputStream in = new java.io.FileInputStream(f);
            int r = 0;
            while (r < buf.length) { int n = in.read(buf, r, buf.length - r); if (n <= 0) break; r += n; }
            in.close();
            String txt = new String(buf, "UTF-8");
            // Blank or whitespace-only text is treated as an empty array instead of a JSON error.
            org.json.JSONArray arr = new org.json.JSONArray(txt.trim().isEmpty() ? "[]" : txt);
            java.util.ArrayList<Wp> out = new java.util.ArrayList<Wp>();
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject o = arr.getJSONObject(i);
                Wp w = new Wp();
                w.lat = o.optDouble("latitude", Double.NaN);
                w.lon = o.optDouble("longitude", Double.NaN);
                w.name = o.optString("name", "");
                // Entries missing a coordinate come back as NaN from optDouble and are dropped, as
                // is exactly (0,0).
                if (!Double.isNaN(w.lat) && !Double.isNaN(w.lon) && (w.lat != 0.0 || w.lon != 0.0)) out.add(w);
            }
            // Stored only after a full successful parse; an exception keeps the previous list and
            // the old time and length, so the next call parses again.
            appCache = out; appT = f.lastModified(); appLen = f.length();
        } catch (Exception e) { android.util.Log.w("Native3D", "waypoints.json: " + e); }
        return new java.util.ArrayList<Wp>(appCache);
    }

    // Puntos de waypoints.json; null si no han cambiado desde la última lectura.
    static java.util.ArrayList<Wp> readWps(android.content.Context ctx) {
        File f = new File(ctx.getFilesDir(), "waypoints.json");
        // A missing file is recorded as -1 for both, unlike the initial -2, so a file that
        // disappears still counts as a change.
        long t = f.isFile() ? f.lastModified() : -1, len = f.isFile() ? f.length() : -1;
        // While lastSig is still "" the file is always read. Later calls return null when time and
        // length match the previous call.
        if (!"".equals(lastSig) && t == wpsT && len == wpsLen) return null;
        lastSig = "app"; wpsT = t; wpsLen = len;
        return readAppWaypoints(ctx);
    }
    /**
     * Time and length seen by the last readWps(ctx) call.
     */
    private static long wpsT = -2, wpsLen = -2;

    /**
     * Last text parsed by readWps(); readWps(ctx) sets it to "app" and readWpsCached swaps it
     * briefly.
     */
    static String lastSig = "";
    /**
     * Returns null in three cases: the file is missing, its text equals lastSig, or any step
     * throws. Otherwise it returns a fresh list on every call.
     */
    static java.util.ArrayList<Wp> readWps() {
        try {
            File f = new File(DIR, ".u3d_wps.json");
            if (!f.isFile()) return null;
            byte[] buf = new byte[(int) f.length()];
            java.io.FileInputStream in = new java.io.FileInputStream(f);
            int r = 0; while (r < buf.length) { int n = in.read(buf, r, buf.length - r); if (n <= 0) break; r += n; }
            in.close();
            String txt = new String(buf, "UTF-8");
            // Compares the full text, not the time or length, so a rewrite with identical content
            // is skipped.
            if (txt.equals(lastSig)) return null;   // sin cambios: no reprocesar
            lastSig = txt;
            java.util.ArrayList<Wp> out = new java.util.ArrayList<Wp>();
            org.json.JSONArray arr = new org.json.JSONArray(txt.trim().isEmpty() ? "[]" : txt);
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject o = arr.getJSONObject(i);
                Wp w = new Wp();
                // "latitude" wins over "lat" when both exist. A non-numeric "latitude" makes
                // getDouble throw, and the whole read returns null.
                w.lat = o.has("latitude") ? o.getDouble("latitude") : o.optDouble("lat", Double.NaN);
                w.lon = o.has("longitude") ? o.getDouble("longitude") : o.optDouble("lon", Double.NaN);
                w.name = o.optString("name", "");
                if (!Double.isNaN(w.lat) && !Double.isNaN(w.lon) && (w.lat != 0.0 || w.lon != 0.0)) out.add(w);
            }
            return out;
        } catch (Exception e) { return null; }
    }

    // === Puntos pendientes (PTS) ===
    // Puntos guardados por el usuario; las líneas "del" borran un punto y
    // las órdenes "go"/"stop" se ignoran.
    private static java.util.ArrayList<Wp> pendCache = new java.util.ArrayList<Wp>();
    private static long pendT = -1, pendLen = -1;

    /**
     * Replays PTS line by line into a list of the user's points. The result is cached by file time
     * and length like the other readers.
     */
    static synchronized java.util.ArrayList<Wp> readPending() {
        File f = new File(DIR, PTS);
        // A missing or empty file clears the cache (see the end of the method) and returns an
        // empty list.
        if (f.isFile() && f.length() != 0) {
            if (f.lastModified() != pendT || f.length() != pendLen) {
                java.util.ArrayList<Wp> out = new java.util.ArrayList<Wp>();
                try {
                    java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(
                            new java.io.FileInputStream(f), "UTF-8"));
                    try {
                        String line;
                        while ((line = r.readLine()) != null) {
                            // split drops trailing empty fields, so "1.5;2.5;" gives two fields
                            // and an empty name.
                            String[] p = line.trim().split(";");
                            // "del;lat;lon" removes every point read so far within 0.000003
                            // degrees of both coordinates (about 0.3 m of latitude). A point saved
                            // again after the del line comes back.
                            if (p.length >= 2 && p[0].equals("del") && p.length >= 3) {
                                try {
                                    double dlat = Double.parseDouble(p[1]), dlon = Double.parseDouble(p[2]);
                                    // Walks backwards so remove(i) does not shift the entries
                                    // still to be checked.
                                    for (int i = out.size() - 1; i >= 0; i--)
                                        if (Math.abs(out.get(i).lat - dlat) < 0.000003 && Math.abs(out.get(i).lon - dlon) < 0.000003)
                                            out.remove(i);
                                } catch (Exception ig) { }
                                continue;
                            }
                            // Skips the order lines written by command. Any other order word fails
                            // parseDouble below and is skipped as well.
                            if (p.length < 2 || p[0].equals("go") || p[0].equals("stop")) continue;
                            try {
                                Wp w = new Wp();
                                w.lat = Double.parseDouble(p[0]);
                                w.lon = Double.parseDouble(p[1]);
                                w.name = (p.length > 2) ? p[2] : "";
                                w.mine = true;   // punto del usuario
                                if (p.length > 3) {
                                    // A bad depth leaves d at 0, but the point is kept.
                                    try { w.d = Float.parseFloat(p[3]); } catch (Exception ig) {}
                                }
                                // Same filter as the JSON readers: NaN or exactly (0,0) means no
                                // position.
                                if (Double.isNaN(w.lat) || Double.isNaN(w.lon) || (w.lat == 0.0 && w.lon == 0.0)) continue;
                                boolean seen = false;
                                // Uses the same tolerance as del; the first line for a spot is
                                // kept, with its name and depth, and later near-duplicates are
                                // ignored.
                                for (Wp e : out) if (Math.abs(e.lat - w.lat) < 0.000003 && Math.abs(e.lon - w.lon) < 0.000003) { seen = true; break; }
                                if (!seen) out.add(w);
                            } catch (NumberFormatException ig) { }
                        }
                    } finally {
                        r.close();
                    }
                    // Stored only after the whole file is read; an I/O error keeps the previous
                    // list and the old time and length, so the next call reads again.
                    pendCache = out; pendT = f.lastModified(); pendLen = f.length();
                } catch (Exception e) { android.util.Log.w("Native3D", "puntos pendientes: " + e); }
            }
            return new java.util.ArrayList<Wp>(pendCache);
        }
        // Reset to -1 so that a file that reappears with any content is parsed.
        pendCache = new java.util.ArrayList<Wp>();
        pendT = -1; pendLen = -1;
        return new java.util.ArrayList<Wp>();
    }

    // === Punto guardado: lat;lon;nombre[;profundidad] al final de PTS ===
    static void savePoint(double lat, double lon, String name) {
        // NaN depth means no fourth column is written.
        savePoint(lat, lon, name, Double.NaN);
    }
    static void savePoint(double lat, double lon, String name, double depth) {
        try {
            File d = DIR; if (!d.isDirectory()) d.mkdirs();
            // Replacing ";" and newlines keeps the record on one line with the field count
            // readPending expects; a null name is saved as "3D".
            String nm = (name == null) ? "3D" : name.replace(";", ",").replace("\n", " ");
            java.io.FileWriter fw = new java.io.FileWriter(new File(d, PTS), true);
            // Locale.US forces a decimal point, which Float.parseFloat in readPending needs; depth
            // 7.5 is written as ";7.50". Zero or negative depth writes no column.
            String dep = (depth > 0 && !Double.isNaN(depth))
                    ? (";" + String.format(java.util.Locale.US, "%.2f", depth)) : "";
            // Appended, never rewritten; deletions are later "del" lines handled by readPending.
            fw.write(lat + ";" + lon + ";" + nm + dep + "\n");
            fw.close();
        } catch (Exception e) { android.util.Log.w("Native3D", "punto: " + e); }
    }

    // === Orden ("go", "stop", ...) añadida a PTS con la hora actual en
    //     milisegundos como última columna.
    static void command(String cmd, double lat, double lon, String name) {
        try {
            File d = DIR; if (!d.isDirectory()) d.mkdirs();
            // A null name becomes "", and ";" or a newline in the name is replaced as in
            // savePoint.
            String nm = (name == null) ? "" : name.replace(";", ",").replace("\n", " ");
            java.io.FileWriter fw = new java.io.FileWriter(new File(d, PTS), true);
            // Line layout is cmd;lat;lon;name;millis. readPending skips "go" and "stop" here, and
            // any other word fails to parse as a latitude.
            fw.write(cmd + ";" + lat + ";" + lon + ";" + nm + ";"
                    + System.currentTimeMillis() + "\n");
            fw.close();
            android.util.Log.i("Native3D", "orden -> " + cmd + " " + lat + "," + lon + " " + nm);
        } catch (Exception e) { android.util.Log.w("Native3D", "orden: " + e); }
    }

    // Nombre generado para un punto guardado desde el 3D.
    static String pointName() {
        // Calendar months start at 0, hence the +1. On 5 March at 14:07:09 this gives "3D 05/03
        // 14:07:09".
        java.util.Calendar c = java.util.Calendar.getInstance();
        return String.format(java.util.Locale.US, "3D %02d/%02d %02d:%02d:%02d",
                c.get(java.util.Calendar.DAY_OF_MONTH), c.get(java.util.Calendar.MONTH) + 1,
                c.get(java.util.Calendar.HOUR_OF_DAY), c.get(java.util.Calendar.MINUTE),
                c.get(java.util.Calendar.SECOND));
    }

    // Textos de la interfaz; set cambia el idioma.
    static final class T {
        /**
         * These start as the Spanish texts that set("es") also assigns.
         */
        static String saved = "\uD83D\uDCCD Punto guardado";
        static String holdBottom = "Mantén pulsado sobre el fondo para guardar un punto";
        static String echo = "Ver en el ecograma";
        static String del = "Eliminar";
        static String deleted = "Punto eliminado";
        static String go = "Ir";
        static String goConfirm = "¿Ir? Pulsa otra vez";
        static String going = "Yendo a";

        /** Actualiza los textos según el idioma ("en", "fr", "de", ...). */
        static void set(String lang) {
            // null keeps the current texts.
            if (lang == null) return;
            String[] v;
            // Each array lists: saved, holdBottom, echo, go, goConfirm, del, going, deleted. This
            // is not the field order above, so new entries must follow the array order.
            switch (lang) {
                case "es": v = new String[]{"\uD83D\uDCCD Punto guardado", "Mantén pulsado sobre el fondo para guardar un punto", "Ver en el ecograma", "Ir", "¿Ir? Pulsa otra vez", "Eliminar", "Yendo a", "Punto eliminado"}; break;
                case "en": v = new String[]{"\uD83D\uDCCD Point saved", "Press and hold on the bottom to save a point", "Show in echogram", "Go", "Go? Tap again", "Delete", "Going to", "Point deleted"}; break;
                case "fr": v = new String[]{"\uD83D\uDCCD Point enregistré", "Appuyez longuement sur le fond pour enregistrer un point", "Voir dans l’échogramme", "Aller", "Y aller ? Touchez encore", "Supprimer", "En route vers", "Point supprimé"}; break;
                case "de": v = new String[]{"\uD83D\uDCCD Punkt gespeichert", "Auf dem Grund gedrückt halten, um einen Punkt zu speichern", "Im Echogramm zeigen", "Hinfahren", "Hinfahren? Nochmal tippen", "Löschen", "Fahrt zu", "Punkt gelöscht"}; break;
                case "it": v = new String[]{"\uD83D\uDCCD Punto salvato", "Tieni premuto sul fondale per salvare un punto", "Vedi nell’ecogramma", "Vai", "Andare? Tocca di nuovo", "Elimina", "In viaggio verso", "Punto eliminato"}; break;
                case "pl": v = new String[]{"\uD83D\uDCCD Punkt zapisany", "Przytrzymaj na dnie, aby zapisać punkt", "Pokaż na echogramie", "Płyń", "Płynąć? Dotknij ponownie", "Usuń", "Płynie do", "Punkt usunięty"}; break;
                case "nl": v = new String[]{"\uD83D\uDCCD Punt opgeslagen", "Houd de bodem ingedrukt om een punt op te slaan", "Toon in echogram", "Ga", "Gaan? Tik nogmaals", "Verwijderen", "Onderweg naar", "Punt verwijderd"}; break;
                case "ro": v = new String[]{"\uD83D\uDCCD Punct salvat", "\u021Aine apăsat pe fund pentru a salva un punct", "Vezi în ecogramă", "Mergi", "Mergi? Apasă din nou", "\u0218terge", "Merge spre", "Punct \u0219ters"}; break;
                case "bg": v = new String[]{"\uD83D\uDCCD Точката е запазена", "Задръжте върху дъното, за да запазите точка", "Покажи в ехограмата", "Отиди", "Отиване? Натисни пак", "Изтрий", "Отива към", "Точката е изтрита"}; break;
                // Any other code leaves the current texts unchanged.
                default: return;
            }
            // Assigns all eight fields together, so a language never leaves some texts from the
            // previous one.
            saved = v[0]; holdBottom = v[1]; echo = v[2]; go = v[3]; goConfirm = v[4]; del = v[5]; going = v[6]; deleted = v[7];
        }
    }

    /** Geometría de la chincheta: roja si body, cian (seleccionada) si no. */
    static Objects3D.Batch pinBatch(boolean body) {
        // Builds a flat pin outline extruded to z = ±PW. The mesh has front and back rings around
        // a hole of radius NR, the hole's inner wall, and the outer side wall. body only picks the
        // name and colours.
        final float R = 1f, CY = 2.25f, PW = 0.18f, NR = 0.42f;
        // Contorno: arco de círculo de radio R centrado en (0, CY), unido a
        // la punta (0,0) por sus tangentes.
        final double PHI = Math.acos(1.0 / 2.25);
        // PHI = acos(R/CY), about 63.6°, is where the tangent lines from the tip (0,0) touch the
        // circle. The arc runs counter-clockwise from BL = -90°+PHI, past the top, to BR =
        // 270°-PHI, which spans about 233°.
        final double BL = -Math.PI / 2 + PHI, BR = -Math.PI / 2 - PHI + 2 * Math.PI;
        final int NCI = 48;
        // The outline is the tip followed by 49 arc points, so M = 50, in counter-clockwise order.
        java.util.ArrayList<float[]> head = new java.util.ArrayList<float[]>();
        head.add(new float[]{0, 0});
        for (int i = 0; i <= NCI; i++) {
            double a = BL + (BR - BL) * i / NCI;
            head.add(new float[]{(float) (R * Math.cos(a)), (float) (CY + R * Math.sin(a))});
        }
        final int M = head.size();
        java.util.ArrayList<Float> P = new java.util.ArrayList<Float>(), Nr = new java.util.ArrayList<Float>();
        java.util.ArrayList<Integer> I = new java.util.ArrayList<Integer>();
        // Agujero interior: círculo de radio NR con el mismo centro
        float[][] nib = new float[M][];
        // Each inner-circle point uses the angle of its outline point from the centre. The tip
        // maps to (0, CY-NR).
        for (int i = 0; i < M; i++) {
            float[] u = head.get(i);
            double a = Math.atan2(u[1] - CY, u[0]);
            nib[i] = new float[]{(float) (NR * Math.cos(a)), (float) (CY + NR * Math.sin(a))};
        }
        // Each entry holds z, unused, and the normal sign. The back face (-1) reverses the winding
        // so both faces point outward.
        for (float[] s : new float[][]{{PW, 0, 1}, {-PW, 0, -1}}) {   // caras
            // Vertices are interleaved: base+2i is on the outline and base+2i+1 is on the hole
            // edge.
            int base = P.size() / 3;
            for (int i = 0; i < M; i++) {
                float[] u = head.get(i);
                P.add(u[0]); P.add(u[1]); P.add(s[0]); Nr.add(0f); Nr.add(0f); Nr.add(s[2]);
                P.add(nib[i][0]); P.add(nib[i][1]); P.add(s[0]); Nr.add(0f); Nr.add(0f); Nr.add(s[2]);
            }
            for (int i = 0; i < M; i++) {
                // The modulo closes the ring with the last arc point and the tip.
                int a = base + i * 2, nx = base + ((i + 1) % M) * 2;
                if (s[2] > 0) { I.add(a); I.add(nx); I.add(a + 1); I.add(a + 1); I.add(nx); I.add(nx + 1); }
                else { I.add(a); I.add(a + 1); I.add(nx); I.add(a + 1); I.add(nx + 1); I.add(nx); }
            }
        }
        { // borde
            // Inner wall of the hole: one vertex per point at z=+PW and one at z=-PW, with the
            // normal aimed at the circle's centre.
            int base = P.size() / 3;
            for (int i = 0; i < M; i++) {
                float[] u = nib[i];
                float dx = -u[0] / NR, dy = -(u[1] - CY) / NR;
                for (float s : new float[]{PW, -PW}) {
                    P.add(nib[i][0]); P.add(nib[i][1]); P.add(s); Nr.add(dx); Nr.add(dy); Nr.add(0f);
                }
            }
            for (int i = 0; i < M; i++) {
                int a = base + i * 2, nx = base + ((i + 1) % M) * 2;
                I.add(a); I.add(nx); I.add(a + 1); I.add(nx); I.add(nx + 1); I.add(a + 1);
            }
        }
        { // cabeza
            // Outer side wall, with normals from the central difference of neighbouring outline
            // points. At the tip this averages both tangent lines.
            int base = P.size() / 3;
            for (int i = 0; i < M; i++) {
                float[] a = head.get((i - 1 + M) % M), u = head.get(i), b = head.get((i + 1) % M);
                float dx = b[0] - a[0], dy = b[1] - a[1];
                // Rotating the tangent by -90° points outward for a counter-clockwise outline.
                float bx = dy, by = -dx;   // +z x normal = (dy,-dx)
                double bl = Math.sqrt(bx * bx + by * by);
                bx /= (float) bl; by /= (float) bl;
                for (float s : new float[]{PW, -PW}) {
                    // Mixing 0.85 of the in-plane normal with ±0.5 in z tilts the side toward each
                    // face to soften the edge. The pass after the loop normalises it to unit
                    // length.
                    P.add(u[0]); P.add(u[1]); P.add(s); Nr.add(0.85f * bx); Nr.add(0.85f * by); Nr.add(s > 0 ? 0.5f : -0.5f);
                }
            }
            for (int i = 0; i < M; i++) {
                int a = base + i * 2, nx = base + ((i + 1) % M) * 2;
                I.add(a); I.add(a + 1); I.add(nx); I.add(nx); I.add(a + 1); I.add(nx + 1);
            }
        }

        Objects3D.Batch b = new Objects3D.Batch();
        b.name = body ? "chincheta" : "chincheta-sel";
        // uv is zero-filled at two floats per vertex. With M=50 the mesh has 400 vertices and 1200
        // indices.
        b.pos = toF(P); b.nor = toF(Nr); b.uv = new float[b.pos.length / 3 * 2]; b.idx = toI(I);
        // Normalises every normal; the face normals are already unit, and the l>0 check avoids
        // dividing by zero.
        for (int v = 0; v < b.nor.length; v += 3) {
            float l = (float) Math.sqrt(b.nor[v] * b.nor[v] + b.nor[v + 1] * b.nor[v + 1] + b.nor[v + 2] * b.nor[v + 2]);
            if (l > 0) { b.nor[v] /= l; b.nor[v + 1] /= l; b.nor[v + 2] /= l; }
        }
        // The emission uses a darker tint of the base colour, scaled by 0.6 here and 0.5 for the
        // cyan pin.
        if (body) {   // rojo (#ea4335)
            b.color = Objects3D.lin(new float[]{0xEA / 255f, 0x43 / 255f, 0x35 / 255f});
            float[] e = Objects3D.lin(new float[]{0x8A / 255f, 0x18 / 255f, 0x10 / 255f});
            b.emissR = e[0] * 0.6f; b.emissG = e[1] * 0.6f; b.emissB = e[2] * 0.6f;
        } else {    // chincheta-sel: cian
            b.color = Objects3D.lin(new float[]{0x3C / 255f, 0xC3 / 255f, 1f});
            float[] e = Objects3D.lin(new float[]{0x0D / 255f, 0x5A / 255f, 0x85 / 255f});
            b.emissR = e[0] * 0.5f; b.emissG = e[1] * 0.5f; b.emissB = e[2] * 0.5f;
        }
        b.metal = 0.05f; b.rough = 0.3f; b.doubleSide = true;
        return b;
    }

    /** Disco (punto) de radio DR centrado en (0, CY), con sus dos caras. */
    static Objects3D.Batch dotBatch() {
        // DR and CY match the pin's hole (NR and CY). PW is 0.15 against the pin's 0.18, so the
        // disc fits within the pin's thickness.
        final float DR = 0.42f, CY = 2.25f, PW = 0.15f;
        final int NS = 32;
        java.util.ArrayList<Float> P = new java.util.ArrayList<Float>(), Nr = new java.util.ArrayList<Float>();
        java.util.ArrayList<Integer> I = new java.util.ArrayList<Integer>();
        // One triangle fan per face, with the back face's winding reversed like pinBatch.
        for (float[] s : new float[][]{{PW, 0, 1}, {-PW, 0, -1}}) {
            int base = P.size() / 3;
            P.add(0f); P.add(CY); P.add(s[0]); Nr.add(0f); Nr.add(0f); Nr.add(s[2]);
            // NS+1 rim points: the last one repeats the first at 2π, so the fan closes without a
            // modulo. That gives 68 vertices and 192 indices.
            for (int i = 0; i <= NS; i++) {
                double a = 2 * Math.PI * i / NS;
                P.add((float) (DR * Math.cos(a))); P.add((float) (CY + DR * Math.sin(a)));
                P.add(s[0]); Nr.add(0f); Nr.add(0f); Nr.add(s[2]);
            }
            for (int i = 0; i < NS; i++) {
                I.add(base);
                if (s[2] > 0) { I.add(base + 1 + i); I.add(base + 2 + i); }
                else { I.add(base + 2 + i); I.add(base + 1 + i); }
            }
        }
        Objects3D.Batch b = new Objects3D.Batch();
        b.name = "punto";
        b.pos = toF(P); b.nor = toF(Nr); b.uv = new float[b.pos.length / 3 * 2]; b.idx = toI(I);
        // Set directly, unlike the pin colours, which go through Objects3D.lin.
        b.color = new float[]{1f, 1f, 1f};   // blanco
        float[] e = Objects3D.lin(new float[]{0.20f, 0.20f, 0.20f});
        // The gray input has equal channels, so e[0] serves all three emission channels.
        b.emissR = e[0] * 0.3f; b.emissG = e[0] * 0.3f; b.emissB = e[0] * 0.3f;
        b.metal = 0.05f; b.rough = 0.3f; b.doubleSide = true;
        return b;
    }

    /**
     * Unboxes the lists into the primitive arrays that Batch holds.
     */
    private static float[] toF(java.util.ArrayList<Float> l) { float[] a = new float[l.size()]; for (int i = 0; i < a.length; i++) a[i] = l.get(i); return a; }
    private static int[] toI(java.util.ArrayList<Integer> l) { int[] a = new int[l.size()]; for (int i = 0; i < a.length; i++) a[i] = l.get(i); return a; }
}
