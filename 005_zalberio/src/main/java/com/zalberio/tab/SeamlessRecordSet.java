package com.zalberio.tab;

import com.zalberio.dp.Attribute;
import com.zalberio.tab.geom.TABGeometry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Specialized record set for seamed tables. Result sets are routed to
 * the underlying simple tables.
 */
public class SeamlessRecordSet implements RecordSet {

    /**
     * Name of the column that identifies the underlying table of a seamed table.
     */
    static final  String TABLE_FILE_COLUMN = "table";

    private List m_recordSets  = new ArrayList();

    /**
     * Null until the first nextRecord, so the accessors below throw before that call.
     */
    private RecordSet  m_currentRSet = null;
    private int m_nCurrentRSet = -1;

    /**
     * Package-private; sets are added with addRecordSet before iteration starts.
     */
    SeamlessRecordSet() throws IOException {
    }

    /**
     * Dispose of all the individual record sets
     * @throws TABException
     * @throws IOException
     * @throws IllegalAccessException
     */
    public void dispose() throws TABException, IOException, IllegalAccessException {

        for (int i = 0; i < m_recordSets.size(); i++) {
            RecordSet rset = (RecordSet) m_recordSets.get(i);
            rset.dispose();
        }
    }

    /**
     * Add a record set; record sets without records are skipped
     * @param rset
     * @throws IOException
     */
    void addRecordSet(RecordSet rset) throws IOException {
        // Only non-empty sets are kept, so moving to a new set always finds at least one record.
        if (rset.hasNext()) {
            m_recordSets.add(rset);
        }
    }

    /**
     * Gets a column's value.
     * @param colName - Name of column
     * @return Attribute
     */
    public Attribute getColumnValue(String colName) {
        return m_currentRSet.getColumnValue(colName); 
    }

    /**
     * Gets the current record's geometry.
     * @return TABGeometry
     */
    public TABGeometry getGeometry() {
        return m_currentRSet.getGeometry();
    }

    /**
     * Is there another record set after the current one?
     * @return boolean
     */
    private boolean hasNextRecordSet() {
        // True when an unvisited set remains; with no sets added, -1 + 1 < 0 is false.
        return (m_nCurrentRSet + 1 < m_recordSets.size());
    }

    /**
     * Test for the next record
     * @return boolean
     * @throws IOException
     */
    public boolean hasNext() throws IOException  {
        if ((m_currentRSet != null && m_currentRSet.hasNext()) ||
            hasNextRecordSet()) {

            return true;
        }
        return false;
    }

    /**
     * Advance to next record
     * @throws IOException
     * @throws TABException
     * @throws IllegalAccessException
     */
    public void nextRecord()
      throws IOException, TABException, IllegalAccessException {

        if (hasNext()) {
            // Advance to the next set only once the current one is exhausted; hasNext() above
            // guarantees one exists.
            if (m_currentRSet == null || ! m_currentRSet.hasNext()) {
                m_nCurrentRSet++;
                m_currentRSet = (RecordSet)m_recordSets.get(m_nCurrentRSet);
            }
            m_currentRSet.nextRecord();
        } else {
            // Thrown once both the current set and the list of sets are exhausted.
            throw new InvalidRecordException();
        }
    }

    /**
     * Get current record id
     * @return int
     */
    public int getRowId() {
        return m_currentRSet.getRowId();
    }
}
