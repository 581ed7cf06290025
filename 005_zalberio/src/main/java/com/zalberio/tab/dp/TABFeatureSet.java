/*
 * Serves the rows of a record set one at a time as features, optionally keeping only rows that
 * match a search point, geometry or rectangle. The constructor settles the column list, adding
 * "MapInfo_ID" when the query asks for a primary key. It also builds one FeatureRecord, which is
 * handed a coordinate transform only when the table's system differs from the requested
 * destination. getNextFeature moves through the records via hasNext, which steps past rows whose
 * geometry is unsupported. getTableInfo builds column types and destination-system bounds once and
 * caches them. The set cannot be rewound.
 */
package com.zalberio.tab.dp;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.graphics.Rendition;
import com.zalberio.tab.InvalidRecordException;
import com.zalberio.tab.MITable;
import com.zalberio.tab.RecordSet;
import com.zalberio.tab.TABException;
import com.zalberio.tab.TABLog;
import com.zalberio.tab.TABMetaData;
import com.zalberio.tab.TABRendition;
import com.zalberio.tab.TABRuntimeException;
import com.zalberio.tab.geom.UnsupportedGeometryException;
import com.zalberio.tab.styles.Brush;
import com.zalberio.tab.styles.Font;
import com.zalberio.tab.styles.Pen;
import com.zalberio.tab.styles.Style;
import com.zalberio.tab.styles.StyleTable;
import com.zalberio.tab.styles.Symbol;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.GeoUtilities;

import java.io.IOException;

