package com.zalberio.dp.databinding;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.util.DoubleRect;

/**
 * Implementation of <code>TableInfo</code> interface for data binding.
 *
 */
public class BindTableInfo extends TableInfoImpl {
	private String[] bindColumnNames;
	private int[] bindColumnTypes;
	private int firstBindColumnIndex;
	
	/**
	 * Constructs a <code>BindTableInfo</code>.
	 */
	public BindTableInfo(String name, CoordSys coordSys, String[] columnNames, int[] columnTypes, int firstBindColumnIndex, int[] primaryKeyInfo, boolean hasRaster, DoubleRect tableBounds) {
		super(name, coordSys, columnNames, columnTypes, columnNames.length, primaryKeyInfo, hasRaster, tableBounds);
		this.firstBindColumnIndex = firstBindColumnIndex;
		initBindColumns(firstBindColumnIndex);
	}
	
	/**
	 * Bind columns are those from firstBindColumnIndex to the end; -1 gives empty arrays.
	 */
	private void initBindColumns(int firstBindColumnIndex) {
		if (firstBindColumnIndex != -1) {
			bindColumnNames = new String[getColumnCount() - firstBindColumnIndex];
			bindColumnTypes = new int[getColumnCount() - firstBindColumnIndex];
			int bIndex = 0;
			for (int i = firstBindColumnIndex; i < getColumnCount(); i++) {
				bindColumnNames[bIndex] = getColumnName(i);
				bindColumnTypes[bIndex++] = getColumnType(i);
			}
		} else {
			bindColumnNames = new String[0];
			bindColumnTypes = new int[0];
		}
	}
	
	/**
	 * Returns column names.
	 * @return column names.
	 */
	public String[] getBindColumnNames() {
		return bindColumnNames;
	}
	
	/**
	 * Returns column types.
	 * @return column types.
	 */
	public int[] getBindColumnTypes() {
		return bindColumnTypes;
	}
	
	/**
	 * Returns first bind column index.
	 * @return bind column index.
	 */
	public int getFirstBindColumnIndex() {
		return firstBindColumnIndex;
	}	

	/**
	 * Returns true if a named attribute is a TAB column, else 
	 * false if it is not.
	 */
	public boolean isTABAttribute(String columnName) {
		boolean found = false;
		// With no bind columns every column belongs to the TAB table, so any known name counts.
		if (firstBindColumnIndex == -1) {
			found = getColumnIndex(columnName) != -1;
		} else {
			// Only names before the first bind column are TAB columns; the match ignores case.
			for (int i = 0; i < firstBindColumnIndex && !found; i++) {
				found = m_columnNames[i].equalsIgnoreCase(columnName);
			}
		}
		
		return found;
	}
}
