/*
 * Hands out one fixed feature once, then null until rewind clears the consumed flag; the table
 * info and rendition given are returned as they are.
 */
package com.zalberio.dp.util;

import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;

/**
 * <p/> Implements a <code>FeatureSet</code> that returns at most one
 * feature, together with a <code>Rendition</code> and table info.
 */

public class RasterFeatureSet implements FeatureSet
{
	private TableInfo tableInfo;
	private Rendition rendition;
	private Feature feature;
	/**
	 * consumed starts false, so the first getNextFeature returns the feature; the two-argument
	 * constructor passes null, so such a set yields no feature.
	 */
	private boolean consumed;


	public RasterFeatureSet(TableInfo tableInfo, Rendition rendition)
	{
		this(tableInfo, rendition, null);
	}


	public RasterFeatureSet(TableInfo tableInfo, Rendition rendition,
			Feature feature)
	{
		this.tableInfo = tableInfo;
		this.rendition = rendition;
		this.feature = feature;
	}


	public void dispose()
	{
	}


	public Feature getNextFeature()
	{
		Feature f = null;
		if (!consumed)
		{
			f = feature;
			consumed = true;
		}
		return f;
	}


	public Rendition getRendition()
	{
		return rendition;
	}


	public TableInfo getTableInfo()
	{
		return tableInfo;
	}


	public boolean isRewindable()
	{
		return true;
	}


	public void rewind()
	{
		consumed = false;
	}

}
