/*
 * Returns map objects by walking the map file's quad-tree index depth-first, pruning with an
 * integer search rectangle in file coordinates. Each candidate then gets a finer test against the
 * original rectangle, a point, or a region geometry. m_blocks holds one block per tree level and
 * m_currentLevel is the current depth. Each block keeps its read position, so a call to
 * getNextFeature resumes right after the object the previous call returned. The returned feature
 * object is reused across calls.
 */
package com.zalberio.dp.tab.map;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.tab.TABFileGroup;
import com.zalberio.dp.util.SearchBoxUtil;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.GeoUtilities;
import com.zalberio.util.IntRect;
import com.zalberio.util.LinearRing;
import com.zalberio.util.Polygon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// MapFeatureSet implementation that retrieves
// map objects which intersect a rectangular region (given by the quad-tree index)

public class QueryByRectFeatureSet extends MapFeatureSet
{
	/**
	 * The search rectangle in the file's integer coordinates. It stays null when only the base
	 * constructor runs, and then testRect accepts everything.
	 */
	protected IntRect m_searchRect;
	/**
	 * The search area in the caller's coordinate system, used for the exact rectangle and point
	 * tests.
	 */
	protected DoubleRect m_originalRect;

	protected DoublePoint m_searchPoint;

	protected VectorGeometry m_searchGeometry;

	protected SearchType m_searchMethod = SearchType.mbr;

	protected MapIndexRecord m_indexRecord;

	protected MapFileBlock m_blocks[] = null;

	protected int m_currentLevel = 0;

	protected boolean m_bFirstTime = true;

	public QueryByRectFeatureSet(TABFileGroup fileGroup, String tables[], CoordSys coordsys, QueryParams params)
	 throws Exception
	{
		super(fileGroup, tables, coordsys, params);

		m_geometryReader = new MapGeometryReader(m_fileMAP, coordsys);
		m_indexRecord    = new MapIndexRecord();

		// Each level gets its own block, and the root is read from m_FirstBlockOffset. If that
		// offset is not positive, m_blocks is set to null and the first getNextFeature call
		// returns null.
		if (m_fileMAP.m_mapHeader.m_NumLevels > 0)
		{
			m_blocks = new MapFileBlock[m_fileMAP.m_mapHeader.m_NumLevels];
			for (int i=0;i<m_fileMAP.m_mapHeader.m_NumLevels;i++)
				m_blocks[i] = new MapFileBlock(m_fileMAP);

			int block = m_fileMAP.m_mapHeader.m_FirstBlockOffset;

			if (block > 0)
				m_blocks[0].readBlock(block);
			else
				m_blocks = null;
		}
	}

	public QueryByRectFeatureSet(TABFileGroup fileGroup, String tables[], CoordSys coordsys, DoubleRect searchRect, QueryParams params)
	 throws Exception
	{
		this(fileGroup, tables, coordsys, params);

		m_originalRect = new DoubleRect(searchRect);
		DoubleRect transformedRect = new DoubleRect();
		// The rectangle goes from the caller's coordinate system into the file's, and is then made
		// integer for the index tests.
		CoordTransform ct_coordsys_to_file = new CoordTransform(coordsys, m_fileMAP.getCoordSys());
		ct_coordsys_to_file.forward(searchRect, transformedRect);
		m_searchRect     = new IntRect(transformedRect);
		m_searchMethod   = params.getSearchType();
	}

	public QueryByRectFeatureSet(TABFileGroup fileGroup, String tables[], CoordSys coordsys, Geometry searchGeometry, QueryParams params)
	 throws Exception
	{
		this(fileGroup, tables, coordsys, params);

		// 3 = region geometry type
		if (searchGeometry.getType() != 3)
			throw new Exception("Search geometry is not a region");

		DoubleRect transformedRect = new DoubleRect();
		// Here the source system is the search geometry's own, not the caller's coordsys.
		CoordTransform ct_coordsys_to_file = new CoordTransform(searchGeometry.getCoordSys(), m_fileMAP.getCoordSys());
		ct_coordsys_to_file.forward(searchGeometry.getBounds(), transformedRect);
		m_searchRect     = new IntRect(transformedRect);
		m_searchMethod   = params.getSearchType();
		// Rewinding first makes the copy start from the geometry's first point.
		searchGeometry.rewind();
		m_searchGeometry = new VectorGeometryImpl((VectorGeometry)searchGeometry, coordsys);
		m_searchPolygons = GeoUtilities.convert(m_searchGeometry);
	}

