/*
 * Serializable table description that takes a table name and fixes its coordinate system to
 * longitude/latitude WGS84.
 */
package com.zalberio.dp.nitf;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.util.TableDescHelperImpl;

import java.io.Serializable;

public class NitfTableDescHelper extends TableDescHelperImpl implements
        Serializable
{

    public NitfTableDescHelper(String name)
    {
        setTableName(name);
        setCoordSys(CoordSys.longLatWGS84);
    }

}
