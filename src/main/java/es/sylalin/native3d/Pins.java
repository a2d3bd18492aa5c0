package es.sylalin.native3d;

import java.util.ArrayList;

/** La chincheta 3D y la lectura/escritura de los puntos en Documents/HorizonSonar. */
final class Pins {
    private Pins() {}

    static final java.io.File DIR = new java.io.File(
            "/storage/emulated/0/Documents/HorizonSonar");

    /** Waypoint leído de .u3d_wps.json o de waypoints.json (lat/lon reales, sin convertir). */
    static final class Wp { double lat, lon; String name; float x, z, d; boolean mine; }

    /** Lee .u3d_wps.json solo si su lastModified/length cambia. */
    private static java.util.ArrayList<Wp> cache = new java.util.ArrayList<Wp>();
    private static long cacheT = -1, cacheLen = -1;
    private static java.util.ArrayList<Wp> appCache = new java.util.ArrayList<Wp>();
    private static long appT = -1, appLen = -1;

    static synchronized java.util.ArrayList<Wp> readWpsCached() {
        java.io.File f = new java.io.File(DIR, ".u3d_wps.json");
        if (!f.isFile()) return new java.util.ArrayList<Wp>(cache);
        if (f.lastModified() != cacheT || f.length() != cacheLen) {
            String prevSig = lastSig;
            lastSig = "\u0000"; // forzar re-parse
            java.util.ArrayList<Wp> fresh = readWps();
            lastSig = prevSig;
            if (fresh != null) { cache = fresh; cacheT = f.lastModified(); cacheLen = f.length(); }
        }
        return new java.util.ArrayList<Wp>(cache);
    }

    /** Waypoints guardados por la app en getFilesDir()/waypoints.json
     *  ({latitude, longitude, name}), con caché por lastModified/length igual
     *  que readWpsCached(). */
    static synchronized java.util.ArrayList<Wp> readAppWaypoints(android.content.Context ctx) {
        java.io.File f = new java.io.File(ctx.getFilesDir(), "waypoints.json");
        if (!f.isFile()) return new java.util.ArrayList<Wp>(appCache);
        if (f.lastModified() != appT || f.length() != appLen) {
            try {
                java.io.FileInputStream in = new java.io.FileInputStream(f);
                byte[] b = new byte[(int) f.length()];
                int o = 0, r; while (o < b.length && (r = in.read(b, o, b.length - o)) > 0) o += r; in.close();
                String s = new String(b, "UTF-8");
                org.json.JSONArray a = new org.json.JSONArray(s.trim().isEmpty() ? "[]" : s);
                java.util.ArrayList<Wp> r2 = new java.util.ArrayList<Wp>();
                for (int i = 0; i < a.length(); i++) {
                    org.json.JSONObject o2 = a.getJSONObject(i);
                    Wp wp = new Wp();
                    wp.lat = o2.optDouble("latitude", Double.NaN);
                    wp.lon = o2.optDouble("longitude", Double.NaN);
                    wp.name = o2.optString("name", "");
                    if (!Double.isNaN(wp.lat) && !Double.isNaN(wp.lon)
                            && (wp.lat != 0 || wp.lon != 0)) r2.add(wp);
                }
                appCache = r2; appT = f.lastModified(); appLen = f.length();
            } catch (Exception e) {
                android.util.Log.w("Native3D", "waypoints.json: " + e);
            }
        }
        return new java.util.ArrayList<Wp>(appCache);
    }

