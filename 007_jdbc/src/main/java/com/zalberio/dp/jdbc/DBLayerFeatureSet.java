package com.zalberio.dp.jdbc;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.conn.ConnectionFactory;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.graphics.Rendition;
import com.zalberio.util.Logger;
import com.zalberio.util.DoublePoint;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class is a FeatureSet that translates JDBC ResultSets
 * into individual Feature objects.  It differs from a DBFeatureSet
 * in that it can handle layers described by a DBLayerTableInfo.
 */

public class DBLayerFeatureSet implements FeatureSet {
	private Connection m_conn;
	private ResultSet m_rs = null;
	private DBLayerTableInfo m_layerTableInfo;
	private DBFeatureSetTableInfo m_fsTableInfo;
	private DBGeometryReader m_geometryReader;
	private CoordTransform m_transform = null;
	private QueryParams m_queryParams;
	private ResultSetMetaData m_rsMetaData = null;
	private static final Double NULLDOUBLE = null;
	private static final Integer NULLINTEGER = null;
	private static final Short NULLSHORT = null;
	private static final Boolean NULLBOOLEAN = null;

	private int m_total = 0; //just for logging...
	private int m_nogeometry = 0;//just for logging...

	/**
	* Creates a new DBLayerFeatureSet data provider object.
	*/
	public DBLayerFeatureSet(Connection conn, ResultSet rs, DBLayerTableInfo layerTi, CoordSys toSys, DBGeometryReader reader, QueryParams queryParams)
			throws java.sql.SQLException, Exception {
		m_conn = conn;
		m_rs = rs;
		m_layerTableInfo = layerTi;
		// A null argument gets default QueryParams; otherwise a new QueryParams is built from the
		// caller's.
		m_queryParams = (queryParams == null) ? new QueryParams() : new QueryParams(queryParams);
		m_geometryReader = reader;
		m_rsMetaData = m_rs.getMetaData();
		// get feature set table info
		m_fsTableInfo = new DBFeatureSetTableInfo(rs, m_layerTableInfo, toSys);
		// If layer and feature set coordsys are different get ready to
		// transform values
		if (m_layerTableInfo.getCoordSys() != null) {
			// A transform is set up only when the layer has a coordinate system that differs from
			// toSys. With no layer coordinate system, m_transform stays null and geometry is
			// passed through unchanged.
			if (!m_layerTableInfo.getCoordSys().equals(toSys)) {
				// set up transformation for this feature set
				m_transform = new CoordTransform(m_layerTableInfo.getCoordSys(), toSys);
			}
		}
	}

	/**
	* Disposes the iterator. This implements the <code>FeatureSet</code>
	* method.
	*/

	public void dispose() throws Exception {
		if (m_rs != null) {
			// Under JDBC, closing the statement also closes its result set. The result set is
			// closed directly only when no statement is reported.
			Statement stat = m_rs.getStatement();
			if (stat != null) {
			   stat.close();
			   // Clearing m_rs makes a second dispose() do nothing, so the connection is handed
			   // back at most once.
			   m_rs = null;
			} else {
			  m_rs.close();
			  m_rs = null;
			}
			// hand the connection back to the factory
			ConnectionFactory.putConnection(m_conn);
		}
	}

  /**
	* Gets the style properties for this FeatureSet iterator.
	* This implements the <code>FeatureSet</code> method.
	* @return returns an MapInfo.graphics.Rendition object that this style is associated with.
	*/

	public com.zalberio.graphics.Rendition getRendition() {
		return m_layerTableInfo.getLayerRendition();
	}

  /**
	* Gets next feature. This implements the <code>FeatureSet</code>
	* method.
	* @return returns next feature or null if end of iterator set.
	*/

