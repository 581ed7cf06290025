package com.zalberio.tab;

import com.zalberio.tab.geom.AbstractGeometry;
import com.zalberio.util.DoubleRect;

import java.io.IOException;
import java.util.List;

/**
 * Concrete implementation of RecordSet interface to support spatial queries over a MITable.
 */
public class SpatialRecordSet extends AbstractRecordSet {

    /**
     * Despite the name, holds AbstractGeometry objects, read through the 1-based cursor as
     * m_ids.get(row - 1).
     */
    private List m_ids = null;
    private DoubleRect m_rect = null;
    /**
     * Creates a spatial record set
     * @param miTable Table to be queried
     * @param ids List of valid record identifiers in record set
     * @param rect Query bounds
     * @throws IOException
     */
    public SpatialRecordSet(MITable miTable, List ids, DoubleRect rect)
      throws IOException {
        /* first call the parent class init() to setup things */
        super.init(miTable);
        m_ids = ids;
        m_rect = rect;
    }

    /**
     * Check as a cursor to see if there is a next record.
     */
    public boolean hasNext() {

        /* if the current record we are on is already the last one
           we obviously do not have any any more
         */
        if (m_currentRow >= m_ids.size()) {
            return false;
        }
        //get the next non-deleted row
        m_nextRow = m_currentRow;
        AbstractGeometry geom = null;
        do {
            m_nextRow++;
            // Row numbers are 1-based, while the list index is 0-based.
            geom = (AbstractGeometry) m_ids.get(m_nextRow - 1);
        } while (geom.isDeleted() && m_nextRow < m_ids.size());

        //the above loop could have advanced the next row counter to
        //greater than the max number of table rows.
        return (m_nextRow <= m_ids.size() && ! geom.isDeleted());
    }

    /**
     * Moves cursor to next record
     */
    public void nextRecord()
      throws IOException, TABException, IllegalAccessException, InvalidRecordException {

        // Prefetch through hasNext only if it has not already advanced m_nextRow.
        if (m_currentRow == m_nextRow && ! hasNext()) {
            throw new InvalidRecordException(m_nextRow, m_ids.size());
        }

        m_currentRow = m_nextRow;

        AbstractGeometry geom = (AbstractGeometry)m_ids.get(m_currentRow - 1);

        //populate the record
        m_record.clear();
        m_record.setGeometry(geom);
        // The row id comes from the geometry, not the cursor position, because the list is a query
        // result.
        m_record.setRowId(geom.getRowId());
        m_miTable.getAttributeData(geom.getRowId(), m_record);
    }
}
