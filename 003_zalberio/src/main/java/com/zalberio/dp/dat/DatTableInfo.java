package com.zalberio.dp.dat;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.util.ParamList;

/**
 *	Extends TableInfoImpl to add support for Feature based renditions.
 *	<p>
 *	The optional parameter is:
 *	<p>
 *	GetPrimaryKey - boolean indicating if the primary key is ever needed for
 *	the table.  As Dataproviders are specifically designed for read-only access,
 *	if a primary key is not required, specifying false here may result in
 *	improved query and loading performance.
 */

public class DatTableInfo extends TableInfoImpl {

	public static final String KEY_COLNAME = "MapInfo_ID";

	private int labelColumnIndex = -1;
	private int labelRenditionType = -1;

	/**
	 * Each requested name must match a column of desc, ignoring case, or construction fails.
	 * Unless GetPrimaryKey is false, the result always has exactly one key column.
	 */
	public DatTableInfo(TableDesc desc, CoordSys cs, String[]  columnNames, ParamList optional) throws Exception {

		int numColumns;
		String [] newNames = columnNames;
		int [] columnTypes;
		int [] primaryKeys = null;

		int numDescColumns;
		int i,j;
		boolean primaryKeyValid = false; //initially false
		int positionForKey = -1;


		if(columnNames != null)
		{
			numColumns = columnNames.length;
			columnTypes = new int[numColumns];

			numDescColumns = desc.getColumnCount();
			for(i=0;i<numColumns;i++)
			{
				boolean found = false;
				for(j=0;j<numDescColumns;j++)
				{
					if(columnNames[i].equalsIgnoreCase(desc.getColumnName(j)))
					{
						columnTypes[i] = desc.getColumnType(j);

						//is the pk valid? - is the last column
						if(j == (numDescColumns -1))
						{
							primaryKeyValid = true;
							positionForKey = i;
						}
						found = true;
						break;
					}
				}

				if(!found)
				{
					throw new Exception("Table does not contain column: " + columnNames[i]);
				}
			}

		}
		else
		{
			columnTypes = null;
		}



		//by default we want the TableInfo to include a primary key reference.
		//for performance reasons we may not want to do so.

		boolean getPK = true;
		if(optional!= null)
		{
			// If the option is absent, the default is true, so the key is included.
			getPK = optional.getBoolean("GetPrimaryKey",true);
		}

		int [] newTypes = columnTypes;

		if(getPK)
		{
			//if Primary Key not valid then add the Primary Key column
			if(!primaryKeyValid)
			{
				//the dat provider requires the key to be the last
				//or only column.

				positionForKey = 0;
				// With no requested names, MapInfo_ID becomes the only column, at index 0.
				// Otherwise it is appended last. Example: {"A","B"} becomes {"A","B","MapInfo_ID"}
				// with the key at 2.
				if(columnNames!= null)
				{
					positionForKey = columnNames.length;
					newNames = new String[positionForKey + 1];
					newTypes = new int[positionForKey + 1];
					for(i = 0;i<positionForKey;i++)
					{
						newNames[i] = columnNames[i];
						newTypes[i] = columnTypes[i];
					}
				}
				else
				{
					newNames = new String[1];
					newTypes = new int[1];
				}
				newNames[positionForKey] = KEY_COLNAME;
				// 4 is the TableInfo type that ColumnInfo.convertToTableInfoType gives for integer
				// columns.
				newTypes[positionForKey] = 4;

			}
			primaryKeys = new int[1];
			primaryKeys[0] = positionForKey;

		}

		// Stays 0 only when no names were requested and GetPrimaryKey is false.
		int desiredCols = 0;
		if(newNames != null)
		{
			desiredCols = newNames.length;
		}

		set(desc.getTableDesc(),cs, newNames, newTypes, desiredCols,primaryKeys, false);

		//after its been set
		labelColumnIndex = desc.getLabelRenditionColumnIndex();	// -1 indicates that there are no individual labels
		labelRenditionType = desc.getLabelRenditionType();

	}

	/**
	 *	Gets the column index used to determine per-feature label renditions. If
	 *	this is not specified then the label rendition is globally assigned for
	 *	the table from the label field in the DatDesc.
	 */

	public int getLabelRenditionColumnIndex() {

		//as defined in the main constructor
		return labelColumnIndex;
	}

	/**
	 *	Gets the type of rendition used for this table.
	 */
	public int getLabelRenditionType() {
		return labelRenditionType;
	}
}
