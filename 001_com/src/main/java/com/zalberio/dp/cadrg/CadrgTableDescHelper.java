/*
 * Raster table descriptor created from a table name alone; the other constructor arguments are
 * null.
 */
package com.zalberio.dp.cadrg;

import com.zalberio.dp.util.RasterTableDescHelper;

public class CadrgTableDescHelper extends RasterTableDescHelper
{
  public CadrgTableDescHelper( String tn )
  {
    super ( null, tn, null, null );
  }

}
