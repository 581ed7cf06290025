package com.zalberio.dp.databinding;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.graphics.Rendition;

import java.io.Serializable;
import java.sql.ResultSet;

public class ResultSetFeature implements Feature, Serializable
{

	ResultSet resultSet = null;

	/**
	 * Holds the cursor itself, so values are read from whatever row is current when asked.
	 */
	ResultSetFeature(ResultSet resultSet)
	{
		this.resultSet = resultSet;
	}

	/**
	 * Returns null.  A ResultSetFeature has no PrimaryKey.
	 * @return null
	 */
	public PrimaryKey getPrimaryKey() throws Exception
	{
		return null;
	}

	/**
	 * Returns null.  A ResultSetFeature holds attribute data only.
	 * @return null
	 */
	public Geometry getGeometry() throws Exception
	{
		return null;
	}

	/**
	 * Returns the number of columns of the ResultSet.
	 * @return The ResultSetFeature's attribute count.
	 */
	public int getAttributeCount()
	{
		// -1 when the metadata can't be read.
		try{
			return resultSet.getMetaData().getColumnCount();
		}catch(Exception e){return -1;}
	}

	/**
	 * Returns the Attribute of the given column in the current row of the ResultSet.
	 * @param index The index of the requested Attribute.
	 * @return The Attribute at a given index.
	 */
	public Attribute getAttribute(int index) throws Exception
	{
		// Attribute indexes start at 0, JDBC columns at 1.
		return new Attribute(resultSet.getObject(index+1));
	}

	/**
	 * Returns null.
	 * @return null
	 */
	public Rendition getRendition() throws Exception
	{
		return null;
	}

	/**
	 * Returns null.
	 * @return null
	 */
	public Rendition getLabelRendition() throws Exception
	{
		return null;
	}

	/**
	 * Returns null.
	 * @return null
	 */
	public MIRaster getRaster() throws Exception
	{
		return null;
	}
}
