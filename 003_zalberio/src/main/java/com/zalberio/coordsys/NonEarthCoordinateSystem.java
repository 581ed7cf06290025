/*
 * Describes a coordinate system measured only in a linear unit, with no earth model. Its ParamList
 * round trip stores the unit under the linearunit key beside the superclass state. Two instances
 * are equal when their units are equal, whatever their names, and the well-known text is always
 * empty.
 */
package com.zalberio.coordsys;

import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.Unit;
import com.zalberio.util.ParamList;

/**
 * Class <CODE>NonEarthCoordinateSystem</CODE> models co-ordinate systems other than longitude/latitude.
 */

public class NonEarthCoordinateSystem extends SpatialReferenceSystem {
    private static final String LINEAR_UNIT_KEY = "linearunit";

    public NonEarthCoordinateSystem(String name, LinearUnit unit) {
        super(name);
        linearUnit = unit;
    }

    public NonEarthCoordinateSystem(LinearUnit unit) {
        this("", unit);
    }

    public NonEarthCoordinateSystem() {
        this(LinearUnit.meter);
    }

    public NonEarthCoordinateSystem(ParamList paramList) throws Exception {
        init(paramList);
    }

    public void init(ParamList paramList) throws Exception {
        super.init(paramList);

        // A missing key yields meters, the same unit the no-argument constructor uses.
        if (paramList.containsKey(LINEAR_UNIT_KEY))
            linearUnit = new LinearUnit(paramList.getParamList(LINEAR_UNIT_KEY));
        else
            linearUnit = LinearUnit.meter;
    }

    public ParamList getParamList() {
        ParamList paramList = super.getParamList();
        paramList.put(LINEAR_UNIT_KEY, linearUnit.getParamList());

        return paramList;
    }

    public LinearUnit getLinearUnit() {
        return linearUnit;
    }

    /**
     * Returns the same object as getLinearUnit, exposed through the general Unit type.
     */
    public Unit getUnit() {
        return linearUnit;
    }

    public String getWellKnownText() {
        return "";
    }

    public boolean equals(NonEarthCoordinateSystem nonEarth) {
        return linearUnit.equals(nonEarth.linearUnit);
    }

    /**
     * Any argument that is not a NonEarthCoordinateSystem, null included, gives false.
     */
    public boolean equals(Object o) {
        return o instanceof NonEarthCoordinateSystem && equals((NonEarthCoordinateSystem) o);
    }

    /**
     * The linear unit for this coordinate system;
     * defaults to LinearUnit.meter for default constructor.
     */
    protected LinearUnit linearUnit;
}
