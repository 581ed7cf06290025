package com.zalberio.dp.util;

import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes any feature set rewindable: the features are copied as they are first read, and read
 * again from the copies after a rewind.
 */
public class RewindableFeatureSet implements FeatureSet
{
	private FeatureSet m_featureSet;
	/**
	 * Every feature read is held until dispose, so memory grows with the size of the set.
	 */
	private final List m_features = new ArrayList();
	private int m_next;
	private boolean m_exhausted;
	private TableInfo m_tableInfo;
	private Rendition m_rendition;

	public RewindableFeatureSet(FeatureSet featureSet) throws Exception
	{
		m_featureSet = featureSet;
		// Table info and rendition are taken now, so they stay available after the source is
		// disposed.
		m_tableInfo = featureSet.getTableInfo();
		m_rendition = featureSet.getRendition();
	}

	public Feature getNextFeature() throws Exception
	{
		// Features already copied are served first. After a rewind they are replayed before the
		// source is read any further.
		if (m_next < m_features.size())
		{
			return (Feature)m_features.get(m_next++);
		}
		// Once the source has ended it is disposed and never read again.
		if (m_exhausted)
		{
			return null;
		}
		Feature f = m_featureSet.getNextFeature();
		if (f == null)
		{
			// everything is held now: the source is no longer needed
			m_exhausted = true;
			m_featureSet.dispose();
			return null;
		}
		// the source may reuse its feature object, so a copy is kept
		Feature copy = new FeatureImpl(f);
		m_features.add(copy);
		// m_next now equals the list size again, so the next call reads from the source.
		m_next++;
		return copy;
	}

	/** Releases the source (if it is not yet read to its end) and the copies. */
	public void dispose() throws Exception
	{
		if (!m_exhausted)
		{
			m_exhausted = true;
			m_featureSet.dispose();
		}
		m_features.clear();
		m_next = 0;
	}

	public Rendition getRendition()
	{
		return m_rendition;
	}

	public TableInfo getTableInfo()
	{
		return m_tableInfo;
	}

	public boolean isRewindable()
	{
		return true;
	}

	/** The next call to getNextFeature returns the first feature again. */
	public void rewind()
	{
		// After dispose the list is empty and the source is marked ended, so a rewind then gives
		// only null.
		m_next = 0;
	}
}
