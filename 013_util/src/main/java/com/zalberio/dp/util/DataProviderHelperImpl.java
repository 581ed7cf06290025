package com.zalberio.dp.util;

import com.zalberio.dp.DataProviderHelper;

import java.io.Serializable;

/**
 * Base class of the data provider helpers: a helper names its data source, and a layer keeps it
 * to find its data provider again.
 */
public class DataProviderHelperImpl implements DataProviderHelper, Serializable
{
	/**
	 * Holds no fields of its own; subclasses add what names their source.
	 */
	public DataProviderHelperImpl()
	{
	}
}
