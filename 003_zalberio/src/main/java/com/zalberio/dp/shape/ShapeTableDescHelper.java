package com.zalberio.dp.shape;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.util.TableDescHelperImpl;

import java.io.Serializable;

/**
 * Names a shape table (the .shp file, with or without extension) and gives the coordinate
 * system of its coordinates, which a shape file does not hold, and the character set of its
 * .dbf file (null for the built-in encoding).
 */
public class ShapeTableDescHelper extends TableDescHelperImpl implements Serializable
{
    private String charSet;

    /**
     * The coordinate system is set on the base helper and the character set only here; charSet may
     * be null.
     */
    public ShapeTableDescHelper(String tableName, CoordSys coordSys, String charSet)
    {
        super();
        setTableName(tableName);
        setCoordSys(coordSys);
        this.charSet = charSet;
    }

    public String getCharSet()
    {
        return charSet;
    }
}
