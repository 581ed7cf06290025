package com.zalberio.dp;

/**
 * Finds a raster data provider that can read a given raster file.
 */
public class RasterHandlerFactory
{
	/**
	 * The raster handlers tried, in order; each is loaded by name, so a handler whose
	 * libraries are missing is skipped.
	 */
	private static final String[] HANDLER_CLASSES = {
		"com.zalberio.dp.jdkraster.JDKRasterDataProvider",
		"com.zalberio.dp.imageio.IIODataProvider",
		"com.zalberio.dp.tiff.TIFFDataProvider",
		"com.zalberio.dp.jimi.JimiDataProvider"
	};

	/**
	 * Creates a raster handler for the given file.
	 *
	 * @param fileName the raster file (or table name) to read
	 * @return the first handler whose rasterInit accepts the file, as a DataProvider; null if none does
	 */
	public static DataProvider createRasterHandler(String fileName)
	{
		for (int i = 0; i < HANDLER_CLASSES.length; i++)
		{
			try
			{
				// A handler needs a public no-argument constructor. Handlers are tried in
				// HANDLER_CLASSES order, and the first that accepts the file wins.
				RasterHandler handler = (RasterHandler)Class.forName(HANDLER_CLASSES[i]).newInstance();
				if (handler.rasterInit(fileName))
				{
					// If an accepting class is not a DataProvider, the ClassCastException is
					// caught below and the next handler is tried.
					return (DataProvider)handler;
				}
			}
			catch (Throwable t)
			{
				// this handler is not available: the next one is tried
			}
		}
		// Reached when no class loads or none accepts the file.
		return null;
	}
}
