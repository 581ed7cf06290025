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
import com.zalberio.util.Polygon;
import com.zalberio.util.Ring;

import java.util.Iterator;
import java.util.List;

/**
 * The SDOGeometryConverter class maps MXTJ geometry objects to Oracle SDO Geometry objects, and vice-versa.
 */
public final class SDOGeometryConverter
{
    public final static SDOGeometryObject mxtjToSDOGeometry(Geometry geom) throws Exception
    {
        SDOGeometryObject sdoGeom = null;
        // An object already backed by SDO reuses its stored SDO geometry instead of rebuilding it.
        if (geom instanceof SDOGeometry)
        {
            sdoGeom = ((SDOGeometry)geom).getSDOGeometry();
        }
        else if (geom instanceof PointGeometry)
        {
            sdoGeom = buildPointGeometry((PointGeometry)geom);
        }
        else if (geom instanceof VectorGeometry)
        {
            sdoGeom = buildVectorGeometry((VectorGeometry)geom);
        }
        else 
        {
            throw new IllegalSpatialObjectException("Can only map PointGeometry or VectorGeometry objects to an SDO geometry.");
        }
        return sdoGeom;
    }
    /**
     * Build a SDO Geometry object for a PointGeometry.
     */
    public final static SDOGeometryObject buildPointGeometry(PointGeometry ptGeom) throws Exception
    {
        SDOGeometryObject sdoGeom = null;
        DoublePoint pt = ptGeom.getPoint(null);
        // Only x and y are written, so points always go out as 2D with the geometry's SRID.
        sdoGeom = SDOGeometryObject.createPoint(new double[] {pt.x, pt.y}, 2, getSRID(ptGeom));
        return sdoGeom;
    }
    /**
     * Build a SDO Geometry object for a VectorGeometry.
     */
    public final static SDOGeometryObject buildVectorGeometry(VectorGeometry vecGeom) throws Exception
    {
        int srid = getSRID(vecGeom);
        int numPtLists = vecGeom.getPointListCount();
        // More than one point list selects the multi form: 2006 for lines, otherwise the polygon
        // splitting below.
        boolean multiObj = (numPtLists > 1);
        // Check if line geometry.
        if (vecGeom.getType() == Geometry.TYPE_LINE)
        {
            // Check for multiple lines.
            if (multiObj)
            {
                // MULTILINE
                return buildPointListGeometry(vecGeom, numPtLists, SDOGeometry.GTYPE_MULTI_LINESTRING, srid);
            }
            // LINE
            else
            {
                return buildPointListGeometry(vecGeom, numPtLists, SDOGeometry.GTYPE_LINESTRING, srid);
            }
        }
        // Region geometry.
        else
        {
            if (multiObj)
            {
                // May have multiple polygons.  Get the list of polys.
                java.util.List vecList = GeoUtilities.convert(vecGeom);

                // Each poly will have an outer ring plus inner rings.  Each ring sets up the elemInfo
                // like this: offset, regionType, interpretation.
                //   offset: the 1-based offset of the ring (in ordinates) in the overall ordinate array.
                //   regionType: 1003 for an exterior ring, 2003 for an interior ring.
                //   interpretation: always 1, a ring of straight line segments.
                int numRings = 0;
                // First pass sizes elemInfo and ordinates exactly; the second pass fills them in
                // the same iteration order.
                int numOrdinates = 0;
                Iterator iter = vecList.iterator();
                while (iter.hasNext())
                {
                    Polygon targPoly = (Polygon)iter.next();
                    Ring extRing = targPoly.getOuterRing();
                    numRings += 1;
                    numOrdinates += extRing.getPointCount();
                    // Get all inner rings.
                    java.util.List innerRings = targPoly.getInnerRings();
                    Iterator iter2 = innerRings.iterator();
                    while (iter2.hasNext())
                    {
                        Ring offRing = (Ring)iter2.next();
                        numRings += 1;
                        numOrdinates += offRing.getPointCount();
                    }
                }
                // There are 3 elements per ring.
                int[] elemInfo = new int[numRings * 3];
                double[] ordinates = new double[numOrdinates * 2];
                // Reused scratch buffer; it is only replaced when a ring needs more than its
                // current length, so it may hold stale values past the ring's ordinates, which
                // arraycopy never reads.
                double[] tmpOrdinates = new double[100];  // init at 100, will expand as needed

                int currEIOffset = 0;
                int currentOffset = 0;
                iter = vecList.iterator();
                // Process all polys in the list.
                while (iter.hasNext())
                {
                    Polygon targPoly = (Polygon)iter.next();
                    // Process this exterior ring.
                    Ring extRing = targPoly.getOuterRing();
                    // 1-based ordinate offset: after a 5-point outer ring, the next ring starts at
                    // 11.
                    elemInfo[currEIOffset++] = currentOffset + 1;         // EIDim index 1
                    elemInfo[currEIOffset++] = SDOGeometry.ETYPE_OUTER_POLY; // EIDim index 2
                    // Always 1, means linear ring.                       // EIDim index 3
                    elemInfo[currEIOffset++] = SDOGeometry.ITYPE_STRAIGHT_LINES; // EIDim index 3

                    int extRingNumOrd = extRing.getPointCount() * 2;
                    // Re-init tmp ordinates array if need be.
                    tmpOrdinates = tmpOrdinates.length < extRingNumOrd ? new double[extRingNumOrd] : tmpOrdinates;
                    // Get ext ring ordinates.
                    extRing.getPoints(tmpOrdinates);
                    // Copy to the current offset.
                    System.arraycopy(tmpOrdinates, 0, ordinates, currentOffset, extRingNumOrd);
                    currentOffset += extRingNumOrd;

                    // Process each off ring
                    java.util.List innerRings = targPoly.getInnerRings();
                    Iterator iter2 = innerRings.iterator();
                    while (iter2.hasNext())
                    {
                        Ring offRing = (Ring)iter2.next();
                        // Process this inner ring.
                        elemInfo[currEIOffset++] = currentOffset + 1;         // EIDim index 1
                        elemInfo[currEIOffset++] = SDOGeometry.ETYPE_INNER_POLY; // EIDim index 2
                        // Always 1, means linear ring.                       // EIDim index 3
                        elemInfo[currEIOffset++] = SDOGeometry.ITYPE_STRAIGHT_LINES; // EIDim index 3

                        int offRingNumOrd = offRing.getPointCount() * 2;
                        // Re-init tmp ordinates array if need be.
                        tmpOrdinates = tmpOrdinates.length < offRingNumOrd ? new double[offRingNumOrd] : tmpOrdinates;
                        // Get off ring ordinates.
                        offRing.getPoints(tmpOrdinates);
                        // Copy to the current offset.
                        System.arraycopy(tmpOrdinates, 0, ordinates, currentOffset, offRingNumOrd);
                        currentOffset += offRingNumOrd;
                    }
                }
                // MULTIPOLYGON
                return new SDOGeometryObject(SDOGeometry.GTYPE_MULTI_POLYGON, srid, elemInfo, ordinates);
            }
            // POLYGON => simple, like LINE.
            else
            {
                // A single point list is written as one exterior ring with gtype 2003.
                return buildPointListGeometry(vecGeom, numPtLists, SDOGeometry.GTYPE_POLYGON, srid);
            }
        }
    }
    /**
     * Build a SDO Geometry object from the point lists of a VectorGeometry.
     */
    private static SDOGeometryObject buildPointListGeometry(VectorGeometry vecGeom, int numGeoms, int geomType, int srid) throws Exception
    {
        // Count total number of points.
        int totalNumOrdinates = 0;
        PointList currPtLis = null;
        // First pass only counts points so the ordinate array can be sized exactly, two doubles
        // per point.
        for (int i=0; i<numGeoms; i++)
        {
            currPtLis = vecGeom.getNextPointList();
            totalNumOrdinates += currPtLis.getPointCount();
        }
        // The counting pass consumed the point lists, so rewind before the second pass reads them
        // again.
        vecGeom.rewind();

        // Find the subtype to use.  If line, use 2, else 1003 (polygon).
        int regionType = (vecGeom.getType() == Geometry.TYPE_LINE ? SDOGeometry.ETYPE_LINESTRING : SDOGeometry.ETYPE_OUTER_POLY);
        // Start up the arrays to use.  3 elements per feature.
        int[] elemInfo = new int[numGeoms * 3];
        double[] ordinates = new double[totalNumOrdinates * 2];
        int ordIndx = 0, eIIndx = 0;
        // Loops once per point list, writing a triplet of offset, etype and interpretation for
        // each.
        while (eIIndx < (numGeoms * 3))
        {
            // Map PointList to x, y pairs.
            elemInfo[eIIndx++] = ordIndx + 1;
            elemInfo[eIIndx++] = regionType;
            elemInfo[eIIndx++] = SDOGeometry.ITYPE_STRAIGHT_LINES; // 1 = straight line segments.
            currPtLis = vecGeom.getNextPointList();
            int numRawObCoords = currPtLis.getPointCount();
            int numPtLisOrdinates = numRawObCoords * 2;
            double[] pointLisCoords = new double[numPtLisOrdinates];
            currPtLis.getNextPoints(pointLisCoords, 0, numRawObCoords);
            for (int k=0; k<numPtLisOrdinates; k++)
            {
                ordinates[ordIndx + k] = pointLisCoords[k];
            }
            // Advance by x times 2, where x = number of geom points.
            ordIndx += (numRawObCoords * 2);
        }
        return new SDOGeometryObject(geomType, srid, elemInfo, ordinates);
    }

