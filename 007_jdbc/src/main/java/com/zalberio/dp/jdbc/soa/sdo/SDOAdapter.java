/*
 * Converts geometries between the MapXtreme Geometry model and Oracle SDO geometry objects, in
 * both directions. Going out, mxtjToSDOGeometry dispatches on the Geometry's runtime type. Vector
 * shapes are flattened into an element info array of triplets and one ordinate array, with the
 * SRID taken from the geometry's coordinate system. Coming back, sdoToMXTJGeometry dispatches on
 * the SDO gtype, the first element's etype and its interpretation code. It wraps the object in a
 * 2D or 3D SDO-backed point, vector or optimized geometry.
 */
package com.zalberio.dp.jdbc.soa.sdo;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.coordsys.oraso.OracleSRID;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.jdbc.soa.IllegalSpatialObjectException;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.GeoUtilities;
import com.zalberio.util.LinearRing;
import com.zalberio.util.Polygon;

import java.util.Iterator;
import java.util.List;

public final class SDOAdapter {

    /**
       Builds an Oracle geometry object from a MapXtreme Geometry.
       The Geometry may be a SDOGeometry object or a PointGeometry or
       VectorGeometry.
       @param geo The Geometry to translate into an Oracle geometry.
       @return An Oracle geometry.
       @exception Exception Propagates checked Java exceptions.
       @exception IllegalSpatialObjectException Thrown if the supplied
       object is not a PointGeometry, VectorGeometry or SDOGeometry.
    */
    public static final SDOGeometryObject mxtjToSDOGeometry (Geometry geo) throws Exception {
        SDOGeometryObject result = null;
        // An SDOGeometry already wraps an SDOGeometryObject, so it is returned as is rather than rebuilt
        // from its points.
        if (geo instanceof SDOGeometry) {
            result = ((SDOGeometry) geo).getSDOGeometry();
        } else if (geo instanceof PointGeometry) {
            result = buildPointGeometry ((PointGeometry) geo);
        } else if (geo instanceof VectorGeometry) {
            result = buildVectorGeometry ((VectorGeometry) geo);
        } else {
            throw new IllegalSpatialObjectException ("Can only map PointGeometry or VectorGeometry objects to an SDO geometry.");
        }
        return result;
    }

    /**
     * Builds a 2D point object from the point's x and y, passing dimension 2 and the SRID of the
     * point's coordinate system.
     */
    public static final SDOGeometryObject buildPointGeometry (PointGeometry geo) throws Exception {
        DoublePoint pt = geo.getPoint(null);
        double[] xy = new double[] { pt.x, pt.y };
        return SDOGeometryObject.createPoint(xy, 2, getSRID(geo));
    }

    /**
     * Chooses the SDO gtype from the geometry type and from whether it holds more than one point
     * list. Single-list geometries, and all lines, go through createSimpleVectorGeometry.
     * Multi-list regions are regrouped into polygons with holes first.
     */
    public static final SDOGeometryObject buildVectorGeometry (VectorGeometry geo) throws Exception {
        SDOGeometryObject result = null;
        int srid = getSRID(geo);
        int pointListCount = geo.getPointListCount();
        boolean bMulti = pointListCount > 1;
        int geoType = geo.getType();

        if (geoType == Geometry.TYPE_LINE) { // line geometry
            if (bMulti) {
                result = createSimpleVectorGeometry (geo, pointListCount, SDOGeometry.GTYPE_MULTI_LINESTRING, srid);
            } else {
                result = createSimpleVectorGeometry (geo, pointListCount, SDOGeometry.GTYPE_LINESTRING, srid);
            }
        } else { // region geometry
            if (bMulti) {
                // GeoUtilities.convert groups the point lists into Polygon objects, each with an
                // outer ring and its inner rings. The first pass only counts rings and points, so
                // both arrays can be sized exactly before any copying.
                List polys = GeoUtilities.convert(geo);
                int ringCount = 0;
                int pointCount = 0;
                
                Iterator it = polys.iterator();
                while (it.hasNext()) {
                    Polygon poly = (Polygon) it.next();
                    LinearRing outerRing = poly.getOuterRing();

                    ringCount++;
                    pointCount += outerRing.getPointCount();

                    Iterator ringIt = poly.getInnerRings().iterator();
                    while (ringIt.hasNext()) {
                        LinearRing innerRing = (LinearRing) ringIt.next();
                        ringCount++;
                        pointCount += innerRing.getPointCount();
                    }
                }
            

                // Holds the running ordinate offset of the next ring; each info triplet stores it
                // plus one because SDO offsets are 1-based.
                int first = 0;

                // Construct the element info array.  Each ring gets an element
                // info set.
                int[] info = new int[ringCount * 3];

                // Construct the ordinate array.
                double[] ord = new double[pointCount * 2];

                // Copy the ordinates to their respective arrays.
                double[] coords = new double[100];
                int idx = 0;
                int ordIdx = 0;
                it = polys.iterator();
                while (it.hasNext()) {
                    Polygon poly = (Polygon) it.next();
                    LinearRing outerRing = poly.getOuterRing();

                    // outer ring
                    info[idx++] = first + 1;
                    info[idx++] = SDOGeometry.ETYPE_OUTER_POLY;
                    info[idx++] = SDOGeometry.ITYPE_STRAIGHT_LINES;
                    
                    int arrLen = outerRing.getPointCount() * 2;
                    coords = (coords.length < arrLen) ? new double[arrLen] : coords;
                    outerRing.getPoints(coords);
                    System.arraycopy(coords, 0, ord, ordIdx, arrLen);
                    first += arrLen;
                    ordIdx += arrLen;

                    // inner rings
                    Iterator ringIt = poly.getInnerRings().iterator();
                    while (ringIt.hasNext()) {
                        LinearRing innerRing = (LinearRing) ringIt.next();
                        info[idx++] = first + 1;
                        info[idx++] = SDOGeometry.ETYPE_INNER_POLY;
                        info[idx++] = SDOGeometry.ITYPE_STRAIGHT_LINES;
                    
                        arrLen = innerRing.getPointCount() * 2;
                        coords = (coords.length < arrLen) ? new double[arrLen] : coords;
                        innerRing.getPoints(coords);
                        System.arraycopy(coords, 0, ord, ordIdx, arrLen);
                        first += arrLen;
                        ordIdx += arrLen;
                    }
                } 
                
                // Every ring has been written in polygon order, outer ring first, so the info
                // triplets and ordinates line up one to one.
                result = new SDOGeometryObject (SDOGeometry.GTYPE_MULTI_POLYGON, srid, info, ord);
            } else {
                result = createSimpleVectorGeometry (geo, pointListCount, SDOGeometry.GTYPE_POLYGON, srid);            
            }
        }

        return result;
    }
    
