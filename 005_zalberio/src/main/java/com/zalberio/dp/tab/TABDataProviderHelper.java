package com.zalberio.dp.tab;

import com.zalberio.dp.util.DataProviderHelperImpl;

import java.io.Serializable;

/**
 * Describes a TAB data provider: the directory holding the TAB tables.
 */
public class TABDataProviderHelper extends DataProviderHelperImpl implements Serializable
{
  /**
   * Kept exactly as passed, null included; the constructor does no checking.
   */
  private String m_directory;

  public TABDataProviderHelper(String directory)
  {
    m_directory = directory;
  }

  public String getDirectory()
  {
    return m_directory;
  }
}
