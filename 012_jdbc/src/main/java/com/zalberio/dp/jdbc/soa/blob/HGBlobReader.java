/*
 * Parses a spatial blob entirely in the constructor, in one forward pass, and builds a list of
 * HGRecord entries that mark where each part's data starts in the byte array. The coordinates
 * themselves are not decoded here. The constructor reads a length int and four signature bytes,
 * then hands off to a point, polyline, nested HG02 or MapInfo-style reader, and each of these
 * appends records in stream order. Offsets come from how many bytes remain unread. After
 * construction, toGeometry picks a geometry class from the first record and passes on the raw blob
 * with the records, so record order is what the geometry classes depend on.
 */
package com.zalberio.dp.jdbc.soa.blob;

import static com.zalberio.dp.jdbc.soa.blob.HGConstants.*;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.jdbc.soa.IllegalSpatialObjectException;
import com.zalberio.io.LittleEndianDataInputStream;
import com.zalberio.util.Verify;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class HGBlobReader
{
    /**
     * Shared little-endian cursor over the whole blob. Every reader method advances it, so the
     * order in which the readers are called must match the byte layout of the format.
     */
    private LittleEndianDataInputStream input = null;

    /**
     * Kept so that toGeometry can hand the unparsed bytes to a geometry, which reads the
     * coordinates again at the recorded offsets.
     */
    private byte[] blob;

    /**
     * position() uses this to turn the count of remaining bytes into an absolute offset.
     */
    private int blobLength;

    /**
     * Number of doubles per vertex, used by readVertexBlock to size its skip; it is only ever 2
     * here.
     */
    private int dimension = DIM2_SIZE;

    /**
     * Records in the order they appear in the stream; the type of entry 0 decides the geometry
     * class in toGeometry.
     */
    private List records = new ArrayList(11);

    /**
     * Set to true only after readMIObject parses a known object type, and passed to every geometry
     * built from this reader.
     */
    private boolean miFormat = false;

    /**
     * All parsing happens inside this constructor; a malformed part throws IOException or
     * IllegalSpatialObjectException before the reader can be used.
     */
    public HGBlobReader(final byte[] rawBlob) throws IOException
    {
        blob = rawBlob;
        blobLength = rawBlob.length;
        // create input streams
        input = new LittleEndianDataInputStream(new ByteArrayInputStream(rawBlob));
        // discard blob length
        input.readInt();
        // extract blob type
        byte[] magic = new byte[4];
        // The four signature bytes come right after the length int, so they sit at offsets 4 to 7.
        for (int i = 0; i < 4; i++)
        {
            magic[i] = input.readByte();
        }
        // If the first byte matches a case but the rest of the signature does not, nothing more is
        // read and records stays empty; only an unknown first byte throws at this point.
        switch (magic[0])
        {
            case 'L':
            case 'F':
                // The digit gives the dimension and is stored as the record subtype. A lowercase
                // 'd' means an extra int comes before the data, and that int is skipped.
                if ((magic[1] == '2' || magic[1] == '3') && (magic[2] == 'D' || magic[2] == 'd')
                        && (magic[3] == 'L' || magic[3] == 'l'))
                {
                    // Both the 'L' and the 'F' signatures pass 'F' here, so this path always
                    // yields a POLYLINE_TYPE record.
                    readPolyRecord(magic[1], (byte) 'F', (magic[2] == 'd'));
                }
                break;
            case 'P':
                if ((magic[1] == '2' || magic[1] == '3') && (magic[2] == 'D' || magic[2] == 'd')
                        && (magic[3] == 'P' || magic[3] == 'p'))
                {
                    readPointRecord(magic[1], (magic[2] == 'd'));
                }
                break;
            case 'H':
                // Of the HG0 signatures, only version '2' is parsed; any other last byte throws.
                if (magic[1] == 'G' && magic[2] == '0')
                {
                    if (magic[3] == '2')
                    {
                        dimension = DIM2_SIZE;
                    }
                    else
                    {
                        throw new UnsupportedOperationException("Unsupported blob type '"
                                + new String(magic) + "'");
                    }
                    readBody();
                }
                break;
            case 'M':
                if (magic[1] == 'I' && magic[2] == '0')
                {
                    // '1' means a four-byte size field follows the signature, and '0' means it
                    // does not.
                    if (magic[3] == '1' || magic[3] == '0')
                    {
                        readMIObject(magic[3]);
                    }
                    else
                    {
                        throw new UnsupportedOperationException("Unsupported blob type '"
                                + new String(magic) + "'");
                    }
                }
                break;
            default:
                throw new UnsupportedOperationException("Unsupported blob type '"
                        + new String(magic) + "'");
        }
    }

    // reading methods
    private void readPoint() throws IOException
    {
        DataInput di = input;
        int offset;
        byte subtype = 0;

        // Reads a type byte and a subtype byte, records the offset of the coordinates, then skips
        // past them. Type 'P' records POINT_DIM_TWO, 'D' records POINT_DIM_THREE, and any other
        // type throws.
        byte typeVal = di.readByte();
        int dim;
        switch (typeVal)
        {
            case POINT_CODE:
                subtype = di.readByte(); // point subtype
                offset = position();
                skipPoint(subtype);
                dim = POINT_DIM_TWO;
                break;
            case DEFAULT_TYPE_CODE:
                subtype = di.readByte(); // point subtype
                offset = position();
                skipPoint(subtype);
                dim = POINT_DIM_THREE;
                break;
            default:
                throw new IllegalSpatialObjectException(HGConstants.formatError("Invalid point type",
                        typeVal));
        }
        records.add(new HGRecord(offset, dim, 1, subtype));
    }

    /**
     * The parameter is a subtype byte, not a count. DIM2_CODE skips two doubles (16 bytes), and
     * every other value skips three (24 bytes).
     */
    private void skipPoint(final byte dimension) throws IOException
    {
        if (dimension == DIM2_CODE)
        {
            input.skipBytes(DIM2_SIZE * DOUBLE_SIZE);
        }
        else
        {
            input.skipBytes(3 * DOUBLE_SIZE);
        }
    }

    /**
     * The coordinates start right after the header, so the record offset is 8, or 12 when the
     * extra int is skipped. Nothing past that point is read here.
     */
    private void readPointRecord(final byte subType, final boolean isInt) throws IOException
    {
        DataInput di = input;
        if (isInt)
        {
            di.skipBytes(INT_SIZE);
        }

        records.add(new HGRecord(position(), POINT_DIM_ONE, 1, subType));
    }

    /**
     * Skips the optional int and one x/y pair, then reads the point count. Without the extra int
     * the record offset is 4+4+16+4 = 28; with it, 32. The dimension byte ('2' or '3') is stored
     * as the subtype.
     */
    private void readPolyRecord(final byte dim, final byte lineCode, final boolean isInt) throws IOException
    {
        DataInput di = input;
        int count;
        if (isInt)
        {
            di.skipBytes(INT_SIZE);
        }
        di.readDouble(); // discard first x
        di.readDouble(); // discard first y
        // Number of points
        count = di.readInt();
        // A zero or negative count throws before any record is added.
        if (count <= 0)
        {
            throw new IllegalSpatialObjectException("Invalid point count " + count);
        }
        int type;
        if (lineCode == 'F')
        {
            type = POLYLINE_TYPE;
        }
        else
        {
            type = ARC_TYPE;
        }

        records.add(new HGRecord(position(), type, count, dim));
    }
    /**
     * 'b' means no centroid and returns null. 'c' followed by '2' or '3' returns 2 or 3 doubles.
     * Any other byte throws.
     */
    private double[] readCentroid() throws IOException
    {
        DataInput di = input;
        byte typeCode = di.readByte();
        double[] centroid = null;

        switch (typeCode)
        {
            case CENTROID_NONE_CODE:
                break;
            case CENTROID_PRESENT_CODE:
                byte dimCode = di.readByte();
                switch (dimCode)
                {
                    case DIM2_CODE:
                        centroid = new double[2];
                        centroid[0] = di.readDouble();
                        centroid[1] = di.readDouble();
                        break;
                    case DIM3_CODE:
                        centroid = new double[3];
                        centroid[0] = di.readDouble();
                        centroid[1] = di.readDouble();
                        centroid[2] = di.readDouble();
                        break;
                    default:
                        throw new IllegalSpatialObjectException(HGConstants.formatError(
                                "Invalid centroid value", typeCode));
                }
                break;
            default:
                throw new IllegalSpatialObjectException(HGConstants.formatError(
                        "Invalid centroid value", typeCode));
        }
        return centroid;
    }

    /**
     * Follows the same layout as readCentroid but only moves the cursor: either 1 byte, or 2 bytes
     * plus 16 or 24 bytes of coordinates.
     */
    private void skipCentroid() throws IOException
    {
        DataInput di = input;
        byte typeCode = di.readByte();

        switch (typeCode)
        {
            case CENTROID_NONE_CODE:
                break;
            case CENTROID_PRESENT_CODE:
                byte dimCode = di.readByte();
                switch (dimCode)
                {
                    case DIM2_CODE:
                        di.skipBytes(DIM2_SIZE * DOUBLE_SIZE);
                        break;
                    case DIM3_CODE:
                        di.skipBytes(3 * DOUBLE_SIZE);
                        break;
                    default:
                        throw new IllegalSpatialObjectException(HGConstants.formatError(
                                "Invalid centroid value", typeCode));
                }
                break;
            default:
                throw new IllegalSpatialObjectException(HGConstants.formatError(
                        "Invalid centroid value", typeCode));
        }

    }

    /**
     * 'd' means no envelope follows. 'e' plus a dimension byte is followed by the min and max
     * corners, 32 bytes in 2D and 48 in 3D. Any other leading byte is consumed and nothing more is
     * skipped.
     */
    private void skipEnvelope() throws IOException
    {
        DataInput di = input;
        byte typeCode = di.readByte();

        switch (typeCode)
        {
            case ENVELOPE_DEFAULT_CODE:
                break;
            case ENVELOPE_CODE:
                byte dim = di.readByte();
                switch (dim)
                {
                    case DIM2_CODE:
                        di.skipBytes(DIM2_SIZE * 2 * DOUBLE_SIZE);
                        break;
                    case DIM3_CODE:
                        di.skipBytes(3 * 2 * DOUBLE_SIZE);
                        break;
                    default:
                        throw new IllegalSpatialObjectException(HGConstants.formatError(
                                "Invalid envelope value", dim));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the min and max corners as 4 or 6 doubles, or null for 'd'. Unlike skipEnvelope, an
     * unknown leading byte throws.
     */
    private double[] readEnvelope() throws IOException
    {
        DataInput di = input;
        byte envCode = di.readByte();
        double[] envelope = null;

        switch (envCode)
        {
            case ENVELOPE_DEFAULT_CODE:
                break;
            case ENVELOPE_CODE:
                byte dimCode = di.readByte();
                switch (dimCode)
                {
                    case DIM2_CODE:
                        envelope = new double[4];
                        for (int i = 0; i < envelope.length; i++)
                        {
                            envelope[i] = di.readDouble();
                        }
                        break;
                    case DIM3_CODE:
                        envelope = new double[6];
                        for (int i = 0; i < envelope.length; i++)
                        {
                            envelope[i] = di.readDouble();
                        }
                        break;
                    default:
                        throw new IllegalSpatialObjectException(HGConstants.formatError(
                                "Invalid envelope dim", dimCode));
                }
                break;
            default:
                throw new IllegalSpatialObjectException(HGConstants.formatError(
                        "Invalid envelope type", envCode));
        }
        return envelope;
    }

    /**
     * The HG02 body is a 4-byte length, the overall envelope, one byte, the overall centroid, one
     * byte, and then the object list. The two single bytes are read but not checked.
     */
    private void readBody() throws IOException
    {
        input.skipBytes(4); // skip length
        skipEnvelope();
        input.readByte();
        skipCentroid();
        input.readByte();
        readGeometries();
    }

    /**
     * Reads objects until the END_CODE byte '0': 'r' is a region, 'l' a line and 'p' a point. Each
     * object is followed by its own envelope, which is skipped.
     */
    private void readGeometries() throws IOException
    {
        DataInput di = input;
        byte objCode = di.readByte();
        while (objCode != END_CODE)
        {
            switch (objCode)
            {
                case REGION_CODE:
                    readRegion();
                    break;
                case LINE_CODE:
                    readLine();
                    break;
                case PATH_CODE:
                    readPoint();
                    break;
                default:
                    throw new IllegalSpatialObjectException(HGConstants.formatError(
                            "Invalid geometry type", objCode));
            }
            skipEnvelope();
            objCode = di.readByte();
        }
    }

    /**
     * The offset is taken before the centroid, so it points at the start of the region body. An
     * 'O' flag makes the record OUTER_RING_TYPE and 'I' makes it INNER_RING_TYPE; the first flag
     * read is stored on the record.
     */
    private void readRegion() throws IOException
    {
        DataInput di = input;
        int offset = position();
        skipCentroid();
        boolean dupPoints = readFlag();
        boolean outside = readInsideFlag();
        int type = (outside) ? OUTER_RING_TYPE : INNER_RING_TYPE;
        HGRecord record = new HGRecord(offset, type);
        record.setFlag(dupPoints);
        records.add(record);

        // Exactly one 'h' path must follow here; any other byte throws.
        byte pathIndicator = di.readByte();
        if (pathIndicator == HOLE_CODE)
        {
            readPath();
        }
        else
        {
            throw new IllegalSpatialObjectException(HGConstants.formatError(
                    "Invalid path indicator", pathIndicator));
        }
        // Only an inner region has further 'h' paths, which are read until '0'. An outer region
        // ends after its single path, and no end byte is read for it.
        if (!outside)
        {
            // further paths up to the end code
            pathIndicator = di.readByte();
            while (pathIndicator != END_CODE)
            {
                switch (pathIndicator)
                {
                    case HOLE_CODE:
                        readPath();
                        pathIndicator = di.readByte();
                        break;
                    default:
                        throw new IllegalSpatialObjectException(HGConstants.formatError(
                                "Invalid path indicator", pathIndicator));
                }
            }
        }
    }

    /**
     * A line becomes a record whose type is HOLE_CODE widened to int, with its flag cleared.
     * readArc then adds the records for the line's single curve.
     */
    private void readLine() throws IOException
    {
        int offset = position();
        HGRecord record = new HGRecord(offset, HOLE_CODE);
        record.setFlag(false);
        records.add(record);

        readArc();
    }

    /**
     * Adds a PATH_TYPE record at the start of the path. The path header (centroid, flag, path
     * flag, direction) is read only to check it and move past it. Then 'l'-prefixed curves are
     * read until '0'.
     */
    private void readPath() throws IOException
    {
        DataInput di = input;
        records.add(new HGRecord(position(), PATH_TYPE));
        skipCentroid();
        readFlag();
        readPathFlag();
        readDirection(); // Direction
        byte curveType = di.readByte();
        while (curveType != END_CODE)
        {
            switch (curveType)
            {
                case LINE_CODE:
                    readArc();
                    curveType = di.readByte();
                    break;
                default:
                    throw new IllegalSpatialObjectException(HGConstants.formatError(
                            "Invalid path type", curveType));
            }
        }
    }

    /**
     * Reads a curve header, its vertex block and then the tail for that curve type. Two records
     * result, in this order: the vertex block record and the curve record, whose offset is just
     * past the vertices. A tangent curve reads one more code byte and then two or four floats,
     * recorded as one or two points; any unknown code throws.
     */
    private void readArc() throws IOException
    {
        DataInput di = input;
        skipCentroid();
        readFlag();
        readDirection(); // Direction
        readCurveFlag();

        // The curve-type byte comes before the vertex block, but it is interpreted only
        // afterwards, because the block sits between it and any tangent data.
        byte curveType = this.input.readByte();
        byte code = -1;
        int pointCount = 0;
        int type;
        int pos = 0;

        readVertexBlock();

        // Taken before the tangent code byte is read, so for 'H' curves the offset points at that
        // byte.
        pos = position();
        switch (curveType)
        {
            case LINE_TYPE_CODE:
                type = LINE_CURVE_CODE;
                break;
            case ARC_TYPE_CODE:
                type = ARC_CURVE_CODE;
                break;
            case BEZIER_TYPE_CODE:
                type = B_CURVE_CODE;
                break;
            case TANGENT_CODE:
                code = di.readByte();
                switch (code)
                {
                    case TANGENT_DASH_CODE:
                        type = TANGENT_NONE_CODE;
                        break;
                    case TANGENT_LEFT_CODE:
                    {
                        type = TANGENT_ONE_CODE;
                        di.readFloat();
                        di.readFloat();
                        pointCount = 1;
                    }
                        break;
                    case TANGENT_RIGHT_CODE:
                    {
                        type = TANGENT_TWO_CODE;
                        di.readFloat();
                        di.readFloat();
                        pointCount = 1;
                    }
                        break;
                    case TANGENT_CROSS_CODE:
                    {
                        type = TANGENT_FOUR_CODE;
                        di.readFloat();
                        di.readFloat();
                        di.readFloat();
                        di.readFloat();
                        pointCount = 2;
                    }
                        break;
                    default:
                        throw new IllegalSpatialObjectException(HGConstants.formatError(
                                "Invalid tangent type", code));
                }
                break;
            default:
                throw new IllegalSpatialObjectException(HGConstants.formatError("Invalid curve type",
                        curveType));
        }
        records.add(new HGRecord(pos, type, pointCount));
    }

    /**
     * Each vertex is `dimension` doubles plus one extra byte; with dimension 2, a block of 3
     * points spans 3*(2*8+1) = 51 bytes. The record offset is just after the count int.
     */
    private void readVertexBlock() throws IOException
    {
        DataInput di = input;
        int numPoints = di.readInt();
        int offset = position();
        records.add(new HGRecord(offset, VERTEX_BLOCK_TYPE, numPoints));

        int size = numPoints * (dimension * DOUBLE_SIZE + 1);
        di.skipBytes(size);
    }

    // helper methods
    private final int position() throws IOException
    {
        // Assumes available() reports the unread remainder of the wrapped byte array. For example,
        // a 100-byte blob with 72 bytes left gives offset 28.
        return blobLength - input.available();
    }

    private final void seekTo(final int offset) throws IOException
    {
        int dist = offset - position();
        input.skipBytes(dist);
    }

    private boolean readFlag() throws IOException
    {
        // Accepts only 't' and 'f'; any other byte throws. readPathFlag and readCurveFlag apply
        // the same rule.
        byte code = input.readByte();
        switch (code)
        {
            case TRUE_CODE:
                return true;
            case FALSE_CODE:
                return false;
            default:
                throw new IllegalSpatialObjectException(HGConstants.formatError("Invalid value",
                        code));
        }
    }

    private boolean readInsideFlag() throws IOException
    {
        // 'O' returns true and 'I' returns false; readRegion maps true to OUTER_RING_TYPE.
        byte insideFlag = input.readByte();
        switch (insideFlag)
        {
            case OUTSIDE_CODE:
                return true;
            case INSIDE_CODE:
                return false;
            default:
                throw new IllegalSpatialObjectException(HGConstants.formatError("Invalid value",
                        insideFlag));
        }
    }

    private boolean readPathFlag() throws IOException
    {
        byte pathFlag = input.readByte();
        switch (pathFlag)
        {
            case TRUE_CODE:
                return true;
            case FALSE_CODE:
                return false;
            default:
                throw new IllegalSpatialObjectException(HGConstants.formatError("Invalid value",
                        pathFlag));
        }
    }

    private boolean readCurveFlag() throws IOException
    {
        byte penUpFlag = input.readByte();
        switch (penUpFlag)
        {
            case TRUE_CODE:
                return true;
            case FALSE_CODE:
                return false;
            default:
                throw new IllegalSpatialObjectException(HGConstants.formatError("Invalid value",
                        penUpFlag));
        }
    }

    private byte readDirection() throws IOException
    {
        // Accepts only 'N', 'R' and 'F'. Callers discard the returned value and call this only to
        // check the byte and advance.
        byte direction = input.readByte();
        switch (direction)
        {
            case NORTH_CODE:
            case RIGHT_CODE:
            case FORWARD_CODE:
                break;
            default:
                throw new IllegalSpatialObjectException(HGConstants.formatError(
                        "Invalid direction type", direction));
        }
        return direction;
    }

    /**
     * A null coordSys fails the Verify check, and when a transform is given the output system is
     * its destination. A first record of type 1 to 3 gives a point geometry. POLYLINE_TYPE or
     * ARC_TYPE gives a poly geometry built from that one record. Any other type gives a
     * VectorBlobGeometry over all records. An empty list makes get(0) throw.
     */
    Geometry toGeometry(final CoordSys coordSys, final CoordTransform transform)
    {
        Verify.notNull(coordSys, "Input Coordinate System");
        AbstractBlobGeometry geom = null;
        int recType = ((HGRecord) records.get(0)).getType();
        CoordSys outputCS = (transform == null) ? coordSys : transform.getDestCoordSys();

        if (recType == POINT_DIM_ONE || recType == POINT_DIM_TWO || recType == POINT_DIM_THREE)
        {
            geom = new HGPointGeometry(this.blob, records, miFormat, outputCS, transform);
        }
        else if (recType == POLYLINE_TYPE || recType == ARC_TYPE)
        {
            geom = new HGPolyGeometry(this.blob, (HGRecord) records.get(0), miFormat, outputCS,
                    transform);
        }
        else
        {
            geom = new VectorBlobGeometry(this.blob, records, miFormat, outputCS, transform);
        }
        return geom;
    }

    /*
     * MapInfo reading specific methods ---
     */

    private void readMIObject(final byte flag1) throws IOException
    {
        DataInput di = input;
        // With version '1', a 4-byte size comes before the object type byte. The 32 bytes after
        // the type byte are skipped.
        if (flag1 != '0')
        {
            // skipping the size
            di.skipBytes(4);
        }

        byte objectType = input.readByte();

        // skipping the old bounding rectangle coordinates (minx, miny, maxx,
        // maxy -> each 8 bytes)
        di.skipBytes(32);

        // MI_TYPE_NONE (0) reads an extra typed header and then falls through, so it always adds a
        // point record after whatever that header added. Type 5 is read as a closed region.
        switch (objectType)
        {
            case MI_TYPE_REGION: // region
                readMIRegion();
                break;
            case MI_TYPE_NONE:
                readMIObjectType();
                // falls through to the point record
            case MI_TYPE_POINT: // point
                readMIPoint();
                break;
            case MI_TYPE_LINE: // polyline
                readMIPolyline();
                break;
            case 5: // closed region
                readMIRegionClosed();
                break;
            default:
                throw new IllegalSpatialObjectException(HGConstants.formatError(
                        "Invalid MI object type", objectType));
        }
        // Reached only when a known object type was parsed; any exception above leaves this false.
        miFormat = true;

    }

    private void readMIPoint() throws IOException
    {
        DataInput di = input;
        int offset;
        byte subtype = DIM2_CODE;

        // skip length bytes
        di.skipBytes(4);
        // The point coordinates start after a 4-byte length and are stored as a 2D POINT_DIM_ONE
        // record.
        offset = position();

        records.add(new HGRecord(offset, POINT_DIM_ONE, 1, subtype));
    }

    private void readMIPolyline() throws IOException
    {
        DataInput di = input;
        int pointCount;
        byte subtype = DIM2_CODE;

        // skip length bytes
        di.skipBytes(4);

        // The count is fixed, so this record always describes two points starting at the current
        // offset.
        pointCount = 2;
        records.add(new HGRecord(position(), POLYLINE_TYPE, pointCount, subtype));
    }

    /**
     * Skips 36 header bytes, reads a short ring count, adds an MI_CURVE_TYPE record with its flag
     * false, then reads the rings in the non-enhanced layout. readMIRegionClosed does the same but
     * sets the flag to true, and that flag is the only difference between the two.
     */
    private void readMIRegion() throws IOException
    {
        DataInput di = input;
        int rings;

        skipMIHeader();

        rings = di.readShort();

        // The offset is just after the ring count, where the first ring's vertex count begins.
        HGRecord record = new HGRecord(position(), MI_CURVE_TYPE);
        record.setFlag(false);
        records.add(record);
        readRings(rings, false);

    }

    private void readMIRegionClosed() throws IOException
    {
        DataInput di = input;
        int rings;

        skipMIHeader();

        rings = di.readShort();

        HGRecord record = new HGRecord(position(), MI_CURVE_TYPE);
        record.setFlag(true);
        records.add(record);
        readRings(rings, false);
    }

    /**
     * The version byte must be 'd', and the two ints after it are discarded. The short subtype
     * counts only when the next byte is 1; otherwise it is forced to 0 and nothing more is read.
     * Subtype 13 reads a simple point, 14 a complex object, and any other value throws.
     */
    private void readMIObjectType() throws IOException
    {
        DataInput di = input;
        byte versionCode = input.readByte();
        if (versionCode != MI_VERSION_CODE)
        {
            throw new IllegalSpatialObjectException(HGConstants.formatError("Invalid MI version",
                    versionCode));
        }
        di.readInt();
        di.readInt();
        int type = di.readShort(); // type
        if (di.readByte() != 1)
        {
            type = 0;
        }
        switch (type)
        {
            case MI_SUBTYPE_ARC:
                readMISimplePoint();
                break;
            case MI_SUBTYPE_COMPLEX:
                readMIComplex();
                break;
            case 0:
                // ignore short int followed by zero byte
                break;
            default:
                throw new IllegalSpatialObjectException(HGConstants.formatError(
                        "Invalid MI object type", (byte) type));
        }
    }

    /**
     * Skips 48 bytes and then an int, so the point record offset lands 52 bytes after where this
     * method starts.
     */
    private void readMISimplePoint() throws IOException
    {
        DataInput di = input;
        di.skipBytes(32);
        di.skipBytes(16);

        di.readInt();

        records.add(new HGRecord(position(), POINT_DIM_ONE, 1, DIM2_CODE));
    }

    /**
     * After a 32-byte skip, up to three flag bytes are tested in turn, and each is read only if
     * the one before was not 1. A first flag of 1 means a simple point. A second flag of 1 means
     * 48 more bytes, a short ring count and enhanced rings. A third flag of 1 returns without
     * reading anything more.
     */
    private void readMIComplex() throws IOException
    {
        DataInput di = input;
        int numRings;
        di.skipBytes(32);

        if (di.readByte() == 1)
        {
            readMISimplePoint();
            return;
        }
        if (di.readByte() == 1)
        {
            di.skipBytes(32);
            di.skipBytes(16);
            numRings = di.readShort();

            readRings(numRings, true);
            return;
        }
        if (di.readByte() == 1)
        {
            return;
        }

    }

    /**
     * Skips 36 bytes in all: the length int and a 32-byte bounding rectangle.
     */
    private void skipMIHeader() throws IOException
    {
        DataInput di = input;
        // skip length bytes
        di.skipBytes(4);

        // skip MBR
        di.skipBytes(32);
    }

    /**
     * Parsing routine generic to both enhanced and non-enhanced objects.
     */
    private void readRings(final int rings, final boolean enhanced) throws IOException
    {
        DataInput di = input;
        int innerRingCount;
        int verticesCount;

        // Each ring adds a HOLE_CODE record at its header and then a VERTEX_BLOCK_TYPE record.
        // Vertex counts are ints in the enhanced layout and shorts otherwise, and each header also
        // gives how many inner rings follow. Both outer and inner rings decrement remainingRings;
        // for example, rings=3 with a first outer ring declaring 2 inner rings reads three headers
        // and ends at 0.
        int remainingRings = rings;
        while (remainingRings > 0)
        {
            records.add(new HGRecord(position(), HOLE_CODE));
            // vertex count is an int in the enhanced format, a short otherwise
            verticesCount = (enhanced) ? di.readInt() : di.readShort();
            // number of inner rings that follow
            innerRingCount = di.readShort();

            readCoordinates(verticesCount, VERTEX_BLOCK_TYPE);

            remainingRings--;
            while (innerRingCount > 0)
            {
                // inner ring
                records.add(new HGRecord(position(), HOLE_CODE));
                verticesCount = (enhanced) ? di.readInt() : di.readShort();
                int nestedCount = di.readShort();

                readCoordinates(verticesCount, VERTEX_BLOCK_TYPE);

                remainingRings--;
                innerRingCount--;
                if (nestedCount > 0)
                {
                    // Nested rings are read at once, so their records sit between this inner ring
                    // and the next one.
                    readRings(nestedCount, enhanced);
                }
            }
        }
    }

    /**
     * Vertices here are always two doubles with no extra byte, so 5 vertices skip 80 bytes; the
     * record offset points at the first coordinate.
     */
    private void readCoordinates(final int verticesCount, final int type) throws IOException
    {
        records.add(new HGRecord(position(), type, verticesCount));

        // skip the coordinate data
        input.skip(verticesCount * DIM2_SIZE * DOUBLE_SIZE);
    }
}
