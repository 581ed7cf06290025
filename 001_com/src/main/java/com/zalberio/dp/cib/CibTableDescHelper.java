package com.zalberio.dp.cib;

import com.zalberio.dp.util.RasterTableDescHelper;

/**
 * Table description given by name only; every other field is null.
 */
public class CibTableDescHelper extends RasterTableDescHelper
{
  public CibTableDescHelper( String tn )
  {
    super ( null, tn, null, null );
  }

}
