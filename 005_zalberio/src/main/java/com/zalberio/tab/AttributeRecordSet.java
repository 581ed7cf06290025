/*
 * Walks a table and yields only the records that pass an attribute filter, either over a
 * caller-supplied list of row ids or over every row in turn. hasNext looks ahead into a second
 * record buffer, skipping deleted rows and rows that fail validateRecord, and nextRecord then
 * swaps that buffer into the current record used by the inherited accessors. In id-list mode
 * m_currentRow and m_nextRow count positions in the list, while in full-scan mode they are the row
 * ids themselves, starting from 1. With neither columns nor values given, every undeleted row
 * passes.
 */
package com.zalberio.tab;

import com.zalberio.dp.Attribute;

import java.io.IOException;
import java.util.List;

/**
* This class provides access to MapInfo TABs by attribute.
*/

public class AttributeRecordSet extends AbstractRecordSet implements UpdateableRecordSet
{
    //----------------------------------------------------------------------
    //--- Member variables
    //----------------------------------------------------------------------

    private String[] m_cols = null;
    private Attribute[][] m_atts = null;
    private List m_ids = null;
    private Record m_nextRecord = null;
    private boolean m_returnGeom = true;
    
    //----------------------------------------------------------------------
    //--- Constructors
    //----------------------------------------------------------------------

    /**
     * Constructor for a search by rowid.
     */
    public AttributeRecordSet(MITable mi_table, List attribResults) throws IOException, TABException
    {
        TABLog.getLog().debug("Search by row id on " + mi_table.getName());
        init(mi_table);
        // Entries are read as 1-based row ids; entries that are not Numbers, or that fall outside
        // 1 to the record count, are skipped by hasNext.
        m_ids = attribResults;
        m_nextRecord = new Record(m_miTable.getMetaData());
    }

    /**
     * Constructor if an index was used to limit the amount of the table we're actually searching.
     * This will require searching the index as well as the real table data.
     */
     public AttributeRecordSet(MITable mi_table, List attribResults, 
                                    String[] cols, Attribute[][] atts) throws IOException, TABException
     {
            TABLog.getLog().debug("Index used for attribute search on " + mi_table.getName());
         init(mi_table);
         m_ids = attribResults;
         m_cols = cols;
         m_atts = atts;
         m_nextRecord = new Record(m_miTable.getMetaData());
    }

    /**
     * Constructor for a brute force attribute search - no indexes, we have to crawl through the whole table
     */
    public AttributeRecordSet(MITable mi_table,
                                   String[] cols, Attribute[][] atts) throws IOException, TABException
    {
            TABLog.getLog().debug("Brute force attribute search on " + mi_table.getName());
        init(mi_table);
        // With m_ids left null, hasNext scans the whole table row by row.
        m_cols = cols;
        m_atts = atts;
        m_nextRecord = new Record(m_miTable.getMetaData());
    }

    public void setReturnGeometry(boolean returnGeom)
    {
       // When false, hasNext reads only attribute data for each row instead of the full record
       // with geometry; it is read on each hasNext call, so a change applies from the next
       // look-ahead.
       m_returnGeom = returnGeom;
    }

    //----------------------------------------------------------------------
    //--- Methods (public)
    //----------------------------------------------------------------------

