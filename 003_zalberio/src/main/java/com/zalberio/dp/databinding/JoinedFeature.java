package com.zalberio.dp.databinding;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;

import java.io.Serializable;
import java.sql.Date;
import java.sql.ResultSet;

/**
 * Joins a spatial feature with the current row of the attribute result set: indexes below the
 * feature's attribute count come from the feature, the rest from the row.
 */
public class JoinedFeature implements Feature, Serializable{


	private Feature feature = null;
	private ResultSet resultSet = null;
	private TableInfo tableInfo = null;
	private int columnCount = 1;

	JoinedFeature(Feature feature, ResultSet resultSet, String[] joinColumns, TableInfo tableInfo)
	{
		this.feature = feature;
		this.resultSet = resultSet;
		this.tableInfo = tableInfo;
		this.columnCount = joinColumns.length;
	}

	/**
	 * Returns the PrimaryKey of the Feature.
	 * @return The Feature's PrimaryKey.
	 */
	public PrimaryKey getPrimaryKey() throws Exception
	{
		return feature.getPrimaryKey();
	}

	/**
	 * Returns the geographic Feature's Geometry.
	 * @return The JoinedFeature's Geometry.
	 */
	public Geometry getGeometry() throws Exception
	{
		return feature.getGeometry();
	}

	/**
	 * Returns the attribute count of the JoinedFeature.
	 * @return The JoinedFeature's attribute count.
	 */
	public int getAttributeCount()
	{
		try{
			return tableInfo.getColumnCount();
		}catch(Exception e){return -1;}
	}

	/**
	 * Returns an Attribute used by the JoinedFeature.  An Attribute may come from the geographic Feature or from the JDBC attribute data.
	 * @param index The index of the requested Attribute.
	 * @return The Attribute at a given index.
	 */
	public Attribute getAttribute(int index) throws Exception
	{
		if(index < feature.getAttributeCount())
			return feature.getAttribute(index);
		// No matching row: an empty Attribute typed by the column type, or null for type 0.
		if(resultSet == null && index < getAttributeCount())
		{
			// no matching row: an empty Attribute of the column's type
			Attribute attribute = null;
			switch(tableInfo.getColumnType(index)){
				case 0: break;
				case 1: attribute = new Attribute((Boolean) null); break;
				case 2: attribute = new Attribute((Byte) null); break;
				case 3:
				case 4:
					attribute = new Attribute((Integer) null); break;
				case 5:
				case 6:
				case 9:
					attribute = new Attribute((Double) null); break;
				case 7: attribute = new Attribute((String) null); break;
				case 8: attribute = new Attribute((Date) null); break;
				default: throw new Exception("Feature has unknown data type: " + tableInfo.getColumnType(index));
			}
			return attribute;
		}else if(index >= getAttributeCount())
			throw new IndexOutOfBoundsException(index + ">" + getAttributeCount());
		// E.g. with 4 spatial attributes, index 4 reads result column 1 and index 6 reads column
		// 3.
		int rsIndex = index - feature.getAttributeCount() + 1;
		int type = tableInfo.getColumnType(index);
		Attribute attribute = new Attribute();
		switch(type){
			case 1:
				attribute.set(resultSet.getBoolean(rsIndex));
				// SQL NULL becomes false, 0 or 0.0 for these types, so it can't be told from a
				// stored zero; only types 7 and 8 keep null.
				if(resultSet.wasNull())
					attribute.set(false);
				break;
			case 2:
				attribute.set(resultSet.getInt(rsIndex));
				if(resultSet.wasNull())
					attribute.set(0);
				break;
			case 3:
				attribute.set(resultSet.getShort(rsIndex));
				if(resultSet.wasNull())
					attribute.set(0);
				break;
			case 4:
				attribute.set(resultSet.getInt(rsIndex));
				if(resultSet.wasNull())
					attribute.set(0);
				break;
			case 5:
			case 6:
			case 9:
				attribute.set(resultSet.getDouble(rsIndex));
				if(resultSet.wasNull())
					attribute.set(0.0d);
				break;
			case 7:
				String tempString = resultSet.getString(rsIndex);
				// Strings are trimmed; a null string stays null.
				attribute.set(tempString == null ? tempString : tempString.trim());
				break;
			case 8: attribute.set(resultSet.getDate(rsIndex)); break;
			default: throw new Exception("Feature has unknown data type: " + type);
		}
		return attribute;
	}

	/**
	 * Returns the geographic Feature's Rendition.
	 * @return The JoinedFeature's Rendition.
	 */
	public Rendition getRendition() throws Exception
	{
		return feature.getRendition();
	}

	/**
	 * Returns the geographic Feature's LabelRendition.
	 * @return The JoinedFeature's LabelRendition.
	 */
	public Rendition getLabelRendition() throws Exception
	{
		return feature.getLabelRendition();
	}

	/**
	 * Returns the geographic Feature's MIRaster.
	 * @return The JoinedFeature's MIRaster.
	 */
	public MIRaster getRaster() throws Exception
	{
		return feature.getRaster();
	}
}
