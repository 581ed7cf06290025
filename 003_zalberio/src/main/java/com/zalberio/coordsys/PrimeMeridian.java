package com.zalberio.coordsys;

import com.zalberio.unit.AngularUnit;
import com.zalberio.util.ParamList;

/**
 * <p/>
 * <p/>
 * Class <CODE>PrimeMeridian</CODE> describes the longitude of the local prime meridian. It is used in geographic coordinate systems to adjust the values
 * of longitude to take the longitude of the prime meridian into account.
 *
 * <b>Prime Meridian constructors</b>
 * <p/>
 * The following PrimeMeridian constructors are provided:
 * <ul>
 * <li> PrimeMeridian(double)
 * <li> PrimeMeridian(double, com.zalberio.unit.AngularUnit)
 * <li> PrimeMeridian(String, double, com.zalberio.unit.AngularUnit)
 * </ul>
 * <p/>
 * <p>By default the prime meridian for a geographic coordinate system is the Greenwich prime meridian.
 */
public class PrimeMeridian extends SpatialReferenceInfo {
    private static final String LONGITUDE_KEY = "longitude";
    private static final String ANGULAR_UNIT_KEY = "angularunit";

    /**
     * Creates a prime meridian at an indicated longitude.
     *
     * @param name        a String giving the name for the prime meridian.
     * @param longitude   A double giving the longitude of the prime meridian in units as
     *                    specified by angularUnit.
     * @param angularUnit A com.zalberio.unit.AngularUnit object providing the angular units used to describe the prime
     *                    meridian longitude.
     */
    public PrimeMeridian(String name, double longitude, AngularUnit angularUnit) {
        super(name);
        this.longitude = longitude;
        this.angularUnit = angularUnit;
    }

    /**
     * Creates a prime meridian at an indicated longitude in units as specified by angularUnit.
     *
     * @param longitude   The longitude of the prime meridian.
     * @param angularUnit A com.zalberio.unit.AngularUnit object providing the angular units used to describe the prime
     *                    meridian longitude.
     */
    public PrimeMeridian(double longitude, AngularUnit angularUnit) {
        this("", longitude, angularUnit);
    }

    /**
     * Creates a prime meridian at an indicated longitude in degrees.
     *
     * @param longitude provide the longitude of the prime meridian in decimal degrees
     */
    public PrimeMeridian(double longitude) {
        this("", longitude, AngularUnit.degree);
    }

    /**
     * Copy constructor
     *
     * @param primeMeridian the "master set" PrimeMeridian object
     */
    public PrimeMeridian(PrimeMeridian primeMeridian) {
        // The name and the AngularUnit reference are taken over from the source, so a copy of
        // greenwich keeps the name Greenwich and shares its unit object.
        this(primeMeridian.name, primeMeridian.longitude, primeMeridian.angularUnit);
    }

    /**
     * Creates a copy of the Greenwich prime meridian.
     */
    public PrimeMeridian() {
        // This relies on greenwich already being set. greenwich and paris are built with the
        // three-argument constructor, so creating them never reaches this one.
        this(greenwich);
    }

    /**
     * Creates a PrimeMeridian from a horizontal datum index.
     *
     * @param index The value assigned to the PrimeMeridian object. Only a value of 1002 will create a Parisian prime
     *              meridian. All other values result in the Greenwich prime meridian.
     */
    public PrimeMeridian(int index) {
        // Only INDEX_NTF_PARIS (1002) maps to Paris. Every other value, valid or not, gives
        // Greenwich.
        this(index == HorizontalDatum.INDEX_NTF_PARIS ? paris : greenwich);
    }

    /**
     * Returns true if the PrimeMeridian instance is consistent with
     * the datum index.
     *
     * @param datum the datum index
     */
    public boolean matchesDatumIndex(int datum) {
        // This is an exact comparison through equals(PrimeMeridian), so the same angle stored in
        // another unit, or a rounded longitude, does not match.
        return equals(datum == HorizontalDatum.INDEX_NTF_PARIS ? PrimeMeridian.paris : PrimeMeridian.greenwich);
    }

    /**
     * Creates a new PrimeMeridian object using the information from a ParamList.
     *
     * @param paramList A com.zalberio.util.ParamList containing part all of the state values for a PrimeMeridian.
     *                  This is normally a ParamList retreived by the PrimeMeridian or one of its sibling
     *                  classes with a call to getParamList()
     * @throws Exception - if paramList is missing required information or contains invalid information
     * @see PrimeMeridian#getParamList
     */
    public PrimeMeridian(ParamList paramList) throws Exception {
        init(paramList);
    }

    /**
     * Initialize this PrimeMeridian object using the information from a ParamList.
     *
     * @param paramList A com.zalberio.util.ParamList containing part all of the state values for a PrimeMeridian.
     *                  This is normally a ParamList retreived by the PrimeMeridian or one of its sibling
     *                  classes with a call to getParamList()
     * @throws Exception - if paramList is missing required information or contains invalid information
     * @see PrimeMeridian#getParamList
     */
    public void init(ParamList paramList) throws Exception {
        super.init(paramList);
        // Unlike the HorizontalDatum rotations, neither the longitude nor the angular unit has a
        // default here.
        longitude = paramList.getDouble(LONGITUDE_KEY);
        angularUnit = new AngularUnit(paramList.getParamList(ANGULAR_UNIT_KEY));
    }

    /**
     * Generate a ParamList containing this objects state values. This is used for
     * persistance of the PrimeMeridian.
     *
     * @return A com.zalberio.util.ParamList containing the remainder of the state
     *         representing this PrimeMeridian.
     * @see PrimeMeridian#init Object initialization from a ParamList
     */
    public ParamList getParamList() {
        ParamList paramList = super.getParamList();
        paramList.put(LONGITUDE_KEY, longitude);
        paramList.put(ANGULAR_UNIT_KEY, angularUnit.getParamList());

        return paramList;
    }

    /**
     * Returns the longitude associated with the prime meridian
     * as a double in the PrimeMeridian AngularUnit.
     *
     * @return double longitude of this prime meridian.
     * @see PrimeMeridian#getAngularUnit
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Returns the angular unit for the prime meridian longitude.
     *
     * @return com.zalberio.unit.AngularUnit angular unit used for prime meridian longitude.
     */
    public AngularUnit getAngularUnit() {
        return angularUnit;
    }

    public String getWellKnownText() {
        return new StringBuffer().append("PRIMEM[\"").append(super.name).append("\",")
                .append(AngularUnit.degree.convert(longitude, angularUnit)).append("]").toString();
    }

    /**
     * Compares this object against a PrimeMeridian object for similarity.
     *
     * @param primeMeridian PrimeMeridian the object is being compared to
     * @return boolean true if the objects are the same PrimeMeridian
     */
    public boolean equals(PrimeMeridian primeMeridian) {
        // The longitude is compared exactly in its stored unit, with no conversion, and the name
        // is ignored.
        return longitude == primeMeridian.longitude && angularUnit.equals(primeMeridian.angularUnit);
    }

    protected double longitude;
    protected AngularUnit angularUnit;

    /**
     * The prime meridian at Greenwich, at longitude 0.0 degrees.
     * This is the default prime meridian.
     */
    public static final PrimeMeridian greenwich = new PrimeMeridian("Greenwich", 0.0, AngularUnit.degree);

    /**
     * The prime meridian at Paris, at longitude 2d20'14.025" East,
     * or 2.337229166667 degrees East.
     */
    public static final PrimeMeridian paris = new PrimeMeridian("Paris", 2.337229166667, AngularUnit.degree);
}
