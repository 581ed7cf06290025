package com.zalberio.dp.ecw;

import com.zalberio.dp.util.DataProviderHelperImpl;

import java.io.Serializable;

/**
 *  Pass to DataProviderFactory in order to load this dataprovider.
 *
 * @see com.zalberio.dp.DataProviderHelper
 * @see com.zalberio.dp.DataProviderFactory
 * @see com.zalberio.dp.DataProvider
 * @see com.zalberio.dp.ecw.ECWDataProvider
 */
public class ECWDataProviderHelper extends DataProviderHelperImpl
   implements Serializable
{

   /**
    * Carries no settings of its own and relies on DataProviderHelperImpl for everything.
    */
   public ECWDataProviderHelper()
   {
       super();
   }
}