    static java.util.ArrayList<Wp> readWps() {
        try {
            java.io.File f = new java.io.File(DIR, ".u3d_wps.json");
            if (!f.isFile()) return null;
            java.io.FileInputStream in = new java.io.FileInputStream(f);
            byte[] b = new byte[(int)f.length()];
            int o=0, r; while (o<b.length && (r=in.read(b,o,b.length-o)) > 0) o+=r; in.close();
            String s = new String(b, "UTF-8");
            if (s.equals(lastSig)) return null; // sin cambios -> no re-parsear
            lastSig = s;
            java.util.ArrayList<Wp> r2 = new java.util.ArrayList<Wp>();
            org.json.JSONArray a = new org.json.JSONArray(s.trim().isEmpty() ? "[]" : s);
            for (int i = 0; i < a.length(); i++) {
                org.json.JSONObject o2 = a.getJSONObject(i);
                Wp wp = new Wp();
                wp.lat = o2.has("latitude") ? o2.getDouble("latitude") : o2.optDouble("lat", Double.NaN);
                wp.lon = o2.has("longitude") ? o2.getDouble("longitude") : o2.optDouble("lon", Double.NaN);
                wp.name = o2.optString("name", "");
                if (!Double.isNaN(wp.lat) && !Double.isNaN(wp.lon) && (wp.lat != 0 || wp.lon != 0)) r2.add(wp);
            }
            return r2;
        } catch (Exception e) { return null; }
    }

    /** Última firma (contenido) leída, para no re-parsear si no cambió. */
    static String lastSig = "";

    static void savePoint(double lat, double lon, String name) {
        try {
            java.io.File dir = DIR; if (!dir.isDirectory()) dir.mkdirs();
            String safe = (name == null ? "3D" : name).replace(";", ",").replace("\n", " ");
            java.io.FileWriter fw = new java.io.FileWriter(new java.io.File(dir, ".u3d_points.txt"), true);
            fw.write(lat + ";" + lon + ";" + safe + "\n");
            fw.close();
        } catch (Exception e) { android.util.Log.w("Native3D", "punto: " + e); }
    }

    /** Orden: añade una línea "CMD;lat;lon;nombre;ts" a
     *  Documents/HorizonSonar/.u3d_points.txt.
     */
    static void command(String cmd, double lat, double lon, String name) {
        try {
            java.io.File dir = DIR; if (!dir.isDirectory()) dir.mkdirs();
            String safe = name == null ? "" : name.replace(";", ",").replace("\n", " ");
            java.io.FileWriter fw = new java.io.FileWriter(new java.io.File(dir, ".u3d_points.txt"), true);
            fw.write(cmd + ";" + lat + ";" + lon + ";" + safe + ";" + System.currentTimeMillis() + "\n");
            fw.close();
            android.util.Log.i("Native3D", "orden -> " + cmd + " " + lat + "," + lon + " " + safe);
        } catch (Exception e) { android.util.Log.w("Native3D", "orden: " + e); }
    }

    static String pointName() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        return String.format(java.util.Locale.US, "3D %02d/%02d %02d:%02d:%02d",
                c.get(5), c.get(2)+1, c.get(11), c.get(12), c.get(13));
    }

    /** Textos de la interfaz por idioma; por defecto en español. */
    static final class T {
        static String saved = "📍 Punto guardado", holdBottom = "Mantén pulsado sobre el fondo para guardar un punto",
            echo = "Ver en el ecograma", go = "Ir", goConfirm = "¿Ir? Pulsa otra vez", del = "Eliminar",
            going = "Yendo a", deleted = "Punto eliminado";
        static void set(String lang) {
            if (lang == null) return;
            switch (lang) {
            case "en": saved="📍 Point saved"; holdBottom="Press and hold on the bottom to save a point"; echo="Show in echogram"; go="Go"; goConfirm="Go? Tap again"; del="Delete"; going="Going to"; deleted="Point deleted"; break;
            case "de": saved="📍 Punkt gespeichert"; holdBottom="Auf dem Grund gedrückt halten, um einen Punkt zu speichern"; echo="Im Echogramm zeigen"; go="Hinfahren"; goConfirm="Hinfahren? Nochmal tippen"; del="Löschen"; going="Fahrt zu"; deleted="Punkt gelöscht"; break;
            case "fr": saved="📍 Point enregistré"; holdBottom="Appuyez longuement sur le fond pour enregistrer un point"; echo="Voir dans l’échogramme"; go="Aller"; goConfirm="Y aller ? Touchez encore"; del="Supprimer"; going="En route vers"; deleted="Point supprimé"; break;
            case "it": saved="📍 Punto salvato"; holdBottom="Tieni premuto sul fondale per salvare un punto"; echo="Vedi nell’ecogramma"; go="Vai"; goConfirm="Andare? Tocca di nuovo"; del="Elimina"; going="In viaggio verso"; deleted="Punto eliminato"; break;
            case "pl": saved="📍 Punkt zapisany"; holdBottom="Przytrzymaj na dnie, aby zapisać punkt"; echo="Pokaż na echogramie"; go="Płyń"; goConfirm="Płynąć? Dotknij ponownie"; del="Usuń"; going="Płynie do"; deleted="Punkt usunięty"; break;
            case "nl": saved="📍 Punt opgeslagen"; holdBottom="Houd de bodem ingedrukt om een punt op te slaan"; echo="Toon in echogram"; go="Ga"; goConfirm="Gaan? Tik nogmaals"; del="Verwijderen"; going="Onderweg naar"; deleted="Punt verwijderd"; break;
            case "ro": saved="📍 Punct salvat"; holdBottom="Ține apăsat pe fund pentru a salva un punct"; echo="Vezi în ecogramă"; go="Mergi"; goConfirm="Mergi? Apasă din nou"; del="Șterge"; going="Merge spre"; deleted="Punct șters"; break;
            case "bg": saved="📍 Точката е запазена"; holdBottom="Задръжте върху дъното, за да запазите точка"; echo="Покажи в ехограмата"; go="Отиди"; goConfirm="Отиване? Натисни пак"; del="Изтрий"; going="Отива към"; deleted="Точката е изтрита"; break;
            default: break; // idioma sin traducción: se quedan los textos actuales
            }
        }
    }

