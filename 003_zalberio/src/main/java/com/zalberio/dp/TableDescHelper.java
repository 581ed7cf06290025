package com.zalberio.dp;

import com.zalberio.coordsys.CoordSys;

/**
 * Names a table of a data source and the columns that hold its geometry, renditions and key.
 */
public interface TableDescHelper
{
	public String getTableName();

	public String getSpatialColumn();

	public String getRenditionColumn();

	public RenditionType getRenditionType();

	public String getLabelRenditionColumn();

	public RenditionType getLabelRenditionColumnType();

	public CoordSys getCoordSys();

	public String[] getPrimaryKeyColumns();
}
