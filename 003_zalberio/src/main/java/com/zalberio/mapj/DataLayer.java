package com.zalberio.mapj;

import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;

/**
 * A layer whose features come from a data provider: the reference to the provider and the
 * description of the table it reads.
 */
public interface DataLayer
{
    /**
     * Where the layer's features are read from.
     */
    public DataProviderRef getDataProviderRef();

    /**
     * The table read through that provider.
     */
    public TableDescHelper getTableDescHelper();
}