public class TABFeatureSet
implements FeatureSet
{
	/**
	 * One FeatureRecord refilled from the record set for each row, so every call to getNextFeature
	 * returns this same object. It is set to null when the records run out without a match.
	 */
	private FeatureRecord m_feature = null;
	private TableInfo m_tableInfo = null;
	private RecordSet m_rset = null;
	private TABMetaData m_meta = null;
	private String[] m_columnNames = null;
	private MITable m_tabGroup = null;
	private CoordSys m_destCoord = null;
	/**
	 * Stays 1 when the query has no search type. With a geometry or rectangle search and no point,
	 * 1 accepts every row that passes the earlier checks.
	 */
	private int m_searchMethod = 1;
	private DoublePoint m_searchPoint = null;
	private Geometry m_searchGeometry = null;
	private DoubleRect m_searchRect = null;
	private QueryParams m_queryParams = null;
	private TableDescHelper m_tableDesc = null;

	protected TABFeatureSet(RecordSet rset,
	                        TABMetaData metaData,
	                        String[] fieldNames,
	                        MITable mitab,
	                        CoordSys destCoord,
	                        QueryParams queryParams,
	                        TableDescHelper td,
	                        DoublePoint searchPoint,
	                        Geometry searchGeometry,
	                        DoubleRect searchRect)
	{
		m_rset = rset;
		m_meta = metaData;
		m_queryParams = queryParams;
		m_tableDesc = td;
		m_columnNames = fieldNames;
		// Appends "MapInfo_ID" unless it is already listed, so {"NAME","POP"} becomes
		// {"NAME","POP","MapInfo_ID"} while {"MapInfo_ID","NAME"} is kept as is. A null field list
		// becomes {"MapInfo_ID"}.
		if (m_queryParams.getPrimaryKey())
		{
			if (m_columnNames != null)
			{
				boolean hasField = false;
				for (int i = 0; i < m_columnNames.length; ++i)
				{
					if ("MapInfo_ID".equals(m_columnNames[i]))
					{
						hasField = true;
						break;
					}
				}
				if (!hasField)
				{
					String[] tmp = new String[m_columnNames.length + 1];
					System.arraycopy(m_columnNames, 0, tmp, 0, m_columnNames.length);
					tmp[m_columnNames.length] = "MapInfo_ID";
					m_columnNames = tmp;
				}
			}
			else
			{
				m_columnNames = new String[1];
				m_columnNames[0] = "MapInfo_ID";
			}
		}
		m_tabGroup = mitab;
		m_destCoord = destCoord;
		m_searchMethod = m_queryParams.getSearchType() == null ? 1 : m_queryParams.getSearchType().getValue();
		m_searchPoint = searchPoint;
		m_searchGeometry = searchGeometry;
		m_searchRect = searchRect;

		CoordTransform coordTrans = null;
		// coordTrans stays null both when no destination is given and when it equals the table's
		// system, so FeatureRecord then gets no transform.
		if (m_destCoord == null)
		{
			m_destCoord = m_tabGroup.getCoordSys();
		}
		else
		{
			if (!(m_tabGroup.getCoordSys().equals(m_destCoord)))
			{
				coordTrans = new CoordTransform(/* source */m_tabGroup.getCoordSys(),
				                                /* dest   */m_destCoord);
			}
		}
		// The label rendition column is passed only when the query asks for label rendition, but
		// its type is passed in every case.
		m_feature = new FeatureRecord(m_columnNames,
		                              coordTrans,
		                              m_destCoord,
		                              m_queryParams.getLabelRendition() ? m_tableDesc
		                                            .getLabelRenditionColumn() : null,
		                              m_tableDesc.getLabelRenditionColumnType(),
		                              m_queryParams);
	}

	// From FeatureSet
	public void dispose()
	throws Exception
	{
		// Releases the record set before the table that produced it.
		m_rset.dispose();
		m_tabGroup.dispose();
	}

	// From FeatureSet
	public Feature getNextFeature()
	throws Exception
	{
		boolean bGotOne = false;
		// Stops at the first accepted row or when no records remain. Each record is loaded into
		// the shared FeatureRecord before it is tested.
		while (this.hasNext() && !bGotOne)
		{
			m_rset.nextRecord();
			m_feature.setRecordSet(m_rset);

			// With no search criteria, every row is accepted.
			if ((m_searchPoint == null) && (m_searchGeometry == null) && (m_searchRect == null))
			{
				bGotOne = true;
			}
			else if ((m_rset.getGeometry() != null) &&
			         (m_feature.getGeometry(true) == null))
			{
				// Rejects a row whose record has a geometry but whose FeatureRecord returns null
				// from getGeometry(true).
				bGotOne = false;
			}
			else if (m_searchPoint != null)
			{
				// A point search takes precedence over a geometry or rectangle. The rectangle is
				// passed along with the point.
				bGotOne = GeoUtilities.isGeometryAtPoint(m_feature.getGeometry(true),
				                                         m_searchPoint,
				                                         m_searchRect);
			}
			else if (m_searchMethod == 1)
			{
				bGotOne = true;
			}
			else if (m_searchGeometry != null)
			{
				// The search geometry must be a VectorGeometry, or the cast throws
				// ClassCastException.
				bGotOne = GeoUtilities.isGeometryInFeature(m_feature.getGeometry(true),
				                                           (VectorGeometry) m_searchGeometry,
				                                           m_searchMethod);
			}
			else if (m_searchRect != null)
			{
				bGotOne = GeoUtilities.isGeometryInRect(m_feature.getGeometry(true),
				                                        m_searchRect,
				                                        m_searchMethod);
			}
			else
			{
				throw new IllegalStateException();
			}
		}
		if (!bGotOne)
		{
			// Returning null tells the caller that no further matching feature exists.
			m_feature = null;
		}
		return m_feature;
	}

	/**
	 * Retries hasNext after each UnsupportedGeometryException, advancing past the offending row.
	 * The logged row number is rowId + 1, so rowId 41 is reported as row 42.
	 */
	private final boolean hasNext()
	throws IllegalAccessException, TABException, IOException, InvalidRecordException
	{
		boolean bReturn = false;
		while (true)
		{
			try
			{
				bReturn = m_rset.hasNext();
				break;
			}
			catch (UnsupportedGeometryException e)
			{
				TABLog.getLog().warn("Unsupported geometry encountered at row " +
				                     (m_rset.getRowId() + 1));
				m_rset.nextRecord();
			}
		}
		return bReturn;
	}

	// From FeatureSet
	public boolean isRewindable()
	{
		// Matches rewind, which always throws UnsupportedOperationException.
		return false;
	}

	// From FeatureSet
	public Rendition getRendition()
	throws Exception
	{
		// Builds the rendition from the table's default pen, brush, font and symbol, in that
		// order.
		StyleTable table = m_tabGroup.getStyleTable();
		int penId = table.getDefaultPen();
		Pen pen = table.getPen(penId);
		int brushId = table.getDefaultBrush();
		Brush brush = table.getBrush(brushId);
		int fontId = table.getDefaultFont();
		Font font = table.getFont(fontId);
		int symbolId = table.getDefaultSymbol();
		Symbol sym = table.getSymbol(symbolId);
		Style[] tabStyles = {pen, brush, font, sym};
		return new TABRendition(tabStyles);
	}

	// From FeatureSet
	public void rewind()
	throws Exception
	{
		throw new UnsupportedOperationException();
	}

	// From FeatureSet
	public TableInfo getTableInfo()
	throws Exception
	{
		// Computed on the first call only, so later calls return the cached object.
		if (m_tableInfo == null)
		{
			DoubleRect bounds = new DoubleRect(m_tabGroup.getBounds());
			// A transform is created even when the two systems are equal.
			CoordTransform transform = new CoordTransform(m_tabGroup.getCoordSys(), m_destCoord);
			// The table bounds are transformed into the destination system before being passed to
			// TableInfoImpl.
			transform.forward(bounds);

			int numColumns = m_columnNames != null ? m_columnNames.length : 0;
			if (m_columnNames != null)
			{
				int[] types = null;
				int[] primaryKeyColumns = null;
				types = new int[numColumns];
				for (int i = 0; i < m_columnNames.length; ++i)
				{
					// "MapInfo_ID" always gets type 4 and becomes the single primary key column.
					// If the name appears more than once, the last occurrence wins.
					if ("MapInfo_ID".equals(m_columnNames[i]))
					{
						types[i] = 4;
						primaryKeyColumns = new int[1];
						primaryKeyColumns[0] = i;
					}
					else
					{
						// map the TAB column type to the feature data type
						switch (m_meta.getColumnMetaData(m_columnNames[i]).getType())
						{

							// Each column's TAB type is looked up by name in the metadata. TAB
							// types 2 and 3 both map to 4, the same type as "MapInfo_ID".
							case 0:
								types[i] = 7;
								break;

							case 1:
								types[i] = 9;
								break;

							case 2:
							case 3:
								types[i] = 4;
								break;

							case 4:
								types[i] = 5;
								break;

							case 5:
								types[i] = 8;
								break;

							case 6:
								types[i] = 1;
								break;

							default:
								// An unknown TAB type aborts the call before m_tableInfo is
								// assigned, so the next call tries again.
								throw new TABRuntimeException(
								        "Unexpected column type encountered.");
						}
					}
				}
				// primaryKeyColumns stays null when no "MapInfo_ID" column is present.
				m_tableInfo = new TableInfoImpl("TABFeatureSet",
				                                m_destCoord,
				                                m_columnNames,
				                                types,
				                                m_columnNames.length,
				                                primaryKeyColumns,
				                                false,
				                                bounds);

			}
			else
			{
				// With no columns, null arrays and a count of zero are passed, but the transformed
				// bounds are still supplied.
				m_tableInfo = new TableInfoImpl("TABFeatureSet",
				                                m_destCoord,
				                                null,
				                                null,
				                                0,
				                                null,
				                                false,
				                                bounds);

			}
		}
		return m_tableInfo;
	}

}
