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

/**
 *
 * Utility class for converting between MXTJ GIS objects and the Oracle SDO
 * equivalents.
 *
 *
 */
public final class SdoGeometryConverter {

    /**
     * Constructs a SDOGeometryObject object from a MapInfo Data Provider Geometry
     *
     * @param mxtjGeometry A MapInfo Data Provider geometry
     * @return The SDOGeometryObject object representing the MXTJ Geometry instance.
     * @throws Exception Thrown if an error occurs while creating the SDO object.
     */
    public static final SDOGeometryObject mxtjToSDOGeometry( Geometry mxtjGeometry )  throws Exception {
            SDOGeometryObject extractedSdoGeometry = null;
            // Geometries already backed by SDO data are passed through unchanged rather than
            // rebuilt from their points.
            if (mxtjGeometry instanceof SDOGeometry) {
                final SDOGeometry sdoGeom = (SDOGeometry)mxtjGeometry;
                extractedSdoGeometry = sdoGeom.getSDOGeometry();
            }
            else if (mxtjGeometry instanceof PointGeometry) {
                final PointGeometry ptGeom = (PointGeometry)mxtjGeometry;
                extractedSdoGeometry = buildPointGeometry(ptGeom);
            }
            else if (mxtjGeometry instanceof VectorGeometry) {
                final VectorGeometry vecGeom = (VectorGeometry)mxtjGeometry;
                extractedSdoGeometry = buildVectorGeometry(vecGeom);
            }
            else {
                throw new IllegalSpatialObjectException("Can only map PointGeometry or VectorGeometry objects to an SDO geometry.");
            }

            return extractedSdoGeometry;
    }


    /**
     * Create a SDOGeometryObject object from a MapInfo Data Provider Point Geometry
     * @param pointGeometry A MapInfo Data Provider Point Geometry.
     * @return SDOGeometryObject object.
     * @throws Exception Thrown if an error occurs while creating the SDO object.
     */
    public static final SDOGeometryObject buildPointGeometry( final PointGeometry pointGeometry ) throws Exception {
        // Only x and y are copied, so the result is always a 2D point even if the source carries
        // more dimensions.
        final DoublePoint point = pointGeometry.getPoint(null);
        final double[] dArray = new double[2];
        dArray[0] = point.x;
        dArray[1] = point.y;

        return SDOGeometryObject.createPoint(dArray, 2, getSrid(pointGeometry));
    }


    /**
     * Create a SDO Oracle Geometry from a MapInfo Data Provider Vector Geometry.
     * @param vectorGeometry A MapInfo Data Provider Vector Geometry.
     * @return A Oracle SDO Geometry.
     * @throws Exception Thrown if an error occurs while creating the SDO object.
     */
    public static final SDOGeometryObject buildVectorGeometry( final VectorGeometry vectorGeometry ) throws Exception {
        // More than one point list makes the result a multi geometry: type 6 for lines, 7 for
        // polygons; a single list gives 2 or 3.
        final int numParts = vectorGeometry.getPointListCount();

        final boolean multi = numParts > 1 ? true : false;

        int gType = 0;
        // Any geometry type other than 2 is encoded as a polygon, so every non-line vector ends up
        // with polygon gtype and etype.
        if (vectorGeometry.getType() == Geometry.TYPE_LINE) { //// line
            if (multi) {
                gType = 6;
            }
            else {
                gType = 2;
            }
        }
        else {
            if (multi) {
                gType = 7;
            }
            else {
                gType = 3;
            }
        }

        final int srID = getSrid(vectorGeometry);
        int totalPointsCount = 0;

        PointList pList = null;
        // First pass only sizes the ordinate array, e.g. parts of 4 and 5 points give 9 points and
        // 18 ordinates.
        for (int i = 0;  i < numParts; i++) {
            pList = vectorGeometry.getNextPointList();
            totalPointsCount += pList.getPointCount();
        }

        // Reset the geometry back to the start.
        vectorGeometry.rewind();

        // Each part takes one triple of element info: starting offset, etype and interpretation.
        final int[] elemInfos = new int[numParts * 3];
        final double[] ords = new double[totalPointsCount * 2];
        int curOrdSlot = 0;
        int curElemInfoSlot = 0;

        // Set etype and interpretation

        int eType = SDOGeometry.ETYPE_LINESTRING;
        int interpretation = SDOGeometry.ITYPE_STRAIGHT_LINES;

        if (vectorGeometry.getType() == Geometry.TYPE_LINE) {
            eType = SDOGeometry.ETYPE_LINESTRING;
            interpretation = SDOGeometry.ITYPE_STRAIGHT_LINES;
        }
        else {
            // Every polygon part is written as an exterior ring (1003); parts meant as holes are
            // not given 2003.
            eType = SDOGeometry.ETYPE_OUTER_POLY;
            interpretation = SDOGeometry.ITYPE_STRAIGHT_LINES;
        }

        for (; curElemInfoSlot < (numParts * 3); ) {
            // The offset is 1-based into the ordinate array, so with parts of 4 and 5 points the
            // triples start at 1 and 9.
            elemInfos[curElemInfoSlot++] = curOrdSlot + 1;
            elemInfos[curElemInfoSlot++] = eType;
            elemInfos[curElemInfoSlot++] = interpretation;

            pList = vectorGeometry.getNextPointList();
            final int numPoints = pList.getPointCount();
            final int pointsLength = numPoints * 2;
            final double[] points = new double[pointsLength];
            // Points come back interleaved as x,y pairs, filling numPoints * 2 slots.
            pList.getNextPoints(points, 0, numPoints);
            for (int j = 0; j < pointsLength; j++) {
                ords[curOrdSlot + j] = points[j];

            }

            // Advancing by the ordinates just written keeps the next part's offset and copy
            // position in step with the first pass count.
            curOrdSlot += pointsLength;
        }

        return  new SDOGeometryObject(gType, srID, elemInfos, ords);
    }


