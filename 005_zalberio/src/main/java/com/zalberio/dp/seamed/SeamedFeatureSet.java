/*
 * Streams the features of a seamed table by walking the leaf tables named in the index provider's
 * TABLE column and running the caller's query against each in turn through that same provider.
 * Each constructor records one search criterion and builds the result TableInfo via
 * SeamedDataProvider.getTableInfo. All but the primary-key constructor also open the index result;
 * that one reads leaf names out of the keys. getNextFeature keeps one leaf set open at a time,
 * disposes it when exhausted and moves on, wrapping each feature in one shared SeamedFeature.
 * Features are read once; nothing rewinds.
 */
package com.zalberio.dp.seamed;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.TableDescHelperImpl;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.graphics.Rendition;
import com.zalberio.util.Logger;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;

public class SeamedFeatureSet implements FeatureSet {
    private static final Log LOG = Logger.getLog();  
  
  
    private SeamedDataProvider m_dp;
    private FeatureSet m_indexFeatureSet = null;
    private FeatureSet m_leafFeatureSet = null;
    /**
     * One instance is reused for every returned feature; each fetch overwrites it.
     */
    private SeamedFeature m_feature = new SeamedFeature();
    /**
     * Default rendition of the current leaf set, merged into each of its features.
     */
    private Rendition m_baseRendition = null;
    /**
     * True when the next fetch must first take a new index row and open its leaf set; false while
     * a leaf set is open and in primary-key mode.
     */
    private boolean m_bGetNextLeafFS;

    // return coordsys
    private CoordSys m_CoordSys;

    // used for usual seamed layer query
    private CoordSys m_ScreenCoordSys = null;
    /**
     * Each constructor sets at most one of these criterion fields; getNextFeature checks them in
     * the order rect, region, single attribute, point, attribute lists, and falls back to
     * queryAll.
     */
    private DoubleRect m_SearchRect = null;
    private Geometry m_SearchRegion = null;
    private DoublePoint m_SearchPoint = null;

    // used for queryByAttribute
    private Attribute m_SearchAttrValue = null;
    private String m_SearchAttrName = null;

    /**
     * Parallel lists for queryByAttributes, passed to each leaf unchanged.
     */
    private List m_searchAttrValues = null;
    private List m_searchAttrNames = null;
    private List m_searchAttrOperators = null;
    private List m_columnNames = null;

    /**
     * Result schema from createSeamedTableInfo; its column names also decide which fields are
     * requested from each leaf.
     */
    private TableInfoImpl m_tableInfo = null;


    private QueryParams m_queryParams = null;


    // Keys used for queryByPrimaryKey
    
    private PrimaryKey[] m_primaryKeys = null;
    /**
     * Position in m_primaryKeys of the next key to look up.
     */
    private int m_curIndex = 0;

	/**
	 * True when table_name is among the result columns; createSeamedTableInfo sets it and each
	 * SeamedFeature receives it.
	 */
	private boolean m_bContainsBaseColName = false;

    /**
     * Leaf table of the current leaf set, stamped on each of its features as the table_name value.
     */
    private String tableName = null;

    /**
     * Fixed parameters for reading leaf names from the index in every constructor except the point
     * one, which uses the caller's qp instead.
     */
    private static final QueryParams INDEX_TABLE_QP =
        new QueryParams(true,
                        false,
                        true,
                        false,
                        false,
                        false,
                        SearchType.partial);

    public SeamedFeatureSet(SeamedDataProvider dp,
                            TableDescHelper thdl,
                            String[] fieldsRequested,
                            CoordSys coor,
                            Attribute attrValue,
                            String attrName,
                            QueryParams qp) throws Exception {
        m_dp = dp;
        m_CoordSys = coor;
        m_SearchAttrValue = attrValue;
        m_SearchAttrName = attrName;

        // Index rows are selected without a spatial filter; the attribute test is applied only
        // inside each leaf.
        m_indexFeatureSet = m_dp.m_indexDP.queryAll(thdl,
                                new String[] {"TABLE"},
                                m_CoordSys, INDEX_TABLE_QP);

        m_bGetNextLeafFS = true;

        m_tableInfo = createSeamedTableInfo(thdl, fieldsRequested, qp);
        m_queryParams = qp;
    }

