package es.sylalin.visor3d;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import static android.opengl.GLES30.*;

/**
 * Renderer de la vista 3D (GLES 3): terreno con su albedo y su mapa de normales, isobatas,
 * satélite, objetos, barco con su abanico, chinchetas, derrota y agua, alrededor de una cámara
 * que orbita su objetivo.
 * <p>
 * Ejes de la escena: x = este − cx, z = cz − norte, y = −profundidad. En la gráfica la y se
 * multiplica por la exageración de la escena; el objetivo de la cámara (tx, ty, tz) ya va en
 * esas unidades exageradas. Las coordenadas que reciben project, setPins y setBoatAt llevan
 * la y sin exagerar.
 * <p>
 * Todo lo que toca GL corre en el hilo GL (onSurfaceCreated / onDrawFrame). setScene, release,
 * setAlbedo, setIso, setBoatModel y los gestos solo guardan estado, y la cámara, project,
 * pickTerrain y pickPin son Java puro sobre la escena y los campos de la cámara, con el tamaño
 * de vista que se les pasa.
 */
final class Renderer3D implements GLSurfaceView.Renderer {

    private static final String TAG = "Native3D";
    /** Campo de visión vertical en grados. */
    private static final float FOV = 45f;
    /** Fondo y niebla: el mismo azul oscuro que la raíz del visor (0xFF0B141C). */
    private static final float[] BG = {11 / 255f, 20 / 255f, 28 / 255f};

    /** Se llama en el hilo GL cuando la escena no cabe en la gráfica (memoria o texturas). */
    Runnable onFail;
    /** Cámara: objetivo (y exagerada), distancia al objetivo, inclinación en radianes y la
     *  distancia mínima del zoom. */
    float tx, ty, tz, dist = 10f, pitch = 0.75f, minDist = 0.3f;
    /** Capas: derrota del barco e isobatas. */
    volatile boolean trackOn, linesOn;

    private float yaw, maxDist = 1000f;
    private volatile SceneData sc;
    private volatile boolean water, follow, boatOn;
    private volatile byte[] newAlbedo;
    private volatile Bitmap newIso;
    private volatile Objects3D.Batch newBoat;
    private volatile float[] pins;
    private volatile float pinFrac;
    // Barco: posición (y sin exagerar) y giro, o una matriz directa; abanico del sonar.
    private volatile float bx, by, bz, dirYaw = Float.NaN;
    private volatile float[] boatRot, boatRaw = new float[16], beamM = new float[16];
    private volatile long touchedAt;

    // ---- estado GL (solo en el hilo GL) ----
    private SceneData up;                      // escena que hay en la gráfica
    private int vw = 1, vh = 1;
    private int pTer, pWater, pIso, pMote, pObj, pSat, pCol;
    private int terVao, terN, albTex, nrmTex, isoTex, satTex, satVao, satN, waterVao, trackVao, trackN, maskTex;
    private int TW, TH;
    private float satR;
    private Mesh motes, boat, beam, pinBody, pinSel, pinDot;
    private Objects3D.Batch boatB;
    private final ArrayList<Mesh> objs = new ArrayList<>();
    private final ArrayList<Integer> bufs = new ArrayList<>(), vaos = new ArrayList<>(), texs = new ArrayList<>();
    private final HashMap<Bitmap, Integer> bmTex = new HashMap<>();
    private final HashMap<String, Integer> uloc = new HashMap<>();
    private final long t0 = System.nanoTime();
    private long last;

    /** Un lote de Objects3D en la gráfica: VAO, índices y búferes por instancia. */
    private static final class Mesh {
        Objects3D.Batch b;
        int vao, n, inst, tex;
        boolean nor, uv, vcol, icol, ex;
    }

    // =====================================================================================
    // API del visor
    // =====================================================================================

    /** Escena nueva: se sube a la gráfica en el siguiente fotograma y se encuadra ya. */
    void setScene(SceneData s) {
        sc = s;
        frame(s);
    }

    SceneData scene() { return sc; }

    /** Suelta la escena; la gráfica la libera en el siguiente fotograma (o con su contexto). */
    void release() {
        sc = null;
        pins = null;
        boatOn = false;
        follow = false;
        newAlbedo = null;
        newIso = null;
        newBoat = null;
    }

    /** Albedo repintado (RGBA TW×TH), desde un hilo de trabajo. */
    void setAlbedo(byte[] rgba) { newAlbedo = rgba; }

