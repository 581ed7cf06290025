package com.zalberio.coordsys;

import com.zalberio.util.ParamList;

/**
 * <p/>
 * HorizontalDatum describes a horizontal model for the earth. It is widely used, for example, to model the
 * earth for mapping purposes and describes the horizontal component of a GEO. There are many horizontal datums
 * used for mapping and geographic coordinate systems, some of which are predefined and can be created by index.
 * <p/>
 * The ellipsoid parameter describes the size and shape of the model. The shiftX, shiftY and shiftZ parameters
 * describe the number of meters the model is shifted along the earth's X, Y and Z axes. This model also supports
 * rotation and scale parameters, which are 0 for the three-parameter datums.
 * New HorizontalDatum objects may be created through the constructors provided in this class. Constructors are
 * provided that take an Ellipsoid object. An integer index provides quick access to the most
 * common horizontal datums.
 * <p/>
 * Note: Although the INDEX_CUSTOM_3PARAM and INDEX_CUSTOM_7PARAM values are defined as horizontal datum index
 * constants, they
 * should be considered reserved index constants and cannot be used to construct a horizontal datum.
 *
 * @see com.zalberio.coordsys.Ellipsoid
 */
public class HorizontalDatum extends SpatialReferenceInfo {
    /**
     * Keys of the ParamList form written by getParamList and read by init. INDEX_KEY is only ever
     * read: getParamList never writes it, so a round trip always restores the explicit ellipsoid,
     * shift, rotation and scale values rather than an index.
     */
    private static final String ELLIPSOID_KEY = "ellipsoid";
    private static final String SHIFT_X_KEY = "shiftx";
    private static final String SHIFT_Y_KEY = "shifty";
    private static final String SHIFT_Z_KEY = "shiftz";
    private static final String ROTATE_X_KEY = "rotatex";
    private static final String ROTATE_Y_KEY = "rotatey";
    private static final String ROTATE_Z_KEY = "rotatez";
    private static final String SCALE_ADJUST_KEY = "scaleadjust";
    private static final String INDEX_KEY = "index";

    /**
     * Constructs a HorizontalDatum from a set of discrete parameters.
     *
     * @param name        A String giving the name for the HorizontalDatum.
     * @param ellipsoid   An Ellipsoid object describing the ellipsoid of the HorizontalDatum.
     * @param shiftX      A double describing the shift along a horizontal axis to model the horizontal datum
     * @param shiftY      A double describing the shift along a vertical axis to model the horizontal datum
     * @param shiftZ      A double describing the shift along the earth axis to model the horizontal datum
     * @param rotateX     A double describing the rotational adjustment around the X axis to model the horizontal datum.
     *                    This parameter is not required and can normally be set to 0.
     * @param rotateY     A double describing the rotational adjustment around the Y axis to model the horizontal datum.
     *                    This parameter is not required and can normally be set to 0.
     * @param rotateZ     A double describing the rotational adjustment around the Z axis to model the horizontal datum.
     *                    This parameter is not required and can normally be set to 0.
     * @param scaleAdjust A double describing the scale adjustment to model the horizontal datum.
     *                    This parameter is not required and can normally be set to 0.
     * @see com.zalberio.coordsys.Ellipsoid
     */
    public HorizontalDatum(String name, Ellipsoid ellipsoid, double shiftX, double shiftY,
                           double shiftZ, double rotateX, double rotateY, double rotateZ, double scaleAdjust) {
        super(name);
        setParameters(ellipsoid, shiftX, shiftY, shiftZ, rotateX, rotateY, rotateZ, scaleAdjust);
    }

