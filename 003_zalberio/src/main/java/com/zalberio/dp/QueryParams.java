package com.zalberio.dp;

import com.zalberio.util.ParamList;

import java.io.Serializable;

/**
 * Says what a query returns with each feature (geometry, renditions, key, label point, raster)
 * and how its spatial search matches (SearchType).
 */
public class QueryParams implements Serializable
{
	/** Returns every part of the features. */
	public static final QueryParams ALL_PARAMS = new QueryParams(true, true, true, true, true, true, SearchType.mbr);

	/** The parameters used when a caller gives none. */
	public static QueryParams m_defaultQP = new QueryParams();

	/**
	 * Each flag says whether a query returns that part of every feature.
	 */
	private boolean geometry;
	private boolean rendition;
	private boolean primaryKey;
	private boolean labelPoint;
	private boolean raster;
	private boolean labelRendition;
	private SearchType searchType;

	/**
	 * Returns geometry, renditions and raster, without primary key or label point, with an
	 * mbr search.
	 */
	public QueryParams()
	{
		// The order of the arguments is geometry, rendition, primaryKey, labelPoint, raster,
		// labelRendition.
		this(true, true, false, false, true, true, SearchType.mbr);
	}

	/**
	 * Copies other; null gives the defaults.
	 */
	public QueryParams(QueryParams other)
	{
		// Set the defaults first so that a null other leaves them in place.
		this();
		if (other != null)
		{
			geometry = other.geometry;
			rendition = other.rendition;
			primaryKey = other.primaryKey;
			labelPoint = other.labelPoint;
			raster = other.raster;
			labelRendition = other.labelRendition;
			searchType = other.searchType;
		}
	}

	/**
	 * The label rendition follows the rendition flag.
	 */
	public QueryParams(boolean geometry, boolean rendition, boolean primaryKey, boolean labelPoint,
			boolean raster, SearchType searchType)
	{
		this(geometry, rendition, primaryKey, labelPoint, raster, rendition, searchType);
	}

	public QueryParams(boolean geometry, boolean rendition, boolean primaryKey, boolean labelPoint,
			boolean raster, boolean labelRendition, SearchType searchType)
	{
		this.geometry = geometry;
		this.rendition = rendition;
		this.primaryKey = primaryKey;
		this.labelPoint = labelPoint;
		this.raster = raster;
		this.labelRendition = labelRendition;
		this.searchType = searchType;
	}

	public boolean getGeometry()
	{
		return geometry;
	}

	public void setGeometry(boolean geometry)
	{
		this.geometry = geometry;
	}

	/**
	 * Rendition and labelRendition have no setters; they are fixed when the object is built.
	 */
	public boolean getRendition()
	{
		return rendition;
	}

	public boolean getPrimaryKey()
	{
		return primaryKey;
	}

	public void setPrimaryKey(boolean primaryKey)
	{
		this.primaryKey = primaryKey;
	}

	public boolean getLabelPoint()
	{
		return labelPoint;
	}

	public void setLabelPoint(boolean labelPoint)
	{
		this.labelPoint = labelPoint;
	}

	public boolean getRaster()
	{
		return raster;
	}

	public void setRaster(boolean raster)
	{
		this.raster = raster;
	}

	public boolean getLabelRendition()
	{
		return labelRendition;
	}

	/** @return the search type; may be null, which the feature sets read as mbr */
	public SearchType getSearchType()
	{
		return searchType;
	}

	public void setSearchType(SearchType searchType)
	{
		this.searchType = searchType;
	}

	/**
	 * The parameters as the feature sets read them: "GetGeometry", "GetRendition",
	 * "getlabelrendition", "GetPrimaryKey", "GetLabelPoint", "GetRaster" and "SearchMethod"
	 * (the search type's value, 1 when there is none).
	 */
	public ParamList getParamList()
	{
		ParamList pl = new ParamList();
		pl.put("GetGeometry", geometry);
		pl.put("GetRendition", rendition);
		pl.put("getlabelrendition", labelRendition);
		pl.put("GetPrimaryKey", primaryKey);
		pl.put("GetLabelPoint", labelPoint);
		pl.put("GetRaster", raster);
		pl.put("SearchMethod", searchType == null ? 1 : searchType.getValue());
		return pl;
	}
}
