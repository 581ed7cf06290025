/*
 * Converts geometry in both directions between the TAB library's shape types and the dp package's
 * Geometry types, and holds no state, since every method is static. The forward methods, called
 * from FeatureRecord.getGeometry, take a TAB shape, a CoordTransform that may be null (null leaves
 * the coordinates as they are) and the destination CoordSys. Curved shapes are first flattened
 * into arrays of x,y pairs, and each array is then transformed in place. The inverse methods take
 * a dp Geometry, its rendition and a target MITable. They build a transform from the geometry's
 * coordinate system to the table's, and return a TAB point, polyline or polygon.
 */
package com.zalberio.tab.dp;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.tab.MITable;
import com.zalberio.tab.TABException;
import com.zalberio.tab.TABRendition;
import com.zalberio.tab.geom.ArcGeometry;
import com.zalberio.tab.geom.EllipseGeometry;
import com.zalberio.tab.geom.LineGeometry;
import com.zalberio.tab.geom.PointGeometry;
import com.zalberio.tab.geom.PolyGeometry;
import com.zalberio.tab.geom.PolygonGeometry;
import com.zalberio.tab.geom.PolylineGeometry;
import com.zalberio.tab.geom.RectangleGeometry;
import com.zalberio.tab.geom.RoundedRectangleGeometry;
import com.zalberio.tab.geom.TABGeometry;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.MathUtil;

/**
 * GeometryFactory transforms TAB geometry into a MapInfo Geometry.
 * @see FeatureRecord
 */
class GeometryFactory {

    public static PointGeometryImpl getPointGeometry(PointGeometry pg,
        CoordTransform transform, CoordSys destCSys) throws Exception {
        // The point returned by getPoint is transformed in place and then wrapped with destCSys.
        DoublePoint pt = pg.getPoint();
        if (transform != null) {
            transform.forward(pt);
        }
        return new PointGeometryImpl(pt, destCSys);
    }

    public static VectorGeometryImpl getVectorGeometry(PolyGeometry pg,
        CoordTransform transform, CoordSys destCSys) throws Exception {
        // The array length fixes how many lists are read, and rewind makes getNextPointList start
        // again from the first list.
        PointListImpl[] pointLists = new PointListImpl[pg.getPointListCount()];
        pg.rewind();
        for (int i = 0; i < pointLists.length; i++) {
            pointLists[i] = (PointListImpl) pg.getNextPointList();
            // Transform list on-the-fly.
            if (transform != null) {
                // m_pts holds pairs in the order x,y,x,y, so length / 2 is the point count; for
                // example, 8 doubles give 4 points, which are transformed in place.
                transform.forward(pointLists[i].m_pts,
                    pointLists[i].m_pts.length / 2);
            }
        }
        // 3 = polygon, 2 = polyline
        int geomType = (pg.getType() == 3) ? 3 : 2;

        // Only TAB type 3 stays a polygon and gets a centroid; every other type passed here
        // becomes polyline type 2 with a null centroid. The centroid is not in the point lists, so
        // it is transformed on its own.
        DoublePoint centroid = null;
        if (geomType == 3) {
            centroid = pg.getCentroid();
            if (centroid != null && transform != null) {
                transform.forward(centroid);
            }
        }
        return new VectorGeometryImpl(
            geomType, destCSys, pointLists, centroid);
    }

    public static VectorGeometryImpl getVectorGeometry(EllipseGeometry eg,
        CoordTransform transform, CoordSys destCSys) throws Exception {
        PointListImpl[] points = new PointListImpl[1];
        final int guideVertices = 360;
        final int degStep = 1;
        DoublePoint centerPt = eg.getCenter();
        // One point per degree from 0 to 359 plus a closing point at 360 gives 361 points, or 722
        // doubles.
        int numPts = guideVertices + 1;
        double[] dblPts = new double[numPts * 2];
        int deg = 0;
        for (int i = 0, j = 0; i < numPts; i++, deg += degStep) {
            double rad;
            // Using exactly 0 for the 360° point makes the last vertex equal the first, so the
            // ring closes without cos/sin rounding drift.
            if (deg == 360) { // Match first point.
                rad = 0;
            } else {
                // (deg * 360) / 360 equals deg, so each step is one degree.
                rad = MathUtil.degreesToRadians((double) (deg * 360) / 360);
            }
            dblPts[j++] = centerPt.x + eg.getRadiusX() * Math.cos(rad);
            dblPts[j++] = centerPt.y + eg.getRadiusY() * Math.sin(rad);
        }
        if (transform != null) {
            transform.forward(dblPts, dblPts.length / 2);
        }
        points[0] = new PointListImpl(dblPts);
        return new VectorGeometryImpl(3,
            destCSys, points);
    }

