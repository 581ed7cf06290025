package com.zalberio.dp.databinding;

import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;

/**
 * A FeatureSet using a JDBC ResultSet as its source.  The current implementation does not allow for rewinding.
 */

public class ResultSetFeatureSet implements FeatureSet, Serializable {

	private ResultSet resultSet = null;
	private Connection connection = null;
	private JDBCDataProvider provider = null;
	private TableDescHelper tableDescHelper = null;

	/**
	 * The ResultSetFeatureSet is constructed from a ResultSet, a Connection, a JDBCDataProvider and a TableDescHelper.
	 * @param resultSet The JDBC ResultSet used as a source for data.
	 * @param provider The JDBCDataProvider used to open the connection.
	 * @param connection The JDBC Connection.
	 * @param tableDescHelper The JDBCTableDescHelper describing the queried table.
	 */
	public ResultSetFeatureSet(ResultSet resultSet, JDBCDataProvider provider, Connection connection, TableDescHelper tableDescHelper)
	{
		// The set takes charge of the connection; dispose returns it to the provider.
		this.resultSet = resultSet;
		this.provider = provider;
		this.connection = connection;
		this.tableDescHelper = tableDescHelper;
	}

	/**
	 * Disposes the FeatureSet and all resources used by it.
	 */
	public void dispose() throws Exception
	{
		if(resultSet != null)
		{
			resultSet.close();
			resultSet = null;
		}
		// Cleared after returning, so a second dispose does nothing.
		if(connection != null)
		{
			provider.returnConnection(connection);
			connection = null;
		}
	}

	/**
	 * Returns the next Feature in the FeatureSet.
	 * @return The next Feature, or null if there are no more features.
	 */
	public Feature getNextFeature() throws Exception
	{
		// Every returned feature shares this cursor; earlier features show the latest row once
		// next() moves it.
		if(!resultSet.next())
			return null;
		return new ResultSetFeature(resultSet);
	}

	/**
	 * Returns null -- a Rendition is not specified from a JDBC query.
	 * @return null.
	 */
	public Rendition getRendition() throws Exception
	{
		return null;
	}

	/**
	 * Returns the TableInfo for the FeatureSet.
	 * @return The FeatureSet's TableInfo.
	 */
	public TableInfo getTableInfo() throws Exception
	{
		// Built afresh on every call from the result set metadata, so it can't be called after
		// dispose.
		return provider.buildTableInfo((JDBCTableDescHelper)tableDescHelper, resultSet.getMetaData());
	}

	/**
	 * Never rewindable.
	 * @return False.
	 */
	public boolean isRewindable()
	{
		return false;
	}

	/**
	 * Always throws, as this FeatureSet is not rewindable.
	 */
	public void rewind() throws Exception
	{
		throw new Exception("This FeatureSet is not rewindable.");
	}
}
