package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.util.grid.InflectionTable;
import com.zalberio.util.ParamList;

/**
 * Table info that also carries the grid inflection table and keeps it in the param list under its
 * own key.
 */
public class GridTableInfoImpl extends TableInfoImpl
{

	private String INFLECTION_TABLE = "inflectiontable";
	private InflectionTable m_inflectionTable;

	/**
	* Construct a GridTableInfoImpl object with empty fields.
	*/
	public GridTableInfoImpl()
	{
	}

	/**
	* Construct a GridTableInfoImpl object with a ParamList,
	* coordinate system, array of column names, array of
	* column types and number of columns.
	*
	* @param	paramList The desired ParamList.
	* @param	coordSys The desired coordinate system.
	* @param	columnNames The array of column names.
	* @param	types	The array of column types.
	* @param	numColumns The number of columns.
	* @param	primaryKeys The array of primary keys
	* @param	isHasRaster Whether the table has raster
	* @param	inflectionTable the table with inflection values
	*/
	public GridTableInfoImpl(
		ParamList paramList,
		CoordSys coordSys,
		String[] columnNames,
		int[] types,
		int numColumns,
		int[] primaryKeys,
		boolean isHasRaster,
		InflectionTable inflectionTable)
	{
		set(
			paramList,
			coordSys,
			columnNames,
			types,
			numColumns,
			primaryKeys,
			isHasRaster,
			inflectionTable);
	}

	/**
	* Construct a GridTableInfoImpl object.
	*
	* @param tablename	The desired name of the table to query.
	* @param coordSys	The desired coordinate system.
	* @param columnNames	The array of column names.
	* @param columnTypes	The array of column types.
	* @param numColumns	The number of columns.
	* @param primaryKeyInfo	The array of primary keys.
	* @param isHasRaster	Whether the table has raster.
	* @param inflectionTable	inflectionTable used for inflection point technology.
	*/
	public GridTableInfoImpl(
		String tablename,
		CoordSys coordSys,
		String[] columnNames,
		int[] columnTypes,
		int numColumns,
		int[] primaryKeyInfo,
		boolean isHasRaster,
		InflectionTable inflectionTable)
	{
		// Only the table name goes into the param list; the other values are passed straight to
		// set.
		ParamList params = new ParamList();
		params.put("tablename", tablename);
		set(
			params,
			coordSys,
			columnNames,
			columnTypes,
			numColumns,
			primaryKeyInfo,
			isHasRaster,
			inflectionTable);
	}

	/**
	 * Construct a GridTableInfoImpl object from another one
	 *
	 * @param oti the original GridTableInfoImpl object.
	 */
	public GridTableInfoImpl(GridTableInfoImpl oti) throws Exception
	{
		// Column names and types are copied into new arrays. The table description, primary keys
		// and inflection table are passed on as they are.
		int num = oti.getColumnCount();
		String[] columnNames = new String[num];
		int[] types = new int[num];
		for (int i = 0; i < num; i++)
		{
			columnNames[i] = oti.getColumnName(i);
			types[i] = oti.getColumnType(i);
		}
		set(
			oti.getTableDesc(),
			oti.getCoordSys(),
			columnNames,
			types,
			num,
			oti.getPrimaryKeyInfo(),
			oti.hasRaster(),
			oti.getInflectionTable());
	}

	/**
	* Construct a GridTableInfoImpl object with a ParamList.
	*
	* @param params	The desired ParamList.
	*/
	public GridTableInfoImpl(ParamList params) throws Exception
	{
		init(params);
	}

	/**
	* Set the GridTableInfoImpl fields.
	*
	* @param paramList The desired ParamList.
	* @param coordSys The desired coordinate system.
	* @param columnNames The array of column names.
	* @param columnTypes The array of column types.
	* @param numColumns The number of columns.
	* @param primaryKeyInfo The array of primary keys
	* @param isHasRaster Whether the table has raster
	* @param inflectionTable the table with inflection values
	*/
	protected void set(
		ParamList paramList,
		CoordSys coordSys,
		String[] columnNames,
		int[] columnTypes,
		int numColumns,
		int[] primaryKeyInfo,
		boolean isHasRaster,
		InflectionTable inflectionTable)
	{
		super.set(
			paramList,
			coordSys,
			columnNames,
			columnTypes,
			numColumns,
			primaryKeyInfo,
			isHasRaster);
		m_inflectionTable = inflectionTable;
	}

	/**
	* Initialize the GridTableInfoImpl fields.
	*
	* @param paramList The desired ParamList.
	*/
	public void init(ParamList paramList) throws Exception
	{
		super.init(paramList);
		// Requires an "inflectiontable" entry in the param list, which getParamList writes back.
		m_inflectionTable = new InflectionTable(paramList.getParamList(INFLECTION_TABLE));
	}

	public ParamList getParamList() throws Exception
	{
		ParamList params = super.getParamList();
		// Expects an inflection table to be set; an instance built with the empty constructor and
		// never set or initialised has none.
		params.put(INFLECTION_TABLE, m_inflectionTable.getParamList());
		return params;
	}

	/**
	 * This method returns the Grid InFlection Table values
	 */
	public InflectionTable getInflectionTable()
	{
		return m_inflectionTable;
	}
}
