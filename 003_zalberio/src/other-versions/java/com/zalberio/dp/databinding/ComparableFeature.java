/*
 * Wraps a Feature so that features can be sorted by key attributes. Every Feature method passes
 * straight through to the wrapped feature. compareTo orders two wrappers by the attributes at the
 * stored column indexes, taken in turn until one differs. With copy set, the wrapped feature is a
 * FeatureImpl built from the given one rather than the given one itself.
 */
package com.zalberio.dp.databinding;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.graphics.Rendition;

import java.io.Serializable;

/**
 * A comparable Feature, allowing it to be sorted in a list data structure.
 */

public class ComparableFeature implements Comparable, Feature, Serializable
{

	private Feature feature = null;
	/**
	 * Attribute indexes that form the sort key. compareTo reads them from this instance and uses
	 * them for both sides.
	 */
	private int[] columns = new int[]{0};

	public ComparableFeature(Feature feature, int[] columns, boolean copy) throws Exception
	{
		if(copy)
			this.feature = new FeatureImpl(feature);
		else
			this.feature = feature;
		this.columns = columns;
	}

	public Attribute getAttribute(int index) throws Exception {
		return feature.getAttribute(index);
	}

	public int getAttributeCount() {
		return feature.getAttributeCount();
	}

	public Geometry getGeometry() throws Exception {
		return feature.getGeometry();
	}

	public Rendition getLabelRendition() throws Exception {
		return feature.getLabelRendition();
	}

	public PrimaryKey getPrimaryKey() throws Exception {
		return feature.getPrimaryKey();
	}

	public MIRaster getRaster() throws Exception {
		return feature.getRaster();
	}

	public Rendition getRendition() throws Exception {
		return feature.getRendition();
	}

	public int compareTo(Object other)
	{
		if(other instanceof ComparableFeature)
		{
			ComparableFeature gcf = (ComparableFeature) other;
			try{
				int colIndex = 0;
				int compare;
				// The first index is always compared. For example, keys (3,"A") and (3,"B") tie on
				// the first column, so the loop goes on and the second column decides.
				do
				{
					compare = feature.getAttribute(columns[colIndex]).compare(gcf.getAttribute(columns[colIndex]));
					colIndex++;
				}while(compare == 0 && colIndex< columns.length);
				return compare;
			}catch(Exception e)
			{
				e.printStackTrace();
				return 0;
			}
		}else{
			throw new IllegalArgumentException("Invalid argument, must be of type ComparableFeature.");
		}
	}
}