    public SeamedFeatureSet(SeamedDataProvider dp,
                            TableDescHelper thdl,
                            CoordSys cs,
                            List columns,
                            List attrName,
                            List operators,
                            List values,
                            QueryParams qp)
    throws Exception {
        m_dp = dp;
        m_CoordSys = cs;
        m_searchAttrNames = attrName;
        m_searchAttrValues = values;
        m_searchAttrOperators = operators;
        m_columnNames = columns;

        m_indexFeatureSet = m_dp.m_indexDP.queryAll(thdl,
                                new String[] {"TABLE"},
                                m_CoordSys, INDEX_TABLE_QP);

        m_bGetNextLeafFS = true;

        // toArray into a String array requires every element of columns to be a String.
        m_tableInfo = createSeamedTableInfo(thdl,
                                            (String[]) columns.toArray(new String[0]),
                                            qp);
        m_queryParams = qp;
    }

    public SeamedFeatureSet(SeamedDataProvider dp,
                            TableDescHelper thdl,
                            String[] fieldsRequested,
                            CoordSys coor,
                            PrimaryKey[] primaryKeys,
                            QueryParams qp) throws Exception {
        m_dp = dp;
        m_CoordSys = coor;
        m_primaryKeys = primaryKeys;
        m_queryParams = qp;

        // No index set is opened: leaf names come from the keys, and getNextFeature sends non-null
        // keys to getNextFeatureForPrimaryKey.
        m_bGetNextLeafFS = false;

        m_tableInfo = createSeamedTableInfo(thdl, fieldsRequested, qp);
    }

    public SeamedFeatureSet(SeamedDataProvider dp,
                            TableDescHelper thdl,
                            String[] fieldsRequested,
                            DoubleRect rect,
                            CoordSys coor,
                            QueryParams qp) throws Exception {
        m_dp = dp;
        m_CoordSys = coor;
        m_SearchRect = rect;
        m_queryParams = qp;

        // The rectangle filters the index rows first, so only the leaves it returns are opened,
        // and it is applied again inside each leaf.
        m_indexFeatureSet = m_dp.m_indexDP.queryInRect(thdl,
                                new String[] {"TABLE"},
                                m_CoordSys, m_SearchRect, INDEX_TABLE_QP);

        m_bGetNextLeafFS = true;

        m_tableInfo = createSeamedTableInfo(thdl, fieldsRequested, qp);
    }

    public SeamedFeatureSet(SeamedDataProvider dp,
                            TableDescHelper thdl,
                            String[] fieldsRequested,
                            Geometry geom,
                            CoordSys coor,
                            QueryParams qp) throws Exception {
        m_dp = dp;
        m_CoordSys = coor;
        m_SearchRegion = geom;
        m_queryParams = qp;

        m_indexFeatureSet = m_dp.m_indexDP.queryInRegion(thdl,
                                new String[] {"TABLE"},
                                m_CoordSys, m_SearchRegion, INDEX_TABLE_QP);

        m_bGetNextLeafFS = true;

        m_tableInfo = createSeamedTableInfo(thdl, fieldsRequested, qp);
    }

    public SeamedFeatureSet(SeamedDataProvider dp,
                            TableDescHelper thdl,
                            String[] fieldsRequested,
                            DoublePoint pt,
                            CoordSys coor,
                            CoordSys scrCs,
                            QueryParams qp) throws Exception {
        m_dp = dp;

        m_CoordSys = coor;
        m_ScreenCoordSys = scrCs;
        // A null qp is replaced here because this constructor sends it to the index point query as
        // well as to the leaves.
        if (qp == null) {
            qp = new QueryParams();
        }
        m_queryParams = qp;
        m_SearchPoint = pt;

        m_indexFeatureSet = m_dp.m_indexDP.queryAtPoint(thdl,
                               new String[] {"TABLE"},
                               m_CoordSys, m_SearchPoint,
                               m_ScreenCoordSys, qp);

        m_bGetNextLeafFS = true;

        m_tableInfo = createSeamedTableInfo(thdl, fieldsRequested, qp);
    }