    /**
     * Constructs a HorizontalDatum from a set of discrete parameters.
     *
     * @param ellipsoid   An Ellipsoid object describing the ellipsoid of the HorizontalDatum.
     * @param shiftX      A double describing the shift along a horizontal axis to model the horizontal datum
     * @param shiftY      A double describing the shift along a vertical axis to model the horizontal datum
     * @param shiftZ      A double describing the shift along the earth axis to model the horizontal datum
     * @param rotateX     A double describing the rotational adjustment around the X axis to model the horizontal datum.
     *                    This parameter is not required and can normally be set to 0.
     * @param rotateY     A double describing the rotational adjustment around the Y axis to model the horizontal datum.
     *                    This parameter is not required and can normally be set to 0.
     * @param rotateZ     A double describing the rotational adjustment around the Z axis to model the horizontal datum.
     *                    This parameter is not required and can normally be set to 0.
     * @param scaleAdjust A double describing the scale adjustment to model the horizontal datum.
     *                    This parameter is not required and can normally be set to 0.
     * @see com.zalberio.coordsys.Ellipsoid
     */
    public HorizontalDatum(Ellipsoid ellipsoid, double shiftX, double shiftY, double shiftZ,
                           double rotateX, double rotateY, double rotateZ, double scaleAdjust) {
        setParameters(ellipsoid, shiftX, shiftY, shiftZ, rotateX, rotateY, rotateZ, scaleAdjust);
    }

    /**
     * Constructs a HorizontalDatum from an Ellipsoid and three shift values. The rotation and
     * scale parameters are set to 0.
     *
     * @param ellipsoid The Ellipsoid parameter that the HorizontalDatum is based on
     * @param shiftX    The shift parameter along the X axis required to model the horizontal datum
     * @param shiftY    The shift parameter along the Y axis required to model the horizontal datum
     * @param shiftZ    The shift parameter along the Z axis required to model the horizontal datum
     * @see com.zalberio.coordsys.HorizontalDatum
     */
    public HorizontalDatum(Ellipsoid ellipsoid, double shiftX, double shiftY, double shiftZ) {
        // Rotations and scale of 0.0 make this a three-parameter datum, the only kind getIndex
        // compares against the short table.
        setParameters(ellipsoid, shiftX, shiftY, shiftZ, 0.0, 0.0, 0.0, 0.0);
    }

    /**
     * Constructs a HorizontalDatum from an Ellipsoid and an array of shift parameters.
     *
     * @param ellipsoid An Ellipsoid parameter that the HorizontalDatum is based on
     * @param params    A double array containing at least 3 horizontal datum transformation parameters,
     *                  listed in the order shiftX, shiftY, and shiftZ.
     *                  <p/>
     *                  If params contains 7 or more values, the fourth through seventh values are assigned
     *                  to rotateX, rotateY, rotateZ, and scaleAdjust in that order. Otherwise those
     *                  parameters are set to 0.0.
     *                  <p/>
     * @see com.zalberio.coordsys.Ellipsoid
     * @see com.zalberio.coordsys.HorizontalDatum
     */
    public HorizontalDatum(Ellipsoid ellipsoid, double[] params) {
        // params needs at least three values; a shorter array throws
        // ArrayIndexOutOfBoundsException. With 4 to 6 values only the shifts are used and the rest
        // are dropped without error, and values past the seventh are always ignored.
        if (params.length < 7)
            setParameters(ellipsoid, params[0], params[1], params[2], 0.0, 0.0, 0.0, 0.0);
        else
            setParameters(ellipsoid, params[0], params[1], params[2], params[3], params[4],
                    params[5], params[6]);
    }

    /**
     * Creates a HorizontalDatum.
     *
     * @param name  Name for this HorizontalDatum
     * @param index Predefined index for a HorizontalDatum see {@link HorizontalDatum constructing a datum}
     * @see HorizontalDatum constructing a datum
     * @see SpatialReferenceSystem created using predefined HorizontalDatums
     */
    public HorizontalDatum(String name, int index) {
        // An invalid index, including INDEX_CUSTOM_3PARAM (999) and INDEX_CUSTOM_7PARAM (9999),
        // does not fail here but silently yields WGS84 through loadIndex.
        super(name);
        loadIndex(index);
    }

