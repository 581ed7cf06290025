package com.zalberio.dp;

/**
 * A raster data provider that can tell whether it reads a given raster file.
 */
public interface RasterHandler
{
	/**
	 * Opens the named raster file.
	 * @return true if this handler reads it
	 */
	public boolean rasterInit(String fileName);
}
