/*
 * Serializable subclass of DataProviderHelperImpl that adds only a no-argument constructor.
 */
package com.zalberio.dp.nitf;

import com.zalberio.dp.util.DataProviderHelperImpl;

import java.io.Serializable;

public class NitfDataProviderHelper extends DataProviderHelperImpl implements
        Serializable
{
	
	
	public NitfDataProviderHelper()
	{
	}

}