	public QueryByRectFeatureSet(TABFileGroup fileGroup, String tables[], CoordSys coordsys,
			QueryParams params, DoublePoint searchPoint, CoordSys displayCoordys)
	 throws Exception
	{
		this(fileGroup, tables, coordsys, params);

		// The point search always uses SEARCH_AT_POINT, whatever search type params carries.
		m_searchPoint = new DoublePoint(searchPoint);
		// create a box around the point in the coordsys of the display
		m_originalRect = SearchBoxUtil.CreateBoxForPoint(searchPoint, coordsys, displayCoordys, 6);

		DoubleRect transformedRect = new DoubleRect();
		CoordTransform ct_coordsys_to_file = new CoordTransform(coordsys, m_fileMAP.getCoordSys());
		ct_coordsys_to_file.forward(m_originalRect, transformedRect);
		m_searchRect     = new IntRect(transformedRect);
		m_searchMethod   = SearchType.SEARCH_AT_POINT;
	}

	private boolean testRect(IntRect rect)
	{
		return (m_searchRect == null || rect.intersects(m_searchRect));
	}

	public Feature getNextFeature() throws Exception
	{
		MapFileBlock block;
		MapGeometry geom;
		boolean      gotData;

		if (m_bFirstTime)
		{
			m_bFirstTime = false;

			// This happens only on the first call: if the whole file's bounds miss the search
			// rectangle, or there is no root block, nothing can match.
			if (!testRect(m_fileMAP.m_mapHeader.m_EntireBounds) || m_blocks == null)
			{
				dispose();
				return null;
			}
		}

		// The walk ends when m_currentLevel drops below zero, after the root block is exhausted.
		while (m_currentLevel >= 0 && m_currentLevel < m_fileMAP.m_mapHeader.m_NumLevels)
		{
			block   = m_blocks[m_currentLevel];
			gotData = false;

			switch (block.getType())
			{
				case 2: // geometry block
					{
						int len = block.getNumBytes();
						// Objects are read until the block's byte count is reached. Because the
						// position persists, the next call continues after the object just
						// returned.
						while (block.getPos()<len)
						{
							geom = m_geometryReader.read(block);

							if (geom != null && !geom.isDeleted() && testRect(geom.getIntBounds()))
							{
								boolean geomInRect = false;
								if (m_searchPoint != null)
									geomInRect = GeoUtilities.isGeometryAtPoint(geom, m_searchPoint, m_originalRect);
								else
								{
									if(m_searchGeometry != null)
									{
										geomInRect = testGeometry(geom);
										// testGeometry consumed the geometry's point lists, so it
										// is rewound before the caller reads it.
										if(geomInRect)
											geom.rewind();
									}
									else
										geomInRect = GeoUtilities.isGeometryInRect(geom, m_originalRect, m_searchMethod.getValue());
								}
								if(geomInRect)
								{
									m_feature.setRecordIndex(geom.getID());

									if (m_bGeometry)
									{
										geom.setReturnLabelPoint(m_bLabelPoint);
										m_feature.setGeometry(geom);
									}
									else
										m_feature.setGeometry(null);

									m_feature.setRendition(m_bRendition ? geom.getRendition() : null);
									m_feature.setLabelRendition(m_bLabelRendition ? m_feature.computeLabelRendition() : null);

									return m_feature;
								}
							}
						}
					}
					break;
				case 1: // index block
					{
						int len = block.getNumRecords()*20;

						while (block.getPos() < len)
						{
							m_indexRecord.read(block);

							if (testRect(m_indexRecord.getBounds()))
							{
								gotData = true;

								// The walk descends into the first matching child. The break
								// leaves this block's position after that record, so its remaining
								// siblings are scanned when the walk comes back up.
								m_currentLevel++;
								m_blocks[m_currentLevel].readBlock(m_indexRecord.getBlockOffset());
								break;
							}
						}
					}
					break;
				default:
					throw new MapFileException("Invalid block type: "+block.getType());
			}

			// An exhausted geometry block or an index block with no more matching records pops one
			// level. For example, with two levels, the root finds a match and the walk goes to
			// level 1. When level 1 runs out it returns to level 0 to keep scanning, and when
			// level 0 runs out the level becomes -1 and the loop stops.
			if (!gotData) m_currentLevel--;
		}
		dispose();
		return null;
	}

