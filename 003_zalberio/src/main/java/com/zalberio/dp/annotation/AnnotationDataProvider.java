/*
 * Keeps feature tables in memory and answers queries and edits on them. Each table is an
 * AnnotationTable held in the tables vector. It carries its column definition and a Hashtable of
 * features keyed by PrimaryKey. Tables come from a serialized feature set read through init, or
 * from an empty definition given to createTable. Every query finds its table by a case-insensitive
 * tablename, builds a result column layout with buildQueryTableInfo, and hands the feature map to
 * a feature-set object. Adds, updates and deletes change the map in place while holding the lock
 * on the tables vector.
 */
package com.zalberio.dp.annotation;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.UpdateableDataProvider;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.util.BruteForceColumnStatistics;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.GeometryImpl;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.dp.util.RegionFactory;
import com.zalberio.dp.util.SearchBoxUtil;
import com.zalberio.dp.util.TableDescHelperImpl;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.dp.util.msf.MsfFeatureSetReader;
import com.zalberio.graphics.Rendition;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.IncompatibleFeatureException;
import com.zalberio.util.ParamList;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class AnnotationDataProvider implements UpdateableDataProvider, java.io.Serializable {
	/**
	 * Holds the AnnotationTable of each loaded or created table. It is also the lock for lookups,
	 * edits, table creation and removal.
	 */
	protected Vector tables = new Vector();

	/**
	 * A serialized feature set under the FeatureSet key is taken first. Only when that key is
	 * absent does a TableInfo sub-list create an empty table. With neither key, or a null list, no
	 * table is added.
	 */
	public void init(ParamList parms) throws Exception {
		if (parms != null && parms.containsKey("FeatureSet")) {
			byte[] msfBytes = parms.getByteArray("FeatureSet");
			init(new java.io.ByteArrayInputStream(msfBytes));
		}
		else
			if (parms != null && parms.containsKey("TableInfo")) {
				ParamList tableInfoParams = parms.getParamList("TableInfo");
				createTable(new TableInfoImpl(tableInfoParams));
			}
	}

	/**
	 * Reads one feature set from the stream and turns it into a new table appended to tables. When
	 * the source declares primary key columns, each feature keeps its own key; otherwise the table
	 * gets an extra ID column and generated keys.
	 */
	public void init(InputStream param) throws Exception {
		MsfFeatureSetReader mapInfoStream = new MsfFeatureSetReader(param);
		FeatureSet featureSet;
		AnnotationTable tableInfo;

		featureSet = mapInfoStream.getFeatureSet();
		TableInfo featureTableInfo = featureSet.getTableInfo();

		{
			Feature nextFeature = null;
			int[] primaryKeyIndexes = featureTableInfo.getPrimaryKeyInfo();
			
			if ((primaryKeyIndexes == null) || (primaryKeyIndexes.length == 0)) {
				// no primary key in the source: add an "ID" column holding a generated key
				int columnCount = featureTableInfo.getColumnCount();
				String[] columnNames = new String[columnCount + 1];
				int[] columnTypes = new int[columnCount + 1];

				for (int iLoop = 0; iLoop < columnCount; iLoop++) {
					columnNames[iLoop] = featureTableInfo.getColumnName(iLoop);
					columnTypes[iLoop] = featureTableInfo.getColumnType(iLoop);
				}
				// Example: a source with columns NAME and POP becomes NAME, POP, ID, and the key
				// index array becomes {2}.
				columnNames[columnCount] = "ID";
				columnTypes[columnCount] = 6;
				primaryKeyIndexes = new int[1];
				primaryKeyIndexes[0] = columnCount;
				featureTableInfo =
					new TableInfoImpl(
						featureTableInfo.getName(),
						featureTableInfo.getCoordSys(),
						columnNames,
						columnTypes,
						columnCount + 1,
						primaryKeyIndexes,
						featureTableInfo.hasRaster());

				Hashtable featuresByKey = new Hashtable();
				// The map is handed to the table before it is filled, so the table sees every
				// feature put below.
				tableInfo = new AnnotationTable(featureTableInfo, featuresByKey, null);

				Attribute[] attributes;
				PrimaryKey pk;

				// Keys are generated from 0 upward in read order, so three features get IDs 0, 1
				// and 2. The same Attribute object serves as the key's value and as the last
				// column.
				int nextGuid = 0;
				while ((nextFeature = featureSet.getNextFeature()) != null) {
					attributes = new Attribute[columnCount + 1];
					Attribute attribute = new Attribute(nextGuid++);
					pk = new PrimaryKey(attribute);

					Geometry mi3geom = nextFeature.getGeometry();

					GeometryImpl geometry = null;
					if (mi3geom != null) {
						// Only points, lines and regions are copied; any other type leaves the stored
						// geometry null.
						switch (mi3geom.getType()) {
							case Geometry.TYPE_POINT :
								geometry = new PointGeometryImpl((PointGeometry) mi3geom);
								break;
							case Geometry.TYPE_LINE :
							case Geometry.TYPE_REGION :
								geometry = new VectorGeometryImpl((VectorGeometry) mi3geom);
								break;

						}
					}

					// Renditions are stored as getCopy results rather than as the source objects;
					// a missing rendition stays null.
					Rendition rendition = null;
					if (nextFeature.getRendition() != null) {
						rendition = nextFeature.getRendition().getCopy();
					}

					Rendition labelRendition = null;
					if (nextFeature.getLabelRendition() != null) {
						labelRendition = nextFeature.getLabelRendition().getCopy();
					}

					// The raster reference is passed through as it is.
					MIRaster mapInfoRaster = nextFeature.getRaster();

					for (int iLoop = 0; iLoop < (columnCount); iLoop++) {
						attributes[iLoop] = new Attribute(nextFeature.getAttribute(iLoop));
					}
					attributes[columnCount] = attribute;

					FeatureImpl theFeature = new FeatureImpl(pk, geometry, attributes, rendition, labelRendition, mapInfoRaster);
					featuresByKey.put(pk, theFeature);
				}

			} else {
				Hashtable featuresByKey = new Hashtable();
				tableInfo = new AnnotationTable(featureTableInfo, featuresByKey, null);

				while ((nextFeature = featureSet.getNextFeature()) != null) {
					PrimaryKey pk;

					pk = new PrimaryKey(nextFeature.getPrimaryKey());

					// With a declared key, the stored feature is built from the source feature and
					// the table's coordinate system. The map key is a new PrimaryKey built from
					// the source key.
					FeatureImpl theFeature = new FeatureImpl(pk, nextFeature, featureTableInfo.getCoordSys());
					featuresByKey.put(pk, theFeature);
				}
			}
		}

		// Both branches end here, so a table is added even when the stream held no features.
		tables.addElement(tableInfo);
	}

	/**
	 * Clears the reference to the table list. Every other method reads tables, so nothing else may
	 * be called afterwards.
	 */
	public void dispose() {
		tables = null;
	}

	/**
	 * Returns every feature of the table, or null when no table matches the helper's name.
	 * buildQueryTableInfo fills actualColumns with the table index of each result column.
	 */
	public FeatureSet queryAll(TableDescHelper tableDEscHelper, String[] columns, CoordSys coords, QueryParams qp)
		throws Exception {
		AnnotationTable table;
		table = (AnnotationTable) this.getTableInfo(tableDEscHelper);
		int[] actualColumns = new int[table != null ? table.getColumnCount() : 0];
		TableInfo tableInfo = buildQueryTableInfo(table, columns, coords, actualColumns, qp);
		if (tableInfo == null) {
			return null;
		}
		return new AnnotationFeatureSet(tableInfo, table.rendition, table.featuresByKey, qp, coords, actualColumns);

	}

	/**
	 * Same steps as queryAll, but the result set keeps only features that GeoUtilities places in
	 * the rectangle, using the SearchMethod query parameter.
	 */
	public FeatureSet queryInRect(TableDescHelper tableDEscHelper, String[] columns, CoordSys coords, DoubleRect rect, QueryParams qp)
		throws Exception {

		AnnotationTable table;

		table = (AnnotationTable) this.getTableInfo(tableDEscHelper);
		int[] actualColumns = new int[table != null ? table.getColumnCount() : 0];
		TableInfo tableInfo = buildQueryTableInfo(table, columns, coords, actualColumns, qp);
		if (tableInfo == null) {
			return null;
		}
		return new FilteredFeatureSet(tableInfo, table.rendition, table.featuresByKey, qp, coords, actualColumns, rect);

	}

	public FeatureSet queryInRadius(
		TableDescHelper tableDEscHelper,
		String[] columns,
		CoordSys coords,
		DoublePoint point,
		double distance,
		Unit units,
		QueryParams qp)
		throws Exception {

		// Builds a circular region of the given distance and units around the point, then
		// delegates to queryInRegion.
		Geometry inGeometry = RegionFactory.CreateCircularRegion(coords, point, distance, units);
		return queryInRegion(tableDEscHelper, columns, coords, inGeometry, qp);

	}
	
	public FeatureSet queryInRegion(TableDescHelper tableDEscHelper, String[] columns, CoordSys coords, Geometry inGeometry, QueryParams qp) throws Exception {
		
		// only region geometries can be searched in
		if (inGeometry.getType() == Geometry.TYPE_REGION)
		{
				AnnotationTable table;

				table = (AnnotationTable) this.getTableInfo(tableDEscHelper);
				int[] actualColumns = new int[table != null ? table.getColumnCount() : 0];
				TableInfo tableInfo = buildQueryTableInfo(table, columns, coords, actualColumns, qp);
				if (tableInfo == null) {
					return null;
				}
				return new FilteredFeatureSet(tableInfo, table.rendition, table.featuresByKey, qp, coords, actualColumns, (VectorGeometry) inGeometry);

		}
		else 
		{
			throw new Exception("Search Region is not a valid region");
		}

	}

	public FeatureSet queryByPrimaryKey(TableDescHelper tableDEscHelper, String[] columns, CoordSys coords, PrimaryKey[] pks, QueryParams qp)
		throws Exception {
		AnnotationTable table;

		table = (AnnotationTable) this.getTableInfo(tableDEscHelper);
		int[] actualColumns = new int[table != null ? table.getColumnCount() : 0];
		TableInfo tableInfo = buildQueryTableInfo(table, columns, coords, actualColumns, qp);
		if (tableInfo == null) {
			return null;
		}
		// Looks up the given keys through LookupFeatureSet; the result columns follow the same
		// layout as in the other queries.
		return new LookupFeatureSet(tableInfo, table.rendition, table.featuresByKey, qp, coords, actualColumns, pks);

	}

	public FeatureSet queryByAttribute(
		TableDescHelper tableDEscHelper,
		String[] columns,
		CoordSys coords,
		Attribute att,
		String operator,
		QueryParams qp)
		throws Exception {
		AnnotationTable table;

		table = (AnnotationTable) this.getTableInfo(tableDEscHelper);
		int[] actualColumns = new int[table != null ? table.getColumnCount() : 0];
		TableInfo tableInfo = buildQueryTableInfo(table, columns, coords, actualColumns, qp);
		if (tableInfo == null) {
			return null;
		}
		// The attribute and operator go unchanged to LookupFeatureSet, which decides how they are
		// compared.
		return new LookupFeatureSet(tableInfo, table.rendition, table.featuresByKey, qp, coords, actualColumns, att, operator);

	}

	/**
	 * The point may be in its own coordinate system, pointCoords, and the search box is built from
	 * both that system and the query's.
	 */
	public FeatureSet queryAtPoint(
		TableDescHelper tableDEscHelper,
		String[] columns,
		CoordSys coords,
		DoublePoint point,
		CoordSys pointCoords,
		QueryParams qp)
		throws Exception {
		AnnotationTable table;

		table = (AnnotationTable) this.getTableInfo(tableDEscHelper);
		int[] actualColumns = new int[table != null ? table.getColumnCount() : 0];
		TableInfo tableInfo = buildQueryTableInfo(table, columns, coords, actualColumns, qp);
		if (tableInfo == null) {
			return null;
		}
		// generate a search rectangle as a bounding box around the point
		DoubleRect searchRect = SearchBoxUtil.CreateBoxForPoint(point, coords, pointCoords, 6);
		// The point form of FilteredFeatureSet tests each feature with the point and the box
		// together.
		return new FilteredFeatureSet(tableInfo, table.rendition, table.featuresByKey, qp, coords, actualColumns, point, searchRect);

	}
	/**
	 * Returns the features whose values in the search columns equal all the values of any one of
	 * the tuples. The operators are not used: every comparison is equality.
	 */
	public FeatureSet queryByAttributes(
		TableDescHelper tableDEscHelper,
		CoordSys coords,
		List columns,
		List searchColumns,
		List operators,
		List tuples,
		QueryParams qp)
		throws Exception {
		AnnotationTable table;

		table = (AnnotationTable) this.getTableInfo(tableDEscHelper);
		int[] actualColumns = new int[table != null ? table.getColumnCount() : 0];
		// The column list is turned into a String array for buildQueryTableInfo. The search
		// columns and tuples go unchanged to LookupFeatureSet, together with the table itself.
		TableInfo tableInfo = buildQueryTableInfo(table, (String[]) columns.toArray(new String[0]), coords, actualColumns, qp);
		if (tableInfo == null) {
			return null;
		}
		return new LookupFeatureSet(tableInfo, table.rendition, table.featuresByKey, qp, coords, actualColumns, table, searchColumns, tuples);
	}

	/**
	 * Obtain col stats for a supplied column.
	 */
	public ColumnStatistics queryForColumnStatistics(TableDescHelper tableDEscHelper, String colName, QueryParams qparams)
		throws Exception {

		// The statistics object is given this provider and the helper rather than a column of
		// values.
		return new BruteForceColumnStatistics(this, tableDEscHelper, colName, qparams);
	}

	public java.util.Enumeration getTableInfos() {
		// The enumeration walks the live vector without taking the lock.
		return tables.elements();
	}
	/**
	 * Find the table whose name matches the "tablename" entry of the helper.
	 */
	public TableInfo getTableInfo(TableDescHelper tableDEscHelper) throws Exception {
		TableInfo tableInfo = null;
		// The first table whose tablename matches, ignoring case, is returned; with no match the
		// result is null. The helper must be a TableDescHelperImpl, or the cast throws
		// ClassCastException.
		synchronized (tables) {
			int nts = tables.size();
			TableInfo ti;
			String requiredTableName =
				((TableDescHelperImpl) tableDEscHelper).getParamList().getString("tablename", "");
			for (int ctr = 0; ctr < nts; ctr++) {
				ti = (TableInfo) tables.elementAt(ctr);
				if (requiredTableName
					.equalsIgnoreCase(ti.getTableDesc().getString("tablename", ""))) {
					tableInfo = ti;
					break;
				}
			}
		}
		return tableInfo;
	}
	/**
	 * Store a new feature in the table, optionally checking it against the columns.
	 */
	protected static PrimaryKey insertFeature(AnnotationTable table, Feature feature, boolean checkType)
		throws IncompatibleFeatureException, Exception {
		// With checkType, the feature is checked against the columns first, and an
		// IncompatibleFeatureException stops the insert before anything is stored.
		if (checkType)
			checkFeature(table, feature); // this call throws exceptions...
		if (feature == null)
			throw new IllegalArgumentException("Feature cannot be null.");
		if (feature.getPrimaryKey() == null)
			throw new IllegalArgumentException("PrimaryKey cannot be null.");

		// Tables from createTable start without a map, so the first insert creates it.
		if (table.featuresByKey == null)
			table.featuresByKey = new Hashtable();
		// The stored object is a new FeatureImpl built from the caller's feature, and its key is
		// the one returned.
		FeatureImpl theFeature = new FeatureImpl(feature);
		// A key already present is rejected rather than replaced; updateFeature does replacement.
		if (table.featuresByKey.get(theFeature.getPrimaryKey()) != null)
			throw new IllegalArgumentException("PrimaryKey is not unique, use update method instead.");

		table.featuresByKey.put(theFeature.getPrimaryKey(), theFeature);

		return theFeature.getPrimaryKey();
	}
	/**
	 * Create a table from the TableInfo information.
	 */
	public void createTable(TableInfo tableInfo) throws Exception {
		AnnotationTable table;
		synchronized (tables) {
			// The new table starts with no feature map and no rendition, so size reports 0 until
			// the first insert.
			table = new AnnotationTable(tableInfo, null, null);
			tables.addElement(table);
		}
	}
	/**
	 * Add a new feature to the dataset, return the primary key for the feature on success
	 */
	public PrimaryKey addFeature(TableDescHelper tableDEscHelper, Feature feature)
		throws IncompatibleFeatureException, Exception {
		PrimaryKey pk;
		synchronized (tables) {
			// getTableInfo locks tables again; Java monitors are reentrant, so the nested lock
			// does not block.
			AnnotationTable table = (AnnotationTable) this.getTableInfo(tableDEscHelper);
			pk = insertFeature(table, feature, true);
		}
		return pk;
	}
	/**
	 * Add a new feature to the dataset, return the primary key for the feature on success
	 */
	public PrimaryKey addFeature(TableDescHelper tableDEscHelper, Feature feature, boolean checkType)
		throws IncompatibleFeatureException, Exception {
		PrimaryKey pk;
		synchronized (tables) {
			AnnotationTable table = (AnnotationTable) this.getTableInfo(tableDEscHelper);
			// Same as the overload above, but the column check runs only when checkType is true.
			pk = insertFeature(table, feature, checkType);
		}
		return pk;
	}
	/**
	 * Update an existing feature in the dataset, return the primary key for the feature
	 */
	public PrimaryKey updateFeature(TableDescHelper tableDEscHelper, PrimaryKey originalPk, Feature feature)
		throws IncompatibleFeatureException, Exception {
		PrimaryKey pk;
		synchronized (tables) {
			if (feature.getPrimaryKey() == null)
				throw new IllegalArgumentException("PrimaryKey cannot be null.");
			AnnotationTable table = (AnnotationTable) this.getTableInfo(tableDEscHelper);
			// The feature must pass the column check before the map is touched.
			checkFeature(table, feature);
			Hashtable featuresByKey = table.featuresByKey;

			FeatureImpl theFeature = new FeatureImpl(feature);
			// Lookup and replacement both use the primary key carried by the feature. When no
			// entry has that key, nothing is stored and null is returned.
			if (featuresByKey.get(theFeature.getPrimaryKey()) == null)
				return null;
			featuresByKey.put(theFeature.getPrimaryKey(), theFeature);
			pk = theFeature.getPrimaryKey();
		}
		return pk;
	}
	/**
	 * Delete a feature from the dataset
	 */
	public void deleteFeature(TableDescHelper tableDEscHelper, PrimaryKey pk) throws Exception {
		synchronized (tables) {
			if (pk == null)
				throw new IllegalArgumentException("PrimaryKey cannot be null.");
			AnnotationTable table = (AnnotationTable) this.getTableInfo(tableDEscHelper);
			Hashtable featuresByKey = table.featuresByKey;
			// Removing a key that is not present leaves the map unchanged.
			featuresByKey.remove(pk);
		}
	}
	/**
	 * Destroy a table - remove all features and table definition
	 */
	public void destroyTable(TableDescHelper tableDEscHelper) throws Exception {
		// Removes the first table whose tablename matches, ignoring case, and its feature map with
		// it. A name that matches nothing changes nothing.
		synchronized (tables) {
			String requiredTableName =
				((TableDescHelperImpl) tableDEscHelper).getParamList().getString("tablename", "");
			int nts = tables.size();
			TableInfo ti;
			for (int ctr = 0; ctr < nts; ctr++) {
				ti = (TableInfo) tables.elementAt(ctr);
				if (requiredTableName
					.equalsIgnoreCase(ti.getTableDesc().getString("tablename"))) {
					tables.removeElementAt(ctr);
					break;
				}
			}
		}
	}
	/**
	 * Return the number of features in the table
	 */
	public int size(TableDescHelper tableDEscHelper) throws Exception {
		AnnotationTable table = (AnnotationTable) this.getTableInfo(tableDEscHelper);
		// A missing table and a table never given a feature both count as 0.
		if (table == null || table.featuresByKey == null)
			return 0;
		return table.featuresByKey.size();
	}
	/**
	 * Helper function - returns a table info to send back in the feature set
	 */
	private TableInfo buildQueryTableInfo(AnnotationTable table, String[] regCols, CoordSys coordSys, int[] actualIndices, QueryParams qp)
		throws Exception {
		// A null table makes every query method return null.
		if (table == null)
			return null;

		java.util.ArrayList colList = new java.util.ArrayList();

		int nCols = regCols != null ? regCols.length : 0;
		String tempColName = null;

		for (int iLoop = 0; iLoop < nCols; iLoop++) {
			colList.add(regCols[iLoop]);
		}

		int[] primaryKeyInfo = table.getPrimaryKeyInfo();
		int pkLen = primaryKeyInfo != null ? primaryKeyInfo.length : 0;
		// qp.getPrimaryKey decides whether the key columns are appended to the result columns.
		boolean fetchPrimaryKey = qp.getPrimaryKey();

		// ensure the primary key columns are part of the query
		if (fetchPrimaryKey) {
			for (int iLoop = 0; iLoop < pkLen; iLoop++) {
				String pkColName = table.getColumnName(primaryKeyInfo[iLoop]);
				if (!colList.contains(pkColName))
					colList.add(pkColName);
			}
		}

		// Example: table columns NAME, POP, ID with key {2}, a request for POP, and key fetch on.
		// The list becomes POP, ID, actualIndices becomes {1, 2}, and the result key points at
		// position 1.
		int nQueryCols = colList.size();

		// With no columns at all, the name and type arrays stay null and the count is 0.
		String[] columnNames = nQueryCols != 0 ? new String[nQueryCols] : null;
		int[] columnTypes = nQueryCols != 0 ? new int[nQueryCols] : null;

		int loop = 0;
		for (; loop < nQueryCols; loop++) {
			tempColName = (String) colList.get(loop);
			columnNames[loop] = tempColName;
			actualIndices[loop] = table.getColumnIndex(tempColName);
			columnTypes[loop] = table.getColumnType(actualIndices[loop]);
		}

		int[] primaryKeyAttributes = null;

		if (fetchPrimaryKey) {
			if (pkLen != 0) {
				primaryKeyAttributes = new int[pkLen];
				for (int jLoop = 0; jLoop < pkLen; jLoop++) {
					int tableKeyIndex = primaryKeyInfo[jLoop];
					// Key positions refer to the result column list, not the table, so a feature
					// set can find the key among the returned attributes.
					primaryKeyAttributes[jLoop] = colList.indexOf(table.getColumnName(tableKeyIndex));
				}
			}
		}

		// The table description is reused, so the result carries the same tablename. The
		// coordinate system is the query's, and the raster flag is false.
		return new TableInfoImpl(table.getTableDesc(), coordSys, columnNames, columnTypes, nQueryCols, primaryKeyAttributes, false);
	}
	/**
	 * Check that the feature's attributes match the table's columns.
	 */
	public static void checkFeature(AnnotationTable table, Feature feature)
		throws IncompatibleFeatureException, Exception {
		// The feature must have exactly one attribute per column; a count mismatch throws with no
		// message.
		int featureAttrCount = feature.getAttributeCount();
		if (featureAttrCount != table.getColumnCount()) // not compatible
			throw new IncompatibleFeatureException();

		for (int colCtr = 0; colCtr < featureAttrCount; ++colCtr) {
			Attribute attr = feature.getAttribute(colCtr);
			// Each column type is mapped by toAttributeType before comparing, so several column
			// types can accept one attribute type. The message names the attribute type, the
			// column type and the index.
			if (AnnotationDataProvider.toAttributeType(table.getColumnType(colCtr)) != attr.getType()) { // not compatible
				String errMess =
					"Attribute type of "
						+ attr.getType()
						+ " incompatible with column type of "
						+ table.getColumnType(colCtr)
						+ " at index "
						+ colCtr;
				throw new IncompatibleFeatureException(errMess);
			}
		}
	}
	/**
	 * Map a column type to the matching attribute type.
	 */
	private static final int toAttributeType(int columnType) {
		int aType = 0;
		// Column types 2, 3 and 4 all map to 4, and 5, 6 and 9 map to 6. Types 1, 7 and 8 map to
		// themselves, and any other value maps to 0. For example, a column of type 3 accepts only
		// attributes of type 4.
		switch (columnType) {
			case 1 :
				aType = 1;
				break;
			case 2 :
			case 3 :
			case 4 :
				aType = 4;
				break;
			case 5 :
			case 6 :
			case 9 :
				aType = 6;
				break;
			case 7 :
				aType = 7;
				break;
			case 8 :
				aType = 8;
				break;
			default :
				aType = 0;
		}

		return aType;
	}
}
