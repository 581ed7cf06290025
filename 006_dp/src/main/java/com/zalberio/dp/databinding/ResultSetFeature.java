/*
 * Wraps the current row of a JDBC result set as a feature whose attributes are read from the
 * cursor on demand. It has no primary key, geometry or raster, so those getters return null.
 * Renditions are fixed when it is built.
 */
package com.zalberio.dp.databinding;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.util.AttributeFactory;
import com.zalberio.graphics.Rendition;

import java.io.Serializable;
import java.sql.ResultSet;

public class ResultSetFeature implements Feature, Serializable
{
	/**
	 * The cursor is not copied, so attribute reads return whatever row the result set is
	 * positioned on when they are called.
	 */
	ResultSet resultSet = null;
	Rendition rendition;
	Rendition labelRendition;

	ResultSetFeature(ResultSet resultSet)
	{
		this(resultSet,null,null); 
	}

	ResultSetFeature(ResultSet resultSet, Rendition rend, Rendition labelRend)
	{
		this.resultSet = resultSet;		
		this.rendition = rend;
		this.labelRendition = labelRend;
	}

	public PrimaryKey getPrimaryKey() throws Exception
	{
		return null;
	}

	public Geometry getGeometry() throws Exception
	{
		return null;
	}

	public int getAttributeCount()
	{
			try
			{
					return resultSet.getMetaData().getColumnCount();
			}
			catch (Exception e)
			{
					// Any metadata failure is reported as a count of -1 rather than thrown.
					return -1;
			}
	}

	public Attribute getAttribute(int index) throws Exception
	{
			// Feature indexes start at zero and JDBC columns at one, so index 0 reads column 1.
			return AttributeFactory.getAttribute(resultSet.getObject(index+1));
	}

	public com.zalberio.graphics.Rendition getRendition() throws Exception
	{
		return rendition ;
	}
	
	public com.zalberio.graphics.Rendition getLabelRendition() throws Exception
	{
		return labelRendition ;
	}

	public MIRaster getRaster() throws Exception
	{
			return null;
	}
}