	private boolean testGeometry(MapGeometry mapgeom) throws Exception
	{
		boolean result = false;
		// Poly geometries go to the polygon-list tests, and any other kind is checked against the
		// search geometry directly.
		if(mapgeom instanceof MapPolyGeometry)
			result = testGeometry((MapPolyGeometry)mapgeom);
		else
			result = GeoUtilities.isGeometryInFeature(mapgeom, m_searchGeometry, m_searchMethod.getValue());

		return result;
	}

	private boolean testGeometry(MapPolyGeometry poly_geom) throws Exception
	{
		// convert testGeom to a List of Polygons
		boolean result = false;
		List polygonList = toPolygonList(poly_geom);

		// A search type other than partial, entire or mbr leaves the result false.
		if(m_searchMethod == SearchType.partial)
			result = GeoUtilities.isRegionCrossRegion(polygonList, m_searchPolygons);
		else if (m_searchMethod == SearchType.entire)
			result = GeoUtilities.isRegionInRegion(polygonList, m_searchPolygons);
		else if (m_searchMethod == SearchType.mbr)
			result = GeoUtilities.isRegionCrossMBR(polygonList, m_searchGeometry.getBounds(), poly_geom.getType());
		return result;
	}

	/**
	 * This is set only by the region constructor, and only the polygon tests read it.
	 */
	private List m_searchPolygons;

	private List toPolygonList(MapPolyGeometry poly_geom) throws IOException
	{
		// The list is pre-filled with nulls so each ring can be set at its point-list-info index,
		// whatever order the lists are read in.
		List linearRings = new ArrayList(poly_geom.getNumPointLists());
		for(int i = 0; i < poly_geom.getNumPointLists(); i++)
			linearRings.add(null);

		List pointListInfos = poly_geom.getPointListInfos();
		while(poly_geom.getNextPointList() != null)
		{
			int plInfoIndex = pointListInfos.indexOf(poly_geom.getCurPointListInfo());
			double dx[] = new double[poly_geom.getPointCount() * 2];
			poly_geom.getNextPoints(dx, 0, poly_geom.getPointCount());
			PointListImpl pl = new PointListImpl(dx);
			linearRings.set(plInfoIndex, new LinearRing(pl, poly_geom.getCoordSys()));

		}

		List polygonList = new ArrayList(linearRings.size());
		int linearRingIndex = 0;
		while(linearRingIndex < poly_geom.getNumPointLists())
		{
			MapPolyGeometry.PointListInfo plInfo = (MapPolyGeometry.PointListInfo)pointListInfos.get(linearRingIndex);
			Polygon p = new Polygon((LinearRing)linearRings.get(linearRingIndex));
			// m_Within counts the following rings that join this polygon. For example, with
			// m_Within values 2,0,0,0, rings 0 to 2 form one polygon and ring 3 forms another.
			if(plInfo.m_Within != 0)
			{
				linearRingIndex++;
				int upperBound = linearRingIndex + plInfo.m_Within;
				while(linearRingIndex < upperBound)
				{
					p.add((LinearRing)linearRings.get(linearRingIndex));
					linearRingIndex++;
				}
			}
			else
				linearRingIndex++;
			polygonList.add(p);
		}

		return polygonList;
	}
}
