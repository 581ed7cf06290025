/*
 * Serializable DTED table descriptor built from a table name, with its coordinate system fixed to
 * WGS84 longitude/latitude.
 */
package com.zalberio.dp.dted;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.util.TableDescHelperImpl;

import java.io.Serializable;

public class DtedTableDescHelper extends TableDescHelperImpl implements Serializable
{
  public DtedTableDescHelper( String tn )
  {
    super();
    setTableName( tn );
    setCoordSys( CoordSys.longLatWGS84 );
  }

}
