package com.zalberio.dp.migrid;

import com.zalberio.dp.util.TableDescHelperImpl;

import java.io.Serializable;

/**
 * Describes a MI grid table by the URL of its .MIG file.
 */
public class MIGridTableDescHelper extends TableDescHelperImpl implements Serializable
{
  public MIGridTableDescHelper(String gridUrl)
  {
    super();
    // The grid URL serves as the table name, and nothing else is set.
    setTableName(gridUrl);
  }
}
