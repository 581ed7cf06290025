/*
 * Holds the description of one image-builder table: its name, coordinate system, raster flag,
 * bounds, image and metadata URLs, client, user and app identifiers, and a layer stack number, all
 * set once in the constructor. It reports a table with no columns: the column count is zero, name
 * lookup gives -1, and the index-based column lookups always throw.
 */
package com.zalberio.dp.globexplorer.imagebuilder;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.TableInfo;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.ParamList;

import java.net.URL;

public class ImageBuilderTableInfo implements TableInfo
{

	private String		m_name;
	private CoordSys	m_coordsys;
	private boolean		m_bHasRaster;
	private DoubleRect	m_bounds;
	private URL			m_imageUrl;
	private URL			m_metadataUrl;
	private String		m_clientId;
	private String		m_userId;
	private String		m_appId;
	private int			m_layerStack;

	/**
	 * Arguments are stored as given, unchecked; note that appId comes before userId here.
	 */
	public ImageBuilderTableInfo(String name, CoordSys coordsys, boolean hasRaster, DoubleRect bounds, URL imageUrl, URL metadataUrl,
			String clientId, String appId, String userId, int layerStack)
	{
		this.m_name = name;
		this.m_coordsys = coordsys;
		this.m_bHasRaster = hasRaster;
		this.m_bounds = bounds;
		this.m_imageUrl = imageUrl;
		this.m_metadataUrl = metadataUrl;
		this.m_clientId = clientId;
		this.m_appId = appId;
		this.m_userId = userId;
		this.m_layerStack = layerStack;
	}

	public String getName() throws Exception
	{
		return m_name;
	}

	public CoordSys getCoordSys() throws Exception
	{
		return m_coordsys;
	}

	public int getColumnCount() throws Exception
	{
		return 0;
	}

	public String getColumnName(int index) throws Exception
	{
		// With a column count of zero no index is valid, so even 0 is rejected.
		throw new IllegalArgumentException("Column index out of bounds: " + index);
	}

	public int getColumnIndex(String name) throws Exception
	{
		// Any name, including null, yields -1 because no columns exist.
		return -1;
	}

	public int getColumnType(int index) throws Exception
	{
		throw new IllegalArgumentException("Column index out of bounds: " + index);
	}

	public int[] getPrimaryKeyInfo() throws Exception
	{
		// Returns null rather than an empty array, so callers must check before indexing.
		return null;
	}

	public boolean hasRaster() throws Exception
	{
		return m_bHasRaster;
	}

	public DoubleRect getBounds() throws Exception
	{
		return m_bounds;
	}

	/**
	 * The table is described by its name.
	 */
	public ParamList getTableDesc() throws Exception
	{
		ParamList desc = new ParamList();
		// A null name gives an empty ParamList with no "tablename" entry.
		if (m_name != null)
		{
			desc.put("tablename", m_name);
		}
		return desc;
	}

	public URL getImageUrl()
	{
		return m_imageUrl;
	}

	public URL getMetadataUrl()
	{
		return m_metadataUrl;
	}

	public String getClientId()
	{
		return m_clientId;
	}

	public String getUserId()
	{
		return m_userId;
	}

	public String getAppId()
	{
		return m_appId;
	}

	public int getLayerStack()
	{
		return m_layerStack;
	}
}