    /**
     * Creates a HorizontalDatum.
     *
     * @param index Predefined index for a HorizontalDatum see {@link HorizontalDatum constructing a datum}
     * @see HorizontalDatum constructing a datum
     * @see SpatialReferenceSystem created using predefined HorizontalDatums
     */
    public HorizontalDatum(int index) {
        loadIndex(index);
    }

    /**
     * The ellipsoid is stored as given and null is not rejected, but getIndex, isIgnored, equals,
     * getParamList and getWellKnownText all dereference it.
     */
    private void setParameters(Ellipsoid ellipsoid, double shiftX, double shiftY, double shiftZ,
                               double rotateX, double rotateY, double rotateZ, double scaleAdjust) {
        this.ellipsoid = ellipsoid;
        this.shiftX = shiftX;
        this.shiftY = shiftY;
        this.shiftZ = shiftZ;
        this.rotateX = rotateX;
        this.rotateY = rotateY;
        this.rotateZ = rotateZ;
        this.scaleAdjust = scaleAdjust;
    }

    /**
     * This runs from the static initializers of none, NAD27, NAD83 and WGS84. Those fields are
     * declared after both tables, and Java runs static initializers in textual order, so moving
     * them above the tables would make this read null arrays. Any index that isValidIndex rejects
     * is replaced by INDEX_WGS84 (104) without an error.
     */
    private void loadIndex(int index) {
        if (!isValidIndex(index))
            index = INDEX_WGS84;
        if (index < 1000) {
            // Example: index 62 gives r = 248, so entries 248 to 251 are read.
            int r = index << 2; //accesses in fours
            setParameters(new Ellipsoid(PREDEFINED_SHORT_PARAMS[r]),
                    PREDEFINED_SHORT_PARAMS[r + 1],
                    PREDEFINED_SHORT_PARAMS[r + 2],
                    PREDEFINED_SHORT_PARAMS[r + 3],
                    0.0, 0.0, 0.0, 0.0);
        }
        else {
            // Index 1000 and up select eight-value rows. For example 1003 gives r = 24, so entries
            // 24 to 31 are read. The ellipsoid index is stored as a double and truncated by the
            // int cast.
            int r = (index - 1000) << 3; //accesses in eights
            setParameters(new Ellipsoid((int) PREDEFINED_DOUBLE_PARAMS[r]),
                    PREDEFINED_DOUBLE_PARAMS[r + 1],
                    PREDEFINED_DOUBLE_PARAMS[r + 2],
                    PREDEFINED_DOUBLE_PARAMS[r + 3],
                    PREDEFINED_DOUBLE_PARAMS[r + 4],
                    PREDEFINED_DOUBLE_PARAMS[r + 5],
                    PREDEFINED_DOUBLE_PARAMS[r + 6],
                    PREDEFINED_DOUBLE_PARAMS[r + 7]);
        }
    }

