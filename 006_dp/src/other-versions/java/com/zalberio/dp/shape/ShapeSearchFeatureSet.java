/*
 * Scans every record of the shape data file in order and yields the features whose geometry
 * matches a spatial query. The query can be a rectangle, a region geometry, or a point, and each
 * form sets searchBounds in the file's coordinate system. Each record first passes a bounds test,
 * and then the search type decides: mbr accepts on bounds alone, while the other types ask
 * GeoUtilities to test against the query point, region, or rectangle. A single DATFeature is
 * filled and returned on every call. The record reader's stored offset carries the scan from one
 * call to the next, and firstCall starts it at the first record. The set makes one pass: at the
 * end it disposes the table, and rewind throws.
 */
package com.zalberio.dp.shape;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.dat.DATReader;
import com.zalberio.dp.dat.DATTableInfo;
import com.zalberio.dp.dat.DATFeature;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.dp.util.PointSearchUtil;
import com.zalberio.graphics.Rendition;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.GeoUtilities;

public class ShapeSearchFeatureSet implements FeatureSet
{
	protected ShapeTable dataSource;
	protected ShapeFile shapeFile;
	protected DATReader datReader;
	protected DATFeature feature;
	protected ShapeGeometryReader geometryReader;
	/**
	 * A null value, as the constructor without a query leaves it, makes every record pass the
	 * bounds test.
	 */
	protected DoubleRect searchBounds;
	/**
	 * Unlike searchBounds, this stays in the target coordinate system cs.
	 */
	protected DoubleRect queryRect;
	protected DoublePoint queryPoint;
	protected VectorGeometry queryGeometry;
	protected SearchType searchType = SearchType.mbr;
	protected ShapeRecordReader recordReader;
	protected boolean firstCall = true;
	protected boolean includeGeometry = true;
	protected final boolean ignoreRecords = false;
	protected final boolean useSpatialIndex = false;
	protected boolean includeLabels = true;
	protected DATTableInfo tableInfo;
	/**
	 * Set on the first call, once the file's bounds can be compared with the search area.
	 */
	private boolean filterByRect = true;

	public ShapeSearchFeatureSet(ShapeTable dataSource, String[] fieldNames, CoordSys cs, QueryParams params)
			throws Exception
	{
		this.dataSource = dataSource;
		shapeFile = this.dataSource.getShapeFile();
		datReader = this.dataSource.getDATReader();

		if (params != null)
		{
			includeGeometry = params.getGeometry();
			includeLabels = params.getLabelRendition();
		}

		tableInfo = new DATTableInfo(this.dataSource.getTableInfo(), cs, fieldNames, params);
		feature = new DATFeature(datReader, tableInfo);
		recordReader = new ShapeRecordReader(shapeFile);
		geometryReader = new ShapeGeometryReader(shapeFile, cs);
	}

	public ShapeSearchFeatureSet(ShapeTable dataSource, String[] fieldNames, CoordSys cs, DoubleRect searchRect,
			QueryParams params) throws Exception
	{
		this(dataSource, fieldNames, cs, params);

		queryRect = new DoubleRect(searchRect);
		// The rectangle is given in cs and is transformed to the file's coordinate system, so that
		// it compares directly with raw record bounds.
		CoordTransform ct = new CoordTransform(cs, shapeFile.getCoordSys());
		searchBounds = new DoubleRect();
		ct.forward(searchRect, searchBounds);
		// Without params, the search type stays mbr.
		if (params != null) searchType = params.getSearchType();
	}

	public ShapeSearchFeatureSet(ShapeTable dataSource, String[] fieldNames, CoordSys cs, Geometry searchRegion,
			QueryParams params) throws Exception
	{
		this(dataSource, fieldNames, cs, params);

		// 3 is the region geometry type
		if (searchRegion.getType() != 3) throw new Exception("Search geometry is not a region");

		CoordTransform ct = new CoordTransform(searchRegion.getCoordSys(), shapeFile.getCoordSys());
		searchBounds = new DoubleRect();
		// Only the region's bounds serve as the coarse filter; the exact test uses queryGeometry.
		ct.forward(searchRegion.getBounds(), searchBounds);
		if (params != null) searchType = params.getSearchType();

		// Rewinding makes the wrapper walk the region's parts from the start.
		searchRegion.rewind();
		queryGeometry = new VectorGeometryImpl((VectorGeometry) searchRegion, cs);
	}

