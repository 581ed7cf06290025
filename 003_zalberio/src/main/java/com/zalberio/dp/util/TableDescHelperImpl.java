package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.util.ParamArray;
import com.zalberio.util.ParamList;

import java.util.Collection;

/*
 * This object is used to read the TableDesc object
 */
public abstract class TableDescHelperImpl implements TableDescHelper
{
	protected ParamList m_pl;

	/**
	 * Creates an empty TableDesc helper
	 */
	public TableDescHelperImpl()
	{
		super();
		m_pl = new ParamList();
	}
	
	/**
	 * Creates a TableDescHelperImpl object from an existing TableDescHelperImpl
	 * @param tdh the helper whose parameter list is copied
	 */
	public TableDescHelperImpl(TableDescHelperImpl tdh)
	{
		super();
		// The parameter list is cloned so the two helpers can change their settings apart.
		m_pl = (ParamList)tdh.m_pl.clone();
	}

	/**
	 * Creates a TableDescHelperImpl object from a parameter list
	 * @param bp a parameter list describing a TableDesc object
	 */
	protected TableDescHelperImpl(ParamList bp)
	{
		super();
		// The given list is kept by reference, so changes through either side are shared.
		m_pl = bp;
	}


	/**
	 * Get the ParamList that describes this type
	 */
	public ParamList getParamList()
	{
		return m_pl;
	}

	/**
	 * Set the ParamList that describes this type
	 */
	public void setParamList(ParamList pl) throws Exception
	{
		m_pl = pl;
	}

	/**
	 * This method returns the table name
	 * @return name of table, or <code>null</code> if no table defined.
	 */
	public String getTableName()
	{
		return m_pl.getString("tablename", null);
	}

	/**
	 * This method returns the name of the spatial column
	 * @return spatial column name or <code>null</code> if there is no spatial column.
	 */
	public String getSpatialColumn()
	{
		return m_pl.getString("spatialcolumn", null);
	}

	/**
	 * This method returns the name of the rendition column
	 * @return rendition column name or <code>null</code> if there is no rendition column.
	 */
	public String getRenditionColumn()
	{
		return m_pl.getString("renditioncolumn", null);
	}

	/**
	 * This method returns the drawing primitive rendition column type
	 *
	 * @see RenditionType
	 * @return The type of Rendition supported by the renditionColumn
	 */
	public RenditionType getRenditionType()
	{
		// A missing entry falls back to type code 0.
		return RenditionType.getRenditionType(m_pl.getInt("renditiontype", 0));
	}

	/**
	 * This method returns the name of the label rendition column
	 * @return label rendition column name or <code>null</code> if there is no label rendition column.
	 */
	public String getLabelRenditionColumn()
	{
		return m_pl.getString("labelrenditioncolumn", null);
	}

	/**
	 * This method returns the label rendition column type
	 * @see RenditionType
	 * @return The type of Rendition supported by the label rendition column
	 */
	public RenditionType getLabelRenditionColumnType()
	{
		return RenditionType.getRenditionType(m_pl.getInt("labelrenditiontype", 0));
	}

	/**
	 * This method returns the coordinate system, or <code>null</code> if none is defined or it cannot be created
	 */
	public CoordSys getCoordSys()
	{
		ParamList coordsys = m_pl.getParamList("coordsys", null);
		CoordSys cs = null;
		if (coordsys != null)
		{
			try
			{
				// A list that cannot build a coordinate system yields null rather than an
				// exception.
				cs = new CoordSys(coordsys);
			}
			catch (Exception e)
			{
				cs = null;
				//ignored
			}
		}
		return cs;
	}

	/**
	 * This method returns the primary key names
	 */
	public String[] getPrimaryKeyColumns()
	{
		String[] pks = null;
		try
		{
			if(m_pl.containsKey("idcolumns"))
			{
				ParamArray pa = m_pl.getParamArray("idcolumns");
				Collection idVector = pa.cloneVector();
				// Any failure reading the entry also yields null, the same result as having no
				// entry.
				pks = (String[])idVector.toArray(new String[pa.length]);
			}
		}
		catch (Exception e)
		{
			pks = null;
		}
		return pks;
	}

	/**
	 * Set the name of the table
	 * @param tablename name of table.
	 */
	protected void setTableName(String tablename)
	{
		// Null values are skipped, so a setter can never clear an entry already in the list.
		if (tablename == null)
			return;
		m_pl.put("tablename", tablename);
	}

	/**
	 * Set the name of the spatial column
	 * @param spCol spatial column name
	 */
	protected void setSpatialColumn(String spCol)
	{
		if (spCol == null)
			return;
		m_pl.put("spatialcolumn", spCol);
	}

	/**
	 * Set the name of the rendition column
	 * @param rdCol rendition column name
	 */
	protected void setRenditionColumn(String rdCol)
	{
		if (rdCol == null)
			return;
		m_pl.put("renditioncolumn", rdCol);
	}

	/**
	 * Set the type of the rendition column
	 * @param rType rendition column type
	 */
	protected void setRenditionType(RenditionType rType)
	{
		if (rType == null)
			return;
		m_pl.put("renditiontype", rType.intValue());
	}

	/**
	 * Set the name of the label rendition column
	 * @param lrCol label rendition column name
	 */
	protected void setLabelRenditionColumn(String lrCol)
	{
		if (lrCol == null)
			return;
		m_pl.put("labelrenditioncolumn", lrCol);
	}

	/**
	 * Set the type of the label rendition column
	 * @param lrType label rendition column type
	 */
	protected void setLabelRenditionColumnType(RenditionType lrType)
	{
		if (lrType == null)
			return;
		m_pl.put("labelrenditiontype", lrType.intValue());
	}

	/**
	 * Set the coordinate system
	 */
	protected void setCoordSys(CoordSys cs)
	{
		if (cs == null)
			return;
		m_pl.put("coordsys", cs.getParamList());
	}
}
