/*
 * Serializable data provider helper that adds nothing to its inherited behaviour.
 */
package com.zalberio.dp.mrsid;

import com.zalberio.dp.util.DataProviderHelperImpl;

import java.io.Serializable;

public class MrSIDDataProviderHelper extends DataProviderHelperImpl implements Serializable{

    public MrSIDDataProviderHelper(){}
}