    public static VectorGeometryImpl getVectorGeometry(ArcGeometry ag,
        CoordTransform transform, CoordSys destCSys) throws Exception {
        PointListImpl[] points = new PointListImpl[1];
        final int guideVertices = 360;
        // Integer division gives 360 / 359 = 1, so deg runs from 0 to 359 over the 360 points.
        final int degStep = 360 / (360 - 1);
        DoublePoint centerPt = ag.getCenter();
        int numPts = guideVertices;
        double[] dblPts = new double[numPts * 2];
        int deg = 0;
        for (int i = 0, j = 0; i < numPts; i++, deg += degStep) {
            // The angle is interpolated between the two ends: deg 0 gives the begin angle and deg
            // 359 (guideVertices - 1) gives the end angle. For example, begin 0 and end 90 gives
            // steps of about 0.25°.
            double rad = MathUtil.degreesToRadians(ag.getBeginAngle() + deg *
                (ag.getEndAngle() - ag.getBeginAngle()) / (guideVertices - 1));
            double cosRad = Math.cos(rad);
            double sinRad = Math.sin(rad);
            dblPts[j++] = centerPt.x + ag.getRadiusX() * cosRad;
            dblPts[j++] = centerPt.y + ag.getRadiusY() * sinRad;
        }
        if (transform != null) {
            transform.forward(dblPts, dblPts.length / 2);
        }
        points[0] = new PointListImpl(dblPts);
        // The arc is left open, with no closing point, and is returned as polyline type 2.
        return new VectorGeometryImpl(2,
            destCSys, points);
    }

    public static VectorGeometryImpl getVectorGeometry(LineGeometry lg,
        CoordTransform transform, CoordSys destCSys) throws Exception {
        PointListImpl[] points = new PointListImpl[1];
        DoublePoint pt1 = lg.getPoint1();
        DoublePoint pt2 = lg.getPoint2();
        // Holds the two endpoints as four doubles, so length / 2 transforms 2 points.
        double[] dblPts = new double[4];
        dblPts[0] = pt1.x;
        dblPts[1] = pt1.y;
        dblPts[2] = pt2.x;
        dblPts[3] = pt2.y;
        if (transform != null) {
            transform.forward(dblPts, dblPts.length / 2);
        }
        points[0] = new PointListImpl(dblPts);
        return new VectorGeometryImpl(2,
            destCSys, points);
    }

    public static VectorGeometryImpl getVectorGeometry(RectangleGeometry rg,
        CoordTransform transform, CoordSys destCSys) throws Exception {
        PointListImpl[] points = new PointListImpl[1];
        DoubleRect rect = rg.getBounds();
        // Five points run xmin,ymin → xmin,ymax → xmax,ymax → xmax,ymin and back to xmin,ymin,
        // closing the ring.
        double[] dblPts = new double[10];
        dblPts[0] = rect.xmin;
        dblPts[1] = rect.ymin;
        dblPts[2] = rect.xmin;
        dblPts[3] = rect.ymax;
        dblPts[4] = rect.xmax;
        dblPts[5] = rect.ymax;
        dblPts[6] = rect.xmax;
        dblPts[7] = rect.ymin;
        dblPts[8] = rect.xmin;
        dblPts[9] = rect.ymin;
        if (transform != null) {
            transform.forward(dblPts, dblPts.length / 2);
        }
        points[0] = new PointListImpl(dblPts);
        return new VectorGeometryImpl(3,
            destCSys, points);
    }

    public static VectorGeometryImpl getVectorGeometry(
        RoundedRectangleGeometry rrg, CoordTransform transform,
        CoordSys destCSys) throws Exception {
        PointListImpl[] points = new PointListImpl[1];
        final int ovalPoints = 10;
        int i, ii, j, k; // indexes.
        // 10 points per corner times 4 corners, plus 1 closing point, gives 41 points.
        int totalPoints = ovalPoints * 4 + 1;
        double dblPtPairs[] = new double[totalPoints * 2];
        double rx2 = rrg.getOvalRadiusX();
        double ry2 = rrg.getOvalRadiusY();
        DoubleRect rect = rrg.getBounds();
        int deg;
        for (i = 0, j = 0; i < totalPoints; i++) {
            // Corner quadrant; the last point wraps back to the first corner.
            ii = i * 4 / (totalPoints - 1) % 4;
            // ii works out to (i * 4 / 40) % 4 = (i / 10) % 4, so i 0–9 gives the top-right
            // corner, 10–19 top-left, 20–29 bottom-left, 30–39 bottom-right, and 40 wraps to 0.
            // Each corner centre is inset from the bounds by the oval radii.
            double cx = (ii == 0 || ii == 3) ? rect.xmax - rx2 : rect.xmin + rx2;
            double cy = (ii == 0 || ii == 1) ? rect.ymax - ry2 : rect.ymin + ry2;
            k = i % ovalPoints;
            // k * 90 / 9 = k * 10, so each corner sweeps from ii*90 to ii*90+90 in 10° steps. At i
            // = 40, ii is 0, k is 0 and deg is 0, which repeats the first point and closes the
            // outline.
            deg = ii * 360 / 4 + k * (360 / 4) / (ovalPoints - 1);
            double rad = MathUtil.degreesToRadians(deg);
            dblPtPairs[j++] = cx + rx2 * Math.cos(rad);
            dblPtPairs[j++] = cy + ry2 * Math.sin(rad);
        }
        if (transform != null) {
            transform.forward(dblPtPairs, dblPtPairs.length / 2);
        }
        points[0] = new PointListImpl(dblPtPairs);
        return new VectorGeometryImpl(3,
            destCSys, points);
    }