    /** Capa de isobatas (TW×TH ARGB, fila 0 al norte), desde un hilo de trabajo; se guarda volteada
     *  (fila 0 al sur: el sur lleva v = 1 en las uv del terreno y el shader de isobatas lee 1 − v)
     *  y la gráfica la recicla. */
    void setIso(Bitmap b) {
        android.graphics.Matrix m = new android.graphics.Matrix();
        m.setScale(1f, -1f);
        newIso = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, false);
        b.recycle();
    }

    void setWater(boolean on) { water = on; }

    /** A bordo: la cámara sigue al barco. */
    void setFollow(boolean on) {
        follow = on;
        if (on) touchedAt = 0;
    }

    /** Encuadra la escena entera, vista desde el sur. */
    void frame(SceneData s) {
        if (s == null) return;
        float r = radius(s);
        tx = 0f; tz = 0f;
        ty = -(s.minD + s.maxD) * 0.5f * s.exag;
        yaw = 0f; pitch = 0.75f;
        dist = r * 2.2f;
        minDist = Math.max(0.3f, r * 0.02f);
        maxDist = r * 8f;
    }

    /** Barco y abanico como matrices ya hechas (columna mayor); así lo oculta el visor. */
    void setBoat(float[] boatM, float[] beamM16, boolean visible) {
        boatRaw = boatM;
        beamM = beamM16;
        boatRot = null;
        boatOn = visible;
    }

    /** Barco en (x, lift, z) con el giro rot (cuaternión) y el abanico M16. */
    void setBoatAt(float x, float lift, float z, float[] rot, float[] M16, boolean visible) {
        bx = x; by = lift; bz = z;
        boatRot = rot;
        beamM = M16;
        boatOn = visible;
    }

    /** Rumbo del barco (desplazamiento en x y z): la cámara a bordo se pone detrás. */
    void setDir(float dx, float dz) {
        if (dx != 0 || dz != 0) dirYaw = (float) Math.atan2(-dx, -dz);
    }

    /** Modelo del barco cargado tarde (desde un hilo de trabajo). */
    void setBoatModel(Objects3D.Batch b) { newBoat = b; }

    /** Chinchetas: 4 floats por punto (x, −profundidad, z, seleccionada 1/0); sizeFrac es su
     *  alto en fracción del alto de la vista. */
    void setPins(float[] p, float sizeFrac) {
        pinFrac = sizeFrac;
        pins = p;
    }

    /** Pellizco: factor sobre la distancia (menor que 1 acerca). */
    void zoom(float f) {
        if (f > 0 && !Float.isInfinite(f)) dist = clamp(dist * f, minDist, maxDist);
    }

    /** Arrastre con dos dedos (dp) sobre una vista de h dp: mueve el objetivo por el suelo. */
    void pan(float dx, float dy, float h) {
        float k = dist * 2f * (float) Math.tan(Math.toRadians(FOV / 2)) / Math.max(1f, h);
        float c = (float) Math.cos(yaw), s = (float) Math.sin(yaw);
        // derecha = (cos, 0, −sin), adelante = (−sin, 0, −cos): la escena sigue al dedo
        tx += (-c * dx - s * dy) * k;
        tz += (s * dx - c * dy) * k;
        SceneData sd = sc;
        if (sd != null) {
            tx = clamp(tx, -sd.cx * 1.5f, sd.cx * 1.5f);
            tz = clamp(tz, -sd.cz * 1.5f, sd.cz * 1.5f);
        }
    }

    /** Arrastre con un dedo (dp): gira alrededor del objetivo y cambia la inclinación. */
    void rotate(float dx, float dy) {
        yaw -= dx * 0.01f;
        pitch = clamp(pitch + dy * 0.008f, 0.06f, 1.5f);
    }

    /** Tocar a bordo cede el control de la cámara durante 3 s. */
    void userTouched() { touchedAt = System.currentTimeMillis(); }

    /** Punto de la escena (y sin exagerar) → píxel {x, y} de una vista vw×vh; null si queda
     *  detrás de la cámara. */
    float[] project(float wx, float wy, float wz, int vw, int vh) {
        SceneData s = sc;
        return proj(camera(vw, vh, null, s), wx, wy * (s != null ? s.exag : 1f), wz, vw, vh);
    }

    /** Punto del fondo bajo el píxel (sx, sy): {x, z, profundidad} en la escena, o null. */
    float[] pickTerrain(float sx, float sy, int vw, int vh) {
        SceneData s = sc;
        if (s == null || s.height == null || s.mark == null) return null;
        float[] inv = new float[16];
        if (!Matrix.invertM(inv, 0, camera(vw, vh, null, s), 0)) return null;
        float nx = 2f * sx / vw - 1f, ny = 1f - 2f * sy / vh;
        float[] a = unproject(inv, nx, ny, -1f), b = unproject(inv, nx, ny, 1f);
        float dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (!(len > 0)) return null;
        dx /= len; dy /= len; dz /= len;
        float E = s.exag;
        // Caja de la malla: el rayo solo se recorre dentro de ella.
        float[] t = {0f, len};
        if (!slab(a[0], dx, -s.cx, s.cx, t) || !slab(a[2], dz, -s.cz, s.cz, t)
                || !slab(a[1], dy, -(s.maxD * 1.5f + 1f) * E, 1f, t)) return null;
        float step = Math.max(s.cell * 0.5f, (t[1] - t[0]) / 6000f), prev = t[0];
        for (float q = t[0]; q <= t[1]; q += step) {
            float x = a[0] + dx * q, y = a[1] + dy * q, z = a[2] + dz * q;
            float d = Objects3D.depthAt(s, x, z);
            if (!Float.isNaN(d) && y <= -d * E) {
                // afinar entre el último punto por encima y este
                float lo = prev, hi = q;
                for (int k = 0; k < 12; k++) {
                    float m = (lo + hi) * 0.5f;
                    float dm = Objects3D.depthAt(s, a[0] + dx * m, a[2] + dz * m);
                    if (!Float.isNaN(dm) && a[1] + dy * m <= -dm * E) hi = m; else lo = m;
                }
                float hx = a[0] + dx * hi, hz = a[2] + dz * hi, hd = Objects3D.depthAt(s, hx, hz);
                return new float[]{hx, hz, Float.isNaN(hd) ? d : hd};
            }
            prev = q;
        }
        return null;
    }

    /** Chincheta bajo el píxel (sx, sy) a menos de radiusPx de su palo o su cabeza, o −1. */
    int pickPin(float sx, float sy, float radiusPx, int vw, int vh) {
        SceneData s = sc;
        float[] p = pins;
        if (s == null || p == null) return -1;
        float E = s.exag;
        float[] vp = camera(vw, vh, null, s), eye = eye();
        int best = -1;
        float bd = radiusPx * radiusPx;
        for (int i = 0; i + 3 < p.length; i += 4) {
            float y = p[i + 1] * E, h = pinHeight(p[i], y, p[i + 2], eye);
            // punta y centro de la cabeza (a 2.25 de las 3.25 unidades del modelo)
            float[] a = proj(vp, p[i], y, p[i + 2], vw, vh), b = proj(vp, p[i], y + h * 2.25f / 3.25f, p[i + 2], vw, vh);
            if (a == null || b == null) continue;
            float d = segDist2(sx, sy, a[0], a[1], b[0], b[1]);
            if (d < bd) { bd = d; best = i / 4; }
        }
        return best;
    }

    // =====================================================================================
    // Cámara (Java puro)
    // =====================================================================================

    private float[] eye() {
        float cp = (float) Math.cos(pitch), sp = (float) Math.sin(pitch);
        return new float[]{tx + dist * cp * (float) Math.sin(yaw), ty + dist * sp, tz + dist * cp * (float) Math.cos(yaw)};
    }

    /** Proyección × vista para una vista w×h; si viewOut no es null recibe la vista. */
    private float[] camera(int w, int h, float[] viewOut, SceneData s) {
        float[] e = eye(), v = viewOut != null ? viewOut : new float[16], pr = new float[16], vp = new float[16];
        Matrix.setLookAtM(v, 0, e[0], e[1], e[2], tx, ty, tz, 0f, 1f, 0f);
        Matrix.perspectiveM(pr, 0, FOV, w / (float) Math.max(1, h), Math.max(0.02f, dist * 0.03f), dist * 2f + reach(s) * 3f);
        Matrix.multiplyMM(vp, 0, pr, 0, v, 0);
        return vp;
    }

    /** Radio horizontal de la malla. */
    private static float radius(SceneData s) { return Math.max(1f, (float) Math.hypot(s.cx, s.cz)); }

    /** Hasta dónde hay algo que ver (malla, fondo y foto de satélite). */
    private float reach(SceneData s) {
        return s == null ? 100f : Math.max(satR, radius(s) + s.maxD * s.exag);
    }

    /** Punto ya exagerado → píxel {x, y}; null detrás de la cámara. */
    private static float[] proj(float[] vp, float x, float y, float z, int vw, int vh) {
        float[] o = new float[4];
        Matrix.multiplyMV(o, 0, vp, 0, new float[]{x, y, z, 1f}, 0);
        if (o[3] <= 1e-6f) return null;
        return new float[]{(o[0] / o[3] * 0.5f + 0.5f) * vw, (0.5f - o[1] / o[3] * 0.5f) * vh};
    }

    private static float[] unproject(float[] inv, float nx, float ny, float nz) {
        float[] o = new float[4];
        Matrix.multiplyMV(o, 0, inv, 0, new float[]{nx, ny, nz, 1f}, 0);
        return new float[]{o[0] / o[3], o[1] / o[3], o[2] / o[3]};
    }

    /** Recorta el tramo t[0]..t[1] del rayo o + d·t a la franja lo..hi de un eje. */
    private static boolean slab(float o, float d, float lo, float hi, float[] t) {
        if (Math.abs(d) < 1e-9f) return o >= lo && o <= hi;
        float a = (lo - o) / d, b = (hi - o) / d;
        t[0] = Math.max(t[0], Math.min(a, b));
        t[1] = Math.min(t[1], Math.max(a, b));
        return t[0] <= t[1];
    }

    private static float segDist2(float px, float py, float ax, float ay, float bx, float by) {
        float dx = bx - ax, dy = by - ay, l2 = dx * dx + dy * dy;
        float u = l2 > 0 ? clamp(((px - ax) * dx + (py - ay) * dy) / l2, 0f, 1f) : 0f;
        float ex = ax + dx * u - px, ey = ay + dy * u - py;
        return ex * ex + ey * ey;
    }

    /** Alto en la escena que ocupa pinFrac de la vista a la distancia del punto (y exagerada). */
    private float pinHeight(float x, float y, float z, float[] eye) {
        float d = (float) Math.sqrt((x - eye[0]) * (x - eye[0]) + (y - eye[1]) * (y - eye[1]) + (z - eye[2]) * (z - eye[2]));
        return pinFrac * 2f * d * (float) Math.tan(Math.toRadians(FOV / 2));
    }

    /** Altura (sin exagerar) de la superficie del barco, la derrota, el agua y el satélite. */
    private static float surf(SceneData s) { return -Math.min(s.borderD * 0.5f, s.minD * 0.9f); }

    /** Eslora con la que se dibuja el barco. */
    private static float boatLen(SceneData s) { return clamp(radius(s) * 0.03f, 0.6f, 8f); }

    private static float clamp(float v, float lo, float hi) { return Math.max(lo, Math.min(hi, v)); }

    /** A bordo: el objetivo va al barco y, si nadie toca, la cámara se pone detrás. */
    private void follow(SceneData s, float dt) {
        float E = s.exag, k = 1f - (float) Math.exp(-dt * 2.5f);
        tx += (bx - tx) * k; ty += (by * E - ty) * k; tz += (bz - tz) * k;
        if (System.currentTimeMillis() - touchedAt < 3000) return;
        float d = dirYaw;
        if (!Float.isNaN(d)) yaw += (float) Math.atan2(Math.sin(d - yaw), Math.cos(d - yaw)) * k * 0.6f;
        pitch += (0.42f - pitch) * k * 0.6f;
        dist += (Math.max(minDist, boatLen(s) * 7f) - dist) * k * 0.6f;
    }

    // =====================================================================================
    // GL
    // =====================================================================================

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // Contexto nuevo: nada de lo subido antes existe ya.
        reset();
        up = null;
        pTer = program(Shaders.TERRAIN_VS, Shaders.TERRAIN_FS);
        pWater = program(Shaders.WATER_VS, Shaders.WATER_FS);
        pIso = program(Shaders.ISO_VS, Shaders.ISO_FS);
        pMote = program(Shaders.MOTE_VS, Shaders.MOTE_FS);
        pObj = program(Shaders.OBJ_VS, Shaders.OBJ_FS);
        pSat = program(Shaders.SAT_VS, Shaders.SAT_FS);
        pCol = program(Shaders.COLOR_VS, Shaders.COLOR_FS);
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int w, int h) {
        glViewport(0, 0, w, h);
        vw = Math.max(1, w); vh = Math.max(1, h);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        long now = System.nanoTime();
        float dt = last == 0 ? 0f : Math.min(0.1f, (now - last) / 1e9f);
        last = now;
        SceneData s = sc;
        if (s != up) {
            free();
            up = s;
            if (s != null && !upload(s)) s = null;
        }
        glClearColor(BG[0], BG[1], BG[2], 1f);
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        if (s == null || terVao == 0) return;
        pending();
        if (follow && boatRot != null) follow(s, dt);
        draw(s, (now - t0) / 1e9f);
    }

    /** Sube la escena; si no cabe, la suelta y avisa por onFail. */
    private boolean upload(SceneData s) {
        for (int i = 0; i < 8 && glGetError() != GL_NO_ERROR; i++) { }
        try {
            if (s.height == null || s.mark == null || s.gw < 2 || s.gh < 2) return true;
            int[] mx = new int[1];
            glGetIntegerv(GL_MAX_TEXTURE_SIZE, mx, 0);
            if (s.TW > mx[0] || s.TH > mx[0]) throw new OutOfMemoryError("textura " + s.TW + "x" + s.TH + " > " + mx[0]);
            terrain(s);
            byte[] alb = newAlbedo != null ? newAlbedo : s.albedo;
            newAlbedo = null;
            TW = s.TW; TH = s.TH;
            boolean tex = TW > 0 && TH > 0;
            albTex = tex && alb != null && alb.length == TW * TH * 4 ? rgba(alb, TW, TH) : rgba(new byte[]{(byte) 160, (byte) 150, (byte) 130, -1}, 1, 1);
            nrmTex = tex && s.normal != null && s.normal.length == TW * TH * 4 ? rgba(s.normal, TW, TH) : rgba(new byte[]{(byte) 128, (byte) 128, -1, -1}, 1, 1);
            float y = surf(s), gx0 = -s.cx, gx1 = (s.gw - 1) * s.cell - s.cx, gz0 = s.cz - (s.gh - 1) * s.cell, gz1 = s.cz;
            waterVao = vao();
            vbo(new float[]{gx0, 0, gz1, gx1, 0, gz1, gx0, 0, gz0, gx1, 0, gz1, gx1, 0, gz0, gx0, 0, gz0});
            attr(0, 3, 0, 0, 0);
            track(s, y);
            if (s.batches != null) for (Objects3D.Batch b : s.batches) {
                if (b.points && b.pos != null && b.mask != null) {
                    motes = mesh(b);
                    maskTex = tex(false, GL_CLAMP_TO_EDGE);
                    glPixelStorei(GL_UNPACK_ALIGNMENT, 1);
                    glTexImage2D(GL_TEXTURE_2D, 0, GL_R8, s.gw, s.gh, 0, GL_RED, GL_UNSIGNED_BYTE, ByteBuffer.wrap(b.mask));
                } else if (!b.points && b.pos != null && b.idx != null && b.mats != null && b.count > 0) objs.add(mesh(b));
            }
            if (s.boat != null) boatB = s.boat;
            if (boatB != null && boatB.pos != null) boat = mesh(boatB);
            beam = mesh(Objects3D.beam());
            satellite(s);
            glBindVertexArray(0);
            if (glGetError() == GL_OUT_OF_MEMORY) throw new OutOfMemoryError("GL");
            // Lo que ya está en la gráfica sale del heap (el visor espera a esto para soltar el barco).
            s.albedo = null;
            s.normal = null;
            Log.i(TAG, "3D en la grafica: malla " + s.gw + "x" + s.gh + " (" + terN / 3 + " triangulos), textura "
                    + TW + "x" + TH + ", " + objs.size() + " lotes");
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "el 3D no cabe en la grafica: " + t);
            free();
            if (sc == s) sc = null;
            up = null;
            Runnable f = onFail;
            if (f != null) f.run();
            return false;
        }
    }

    /** Malla del terreno: un vértice por nodo (pos, normal, uv) y los triángulos mojados. */
    private void terrain(SceneData s) {
        int gw = s.gw, gh = s.gh;
        float c = s.cell, ux = c / Math.max(1e-6f, s.texExtX), uz = c / Math.max(1e-6f, s.texExtY);
        FloatBuffer v = ByteBuffer.allocateDirect(gw * gh * 32).order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (int k = 0; k < gh; k++) for (int i = 0; i < gw; i++) {
            float h = ht(s, i, k, 0f);
            float nx = (ht(s, i + 1, k, h) - ht(s, i - 1, k, h)) / (2f * c);
            float nz = -(ht(s, i, k + 1, h) - ht(s, i, k - 1, h)) / (2f * c);
            float nl = (float) Math.sqrt(nx * nx + 1f + nz * nz);
            v.put(i * c - s.cx).put(-h).put(s.cz - k * c).put(nx / nl).put(1f / nl).put(nz / nl).put(i * ux).put(1f - k * uz);
        }
        v.position(0);
        // Dos triángulos por celda, en sentido antihorario visto desde arriba; solo los de tres
        // nodos mojados.
        boolean[] m = s.mark;
        int n = 0;
        for (int k = 0; k + 1 < gh; k++) for (int i = 0; i + 1 < gw; i++) {
            int a = k * gw + i, b = a + 1, cc = a + gw, d = cc + 1;
            if (m[a] && m[b] && m[cc]) n += 3;
            if (m[b] && m[d] && m[cc]) n += 3;
        }
        IntBuffer ix = ByteBuffer.allocateDirect(Math.max(4, n * 4)).order(ByteOrder.nativeOrder()).asIntBuffer();
        for (int k = 0; k + 1 < gh; k++) for (int i = 0; i + 1 < gw; i++) {
            int a = k * gw + i, b = a + 1, cc = a + gw, d = cc + 1;
            if (m[a] && m[b] && m[cc]) ix.put(a).put(b).put(cc);
            if (m[b] && m[d] && m[cc]) ix.put(b).put(d).put(cc);
        }
        ix.position(0);
        terVao = vao();
        vbo(GL_ARRAY_BUFFER, v, gw * gh * 32);
        attr(0, 3, 32, 0, 0);
        attr(1, 3, 32, 12, 0);
        attr(2, 2, 32, 24, 0);
        vbo(GL_ELEMENT_ARRAY_BUFFER, ix, Math.max(4, n * 4));
        terN = n;
        glBindVertexArray(0);
    }

    /** Profundidad del nodo (i, k) recortado a la malla; fuera de lo mojado, def. */
    private static float ht(SceneData s, int i, int k, float def) {
        i = Math.max(0, Math.min(s.gw - 1, i));
        k = Math.max(0, Math.min(s.gh - 1, k));
        int j = k * s.gw + i;
        float h = s.height[j];
        return s.mark[j] && !Float.isNaN(h) ? h : def;
    }

    /** Derrota de los pings como segmentos a la altura del barco (se salta lo que no avanza
     *  media celda). */
    private void track(SceneData s, float y) {
        float[] px = s.pingX, py = s.pingY;
        if (px == null || py == null) return;
        int n = Math.min(px.length, py.length);
        float[] v = new float[Math.max(6, (n - 1) * 6)];
        int o = 0;
        float lx = Float.NaN, lz = 0f;
        for (int i = 0; i < n; i++) {
            float x = px[i] - s.cx, z = s.cz - py[i];
            if (Float.isNaN(x) || Float.isNaN(z)) continue;
            if (!Float.isNaN(lx)) {
                if (Math.hypot(x - lx, z - lz) < s.cell * 0.5f && i < n - 1) continue;
                v[o++] = lx; v[o++] = y; v[o++] = lz; v[o++] = x; v[o++] = y; v[o++] = z;
            }
            lx = x; lz = z;
        }
        if (o == 0) return;
        trackVao = vao();
        vbo(GL_ARRAY_BUFFER, FloatBuffer.wrap(v, 0, o), o * 4);
        attr(0, 3, 0, 0, 0);
        trackN = o / 3;
    }

    /** Foto de satélite a la altura de la superficie, con un hueco donde la malla está mojada. */
    private void satellite(SceneData s) {
        if (s.satFile == null || s.world == null) return;
        try {
            int[] mx = new int[1];
            glGetIntegerv(GL_MAX_TEXTURE_SIZE, mx, 0);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(s.satFile, o);
            o.inSampleSize = 1;
            while (o.outWidth / o.inSampleSize > mx[0] || o.outHeight / o.inSampleSize > mx[0]) o.inSampleSize *= 2;
            o.inJustDecodeBounds = false;
            Bitmap bm = BitmapFactory.decodeFile(s.satFile, o);
            if (bm == null) return;
            satTex = bitmap(bm, GL_CLAMP_TO_EDGE);
            bm.recycle();
            double[] nw = s.world.localXZ(s.satN, s.satW), se = s.world.localXZ(s.satS, s.satE);
            float[] r = {(float) nw[0], (float) nw[1], (float) se[0], (float) se[1]};
            satR = (float) Math.hypot(Math.max(Math.abs(r[0]), Math.abs(r[2])), Math.max(Math.abs(r[1]), Math.abs(r[3])));
            float c = s.cell, gx0 = -s.cx, gx1 = (s.gw - 1) * c - s.cx, gz0 = s.cz - (s.gh - 1) * c, gz1 = s.cz;
            ArrayList<float[]> q = new ArrayList<>();
            q.add(new float[]{r[0], r[1], r[2], gz0});
            q.add(new float[]{r[0], gz1, r[2], r[3]});
            q.add(new float[]{r[0], gz0, gx0, gz1});
            q.add(new float[]{gx1, gz0, r[2], gz1});
            // Dentro de la malla, celdas gruesas (≤160 por lado) con el centro seco.
            int st = Math.max(1, (int) Math.ceil(Math.max(s.gw, s.gh) / 160.0));
            for (int k = 0; k + 1 < s.gh; k += st) for (int i = 0; i + 1 < s.gw; i += st) {
                if (s.mark[Math.min(s.gh - 1, k + st / 2) * s.gw + Math.min(s.gw - 1, i + st / 2)]) continue;
                q.add(new float[]{i * c - s.cx, s.cz - Math.min(k + st, s.gh - 1) * c, Math.min(i + st, s.gw - 1) * c - s.cx, s.cz - k * c});
            }
            float[] v = new float[q.size() * 30];
            int o2 = 0;
            for (float[] a : q) {
                // recortada a la foto; u de oeste a este, v de norte a sur
                float x0 = Math.max(a[0], r[0]), z0 = Math.max(a[1], r[1]), x1 = Math.min(a[2], r[2]), z1 = Math.min(a[3], r[3]);
                if (x1 <= x0 || z1 <= z0) continue;
                for (float[] p : new float[][]{{x0, z0}, {x1, z0}, {x0, z1}, {x1, z0}, {x1, z1}, {x0, z1}}) {
                    v[o2++] = p[0]; v[o2++] = 0f; v[o2++] = p[1];
                    v[o2++] = (p[0] - r[0]) / (r[2] - r[0]); v[o2++] = (p[1] - r[1]) / (r[3] - r[1]);
                }
            }
            if (o2 == 0) return;
            satVao = vao();
            vbo(GL_ARRAY_BUFFER, FloatBuffer.wrap(v, 0, o2), o2 * 4);
            attr(0, 3, 20, 0, 0);
            attr(2, 2, 20, 12, 0);
            satN = o2 / 5;
        } catch (Throwable t) {
            Log.w(TAG, "satelite 3D: " + t);
        }
    }

    /** Lo que llega de otros hilos: albedo repintado, isobatas y barco diferido. */
    private void pending() {
        byte[] a = newAlbedo;
        if (a != null) {
            newAlbedo = null;
            if (a.length == TW * TH * 4) {
                glBindTexture(GL_TEXTURE_2D, albTex);
                glPixelStorei(GL_UNPACK_ALIGNMENT, 1);
                glTexSubImage2D(GL_TEXTURE_2D, 0, 0, 0, TW, TH, GL_RGBA, GL_UNSIGNED_BYTE, ByteBuffer.wrap(a));
                glGenerateMipmap(GL_TEXTURE_2D);
            }
        }
        Bitmap iso = newIso;
        if (iso != null) {
            newIso = null;
            if (isoTex == 0) isoTex = tex(true, GL_CLAMP_TO_EDGE); else glBindTexture(GL_TEXTURE_2D, isoTex);
            GLUtils.texImage2D(GL_TEXTURE_2D, 0, iso, 0);
            glGenerateMipmap(GL_TEXTURE_2D);
            iso.recycle();
        }
        Objects3D.Batch nb = newBoat;
        if (nb != null && nb.pos != null) {
            newBoat = null;
            boatB = nb;
            boat = mesh(nb);
        }
    }

    private void draw(SceneData s, float time) {
        float E = s.exag;
        float[] view = new float[16], vp = camera(vw, vh, view, s), eye = eye();
        float y0 = surf(s);
        glEnable(GL_DEPTH_TEST);
        glDepthFunc(GL_LEQUAL);
        glDisable(GL_CULL_FACE);
        glDepthMask(true);

        // terreno
        int p = pTer;
        glUseProgram(p);
        common(p, s, vp, eye);
        f1(p, "uCauI", water ? 0.3f : 0f);
        glActiveTexture(GL_TEXTURE0); glBindTexture(GL_TEXTURE_2D, albTex); glUniform1i(u(p, "uMap"), 0);
        glActiveTexture(GL_TEXTURE1); glBindTexture(GL_TEXTURE_2D, nrmTex); glUniform1i(u(p, "uNrm"), 1);
        glActiveTexture(GL_TEXTURE0);
        glBindVertexArray(terVao);
        glDrawElements(GL_TRIANGLES, terN, GL_UNSIGNED_INT, 0);

        // isobatas sobre la misma malla (alfa premultiplicado del Bitmap)
        if (linesOn && isoTex != 0) {
            p = pIso;
            glUseProgram(p);
            m4(p, "uVP", vp); f1(p, "uExag", E);
            glBindTexture(GL_TEXTURE_2D, isoTex); glUniform1i(u(p, "uTex"), 0);
            glEnable(GL_BLEND); glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
            glEnable(GL_POLYGON_OFFSET_FILL); glPolygonOffset(-1f, -2f);
            glDepthMask(false);
            glDrawElements(GL_TRIANGLES, terN, GL_UNSIGNED_INT, 0);
            glDisable(GL_POLYGON_OFFSET_FILL); glDisable(GL_BLEND); glDepthMask(true);
        }

        // satélite
        if (s.satOn && satVao != 0) {
            p = pSat;
            glUseProgram(p);
            m4(p, "uVP", vp); f1(p, "uY", y0 * E); f1(p, "uB", s.mapBright);
            glBindTexture(GL_TEXTURE_2D, satTex); glUniform1i(u(p, "uTex"), 0);
            glBindVertexArray(satVao);
            glDrawArrays(GL_TRIANGLES, 0, satN);
        }

        // objetos: primero los opacos, luego los mezclados
        p = pObj;
        glUseProgram(p);
        common(p, s, vp, eye);
        f1(p, "uNearFade", 0f);
        glUniform1i(u(p, "uTex"), 0);
        if (s.floraOn) for (int pass = 0; pass < 2; pass++)
            for (Mesh m : objs) if (m.b.blend == (pass == 1)) drawObj(m, m.b.count, 1f);

        // barco; su tamaño no se exagera
        if (boatOn && boat != null) {
            float[] q = boatRot, M = boatRaw;
            if (q != null) {
                float k = boatLen(s) / Math.max(1e-3f, boatB.boatLen);
                M = new float[16];
                M3.compose(M, 0, bx, by, bz, q, k, k / E, k);
            }
            inst(boat.inst, M, 16);
            drawObj(boat, 1, 1f);
        }

        // chinchetas de cara a la cámara: cuerpo (rojo, cian la seleccionada) y punto blanco
        float[] pp = pins;
        if (pp != null && pp.length >= 4) {
            if (pinBody == null) { pinBody = mesh(Pins.pinBatch(true)); pinSel = mesh(Pins.pinBatch(false)); pinDot = mesh(Pins.dotBatch()); }
            int n = pp.length / 4, nb = 0, ns = 0;
            float[] mb = new float[n * 16], ms = new float[n * 16], md = new float[n * 16];
            for (int i = 0; i < n; i++) {
                float x = pp[i * 4], yy = pp[i * 4 + 1], z = pp[i * 4 + 2];
                float k = pinHeight(x, yy * E, z, eye) / 3.25f;
                float[] rq = M3.axisAngle(0f, 1f, 0f, Math.atan2(eye[0] - x, eye[2] - z));
                M3.compose(md, i * 16, x, yy, z, rq, k, k / E, k);
                if (pp[i * 4 + 3] != 0) System.arraycopy(md, i * 16, ms, 16 * ns++, 16);
                else System.arraycopy(md, i * 16, mb, 16 * nb++, 16);
            }
            if (nb > 0) { inst(pinBody.inst, mb, nb * 16); drawObj(pinBody, nb, 1f); }
            if (ns > 0) { inst(pinSel.inst, ms, ns * 16); drawObj(pinSel, ns, 1f); }
            inst(pinDot.inst, md, n * 16); drawObj(pinDot, n, 1f);
        }

        // derrota
        if (trackOn && trackVao != 0) {
            p = pCol;
            glUseProgram(p);
            m4(p, "uVP", vp); f1(p, "uExag", E); f3(p, "uColor", 1f, 0.62f, 0.15f);
            f1(p, "uAlpha", 1f); f1(p, "uClipY", 1e9f); f1(p, "uExposure", 0.6f * s.bright);
            glLineWidth(2f);
            glBindVertexArray(trackVao);
            glDrawArrays(GL_LINES, 0, trackN);
        }

        // abanico del sonar
        if (boatOn && beam != null) {
            glUseProgram(pObj);
            inst(beam.inst, beamM, 16);
            drawObj(beam, 1, 0.35f);
        }

        // motas en el agua, alrededor del objetivo
        if (motes != null && maskTex != 0) {
            p = pMote;
            glUseProgram(p);
            m4(p, "uVP", vp); m4(p, "uV", view);
            f1(p, "uTime", time); f1(p, "uPR", Math.max(1f, vh / 720f)); f1(p, "uExag", E);
            f3(p, "uC", tx, ty / E, tz);
            glUniform4f(u(p, "uMO"), s.cx, s.cz, 1f / (s.cell * s.gw), 1f / (s.cell * s.gh));
            glBindTexture(GL_TEXTURE_2D, maskTex); glUniform1i(u(p, "uMask"), 0);
            glEnable(GL_BLEND); glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA); glDepthMask(false);
            glBindVertexArray(motes.vao);
            glDrawArrays(GL_POINTS, 0, motes.n);
            glDisable(GL_BLEND); glDepthMask(true);
        }

        // agua
        if (water) {
            p = pWater;
            glUseProgram(p);
            common(p, s, vp, eye);
            f1(p, "uY", y0 * E); f1(p, "uAlpha", 0.42f);
            glEnable(GL_BLEND); glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA); glDepthMask(false);
            glBindVertexArray(waterVao);
            glDrawArrays(GL_TRIANGLES, 0, 6);
            glDisable(GL_BLEND); glDepthMask(true);
        }
        glBindVertexArray(0);
    }

    /** Cámara, luces, exposición y niebla comunes a los programas iluminados. */
    private void common(int p, SceneData s, float[] vp, float[] eye) {
        m4(p, "uVP", vp);
        f1(p, "uExag", s.exag);
        f1(p, "uTime", (System.nanoTime() - t0) / 1e9f);
        f3(p, "uCam", eye[0], eye[1], eye[2]);
        double el = Math.toRadians(s.elevDeg), az = Math.toRadians(135), fe = Math.toRadians(20), fa = Math.toRadians(-60);
        f3(p, "uKeyDir", (float) (Math.cos(el) * Math.sin(az)), (float) Math.sin(el), (float) (Math.cos(el) * Math.cos(az)));
        f1(p, "uKeyI", 2.6f);
        f3(p, "uFillDir", (float) (Math.cos(fe) * Math.sin(fa)), (float) Math.sin(fe), (float) (Math.cos(fe) * Math.cos(fa)));
        f1(p, "uFillI", 0.7f);
        f1(p, "uHemiI", 0.9f);
        f1(p, "uAmbI", 0.1f);
        f1(p, "uExposure", 0.6f * s.bright);
        f3(p, "uFogC", BG[0], BG[1], BG[2]);
        f1(p, "uFogD", 0.1f / reach(s));
    }

    /** Dibuja count instancias de un lote con el programa de objetos ya en uso. */
    private void drawObj(Mesh m, int count, float alpha) {
        Objects3D.Batch b = m.b;
        int p = pObj;
        f1(p, "uSway", b.swayAlgae ? 2f : b.sway ? 1f : 0f);
        f1(p, "uMode", b.mode);
        f1(p, "uUseTex", m.tex != 0 ? 1f : 0f);
        if (m.tex != 0) glBindTexture(GL_TEXTURE_2D, m.tex);
        f1(p, "uAlphaTest", b.alphaTest);
        f3(p, "uColor", b.color[0], b.color[1], b.color[2]);
        f3(p, "uEmis", b.emissR, b.emissG, b.emissB);
        f1(p, "uRough", b.rough); f1(p, "uMetal", b.metal); f1(p, "uFlat", b.flat ? 1f : 0f);
        f1(p, "uUnlit", b.unlit ? 1f : 0f); f1(p, "uAlpha", alpha); f1(p, "uBump", b.bump);
        f1(p, "uRock", b.rock ? 1f : 0f); f1(p, "uScale", b.scales);
        glBindVertexArray(m.vao);
        // valores fijos de los atributos que el lote no trae
        if (!m.nor) glVertexAttrib4f(1, 0f, 1f, 0f, 0f);
        if (!m.uv) glVertexAttrib4f(2, -1f, 0f, 0f, 0f);
        if (!m.vcol) glVertexAttrib4f(3, 1f, 1f, 1f, 1f);
        if (!m.icol) glVertexAttrib4f(8, 1f, 1f, 1f, 1f);
        if (!m.ex) glVertexAttrib4f(9, 0f, 0f, 0f, 0f);
        boolean blend = b.blend || b.alphaTest > 0 || alpha < 1f;
        if (blend) { glEnable(GL_BLEND); glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA); }
        glDepthMask(!b.blend && alpha >= 1f);
        glDrawElementsInstanced(GL_TRIANGLES, m.n, GL_UNSIGNED_INT, 0, count);
        glDisable(GL_BLEND);
        glDepthMask(true);
    }

    /** Lote → VAO: atributos 0–3 por vértice, 4–7 (matriz), 8 (color) y 9 (extra) por instancia. */
    private Mesh mesh(Objects3D.Batch b) {
        Mesh m = new Mesh();
        m.b = b;
        m.vao = vao();
        vbo(b.pos); attr(0, 3, 0, 0, 0);
        if (b.points) {
            m.n = b.count;
            glBindVertexArray(0);
            return m;
        }
        if (m.nor = b.nor != null) { vbo(b.nor); attr(1, 3, 0, 0, 0); }
        if (m.uv = b.uv != null) { vbo(b.uv); attr(2, 2, 0, 0, 0); }
        if (m.vcol = b.vcol != null) { vbo(b.vcol); attr(3, 3, 0, 0, 0); }
        m.inst = vbo(b.mats != null ? b.mats : new float[16]);
        for (int c = 0; c < 4; c++) attr(4 + c, 4, 64, c * 16, 1);
        if (m.icol = b.cols != null) { vbo(b.cols); attr(8, 3, 0, 0, 1); }
        if (m.ex = b.extra != null) { vbo(b.extra); attr(9, 4, 0, 0, 1); }
        vbo(GL_ELEMENT_ARRAY_BUFFER, IntBuffer.wrap(b.idx), b.idx.length * 4);
        m.n = b.idx.length;
        glBindVertexArray(0);
        if (b.tex != null && !b.tex.isRecycled()) {
            Integer t = bmTex.get(b.tex);
            if (t == null) bmTex.put(b.tex, t = bitmap(b.tex, GL_REPEAT));
            m.tex = t;
        }
        return m;
    }

    // ---- utilidades GL ----

    private static int shader(int type, String src) {
        int s = glCreateShader(type);
        glShaderSource(s, src);
        glCompileShader(s);
        int[] ok = new int[1];
        glGetShaderiv(s, GL_COMPILE_STATUS, ok, 0);
        if (ok[0] == 0) throw new RuntimeException("shader: " + glGetShaderInfoLog(s));
        return s;
    }

    private static int program(String vs, String fs) {
        int p = glCreateProgram();
        glAttachShader(p, shader(GL_VERTEX_SHADER, vs));
        glAttachShader(p, shader(GL_FRAGMENT_SHADER, fs));
        glLinkProgram(p);
        int[] ok = new int[1];
        glGetProgramiv(p, GL_LINK_STATUS, ok, 0);
        if (ok[0] == 0) throw new RuntimeException("programa: " + glGetProgramInfoLog(p));
        return p;
    }

    private int u(int p, String n) {
        String k = p + n;
        Integer l = uloc.get(k);
        if (l == null) uloc.put(k, l = glGetUniformLocation(p, n));
        return l;
    }

    private void f1(int p, String n, float v) { glUniform1f(u(p, n), v); }

    private void f3(int p, String n, float a, float b, float c) { glUniform3f(u(p, n), a, b, c); }

    private void m4(int p, String n, float[] m) { glUniformMatrix4fv(u(p, n), 1, false, m, 0); }

    private int vao() {
        int[] a = new int[1];
        glGenVertexArrays(1, a, 0);
        vaos.add(a[0]);
        glBindVertexArray(a[0]);
        return a[0];
    }

    private int vbo(int target, java.nio.Buffer data, int bytes) {
        int[] b = new int[1];
        glGenBuffers(1, b, 0);
        bufs.add(b[0]);
        glBindBuffer(target, b[0]);
        glBufferData(target, bytes, data, GL_STATIC_DRAW);
        return b[0];
    }

    private int vbo(float[] a) { return vbo(GL_ARRAY_BUFFER, FloatBuffer.wrap(a), a.length * 4); }

    private static void attr(int loc, int size, int stride, int off, int divisor) {
        glEnableVertexAttribArray(loc);
        glVertexAttribPointer(loc, size, GL_FLOAT, false, stride, off);
        if (divisor != 0) glVertexAttribDivisor(loc, divisor);
    }

    /** Reescribe un búfer de instancias con los n primeros floats de a. */
    private static void inst(int buf, float[] a, int n) {
        glBindBuffer(GL_ARRAY_BUFFER, buf);
        glBufferData(GL_ARRAY_BUFFER, n * 4, FloatBuffer.wrap(a, 0, n), GL_DYNAMIC_DRAW);
    }

    private int tex(boolean mip, int wrap) {
        int[] t = new int[1];
        glGenTextures(1, t, 0);
        texs.add(t[0]);
        glBindTexture(GL_TEXTURE_2D, t[0]);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, mip ? GL_LINEAR_MIPMAP_LINEAR : GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, wrap);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, wrap);
        return t[0];
    }

    private int rgba(byte[] px, int w, int h) {
        int t = tex(true, GL_CLAMP_TO_EDGE);
        glPixelStorei(GL_UNPACK_ALIGNMENT, 1);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, w, h, 0, GL_RGBA, GL_UNSIGNED_BYTE, ByteBuffer.wrap(px));
        glGenerateMipmap(GL_TEXTURE_2D);
        return t;
    }

    private int bitmap(Bitmap b, int wrap) {
        int t = tex(true, wrap);
        GLUtils.texImage2D(GL_TEXTURE_2D, 0, b, 0);
        glGenerateMipmap(GL_TEXTURE_2D);
        return t;
    }

    /** Borra de la gráfica todo lo de la escena. */
    private void free() {
        if (!bufs.isEmpty()) glDeleteBuffers(bufs.size(), ints(bufs), 0);
        if (!vaos.isEmpty()) glDeleteVertexArrays(vaos.size(), ints(vaos), 0);
        if (!texs.isEmpty()) glDeleteTextures(texs.size(), ints(texs), 0);
        reset();
    }

    /** Olvida los nombres GL (tras borrarlos o al perder el contexto). */
    private void reset() {
        bufs.clear(); vaos.clear(); texs.clear(); objs.clear(); bmTex.clear(); uloc.clear();
        terVao = terN = albTex = nrmTex = isoTex = satTex = satVao = satN = waterVao = trackVao = trackN = maskTex = 0;
        satR = 0f;
        motes = boat = beam = pinBody = pinSel = pinDot = null;
    }

    private static int[] ints(ArrayList<Integer> l) {
        int[] a = new int[l.size()];
        for (int i = 0; i < a.length; i++) a[i] = l.get(i);
        return a;
    }
}
