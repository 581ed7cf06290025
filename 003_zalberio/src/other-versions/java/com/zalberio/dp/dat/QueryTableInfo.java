package com.zalberio.dp.dat;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.util.TableInfoImpl;

/**
* The <code>QueryTableInfo</code> class is a simple class for providing information relating a query table
*/
public class QueryTableInfo extends TableInfoImpl
{
	/**
	 * DATFeature serves a column with this name from the record index instead of reading the file.
	 */
	public final static String KEY_COLNAME		= "MapInfo_ID";
	private int m_labelRendColIndex = -1;
	/**
	 * Both stay at their defaults until the end of the constructor copies them from the main
	 * table.
	 */
	private int m_renditionType = -1;

	/**
	* Constructs a new QueryTableInfo from a master table description in combination with a list of columns to include
	   and any seperately specified query parameters used for this query.
	* @param mainTableInfo A description of the master table
	* @param coordSys The query table's coordinate system
	* @param columnNames An array of the column names used in the query in the order specified by the query string
	*  <b>note:</b> This array can be null in which case all the columns in the MainTableInfo are used
	* @param qparms a series of query Parameters describing some aspect of the query -- this parameter can potentially affect
	   the construction of this QueryTableInfo, e.g. whether a primary key column is added
	*/
	public QueryTableInfo(DATTableInfo mainTableInfo, CoordSys coordSys, String[] columnNames, QueryParams qparms) throws Exception
	{
		int[] columnTypes = null;
		String[] finalColumnNames;
		int[] finalColumnTypes;
		boolean hasKey = false;
		int keyCol = -1;
		// With null columnNames, no types are computed and no main table column is checked.
		if (columnNames != null)
		{
			int nColumns = columnNames.length;
			columnTypes = new int[nColumns];
			// Need to find the types
			int mainColumns = mainTableInfo.getColumnCount();
			outerLoop:
			for (int i = 0; i < nColumns; ++i)
			{
				for (int j = 0; j < mainColumns; ++j)
				{
					// Matching is case-insensitive and the first main table column wins; a
					// requested name found nowhere throws.
					if (columnNames[i].equalsIgnoreCase(mainTableInfo.getColumnName(j)))
					{
						columnTypes[i] = mainTableInfo.getColumnType(j);
						// The main table's last column is treated as the key column
						if (j == mainColumns - 1)
						{
							hasKey = true;
							keyCol = i;
						}
						continue outerLoop;
					}
				}
				throw new Exception("Table does not contain column: "+columnNames[i]);
			}
		}

		// Has primary key value been specified?
		boolean wantPrimaryKey = true;
		// With no query parameters a primary key is wanted.
		if (qparms != null)
			wantPrimaryKey = qparms.getPrimaryKey();

		// Need to set the final set (column names and types, and primary key columns)
		finalColumnNames = columnNames;
		finalColumnTypes = columnTypes;
		int[] pk = null;
		// When the main table's key column was requested, it becomes the key and no column is
		// added.
		if (hasKey)
		{
			// Just specify the key column
			pk = new int[1];
			pk[0] = keyCol;
		}
		else if (wantPrimaryKey)
		{
			// add the MapInfo_ID column
			// Need to add one extra column room
			int nColumns = 0;
			// Requested columns are copied and MapInfo_ID is appended after them; with null names
			// the result holds only MapInfo_ID.
			if (columnNames != null)
			{
				nColumns = columnNames.length;
				finalColumnNames = new String[nColumns + 1];
				finalColumnTypes = new int[nColumns + 1];
				for (int i = 0; i < nColumns; ++i)
				{
					finalColumnNames[i] = columnNames[i];
					finalColumnTypes[i] = columnTypes[i];
				}
			}
			else
			{
				finalColumnNames = new String[1];
				finalColumnTypes = new int[1];
			}

			finalColumnNames[nColumns] = KEY_COLNAME;
			// integer column type
			finalColumnTypes[nColumns] = 4;
			pk = new int[1];
			// The added key is always the last column, e.g. three requested columns put MapInfo_ID
			// at index 3 of 4.
			pk[0] = nColumns;
		}

		// Now set the internal data
		set(mainTableInfo.getTableDesc(), coordSys, finalColumnNames, finalColumnTypes,
			finalColumnNames == null ? 0 : finalColumnNames.length,	pk, false, mainTableInfo.getBounds());

		// This index refers to the main table's columns, not to this query's column order.
		m_labelRendColIndex = mainTableInfo.getLabelRenditionColumnIndex();
		m_renditionType = mainTableInfo.getLabelRenditionType();
	}

	/**
	 * Get Label Rendition Column Index
	 */
	public int getLabelRenditionColumnIndex()
	{
		return m_labelRendColIndex;
	}

	/**
	 * Get Label Rendition Column type
	 */
	public int getLabelRenditionType()
	{
		return m_renditionType;
	}
}