    /**
      * Dispose of underlying data structures
      * @exception Exception Thrown if we have a problem
     */
    public void dispose() throws Exception {
        // Fields are nulled after disposing, so a second call, such as from finalize after an
        // explicit dispose, does nothing.
        if (null != m_indexFeatureSet) {
            m_indexFeatureSet.dispose();
            m_indexFeatureSet = null;
        }
        if (m_leafFeatureSet != null) {
            m_leafFeatureSet.dispose();
            m_leafFeatureSet = null;
        }
    }

    /**
     * Finalize - make sure we call down the inheritance tree
     * @exception Throwable Thrown if we have a problem
     */
    protected void finalize() throws Throwable {
        this.dispose();
        super.finalize();
    }



    /**
      * Return default feature rendition
      * @return    Rendition (or null)
     * @exception Exception thrown if there's a problem.
      */
    public Rendition getRendition() throws Exception {
        return null; // no default rendition for seamed table.
    }

    /**
      * Get the next feature from the leaf tables listed in the index table
      * @return    Feature, or null when there are no more features
      * @exception Exception thrown if there is a problem
     */

    private Feature getNextFeature(String[] fieldArr)
        throws Exception {

		Feature retFeat = null;

		// Loops until a leaf yields a feature or the index runs out; empty leaves and leaves whose
		// query throws are skipped.
		while (true) {
			if (m_bGetNextLeafFS) {
				final Feature n = m_indexFeatureSet.getNextFeature();
				if (n == null) {
					// End of features from index.
					m_indexFeatureSet.dispose();
					m_indexFeatureSet = null;
					break;
				}

				final Attribute a = n.getAttribute(0);
	            if (LOG.isDebugEnabled()) {
	                // Used only for logging: the index row's key parts are printed when debug is
	                // on.
	                PrimaryKey partialPrimaryKey = n.getPrimaryKey();
	                if (partialPrimaryKey != null) {
	                    for (int i = 0; i < partialPrimaryKey.getAttributeCount(); i++) {
	                        LOG.debug(a.getString() + ", Feature " + "key" + i + " = " +
	                        partialPrimaryKey.getAttribute(i).getString());
	                    }
	                }
	            }

				// Kept in a field because later calls return into the loop with this leaf still
				// open and still need its name.
				tableName = a.getString();
				SeamedTableDescHelper usethdh = new SeamedTableDescHelper();
				usethdh.setTableName(tableName);
				try {
				    if (m_SearchRect != null) {
					    m_leafFeatureSet = m_dp.m_indexDP.queryInRect(usethdh, fieldArr, m_CoordSys,
													   m_SearchRect, m_queryParams);
	                } else if (m_SearchRegion != null) {
						m_leafFeatureSet = m_dp.m_indexDP.queryInRegion(usethdh, fieldArr, m_CoordSys,
													   m_SearchRegion, m_queryParams);
					} else if (m_SearchAttrName != null) {
	                    m_leafFeatureSet = m_dp.m_indexDP.queryByAttribute(usethdh, fieldArr, m_CoordSys,
	                                                      m_SearchAttrValue,
	                                                      m_SearchAttrName,
	                                                      m_queryParams);
	                } else if (m_SearchPoint != null) {
	                    m_leafFeatureSet = m_dp.m_indexDP.queryAtPoint(usethdh, fieldArr, m_CoordSys,
	                                                      m_SearchPoint,
	                                                      m_ScreenCoordSys,
	                                                      m_queryParams);
	                } else if (m_searchAttrNames != null) {
	                     // This branch sends m_columnNames rather than fieldArr as the leaf's
	                     // columns.
	                     m_leafFeatureSet = m_dp.m_indexDP.queryByAttributes(usethdh,m_CoordSys,m_columnNames,
	                                                                         m_searchAttrNames,
	                                                                         m_searchAttrOperators,
	                                                                         m_searchAttrValues,
	                                                                         m_queryParams);
	                }

	                else {
				        m_leafFeatureSet = m_dp.m_indexDP.queryAll(usethdh, fieldArr, m_CoordSys, m_queryParams);
				    }
				} catch (java.lang.Exception e) {
					// A leaf whose query throws is passed over without logging, and the next index
					// row is taken.
					m_bGetNextLeafFS = true;
					continue;
	           }

			   	// Read once per leaf and combined with each of its features in SeamedFeature.set.
			   	m_baseRendition = m_leafFeatureSet.getRendition();
				m_bGetNextLeafFS = false;
			}

			retFeat = m_leafFeatureSet.getNextFeature();
			if (retFeat != null) {
				break;
			}
			// Current leaf table is exhausted, move on to the next one.
			m_leafFeatureSet.dispose();
			m_leafFeatureSet = null;
			m_baseRendition = null;
			m_bGetNextLeafFS = true;
		}

        if(retFeat == null)
            return null;

        // The same m_feature is refilled and returned on each call.
        m_feature.set(retFeat, m_baseRendition, tableName,m_bContainsBaseColName);
		return m_feature;
	}