    private final static int getSRID(Geometry geom) throws Exception
    {
        // The SRID comes from the geometry's coordinate system, so every element shares it.
        return OracleSRID.getSRIDFromCS(geom.getCoordSys());
    }
    public final static Geometry sdoToMXTJGeometry(SDOGeometryObject sdoGeom, CoordSys fromCoordSys, CoordTransform coordXform) 
        throws Exception
    {
        Geometry mxtjGeom = null;
        // Check that the geometry has data.
        if ((sdoGeom.getOrdinates() == null || sdoGeom.getElemInfo() == null) && 
            (Double.isNaN(sdoGeom.getX()) || Double.isNaN(sdoGeom.getY())))
        {
            throw new IllegalSpatialObjectException("The SDO geometry has no associated data.");
        }
        int oracleType = sdoGeom.getGtype();
        int dim = sdoGeom.getDim();
        switch(oracleType)
        {
            case 1: // point
            case 5: // multipoint
                mxtjGeom = createPointGeometry(dim, sdoGeom, fromCoordSys, coordXform);
                break;
            case 2: // line
            case 6: // multiline
                mxtjGeom = createVectorGeometry(dim, sdoGeom, fromCoordSys, coordXform, Geometry.TYPE_LINE);
                break;
            case 7: // multipolygon
                mxtjGeom = createVectorGeometry(dim, sdoGeom, fromCoordSys, coordXform, Geometry.TYPE_REGION);
                // Only 2D multipolygons stop here; any other dim falls into the polygon case below
                // and is rebuilt from the first element's interpretation, replacing this result.
                if (dim == 2)
                {
                    break;
                }
                // Other dimensions continue with the polygon handling.
            case 3: // polygon
            {
                // ElemInfo[2] is the interpretation of the first element: 1 and 2 give straight or
                // arc segments, while 3 (rectangle) and 4 (circle) are kept as optimized shapes.
                int subTypeInfo = sdoGeom.getElemInfo()[2];
                switch (subTypeInfo)
                {
                    case SDOGeometry.ITYPE_STRAIGHT_LINES:
                    case SDOGeometry.ITYPE_CIRCULAR_ARCS:
                        mxtjGeom = createVectorGeometry(dim, sdoGeom, fromCoordSys, coordXform, Geometry.TYPE_REGION);
                        break;
                    case SDOGeometry.ITYPE_OPTIMIZED_RECT:
                    case SDOGeometry.ITYPE_OPTIMIZED_CIRCLE:
                        // Need to do this to preserve optimized round polys.
                        mxtjGeom = new SDOOptimizedGeometry(sdoGeom, fromCoordSys, coordXform, subTypeInfo);
                        break;
                    // An unknown interpretation leaves the result null, so callers get null rather
                    // than an exception.
                    default:
                        break;
                }
                break;
            }
            case 4: // collection
                // For a collection, only the first element's etype (elemInfo[1]) decides the kind;
                // later elements of another kind are not inspected.
                switch (sdoGeom.getElemInfo()[1])
                {
                    case SDOGeometry.ETYPE_POINT:
                        mxtjGeom = createPointGeometry(dim, sdoGeom, fromCoordSys, coordXform);
                        break;
                    case SDOGeometry.ETYPE_LINESTRING:
                    case SDOGeometry.ETYPE_COMPOUND_LINESTRING:
                        mxtjGeom = createVectorGeometry(dim, sdoGeom, fromCoordSys, coordXform, Geometry.TYPE_LINE);
                        break;
                    case SDOGeometry.ETYPE_OUTER_POLY: // polygon.
                    case SDOGeometry.ETYPE_INNER_POLY: // polygon.
                    {
                        int subTypeInfo = sdoGeom.getElemInfo()[2];
                        if (subTypeInfo != SDOGeometry.ITYPE_OPTIMIZED_RECT && subTypeInfo != SDOGeometry.ITYPE_OPTIMIZED_CIRCLE)
                        {
                            mxtjGeom = createVectorGeometry(dim, sdoGeom, fromCoordSys, coordXform, Geometry.TYPE_REGION);
                            break;
                        }
                        // Need to do this to preserve optimized round polys.
                        mxtjGeom = new SDOOptimizedGeometry(sdoGeom, fromCoordSys, coordXform, subTypeInfo);
                        break;
                    }
                    case SDOGeometry.ETYPE_COMPOUND_OUTER_POLY: // polygon.
                    case SDOGeometry.ETYPE_COMPOUND_INNER_POLY: // polygon.
                        mxtjGeom = createVectorGeometry(dim, sdoGeom, fromCoordSys, coordXform, Geometry.TYPE_REGION);
                        break;
                    default:
                        break;
                }
                break;
            default:
                throw new IllegalSpatialObjectException("Unsupported SDO_GTYPE: " + oracleType + ".");
        }
        // May be null: a dim other than 2 or 3, or an unmatched interpretation or etype, yields no
        // geometry.
        return mxtjGeom;
    }
    private static VectorGeometry createVectorGeometry(int dim, SDOGeometryObject sdoGeom, CoordSys fromCoordSys, 
                                                       CoordTransform coordXform, int mxtjType) throws Exception
    {
        VectorGeometry vecGeom = null;
        // Only 2 and 3 dimensions are handled; any other value returns null.
        if (dim == 2)
        {
            vecGeom = new SDOVectorGeometry(sdoGeom, fromCoordSys, coordXform, mxtjType);
        }
        else if (dim == 3)
        {
            vecGeom = new SDOVectorGeometry3D(sdoGeom, fromCoordSys, coordXform, mxtjType);
        }
        return vecGeom;
    }
    private static PointGeometry createPointGeometry(int dim, SDOGeometryObject sdoGeom, CoordSys fromCoordSys, CoordTransform coordXform)
           throws Exception
    {
        PointGeometry pointGeom = null;
        if (dim == 2)
        {
            pointGeom = new SDOPointGeometry(sdoGeom, fromCoordSys, coordXform);
        }
        else if (dim == 3)
        {
            pointGeom = new SDOPointGeometry3D(sdoGeom, fromCoordSys, coordXform);
        }
        return pointGeom;
    }
}
