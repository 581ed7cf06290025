package com.zalberio.dp;

/**
 * Holds what a data provider needs to open its data source (a directory, a connection, ...).
 */
public interface DataProviderHelper
{
}
