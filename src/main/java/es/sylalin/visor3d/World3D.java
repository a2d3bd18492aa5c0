package es.sylalin.visor3d;

/** Origen ÚNICO del mundo 3D. x = este, z = norte. localXZ(lat,lon) pasa
 *  coordenadas geográficas a un punto local {x,z}; latLon es su inversa. */
public final class World3D {
    public final double cx, cz;                       // centro de la malla en metros
    public final double originLat, originLon;         // ancla geodésica
    public final double mPerDegLat, mPerDegLon;       // escala geodésica

    public World3D(HQ.Mesh m) {
        // Centre is half the grid extent: 200×100 cells of 5 m give cx=500, cz=250.
        this(m.gridW * m.cellSize / 2.0, m.gridH * m.cellSize / 2.0,
                m.originLat, m.originLon, m.mPerDegLat, m.mPerDegLon);
    }

    public World3D(double cx, double cz, double originLat, double originLon,
                         double mPerDegLat, double mPerDegLon) {
        this.cx = cx; this.cz = cz;
        this.originLat = originLat; this.originLon = originLon;
        this.mPerDegLat = mPerDegLat; this.mPerDegLon = mPerDegLon;
    }

    /** lat/lon -> punto local {x,z}, relativo al centro de la malla. */
    public double[] localXZ(double lat, double lon) {
        double x = (lon - originLon) * mPerDegLon - 0 - cx;
        // z is cz minus the northward offset, so z decreases going north.
        double z = cz - ((lat - originLat) * mPerDegLat - 0);
        return new double[]{x, z};
    }

    /** Punto local {x,z} -> lat/lon (inversa de localXZ). */
    public double[] latLon(double x, double z) {
        // Undoes localXZ: cz − z recovers the northward metres and x + cx the eastward ones.
        double lat = originLat + ((cz - z) + 0) / mPerDegLat;
        double lon = originLon + ((x + cx) + 0) / mPerDegLon;
        return new double[]{lat, lon};
    }

    /** lat/lon del punto local (0,0), el centro de la malla. */
    public double[] origin() { return latLon(0, 0); }
}
