package com.zalberio.dp.ecw;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.util.DoublePoint;

import java.io.Serializable;

/**
 *  The ECWTableDescHelper, a subclass of the RasterTableDescHelper class,
 *  describes ECW tables.
 *
 * @see com.zalberio.dp.ecw.ECWDataProvider
 * @see com.zalberio.dp.TableDescHelper
 *
 */
public class ECWTableDescHelper extends RasterTableDescHelper implements Serializable
{
    /**
     * Constructs a new <B>ECWTableDescHelper</B> object, specifying the name and the <B>CoordSys</B> of the raster data. 
     * 
     * @param tableAlias A unique name assigned to the data.
     * @param projection A <B>CoordSys</B> object.
     */
    public ECWTableDescHelper(String tableAlias, CoordSys projection)
    {
        // The raster URL is passed as null, so it must be set on the helper before the provider
        // resolves the file.
        super(null, tableAlias, projection, null);
    }

    /**
     * Constructs a new <B>ECWTableDescHelper</B> object, specifying only the name of the raster data.
     * @param tableAlias    An unique name assigned to the data.
     */
    public ECWTableDescHelper(String tableAlias)
    {
        super(null, tableAlias, null, null);
    }

    /**
    * Constructs a new ECWTableDescHelper object, using the specified registration information.
    * @param tableAlias A unique alias name for the raster data object.
    *  
    * @param projection The coordinate system of the raster data.
    *  
    * @param mapCoordinates The geographical coordinates of the registration points.
    * Must have the same length as rasterCoordinates and at least 4 points.
    *
    * @param rasterCoordinates The raster coordinates of the registration points.
    * Must have the same length as mapCoordinates and at least 4 points.
    * 
    * @exception IllegalArgumentException Thrown if the point arrays differ in length or have fewer than 4 points.
    */
    public ECWTableDescHelper(String tableAlias, CoordSys projection, DoublePoint mapCoordinates[], DoublePoint rasterCoordinates[])
        throws Exception
    {
        // tableAlias goes in the first argument slot here, unlike the other constructors.
        super(tableAlias, null, null, null);
        
        // A null mapCoordinates or rasterCoordinates array throws NullPointerException before
        // validation.
        int length = mapCoordinates.length;
        
        if(length != rasterCoordinates.length) {
            throw new IllegalArgumentException("Length of mapPoints must equal the length of imagePoints.");
        }
        
        if (length < 4) {
            throw new IllegalArgumentException("Length of mapPoints must be at least 4.");
        }
        
        // This is implied by the two checks above, so it never fires.
        if (rasterCoordinates.length < 4) {
            throw new IllegalArgumentException("Length of imagePoints must be at least 4.");
        }
        
        // Points are flattened to x,y pairs, so 4 points give 8 doubles.
        double dmapCoordinates[] = new double[2 * length];
        double drasterCoordinates[] = new double[2 * length];
        
        for (int i = 0; i < length; i++) {
            dmapCoordinates[2 * i] = mapCoordinates[i].x;
            dmapCoordinates[2 * i + 1] = mapCoordinates[i].y;
            drasterCoordinates[2 * i] = rasterCoordinates[i].x;
            drasterCoordinates[2 * i + 1] = rasterCoordinates[i].y;
        }
        
        // Passes the flattened arrays and the point count to the superclass; tableAlias is given
        // twice.
        initialize(tableAlias, tableAlias, projection, null, dmapCoordinates, drasterCoordinates, length, false);
    }
}
