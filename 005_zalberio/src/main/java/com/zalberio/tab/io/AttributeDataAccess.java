/*
 * Stores a table's attribute rows in a .dat file and keeps optional per-column indexes in a .ind
 * file, both addressed by 1-based row id. Every write goes to the DATFile first and then updates
 * the key of each indexed column in the INDFile. Reads go only to the .dat file, and
 * queryByAttribute uses the indexes where it can. The .ind file may be missing, and createIndex
 * opens it on demand. dropIndex deletes it again once no column is indexed, so index calls rely on
 * m_indFile being open whenever some column has an index.
 */
package com.zalberio.tab.io;

import com.zalberio.dp.Attribute;
import com.zalberio.util.FileUtilities;
import com.zalberio.tab.AttributeRecordSet;
import com.zalberio.tab.ColumnMetaData;
import com.zalberio.tab.MITable;
import com.zalberio.tab.Record;
import com.zalberio.tab.TABException;
import com.zalberio.tab.TABLog;
import com.zalberio.tab.TABMetaData;
import com.zalberio.tab.io.dat.DATFile;
import com.zalberio.tab.io.dat.INDFile;
import com.zalberio.tab.io.dat.INDKey;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AttributeDataAccess
    implements DataAccess
{
    /**
     * Path of the index file; it is set even when the file does not exist, so createIndex, delete
     * and renameTo can use it.
     */
    private File       m_ind    = null;
    private File       m_dat    = null;
    /**
     * Null until an .ind file exists and is opened, or until createIndex creates one.
     */
    private INDFile    m_indFile  = null;
    private DATFile    m_datFile  = null;
    private MITable     m_miTable   = null;

    /**
     * Opens an existing table; a file that is missing on disk leaves its DATFile or INDFile null
     * instead of failing.
     */
    public AttributeDataAccess(String dir, String layer, int mode, MITable tfg)
        throws IOException, FileNotFoundException
    {
        TABLog.getLog().debug("Opening AttributeDataAccess...");

        m_miTable = tfg;
        String ind = FileUtilities.addExtension(dir + File.separatorChar + layer, ".ind", false);
        String dat = FileUtilities.addExtension(dir + File.separatorChar + layer, ".dat", false);
        // When the extension cannot be resolved, only the default path is remembered and no
        // INDFile is opened.
        if (ind == null)
        {
            m_ind = new File(dir, layer + ".ind");
        }
        else
        {
            m_ind = new File(ind);
            if (m_ind.exists())
            {
                m_indFile = new INDFile(m_ind, mode, tfg);
            }
        }
        if (dat == null)
        {
            m_dat = new File(dir, layer + ".dat");
        }
        else
        {
            m_dat = new File(dat);
            if (m_dat.exists())
            {
                m_datFile = new DATFile(m_dat, mode, tfg);
            }
        }
    }

    /**
     * Creates a new table: an empty .dat file is made and written with the given metadata, and
     * only the .ind path is recorded, so index files appear later through createIndex.
     */
    public AttributeDataAccess(String dir, String layer, int mode, MITable tfg, TABMetaData metaData)
        throws FileNotFoundException, IOException
    {
        TABLog.getLog().debug("Creating new AttributeDataAccess...");

        m_miTable = tfg;

        m_dat = new File(dir, layer + ".dat");
        m_dat.createNewFile();

        m_datFile = new DATFile(m_dat, mode, tfg, metaData);

        m_ind = new File(dir, layer + ".ind");
        createNewFile(metaData);
    }

    /**
     * Builds an index for one column: it creates the .ind file if needed, registers the index, and
     * then back-fills one key for each existing row.
     */
    public final void createIndex(ColumnMetaData ci)
        throws IOException, TABException
    {
        // The index file is also recreated when the object exists but the file was deleted from
        // disk.
        if (m_indFile == null || !m_ind.exists())
        {
            m_ind.createNewFile();
            m_indFile = new INDFile(m_ind, m_miTable.getMode(), m_miTable, m_miTable.getMetaData());
            m_indFile.writeHeader();
        }
        m_indFile.addIndex(ci);

        // The column metadata must take the new index number before rows are read, because the
        // keys below use ci.getIndex().
        m_miTable.getMetaData().updateColumn(ci.getName(), ci);

        Record rec = new Record(m_miTable.getMetaData());
        // Row ids run from 1 through getRecordCount(), so a table with 3 records produces keys for
        // rows 1, 2 and 3.
        for (int i = 1; i <= getRecordCount(); i++)
        {
            // The record is cleared for each row so that values from the previous row do not carry
            // over.
            rec.clear();
            rec.setRowId(i);
            getRecord(i, rec);

            m_indFile.addAttribute(ci.getIndex(), new INDKey(rec.getColumnValue(ci.getName()), rec.getRowId(),
                ci, m_miTable.getMetaData().getCharSet()));
        }
    }


    /**
     * Removes one column's index, then scans every column and disposes and deletes the .ind file
     * when none is still indexed.
     */
    public final void dropIndex(ColumnMetaData ci)
        throws IOException, TABException
    {
        m_indFile.dropIndex(ci);

        TABMetaData meta = m_miTable.getMetaData();
        meta.updateColumn(ci.getName(), ci);
        Iterator iter = meta.getColumnMetaDatas();
        // The loop stops at the first indexed column it finds, because one is enough to keep the
        // file.
        boolean deleteFile = true;
        do
        {
            ColumnMetaData col = (ColumnMetaData)iter.next();
            if (col.isIndexed())
            {
                deleteFile = false;
            }
        } while (iter.hasNext() && deleteFile);
        if (deleteFile)
        {
            m_indFile.dispose();
            m_indFile = null;
            m_ind.delete();
        }
    }


    /**
     * Without a .dat file the call does nothing, so no index keys are added either.
     */
    public final void addRecord(Record rec)
        throws IOException
    {
        if (m_datFile != null)
        {
            m_datFile.addRecord(rec);
            add(rec);
        }
    }

    public void addRecords(List records)
        throws IOException
    {
	    if (m_datFile != null)
	    {
	        // All records go to the .dat file in one batch before their index keys are added one
	        // by one.
	        m_datFile.addRecords(records);

	        Iterator iter = records.iterator();
	        while (iter.hasNext())
		        add((Record)iter.next());
	    }
    }

    /**
     * Adds one key per indexed column, built from the record's value and row id; an index number
     * of 0 or less counts as not indexed here.
     */
    private void add(Record rec)
        throws IOException
    {
        TABMetaData meta = rec.getMetaData();
        Iterator iter = meta.getColumnMetaDatas();
        while (iter.hasNext())
        {
            ColumnMetaData cmeta = (ColumnMetaData)iter.next();

            if (cmeta.getIndex() > 0)
                m_indFile.addAttribute(cmeta.getIndex(), new INDKey(rec.getColumnValue(cmeta.getName()), rec.getRowId(), cmeta, meta.getCharSet()));
        }
    }

    /**
     * The old row is read before it is overwritten, because its old key values are needed to find
     * and remove its index entries.
     */
    public final void updateRecord(int rowId, Record rec)
        throws IOException
    {
        if (m_datFile != null)
        {
            // Get previous value of the record
            Record previousValue = new Record(rec.getMetaData());
            m_datFile.getRecord(rowId, previousValue);

            // Update record
            m_datFile.updateRecord(rec);

            TABMetaData meta = rec.getMetaData();
            Iterator iter = meta.getColumnMetaDatas();
            while (iter.hasNext())
            {
                ColumnMetaData cmeta = (ColumnMetaData)iter.next();

                // For each indexed column, the old key is removed and a new key is added from the
                // new value, keeping the index in step with the .dat file.
                if (cmeta.getIndex() >= 0)
                {
                    INDKey key = new INDKey(previousValue.getColumnValue(cmeta.getName()), rec.getRowId(), cmeta, meta.getCharSet());

                    m_indFile.removeAttribute(cmeta.getIndex(), key);
                    m_indFile.addAttribute(cmeta.getIndex(), new INDKey(rec.getColumnValue(cmeta.getName()), rowId, cmeta, meta.getCharSet()));
                }
            }
        }
    }

    public void updateRecords(List records)
        throws IOException
    {
        for (int i=0; i<records.size(); i++)
        {
            Record rec = (Record)records.get(i);

            updateRecord(rec.getRowId(), rec);
        }
    }

    /**
     * Either file may be absent, so each one is flushed only when it is open.
     */
    public final void flush()
        throws IOException
    {
        if (m_indFile != null)
            m_indFile.flush();
        // Like the .ind file, the .dat file may be absent and is checked for null.
        if (m_datFile != null)
            m_datFile.flush();
    }

    /**
     * The index keys are built from the values in rec, so the caller must pass the record as it
     * was stored or the old keys will not be found.
     */
    public final void deleteRecord(int rowId, Record rec)
        throws IOException
    {
        if (m_datFile != null)
        {
            TABMetaData meta = rec.getMetaData();
            Iterator iter = meta.getColumnMetaDatas();

            m_datFile.deleteRecord(rowId);

            while (iter.hasNext())
            {
                ColumnMetaData cmeta = (ColumnMetaData)iter.next();

                if (cmeta.getIndex() >= 0)
                {
                    INDKey key = new INDKey(rec.getColumnValue(cmeta.getName()), rec.getRowId(), cmeta, meta.getCharSet());

                    m_indFile.removeAttribute(cmeta.getIndex(), key);
                }
            }
        }
    }

    /**
     * Records are deleted one at a time, each by its own row id.
     */
    public void deleteRecords(List records)
        throws IOException
    {
        for (int i=0; i<records.size(); i++)
        {
            Record rec = (Record)records.get(i);

            deleteRecord(rec.getRowId(), rec);
        }
    }

    /**
     * Leaves rec unchanged when there is no .dat file.
     */
    public final void getRecord(int rowId, Record rec)
        throws IOException
    {
        if (m_datFile != null)
        {
            m_datFile.getRecord(rowId, rec);
        }
    }

    /**
     * Answers an attribute query from the indexes: colValues[i][j] is a value for column
     * colNames[j], and the result holds the union of all row ids that match.
     */
    public final AttributeRecordSet queryByAttribute(String[] colNames, Attribute[][] colValues)
        throws IOException, TABException
    {
        ArrayList ids = new ArrayList(colNames.length);
        TABMetaData meta = null;
        try
        {
            meta = m_miTable.getMetaData();
        }
        catch (TABException te)
        {
            // A metadata failure becomes an unchecked exception, since this method only declares
            // IOException and TABException.
            throw new RuntimeException (te);
        }

        for (int i = 0; i < colValues.length; i++)
            for (int j = 0; j < colNames.length; j++)
            {
                ColumnMetaData cMeta = meta.getColumnMetaData(colNames[j]);
                // If any queried column has no index, the method returns a record set built
                // without an id list.
                if (cMeta.getIndex() < 0)
                    return new AttributeRecordSet(m_miTable, colNames, colValues);
                List cids = m_indFile.queryByAttribute(cMeta.getIndex(), colValues[i][j], cMeta);
                // Removing and then adding keeps each id only once: ids [3,5] joined with matches
                // [5,7] gives [3,5,7].
                ids.removeAll(cids);
                ids.addAll(cids);
            }
        return new AttributeRecordSet(m_miTable, ids, colNames, colValues);
    }

    /**
     * Writes the header of each open file and flushes it at once.
     */
    public final void writeHeader(TABMetaData ti)
        throws IOException
    {
        if (m_datFile != null)
        {
            m_datFile.writeHeader();
            m_datFile.flush();
        }
        if (m_indFile != null)
        {
            m_indFile.writeHeader();
            m_indFile.flush();
        }
    }

    /**
     * Copies whichever files are open to dir/layer with the same extensions.
     */
    public final void copyTo(String dir, String layer)
        throws IOException
    {
        if (m_indFile != null)
            m_indFile.copyTo(new File(dir, layer + ".ind"));
        if (m_datFile != null)
            m_datFile.copyTo(new File(dir, layer + ".dat"));
    }

    private final INDFile getINDFile()
    {
        return m_indFile;
    }

    private final DATFile getDATFile()
    {
        return m_datFile;
    }

    /**
     * After dispose, the file paths are null as well, so this object cannot be used again.
     */
    public final void dispose()
        throws IOException
    {
        if (m_indFile != null)
            m_indFile.dispose();
        if (m_datFile != null)
            m_datFile.dispose();

        m_indFile = null;
        m_datFile = null;
        m_ind = null;
        m_dat = null;
    }

    public final boolean delete()
        throws IOException
    {
        // The .ind file is deleted only if it exists, and the .dat file only if that step
        // succeeded; the result is true only when both steps succeed.
        return ((m_ind == null) || !m_ind.exists() || m_ind.delete()) && m_dat.delete();
    }

    /**
     * Opens a DATFile only when createNewFile reports that a new empty file was made; for an
     * existing file it returns false and changes nothing.
     */
    public final boolean createNewFile(TABMetaData metaData)
        throws IOException
    {
        boolean value = m_dat.createNewFile();
        if (value == true)
            m_datFile = new DATFile(m_dat, m_miTable.getMode(), m_miTable, metaData);
        return value;
    }

    public final boolean renameTo(String dir, String desiredName)
        throws IOException
    {
        // The rename follows the same order as delete: first .ind, if present, then .dat, and the
        // .dat step is skipped when the .ind rename fails.
        return (m_ind == null || !m_ind.exists() || m_ind.renameTo(new File(dir, desiredName + ".ind"))) &&
                m_dat.renameTo(new File(dir, desiredName + ".dat"));
    }

    /**
     * Requires an open .dat file; the count comes from the DATFile.
     */
    public final int getRecordCount()
    {
        return m_datFile.getRecordCount();
    }
}