	public com.zalberio.dp.Feature getNextFeature() throws java.sql.SQLException, Exception {
		DBLayerFeature feat = null;
		int i;
		String column;
		Object obj = null;
		Double x = null;
		Double y = null;

		// When the cursor is exhausted, the set disposes itself and returns null. The debug
		// summary is logged first because the counters are complete only at this point.
		if (!(m_rs.next())) {
			if (Logger.getLog().isDebugEnabled()){
				Logger.getLog().debug("Total features: " + m_total + ", features with no geometry: " +
					m_nogeometry);
			}
			// close rs when done
			dispose();
			return feat;
		} else {
			feat = new DBLayerFeature(m_fsTableInfo);
		}
		m_total++;
		// walk the result adding attributes or values until we construct the
		// feature

		for (i = 1; i <= m_rsMetaData.getColumnCount(); i++) {
			// get the column name
			column = m_rsMetaData.getColumnName(i);
			// am I geometry?
			if (m_fsTableInfo.isSpatialLayer() && column.equalsIgnoreCase(m_fsTableInfo.getSpatialColumn())) {
				feat.setGeometry(m_geometryReader.readGeometry(m_rs, i, m_layerTableInfo, m_transform));
			} else {
				// Once the point geometry is set, any later X or Y column falls through as an
				// ordinary attribute.
				if (m_fsTableInfo.isXYLayer() && (feat.getGeometry() == null)) {
					// xy layer & geom object not yet constructed
					if (column.equalsIgnoreCase(m_fsTableInfo.getXColumn())) {
						x = new Double(m_rs.getDouble(i));
						if (m_rs.wasNull()) {
							// An SQL NULL coordinate leaves x null, so no point is built. A later
							// Y column is then stored as an attribute.
							x = null;
						}
						// is y value also already read?
						if (y == null) {
							continue;
						}
					} else if (column.equalsIgnoreCase(m_fsTableInfo.getYColumn())) {
						y = new Double(m_rs.getDouble(i));
						if (m_rs.wasNull()) {
							y = null;
						}
						// is x value also already read?
						if (x == null) {
							continue;
						}
					}
					// if we have x & y create geometry
					if (x != null && y != null) {
						DoublePoint pt = new DoublePoint(x, y);
						if (m_transform != null) {
							// forward() changes pt in place into the feature set's coordinate
							// system.
							m_transform.forward(pt);
						}
						feat.setGeometry(new PointGeometryImpl(pt, m_fsTableInfo.getCoordSys()));
						continue;
					}
				}
				// Rendition columns are kept out of the attribute list.
				if (m_fsTableInfo.hasFeatureRenditionColumn() &&
									column.equalsIgnoreCase(m_fsTableInfo.getFeatureRenditionColumn())) {
					Rendition rend = RenditionFactory.createRenditionFromString(m_rs.getString(i),
																	m_fsTableInfo.getFeatureRenditionColumnType());
					feat.setFeatureRendition(rend);
				} else if (m_fsTableInfo.hasLabelRenditionColumn() &&
									column.equalsIgnoreCase(m_fsTableInfo.getLabelRenditionColumn())) {
					Rendition rend = RenditionFactory.createRenditionFromString(m_rs.getString(i),
																	m_fsTableInfo.getLabelRenditionColumnType());
					feat.setLabelRendition(rend);
				} else {
					// set attributes by type
					feat.addAttribute(getColumnAsAttribute(column, i));
				}
			}
		}
		// build primary key?
		int[] indices = m_fsTableInfo.getPrimaryKeyInfo();
		if (indices.length > 0) {
			Attribute[] attrs = new Attribute[indices.length];
			for (i = 0; i < indices.length; i++) {
				attrs[i] = feat.getAttribute(indices[i]);
			}
			feat.setPrimaryKey(new PrimaryKey(attrs));
		}
		// count features without geometry for logging
		if (feat.getGeometry() == null) {
			m_nogeometry++;
		}

		return feat;
	}

	private Attribute getColumnAsAttribute(String colName, int col) throws Exception {
		Attribute attr = new Attribute();
		// Each type code picks the JDBC getter to use. Any code outside 1 to 9 throws, naming the
		// column.
		switch (m_fsTableInfo.getColumnType(colName)) {
			case 1:
				attr.set(m_rs.getBoolean(col));
				// Primitive getters return false or 0 for SQL NULL, so wasNull() is checked to
				// store a real null instead.
				if (m_rs.wasNull()) {
					attr.set(NULLBOOLEAN);
				}
				break;
			case 2:
			  case 4:
				attr.set(m_rs.getInt(col));
				if (m_rs.wasNull()) {
					attr.set(NULLINTEGER);
				}
				break;
			case 3:
				attr.set(m_rs.getShort(col));
				if (m_rs.wasNull()) {
					attr.set(NULLINTEGER);
				}
				break;
			case 5:
				case 6:
			  case 9:
					attr.set(m_rs.getDouble(col));
					if (m_rs.wasNull()) {
						attr.set(NULLDOUBLE);
					}
					break;
				case 7:
					String str = m_rs.getString(col);
					// A NULL string becomes "", and other strings lose leading and trailing
					// whitespace.
					attr.set((str != null) ? str.trim() : "");
					break;
				case 8:
					// getDate returns null for SQL NULL, so no wasNull() check is needed.
					attr.set(m_rs.getDate(col));
					break;
				default:
					throw new Exception("Feature column: " + colName + ", has unknown data type: " + m_fsTableInfo.getColumnType(colName));
		}
		return attr;
	}


	/**
	* Is this feature set rewindable
	* @return feature set rewindable status
	*/
	public boolean isRewindable() {
		// The set reads a forward-only walk over the result set and disposes it at the end, so it
		// cannot restart.
		return false;
	}

	/**
	* Resets feature set cursor to first feature. The feature set
	* must support this method via isRewindable()
	*
	*/
	public void rewind() throws Exception {
		throw new Exception("This FeatureSet is not rewindable");
	}


  /**
	* Gets the table info object describing the query
	* result set
	*/
	public com.zalberio.dp.TableInfo getTableInfo() {
		return m_fsTableInfo;
	}

}
