package com.zalberio.tab;

import com.zalberio.dp.Attribute;
import com.zalberio.tab.geom.AbstractGeometry;

import java.util.HashMap;

/**
 * Represents a record in a MITable.
 */
public class Record {


    /**
     * Keys are lower-cased column names, so lookups ignore case; a name that differs only by case
     * replaces the earlier value.
     */
    private HashMap m_cols = new HashMap(17);
    private AbstractGeometry m_geom = null;
    /**
     * -1 means no row is assigned; clear() puts it back to -1.
     */
    private int m_rowID = -1;

    private TABMetaData m_metaData = null;
    private boolean m_isDeleted = false;

    /**
     * Constructor
     * @param meta TABMetaData
     */
    public Record(TABMetaData meta) {
        m_metaData = meta;
    }

    /**
     * Constructor for Record
     * @param rowId A table record identifier
     * @param meta TABMetaData for table 
     */
    Record(int rowId, TABMetaData meta) {
        m_rowID            = rowId;        
        m_metaData         = meta;
    }

    /**
     * Constructor for Record
     * @param rowId A table record identifier
     */
    Record(int rowId) {
        m_rowID            = rowId;        
    }

    /**
     * Clears all column values and geometry data in the record 
     */
    public void clear() {
        // The deleted flag and the metadata survive a clear; only values, geometry and row id are
        // reset.
        m_cols.clear();
        m_geom = null;
        m_rowID = -1;
    }

    /**
     * Get row id.
     * @return int
     */
    public int getRowId() {
        return m_rowID;
    }

    /**
     * Set row id
     * @param id record id
     */
    public void setRowId(int id) {
        m_rowID = id;
    }

    /**
     * Has the record been deleted?
     * @return boolean
     */
    public boolean isDeleted() {
        return m_isDeleted;
    }

    /**
     * Set the deleted flag
     * @param isDeleted boolean
     */
    public void setDeleted(boolean isDeleted) {
        m_isDeleted = isDeleted;
    }

    /**
     * Get a column's value.
     * @param colName Name of column
     * @return Attribute 
     */
    public Attribute getColumnValue(String colName) {
        // A null colName throws NullPointerException here; an unset column returns null.
        return (Attribute) m_cols.get(colName.toLowerCase());
    }

    /**
     * Set a column's value
     * @param colName Name of column
     * @param value the value
     * @throws InvalidRecordException
     */
    public void setColumnValue(String colName, Attribute value)
      throws InvalidRecordException {
        // Validation runs before the put, so a rejected value leaves any earlier value in place.
        validateValue(colName, value);
        m_cols.put(colName.toLowerCase(), value);
    }

    /**
     * Get the record's geometry
     * @return AbstractGeometry
     * @todo need to add some type of validation that the user has not changed,
     * accidently or otherwise, the geometry bounds. this requires changes in the
     * AbstractGeometry class, so it does not appear likely in the short term.
     */
    public AbstractGeometry getGeometry() {
        if (m_geom != null) {
            // Every caller that reads the geometry triggers notifyBlockWrite, even one that only
            // reads it.
            m_geom.notifyBlockWrite();
        }
        return m_geom;
    }

    /**
     * Set the record's geometry
     * @param geom
     */
    public void setGeometry(AbstractGeometry geom) {
        m_geom = geom;
    }

    /**
     * Get the meta data for this record.
     * @return TABMetaData
     */
    public TABMetaData getMetaData() {
        return m_metaData;
    }

    /**
     * Validate a column's value
     * @param colName Name of column
     * @param value Attribute
     * @throws InvalidRecordException if the value is invalid
     */
    private
    void validateValue(String colName, Attribute value)
      throws InvalidRecordException  {
        //seamed tables don't have meta data
        if (m_metaData == null || 
            m_metaData.getTABType() == TABMetaData.TAB_TYPE_SEAMED) {
            return;
        }
        
        // Column lookup in the metadata ignores case, matching the lower-cased keys used here.
        ColumnMetaData cmeta =  m_metaData.getColumnMetaData(colName);
        if (cmeta == null) {
            throw new InvalidRecordException(
                colName,
                value,
                "Column doesn't exist in table.");
        }

        //validate width of character columns (type 0)
        if (cmeta.getType() == 0) {
            // Type 0 is a character column whose first precision entry is its width; for a width
            // of 10 an 11-character string is rejected.
            if (value.getString().length() > cmeta.getPrecision()[0]) {
                throw new InvalidRecordException(colName, value,
                    "column width exceeds " + cmeta.getPrecision()[0]);
            }
        }
    }
}
