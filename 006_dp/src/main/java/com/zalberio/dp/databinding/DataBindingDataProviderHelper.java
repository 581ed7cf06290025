package com.zalberio.dp.databinding;

import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.tab.TABDataProviderHelper;

import java.io.Serializable;

/**
 * Holds the two sources of a data bound layer: the helper of the TAB data that gives the
 * features their geometry, and the helper of the JDBC data whose columns are joined to them.
 */
public class DataBindingDataProviderHelper implements DataProviderHelper, Serializable
{
  private TABDataProviderHelper geoHelper;
  private JDBCDataProviderHelper joinHelper;

  /**
   * Neither argument is checked. Both are stored as given and returned by the getters unchanged.
   */
  public DataBindingDataProviderHelper(TABDataProviderHelper geoHelper, JDBCDataProviderHelper joinHelper)
  {
    this.geoHelper = geoHelper;
    this.joinHelper = joinHelper;
  }

  public TABDataProviderHelper getGeoDataProviderHelper()
  {
    return geoHelper;
  }

  public JDBCDataProviderHelper getJoinDataProviderHelper()
  {
    return joinHelper;
  }
}