  private Feature getNextFeatureForPrimaryKey (String[] fieldArr)throws Exception {
		Feature retFeat = null;

        // Each key is (leaf key parts, then table name); (42, "roads_a") asks leaf roads_a for key
        // (42). Only the first matching feature per key is returned.
        while (m_curIndex < m_primaryKeys.length) {
            SeamedTableDescHelper usetdh = new SeamedTableDescHelper();
            int nColCount = m_primaryKeys[m_curIndex].getAttributeCount();
            final String tablename = m_primaryKeys[m_curIndex].getAttribute(nColCount - 1).getString();
            usetdh.setTableName(tablename);

            // A key holding only the table name leaves no leaf key to look up.
            if (nColCount <= 1)
                { throw new Exception("seamedDataProvider::queryByPrimaryKey key column <= 1");
            }

            Attribute[] attrs = new Attribute[nColCount - 1];
            for (int i = 0; i < nColCount - 1; i++) {
                attrs[i] = new Attribute(m_primaryKeys[m_curIndex].getAttribute(i));
            }
            PrimaryKey[] pKeys = new PrimaryKey[1];
            pKeys[0] = new PrimaryKey(attrs);

            // The previous key's leaf set is disposed before the next lookup.
            if (null != m_leafFeatureSet) {
                    m_leafFeatureSet.dispose();
                }
                m_leafFeatureSet = m_dp.m_indexDP.queryByPrimaryKey(usetdh, fieldArr,m_CoordSys, pKeys, m_queryParams);

                // Advanced before the result is checked, so a key with no match is skipped and the
                // next call resumes at the following key.
                m_curIndex++;
                if (m_leafFeatureSet != null) {
                    m_baseRendition = m_leafFeatureSet.getRendition();
                    retFeat = m_leafFeatureSet.getNextFeature();
                    if (retFeat != null) {
                        m_feature.set(retFeat, m_baseRendition, tablename,m_bContainsBaseColName);
                        return m_feature;
                    }
                }
        }

		if (null != m_leafFeatureSet) {
			m_leafFeatureSet.dispose();
		}
        return null;
	}

    public Feature getNextFeature()
        throws Exception {
        // table_name, which createSeamedTableInfo keeps last, is dropped before leaves are queried
        // because SeamedFeature supplies it; [NAME, ID, table_name] becomes [NAME, ID].
        String[] columns = m_tableInfo.getColumnNames();
        int totsize = columns != null ? columns.length : 0;

        if (totsize != 0) {
            if (m_bContainsBaseColName) {
                String[] fieldArr = new String[totsize - 1];
                for (int i = 0; i < totsize - 1; i++) {
                    fieldArr[i] = columns[i];
                }
                columns = fieldArr;
            }
            if(m_primaryKeys != null)
                return this.getNextFeatureForPrimaryKey(columns);
            else
                return this.getNextFeature(columns);

        } else {
            // An empty TableInfo leads to a null field array, which the leaf queries receive as
            // is.
            if (m_primaryKeys != null)
                return this.getNextFeatureForPrimaryKey(null);
            return getNextFeature(null);
        }
    }



