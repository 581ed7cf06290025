package com.zalberio.dp.util.msf;

import com.zalberio.dp.MIRaster;
import com.zalberio.util.ParamListPersistence;

/**
 * The form in which a feature's raster travels in a feature stream: a RasterEncoder makes it
 * from the raster, it is written as its parameter list, and the reader rebuilds the raster
 * with decode.
 */
public interface RasterCodec extends ParamListPersistence
{
	/**
	 * @return the raster this codec carries
	 */
	public MIRaster decode() throws Exception;
}