    /**
     * Writes one info triplet per point list, all with the same etype: linestring for lines, outer
     * polygon otherwise. The ordinates are packed end to end. Example: lists of 3 and 2 points
     * give info (1, etype, straight), (7, etype, straight) and 10 ordinates. With ringCount 0 both
     * arrays are empty.
     */
    static private SDOGeometryObject createSimpleVectorGeometry (VectorGeometry geo, int ringCount, int gtype, int srid)
        throws Exception {
        int pointCount = 0;
        PointList ptList = null;
        // This first pass consumes the point lists only to total their points, so the ordinate
        // array can be allocated once.
        for (int i = 0; i < ringCount; i++) {
            pointCount += geo.getNextPointList().getPointCount();
        }

        // Resets the point-list cursor so the copy loop reads the same lists again from the first
        // one. Without it, getNextPointList would continue past the lists already counted.
        geo.rewind();
        int[] info = new int[ringCount * 3];
        double[] ord = new double[pointCount * 2];

        // Copy the ordinates into one big array.
        int etype = (geo.getType() == Geometry.TYPE_LINE) ? SDOGeometry.ETYPE_LINESTRING : SDOGeometry.ETYPE_OUTER_POLY;
        // Here i is the ordinate offset of the current list and idx the position in the info
        // array. The loop ends after ringCount triplets.
        for (int i = 0, idx = 0; idx < ringCount * 3; ) {                
            info[idx++] = i + 1;
            info[idx++] = etype;
            info[idx++] = SDOGeometry.ITYPE_STRAIGHT_LINES;
        
            ptList = geo.getNextPointList();
            int arrLen = ptList.getPointCount() * 2;
            double[] coords = new double[arrLen];
            ptList.getNextPoints(coords, 0, coords.length / 2);
            for (int j = 0; j < coords.length; j++) {
                ord[i + j] = coords[j];
            }
            i += arrLen;
        }

        return new SDOGeometryObject(gtype, srid, info, ord);
    }
        
    /**
     * Maps the geometry's coordinate system to an Oracle SRID through OracleSRID. Any exception it
     * raises propagates to the caller.
     */
    static private final int getSRID (Geometry geo) throws Exception {
        return OracleSRID.getSRIDFromCS(geo.getCoordSys());
    }

