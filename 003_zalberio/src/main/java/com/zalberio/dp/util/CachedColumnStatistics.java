package com.zalberio.dp.util;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.util.ParamList;

/* Column statistics for a table, read from the cache or computed and cached if absent */
public class CachedColumnStatistics extends com.zalberio.dp.util.ColumnStatisticsImpl { 
  public CachedColumnStatistics(DataProvider provider, String cache_dir, TableDescHelper table, String column, QueryParams params) throws Exception {
    // The cache file is keyed by table name, so all columns of one table share a single file in
    // cache_dir.
    ColumnStatisticsCache cache = new ColumnStatisticsCache(cache_dir, table.getTableName());
    ParamList p = cache.retrieveColumnStatistics(column);
    if (p != null) {
      init(p);
    } else {
      set(new BruteForceColumnStatistics(provider, table, column, params));
      // The computed statistics are written back at once, so the next instance for this table and
      // column reads them instead of scanning again.
      cache.saveColumnStatistics(column, getParamList());
    }
  }
}
/* CachedColumnStatistics */
