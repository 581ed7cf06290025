package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.TableInfo;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.ParamArray;
import com.zalberio.util.ParamList;

import java.io.Serializable;
import java.util.Vector;

/**
 * A concrete implementation of <code>TableInfo</code> holding its values.
 * <P>
 * The table is described by a parameter list (the table description) whose "tablename" entry
 * is the table's name.
 */
public class TableInfoImpl implements TableInfo, Serializable
{
	protected ParamList m_tableDesc;
	protected CoordSys m_coordSys;
	protected String[] m_columnNames;
	protected int[] m_columnTypes;
	protected int m_numColumns;
	protected int[] m_primaryKeyInfo;
	protected boolean m_hasRaster;
	protected DoubleRect m_bounds;

	/**
	 * Construct a TableInfoImpl with no columns and an empty table description.
	 */
	public TableInfoImpl()
	{
		set(new ParamList(), null, null, null, 0, null, false);
	}

	/**
	 * Construct a TableInfoImpl from the parameter list written by <code>getParamList</code>.
	 */
	public TableInfoImpl(ParamList params) throws Exception
	{
		init(params);
	}

	/**
	 * Construct a TableInfoImpl as a copy of another <code>TableInfo</code>.
	 */
	public TableInfoImpl(TableInfo info) throws Exception
	{
		// The columns are read through info's own methods, so any exception they throw ends the
		// copy.
		int num = info.getColumnCount();
		String[] names = new String[num];
		int[] types = new int[num];
		for (int i = 0; i < num; i++)
		{
			names[i] = info.getColumnName(i);
			types[i] = info.getColumnType(i);
		}
		ParamList desc = info.getTableDesc();
		// A missing description is replaced by one that holds only the name.
		if (desc == null)
		{
			desc = new ParamList();
			desc.put("tablename", info.getName());
		}
		set((ParamList)desc.clone(), info.getCoordSys(), names, types, num, info.getPrimaryKeyInfo(), info.hasRaster(),
				info.getBounds());
	}

	/**
	 * Construct a TableInfoImpl.
	 *
	 * @param tableDesc the table description
	 * @param coordSys the coordinate system
	 * @param columnNames the column names (may be null when numColumns is 0)
	 * @param columnTypes the column types
	 * @param numColumns the number of columns
	 * @param primaryKeyInfo the indexes of the primary key columns (may be null)
	 * @param hasRaster whether the table has a raster
	 */
	public TableInfoImpl(ParamList tableDesc, CoordSys coordSys, String[] columnNames, int[] columnTypes,
			int numColumns, int[] primaryKeyInfo, boolean hasRaster)
	{
		set(tableDesc, coordSys, columnNames, columnTypes, numColumns, primaryKeyInfo, hasRaster);
	}

	/**
	 * Construct a TableInfoImpl with bounds.
	 */
	public TableInfoImpl(ParamList tableDesc, CoordSys coordSys, String[] columnNames, int[] columnTypes,
			int numColumns, int[] primaryKeyInfo, boolean hasRaster, DoubleRect bounds)
	{
		set(tableDesc, coordSys, columnNames, columnTypes, numColumns, primaryKeyInfo, hasRaster, bounds);
	}

	/**
	 * Construct a TableInfoImpl whose table description holds only the table name.
	 */
	public TableInfoImpl(String tableName, CoordSys coordSys, String[] columnNames, int[] columnTypes,
			int numColumns, int[] primaryKeyInfo, boolean hasRaster)
	{
		// The bounds stay null, so getBounds reports them as not known.
		this(tableName, coordSys, columnNames, columnTypes, numColumns, primaryKeyInfo, hasRaster, null);
	}

	/**
	 * Construct a TableInfoImpl with bounds, whose table description holds only the table name.
	 */
	public TableInfoImpl(String tableName, CoordSys coordSys, String[] columnNames, int[] columnTypes,
			int numColumns, int[] primaryKeyInfo, boolean hasRaster, DoubleRect bounds)
	{
		ParamList desc = new ParamList();
		// A null name leaves the description empty, and getName then returns null.
		if (tableName != null)
		{
			desc.put("tablename", tableName);
		}
		set(desc, coordSys, columnNames, columnTypes, numColumns, primaryKeyInfo, hasRaster, bounds);
	}

	/**
	 * Set the fields; the bounds become null.
	 */
	protected void set(ParamList tableDesc, CoordSys coordSys, String[] columnNames, int[] columnTypes,
			int numColumns, int[] primaryKeyInfo, boolean hasRaster)
	{
		set(tableDesc, coordSys, columnNames, columnTypes, numColumns, primaryKeyInfo, hasRaster, null);
	}

	/**
	 * Set the fields. Only the first numColumns names and types are kept.
	 */
	protected void set(ParamList tableDesc, CoordSys coordSys, String[] columnNames, int[] columnTypes,
			int numColumns, int[] primaryKeyInfo, boolean hasRaster, DoubleRect bounds)
	{
		// m_tableDesc is never null after set, so getName and setName need no null check.
		m_tableDesc = (tableDesc == null) ? new ParamList() : tableDesc;
		m_coordSys = coordSys;
		m_numColumns = numColumns;
		// The arrays are exactly numColumns long. The given arrays may be longer. Shorter ones
		// throw ArrayIndexOutOfBoundsException, and null is allowed only when numColumns is 0.
		m_columnNames = new String[numColumns];
		m_columnTypes = new int[numColumns];
		for (int i = 0; i < numColumns; i++)
		{
			m_columnNames[i] = columnNames[i];
			m_columnTypes[i] = columnTypes[i];
		}
		// A copy is kept, so the caller's later changes to its array do not reach this info.
		m_primaryKeyInfo = (primaryKeyInfo == null) ? null : primaryKeyInfo.clone();
		m_hasRaster = hasRaster;
		m_bounds = bounds;
	}

