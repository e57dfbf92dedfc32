/*
 * Stand-in for the Clipper library (de.lighti.clipper): grows or shrinks closed polygons by a
 * distance with round joins. The offset is handed on to JTS's buffer (org.locationtech.jts), which
 * also joins overlapping results into one outline.
 */
package de.lighti.clipper;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.operation.buffer.BufferOp;
import org.locationtech.jts.operation.buffer.BufferParameters;

public class ClipperOffset {
    private final List<Path> paths = new ArrayList<>();

    public void addPath(Path path, Clipper.JoinType joinType, Clipper.EndType endType) {
        if (path.size() >= 3) paths.add(path);
    }

    public void execute(Paths solution, double delta) {
        solution.clear();
        GeometryFactory factory = new GeometryFactory();
        List<Polygon> polygons = new ArrayList<>();
        for (Path path : paths) {
            Coordinate[] ring = new Coordinate[path.size() + 1];
            for (int i = 0; i < path.size(); i++) {
                ring[i] = new Coordinate(path.get(i).getX(), path.get(i).getY());
            }
            ring[path.size()] = ring[0];
            polygons.add(factory.createPolygon(ring));
        }
        if (polygons.isEmpty()) return;
        BufferParameters parameters = new BufferParameters();
        parameters.setJoinStyle(BufferParameters.JOIN_ROUND);
        Geometry grown = BufferOp.bufferOp(factory.buildGeometry(polygons), delta, parameters);
        if (grown.isEmpty()) return;
        for (int i = 0; i < grown.getNumGeometries(); i++) {
            Coordinate[] outline = ((Polygon) grown.getGeometryN(i)).getExteriorRing().getCoordinates();
            Path path = new Path();
            // The ring's closing point repeats its first one.
            for (int j = 0; j < outline.length - 1; j++) {
                path.add(new Point.LongPoint(Math.round(outline[j].x), Math.round(outline[j].y)));
            }
            solution.add(path);
        }
    }
}
