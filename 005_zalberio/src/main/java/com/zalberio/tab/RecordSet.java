package com.zalberio.tab;

import com.zalberio.dp.Attribute;
import com.zalberio.tab.geom.TABGeometry;

import java.io.IOException;

/**
 * Represents an iterator over a MITable record set.
 */
public interface RecordSet {
    /**
     * Get a column's value.
     * @param colName Name of column
     * @return Attribute
     */
    public Attribute getColumnValue(String colName);

    /**
     * Get the geometry for the current record.
     * @return TABGeometry
     */
    public TABGeometry getGeometry();

    /**
     * Returns true if there are more records to return, false otherwise.
     * Do not close the RecordSet within the iteration.
     * @return boolean
     */
    public boolean hasNext()  throws IOException;

    /**
     * Advance to the next record.
     * @throws IOException
     * @throws TABException
     * @throws IllegalAccessException
     * @throws InvalidRecordException
     */
    public void nextRecord()
      throws IOException, TABException, IllegalAccessException, InvalidRecordException;

    /**
     * Get the row id for the current record
     * @return int
     */
    public int getRowId();

    /**
     * Releases the file for the RecordSet.
     * @throws TABException
     * @throws IOException
     * @throws IllegalAccessException
     */
    public void dispose() throws TABException, IOException, IllegalAccessException;
}