    /**
     * Returns the predefined index for this horizontal datum. Will return the index of the
     * matching entry from the index table if the parameters match one of them, otherwise
     * it will return INDEX_CUSTOM_7PARAM.
     *
     * @return the predefined index for this datum
     */
    public int getIndex() {
        // Search order decides the answer. The short table is tried only when rotations and scale
        // are exactly zero, and the first matching row wins. Rows 33 and 74 hold identical values,
        // so a datum built from INDEX_NAD83 reports 33. Row 1002 repeats row 107 with zero
        // rotations and scale, so 1002 is never returned for those values.
        int ellipsoidIdx = ellipsoid.getIndex();
        if (rotateX == 0 && rotateY == 0 && rotateZ == 0 && scaleAdjust == 0) {
            for (int i = 0; i < PREDEFINED_SHORT_PARAMS.length; i = i + 4) {
                if (PREDEFINED_SHORT_PARAMS[i] == ellipsoidIdx) {
                    // The short values widen to double and are compared exactly, so a datum with
                    // any fractional shift cannot match this table. A match returns the row number
                    // i / 4; entry 248 gives 62.
                    if (PREDEFINED_SHORT_PARAMS[i + 1] == shiftX && PREDEFINED_SHORT_PARAMS[i + 2] == shiftY && PREDEFINED_SHORT_PARAMS[i + 3] == shiftZ) {
                        return i / 4;
                    }
                }
            }
        }
        for (int i = 0; i < PREDEFINED_DOUBLE_PARAMS.length; i = i + 8) {
            if (PREDEFINED_DOUBLE_PARAMS[i] == ellipsoidIdx) {
                if (PREDEFINED_DOUBLE_PARAMS[i + 1] == shiftX && PREDEFINED_DOUBLE_PARAMS[i + 2] == shiftY && PREDEFINED_DOUBLE_PARAMS[i + 3] == shiftZ &&
                    PREDEFINED_DOUBLE_PARAMS[i + 4] == rotateX && PREDEFINED_DOUBLE_PARAMS[i + 5] == rotateY && PREDEFINED_DOUBLE_PARAMS[i + 6] == rotateZ &&
                    PREDEFINED_DOUBLE_PARAMS[i + 7] == scaleAdjust) {
                    // Seven-parameter rows are numbered from 1000; entry 24 gives 1000 + 24 / 8 =
                    // 1003.
                    return 1000 + (i / 8);
                }
            }
        }
        // Reached whenever no row matches exactly, three-parameter datums with custom shifts
        // included, so INDEX_CUSTOM_3PARAM is never returned.
        return INDEX_CUSTOM_7PARAM;
    }

    /**
     * Determines if a horizontal datum index is valid.
     *
     * @param index predefined index for a HorizontalDatum see {@link HorizontalDatum constructing a datum}
     * @return true if index is a valid horizontal datum index
     * @see HorizontalDatum constructing a datum
     */
    public static boolean isValidIndex(int index) {
        // The valid ranges follow from the table lengths: 460 short entries give 0 to 114, and 32
        // double entries give 1000 to 1003. The reserved values 999 and 9999 lie outside both
        // ranges.
        return (index >= 0 && (index << 2) < PREDEFINED_SHORT_PARAMS.length) || (index >= 1000 && (index - 1000) << 3 < PREDEFINED_DOUBLE_PARAMS.length);
    }

    /**
     * Creates a new HorizontalDatum object using the information from a ParamList.
     *
     * @param paramList A com.zalberio.util.ParamList containing part all of the state values for a HorizontalDatum.
     *                  This is normally a ParamList retreived by the HorizontalDatum or one of its sibling
     *                  classes with a call to getParamList()
     * @throws Exception - if paramList is missing required information or contains invalid information
     * @see HorizontalDatum#getParamList
     */
    public HorizontalDatum(ParamList paramList) throws Exception {
        init(paramList);
    }

    /**
     * Initialize this HorizontalDatum object using the information from a ParamList.
     *
     * @param paramList A com.zalberio.util.ParamList containing part all of the state values for a HorizontalDatum.
     *                  This is normally a ParamList retreived by the HorizontalDatum or one of its sibling
     *                  classes with a call to getParamList()
     * @throws Exception - if paramList is missing required information or contains invalid information
     * @see HorizontalDatum#getParamList
     */
    public void init(ParamList paramList) throws Exception {
        super.init(paramList);
        // An index entry takes precedence, and when it is present every explicit datum key in the
        // list is ignored. Rotations and scale default to 0.0 when absent; the ellipsoid and the
        // three shifts are read with no default.
        if (paramList.containsKey(INDEX_KEY))
            loadIndex(paramList.getInt(INDEX_KEY));
        else {
            ellipsoid = new Ellipsoid(paramList.getParamList(ELLIPSOID_KEY));
            shiftX = paramList.getDouble(SHIFT_X_KEY);
            shiftY = paramList.getDouble(SHIFT_Y_KEY);
            shiftZ = paramList.getDouble(SHIFT_Z_KEY);
            rotateX = paramList.getDouble(ROTATE_X_KEY, 0.0);
            rotateY = paramList.getDouble(ROTATE_Y_KEY, 0.0);
            rotateZ = paramList.getDouble(ROTATE_Z_KEY, 0.0);
            scaleAdjust = paramList.getDouble(SCALE_ADJUST_KEY, 0.0);
        }
    }

