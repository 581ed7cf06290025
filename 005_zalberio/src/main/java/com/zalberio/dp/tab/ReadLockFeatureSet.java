package com.zalberio.dp.tab;

import com.zalberio.concurrent.Sync;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;
import com.zalberio.util.Verify;

/**
 * This class is a wrapper for a FeatureSet which insures that a reader lock is applied throughout a series of queries.
 * The lock is released when the FeatureSet has been exhausted, when reading fails, or when it is disposed.
 * This class is not thread-safe.
 */
public class ReadLockFeatureSet implements FeatureSet
{
    // private members
    private Sync        m_lock  = null;
    private FeatureSet  m_fs    = null;
    private Rendition   m_rend  = null;
    private TableInfo   m_ti    = null;


    // construction
    public ReadLockFeatureSet(Sync reader, FeatureSet fs)
    {
        Verify.notNull(reader, "lock");
        Verify.notNull(fs, "feature set");

        m_lock  = reader;
        m_fs    = fs;

        // The rendition and table info are cached now so they can still be returned after the
        // wrapped set has been disposed and cleared; errors are ignored, and a later call tries
        // again.
        try
        {
            getRendition();
        }
        catch (Exception e) { ; }

        try
        {
            getTableInfo();
        }
        catch (Exception e) { ; }

    }

    // FeatureSet interface
    public void         dispose() throws Exception
    {
        // The lock is released in finally so that a failing dispose of the wrapped set still frees
        // it, and nulling both fields makes repeat calls do nothing.
        try
        {
            if (m_fs != null)
            {
                m_fs.dispose();
                m_fs = null;
            }
        }
        finally
        {
            if (m_lock != null)
            {
                m_lock.release();
                m_lock = null;
            }
        }
    }

    public Feature      getNextFeature() throws Exception
    {
        try
        {
            Feature f = m_fs.getNextFeature();
            // Once the set is used up, the lock is released at once; the caller does not have to
            // dispose it.
            if (f == null)
            {
                this.dispose();
            }
            return f;
        }
        catch (Exception e)
        {
            // After a read error the lock is released before the error is passed on.
            this.dispose();
            throw e;
        }
    }

    public Rendition    getRendition() throws Exception
    {
        if (m_rend == null && m_fs != null)
        {
            m_rend = m_fs.getRendition();
        }
        return m_rend;
    }

    public TableInfo    getTableInfo() throws Exception
    {
        if (m_ti == null && m_fs != null)
        {
            m_ti = m_fs.getTableInfo();
        }
        return m_ti;
    }

    /**
     * It cannot be rewound, because the lock and the wrapped set are gone once the set has been
     * used up.
     */
    public boolean      isRewindable()
    {
        return false;
    }

    public void         rewind() throws Exception
    {
        throw new UnsupportedOperationException();
    }

}
