package com.zalberio.dp.databinding;

import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.graphics.Rendition;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;

/**
 * Forward-only feature set over a live JDBC result set. Each returned feature wraps the same
 * cursor, so it yields the current row's values only until the next call advances it.
 */
public class ResultSetFeatureSet implements FeatureSet, Serializable
{
	private ResultSet resultSet      = null;
	private Connection connection    = null;
	private JDBCDataProvider provider = null;
	private TableDescHelper tableDesc = null;

	public ResultSetFeatureSet(ResultSet rs, JDBCDataProvider provider,
								 Connection conn, TableDescHelper tableDesc)
	{
		this.resultSet   = rs;
		this.provider    = provider;
		this.connection  = conn;
		this.tableDesc   = tableDesc;
	}

	//----------------------------------------------------------------------------------------
	// Disposable Methods
	//----------------------------------------------------------------------------------------
	/**
	 * Disposes this object and frees any associated resources
	 * @throws Exception
	 */
	public void dispose() throws Exception
	{
		// The result set is closed before the connection is given back. Both fields are nulled, so
		// a second dispose does nothing.
		if (resultSet != null)
		{
			resultSet.close();
			resultSet = null;
		}
		if (connection != null)
		{
			// The connection is released through the provider rather than closed here, so provider
			// must be set whenever a connection is passed in.
			provider.closeConnection(connection);
			connection = null;
		}
	}

	//----------------------------------------------------------------------------------------
	// Feature Set Related Methods
	//----------------------------------------------------------------------------------------
	/**
	 * gets the next feature in the set
	 * @return the next feature in the set
	 */
	public Feature getNextFeature() throws Exception
	{
		// At the end of the rows this returns null but does not dispose itself; the caller still
		// has to call dispose.
		if (resultSet.next())
		{
			Rendition rend = null;
			Rendition labelRend = null;
			// Columns are scanned only when a rendition column is configured. Names match
			// case-insensitively, and a configured column absent from the result leaves that
			// rendition null.
			if (tableDesc.getRenditionColumn() != null ||
				tableDesc.getLabelRenditionColumn() != null)
			{
				//read results set for any rendition columns
				for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++)
				{
					String name = resultSet.getMetaData().getColumnName(i);
					if (tableDesc.getRenditionColumn() != null &&
						name.equalsIgnoreCase(tableDesc.getRenditionColumn()))
					{
						rend = RenditionFactory.createRenditionFromString(
											resultSet.getString(i),
											tableDesc.getRenditionType());

					}
					if (tableDesc.getLabelRenditionColumn() != null &&
						name.equalsIgnoreCase(tableDesc.getLabelRenditionColumn()))
					{
						labelRend = RenditionFactory.createRenditionFromString(
											resultSet.getString(i),
											tableDesc.getLabelRenditionColumnType());

					}

				}
			}
			// The feature keeps a reference to the result set, not a snapshot of the row.
			return new ResultSetFeature(resultSet, rend, labelRend);
		}
		else
		{
			return null;
		}
	}
	//----------------------------------------------------------------------------------------
	//End Feature Set Related Methods
	//----------------------------------------------------------------------------------------

	//----------------------------------------------------------------------------------------
	// Attribute Schema Methods
	//----------------------------------------------------------------------------------------
	/**
	 * gets the rendition of the feature set
	 * @return always null
	 */
	public com.zalberio.graphics.Rendition getRendition() throws Exception
	{
		//no feature set renditions for DBs
		return null;
	}
	/**
	 * gets the schema table infomration, (names, number, length, etc).
	 * @return TableInfo the schema information
	 */
	public TableInfo getTableInfo() throws Exception
	{
		// tableDesc must be a JDBCTableDescHelper or this cast fails.
		return JDBCDataProvider.createTableInfo((JDBCTableDescHelper)tableDesc,
												resultSet.getMetaData());
	}
	//----------------------------------------------------------------------------------------
	// End Attribute Schema Methods
	//----------------------------------------------------------------------------------------
	public boolean isRewindable() { return false; }
	/**
	 * Rewinding is never supported; isRewindable always reports false.
	 */
	public void rewind() throws Exception
	{
		throw new Exception("This FeatureSet is not rewindable.");
	}

}