    /**
     * Generate a ParamList containing this objects state values. This is used for
     * persistance of the HorizontalDatum.
     *
     * @return A com.zalberio.util.ParamList containing the remainder of the state
     *         representing this HorizontalDatum.
     * @see HorizontalDatum#init Object initialization from a ParamList
     */
    public ParamList getParamList() {
        ParamList paramList = super.getParamList();

        // Every defining value is written, zero rotations included, so lists produced here never
        // rely on the defaults in init.
        paramList.put(ELLIPSOID_KEY, ellipsoid.getParamList());
        paramList.put(SHIFT_X_KEY, shiftX);
        paramList.put(SHIFT_Y_KEY, shiftY);
        paramList.put(SHIFT_Z_KEY, shiftZ);
        paramList.put(ROTATE_X_KEY, rotateX);
        paramList.put(ROTATE_Y_KEY, rotateY);
        paramList.put(ROTATE_Z_KEY, rotateZ);
        paramList.put(SCALE_ADJUST_KEY, scaleAdjust);

        return paramList;
    }

    /**
     * Test this HorizontalDatum The HorizontalDatum is ignored if its Ellipsoid is
     * ignored.
     *
     * @return boolean true if this HorizontalDatum is ignored
     */
    public boolean isIgnored() {
        return ellipsoid.isIgnored();
    }

    /**
     * Checks to see if this Horizontal Datum object matches the NAD27 datum. Will return
     * true if Ellipsoid is either Clarke66 or modClarke66, and ShiftX is between -20m
     * and 20m, ShiftY is between 100m and 170m, and ShiftZ is between 160m and 210m.
     *
     * @return boolean true if this horizontal datum matches NAD27
     * @see HorizontalDatum#NAD27 NAD27 Constant
     */
    public boolean isNAD27() {
        // This is a range test, not an exact match. Any Clarke66 or modClarke66 datum with shifts
        // inside the bounds counts, not only the exact INDEX_NAD27 parameters, and the bounds
        // themselves are inclusive.
        return (ellipsoid.equals(Ellipsoid.clarke66) || ellipsoid.equals(Ellipsoid.modClarke66)) && shiftX >= -20.0
                && shiftX <= 20.0 && shiftY >= 100.0 && shiftY <= 170.0 && shiftZ >= 160.0 && shiftZ <= 210.0;
    }

    /**
     * Checks to see if this Horizontal Datum object matches the NAD83 datum. Will return
     * true if this has the same parameters as NAD83
     *
     * @return boolean true if this horizontal datum matches NAD83
     * @see HorizontalDatum#NAD83 NAD83 Constant
     */
    public boolean isNAD83() {
        // This is an exact comparison through equals, so it also returns true when either datum is
        // ignored.
        return equals(HorizontalDatum.NAD83);
    }

    /**
     * Compares this object against a HorizontalDatum object for similarity.
     *
     * @param horizontalDatum HorizontalDatum the object is being compared to
     * @return boolean true if the objects are the same HorizontalDatum
     */
    public boolean equals(HorizontalDatum horizontalDatum) {
        // An ignored datum on either side matches anything. Otherwise all eight values must be
        // exactly equal; no tolerance is applied and the name is not compared. A null argument
        // throws NullPointerException. This overloads equals(Object) rather than overriding it, so
        // it is chosen only when the static argument type is HorizontalDatum.
        if (isIgnored() || horizontalDatum.isIgnored())
            return true;
        else
            return ellipsoid.equals(horizontalDatum.ellipsoid)
                    && shiftX == horizontalDatum.shiftX && shiftY == horizontalDatum.shiftY
                    && shiftZ == horizontalDatum.shiftZ
                    && rotateX == horizontalDatum.rotateX && rotateY == horizontalDatum.rotateY
                    && rotateZ == horizontalDatum.rotateZ && scaleAdjust == horizontalDatum.scaleAdjust;
    }

