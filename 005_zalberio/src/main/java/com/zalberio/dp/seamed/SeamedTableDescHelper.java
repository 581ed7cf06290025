package com.zalberio.dp.seamed;

import com.zalberio.dp.tab.TABTableDescHelper;

import java.io.Serializable;

/**
 * Names one member table of a seamed table when the member is queried through the TAB data
 * provider of the seamed table's directory.
 */
class SeamedTableDescHelper extends TABTableDescHelper implements Serializable
{
  /**
   * The name may be given with or without ".tab"; getNameWithExtension adds the extension when it
   * is missing.
   */
  public void setTableName(String tableName)
  {
    super.setTableName(tableName);
  }
}
