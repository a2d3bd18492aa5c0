package es.sylalin.viewer3d;

import java.io.BufferedReader;
import java.io.FileReader;

// Zona de un recorrido: lee un archivo de puntos "lat,lon" y devuelve el
// centro y el tamaño de la zona a cubrir.
public final class SatZone {

    private SatZone() {}

    // {centroLat, centroLon, zonaM (redondeada a 100 m)} o null si no se pudo.
    public static double[] of(String scriptPath) {
        // A line that fails to parse throws, and the whole result is then null.
        try (BufferedReader br = new BufferedReader(new FileReader(scriptPath))) {
            String line;
            double minLa = 90, maxLa = -90, minLo = 180, maxLo = -180;
            int puntos = 0;
            while ((line = br.readLine()) != null) {
                String[] p = line.split(",");
                if (p.length >= 2) {
                    double la = Double.parseDouble(p[0].trim()),
                           lo = Double.parseDouble(p[1].trim());
                    // Points at exactly 0,0 count as empty and are skipped; out-of-range points
                    // are ignored.
                    if (la != 0 || lo != 0) {
                        if (Math.abs(la) <= 90 && Math.abs(lo) <= 180) {
                            minLa = Math.min(minLa, la); maxLa = Math.max(maxLa, la);
                            minLo = Math.min(minLo, lo); maxLo = Math.max(maxLo, lo);
                            puntos++;
                        }
                    }
                }
            }
            // At least two valid points are needed.
            if (puntos < 2) return null;
            double clat = (minLa + maxLa) / 2, clon = (minLo + maxLo) / 2;
            double mN = (maxLa - minLa) * 111320;
            // Longitude degrees are scaled by cos(latitude) to get metres.
            double mE = (maxLo - minLo) * 111320 * Math.cos(Math.toRadians(clat));
            // Cuatro veces la mayor extension, entre 1600 y 6000 m.
            double span = Math.min(6000, Math.max(1600, Math.max(mN, mE) * 4.0));
            // For example, a 1234 m extent gives 4936, rounded to 4900, and a 300 m extent gives
            // 1200, raised to 1600.
            double radio = Math.round(span / 100.0) * 100;   // múltiplo de 100 m
            return new double[]{clat, clon, radio};
        } catch (Exception e) {
            return null;
        }
    }
}
