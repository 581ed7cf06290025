/*
 * Walks an array of attribute values, returning one feature for each non-null entry and skipping
 * null ones. A single feature, with a one-slot attribute array and an optional point geometry, is
 * built once in the constructor and refilled by every getNextFeature call, so a returned feature
 * changes on the next call. When values is given it holds interleaved x/y pairs, two per
 * attribute, and rewind moves the cursor back to the first entry.
 */
package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;

/**
 * A <code>FeatureSet</code> that returns one feature for each non-null grid
 * cell value. When point coordinates are given, each feature also carries a
 * point geometry at the matching x/y pair.
 */
public class GridCellValueFeatureSet implements FeatureSet
{
	private RasterTableInfo tableInfo;
	private Attribute[] attributes;
	private double[] values;
	/**
	 * index is the cursor into attributes; count stays fixed at attributes.length.
	 */
	private int index, count;
	
	private FeatureImpl feature;
	private Attribute[] featureAttributes;
	private PointGeometryImpl point;
	
	public GridCellValueFeatureSet(RasterTableInfo tableInfo, CoordSys coordSys, Attribute[] attributes, double[] values)
	{
		this.tableInfo = tableInfo;
		this.attributes = attributes;
		this.values = values;
		this.index = 0;
		this.count = attributes.length;

		feature = new FeatureImpl();
		featureAttributes = new Attribute[1];
		feature.setAttributes(featureAttributes);
		if (this.values != null)
		{
			point = new PointGeometryImpl();
			point.setCoordSys(coordSys);
			feature.setGeometry(point);
		}
	}
	

	// Standard FeatureSet method implementations follow
	
	public Feature getNextFeature() throws Exception
	{
		Feature feature = null;
		
		while (index < count)
		{
			Attribute attribute = attributes[index];
			
			if (attribute != null)
			{
				// For index 3, x is values[6] and y is values[7]; without values both are 0 and
				// prepareFeature ignores them, because no point exists.
				double x = (values != null) ? values[2*index] : 0;
				double y = (values != null) ? values[2*index+1] : 0;
				feature = prepareFeature(attribute, x, y);
				++index;
				break;
			}
			++index;
		}

		return feature;
	}
	
	
	private Feature prepareFeature(Attribute value, double x, double y)
	{
		featureAttributes[0] = value;
		if (point != null)
			point.setPoint(x, y);
		return feature;
	}


	public void dispose() throws Exception
	{}


	public Rendition getRendition() throws Exception
	{
		return null;
	}


	public TableInfo getTableInfo() throws Exception
	{
		return tableInfo;
	}


	public boolean isRewindable()
	{
		return true;
	}


	public void rewind() throws Exception
	{
		index = 0;
	}
}
