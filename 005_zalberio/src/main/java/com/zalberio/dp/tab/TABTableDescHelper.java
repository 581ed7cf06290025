package com.zalberio.dp.tab;

import com.zalberio.dp.util.TableDescHelperImpl;

import java.io.Serializable;

/**
 * Names a TAB table, by its file name with or without the ".tab" extension, either relative to
 * the directory of the TAB data provider or as an absolute path.
 */
public class TABTableDescHelper extends TableDescHelperImpl implements Serializable
{
  private static final String TAB_EXTENSION = ".tab";

  public TABTableDescHelper()
  {
    super();
  }

  public TABTableDescHelper(String tableName)
  {
    super();
    // The name goes through the overridable setter, so a subclass override already runs during
    // construction.
    setTableName(tableName);
  }

  /**
   * The table name with the ".tab" extension added when it has none, e.g. "world" gives
   * "world.tab" and "World.TAB" stays as it is.
   */
  public String getNameWithExtension()
  {
    String name = getTableName();
    // The extension test ignores case, so "World.TAB" is not given a second extension. A null name
    // throws NullPointerException here.
    if (name.toLowerCase().endsWith(TAB_EXTENSION))
    {
      return name;
    }
    return name + TAB_EXTENSION;
  }
}
