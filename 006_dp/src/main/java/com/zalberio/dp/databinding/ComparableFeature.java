/*
 * Wraps a feature, in a new FeatureImpl when copy is true, so that a list of features can be
 * sorted by the attributes at given join positions. It carries a mark that BindFeatureSet sets
 * once the feature has matched a bound row. Each Feature method calls the wrapped feature.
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
 * A feature implementation for data binding.
 *
 */
public class ComparableFeature implements Comparable, Feature, Serializable {
	private Feature feature = null;
	private int[] joinIndexes = {0};
	private boolean marked = false;

	/**
	 * Constructs a <code>ComparableFeature</code>.
	 */
	public ComparableFeature(Feature f, int[] joinIndexes, boolean copy) throws Exception  {
		if (copy) {
			feature = new FeatureImpl(f);
		} else {
			feature = f;
		}
		this.joinIndexes = joinIndexes;
	}
	
	public Attribute getAttribute(int i) throws Exception {
		return feature.getAttribute(i);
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
	
	/**
	 * Compares a feature to another. Types must be of ComparableFeature
	 */
	public int compareTo(Object obj) {
		if (!(obj instanceof ComparableFeature)) {
			throw new IllegalArgumentException("Invalid argument, must be of type ComparableFeature.");
		}
		ComparableFeature feat = (ComparableFeature) obj;
		int cmp = 0;
		try {
			// Compares the join attributes in order and stops at the first that differs; both
			// features are read at this feature's join positions. If reading an attribute fails,
			// the trace is printed and the result so far is returned, which is 0 when the first
			// read fails.
			for (int i = 0; i < joinIndexes.length && cmp == 0; i++) {
				Attribute dStAtt = feature.getAttribute(joinIndexes[i]);
				Attribute qStAtt = feat.getAttribute(joinIndexes[i]);
				cmp = dStAtt.compare(qStAtt);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		
		return cmp;
	}

	void setMarked(boolean marked) {
		this.marked = marked;
	}
	
	boolean isMarked() {
		return marked;
	}
}
