package com.zalberio.dp.util;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.RasterHandler;
import com.zalberio.dp.migrid.MIGridDataProvider;
import com.zalberio.rf.grid.Grid;

/* Attempts to load each Grid from the classpath */
public class GridFactory {

  /* NW grid loaded from the classpath; the flag is never set, so each call loads again */
  private static boolean nwGridLoaded = false;
  private static Grid nwGrid = null;

  public static Grid getNWGrid() {
    if (!nwGridLoaded) {
      try {
        // The reader class is tried first. The plain grid class is tried only if the reader cannot
        // be loaded or instantiated. If both fail, nwGrid keeps its earlier value, which starts as
        // null.
        nwGrid = (Grid)Class.forName("com.brilelio.grid.NwSGridReader").newInstance();
      } catch (Exception e) {
        try {
          nwGrid = (Grid)Class.forName("com.brilelio.grid.NwSGrid").newInstance();
        } catch (Exception e2) {
        }
      }
    }
    return nwGrid;
  }
  /* getNWGrid */

	/****************************************************************************
	 * Creates a grid handler for the given file names.
	 * The NW grid data provider, loaded by reflection, is tried first with
	 * nwFileName; if that fails, the MapInfo grid data provider is tried
	 * with miFileName.
	 *
	 * @param miFileName of the table to load the grid for
	 * @param nwFileName of the table to load the grid for
	 * @return a DataProvider which can provide the grid; null if none can
	 ****************************************************************************/
  public static com.zalberio.dp.DataProvider createGridHandler(String miFileName, String nwFileName) {
		try {
			/**
			 * First try to create an NW grid handler,
			 * loaded by reflection
			 **/
			Class nwGridDataProviderClass = Class.forName("com.zalberio.dp.nwgrid.NWGridDataProvider");
			RasterHandler nwRasterHandler = (RasterHandler)nwGridDataProviderClass.newInstance();

			// A handler that loads but cannot open nwFileName falls through to MIGridDataProvider,
			// as does a class that fails to load.
			if( nwRasterHandler.rasterInit(nwFileName)) {
				return (DataProvider)nwRasterHandler;
			}
		} catch (Exception e) {
			// fall through to the MapInfo grid handler
		}

		try {
			/**
			 * Now give tab and id files a try
			 **/
			RasterHandler miRasterHandler = new MIGridDataProvider();
			// The two providers take different file names, so callers must supply both.
			if (miRasterHandler.rasterInit(miFileName)){
				return (DataProvider)miRasterHandler;
			} else {
				return null;
			}

		} catch (Exception e) {
			// no handler could open the grid
		}

		return null;

	} // end createGridHandler Method
  /* createGridHandler */

}
