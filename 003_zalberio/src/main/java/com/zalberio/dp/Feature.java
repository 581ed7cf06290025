package com.zalberio.dp;

import com.zalberio.graphics.Rendition;

/**
 * A row of a table: its key, attributes, geometry, raster and renditions.
 */
public interface Feature
{
	public PrimaryKey getPrimaryKey() throws Exception;

	public Geometry getGeometry() throws Exception;

	public int getAttributeCount();

	public Attribute getAttribute(int index) throws Exception;

	public MIRaster getRaster() throws Exception;

	public Rendition getRendition() throws Exception;

	public Rendition getLabelRendition() throws Exception;
}