static Objects3D.Batch pinBatch(boolean red) {
        // Chincheta plana: contorno de gota con la punta en el origen y un agujero
        // circular, extruida en Z.
        double th = Math.acos(0.4444444444444444), a0 = -Math.PI/2 + th;
        double a1 = -Math.PI/2 - th + Math.PI*2, hr = 1.0, cy = 2.25;
        ArrayList<float[]> ring = new ArrayList<float[]>();
        ring.add(new float[]{0f,0f});
        for (int i=0;i<=48;i++){double a=a0+(a1-a0)*i/48;
            ring.add(new float[]{(float)(hr*Math.cos(a)),(float)(cy+hr*Math.sin(a))});}
        final int m=ring.size();
        ArrayList<Float> P=new ArrayList<Float>(), N=new ArrayList<Float>();
        ArrayList<Integer> I=new ArrayList<Integer>();
        float cr=0.42f; double dz=0.18;
        float[][] c=new float[m][];
        for(int i=0;i<m;i++){float[] v=ring.get(i);
            double a=Math.atan2(v[1]-cy, v[0]);
            c[i]=new float[]{(float)(cr*Math.cos(a)),(float)(cy+cr*Math.sin(a))};}
        for(int s=0;s<2;s++){
            float z=s==0?(float)dz:-(float)dz, nz=s==0?1f:-1f;
            int b=P.size()/3;
            for(int i=0;i<m;i++){float[] v=ring.get(i);
                P.add(v[0]);P.add(v[1]);P.add(z);N.add(0f);N.add(0f);N.add(nz);
                P.add(c[i][0]);P.add(c[i][1]);P.add(z);N.add(0f);N.add(0f);N.add(nz);}
            for(int i=0;i<m;i++){int a=b+2*i,n=b+2*((i+1)%m);
                if(s==0){I.add(a);I.add(n);I.add(a+1);I.add(a+1);I.add(n);I.add(n+1);}
                else{I.add(a);I.add(a+1);I.add(n);I.add(a+1);I.add(n+1);I.add(n);}}
        }
        int bt=P.size()/3;
        for(int i=0;i<m;i++){float[] v=c[i];
            float nx=-v[0]/cr, ny=-(v[1]-(float)cy)/cr;
            for(int s=0;s<2;s++){float z=s==0?(float)dz:-(float)dz;
                P.add(c[i][0]);P.add(c[i][1]);P.add(z);N.add(nx);N.add(ny);N.add(0f);}}
        for(int i=0;i<m;i++){int a=bt+2*i,n=bt+2*((i+1)%m);
            I.add(a);I.add(n);I.add(a+1);I.add(n);I.add(n+1);I.add(a+1);}
        int bs=P.size()/3;
        for(int i=0;i<m;i++){float[] p=ring.get((i-1+m)%m),q=ring.get(i),r=ring.get((i+1)%m);
            float tx=r[0]-p[0],ty=r[1]-p[1],len=(float)Math.sqrt(tx*tx+ty*ty);
            float nx=ty/len,ny=-tx/len;
            for(int s=0;s<2;s++){float z=s==0?(float)dz:-(float)dz,w=s==0?0.5f:-0.5f;
                P.add(q[0]);P.add(q[1]);P.add(z);N.add(nx*0.85f);N.add(ny*0.85f);N.add(w);}}
        for(int i=0;i<m;i++){int a=bs+2*i,n=bs+2*((i+1)%m);
            I.add(a);I.add(a+1);I.add(n);I.add(n);I.add(a+1);I.add(n+1);}
        Objects3D.Batch b=new Objects3D.Batch(); b.name=red?"chincheta":"chincheta-sel";
        b.pos=toF(P); b.nor=toF(N); b.uv=new float[b.pos.length/3*2]; b.idx=toI(I);
        for(int i=0;i<b.nor.length;i+=3){float l=(float)Math.sqrt(b.nor[i]*b.nor[i]+b.nor[i+1]*b.nor[i+1]+b.nor[i+2]*b.nor[i+2]);
            if(l>0f){b.nor[i]/=l;b.nor[i+1]/=l;b.nor[i+2]/=l;}}
        if(red){b.color=Objects3D.lin(new float[]{0.91764706f,0.2627451f,0.20784314f});float[] e=Objects3D.lin(new float[]{0.5411765f,0.09411765f,0.0627451f});b.emissR=0.6f*e[0];b.emissG=0.6f*e[1];b.emissB=0.6f*e[2];}
        else{b.color=Objects3D.lin(new float[]{0.23529412f,0.7647059f,1f});float[] e=Objects3D.lin(new float[]{0.050980393f,0.3529412f,0.52156866f});b.emissR=0.5f*e[0];b.emissG=0.5f*e[1];b.emissB=0.5f*e[2];}
        b.metal=0.05f;b.rough=0.3f;b.doubleSide=true;
        return b;
    }

    /** Disco blanco (radio 0.42) centrado en Y=2.25, con ambas caras. */
