/*
 * Decodes one geometry record from a BlockReader positioned at it. It checks the block type, reads
 * the one-byte type code, maps groups of codes onto one of seven cached geometry objects, and lets
 * that object parse the rest of the record. Because each kind keeps a single instance, a returned
 * geometry is overwritten by the next read of the same kind, so a caller must finish with it
 * first. Codes with no handler but below the map file's type count are skipped and give null.
 */
package com.zalberio.dp.tab.map;

import com.zalberio.coordsys.CoordSys;

import java.io.IOException;

/**
 * Reads geometries from a map file re-using the geometry
 * objects for efficiency, i.e. reduced garbage collection.
 * Different objects are used for different types of
 * geometry, (1 point object, 1 rect object, 1 polygon
 * object etc.)
 */

class GeometryReader {

    private MapFile mapFile;
    private CoordSys coordSys;
    /**
     * Each of these is created on first use by readGeometry and then reused for every later record
     * of the same kind.
     */
    private MapGeometry arcGeometry = null;
    private MapGeometry symbolGeometry = null;
    private MapGeometry lineGeometry = null;
    private MapGeometry pointGeometry = null;
    private MapGeometry regionGeometry = null;
    private MapGeometry rectGeometry = null;
    private MapGeometry textGeometry = null;



    /**
     * Uses the map file's own coordinate system as the output system.
     */
    GeometryReader(MapFile mapFile) {
        this(mapFile, mapFile.getCoordSys());
    }


    /**
     * sys is handed to every geometry created here, and each geometry builds a transform from the
     * map file's system to it.
     */
    GeometryReader(MapFile mapFile, CoordSys sys) {
        this.mapFile = mapFile;
        this.coordSys = sys;
    }


    MapGeometry readGeometry(BlockReader reader) throws IOException {
        // block type 2 holds geometry records
        if (reader.blockType() != 2) {
            throw new MapFileException("Invalid geometry block");
        }
        // returns the small int type
        int geometryType = MapGeometry.readType(reader);
        MapGeometry geometry;
        // Each group shares one instance; for example, codes 7, 8, 13, 14, 37, 38 and 46 to 50 all
        // land on the one PolygonFeature instance.
        switch (geometryType) {

            case MapGeometry.TYPE_1:
            case MapGeometry.TYPE_2:
            case MapGeometry.TYPE_POINT:
            case MapGeometry.TYPE_FULL_FLOAT_POINT:
            case MapGeometry.TYPE_PRECISE_POINT:
            case MapGeometry.TYPE_FULL_POINT:
                if (pointGeometry == null) {
                    pointGeometry = new PointFeature(mapFile, this.coordSys);
                }
                geometry = pointGeometry;
                break;


            case MapGeometry.TYPE_4:
            case MapGeometry.TYPE_5:
                if (lineGeometry == null) {
                    lineGeometry = new LineFeature(mapFile, this.coordSys);
                }
                geometry = lineGeometry;
                break;


            case MapGeometry.TYPE_7:
            case MapGeometry.TYPE_8:
            case 13:
            case 14:
            case MapGeometry.TYPE_37:
            case MapGeometry.TYPE_38:
            case MapGeometry.TYPE_REGION:
            case MapGeometry.TYPE_REGION_ALT:
            case MapGeometry.TYPE_POLYGON:
            case MapGeometry.TYPE_POLYGON_ALT:

                if (regionGeometry == null) {
                    regionGeometry = new PolygonFeature(mapFile, this.coordSys);
                }
                geometry = regionGeometry;
                break;

            case MapGeometry.TYPE_10:
            case MapGeometry.TYPE_11:

                if (arcGeometry == null) {
                    arcGeometry = new ArcGeometry(mapFile, coordSys);
                }
                geometry = arcGeometry;
                break;

            case MapGeometry.TYPE_19:
            case MapGeometry.TYPE_20:

                if (rectGeometry == null) {
                    rectGeometry = new RectangleFeature(mapFile, this.coordSys);
                }
                geometry = rectGeometry;
                break;

            case MapGeometry.TYPE_22:
            case MapGeometry.TYPE_23:

                if (textGeometry == null) {
                    textGeometry = new RoundRectangleFeature(mapFile, this.coordSys);
                }
                geometry = textGeometry;
                break;
            case MapGeometry.TYPE_25:
            case MapGeometry.TYPE_26:

                if (symbolGeometry == null) {
                    symbolGeometry = new EllipseFeature(mapFile, this.coordSys);
                }
                geometry = symbolGeometry;
                break;


            default:
                // Codes at or above typeCount throw, while lower unhandled codes are skipped; for
                // example, with a typeCount of 52, code 60 throws and code 12 is skipped.
                if (geometryType >= mapFile.typeCount) {
                    throw new MapFileException("Invalid geometry type");
                }
                // skip unknown or illegal geometry record
                reader.skipBytes(mapFile.getHeaderByte(geometryType) - 1);
                return null;
        }


        // The type code is passed on because one instance serves several codes.
        geometry.readRecord(geometryType, reader);

        return geometry;
    }


}
