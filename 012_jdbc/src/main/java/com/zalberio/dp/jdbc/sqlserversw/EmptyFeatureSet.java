/*
 * Stands in for a feature set when a query yields no result set. Iteration ends at once, rewinding
 * throws, and the only thing it reports is the table info given at construction.
 */
package com.zalberio.dp.jdbc.sqlserversw;

import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.jdbc.DBLayerTableInfo;
import com.zalberio.graphics.Rendition;
import com.zalberio.util.Logger;

/** A null FeatureSet implementation - used when query returns no results */
class EmptyFeatureSet implements FeatureSet
{

    private DBLayerTableInfo tableInfo;

    public EmptyFeatureSet(DBLayerTableInfo ti)
    {
        tableInfo = ti;
    }

    public Feature getNextFeature()
    {
        Logger.getLog().debug("Gross total features: 0");
        // Null on every call, since the set holds no features.
        return null;
    }

    public void rewind() throws Exception
    {
        // Always throws, which matches isRewindable returning false.
        throw new Exception("This FeatureSet is not rewindable");
    }

    public TableInfo getTableInfo()
    {
        return tableInfo;
    }

    public boolean isRewindable()
    {
        return false;
    }

    public void dispose() throws Exception
    {
    }

    public Rendition getRendition()
    {
        return null;
    }
}
