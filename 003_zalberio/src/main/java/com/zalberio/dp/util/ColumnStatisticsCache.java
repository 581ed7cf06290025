package com.zalberio.dp.util;

import com.zalberio.util.ParamList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/* Caches column statistics */
public class ColumnStatisticsCache { 
  private static final String STX_EXTENSION = ".stx";
  protected File cacheFile;
  protected ParamList cacheParams;

  /*******************************************************************************
   * Instantiates the cache
   *
   * @param cacheDir    directory in which cache file is to reside
   * @param tableName   table name whose statistics are to be cached
   *******************************************************************************/
  public ColumnStatisticsCache(String cacheDir, String tableName) 
    throws Exception { 
    // Everything from the first dot on is dropped, so "cities.tab" and "cities.dat" both map to
    // the same file, "cities.stx".
    int i = tableName.toUpperCase().indexOf(".");
    if (i != -1) {
      tableName = tableName.substring(0, i);
    }
    String cacheFileName = tableName.concat(STX_EXTENSION);
    cacheFile = new File(cacheDir, cacheFileName);
    // A missing file is created empty here, and the cache starts with no entries.
    if (!cacheFile.exists()) {
      FileOutputStream out = new FileOutputStream(cacheFile);
      if (!cacheFile.exists()) {
        throw new IOException("Unable to create column statistics file " + cacheFileName + " in directory " + cacheDir);
      }
      cacheParams = new ParamList();
    } else {
      loadCache();
    }
  }
  /* ColumnStatisticsCache */

  /*******************************************************************************
   * Loads the cache
   *******************************************************************************/
  private void loadCache()
    throws Exception {
    FileInputStream in = new FileInputStream(cacheFile.getPath());
    try {
      // A file that cannot be parsed is treated as an empty cache rather than an error. The next
      // save overwrites it.
      cacheParams = new ParamList(in);
    } catch (Exception e) {
      cacheParams = new ParamList();
    }
    in.close();
  }
  /* loadCache */

  /*******************************************************************************
   * Saves the cache to file
   *******************************************************************************/
  private void saveCache() 
    throws Exception {
    // The whole cache is rewritten on every save, not appended to.
    FileOutputStream out = new FileOutputStream(cacheFile.getPath());
    cacheParams.write(out);
    out.close();
  }
  /* saveCache */

  /*******************************************************************************
   * Retrieves column statistics from cache
   * @param column   statistics column name
   * @return statistics ParamList; null if statistics don't exist for the column
   *******************************************************************************/
  public ParamList retrieveColumnStatistics(String column) 
    throws Exception {
    // Returns null only when the column was never saved, which tells the caller to compute the
    // statistics.
    if (cacheParams.containsKey(column)) {
      return cacheParams.getParamList(column);
    } else {
      return null;
    }
  }
  /* retrieveColumnStatistics */

  /*******************************************************************************
   * Saves column statistics to cache
   * @param column           statistics column name
   * @param statisticsParams statistics ParamList
   *******************************************************************************/
  public void saveColumnStatistics(String column, ParamList statisticsParams) 
    throws Exception {
    // Saving a column replaces any earlier entry for it, and the file is rewritten before this
    // method returns.
    cacheParams.put(column, statisticsParams);
    saveCache();    
  }
  /* saveColumnStatistics */
}
/* ColumnStatisticsCache */
