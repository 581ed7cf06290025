package com.zalberio.dp.databinding;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.dp.util.TableDescHelperImpl;
import com.zalberio.util.Logger;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A class for holding information about two tables to be joined: a TAB table
 * and a JDBC data source that contains related data.
 */
public class DataBindingTableDescHelper implements TableDescHelper, Serializable {
	private TABTableDescHelper m_tabTDH = null;
	private JDBCTableDescHelper m_bindTDH = null;
	
	private String[] m_tabJoinCols = null;
	private String[] m_bindJoinCols = null;

	private boolean m_bReturnNonBoundTAB = true;

	private Hashtable m_aggregations = new Hashtable();
	
	private static final String AGG_ERROR_MSG = 
		"Aggregation methods are not supported when the JDBC bind data is defined by a query.\n" +
		"The aggregation must be built into the query string.";
	private static final String ORDERBY_WARN_MSG = 
		"The SQL query that defines the JDBC bind data does not contain an 'order by' clause.\n" +
		"This will probably cause incorrect results.\n";
	private static final String ORDER_BY = "order[\\s]+by[\\s]";

	/**
	 * constructor.  Combines the descriptor of a TAB table with the descriptor of a JDBC 
	 * data source that contains related data.
	 * @param tabEntry the entry describing the TAB table to be joined
	 * @param bindEntry the entry describing the JDBC table to be joined
	 * @param tabJoinCols array of column names within the TAB table to be used in the join
	 * @param bindJoinCols array of column names within the JDBC table to be used in the join
	 * 
	 */
	public DataBindingTableDescHelper(TABTableDescHelper tabEntry,
									   JDBCTableDescHelper bindEntry,
									   String[] tabJoinCols,
									   String[] bindJoinCols ) throws Exception {
		// A null array fails here with NullPointerException before either length check runs.
		// Columns pair up by index: tabJoinCols[i] joins with bindJoinCols[i].
		if (tabJoinCols.length == 0 || bindJoinCols.length == 0)
			throw new IllegalArgumentException("Join columns must be specified for each table.");
			
		if (tabJoinCols.length != bindJoinCols.length)
			throw new IllegalArgumentException("The number of join columns for the two tables must be the same.");

		// Both arrays are kept by reference and not copied, so later changes by the caller show
		// through the join-column getters.
		m_tabTDH = tabEntry;
		m_bindTDH = bindEntry;
		m_tabJoinCols = tabJoinCols;
		m_bindJoinCols = bindJoinCols;

		// The scan only runs when warnings would be logged, so query-defined bind data costs
		// nothing extra otherwise.
		if (m_bindTDH.isQuery() && Logger.getLog().isWarnEnabled()) {
			String sql = m_bindTDH.getQuery();
			checkOrderBy(sql);
		}
	}