    /**
     * Create a TableInfoImpl for a seamed table.
     * If queryParam - primary key is true, then the number of returned columns
     * will be union(queryColumns, primaryKeys), else it will be the
     * queryColums.
     * @param thdl table request description context table requested,
     *                it should be the parent table name.
     * @param queryColumns queried columns
     * @param wqp queryParam
     * @return The TableInfo of the seamed table.
     * @throws Exception
     */
    private TableInfoImpl createSeamedTableInfo(final TableDescHelper thdl,
												final String[] queryColumns,
                                                 final QueryParams wqp)
        throws Exception {
		// Number of requested columns
        int nReqColCount = queryColumns != null ? queryColumns.length : 0;

		// The parent info comes from SeamedDataProvider.getTableInfo: the first answering leaf's
		// columns, with table_name appended and added to the key.
		final TableInfo parentTableInfo = m_dp.getTableInfo(thdl);
		int nPrimaryKeys[] = parentTableInfo.getPrimaryKeyInfo();

        if ((nPrimaryKeys == null) && (nReqColCount == 0)) {
            // nothing to do, return an empty TableInfo which will cause
            // queryAll to be called on each leaf table.
            return new TableInfoImpl(((TableDescHelperImpl) thdl).getParamList(),
                                     m_CoordSys, null, null, 0, null,
                                     parentTableInfo.hasRaster());
        }

        // Without query params the key columns are fetched.
        boolean bFetchPrimaryKey = true;
        if (wqp != null) {
            bFetchPrimaryKey = wqp.getPrimaryKey();
        }

        // get the set of unique attribute names from the query and, if
        // requested, the primary keys of the parent table info.
        ArrayList parentQColumnList = new ArrayList();

        // Requested columns keep their order and any duplicates; key columns are added afterwards
        // only if missing.
        for (int i = 0; i < nReqColCount; i++) {
           parentQColumnList.add(queryColumns[i]);
        }

        final int nPrimCount = nPrimaryKeys != null ? nPrimaryKeys.length : 0;

        if (bFetchPrimaryKey) {
            for (int i = 0; i < nPrimCount; i++) {
                final String nm = parentTableInfo.getColumnName(nPrimaryKeys[i]);
                if (!parentQColumnList.contains(nm)) {
                    parentQColumnList.add(nm);
                }
            }
        }

        // Check if the queried columns include the "table_name" column
        m_bContainsBaseColName = parentQColumnList.contains(SeamedDataProvider.TABLE_NAME);
        // It goes last, where SeamedFeature puts the table name value.
        if (parentQColumnList.remove(SeamedDataProvider.TABLE_NAME)) {
            parentQColumnList.add(SeamedDataProvider.TABLE_NAME);
        }

        // now fill a string array with the parent column names
        // and an array with the parent columnt types
        final int nQCount = parentQColumnList.size();
        // For example, requested [table_name, NAME] with key columns [ID, table_name] gives
        // [table_name, NAME, ID], then [NAME, ID, table_name] after the move, and key positions
        // [1, 2].
        String[] qcolumnNames = new String[nQCount];
        parentQColumnList.toArray(qcolumnNames);

        int[] qcolumnTypes = new int[nQCount];
        for (int i = 0; i < nQCount; i++) {
            // Types are looked up by name in the parent info.
            final int nColIndex = parentTableInfo.getColumnIndex(qcolumnNames[i]);
            qcolumnTypes[i] = parentTableInfo.getColumnType(nColIndex);
        }

        // Stays null when keys are not fetched; otherwise the key positions refer to the merged
        // column list, not to the parent's columns.
        int[] queriedPrimaryKeys = null;
        if (bFetchPrimaryKey) {
            queriedPrimaryKeys = new int[nPrimCount];
            for (int i = 0; i < nPrimCount; i++) {
                // find the named parent field in the queried field list
               queriedPrimaryKeys[i] = parentQColumnList.indexOf(parentTableInfo.getColumnName(nPrimaryKeys[i]));
            }
        }

        // The result carries the caller's coordinate system, not the leaf's.
        return new TableInfoImpl(((TableDescHelperImpl) thdl).getParamList(),
                                 m_CoordSys, qcolumnNames, qcolumnTypes,
                                 nQCount, queriedPrimaryKeys, parentTableInfo.hasRaster());
    }

    public TableInfo getTableInfo() {
        return m_tableInfo;
    }


    /**
     * Return true if this Feature set is rewindable
     * @return True if feature set is rewindable.
     */
    public boolean isRewindable() {
        // Index and leaf sets are disposed as they are read, so the stream cannot restart.
        return false;
    }

    /**
     * Reset feature set
     * @throws Exception When called on nonrewindable feature set
     */
    public void rewind() throws Exception {
        throw new Exception("FeatureSet is not rewindable");
    }

}