    /**
     * Returns the ellipsoid
     *
     * @return Ellipsoid this HorizontalDatum is based on
     * @see Ellipsoid Ellipsoid class
     */
    public Ellipsoid getEllipsoid() {
        return ellipsoid;
    }

    /**
     * Returns the ShiftX parameter
     *
     * @return shiftX parameter
     */
    public double getShiftX() {
        return shiftX;
    }

    /**
     * Returns the ShiftY parameter
     *
     * @return shiftY parameter
     */
    public double getShiftY() {
        return shiftY;
    }

    /**
     * Returns the ShiftZ parameter
     *
     * @return shiftZ parameter
     */
    public double getShiftZ() {
        return shiftZ;
    }

    /**
     * Returns the RotateX parameter
     *
     * @return rotateX parameter
     */
    public double getRotateX() {
        return rotateX;
    }

    /**
     * Returns the RotateY parameter
     *
     * @return rotateY parameter
     */
    public double getRotateY() {
        return rotateY;
    }

    /**
     * Returns the RotateZ parameter
     *
     * @return rotateZ parameter
     */
    public double getRotateZ() {
        return rotateZ;
    }

    /**
     * Returns the ScaleAdjust parameter
     *
     * @return scaleAdjust parameter
     */
    public double getScaleAdjust() {
        return scaleAdjust;
    }

    public String getWellKnownText() {
        // Only the name and the ellipsoid are written; shifts, rotations and scale do not appear
        // in this text.
        return new StringBuffer().append("DATUM[\"").append(super.name).append("\",").append(ellipsoid.getWellKnownText()).append("]").toString();
    }

    protected Ellipsoid ellipsoid;
    protected double shiftX;
    protected double shiftY;
    protected double shiftZ;
    protected double rotateX;
    protected double rotateY;
    protected double rotateZ;
    protected double scaleAdjust;