	/**
	 * Set the fields from the parameter list written by <code>getParamList</code>.
	 */
	public void init(ParamList params) throws Exception
	{
		// A missing "tabledesc" gives an empty description, and a missing "coordsys" gives a null
		// coordinate system.
		ParamList desc = params.getParamList("tabledesc", new ParamList());
		ParamList csys = params.getParamList("coordsys", null);
		CoordSys coordSys = (csys == null) ? null : new CoordSys(csys);
		String[] names = new String[0];
		int[] types = new int[0];
		// When "columnnames" is present, "columntypes" must be too, with at least as many entries.
		// A type that is not integer text throws NumberFormatException. Without "columnnames"
		// there are no columns.
		if (params.containsKey("columnnames"))
		{
			Vector n = params.getParamArray("columnnames").cloneVector();
			Vector t = params.getParamArray("columntypes").cloneVector();
			names = new String[n.size()];
			types = new int[n.size()];
			for (int i = 0; i < names.length; i++)
			{
				names[i] = n.elementAt(i).toString();
				types[i] = Integer.parseInt(t.elementAt(i).toString());
			}
		}
		int[] keys = null;
		if (params.containsKey("primarykeys"))
		{
			Vector k = params.getParamArray("primarykeys").cloneVector();
			keys = new int[k.size()];
			for (int i = 0; i < keys.length; i++)
			{
				// Key entries must be integer text, as getParamList writes them.
				keys[i] = Integer.parseInt(k.elementAt(i).toString());
			}
		}
		DoubleRect bounds = null;
		if (params.containsKey("bounds"))
		{
			bounds = new DoubleRect(params.getParamList("bounds"));
		}
		set(desc, coordSys, names, types, names.length, keys, params.getBoolean("hasraster", false), bounds);
	}

	/**
	 * The table info as a parameter list: "tabledesc", "coordsys", "columnnames",
	 * "columntypes", "primarykeys", "hasraster" and "bounds".
	 */
	public ParamList getParamList() throws Exception
	{
		ParamList params = new ParamList();
		params.put("tabledesc", m_tableDesc);
		if (m_coordSys != null)
		{
			params.put("coordsys", m_coordSys.getParamList());
		}
		// Types are written as decimal text, for example 4 as "4", which init parses back with
		// Integer.parseInt.
		String[] types = new String[m_numColumns];
		for (int i = 0; i < m_numColumns; i++)
		{
			types[i] = String.valueOf(m_columnTypes[i]);
		}
		// Names and types are always written, even when there are none, so init keeps an empty
		// column list rather than failing.
		params.put("columnnames", new ParamArray(m_columnNames.clone()));
		params.put("columntypes", new ParamArray((Object[])types));
		if (m_primaryKeyInfo != null)
		{
			String[] keys = new String[m_primaryKeyInfo.length];
			for (int i = 0; i < keys.length; i++)
			{
				keys[i] = String.valueOf(m_primaryKeyInfo[i]);
			}
			params.put("primarykeys", new ParamArray((Object[])keys));
		}
		// init reads this with false as the default, so a list without it gives no raster.
		params.put("hasraster", m_hasRaster);
		if (m_bounds != null)
		{
			params.put("bounds", m_bounds.getParamList());
		}
		return params;
	}

	/** @return the table description */
	public ParamList getTableDesc()
	{
		return m_tableDesc;
	}

	/** @return the "tablename" of the table description, or null */
	public String getName()
	{
		// The name is read from the description each time, so setName takes effect at once.
		return m_tableDesc.getString("tablename", null);
	}

	/** Sets the "tablename" of the table description. */
	public void setName(String name)
	{
		m_tableDesc.put("tablename", name);
	}

	public CoordSys getCoordSys()
	{
		return m_coordSys;
	}

	public int getColumnCount()
	{
		return m_numColumns;
	}

	public String getColumnName(int index)
	{
		// The index is not checked against m_numColumns. Since the arrays are exactly that long,
		// an out-of-range index throws ArrayIndexOutOfBoundsException.
		return m_columnNames[index];
	}

	/** @return a copy of the column names */
	public String[] getColumnNames()
	{
		// A copy is returned, so callers cannot change the held names.
		return m_columnNames.clone();
	}

	/** @return the index of the named column, ignoring case, or -1 */
	public int getColumnIndex(String name)
	{
		// The first match wins, for example when both "Name" and "NAME" exist. A null name matches
		// nothing and gives -1.
		for (int i = 0; i < m_numColumns; i++)
		{
			if (m_columnNames[i].equalsIgnoreCase(name))
			{
				return i;
			}
		}
		return -1;
	}

	public int getColumnType(int index)
	{
		return m_columnTypes[index];
	}

	public int[] getPrimaryKeyInfo()
	{
		return m_primaryKeyInfo;
	}

	public boolean hasRaster()
	{
		return m_hasRaster;
	}

	/** @return the bounds of the table, or null if they are not known */
	public DoubleRect getBounds()
	{
		return m_bounds;
	}
}