    /**
     * Get the SRID for this geometry based on its coordinate system.
     *
     */
    private final static int getSrid(Geometry mxtjGeometry) throws Exception {
        return OracleSRID.getSRIDFromCS(mxtjGeometry.getCoordSys());
    }

    /**
     * Factory method for creaing a MXTJ Geometry object from an SDO Geometry object.
     *
     * The returned MXTJ objects are optimized for efficient retrieval and reading/writing
     * of the underlying SDO geometry.
     * @param sdoGeometry The SDO Geometry data to read.
     * @param cs The coordinate system to use for the created geometry.
     * @param transform The coordinate transform to use for the created geometry.
     * @return A MXTJ Geometry object mapped to the SDOGeometryObject structure.
     * @throws Exception Thrown if the SDO geometry has no data or an unsupported SDO_GTYPE.
     */
    public static final Geometry sdoToMXTJGeometry( final SDOGeometryObject sdoGeometry,
                                                    final CoordSys cs,
                                                    final CoordTransform transform
                                                    ) throws Exception {
        Geometry creatGeom = null;

        // Check the SDO Geom for OrdsArray and ElemInfoArray or X and Y.
        if (((sdoGeometry.getOrdinates() == null || sdoGeometry.getElemInfo() == null) &&
             (Double.isNaN(sdoGeometry.getX()) || Double.isNaN(sdoGeometry.getY()) ))) {
            throw new IllegalSpatialObjectException("The SDO geometry has no associated data.");
        }

        final int gType = sdoGeometry.getGtype();
        final int gDim = sdoGeometry.getDim();

        // gType here is the single-digit geometry type, with the dimension read separately by
        // getDim.
        switch (gType) {
            case 1: {
                creatGeom = createPointOrVector(gDim, sdoGeometry, cs, transform);
                break;
            }

            case 2: {
                creatGeom = createVectorGeometry(gDim, sdoGeometry, cs, transform, Geometry.TYPE_LINE);
                break;
            }
            // In 2D a multi polygon is finished here; in other dimensions control falls through
            // into case 3 and is rebuilt from the first element's interpretation.
            case 7: {
                creatGeom = createVectorGeometry(gDim, sdoGeometry, cs, transform, Geometry.TYPE_REGION);
                if (gDim == 2) {
                    break;
                }
                // Non-2D multi polygons are handled like a single polygon below.
                // todo : doesn't handle all elements correctly ie could have a mix of points and lines in the geometry.
            }
            case 3: {
                // The third element info value is the interpretation of the first element, which
                // decides between plain vertex handling and rectangle or circle handling.
                final int compType = sdoGeometry.getElemInfo()[2];
                // An interpretation outside 1 to 4 leaves the result null instead of throwing.
                switch (compType) {
                    case SDOGeometry.ITYPE_STRAIGHT_LINES: {
                        creatGeom = createVectorGeometry(gDim, sdoGeometry, cs, transform, Geometry.TYPE_REGION);
                        break;
                    }
                    case SDOGeometry.ITYPE_CIRCULAR_ARCS: {
                        creatGeom = createVectorGeometry(gDim, sdoGeometry, cs, transform, Geometry.TYPE_REGION);
                        break;
                    }
                    case SDOGeometry.ITYPE_OPTIMIZED_RECT: {
                        // Interpretations 3 and 4 go to the optimized geometry, which takes the
                        // interpretation code itself.
                        creatGeom = new SDOOptimizedGeometry(sdoGeometry, cs, transform, compType);
                        break;
                    }
                    case SDOGeometry.ITYPE_OPTIMIZED_CIRCLE: {
                        creatGeom = new SDOOptimizedGeometry(sdoGeometry, cs, transform, compType);
                        break;
                    }
                }
                break;
            }
            case 4: {
                // For a collection only the first element's etype is checked, so the whole
                // geometry is mapped by its first element; an unlisted etype leaves the result
                // null.
                final int eType = sdoGeometry.getElemInfo()[1];
                switch( eType ) {
                    case SDOGeometry.ETYPE_POINT: {
                        creatGeom = createPointOrVector(gDim, sdoGeometry, cs, transform);
                        break;
                    }
                    case SDOGeometry.ETYPE_LINESTRING: {
                        creatGeom = createVectorGeometry(gDim, sdoGeometry, cs, transform, Geometry.TYPE_LINE);
                        break;
                    }
                    case SDOGeometry.ETYPE_OUTER_POLY: {
                        final int compType = sdoGeometry.getElemInfo()[2];
                        if (compType == SDOGeometry.ITYPE_OPTIMIZED_RECT || compType == SDOGeometry.ITYPE_OPTIMIZED_CIRCLE) {
                            creatGeom = new SDOOptimizedGeometry(sdoGeometry, cs, transform, compType);
                        }
                        else {
                            creatGeom = createVectorGeometry(gDim, sdoGeometry, cs, transform, Geometry.TYPE_REGION);
                        }
						break;
                    }
                    case SDOGeometry.ETYPE_INNER_POLY: {
                        final int compType = sdoGeometry.getElemInfo()[2];
                        if (compType == SDOGeometry.ITYPE_OPTIMIZED_RECT || compType == SDOGeometry.ITYPE_OPTIMIZED_CIRCLE) {
                            creatGeom = new SDOOptimizedGeometry(sdoGeometry, cs, transform, compType);
                        }
                        else {
                            creatGeom = createVectorGeometry(gDim, sdoGeometry, cs, transform, Geometry.TYPE_REGION);
                        }
						break;
                    }
                    case SDOGeometry.ETYPE_COMPOUND_LINESTRING: {
                        creatGeom = createVectorGeometry(gDim, sdoGeometry, cs, transform, Geometry.TYPE_LINE);
                        break;
                    }
                    // Compound rings, exterior or interior, are mapped as polygons.
                    case SDOGeometry.ETYPE_COMPOUND_OUTER_POLY:
                    case SDOGeometry.ETYPE_COMPOUND_INNER_POLY:
                        creatGeom = createVectorGeometry(gDim, sdoGeometry, cs, transform, Geometry.TYPE_REGION);
                        break;
                }
                break;
            }
            case 5: {
                creatGeom = createPointOrVector(gDim, sdoGeometry, cs, transform);
                break;
            }
            case 6: {
                creatGeom = createVectorGeometry(gDim, sdoGeometry, cs, transform, Geometry.TYPE_LINE);
                break;
            }
            default: {
                throw new IllegalSpatialObjectException("Unsupported SDO_GTYPE: " + gType + ".");
            }
        }

        return creatGeom;
    }


