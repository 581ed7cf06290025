/*
 * Presents one leaf-table feature as a seamed-table feature, optionally extended by a trailing
 * table_name attribute and a matching extra primary-key part. SeamedFeatureSet refills a single
 * instance through set for each feature it returns, so a held reference changes on the next fetch.
 * The remaining calls pass straight through to the wrapped leaf feature.
 */
package com.zalberio.dp.seamed;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.graphics.Rendition;

class SeamedFeature implements Feature 
{
	private Feature m_feature;
	private Rendition m_rendition;
	/**
	 * Position of the table_name attribute, equal to the leaf attribute count; it is set only when
	 * the column was requested and otherwise stays -1, which no index matches.
	 */
	private int m_tableNameIndex = NO_TABLE_NAME;
	private String m_tableName = null;

    private boolean m_bContainsBaseColName = false;

	static private final int NO_TABLE_NAME = -1;

	public SeamedFeature() {
	}

	/**
	 * Null unless table_name was requested; otherwise it is the leaf key copied plus the table
	 * name, so leaf key (42) from roads_a gives (42, "roads_a"), the form that
	 * getNextFeatureForPrimaryKey splits back apart.
	 */
	public PrimaryKey getPrimaryKey() throws Exception 
	{
        PrimaryKey pkey = null;
		if (m_bContainsBaseColName) 
		{
            PrimaryKey leafKey = m_feature.getPrimaryKey();
            int nColCount = leafKey.getAttributeCount();
            Attribute[] pkeyAttr = new Attribute[nColCount + 1];
            for (int i=0; i<nColCount; i++)
            {
                pkeyAttr[i] = new Attribute(leafKey.getAttribute(i));
            }
            pkeyAttr[nColCount] = new Attribute(m_tableName);
            pkey = new PrimaryKey(pkeyAttr);
        }
		return pkey;
    }

	public Geometry getGeometry() throws Exception 
	{
		return (m_feature.getGeometry());
	}

	public int getAttributeCount() 
	{
		final int addTableName =
			(m_bContainsBaseColName ? 1 : 0);
		return (m_feature.getAttributeCount() + addTableName);
	}

	public Attribute getAttribute(int index) throws Exception 
	{
		if (m_tableNameIndex == index)
			return new Attribute(m_tableName);
			
		return (m_feature.getAttribute(index));
	}

	public Rendition getRendition() 
	{
		return m_rendition;
	}

	public Rendition getLabelRendition() throws Exception 
	{
		return (m_feature.getLabelRendition());
	}

	public MIRaster getRaster() throws Exception 
	{
		return (m_feature.getRaster());
	}

	protected void set(Feature parent, Rendition baseRendition, String tableName,
                       boolean bContains)
		throws Exception
	{
		m_bContainsBaseColName = bContains;
		if (m_bContainsBaseColName) 
		{
			// Taken from the current leaf feature so the extra attribute sits directly after the
			// leaf's own attributes.
			m_tableNameIndex = parent.getAttributeCount();
		}
		m_tableName = new String(tableName);
		set(parent, baseRendition);
	}

	protected void set(Feature parent, Rendition baseRendition)
		throws Exception
	{
		m_feature = parent;
		m_rendition = parent.getRendition();
		// A feature with its own rendition has the leaf set's default merged into it; a feature
		// without one uses that default as is.
		if (m_rendition == null)
		{
			m_rendition = baseRendition;
		} 
		else 
		{
			m_rendition.merge(baseRendition, false);
		}
	}
}
