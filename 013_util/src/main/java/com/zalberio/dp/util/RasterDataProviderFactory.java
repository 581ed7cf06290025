package com.zalberio.dp.util;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.RasterHandlerFactory;

import java.net.URL;

/**
 * Chooses the raster data provider of a raster by the suffix of its file name.
 */
public class RasterDataProviderFactory
{
	/**
	 * File suffixes (as regular expressions) and the raster data providers that read them, tried
	 * in this order. RPF frames (CADRG, CIB) are named with a two-character data series code and a
	 * zone code, e.g. ".on1" or ".i42"; their table of contents, A.TOC, is no frame.
	 */
	private static final String[][] PROVIDERS = {
		{ "ecw", "com.zalberio.dp.ecw.ECWDataProvider" },
		{ "sid", "com.zalberio.dp.mrsid.MrSIDDataProvider" },
		{ "ntf", "com.zalberio.dp.nitf.NitfDataProvider" },
		{ "nitf", "com.zalberio.dp.nitf.NitfDataProvider" },
		{ "dt0", "com.zalberio.dp.dted.DtedDataProvider" },
		{ "dt1", "com.zalberio.dp.dted.DtedDataProvider" },
		{ "dt2", "com.zalberio.dp.dted.DtedDataProvider" },
		{ "gen", "com.zalberio.adrg.reader.AdrgDataProvider" },
		{ "img", "com.zalberio.adrg.reader.AdrgDataProvider" },
		{ "grd", "com.zalberio.dp.nwgrid.NWGridDataProvider" },
		{ "grc", "com.zalberio.dp.nwgrid.NWGridDataProvider" },
		{ "tif", "com.zalberio.dp.geotiff.GeoTIFFDataProvider" },
		{ "tiff", "com.zalberio.dp.geotiff.GeoTIFFDataProvider" },
		{ "tif", "com.zalberio.dp.jai.JaiDataProvider" },
		{ "tiff", "com.zalberio.dp.jai.JaiDataProvider" },
		{ "gif", "com.zalberio.dp.jai.JaiDataProvider" },
		{ "jpg", "com.zalberio.dp.jai.JaiDataProvider" },
		{ "jpeg", "com.zalberio.dp.jai.JaiDataProvider" },
		{ "png", "com.zalberio.dp.jai.JaiDataProvider" },
		{ "i[1-5][1-9a-j]", "com.zalberio.dp.cib.CibDataProvider" },
		{ "(?!toc)[a-z0-9]{2}[1-9a-j]", "com.zalberio.dp.cadrg.CadrgDataProvider" }
	};

	/**
	 * Creates the provider of a raster: the first provider for the suffix of the raster's file
	 * name that can be loaded and whose loadImage accepts the raster; else the raster handler of
	 * RasterHandlerFactory that reads it.
	 *
	 * @param tableName the name of the table the raster belongs to
	 * @param rasterUrl the URL of the raster
	 * @return the provider
	 * @throws Exception when no provider reads the raster
	 */
	public static DataProvider getRasterDataProviderBySuffix(String tableName, URL rasterUrl) throws Exception
	{
		String path = rasterUrl.getPath();
		int dot = path.lastIndexOf('.');
		// Lower-cased so ".TIF" matches. A path with no dot gives "", which no pattern matches, so
		// only the raster handler is tried; a dot in a directory name gives a suffix with a slash,
		// which matches nothing either.
		String suffix = (dot < 0) ? "" : path.substring(dot + 1).toLowerCase();
		for (int i = 0; i < PROVIDERS.length; i++)
		{
			// matches needs the whole suffix to fit, so "tif" hits the "tif" entries, not "tiff".
			// The look-ahead keeps "toc" out of the CADRG pattern, which its 'c' in [1-9a-j] would
			// otherwise let in. CIB comes before CADRG because "i42" fits both.
			if (!suffix.matches(PROVIDERS[i][0]))
			{
				continue;
			}
			AbstractRasterDataProvider provider;
			try
			{
				// Throwable is caught so a missing class or library, a NoClassDefFoundError, only
				// skips this entry; a class that is no AbstractRasterDataProvider is skipped too.
				provider = (AbstractRasterDataProvider)Class.forName(PROVIDERS[i][1]).newInstance();
			}
			catch (Throwable t)
			{
				// this provider or its libraries are missing: the next one is tried
				continue;
			}
			try
			{
				// false or an exception from loadImage moves on, so a ".tif" reaches JAI, and then
				// CADRG, only after GeoTIFF refuses it.
				if (provider.loadImage(tableName, rasterUrl))
				{
					return provider;
				}
			}
			catch (Exception e)
			{
				// not this provider's format (the RPF suffixes take most three-letter ones)
			}
		}
		// Last resort: the handler gets the whole URL text; null from the factory means nothing
		// reads the raster.
		DataProvider handler = RasterHandlerFactory.createRasterHandler(rasterUrl.toString());
		if (handler != null)
		{
			return new RasterHandlerDataProvider(handler);
		}
		throw new Exception("No raster data provider reads " + rasterUrl);
	}
}
