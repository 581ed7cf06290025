package com.zalberio.dp.util;

import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;

/**
 * A feature set that passes every call on to another one; subclasses change what they need.
 */
public class FeatureSetWrapper implements FeatureSet
{
	private final FeatureSet m_featureSet;
	private final QueryParams m_queryParams;
	private final Object m_userData;

	/**
	 * @param featureSet the wrapped set
	 * @param queryParams the parameters of the query that made it (null gives the defaults)
	 * @param userData any object the subclass keeps with the set
	 */
	public FeatureSetWrapper(FeatureSet featureSet, QueryParams queryParams, Object userData)
	{
		m_featureSet = featureSet;
		// Replaced by default parameters so subclasses read getQueryParams without a null check,
		// as ClippedFeatureSet does.
		m_queryParams = (queryParams == null) ? new QueryParams() : queryParams;
		m_userData = userData;
	}

	protected QueryParams getQueryParams()
	{
		return m_queryParams;
	}

	protected Object getUserData()
	{
		return m_userData;
	}

	public Feature getNextFeature() throws Exception
	{
		// Subclasses that filter override this and call it to pull from the wrapped set.
		return m_featureSet.getNextFeature();
	}

	public void dispose() throws Exception
	{
		// Disposing the wrapper disposes the wrapped set, which it treats as its own.
		m_featureSet.dispose();
	}

	public Rendition getRendition() throws Exception
	{
		return m_featureSet.getRendition();
	}

	public TableInfo getTableInfo() throws Exception
	{
		return m_featureSet.getTableInfo();
	}

	public boolean isRewindable()
	{
		return m_featureSet.isRewindable();
	}

	public void rewind() throws Exception
	{
		// Only the wrapped set rewinds; a subclass with state of its own must reset it.
		m_featureSet.rewind();
	}
}
