package es.sylalin.native3d;

import java.io.File;
import java.util.List;
import java.util.Map;

/** Resultado de SceneBuilder.build(): malla, texturas, objetos y estado de la vista. */
public class SceneData {
    /**
     * Mesh grid size in cells. Per-cell arrays hold gw*gh values, indexed y*gw+x.
     */
    public int gw, gh;
    public float cell, cx, cz;
    public float[] height;    // de mesh.height
    public float[] edgeV;
    /**
     * true where the mesh mark byte is nonzero.
     */
    public boolean[] mark;
    public float texExtX = 1f, texExtY = 1f;
    public float minD, maxD;  // profundidad mínima y máxima de la malla
    public float borderD;     // mediana de profundidad del borde de la zona marcada
    public double lat0, lon0; // origen de World3D en grados
    /** escena simplificada (SceneBuilder.buildLite) */
    public boolean lite;
    /**
     * transient, so these fields are skipped by Java serialization.
     */
    public transient File lazyFile;
    public transient long lazyLen, lazyTime;
    public transient Map<String, long[]> lazyAt;
    public HQ.Result hq;
    public HQ.Preset preset;
    public float areaM2;             // área marcada en m²
    public World3D world;
    public byte[] albedo;     // textura base compuesta
    public byte[] normal;     // normales de la textura
    /**
     * SceneBuilder assigns the same array as normal here, not a separate copy.
     */
    public byte[] normalKeep; // copia de referencia de normal
    public int TW, TH;
    // Posiciones de los pings.
    public float[] pingX, pingY;
    public Echo2D echo;
    public Objects3D.Batch boat; // modelo del barco (opcional)
    // Objetos detectados: vegetación, árboles, peces y piedras.
    public float[] weedX, weedY, weedD, weedH;
    public float[] treeX, treeY, treeD, treeH, treeW, treeDir;
    public float[] fishX, fishY, fishD, fishAmp, fishDir;
    public float[] rockX, rockY, rockD, rockH, rockW, rockDir, rockStr;
    public Targets.Result tg; // resultado de la detección
    /** pedregales */
    public float[] rockyX, rockyY, rockyD, rockyR, rockyHard;
    public List<Objects3D.Batch> batches;
    // Estado de la vista.
    public volatile boolean satOn = true;   // mapa satelital
    public volatile boolean floraOn = true; // vegetación/árboles
    public volatile float mapBright = 1f;   // multiplicador de brillo del mapa
    /**
     * exag starts at the same 2.3 that SceneBuilder passes to texturing.
     */
    public float exag = 2.3f, bright = 2.25f, elevDeg = 50f;
    /** límites de la imagen satelital y su archivo */
    public double satN, satS, satW, satE;
    public String satFile;
}
