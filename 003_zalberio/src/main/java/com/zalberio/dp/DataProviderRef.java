package com.zalberio.dp;

/**
 * Finds the data provider for a data provider helper, locally or on a server.
 */
public interface DataProviderRef
{
	public DataProvider locateDataProvider(String name) throws Exception;

	public DataProviderHelper getDataProviderHelper();

	public void setDataProviderHelper(DataProviderHelper helper) throws Exception;

	/** @return the url of the server, or null for a local provider */
	public String getURLString();
}
