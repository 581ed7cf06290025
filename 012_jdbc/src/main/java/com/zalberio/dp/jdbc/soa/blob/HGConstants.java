/*
 * Holds the numeric record types, single-byte codes and sizes shared by the blob reader and its
 * records, plus one helper that formats error messages. Members are protected static and are
 * reached by static import. The private constructor prevents instances.
 */
package com.zalberio.dp.jdbc.soa.blob;

public class HGConstants
{

    // HG blob records
    protected static final int OUTER_RING_TYPE = 1001;

    protected static final int INNER_RING_TYPE = 1002;

    protected static final int MI_CURVE_TYPE = 1011;

    protected static final int PATH_TYPE = 101;

    /**
     * When the first record has POLYLINE_TYPE or ARC_TYPE, toGeometry builds a poly geometry from
     * that record alone.
     */
    protected static final int POLYLINE_TYPE = 102;

    protected static final int ARC_TYPE = 103;

    protected static final int SEGMENT_TYPE = 104;

    // tangent and curve types
    protected static final int LINE_CURVE_CODE = 51;

    protected static final int ARC_CURVE_CODE = 52;

    protected static final int B_CURVE_CODE = 53;

    protected static final int TANGENT_NONE_CODE = 54;

    protected static final int TANGENT_ONE_CODE = 55;

    protected static final int TANGENT_TWO_CODE = 56;

    protected static final int TANGENT_FOUR_CODE = 57;

    // misc
    protected static final int VERTEX_BLOCK_TYPE = 11;

    /**
     * Point record types; toGeometry treats a first record of type 1, 2 or 3 as a point.
     */
    protected static final int POINT_DIM_ONE = 1;

    protected static final int POINT_DIM_TWO = 2;

    protected static final int POINT_DIM_THREE = 3;

    protected static final short MI_TYPE_EMPTY = 0;

    protected static final short MI_TYPE_POINT = 1;

    protected static final short MI_TYPE_LINE = 2;

    protected static final int MI_TYPE_REGION = 4;

    /**
     * Byte sizes used when skipping data: a double is 8 bytes and an int is 4, and a 2D vertex has
     * 2 doubles.
     */
    protected static final int DOUBLE_SIZE = 8;

    protected static final int INT_SIZE = 4;

    protected static final int DIM2_SIZE = 2;

    // character codes for blob bytes;
    protected static final byte OUTSIDE_CODE = 'O';

    protected static final byte INSIDE_CODE = 'I';

    protected static final byte DIM2_CODE = '2';

    protected static final byte DIM3_CODE = '3';

    protected static final byte REGION_CODE = 'r';

    protected static final byte HOLE_CODE = 'h';

    protected static final byte LINE_CODE = 'l';

    protected static final byte PATH_CODE = 'p';

    protected static final byte LINE_TYPE_CODE = 'L';

    protected static final byte ARC_TYPE_CODE = 'A';

    protected static final byte BEZIER_TYPE_CODE = 'B';

    protected static final byte TANGENT_CODE = 'H';

    // alternative flag values
    protected static final byte TRUE_FLAG_ALT = 't';

    protected static final byte FALSE_FLAG_ALT = 'f';

    protected static final byte TANGENT_DASH_CODE = '-';

    protected static final byte TANGENT_LEFT_CODE = '<';

    protected static final byte TANGENT_RIGHT_CODE = '>';

    protected static final byte TANGENT_CROSS_CODE = 'X';

    protected static final byte NORTH_CODE = 'N';

    protected static final byte FORWARD_CODE = 'F';

    protected static final byte RIGHT_CODE = 'R';

    protected static final byte POINT_CODE = 'P';

    protected static final byte DEFAULT_TYPE_CODE = 'D';

    protected static final byte[] MAGIC_P2DP = {80, 50, 68, 80};

    protected static final byte[] MAGIC_F2DL = {70, 50, 68, 76};

    protected static final byte[] MAGIC_HG02 = {72, 71, 48, 50};

    protected static final byte[] MAGIC_MI01 = {77, 73, 48, 49};

    protected static final byte FALSE_CODE = 'f';

    protected static final byte TRUE_CODE = 't';

    protected static final byte MI_TYPE_NONE = 0;

    /**
     * Ends the object, path and curve loops in the reader.
     */
    protected static final byte END_CODE = '0';

    protected static final byte TRUE_FLAG_ALT_TWO = 't';

    protected static final byte ZERO_BYTE = 0;

    /**
     * The leading byte of a centroid is 'b' when absent and 'c' when present; for an envelope it
     * is 'd' when absent and 'e' when present.
     */
    protected static final byte CENTROID_NONE_CODE = 'b';

    protected static final byte CENTROID_PRESENT_CODE = 'c';

    protected static final byte ENVELOPE_DEFAULT_CODE = 'd';

    protected static final byte ENVELOPE_CODE = 'e';

    // MapInfo specific objects and vars:
    protected static final byte MI_VERSION_ONE = 1;

    protected static final byte MI_FLAG_SET = 1;

    /**
     * The version byte that readMIObjectType requires before its typed header.
     */
    protected static final byte MI_VERSION_CODE = 'd';

    protected static final byte MI_SUBTYPE_NONE = 0;

    protected static final byte MI_SUBTYPE_POINT = 1;

    protected static final byte MI_SUBTYPE_LINE = 2;

    protected static final byte MI_SUBTYPE_REGION = 4;

    protected static final byte MI_SUBTYPE_ROUND = 5;

    /**
     * readMIObjectType parses only subtypes 13 and 14; any other nonzero subtype throws.
     */
    protected static final byte MI_SUBTYPE_ARC = 13;

    protected static final byte MI_SUBTYPE_COMPLEX = 14;

    private HGConstants()
    {
    }

    /**
     * Appends the code both as a number and as a character: formatError("Invalid value", (byte)
     * 'A') gives "Invalid value 65, A'".
     */
    protected static final String formatError(final String errorMessage, final byte errorCode)
    {
        StringBuffer error = new StringBuffer(errorMessage);
        error.append(" " + errorCode + ", " + (char) errorCode + "'");
        return error.toString();
    }
}
