package es.sylalin.native3d;

/**
 * Flat local frame of the bathymetry tile. World units are metres in a
 * local east-north plane anchored at the tile centre:
 *   x follows longitude (east), z follows latitude (-z = north).
 */
public final class World3D {

    /**
     * Half the grid extent in metres, which places the tile centre relative to the grid corner at
     * originLat/originLon.
     */
    public final double cx;
    public final double cz;
    public final double originLat;
    public final double originLon;
    public final double mPerDegLat;
    public final double mPerDegLon;

    public World3D(HQ.Mesh m) {
        this(m.gridW * m.cellSize / 2.0,
                m.gridH * m.cellSize / 2.0,
                m.originLat, m.originLon, m.mPerDegLat, m.mPerDegLon);
    }

    public World3D(double cx, double cz, double originLat, double originLon,
                   double mPerDegLat, double mPerDegLon) {
        this.cx = cx;
        this.cz = cz;
        this.originLat = originLat;
        this.originLon = originLon;
        this.mPerDegLat = mPerDegLat;
        this.mPerDegLon = mPerDegLon;
    }

    /** {x, z} local metres for a geographic point, relative to the tile centre. */
    public double[] localXZ(double lat, double lon) {
        // The corner maps to (-cx, cz). Example: with cx = 500 and mPerDegLon = 80000, a point
        // 0.001° east of originLon gives x = 80 − 500 = −420.
        return new double[] {
                (lon - originLon) * mPerDegLon - 0.0 - cx,
                cz - ((lat - originLat) * mPerDegLat - 0.0)
        };
    }

    /** {lat, lon} for a local engine world point — inverse of localXZ. */
    public double[] latLon(double x, double z) {
        return new double[] {
                originLat + ((cz - z + 0.0) / mPerDegLat),
                originLon + ((x + cx + 0.0) / mPerDegLon)
        };
    }

    /**
     * Returns the geographic position of the tile centre, not originLat/originLon.
     */
    public double[] origin() {
        return latLon(0.0, 0.0);
    }
}
