/*
 * Returns features for the record IDs supplied by an IDIterator, skipping records the data file
 * marks deleted. For each record it looks up the block offset in the ID file and reads the map
 * object from that block. A single m_feature object is filled in and returned on every call, so
 * its contents change on the next call. When the iterator runs out, the set disposes itself and
 * returns null.
 */
package com.zalberio.dp.tab.map;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Feature;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.tab.IDReader;
import com.zalberio.dp.tab.TABFileGroup;

// MapFeatureSet implementation that retrieves
// map objects by record ID's

public class QueryByIDFeatureSet extends MapFeatureSet
{
	/**
	 * This field initializer runs after the superclass constructor returns, so it depends on
	 * m_fileGroup already being set there.
	 */
	protected IDReader      m_fileID = m_fileGroup.getIDReader();
	protected MapFileBlock  m_block;

	private IDIterator m_ids;

	public QueryByIDFeatureSet(TABFileGroup fileGroup, String tables[], CoordSys coordsys, QueryParams params,
	 IDIterator ids) throws Exception
	{
		super(fileGroup, tables, coordsys, params);

		m_ids = ids;

		// The block and reader exist only when geometry or rendition is requested; getNextFeature
		// checks the same condition before it uses them.
		if (m_bGeometry || m_bRendition)
		{
			m_block          = new MapFileBlock(m_fileMAP);
			m_geometryReader = new MapGeometryReader(m_fileMAP, coordsys);
		}
	}

	public Feature getNextFeature() throws Exception
	{
		if (!m_ids.hasNext())
		{
			dispose();
			return null;
		}
		int recid = m_ids.getNextId();
		// Deleted records are skipped, and running out of IDs during the skip also ends the set.
		while (m_fileDAT.isDeleted(recid))
		{
			if (!m_ids.hasNext())
			{
				dispose();
				return null;
			}
			recid = m_ids.getNextId();
		}

		int block;

		m_feature.setRecordIndex(recid);

		// An offset of zero or less means the record has no map object, so the feature gets null
		// geometry and renditions.
		if ((m_bGeometry || m_bRendition) && (block = m_fileID.getOffset(recid)) > 0)
		{
			m_block.readBlock(block);

			MapGeometry geom = m_geometryReader.read(m_block);

			if (geom != null)
			{
				if (m_bGeometry)
				{
					geom.setReturnLabelPoint(m_bLabelPoint);
					m_feature.setGeometry(geom);
					m_feature.setRendition(m_bRendition?geom.getRendition():null);
				}
				else
				{
					m_feature.setGeometry(null);
					m_feature.setRendition(m_bRendition?geom.getRendition():null);
				}
			}
			else
			{
				m_feature.setGeometry(null);
				m_feature.setRendition(null);
			}
			m_feature.setLabelRendition(m_bLabelRendition?m_feature.computeLabelRendition():null);
		}
		else
		{
			m_feature.setGeometry(null);
			m_feature.setRendition(null);
			m_feature.setLabelRendition(null);
		}

		return m_feature;
	}
}