    /* ---- inverse data transformations ---------------------------------- */

    public static TABGeometry getGeometry(Geometry geometry,
        TABRendition rendition, MITable tab) throws TABException, Exception {
        // Only types 1, 2 and 3 can be converted; any other type throws TABException with the type
        // number in its message.
        switch (geometry.getType()) {
        case 1: // point
            return getPointGeometry((com.zalberio.dp.PointGeometry) geometry,
                rendition, tab);
        case 2: // polyline
            return getPolylineGeometry((VectorGeometry) geometry, rendition, tab);
        case 3: // polygon
            return getPolygonGeometry((VectorGeometry) geometry, rendition, tab);
        default:
            throw new TABException("Unable to convert MapXtreme Java geometry ("
                + geometry.getType() + ") to a tab library geometry.");
        }
    }

    public static PointGeometry getPointGeometry(com.zalberio.dp.PointGeometry pg,
        TABRendition rendition, MITable tab) throws Exception {
        CoordSys cs = pg.getCoordSys();
        CoordSys destCS = tab.getCoordSys();
        // Maps from the point's own coordinate system to the table's. A new transform is built on
        // each call.
        CoordTransform transform = new CoordTransform(cs, destCS);
        DoublePoint pt = new DoublePoint();
        pg.getPoint(pt);
        transform.forward(pt);

        // The rendition decides the TAB point kind: with no symbol, a text point is built from the
        // font and font pen.
        if (rendition.getSymbol() == null) {
            // If no symbol is present, assume that we have a text geometry
            return new PointGeometry(pt, rendition.getFont(),
                rendition.getFontPen());
        } else  {
            return new PointGeometry(pt, rendition.getSymbol());
        }
    }

    public static PolygonGeometry getPolygonGeometry(VectorGeometry vg,
        TABRendition rendition, MITable tab) throws Exception {
        double[][] pts = getPoints(vg, tab.getCoordSys());
        DoublePoint labelPt = null;
        // getLabelPoint is called with null. If it returns null, no label transform is done and
        // null is passed to the constructor.
        labelPt = vg.getLabelPoint(labelPt);
        if (labelPt != null) {
            new CoordTransform(vg.getCoordSys(), tab.getCoordSys())
                .forward(labelPt);
        }
        // Polygons take both pen and brush from the rendition.
        PolygonGeometry pg = new PolygonGeometry(pts, labelPt,
            rendition.getPen(), rendition.getBrush());
        return pg;
    }

    public static PolylineGeometry getPolylineGeometry(VectorGeometry vg,
        TABRendition rendition, MITable tab) throws Exception {
        double[][] pts = getPoints(vg, tab.getCoordSys());
        DoublePoint labelPt = null;
        labelPt = vg.getLabelPoint(labelPt);
        if (labelPt != null) {
            new CoordTransform(vg.getCoordSys(), tab.getCoordSys())
                .forward(labelPt);
        }
        // Polylines take only the pen.
        PolylineGeometry pg = new PolylineGeometry(pts, labelPt,
            rendition.getPen());
        return pg;
    }

    private static double[][] getPoints(VectorGeometry vg, CoordSys cs)
        throws Exception {
        // The same transform, from the geometry's coordinate system to cs, is applied to every
        // point list.
        CoordTransform transform = new CoordTransform(vg.getCoordSys(), cs);
        PointList pl;
        int pointListCount = vg.getPointListCount();
        double[][] ppts = new double[pointListCount][];
        for (int i = 0; i < pointListCount; i++) {
            pl = vg.getNextPointList();
            // Each list gets 2 × pointCount doubles, filled from offset 0 and then transformed in
            // place.
            int polygonPts = pl.getPointCount();
            ppts[i] = new double[polygonPts * 2];
            pl.getNextPoints(ppts[i], 0, polygonPts);
            transform.forward(ppts[i], polygonPts);
        }
        // Rewinding after reading lets a later reader of the same VectorGeometry start again from
        // its first list.
        vg.rewind();
        return ppts;
    }

}
