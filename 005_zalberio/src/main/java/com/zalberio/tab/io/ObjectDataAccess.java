/*
 * Stores a table's geometries in a pair of files. The .id file holds one 4-byte offset per row id,
 * where 0 means no geometry, and the .map file holds the geometry objects at those offsets. Every
 * operation first checks m_bMappable: when the pair is missing, records with a geometry are
 * rejected and reads return no geometry. updateRecord is a delete followed by an add, and spatial
 * queries go to the MAPFile and come back as a SpatialRecordSet.
 */
package com.zalberio.tab.io;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.util.FileUtilities;
import com.zalberio.tab.MITable;
import com.zalberio.tab.NonMappableTableException;
import com.zalberio.tab.Record;
import com.zalberio.tab.RecordSet;
import com.zalberio.tab.SearchConstraint;
import com.zalberio.tab.SpatialRecordSet;
import com.zalberio.tab.TABException;
import com.zalberio.tab.TABLog;
import com.zalberio.tab.TABMetaData;
import com.zalberio.tab.geom.AbstractGeometry;
import com.zalberio.tab.io.map.IDFile;
import com.zalberio.tab.io.map.MAPFile;
import com.zalberio.tab.styles.StyleTable;
import com.zalberio.util.DoubleRect;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class ObjectDataAccess
    implements DataAccess
{
    private File    m_id = null;
    private File    m_map = null;
    private IDFile  m_idFile = null;
    private MAPFile m_mapFile = null;
    private MITable  m_tfg = null;
    /**
     * False when the .id or .map file is missing, in which case m_idFile and m_mapFile stay null.
     */
    private boolean m_bMappable = true;

    public ObjectDataAccess(String dir, String layer, int mode, MITable tfg)
        throws IOException, TABException, FileNotFoundException
    {
        TABLog.getLog().debug("Opening ObjectDataAccess...");

        m_tfg = tfg;
        String id = FileUtilities.addExtension(dir + File.separatorChar + layer, ".id", false);
        String map = FileUtilities.addExtension(dir + File.separatorChar + layer, ".map", false);
        // If either extension cannot be resolved, default paths are kept so that delete and
        // renameTo still have targets.
        if (id == null || map == null)
        {
            // The files could not be resolved, so the table is not mappable
            m_bMappable = false;
            m_id = new File(dir, layer + ".id");
            m_map = new File(dir, layer + ".map");
        }
        else
        {
            m_id = new File(id);
            m_map = new File(map);
            m_bMappable = m_id.exists() && m_map.exists();

            if (m_bMappable)
            {
                m_idFile = new IDFile(m_id, mode, tfg);
                // The MAPFile is given the IDFile it works together with.
                m_mapFile = new MAPFile(m_map, mode, tfg, m_idFile);
            }
        }
    }

    /**
     * Creates both files empty and writes them with the given metadata, so the new table is always
     * mappable.
     */
    public ObjectDataAccess(String dir, String layer, int mode, MITable tfg, TABMetaData metaData)
        throws FileNotFoundException, IOException
    {
        TABLog.getLog().debug("Creating new ObjectDataAccess...");

        m_tfg = tfg;

        m_id = new File(dir, layer + ".id");
        m_id.createNewFile();
        m_idFile = new IDFile(m_id, mode, tfg, metaData);

        m_map = new File(dir, layer + ".map");
        m_map.createNewFile();
        m_mapFile = new MAPFile(m_map, mode, tfg, m_idFile, metaData);
    }

    /**
     * A record without a geometry gets offset 0 at its row id, which marks it as having no
     * geometry.
     */
    public final void addRecord(Record rec)
        throws IOException
    {
        if (!m_bMappable)
        {
            if (rec.getGeometry() != null)
                throw new NonMappableTableException(m_map);
        }
        else if (rec.getGeometry() != null)
        {
            // A missing row id is taken from the next free slot in .id: a 40-byte file holds 10
            // entries, so the new row id is 11.
            if (rec.getRowId() <= 0)
            {
                // each row takes 4 bytes in the .id file
                int id = m_idFile.getFileSize() / 4 + 1;
                rec.setRowId(id);

                // Whenever user sets the geometry of a record, we make sure that the rowid of the geometry
                // is initialized to the same value of the rowid of the record.

                rec.getGeometry().setRowId(id);

                TABLog.getLog().debug("Row id was not set, setting it to: " + rec.getRowId());
            }
            m_mapFile.addGeometry(rec.getGeometry());
        }
        else
            m_idFile.setOffset(rec.getRowId(), 0);
    }

    /**
     * The .id file is first grown by 4 zero bytes per record, so every new row starts with offset
     * 0.
     */
    public void addRecords(List records)
        throws IOException
    {
        if (m_bMappable)
            m_idFile.expandFile(4 * records.size(), (byte)0);

        Iterator iter = records.iterator();
        while (iter.hasNext())
        {
            Record rec = (Record)iter.next();

            if (!m_bMappable)
            {
                if (rec.getGeometry() != null)
                    throw new NonMappableTableException(m_map);
            }
            else
            {
                if (rec.getGeometry() != null)
                    m_mapFile.addGeometry(rec.getGeometry());
                else
                    m_idFile.setOffset(rec.getRowId(), 0);
            }
        }
    }

    /**
     * Tells whether both geometry files were found and opened.
     */
    public final boolean isMappable()
    {
        return m_bMappable;
    }

    public final void flush()
        throws IOException
    {
        if (m_idFile != null)
            m_idFile.flush();
        if (m_mapFile != null)
            m_mapFile.flush();
    }

    public final void deleteRecord(int rowId, Record rec)
        throws IOException
    {
        // An empty .id file means there are no geometries, so nothing is deleted.
        if (isMappable() && m_idFile.getFileSize() > 0)
        {
            int offset = m_idFile.getOffset(rowId);
            // Only a positive offset points at a stored geometry; the slot is then cleared back to
            // 0.
            if (offset > 0)
            {
                m_mapFile.deleteGeometry(offset);
                m_idFile.setOffset(rowId, 0);
            }
        }
    }

    public void deleteRecords(List records)
        throws IOException
    {
        Iterator iter = records.iterator();
        while (iter.hasNext())
        {
            Record rec = (Record)iter.next();

            deleteRecord(rec.getRowId(), rec);
        }
    }


    public final void getRecord(int rowId, Record rec)
        throws IOException
    {
        // With no geometry files or an empty .id file, every record reads as having no geometry.
        if (!isMappable() || m_idFile.getFileSize() == 0)
            rec.setGeometry(null);
        else
        {
            int offset = m_idFile.getOffset(rowId);
            if (offset > 0)
            {
                AbstractGeometry geom = m_mapFile.getGeometry(offset);
                rec.setGeometry(geom);
            }
            else
            {
                rec.setGeometry(null);
            }
        }
    }

    /**
     * The old geometry is removed and its slot cleared and flushed before the new geometry is
     * added for the same row.
     */
    public final void updateRecord(int rowId, Record rec)
        throws IOException
    {
        deleteRecord(rowId, rec);
        flush();
        addRecord(rec);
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
     * The spatial getters return null when the .map file is not open, while setViewBounds and
     * getStyleTable require it.
     */
    public final CoordSys getCoordSys()
    {
        return (m_mapFile != null ? m_mapFile.getCoordSys() : null);
    }

    public final DoubleRect getBounds()
    {
        return (m_mapFile != null ? m_mapFile.getBounds() : null);
    }

    public final DoubleRect getViewBounds()
    {
        return (m_mapFile != null ? m_mapFile.getViewBounds() : null);
    }

    public final void setViewBounds(DoubleRect bounds)
    {
        m_mapFile.setViewBounds(bounds);
    }

    public final StyleTable getStyleTable()
    {
        return m_mapFile.getStyleTable();
    }

    /**
     * Writes and flushes only the .map header.
     */
    public final void writeHeader(TABMetaData ti)
        throws IOException
    {
        m_mapFile.writeHeader();
        m_mapFile.flush();
    }

    public final void copyTo(String dir, String layer)
        throws IOException
    {
        if (m_idFile != null)
            m_idFile.copyTo(new File(dir, layer + ".id"));
        if (m_mapFile != null)
            m_mapFile.copyTo(new File(dir, layer + ".map"));
    }

    public final void dispose()
        throws IOException
    {
        if (m_idFile != null)
            m_idFile.dispose();
        if (m_mapFile != null)
            m_mapFile.dispose();

        m_idFile = null;
        m_mapFile = null;
        m_id = null;
        m_map = null;
    }

    public final boolean delete()
        throws IOException
    {
        // The .map file is deleted only if deleting .id succeeded.
        return m_id.delete() && m_map.delete();
    }

    public final boolean renameTo(String dir, String desiredName)
        throws IOException
    {
        // Renames .id first, then .map only if that worked; a failure part-way leaves the two
        // files under different names.
        return m_id.renameTo(new File(dir, desiredName + ".id")) &&
               m_map.renameTo(new File(dir, desiredName + ".map"));
    }

    /**
     * Requires an open .map file; the row ids that match are collected there and wrapped with the
     * search rectangle.
     */
    public final RecordSet queryWithinRect(DoubleRect rect, SearchConstraint constraint)
        throws IOException
    {
        List ids = m_mapFile.queryWithinRect(rect, constraint);
        return new SpatialRecordSet(m_tfg, ids, rect);
    }
}
