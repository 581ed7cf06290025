/*
 * Describes a JDBC bind source either as a table (name, owner and a quoting flag) or as a SQL
 * query, each with optional rendition and label rendition settings. Table constructors chain to
 * the seven-argument one and leave the query null. Query constructors chain to the five-argument
 * one and leave the table name and owner null. Coordinate system, spatial column and primary key
 * accessors return null.
 */
package com.zalberio.dp.databinding;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;

import java.io.Serializable;

/**
 * This class holds information about a database table or a query that
 * defines the data.
 */
public class JDBCTableDescHelper implements TableDescHelper, Serializable {
	private String m_tableName = null;
	private String m_query = null;
	private String m_owner = null; // Database owner name for the table.
	private boolean m_useQuotes = false; // do we use quotes in table and column
											// names?

	private String m_rendCol = null;
	private RenditionType m_rendType = null;
	private String m_labelRendCol = null;
	private RenditionType m_labelRendType = null;

	
	public JDBCTableDescHelper(String tableName, String owner) {
		this(tableName, false, owner);
	}

	public JDBCTableDescHelper(String tableName, boolean useQuotes, String owner) {
		this(tableName, useQuotes, owner, null, null, null, null);
	}

	/**
	 * A single string, or a string with a boolean, is taken as a query, while two strings are a
	 * table name and an owner.
	 */
	public JDBCTableDescHelper(String query, boolean useQuotes) {
		this(query, useQuotes, null, null, null, null);
	}

	public JDBCTableDescHelper(String query) {
		this(query, null, null, null, null);
	}


	public JDBCTableDescHelper(String tableName, 
							   String owner, 
							   String rendCol,
							   RenditionType rendType,
							   String labelRendCol,
							   RenditionType labelRendType) {
		this(tableName, false, owner, rendCol, rendType, labelRendCol, labelRendType);
	}

	
	public JDBCTableDescHelper(String tableName, 
							   boolean useQuotes, 
							   String owner,
							   String rendCol,
							   RenditionType rendType,
							   String labelRendCol,
							   RenditionType labelRendType) {
		m_tableName = tableName;
		m_useQuotes = useQuotes;
		m_owner = owner;
		m_rendCol = rendCol;
		m_rendType = rendType;
		m_labelRendCol = labelRendCol;
		m_labelRendType = labelRendType;
	}


	public JDBCTableDescHelper(String query, 
							   boolean useQuotes, 
							   String rendCol,
							   RenditionType rendType,
							   String labelRendCol,
							   RenditionType labelRendType) {
	 	// The five-argument chain takes no quoting flag and leaves it false, so it is set after
	 	// delegation.
	 	this(query, rendCol, rendType, labelRendCol, labelRendType);
		m_useQuotes = useQuotes;
	}

	public JDBCTableDescHelper(String query, 
							   String rendCol,
							   RenditionType rendType,
							   String labelRendCol,
							   RenditionType labelRendType) {
		m_query = query;
		m_rendCol = rendCol;
		m_rendType = rendType;
		m_labelRendCol = labelRendCol;
		m_labelRendType = labelRendType;
	}

	public CoordSys getCoordSys() {
        return null; // this implementation does not have coordsys
	}

	public String getSpatialColumn() {
        return null; // this implementation does not have spatial column
	}

	/**
	 * A null here makes DataBindingTableDescHelper fall back to the TAB table's rendition column;
	 * the three getters below work the same way.
	 */
	public String getRenditionColumn() {
		return m_rendCol;
	}

	public RenditionType getRenditionType() {
		return m_rendType;
	}

	public String getLabelRenditionColumn() {
		return m_labelRendCol;
	}

	public RenditionType getLabelRenditionColumnType() {
		return m_labelRendType;
	}

	public String getTableName() {
		return m_tableName;
	}
	
	public String getQuery() {
		return m_query;
	}

	/**
	 * Only the table name is checked; the query string is not examined.
	 */
	public boolean isTable() {
		return getTableName() != null;
	}

	/**
	 * A null table name counts as a query even when the query string is null too;
	 * DataBindingTableDescHelper rejects aggregations and checks for 'order by' on this result.
	 */
	public boolean isQuery() {
		return ! isTable();
	}
	
	public String getOwner(){
		return m_owner;
	}

	public boolean isUseQuotes(){
		return m_useQuotes;
	}

	public String[] getPrimaryKeyColumns(){
		return null; // this implementation does not use primary keys
	}

}
