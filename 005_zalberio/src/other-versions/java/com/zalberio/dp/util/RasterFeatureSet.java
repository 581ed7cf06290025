package com.zalberio.dp.util;

import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;

/**
 * Implementation of FeatureSet that contains
 * a single Rendition.
 */
public class RasterFeatureSet implements FeatureSet
{
	private TableInfo m_tableInfo;
	private Rendition m_rendition;
	private boolean   m_bUsed;
	private Feature   m_feature;

	/**
	 * @param tableInfo TableInfo to use in FeatureSet
	 * @param rendition Rendition to wrap up in FeatureSet
	 */
    public RasterFeatureSet(TableInfo tableInfo, Rendition rendition)
    {
		// No feature is wrapped here, so getNextFeature always returns null and only the rendition
		// is available.
		this(tableInfo, rendition, null);
    }

   public RasterFeatureSet(TableInfo tableInfo, Rendition rendition, Feature feature)
    {
        m_tableInfo = tableInfo;
        m_rendition = rendition;
		m_feature   = feature;
    }

	public void dispose()
	{
	}

	/**
	 * Yields the wrapped feature once, then null until rewind. With no feature given, it yields
	 * null straight away.
	 */
	public Feature getNextFeature()
	{
		Feature feature = null;

		if (!m_bUsed)
		{
			feature = m_feature;
			m_bUsed = true;
		}
		return feature;
	}

	 public Rendition getRendition()
	 {
		return m_rendition;
	 }

	/**
	 * Returns the <code>TableInfo</code> for this <code>FeatureSet</code>.
	 * @return the <code>TableInfo</code>
	 */
	public TableInfo getTableInfo()
	{
		return m_tableInfo;
	}

	/**
	 * Indicates whether this <code>FeatureSet</code> is capable of
	 * having <code>rewind</code> called on it.
	 * @return <code>true</code> if <code>rewind</code> can be called
	 * on it, else <code>false</code>
	 */
	public boolean isRewindable()
	{
		return true;
	}

	public void rewind()
	{
		m_bUsed = false;
	}
}