	public ShapeSearchFeatureSet(ShapeTable dataSource, String[] fieldNames, CoordSys cs, QueryParams params,
			DoublePoint queryPt, CoordSys ptcs) throws Exception
	{
		this(dataSource, fieldNames, cs, params);
		this.queryPoint = new DoublePoint(queryPt);
		// queryPt is given in ptcs. The box is transformed from cs like the other rectangles, and
		// is passed with the point to isGeometryAtPoint.
		this.queryRect = PointSearchUtil.CreateBoxForPoint(queryPt, cs, ptcs, 6);
		CoordTransform ct = new CoordTransform(cs, shapeFile.getCoordSys());
		searchBounds = new DoubleRect();
		ct.forward(queryRect, searchBounds);
		// This replaces any search type that params carried.
		searchType = SearchType.SEARCH_AT_POINT;
	}

	public void dispose() throws Exception
	{
		if (dataSource != null)
		{
			dataSource.dispose();
			dataSource = null;
		}
	}

	protected void finalize() throws Throwable
	{
		dispose();
		super.finalize();
	}

	private boolean intersectsSearchArea(DoubleRect boundsToCheck)
	{
		// A null search area matches everything.
		return (searchBounds == null || boundsToCheck.intersects(searchBounds));
	}

	public Rendition getRendition()
	{
		return dataSource.getDefaultRendition();
	}

	public TableInfo getTableInfo()
	{
		return tableInfo;
	}

	public Feature getNextFeature() throws Exception
	{
		int recNo = 0;

		if (firstCall)
		{
			firstCall = false;

			// When the whole file lies outside the search area no record can match, so the scan
			// ends at once.
			if (!intersectsSearchArea(shapeFile.bounds))
			{
				dispose();
				return null;
			}

			// Per-record bounds filtering is only needed when the file is not fully inside the search area
			filterByRect = (searchBounds != null && !searchBounds.contains(shapeFile.bounds));
			// Records start after the 100-byte file header
			recNo = recordReader.seekRecord(100);
		}
		else
		{
			// The scan continues from the stored offset of the last record, so the partly read
			// content of that record does not matter.
			recNo = recordReader.nextRecord();
		}

		// Zero marks end of file; a stored record number of zero or less also ends the scan.
		while (recNo > 0)
		{
			boolean foundFeature = false;
			// A null result means the record's bounds missed the filter rectangle; points are
			// not filtered by the reader, so their bounds are tested here.
			ShapeGeometry geometry = geometryReader.readGeometry(recordReader, filterByRect ? searchBounds : null);
			// This second bounds test is the one that filters point records.
			if (geometry != null && filterByRect && !intersectsSearchArea(geometry.getRecordBounds()))
				geometry = null;
			if (geometry != null)
			{
				// With mbr, an overlap of bounds is enough. When filterByRect is false, every
				// record reaches this point and matches.
				if (searchType == SearchType.mbr)
				{
					foundFeature = true;
				}
				else if (queryPoint != null)
				{
					foundFeature = GeoUtilities.isGeometryAtPoint(geometry, queryPoint, queryRect);
				}
				else if (queryGeometry != null)
				{
					foundFeature = GeoUtilities
							.isGeometryInFeature(geometry, queryGeometry, searchType.getValue());
				}
				else
				{
					// The rectangle test, reached for a query made with the rectangle constructor
					// and a search type other than mbr.
					foundFeature = GeoUtilities.isGeometryInRect(geometry, queryRect, searchType.getValue());
				}
			}

			if (foundFeature)
			{
				// The record number from the shape record header also serves as the DAT record
				// index.
				feature.setRecordIndex(recNo);

				if (includeGeometry)
					feature.setGeometry(geometry);
				else
					feature.setGeometry(null);
				// The label rendition is computed after the geometry has been set on the feature.
				feature.setLabelRendition(includeLabels ? feature.computeLabelRendition() : null);

				return feature;
			}

			// A record that did not match is skipped by seeking to the next header.
			recNo = recordReader.nextRecord();
		}
		dispose();
		return null;
	}

	public boolean isRewindable()
	{
		return false;
	}

	public void rewind() throws Exception
	{
		throw new Exception("FeatureSet is not rewindable");
	}

}
