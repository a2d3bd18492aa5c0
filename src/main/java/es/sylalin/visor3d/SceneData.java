/*
 * Holds what one 3D scene needs: the mesh grid, textures, object batches, echo data and detected
 * targets as parallel arrays, all filled by SceneBuilder. The volatile flags and brightness can be
 * changed by another thread while the scene is in use. Transient fields are skipped by Java
 * serialization.
 */
package es.sylalin.visor3d;

import java.io.File;
import java.util.List;
import java.util.Map;

public class SceneData {
    public int gw, gh; public float cx, cz, minD, maxD, borderD;
    public boolean lite;
    public transient Map<String, long[]> lazyAt;
    public transient File lazyFile;
    public transient long lazyLen, lazyTime;
    public transient boolean only2d;

    /**
     * Per-cell arrays of gw*gh entries, indexed row-major as y*gw+x.
     */
    public float[] height, edgeV;
    public boolean[] mark;
    public float texExtX = 1, texExtY = 1;
    public int TW, TH;
    public byte[] albedo;   public byte[] normal, normalKeep;
    public double satW, satS, satE, satN; public String satFile;
    public volatile boolean satOn = true;
    public List<Objects3D.Batch> batches;
    public Objects3D.Batch boat;
    public volatile boolean floraOn = true;
    public transient Echo2D echo1;
    public Echo2D echo; public float[] pingX, pingY;
    public float[] weedX, weedY, weedD, weedH;
    public float[] treeX, treeY, treeD, treeH, treeW, treeDir;
    public float[] fishX, fishY, fishD, fishAmp, fishDir;
    public float[] rockX, rockY, rockD, rockH, rockW, rockDir, rockStr;
    public float[] rockyX, rockyY, rockyD, rockyR, rockyHard;
    public float areaM2; public double lat0, lon0;
    public World3D world;
    public volatile float mapBright = 1f;
    public float exag = 2.30f;
    public float cell, bright = 2.25f, elevDeg = 50f;
    public HQ.Result hq; public HQ.Preset preset;
    public Targets.Result tg;
}
