/*
 * Declares the writes a data provider offers on top of reading: creating and dropping tables, and
 * adding, updating and deleting features in the table a TableDescHelper names.
 */
package com.zalberio.dp;

/**
 * A data provider that also writes tables.
 */
public interface UpdateableDataProvider extends DataProvider
{
	public void createTable(TableInfo tableInfo) throws Exception;

	public void destroyTable(TableDescHelper tableDescHelper) throws Exception;

	public PrimaryKey addFeature(TableDescHelper tableDescHelper, Feature feature) throws Exception;

	public PrimaryKey addFeature(TableDescHelper tableDescHelper, Feature feature, boolean buildSpatialIndex)
			throws Exception;

	/**
	 * Updates and deletes find the feature by its primary key.
	 */
	public PrimaryKey updateFeature(TableDescHelper tableDescHelper, PrimaryKey key, Feature feature)
			throws Exception;

	public void deleteFeature(TableDescHelper tableDescHelper, PrimaryKey key) throws Exception;
}