    // predefined three-parameter datums: ellipsoid index, shiftX, shiftY, shiftZ
    private static final short PREDEFINED_SHORT_PARAMS[] =
            {
                            /*    0*/    29, 0, 0, 0,
                            /*    1*/    6, -162, -12, 206,
                            /*    2*/    3, -43, -163, 45,
                            /*    3*/    4, -150, -251, -2,
                            /*    4*/    2, -491, -22, 435,
                            /*    5*/    15, -143, -90, -294,
                            /*    6*/    6, -160, -8, -300,
                            /*    7*/    4, -207, 107, 52,
                            /*    8*/    4, 145, 75, -272,
                            /*    9*/    4, 114, -116, -333,
                            /*   10*/    4, -320, 550, -494,
                            /*   11*/    4, 124, -234, -25,
                            /*   12*/    2, -133, -48, 148,
                            /*   13*/    2, -134, -48, 149,
                            /*   14*/    4, -127, -769, 472,
                            /*   15*/    7, -73, 213, 296,
                            /*   16*/    4, 307, 304, -318,
                            /*   17*/    4, -148, 136, 90,
                            /*   18*/    4, 298, -304, -375,
                            /*   19*/    6, -136, -108, -292,
                            /*   20*/    7, -2, 150, 181,
                            /*   21*/    6, -263, 6, 431,
                            /*   22*/    4, 175, -38, 113,
                            /*   23*/    4, -134, 229, -29,
                            /*   24*/    4, -206, 172, -6,
                            /*   25*/    10, -377, 681, -50,
                            /*   26*/    4, 230, -199, -752,
                            /*   27*/    4, 211, 147, 111,
                            /*   28*/    4, -87, -98, -121,
                            /*   29*/    4, -86, -98, -119,
                            /*   30*/    4, -133, -321, 50,
                            /*   31*/    4, 84, -22, 209,
                            /*   32*/    21, 0, 0, 0,
                            /*   33*/    0, 0, 0, 0,
                            /*   34*/    7, -100, -248, 259,
                            /*   35*/    4, 252, -209, -751,
                            /*   36*/    4, 16, 196, 93,
                            /*   37*/    4, -73, 46, -86,
                            /*   38*/    4, -156, -271, -189,
                            /*   39*/    4, -634, -549, -201,
                            /*   40*/    11, 214, 836, 303,
                            /*   41*/    11, 289, 734, 257,
                            /*   42*/    13, 506, -122, 611,
                            /*   43*/    4, 208, -435, -229,
                            /*   44*/    4, 191, -77, -204,
                            /*   45*/    11, -97, 787, 86,
                            /*   46*/    4, 145, -187, 103,
                            /*   47*/    17, -11, 851, 5,
                            /*   48*/    7, 42, 124, 147,
                            /*   49*/    6, -90, 40, 88,
                            /*   50*/    7, -133, -77, -51,
                            /*   51*/    7, -133, -79, -72,
                            /*   52*/    6, 41, -220, -134,
                            /*   53*/    4, -289, -124, 60,
                            /*   54*/    10, 639, 405, 60,
                            /*   55*/    16, 31, 146, 47,
                            /*   56*/    4, 912, -58, 1227,
                            /*   57*/    6, -92, -93, 122,
                            /*   58*/    6, -247, -148, 369,
                            /*   59*/    6, -249, -156, 381,
                            /*   60*/    6, -231, -196, 482,
                            /*   61*/    4, -2, 374, 172,
                            /*   62*/    7, -8, 160, 176,
                            /*   63*/    7, -5, 135, 172,
                            /*   64*/    7, -4, 154, 178,
                            /*   65*/    7, 1, 140, 165,
                            /*   66*/    7, -10, 158, 187,
                            /*   67*/    7, 0, 125, 201,
                            /*   68*/    7, -7, 152, 178,
                            /*   69*/    7, 0, 125, 194,
                            /*   70*/    7, -9, 152, 178,
                            /*   71*/    7, 11, 114, 195,
                            /*   72*/    7, -12, 130, 190,
                            /*   73*/    8, -8, 160, 176,
                            /*   74*/    0, 0, 0, 0,
                            /*   75*/    4, -425, -169, 81,
                            /*   76*/    22, -130, 110, -13,
                            /*   77*/    7, 61, -285, -181,
                            /*   78*/    6, -346, -1, 224,
                            /*   79*/    9, 375, -111, 431,
                            /*   80*/    4, -307, -92, 127,
                            /*   81*/    4, 185, 165, 42,
                            /*   82*/    4, -288, 175, -376,
                            /*   83*/    7, 11, 72, -101,
                            /*   84*/    4, -128, -283, 22,
                            /*   85*/    4, 164, 138, -189,
                            /*   86*/    4, 94, -948, -1262,
                            /*   87*/    4, -225, -65, 9,
                            /*   88*/    4, 170, 42, 84,
                            /*   89*/    4, -203, 141, 53,
                            /*   90*/    4, -355, 16, 74,
                            /*   91*/    14, 616, 97, -251,
                            /*   92*/    24, -57, 1, -41,
                            /*   93*/    19, 7, -10, -26,
                            /*   94*/    4, -499, -249, 314,
                            /*   95*/    4, -104, 167, -38,
                            /*   96*/    11, -689, 691, -46,
                            /*   97*/    10, -128, 481, 664,
                            /*   98*/    4, -632, 438, -609,
                            /*   99*/    6, 51, 391, -36,
                            /*  100*/    23, 101, 52, -39,
                            /*  101*/    26, 0, 0, 0,
                            /*  102*/    27, 0, 0, 0,
                            /*  103*/    1, 0, 8, 10,
                            /*  104*/    28, 0, 0, 0,
                            /*  105*/    4, -155, 171, 37,
                            /*  106*/    4, -265, 120, -358,
                            /*  107*/    30, -168, -60, 320,
                            /*  108*/    4, -83, -96, -113,
                            /*  109*/    10, 593, 26, 478,
                            /*  110*/    4, 81, 120, 129,
                            /*  111*/    1, -1, 15, 1,
                            /*  112*/    10, 498, -36, 568,
                            /*  113*/    4, -303, -62, 105,
                            /*  114*/    4, -223, 110, 37
            };