    public boolean hasNext() throws IOException
    {
         if (m_ids != null && m_currentRow < m_ids.size())
         {
            m_nextRow = m_currentRow;                                                                             
            Object id = null;
            boolean valid = false;
            do
            {
                valid = false;
            	m_nextRow++;
            	m_nextRecord.clear();
                // m_nextRow was just incremented, so this reads the list entry at position
                // m_nextRow-1; for a list {7, 0, 12} with m_currentRow 0, the first pass reads 7,
                // and a 0 entry would fail the range check below and be skipped.
                id = m_ids.get(m_nextRow -1);
                if (id instanceof Number)
                {
                    int rowId = ((Number)m_ids.get(m_nextRow - 1)).intValue();
                    if (0 < rowId && rowId <= m_miTable.getRecordCount())
                    {
            		    m_nextRecord.setRowId(rowId);
            		    if (m_returnGeom)
            		    {
            		        m_miTable.getRecord(rowId, m_nextRecord);
            		    }
            		    else
            		    {
            		        m_miTable.getAttributeData(rowId,m_nextRecord);
            		    }
            		    valid = validateRecord(m_nextRecord);
                    }
                    else
                    {
                        valid = false;
                    }
                }
            // a row marked for deletion is treated as if it didn't exist
            } while ( (m_nextRecord.isDeleted() || !valid) && m_nextRow < m_ids.size());
            // check again once we've exitted the loop
            return valid && m_nextRow <= m_ids.size() && !m_nextRecord.isDeleted() && (id instanceof Number) ;
         }
         else if (m_ids == null && m_currentRow < m_miTable.getRecordCount())
         {
            boolean valid = false;
            m_nextRow = m_currentRow;
            do
            {
                // Starting from m_currentRow 0, the first read is row 1, so row ids here are
                // 1-based and the loop stops at the table's record count.
                m_nextRow++;
                m_nextRecord.clear();
                m_nextRecord.setRowId(m_nextRow);
                if (m_returnGeom)
                {
                    m_miTable.getRecord(m_nextRow, m_nextRecord);
                }
                else
                {
                   m_miTable.getAttributeData(m_nextRow,m_nextRecord);
                }
                valid = validateRecord(m_nextRecord);
             } while ((m_nextRecord.isDeleted() || !valid) && m_nextRow < m_miTable.getRecordCount());
            // check again once we've exitted the loop
            return m_nextRow <= m_miTable.getRecordCount() && !m_nextRecord.isDeleted() && valid;
         }
         else
         {
              return false;
         }
    }

    public void nextRecord() throws IllegalAccessException, IOException, TABException
    {
        // Only look ahead when hasNext has not already done so; after a successful hasNext,
        // m_nextRow is ahead of m_currentRow and the buffered record is used as it is.
        if (m_nextRow == m_currentRow)
        {
            if (hasNext() == false)
            {
                throw new InvalidRecordException(m_nextRow, m_ids != null ? m_ids.size(): m_miTable.getRecordCount());
            }
        }
        m_currentRow = m_nextRow;
        // Swapping rather than copying keeps just two Record objects, so the old current buffer is
        // cleared and reused by the next look-ahead.
        Record temp = m_record;
        // swap the current and next record buffers
        m_record = m_nextRecord;
        m_nextRecord = temp;
    }

    /**
     * This is the real brute force search code, maybe should optimise later to save
     * on searching records twice though..
     */
    protected boolean validateRecord(Record rec)
    {
        boolean valid = false;
        // m_atts is a list of alternative value rows, each needing one value per entry of m_cols;
        // a record passes when all its columns match some row, compared as strings ignoring case.
        if (m_cols != null && m_atts != null)
        {
            int attIndex = 0;
            while (attIndex < m_atts.length && !valid)
            {
                int colIndex = 0;
                while (colIndex < m_cols.length)
                {
                    String val = rec.getColumnValue(m_cols[colIndex]).toString();
                    if (m_atts[attIndex][colIndex].toString().equalsIgnoreCase(val))
                    {
                        colIndex++;
                        continue;
                    }
                    else
                    {
                        break;
                    }
                }
                // colIndex reaches m_cols.length only when no column broke the loop; e.g. cols
                // {STATE, CITY} with rows {ny, albany} and {ca, fresno} reject a record CA/Fresno
                // on the first row at column 0 and accept it on the second.
                if (colIndex==m_cols.length)
                {
                    valid = true;
                }
                attIndex++;
            }
        }
        else
        {
            valid = true;
        }
        return valid;
    }
}