    /**
        Constructs a MapXtreme Geometry out of an SDOGeometryObject object.
        @param sdoGeo The Oracle geometry object to translate into
        MapXtreme Geometry.
        @param cs The coordinate system of the object.
        @param ct A transform for reprojecting geometries.
        @return The Geometry object representation of sdoGeo.
    */
    public static final Geometry sdoToMXTJGeometry (SDOGeometryObject sdoGeo, 
                                             CoordSys cs, 
                                             CoordTransform ct) throws Exception {
        Geometry result = null;
        // An object is accepted if it has both ordinates and element info, or if both X and Y of
        // its stored point are numbers. If neither holds, the else branch throws.
        if ((sdoGeo.getOrdinates() != null && sdoGeo.getElemInfo() != null) ||
            !Double.isNaN(sdoGeo.getX()) && !Double.isNaN(sdoGeo.getY())) {
            int gtype;
            int dim;
            gtype = sdoGeo.getGtype();
            // The dimension selects the 2D or 3D wrapper classes. Any value other than 2 or 3
            // makes the create helpers return null.
            dim = sdoGeo.getDim();
            // Gtype 5 is handled like a point, 6 like a line and 7 like a region. Any gtype
            // outside 1 to 7 is rejected by the default branch.
            switch (gtype) {
            case 1: // point geometry
                // fall through
            case 5:
                result = createMXTJPointGeometry(dim, sdoGeo, cs, ct);
                break;
            case 2: // line geometry
                // fall through
            case 6:
                result = createMXTJVectorGeometry(dim, sdoGeo, cs, ct, Geometry.TYPE_LINE);
                break;
            case 7:
                result = createMXTJVectorGeometry(dim, sdoGeo, cs, ct, Geometry.TYPE_REGION);
                // When dim is not 2, control falls into the polygon case. There the first
                // element's interpretation decides the wrapper, replacing the result just built.
                if (dim == 2) {  // it could be dim == 3 and hence goes thru create3D
                    break;   // else - fall through to treat as polygon
                }
            case 3: // polygon geometry
                {
                    // interpretation value of the first element
                    int interpretation = sdoGeo.getElemInfo()[2];
                    // Straight-line and arc polygons become vector regions, while optimized
                    // rectangles and circles get SDOOptimizedGeometry. Any other interpretation
                    // leaves result unchanged, which is null when reached directly from case 3.
                    switch (interpretation) {
                    case SDOGeometry.ITYPE_STRAIGHT_LINES:
                        // fall through
                    case SDOGeometry.ITYPE_CIRCULAR_ARCS:
                        result = createMXTJVectorGeometry(dim, sdoGeo, cs, ct, Geometry.TYPE_REGION);
                        break;
                    case SDOGeometry.ITYPE_OPTIMIZED_RECT:
                        // fall through;
                    case SDOGeometry.ITYPE_OPTIMIZED_CIRCLE:
                        result = new SDOOptimizedGeometry(sdoGeo, cs, ct, interpretation);
                        break;
                    }
                    break;
                }
            case 4: // multi-geom
                // Index 1 is the first element's etype, so the whole collection is typed by its
                // first element. An etype matching none of these cases leaves result null.
                switch (sdoGeo.getElemInfo()[1]) {
                case SDOGeometry.ETYPE_POINT:
                    result = createMXTJPointGeometry(dim, sdoGeo, cs, ct);
                    break;
                case SDOGeometry.ETYPE_LINESTRING:
                    // fall through
                case SDOGeometry.ETYPE_COMPOUND_LINESTRING:
                    result = createMXTJVectorGeometry(dim, sdoGeo, cs, ct, Geometry.TYPE_LINE);
                    break;
                case SDOGeometry.ETYPE_INNER_POLY:
                    // fall through
                case SDOGeometry.ETYPE_OUTER_POLY:
                    {
                        int interpretation = sdoGeo.getElemInfo()[2];
                        // Optimized rectangles and circles need their own wrapper here too, like
                        // in the single-polygon case. Other interpretations become ordinary vector
                        // regions.
                        if (interpretation == SDOGeometry.ITYPE_OPTIMIZED_RECT || interpretation == SDOGeometry.ITYPE_OPTIMIZED_CIRCLE) {
                            result = new SDOOptimizedGeometry(sdoGeo, cs, ct, interpretation);
                        } else {
                            result = createMXTJVectorGeometry(dim, sdoGeo, cs, ct, Geometry.TYPE_REGION);
                        }
                    } 
                    break;
                case SDOGeometry.ETYPE_COMPOUND_OUTER_POLY:
                    // fall through
                case SDOGeometry.ETYPE_COMPOUND_INNER_POLY:
                    result = createMXTJVectorGeometry(dim, sdoGeo, cs, ct, Geometry.TYPE_REGION);
                    break;
                }
                break;
            default: 
                {
                    throw new IllegalSpatialObjectException ("Unsupported SDO_GTYPE: " + gtype + ".");
                }
            }
        } else {
            throw new IllegalSpatialObjectException ("The SDO geometry has no associated data.");            
        }
        return result;
    }

    /**
     * Returns a 2D or 3D SDO-backed vector geometry of the requested type, or null for any other
     * dimension.
     */
    private static VectorGeometry createMXTJVectorGeometry(int dim, SDOGeometryObject sdoGeo, CoordSys cs, CoordTransform ct, int geometryType) throws Exception {
        VectorGeometry result = null;
        if (dim == 2) {
            result = new SDOVectorGeometry(sdoGeo, cs, ct, geometryType);
        } else if (dim == 3) {
            result = new SDOVectorGeometry3D(sdoGeo, cs, ct, geometryType);
        }
        return result;
    }
    
    /**
     * Returns a 2D or 3D SDO-backed point geometry, or null for any other dimension.
     */
    private static PointGeometry createMXTJPointGeometry (int dim, SDOGeometryObject sdoGeo, CoordSys cs, CoordTransform ct) throws Exception {
        PointGeometry result = null;
        if (dim == 2) {
            result = new SDOPointGeometry(sdoGeo, cs, ct);
        } else if (dim == 3) {
            result = new SDOPointGeometry3D(sdoGeo, cs, ct);
        }
        return result;
    }
}
