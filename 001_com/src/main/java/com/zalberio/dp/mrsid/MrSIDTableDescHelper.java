/*
 * Table description for a MrSID raster. It is built from a raster URL with an optional coordinate
 * system, or from matched map and image registration points. Those points are flattened into the
 * x,y arrays that the superclass's initialize takes.
 */
package com.zalberio.dp.mrsid;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.util.RasterTableDescHelper;
import com.zalberio.util.DoublePoint;

import java.io.Serializable;

public class MrSIDTableDescHelper extends RasterTableDescHelper implements Serializable {

    public MrSIDTableDescHelper(String rasterUrl, CoordSys coordSys)
    {
	super(null, rasterUrl, coordSys, null);
    }

    public MrSIDTableDescHelper(String rasterUrl)
    {
	super(null, rasterUrl, null, null);
    }

	/**
	* Builds the helper from matching map and image registration points.
	*/
    public MrSIDTableDescHelper(String rasterUrl, CoordSys coordSys, DoublePoint[] mapPnts, DoublePoint[] rasPnts) throws Exception
    {
	super(rasterUrl, null, null, null);
	// The checks run in order, so mismatched lengths are reported before a short array; a null
	// array throws NullPointerException at .length.
	if (mapPnts.length != rasPnts.length)
	    throw new IllegalArgumentException("Length of mapPoints must equal the length of imagePoints.");
	if(mapPnts.length < 4 )
	    throw new IllegalArgumentException("Length of mapPoints must be at least 4.");
	if(rasPnts.length < 4 )
	    throw new IllegalArgumentException("Length of imagePoints must be at least 4.");
	int size = mapPnts.length;
    	double[] mSet = new double[2*size];
    	double[] rSet = new double[2*size];
    	// Point ii fills slots 2ii and 2ii+1, so four points give arrays of eight values.
    	for(int ii = 0; ii<mapPnts.length; ii++)
    	{
    		mSet[ii*2] = mapPnts[ii].x;
    		mSet[ii*2+1] = mapPnts[ii].y;
    		rSet[ii*2] = rasPnts[ii].x;
    		rSet[ii*2+1] = rasPnts[ii].y;
    	}
    	// mSet.length/2 passes the point count back, which is 4 for four points.
    	initialize(rasterUrl, rasterUrl, coordSys, null, mSet, rSet, mSet.length/2, false);
    }

}
