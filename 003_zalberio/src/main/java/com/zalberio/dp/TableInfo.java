package com.zalberio.dp;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.ParamList;

/**
 * Describes a table: its name, coordinate system, columns and primary key.
 */
public interface TableInfo
{
	public String getName() throws Exception;

	public CoordSys getCoordSys() throws Exception;

	public int getColumnCount() throws Exception;

	/**
	 * Columns are indexed from 0 to getColumnCount() - 1.
	 */
	public String getColumnName(int index) throws Exception;

	/** @return the index of the named column, or -1 */
	public int getColumnIndex(String name) throws Exception;

	/** @return the column type (1 boolean, 2 byte, 3 short, 4 int, 5 float, 6 double, 7 string, 8 date, 9 decimal) */
	public int getColumnType(int index) throws Exception;

	/** @return the indexes of the primary key columns */
	public int[] getPrimaryKeyInfo() throws Exception;

	public boolean hasRaster() throws Exception;

	public DoubleRect getBounds() throws Exception;

	/** @return the parameters describing the table (its "tablename" and the like) */
	public ParamList getTableDesc() throws Exception;
}
