package com.zalberio.tab;

import java.io.IOException;

/**
 * Concrete implementation of RecordSet interface to support iteration of all rows in a MITable.
 */
public class SearchAllRecordSet extends AbstractRecordSet {

    /**
     * Prefetch buffer filled by hasNext and swapped with m_record by nextRecord, so two Record
     * objects are reused for the whole scan.
     */
    private Record m_nextRecord = null;
    private boolean m_returnGeometry = true;

    /* call with true to get all records and geometry
     * call with false to get only all records without geometry
     */
    public SearchAllRecordSet(MITable miTable, boolean returnGeometry)
      throws IOException, TABException {
        /* first call the parent class init() to setup things */
        super.init(miTable);

        /* we know we will get a metadata as soon as we
         * opened the RecordSet, so we can create a member
         * record variable 
         */
        m_nextRecord = new Record(miTable.getMetaData());

        m_returnGeometry = returnGeometry;
    }

    /**
     * Check as a cursor to see if there is a next record.
     */
    public boolean hasNext() throws IOException {

        /* if the current record we are on is already the last one
           we obviously do not have any any more
         */
        if (m_currentRow >= m_miTable.getRecordCount())
            return false;

        //get the next non-deleted row
        m_nextRow = m_currentRow;
        // Rows are 1-based; skip deleted rows until one is live or the last row is reached.
        do {
            m_nextRow++;
            m_nextRecord.clear();
            m_nextRecord.setRowId(m_nextRow);
            if (m_returnGeometry) {
                m_miTable.getRecord(m_nextRow, m_nextRecord);
            } else {
                m_miTable.getAttributeData(m_nextRow, m_nextRecord);
            }
        } while (m_nextRecord.isDeleted() && m_nextRow < m_miTable.getRecordCount());

        //the above loop could have advanced the next row counter to
        //greater than the max number of table rows.
        return (m_nextRow <= m_miTable.getRecordCount() &&
                ! m_nextRecord.isDeleted());
    }

    /**
     * Advance as a cursor to the next record
     */
    public void nextRecord()
      throws IOException, TABException, IllegalAccessException, InvalidRecordException {

        // Equal counters mean hasNext has not prefetched yet, so fetch now before swapping.
        if (m_nextRow == m_currentRow) {
            if (! hasNext()) {
                throw new InvalidRecordException(m_nextRow, m_miTable.getRecordCount());
            }
        }
        m_currentRow = m_nextRow;
        // Swap rather than copy: the prefetched record becomes current and the old one is reused
        // for the next prefetch.
        Record temp = m_record;
        m_record = m_nextRecord;
        m_nextRecord = temp;
    }
}
