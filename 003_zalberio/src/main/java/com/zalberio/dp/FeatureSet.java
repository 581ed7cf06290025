package com.zalberio.dp;

import com.zalberio.graphics.Rendition;

/**
 * A cursor over the features a query returns.
 */
public interface FeatureSet
{
	/** @return the next feature, or null when there are no more */
	public Feature getNextFeature() throws Exception;

	/** Releases the resources held by the set. */
	public void dispose() throws Exception;

	/** @return the default rendition of the features */
	public Rendition getRendition() throws Exception;

	/** @return the description of the columns of the features */
	public TableInfo getTableInfo() throws Exception;

	/** @return true if rewind may be called */
	public boolean isRewindable();

	/** Restarts the set at its first feature. */
	public void rewind() throws Exception;
}
