package com.zalberio.tab;

import com.zalberio.dp.Attribute;
import com.zalberio.tab.geom.TABGeometry;

import java.io.IOException;

/**
 * Extends an iterator over a MITable that allows records to be deleted or insert 
 * during iteration.
 */
public interface UpdateableRecordSet extends RecordSet {

    /**
     * Delete the current record
     * @throws IllegalAccessException
     * @throws IOException
     * @throws TABException
     */
    public void deleteRecord() throws IllegalAccessException, IOException, TABException;

    /**
     * Adds a new record and associates the record set with the new record.
     * @throws TABException
     * @throws IOException
     * @throws IllegalAccessException
     */
    public void insertRecord() throws TABException, IOException, IllegalAccessException;

    /**
     * Sets the column value for the current record
     * @param colName Name of column
     * @param value the value
     * @throws InvalidRecordException
     */
    public void setColumnValue(String colName, Attribute value) throws InvalidRecordException;

    /**
     * Sets the geometry for the current record. 
     * @param geom
     */
    public void setGeometry(TABGeometry geom);

    /**
     * Update the current record.
     * @throws IOException
     * @throws TABException
     * @throws IllegalAccessException
     */
    public void updateRecord() throws TABException, IOException, IllegalAccessException;

    /**
     * Get auto-commit flag.
     * @return boolean
     */
    public boolean isAutoCommit();

    /**
     * Sets the auto-commit flag.
     * @param autoCommit boolean
     */
    public void setAutoCommit(boolean autoCommit);

    /**
     * Get commit interval.
     * @return int
     */
    public int getCommitInterval();

    /**
     * Set commit interval.
     * @param interval int
     */
    public void setCommitInterval(int interval);

    /**
     * Commit records since the last commit or start to disk(s).
     * @return int
     */
    public int commit()
      throws TABException, IOException, IllegalAccessException, UnsupportedOperationException;

    /**
     * Rollback records since the last commit or start.
     * @return int
     */
    public int rollback() throws UnsupportedOperationException;

}
