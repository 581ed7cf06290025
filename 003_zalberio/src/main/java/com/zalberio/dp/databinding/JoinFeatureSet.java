package com.zalberio.dp.databinding;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.RewindableFeatureSet;
import com.zalberio.graphics.Rendition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

/**
 * A <code>FeatureSet</code> of attribute data.  This returns the attribute data associated with the spatial data provided
 * by a spatial data <code>FeatureSet</code>.  A <code>JoinFeatureSet</code> will include the requested columns from the attribute data
 * and all of the spatial columns.
 */

public class JoinFeatureSet implements FeatureSet {

	private static final String AGGREGATION_ERROR = "Either all requested columns must have an Aggregation associated " +
			"with them, or non can have one.";
	private ArrayList keys = null;
	private ResultSet resultSet = null;
	private FeatureSet featureSet = null;
	private int[] keyColumnIndexes = null;
	private String[] joinColumns = null;
    private TableInfo tableInfo = null;
	private String query = null;
	private ArrayList queryValues = null;
	private Connection connection = null;
    private JDBCDataProvider provider = null;
    private DataBindingTableDescHelper tableDescHelper = null;
	private int position = 0;
	private int matchPosition = -1;
	private int lastCompare = -1;
	private boolean rowAvailable = true;

	/**
	 * Constructs a JoinFeatureSet from a FeatureSet and a DataBindingTableDescHelper using a JDBCDataProvider.
	 * @param columns The column to restrict data to.
	 * @param featureSet A feature set to join with.
	 * @param tableDescHelper The DataBindingTableDescHelper associated with the passed FeatureSet.
	 * @param provider The data provider.
	 * @throws Exception
	 */
	public JoinFeatureSet(String[] columns, FeatureSet featureSet, DataBindingTableDescHelper tableDescHelper, JDBCDataProvider provider) throws Exception
	{
		this.tableDescHelper = tableDescHelper;
		String tableName = this.tableDescHelper.getJoinTableDescHelper().getTableName();
		Hashtable aggregations = this.tableDescHelper.getAggregations();
		boolean containsAggregationCols = validateAggregations(aggregations, columns, featureSet.getTableInfo());
        this.provider = provider;
		this.connection = this.provider.getConnection();
		this.featureSet = featureSet;
		if(!this.featureSet.isRewindable())
			this.featureSet = new RewindableFeatureSet(this.featureSet);
		joinColumns = this.tableDescHelper.getJoinBindingColumns();

		TableInfo tableInfo = this.featureSet.getTableInfo();
		keyColumnIndexes = new int[this.tableDescHelper.getGeoBindingColumns().length];
		for(int i = 0; i< keyColumnIndexes.length; i++)
			keyColumnIndexes[i] = tableInfo.getColumnIndex(this.tableDescHelper.getGeoBindingColumns()[i]);

		//create the query string
		boolean needsComma = false;
		StringBuffer queryBuffer = new StringBuffer("SELECT ");
		Feature feature;
		if(columns == null)
		{
			for(int i = 0; i< this.tableDescHelper.getJoinBindingColumns().length; i++)
			{
				if(!needsComma)
				{
					needsComma = true;
				}else
					queryBuffer.append(", ");
				queryBuffer.append(this.tableDescHelper.getJoinBindingColumns()[i]);
			}
		}else{
			for(int i = 0 ; i< columns.length; i++)
			{
				if(columns[i] != null)
				{
					if(this.featureSet.getTableInfo().getColumnIndex(columns[i]) >= 0 &&
						!columns[i].startsWith(tableName + "."))
						continue;
					String colName = columns[i];
					if(colName.startsWith(tableName + "."))
						colName = colName.substring((tableName + ".").length());
					if(!needsComma)
					{
						needsComma = true;
					}else
						queryBuffer.append(", ");
					Aggregation aggregation = null;
					if(aggregations != null)
					{
						aggregation = (Aggregation) aggregations.get(columns[i]);
						if(aggregation != null)
							containsAggregationCols = true;
					}
					if(aggregation != null)
					{
						queryBuffer.append(aggregateExpression(aggregation, colName));
						queryBuffer.append(" AS ");
						queryBuffer.append(colName);
					}else
						queryBuffer.append(colName);
				}
			}

			for(int i = 0; i< joinColumns.length; i++)
			{
				if(!needsComma)
				{
					needsComma = true;
				}else
					queryBuffer.append(", ");
				queryBuffer.append(joinColumns[i]);
			}
		}

		queryBuffer.append(" FROM ");
		queryBuffer.append(tableName);
		queryBuffer.append(" WHERE ");

		keys = new ArrayList();
		queryValues = new ArrayList();
		// column type 7 holds strings, which are bound as parameters of the query
		needsComma = false;
		if(keyColumnIndexes.length == 1)
		{
			queryBuffer.append(joinColumns[0]);
			queryBuffer.append(" IN (");
			feature = null;
 			while((feature = this.featureSet.getNextFeature()) != null)
 			{
 				if(!needsComma)
 				{
 					needsComma = true;
 				}else
 					queryBuffer.append(", ");
				queryBuffer.append(sqlValue(feature.getAttribute(keyColumnIndexes[0])));
				keys.add(new ComparableFeature(feature,keyColumnIndexes, false));
 			}
			queryBuffer.append(")");
		}else{
			feature = null;
			while((feature = this.featureSet.getNextFeature()) != null)
			{
				if(!needsComma)
				{
					needsComma = true;
				}else
					queryBuffer.append(" OR ");

				queryBuffer.append("(");
				boolean needsAnd = false;
				for(int i = 0; i< joinColumns.length; i++)
				{
					if(!needsAnd)
					{
						needsAnd = true;
					}else
						queryBuffer.append(" AND ");
					queryBuffer.append(joinColumns[i]);
					queryBuffer.append("=");
					queryBuffer.append(sqlValue(feature.getAttribute(keyColumnIndexes[i])));
				}
				queryBuffer.append(")");
				keys.add(new ComparableFeature(feature,keyColumnIndexes, false));
			}
		}

		if(containsAggregationCols)
		{
			queryBuffer.append(" GROUP BY ");
			appendColumns(queryBuffer, joinColumns);
		}

		queryBuffer.append(" ORDER BY ");
		appendColumns(queryBuffer, joinColumns);

		Collections.sort(keys);

		query = queryBuffer.toString();
		try
		{
			// only query when at least one key was added
			if(needsComma)
				resultSet = executeQuery();
		}catch(Exception e)
		{
			this.dispose();
			throw e;
		}

	}

