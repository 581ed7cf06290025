package com.zalberio.tab;

import com.zalberio.dp.Attribute;
import com.zalberio.tab.geom.AbstractGeometry;
import com.zalberio.tab.geom.TABGeometry;
import com.zalberio.util.Verify;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Code for basic RecordSet implementation put here so subclasses
 * can share it and avoid duplication.
 */
public abstract class AbstractRecordSet
	implements RecordSet, UpdateableRecordSet
{

	protected MITable m_miTable = null;
	protected Record m_record = null;
	protected int m_currentRow = 0;	
	protected int m_nextRow = 0;
	private boolean m_bAutoCommit = true;
    /**
     * With auto commit on and an interval of 1, each change goes straight to the table; any other
     * setting queues changes.
     */
    private int m_commitInterval = 1;   // default interval
    
	private List m_updates = new ArrayList();
	private List m_inserts = new ArrayList();
	private List m_deletes = new ArrayList();

	/**
	 * Subclasses should call this with their MITable instance
	 * @param mi_table MITable that this AbstractRecordSet is based on.
	 * @throws IOException Problems with file i/o in this object
	 */
	protected void init(MITable mi_table) throws IOException
	{
		m_miTable = mi_table;
        try
        {
            m_record = new Record(m_miTable.getMetaData());
        }
        catch (TABException te)
        {
            // TABException from reading metadata is wrapped unchecked because init only declares
            // IOException.
            throw new RuntimeException(te);
        }
    }

	public int getRowId()
	{
		return m_record.getRowId();
	}
    
	/**
	 * Closes out any open resources. Pending changes are committed first
	 * when auto commit is on. If a client attempts to use a
	 * table after having called dispose, a RuntimeException will
	 * be generated.
	 */
	public void dispose() throws IOException, TABException, IllegalAccessException 
	{
		// With auto commit off, dispose discards the queued changes without writing them.
		if (isAutoCommit())	doCommit();
		m_inserts.clear(); m_updates.clear(); m_deletes.clear();
		m_miTable = null;
	}
	
	public void insertRecord() throws IllegalAccessException, IOException, TABException
	{
		if (isAutoCommit() && (m_commitInterval == 1)) {
		    m_miTable.addRecord(m_record);
		} else {
		    m_inserts.add(m_record);
		    // After queuing, the record object is kept by the queue, so doUpdate must give the
		    // caller a fresh Record for the next change.
		    doUpdate();
		}
	}
	
	public void deleteRecord() throws IllegalAccessException, IOException, TABException
	{
		if (isAutoCommit() && (m_commitInterval == 1)) {
	        m_miTable.deleteRecord(m_record.getRowId(), m_record);
		} else {
		    m_deletes.add(m_record);
		    doUpdate();
		}
	}

	public void updateRecord() throws IllegalAccessException, IOException, TABException
	{
				if (m_record.getGeometry() != null) {
						// The geometry gets the record's row id so the table can write it to the
						// matching row.
						m_record.getGeometry().setRowId(m_record.getRowId());
				}
				if (isAutoCommit() && (m_commitInterval == 1)) {
      			m_miTable.updateRecord(m_record.getRowId(), m_record);
   			} else {
      			m_updates.add(m_record);
      			doUpdate();
   			}
	}

	private void doUpdate() throws IOException, TABException, IllegalAccessException {
		// An interval of zero or less fails here instead of dividing by zero below.
		Verify.greaterThan(m_commitInterval, 0, "commit interval");
		// Commits once the queue reaches the interval; with interval 5, the fifth queued change
		// flushes all five.
		if (isAutoCommit() && ((1.0*getQueueSize()/m_commitInterval) >= 1.0)) {
    		doCommit();
  		} else {
    		//start the next record
    		m_record = new Record(m_miTable.getMetaData());
  		}
	}

	protected void refreshRecord() throws IOException
	{
		m_record.clear();
		m_record.setRowId(m_currentRow);
		m_miTable.getRecord(m_currentRow, m_record);
	}

	public void setColumnValue(String colName, Attribute value)
			throws InvalidRecordException
	{
		m_record.setColumnValue(colName, value);
	}

	public Attribute getColumnValue(String colName)
	{
		return m_record.getColumnValue(colName);
	}

	public void setGeometry(TABGeometry geom)
	{
		// a geometry that already has a file offset is cloned before use
		AbstractGeometry ageom = (AbstractGeometry)geom;
		// A geometry with a positive file offset is cloned so the record does not hold the
		// instance bound to its stored position.
		if (ageom!=null && ageom.getOffset()>0) {
			ageom = (AbstractGeometry) ageom.clone();
		}
		
		m_record.setGeometry(ageom);
	}

	public TABGeometry getGeometry()
	{
		return m_record.getGeometry();
	}

	public boolean isAutoCommit() {
           return m_bAutoCommit;
    }

    public void setAutoCommit(boolean value) {
           m_bAutoCommit = value;
    }

	public int getCommitInterval() {
	    return m_commitInterval;
	}

	public void setCommitInterval(int interval) {
 		m_commitInterval = interval;
	}
	
	private int getQueueSize() {
	    return m_inserts.size() + m_updates.size() + m_deletes.size();
	}

	public int commit() throws TABException, IOException, IllegalAccessException {
		return doCommit();
	}

	private int doCommit() throws TABException, IOException, IllegalAccessException {
		int commits = getQueueSize();
        if (commits>0) {
    		// Inserts are written before updates and deletes, and each list is cleared only after
    		// its own write succeeds.
    		m_miTable.addRecords(m_inserts);
    		m_inserts.clear();
    		m_miTable.updateRecords(m_updates);
    		m_updates.clear();
    		m_miTable.deleteRecords(m_deletes);
    		m_deletes.clear();
        }
		return commits;
	}
	
	public int rollback() {
		// Rollback does nothing while auto commit is on and reports 0, even if changes are queued
		// with an interval above 1.
		if (!isAutoCommit()) {
			int rollbacks = getQueueSize();
			m_inserts.clear();
			m_updates.clear();
			m_deletes.clear();
			return rollbacks;
		} else return 0;
	}

}
