package es.sylalin.visor3d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.triangulate.DelaunayTriangulationBuilder;

/**
 * Triangulación de Delaunay con la forma de la librería JS delaunator: coords = {x0, y0, x1, y1,
 * …} y triangles = índices de punto de tres en tres, cada triángulo en sentido antihorario
 * (área con signo positiva con y hacia arriba). El cálculo lo hace JTS; un punto repetido toma el
 * índice de su primera aparición.
 */
final class Delaunator {
    final int[] triangles;

    Delaunator(double[] coords) {
        int n = coords.length / 2;
        HashMap<Coordinate, Integer> index = new HashMap<>();
        List<Coordinate> sites = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            Coordinate c = new Coordinate(coords[2 * i], coords[2 * i + 1]);
            if (index.putIfAbsent(c, i) == null) sites.add(c);
        }
        DelaunayTriangulationBuilder b = new DelaunayTriangulationBuilder();
        b.setSites(sites);
        // Each entry is a closed ring of 4 coordinates; triangles on the outer frame are left out.
        @SuppressWarnings("unchecked")
        List<Coordinate[]> tris = b.getSubdivision().getTriangleCoordinates(false);
        int[] t = new int[tris.size() * 3];
        int k = 0;
        for (Coordinate[] r : tris) {
            int a = index.get(r[0]), p = index.get(r[1]), q = index.get(r[2]);
            double area = (r[1].x - r[0].x) * (r[2].y - r[0].y) - (r[2].x - r[0].x) * (r[1].y - r[0].y);
            if (area < 0) { int s = p; p = q; q = s; }
            t[k++] = a; t[k++] = p; t[k++] = q;
        }
        triangles = t;
    }
}
