package com.zalberio.dp.util;

import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.util.GeoUtilities;

/**
 * Returns only the features of another set whose geometry matches a region, as the query's
 * SearchType says (mbr when it has none). Features without a geometry are left out.
 */
public class ClippedFeatureSet extends FeatureSetWrapper
{
	private final int m_searchMethod;

	public ClippedFeatureSet(FeatureSet featureSet, QueryParams queryParams, Geometry region)
	{
		super(featureSet, queryParams, region);
		SearchType type = getQueryParams().getSearchType();
		// Resolved once here, so every feature is matched with the same method; a query without a
		// search type uses mbr.
		m_searchMethod = (type == null) ? SearchType.mbr.getValue() : type.getValue();
	}

	/** @return the region the features are matched against */
	public Geometry getRegion()
	{
		// The region travels as the wrapper's user data, set by the constructor.
		return (Geometry)getUserData();
	}

	public Feature getNextFeature() throws Exception
	{
		Feature f;
		// Skips features until one matches; null comes back only once the wrapped set has no more
		// features.
		while ((f = super.getNextFeature()) != null)
		{
			Geometry g = f.getGeometry();
			if (g != null && GeoUtilities.isGeometryInFeature(g, getRegion(), m_searchMethod))
			{
				return f;
			}
		}
		return null;
	}
}