static Objects3D.Batch dotBatch() {
        ArrayList<Float> P=new ArrayList<Float>(), N=new ArrayList<Float>();
        ArrayList<Integer> I=new ArrayList<Integer>();
        float cx=0f, cy=2.25f, r=0.42f, dz=0.15f;
        int m=32;
        for(int s=0;s<2;s++){
            float zz=s==0?dz:-dz, nz=s==0?1f:-1f;
            int b=P.size()/3;
            P.add(cx);P.add(cy);P.add(zz);N.add(0f);N.add(0f);N.add(nz);
            for(int i=0;i<=m;i++){double a=Math.PI*2*i/m; P.add((float)(cx+r*Math.cos(a)));P.add((float)(cy+r*Math.sin(a)));P.add(zz);N.add(0f);N.add(0f);N.add(nz);}
            for(int i=0;i<m;i++){I.add(b); if(s==0){I.add(b+1+i);I.add(b+2+i);}else{I.add(b+2+i);I.add(b+1+i);}}
        }
        Objects3D.Batch b=new Objects3D.Batch(); b.name="punto"; b.pos=toF(P); b.nor=toF(N);
        b.uv=new float[b.pos.length/3*2]; b.idx=toI(I);
        b.color=new float[]{1f,1f,1f}; {float e=0.3f*Objects3D.lin(new float[]{0.2f,0.2f,0.2f})[0];b.emissR=b.emissG=b.emissB=e;}
        b.metal=0.05f; b.rough=0.3f; b.doubleSide=true; return b;
    }

    private static float[] toF(ArrayList<Float> list) {
        float[] out = new float[list.size()];
        for (int i = 0; i < out.length; i++) out[i] = list.get(i);
        return out;
    }

    private static int[] toI(ArrayList<Integer> list) {
        int[] out = new int[list.size()];
        for (int i = 0; i < out.length; i++) out[i] = list.get(i);
        return out;
    }
}