	/**
	 * Warns when the lower-cased query has no "order by" followed by whitespace. split returns a
	 * single piece only when the pattern never matches.
	 */
	private void checkOrderBy(String sql) throws Exception{
		if (sql.toLowerCase().split(ORDER_BY).length == 1) {
			StringBuffer warn = new StringBuffer(ORDERBY_WARN_MSG);
			warn.append(sql);
    		Logger.getLog().warn(warn.toString());
		}
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.TableDescHelper#getCoordSys()
	 */
	public CoordSys getCoordSys() {
		// Assumes the TAB helper is a TableDescHelperImpl; any other implementation fails with
		// ClassCastException. The same cast appears in the getters below.
		TableDescHelperImpl tdh = (TableDescHelperImpl)m_tabTDH;
		return tdh.getCoordSys();
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.TableDescHelper#getSpatialColumn()
	 */
	public String getSpatialColumn() {
		TableDescHelperImpl tdh = (TableDescHelperImpl)m_tabTDH;
		return tdh.getSpatialColumn();
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.TableDescHelper#getRenditionColumn()
	 */
	public String getRenditionColumn() {
		// A rendition setting on the bind side takes precedence; the TAB table's setting is used
		// only when the bind side's is null. The three getters below follow the same rule.
		if (m_bindTDH.getRenditionColumn() != null)
			return m_bindTDH.getRenditionColumn();
		else {
			TableDescHelperImpl tdh = (TableDescHelperImpl)m_tabTDH;
			return tdh.getRenditionColumn();
		}
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.TableDescHelper#getRenditionType()
	 */
	public RenditionType getRenditionType() {
		if (m_bindTDH.getRenditionType() != null)
			return m_bindTDH.getRenditionType();
		else {
			TableDescHelperImpl tdh = (TableDescHelperImpl)m_tabTDH;
			return tdh.getRenditionType();
		}
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.TableDescHelper#getLabelRenditionColumn()
	 */
	public String getLabelRenditionColumn() {
		if (m_bindTDH.getLabelRenditionColumn() != null)
			return m_bindTDH.getLabelRenditionColumn();
		else {
			TableDescHelperImpl tdh = (TableDescHelperImpl)m_tabTDH;
			return tdh.getLabelRenditionColumn();
		}
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.TableDescHelper#getLabelRenditionColumnType()
	 */
	public RenditionType getLabelRenditionColumnType() {
		if (m_bindTDH.getLabelRenditionColumnType() != null)
			return m_bindTDH.getLabelRenditionColumnType();
		else {
			TableDescHelperImpl tdh = (TableDescHelperImpl)m_tabTDH;
			return tdh.getLabelRenditionColumnType();
		}
	}

	
	/**
	 * get array of columns used for joining from the first table (table)
	 * @return String[] of join columns
	 */
	public String[] getTABJoinColumns() {
		return m_tabJoinCols;
	}

	/**
	 * get array of columns used for joining from the second table (JDBC bind data)
	 * @return String[] of join columns
	 */
	public String[] getBindJoinColumns() {
		return m_bindJoinCols;
	}

	/**
	 * get the TABTableDescHelper object for the TAB table
	 * @return TABTableDescHelper object
	 */
	public TABTableDescHelper getTABTableDescHelper() {
		return m_tabTDH;
	}

	/**
	 * get the JDBCTableDescHelper object for the JDBC data source
	 * @return JDBCTableDescHelper object
	 */
	public JDBCTableDescHelper getBindTableDescHelper() {
		return m_bindTDH;
	}

	public String[] getPrimaryKeyColumns(){
		TableDescHelperImpl tdh = (TableDescHelperImpl)m_tabTDH;
		return tdh.getPrimaryKeyColumns();
	}

	public String getTableName() {
        return null; // this implementation does not use table names
	}

	public void setReturnNonBoundTABRecord(boolean b) {
		m_bReturnNonBoundTAB=b;
	}

	public boolean getReturnNonBoundTABRecord() {
		return m_bReturnNonBoundTAB;
	}


	/**
	 * Keys are upper-cased, so column lookups ignore case. Adding to a column that already has an
	 * aggregation replaces it. A null aggType is rejected by Hashtable with NullPointerException.
	 */
	public boolean addAggregation(String col, Aggregation aggType){
		if (m_bindTDH.isQuery()){
			throw new UnsupportedOperationException(AGG_ERROR_MSG);	
		}
		m_aggregations.put(col.toUpperCase(), aggType);
		// returned value should be TRUE if aggregation was created successfully
		return m_aggregations.containsKey(col.toUpperCase());
	}

	/**
	 * Removing a column that has no aggregation is not an error and still returns true.
	 */
	public boolean removeAggregation(String col){
		if (m_bindTDH.isQuery()){
			throw new UnsupportedOperationException(AGG_ERROR_MSG);	
		}
		m_aggregations.remove(col.toUpperCase());
		// returned value should be TRUE if aggregation was removed successfully
		return !m_aggregations.containsKey(col.toUpperCase());
	}

	public boolean isColumnAggregated(String col){
		if (m_bindTDH.isQuery()){
			throw new UnsupportedOperationException(AGG_ERROR_MSG);	
		}

		return m_aggregations.containsKey(col.toUpperCase());
	}

	public Aggregation getAggregation(String col){
		if (m_bindTDH.isQuery()){
			throw new UnsupportedOperationException(AGG_ERROR_MSG);	
		}

		return (Aggregation)m_aggregations.get(col.toUpperCase());
	}

	/**
	 * The aggregations by upper-case column name; empty when none were added.
	 */
	public Hashtable getAggregations(){
		return m_aggregations;
	}

	public Enumeration getAggregationColumns(){
		if (m_bindTDH.isQuery()){
			throw new UnsupportedOperationException(AGG_ERROR_MSG);	
		}

		return m_aggregations.keys();
	}

}