    private static VectorGeometry createVectorGeometry( final int gDim,
                                                final SDOGeometryObject sdoGeometry,
                                                final CoordSys cs,
                                                final CoordTransform transform,
                                                final int geomType
                                                        ) throws Exception {
        VectorGeometry newGeom = null;

        // Only 2 and 3 dimensions are handled; any other dimension returns null, which callers of
        // sdoToMXTJGeometry receive as the result.
        if (gDim == 2) {
            newGeom = new SDOVectorGeometry(sdoGeometry, cs, transform, geomType);
        }
        else if (gDim == 3) {
            newGeom = new SDOVectorGeometry3D(sdoGeometry, cs, transform, geomType);
        }

        return newGeom;
    }

    /**
     * Returns null for dimensions other than 2 or 3, the same as createVectorGeometry.
     */
    private static PointGeometry createPointOrVector(final int gDim,
                                                final SDOGeometryObject sdoGeometry,
                                                final CoordSys cs,
                                                final CoordTransform transform
                                                             ) throws Exception {
        PointGeometry newGeom = null;

        if (gDim == 2) {
            newGeom = new SDOPointGeometry(sdoGeometry, cs, transform);
        }
        else if (gDim == 3) {
            newGeom = new SDOPointGeometry3D(sdoGeometry, cs, transform);
        }

        return newGeom;
    }
}
