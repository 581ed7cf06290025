/*
 * Derives a query's column layout from a RasterTableInfo: each requested column is matched by name
 * to take its type, and a key column is chosen or appended. If the request includes the table's
 * last column, that column is the key. Otherwise, unless queryParams turns keys off, an integer
 * KEY_COLNAME column is appended as the key. Label rendition settings are copied unchanged.
 */
package com.zalberio.dp.dat;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.util.TableInfoImpl;

public class QueryTableInfo extends TableInfoImpl {
	public static final String KEY_COLNAME =
		"MapInfo_ID";

	private int labelRenditionColumnIndex = -1;
	private int labelRenditionType = -1;

	public QueryTableInfo(
		RasterTableInfo tableInfo,
		CoordSys coordSys,
		String[] columnNames,
		QueryParams queryParams
	) throws Exception {
		boolean hasIDColumn;
		int idColumnIndex;
		int[] columnTypes;

		hasIDColumn = false;
		idColumnIndex = -1;
		int columnTypesLength = 0;
		columnTypes = null;

		boolean hasPrimaryKey = true;
		String[] newColumns;
		int[] newTypes;
		int[] newKeyPart;
		int newColumnsLength;

		int columnNamesLength;

		if (columnNames != null) {
			columnNamesLength = columnNames.length;
			columnTypesLength = columnNamesLength;
			columnTypes = new int[columnTypesLength];

			int existingColumnCount =
				tableInfo.getColumnCount();

			for (int i = 0; i < columnNamesLength; ++i) {
				int j = 0;
				for (j = 0; j < existingColumnCount; ++j) {
					if (columnNames[i].equalsIgnoreCase(
							tableInfo.getColumnName(j))) {
						columnTypes[i] = tableInfo.getColumnType(j);

						// A match on the source table's last column marks it as the ID column and
						// records its position among the requested names.
						if (j == existingColumnCount - 1) {
							hasIDColumn = true;
							idColumnIndex = i;
						}
						break;
					}
				}

				// j reaches the column count only when no match broke out of the loop.
				if(j == existingColumnCount) {
					throw new Exception(
						"Table does not contain column: " +
							columnNames[i]
					);
				}
			}
		}

		// hasPrimaryKey stays true when queryParams is null.
		if(queryParams != null)
			hasPrimaryKey = queryParams.getPrimaryKey();

		newColumns = columnNames;
		newTypes = columnTypes;
		newKeyPart = null;
		if(hasIDColumn) {
			newKeyPart = new int[]{ idColumnIndex };
		}
		else if (hasPrimaryKey) {
			// Example: three requested columns give four-entry arrays with the key at 3; with no
			// requested columns, the key is the only column, at 0.
			int baseLength = 0;

			if (columnNames != null) {
				baseLength = columnNames.length;
				newColumns = new String[baseLength + 1];
				newTypes = new int[baseLength + 1];
				for (int i = 0; i < baseLength; ++i) {
					newColumns[i] = columnNames[i];
					newTypes[i] = columnTypes[i];
				}
			}
			else {
				newColumns = new String[1];
				newTypes = new int[1];
			}

			// append the record number as an integer key column
			newColumns[baseLength] = KEY_COLNAME;
			// 4 is the code that ColumnInfo.convertToTableInfoType gives for TYPE_INTEGER.
			newTypes[baseLength] = 4;

			newKeyPart = new int[]{baseLength};
		}

		newColumnsLength = 0;
		if(newColumns != null)
			newColumnsLength = newColumns.length;

		super.set(
			tableInfo.getTableDesc(),
			coordSys,
			newColumns,
			newTypes,
			newColumnsLength,
			newKeyPart,
			false, // graphic only style
			tableInfo.getBounds()
		);

		// The label column index refers to the source table's columns, not this query's, and
		// DATFeature reads it that way.
		this.labelRenditionColumnIndex =
			tableInfo.getLabelRenditionColumnIndex();
		this.labelRenditionType =
			tableInfo.getLabelRenditionType();
	}

	public int getLabelRenditionColumnIndex() {
		return labelRenditionColumnIndex;
	}

	public int getLabelRenditionType() {
		return labelRenditionType;
	}
}
