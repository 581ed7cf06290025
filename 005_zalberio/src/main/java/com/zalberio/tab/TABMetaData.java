package com.zalberio.tab;

import com.zalberio.coordsys.CoordSys;

import java.util.Iterator;
import java.util.Map;

/**
 * All meta data applicable to a MapInfo simple table.
 * 
 */

public interface TABMetaData {
    /* Table types */
    public static final int TAB_TYPE_SIMPLE  = 1;
    public static final int TAB_TYPE_VIEW    = 2;
    /**
     * Records in a seamed table skip column validation.
     */
    public static final int TAB_TYPE_SEAMED  = 3;
    public static final int TAB_TYPE_RASTER  = 4;
    public static final int TAB_TYPE_GRID    = 5;
    public static final int TAB_TYPE_LINKED  = 6;

    /* Underlying database types */
    public static final int DB_TYPE_UNKNOWN = 0;
    public static final int DB_TYPE_NATIVE  = 1;
    public static final int DB_TYPE_DBF     = 2;

    /**
     * Get the number of columns in this table.
     * @return int
     */
    public int getColumnCount();

    /**
     * Get the type of table
     * @return int
     */
    public int getTABType();

    /**
     * Get the type of underlying database for table.
     * @return int
     */
    public int getDBType();

    /**
     * Get the coordinate system of the table
     * @return CoordSys
     */
    public CoordSys getCoordSys();

    /**
     * Get the column meta data for the specified column.
     * @param colName String name of column
     * @return ColumnMetaData
     */
    public ColumnMetaData getColumnMetaData(String colName);

    /**
     * Get the column meta data for the specified column.
     * @param colIndex int - 0 based index
     * @return ColumnMetaData
     */
    public ColumnMetaData getColumnMetaData(int colIndex);

    /**
     * Adds a column. This will only work with native format tables.
     * @throws TABException
     */
    public void addColumn(ColumnMetaData ci) throws TABException;

    /**
     * Removes a column. This will only work with native format tables.
     * @param colName String name of column name
     * @throws TABException
     */
    public void removeColumn(String colName) throws TABException;

    /**
     * Updates a column. This will only work with native format tables. 
     * @param colName String name of column to update
     * @param ci
     * @throws TABException
     */
    public void updateColumn(String colName, ColumnMetaData ci) throws TABException;

    /**
     * Checks for a columns existence.
     * @param  colName String name of column
     */
    public boolean containsColumn(String colName);

    /**
     * Iterate over all ColumnMetaData objects
     */
    public Iterator getColumnMetaDatas();

    /**
     * Get the metadata version.
     * @return int
     */
    public int getVersion();

    /**
     * Get the character set for the table.
     * @return CharSet
     */
    public CharSet getCharSet();

    /**
     * Add a metadata entry.
     * @param key  String
     * @param value String
     */
    public void addMetaData(String key, String value);

    /**
     * Add metadata entries
     * @param meta Map
     */
    public void addMetaDatas(Map meta);

    /**
     * Get a metadata value
     * @param key String
     * @return String
     */
    public String getMetaData(String key);

    /**
     * Iterator over all metadata keys
     * @return Iterator
     */
    public Iterator getMetaDataKeys();

    /**
     * Is the table read-only
     * @return boolean
     */
    public boolean isReadOnly();

    /**
     * Set the table as read-only
     * @param readOnly boolean
     * @throws TABException
     */
    public void setReadOnly(boolean readOnly) throws TABException;

}