    // predefined seven-parameter datums (index 1000 and up): ellipsoid index, shifts, rotations, scale
    private static final double PREDEFINED_DOUBLE_PARAMS[] =
            {
                            /*   1000*/ 10.0, 582.0, 105.0, 414.0, -1.04, -0.35, 3.08, 8.3,
                            /*   1001*/ 3.0, 24.0, -123.0, -94.0, -0.02, 0.25, 0.13, 1.1,
                            /*   1002*/ 30.0, -168.0, -60.0, 320.0, 0.0, 0.0, 0.0, 0.0,
                            /*   1003*/ 10.0, 660.077, 13.551, 369.344, 0.804816, 0.577692, 0.952236, 5.66
            };

    /**
     * The horizontal datum index INDEX_NONE selects the first entry of the index table,
     * which has no translation shift.
     */
    public static final short INDEX_NONE = 0;
    /**
     * The horizontal datum index constant INDEX_NAD27 specifies the North American Datum 1927.
     */
    public static final short INDEX_NAD27 = 62;
    /**
     * The horizontal datum index constant INDEX_NAD83 specifies the North American Datum 1983.
     */
    public static final short INDEX_NAD83 = 74;
    /**
     * The horizontal datum index constant INDEX_WGS84 specifies the World Geodetic System of
     * 1984 model for the earth's shape. Invalid indices fall back to this datum.
     */
    public static final short INDEX_WGS84 = 104;

    /**
     * The horizontal datum index constant INDEX_NTF_PARIS specifies the French Nouvelle
     * Triangulation Francaise Paris datum. Does not specify the prime meridian.
     */
    public static final short INDEX_NTF_PARIS = 1002;
    /**
     * The horizontal datum index constant INDEX_CUSTOM_3PARAM is reserved for a horizontal
     * datum that is described by an Ellipsoid and a single set of shift parameters with
     * rotation and scale factors of 0. Creating a new datum from index
     * INDEX_CUSTOM_3PARAM has no meaning.
     */
    public static final short INDEX_CUSTOM_3PARAM = 999;
    /**
     * The horizontal datum index constant INDEX_CUSTOM_7PARAM is reserved for a horizontal
     * datum that is described by an Ellipsoid, shift parameters and rotation and scale factors.
     * It is returned by getIndex when no predefined entry matches. Creating a new datum from index
     * INDEX_CUSTOM_7PARAM has no meaning.
     */
    public static final short INDEX_CUSTOM_7PARAM = 9999;

    /**
     * The HorizontalDatum created from INDEX_NONE.
     */
    public static final HorizontalDatum none = new HorizontalDatum("none", INDEX_NONE);
    /**
     * The HorizontalDatum matching the North American
     * 1927 datum. See the index table for more details.
     */
    public static final HorizontalDatum NAD27 = new HorizontalDatum("NAD27", INDEX_NAD27);
    /**
     * The HorizontalDatum matching the North American
     * 1983 datum. See the index table for more details.
     */
    public static final HorizontalDatum NAD83 = new HorizontalDatum("NAD83", INDEX_NAD83);
    /**
     * The HorizontalDatum matching the World Geodetic
     * System 1984 datum. See the index table for more details.
     */
    public static final HorizontalDatum WGS84 = new HorizontalDatum("WGS84", INDEX_WGS84);
}