	/**
	 * Constructs a JoinFeatureSet from a non-geo query and a DataBindingTableDescHelper using a JDBCDataProvider.
	 * @param columns The column to restrict data to.
	 * @param query A query against a non-geographic table.
	 * @param jdbcProvider A JDBC data provider.
	 * @param dataProvider The data provider of the geographic table.
	 * @param tableDescHelper The DataBindingTableDescHelper describing the join.
	 * @param coordSys The coordinate system to restrict data to.
	 * @param params The parameters of the query.
	 * @throws Exception
	 */
	public JoinFeatureSet(String[] columns, String query, JDBCDataProvider jdbcProvider, DataProvider dataProvider, DataBindingTableDescHelper tableDescHelper, CoordSys coordSys, QueryParams params)
		throws Exception
	{
		this.tableDescHelper = tableDescHelper;
		this.provider = jdbcProvider;
		this.connection = this.provider.getConnection();
		this.query = query;
		try
		{
			resultSet = this.connection.createStatement().executeQuery(this.query);
		}catch(Exception e)
		{
			this.dispose();
			throw e;
		}
		joinColumns = this.tableDescHelper.getJoinBindingColumns();

		ArrayList columnValues = new ArrayList();
		while(resultSet.next())
		{
			Attribute[] attributes = new Attribute[joinColumns.length];
			for(int i = 0; i< attributes.length; i++)
				attributes[i] = new Attribute(resultSet.getObject(joinColumns[i]));
			columnValues.add(attributes);
		}
		resultSet = this.connection.createStatement().executeQuery(this.query);

		if(this.tableDescHelper.getGeoBindingColumns().length > 1)
			throw new Exception("Unable to query tab file by attribute using more than one binding column.");
		TableDescHelper geoHelper = tableDescHelper.getGeoTableDescHelper();
		TableInfo t = dataProvider.getTableInfo(this.tableDescHelper.getGeoTableDescHelper());
		keyColumnIndexes = new int[] {t.getColumnIndex(this.tableDescHelper.getGeoBindingColumns()[0])};
		keys = new ArrayList();
		for(int i = 0; i < columnValues.size(); i++)
		{
			featureSet = dataProvider.queryByAttribute(geoHelper, DataBindingDataProvider.filterColumns( columns, dataProvider, geoHelper, tableDescHelper.getGeoBindingColumns()),
					coordSys,
					((Attribute[])columnValues.get(i))[0], this.tableDescHelper.getGeoBindingColumns()[0], params);

			Feature feature = null;
			while((feature = featureSet.getNextFeature()) != null)
				keys.add(new ComparableFeature(feature,keyColumnIndexes, true));

		}
		if(featureSet == null)
			featureSet = dataProvider.queryByAttribute(geoHelper, DataBindingDataProvider.filterColumns(columns, dataProvider, geoHelper, tableDescHelper.getGeoBindingColumns()), coordSys, new Attribute(Double.POSITIVE_INFINITY), this.tableDescHelper.getGeoBindingColumns()[0], params);
	}

	/**
	 * Dispose the object.
	 */
	public void dispose() throws Exception
	{
		keys = null;
		if(resultSet != null)
			resultSet.close();
		resultSet = null;
		if(provider != null && connection != null)
			provider.returnConnection(connection);
		if(featureSet != null)
			featureSet.dispose();
	}

	/**
	 * Returns the next joined Feature in the FeatureSet.
	 * @return A JoinedFeature, or null if there are no more features.
	 */
	public Feature getNextFeature() throws Exception
	{

		if(position>= keys.size())
			return null;
		if(lastCompare == 0 || matchPosition == -1)
			rowAvailable = resultSet.next();

        int compare;
        boolean isFirst = true;
		JoinedFeature featureToReturn = null;
        do{
        	ComparableFeature key = (ComparableFeature) keys.get(position);
        	if(!rowAvailable)
        		compare = -1;
    		else{
                compare = 0;
    			for(int i = 0; i< keyColumnIndexes.length && compare==0; i++){
                    compare = key.getAttribute(keyColumnIndexes[i]).compare(new Attribute(resultSet.getObject(joinColumns[i])));
                }
            }

        	if(compare < 0)
        	{
        		if(isFirst && (position> 0 || lastCompare == 0))
                    position++;
        		else
                {
                    //the key has no matching row, so it is returned without attribute data
     				matchPosition = position;
     				if(position == 0)
    						position++;
                    featureToReturn = new JoinedFeature(key,null,joinColumns,getTableInfo());
					break;
        		}
        	}else if(compare == 0)
            {
				if(matchPosition == position)
					//the same key matched again, so its geometry is rewound before it is returned again
					key.getGeometry().rewind();
				matchPosition = position;
                featureToReturn = new JoinedFeature(key, resultSet, joinColumns, getTableInfo());
				break;
        	}else
				position++;
            isFirst = false;
        }while(position< keys.size() && compare != 0);
		lastCompare = compare;
		return featureToReturn;
	 }

	/**
	 * Returns the Rendition associated with the FeatureSet.
	 * @return The Rendition associated with the FeatureSet.
	 */
	public Rendition getRendition() throws Exception
	{
		return this.featureSet.getRendition();
	}

	/**
	 * Returns the TableInfo of the JoinFeatureSet.
	 * @return The TableInfo for the JoinFeatureSet.
	 */
	public TableInfo getTableInfo() throws Exception
	{
		if(tableInfo == null)
		{
			if(resultSet == null)
				tableInfo = featureSet.getTableInfo();
			else
				tableInfo = DataBindingDataProvider.mergeTableInfo(featureSet.getTableInfo(),
					provider.buildTableInfo((JDBCTableDescHelper)tableDescHelper.getJoinTableDescHelper(), resultSet.getMetaData()), this.joinColumns, "");
		}
		return tableInfo;
	}

	/**
	 * Indicates whether the FeatureSet is rewindable or not.
	 * @return True.  The JoinFeatureSet is always rewindable.
	 */
	public boolean isRewindable()
	{
		return true;
	}

	/**
	 * Rewinds the FeatureSet.
	 * @throws Exception
	 */
	public void rewind() throws Exception
	{
		position = 0;
		matchPosition = -1;
		lastCompare = -1;
		rowAvailable = true;
		resultSet = executeQuery();
	}

	private ResultSet executeQuery() throws Exception
	{
		if(queryValues == null)
			return connection.createStatement().executeQuery(query);
		PreparedStatement statement = connection.prepareStatement(query);
		for(int i = 0; i < queryValues.size(); i++)
			statement.setString(i + 1, (String) queryValues.get(i));
		return statement.executeQuery();
	}

	private void appendColumns(StringBuffer queryBuffer, String[] columns)
	{
		boolean needsComma = false;
		for(int i = 0; i< columns.length; i++)
		{
			if(!needsComma)
				needsComma = true;
			else
				queryBuffer.append(", ");
			queryBuffer.append(columns[i]);
		}
	}

	// string values are written into the query as parameters and kept for binding
	private String sqlValue(Attribute attribute)
	{
		String value = String.valueOf(attribute);
		if(attribute != null && attribute.getType() == 7)
		{
			queryValues.add(value);
			return "?";
		}
		return value;
	}

	private boolean validateAggregations(Hashtable aggregations, String[] columns, TableInfo tableInfo) throws Exception
	{
		boolean denormalizedColumns = false;
		if(aggregations != null)
		{
			if(columns == null)
				return false;

			int i = 0;
			boolean isFirst = true;
			while(i<columns.length)
			{
				if(tableInfo.getColumnIndex(columns[i]) >= 0)
				{
					i++;
					continue;
				}
				Aggregation aggregation = (Aggregation) aggregations.get(columns[i]);
				if(isFirst)
				{
					isFirst = false;
					denormalizedColumns = (aggregation != null);
				}else{
					if(aggregation == null && denormalizedColumns ||
							aggregation != null && !denormalizedColumns)
						throw new Exception(AGGREGATION_ERROR);
				}
				i++;
			}
		}
		return denormalizedColumns;
	}

	private String aggregateExpression(Aggregation aggregation, String column)
	{
		StringBuffer buff = new StringBuffer(aggregation.toString());
		buff.append("(");
		buff.append(column);
		buff.append(")");
		return buff.toString();
	}

}
