package com.zalberio.dp.databinding;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.AttOperator;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.BruteForceColumnStatistics;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A data provider that will return features with cartographic data from a tab file data provider
 * but with added associated non-spatial data from a JDBC data provider.
 * <br/>
 */
 
public class DataBindingDataProvider implements DataProvider, Serializable {

	 private DataProvider tabProvider=null;
	 private JDBCDataProvider bindProvider=null;
	 static final String MIXED_AGGREGATION_MESSAGE = "Either all requested columns must have an associated Aggregation or non can have one.";
	 
	 public DataBindingDataProvider(DataProvider tabProvider, JDBCDataProvider bindProvider) throws Exception
	 {
	 	this.tabProvider = tabProvider;
	 	this.bindProvider = bindProvider;
	 
	 }

	 public void dispose() throws Exception 
	 {
	 	// Both providers are disposed here, so the caller of the constructor must not dispose them
	 	// separately.
	 	tabProvider.dispose();
	 	bindProvider.dispose();
	 }

	 public FeatureSet queryAll(TableDescHelper tableDesc, String[] columnIds,
	 		CoordSys coordSys, QueryParams params) throws Exception 
	 {
	 	// Only a DataBindingTableDescHelper is accepted; any other TableDescHelper fails here with
	 	// a ClassCastException before either provider is queried.
	 	DataBindingTableDescHelper tdh = (DataBindingTableDescHelper)tableDesc;
	 	TableInfo tabInfo = tabProvider.getTableInfo(tdh.getTABTableDescHelper());
	 	TableInfo bindInfo = bindProvider.getTableInfo(tdh.getBindTableDescHelper());
	 	
	 	//resolve the the columns for the TAB provider search
	 	String[] tabColumnIds = resolveTabColumns(columnIds, tabInfo, tdh, bindInfo);
	 	//resolve the columns for the Bind Provider search - from the same "requested" column list
	 	String[] bindColumnIds = resolveBindColumns(columnIds, bindInfo, tdh, tabColumnIds);
	 	
	 	//query the TAB provider
	 	FeatureSet queriedFeatureSet=tabProvider.queryAll(tdh.getTABTableDescHelper(),tabColumnIds,coordSys,params);
	 	// The TAB result carries the geometry; BindFeatureSet is given the bind columns and the
	 	// bind provider to add the non-spatial data to it.
	 	return new BindFeatureSet(bindColumnIds, queriedFeatureSet, tdh, bindProvider);
	 }

	 public FeatureSet queryInRect(TableDescHelper tableDesc,
	 		String[] columnIds, CoordSys coordSys, DoubleRect searchRect,
	 		QueryParams params) throws Exception 
	 {
	 	DataBindingTableDescHelper tdh = (DataBindingTableDescHelper)tableDesc;
	 	TableInfo tabInfo = tabProvider.getTableInfo(tdh.getTABTableDescHelper());
	 	TableInfo bindInfo = bindProvider.getTableInfo(tdh.getBindTableDescHelper());
	 	
	 	
	 	//resolve the the columns for the TAB provider search
	 	String[] tabColumnIds = resolveTabColumns(columnIds, tabInfo, tdh, bindInfo);
	 	
	 	//resolve the columns for the Bind Provider search - from the same "requested" column list
	 	String[] bindColumnIds = resolveBindColumns(columnIds, bindInfo, tdh, tabColumnIds);
	 	
	 	FeatureSet queriedFeatureSet=tabProvider.queryInRect(tdh.getTABTableDescHelper(),tabColumnIds,coordSys,searchRect,params);
	 	return new BindFeatureSet(bindColumnIds, queriedFeatureSet, tdh, bindProvider);
	 }

	 public FeatureSet queryInRadius(TableDescHelper tableDesc,
	 		String[] columnIds, CoordSys coordSys, DoublePoint pt, double radius,
	 		Unit unit, QueryParams params) throws Exception 
	 {
	 	DataBindingTableDescHelper tdh = (DataBindingTableDescHelper)tableDesc;
	 	TableInfo tabInfo = tabProvider.getTableInfo(tdh.getTABTableDescHelper());
	 	TableInfo bindInfo = bindProvider.getTableInfo(tdh.getBindTableDescHelper());
	 	
	 	//resolve the the columns for the TAB provider search
	 	String[] tabColumnIds = resolveTabColumns(columnIds, tabInfo, tdh, bindInfo);
	 	
	 	//resolve the columns for the Bind Provider search - from the same "requested" column list
	 	String[] bindColumnIds = resolveBindColumns(columnIds, bindInfo, tdh, tabColumnIds);
	 	
	 	FeatureSet queriedFeatureSet=tabProvider.queryInRadius(tdh.getTABTableDescHelper(),tabColumnIds,coordSys,pt,radius,unit,params);
	 	return new BindFeatureSet(bindColumnIds, queriedFeatureSet, tdh, bindProvider);
	 }

	 public FeatureSet queryInRegion(TableDescHelper tableDesc,
	 		String[] columnIds, CoordSys coordSys, Geometry searchRegion,
	 		QueryParams params) throws Exception 
	 {
	 	DataBindingTableDescHelper tdh = (DataBindingTableDescHelper)tableDesc;
	 	TableInfo tabInfo = tabProvider.getTableInfo(tdh.getTABTableDescHelper());
	 	TableInfo bindInfo = bindProvider.getTableInfo(tdh.getBindTableDescHelper());
	 	
	 	//resolve the the columns for the TAB provider search
	 	String[] tabColumnIds = resolveTabColumns(columnIds, tabInfo, tdh, bindInfo);
	 	
	 	//resolve the columns for the Bind Provider search - from the same "requested" column list
	 	String[] bindColumnIds = resolveBindColumns(columnIds, bindInfo, tdh, tabColumnIds);
	 	
	 	FeatureSet queriedFeatureSet=tabProvider.queryInRegion(tdh.getTABTableDescHelper(),tabColumnIds,coordSys,searchRegion,params);
	 	return new BindFeatureSet(bindColumnIds, queriedFeatureSet, tdh, bindProvider);
	 }

	 public FeatureSet queryAtPoint(TableDescHelper tableDesc,
	 		String[] columnIds, CoordSys coordSys, DoublePoint searchPoint,
	 		CoordSys searchCoordSys, QueryParams params) throws Exception 
	 {
	 	
	 	DataBindingTableDescHelper tdh = (DataBindingTableDescHelper)tableDesc;
	 	TableInfo tabInfo = tabProvider.getTableInfo(tdh.getTABTableDescHelper());
	 	TableInfo bindInfo = bindProvider.getTableInfo(tdh.getBindTableDescHelper());
	 	
	 	//resolve the the columns for the TAB provider search
	 	String[] tabColumnIds = resolveTabColumns(columnIds, tabInfo, tdh, bindInfo);
	 	
	 	//resolve the columns for the Bind Provider search - from the same "requested" column list
	 	String[] bindColumnIds = resolveBindColumns(columnIds, bindInfo, tdh, tabColumnIds);
	 	
	 	FeatureSet queriedFeatureSet=tabProvider.queryAtPoint(tdh.getTABTableDescHelper(),tabColumnIds,coordSys,searchPoint,searchCoordSys,params);
	 	return new BindFeatureSet(bindColumnIds, queriedFeatureSet, tdh, bindProvider);
	 }

	 public FeatureSet queryByPrimaryKey(TableDescHelper tableDesc,
	 		String[] columnIds, CoordSys coordSys, PrimaryKey[] primaryKeys,
	 		QueryParams params) throws Exception 
	 {
	 	DataBindingTableDescHelper tdh = (DataBindingTableDescHelper)tableDesc;
	 	TableInfo tabInfo = tabProvider.getTableInfo(tdh.getTABTableDescHelper());
	 	TableInfo bindInfo = bindProvider.getTableInfo(tdh.getBindTableDescHelper());
	 	
	 	//resolve the the columns for the TAB provider search
	 	String[] tabColumnIds = resolveTabColumns(columnIds, tabInfo, tdh, bindInfo);
	 	
	 	//resolve the columns for the Bind Provider search - from the same "requested" column list
	 	String[] bindColumnIds = resolveBindColumns(columnIds, bindInfo, tdh, tabColumnIds);
	 	
	 	FeatureSet queriedFeatureSet=tabProvider.queryByPrimaryKey(tdh.getTABTableDescHelper(),tabColumnIds,coordSys, primaryKeys,params);
	 	return new BindFeatureSet(bindColumnIds, queriedFeatureSet, tdh, bindProvider);
	 }
	 
	 static void appendSelectClause(StringBuffer sql, String[] columnIds, 
	 							DataBindingTableDescHelper tdh) throws Exception
	 {
	 
		String columnQualifier = "";
	 	if (tdh.getBindTableDescHelper().isUseQuotes())
	 		columnQualifier="\"";
	 	String[] bindJoinColumns = tdh.getBindJoinColumns();
	 	// hasAggregation throws unless all requested columns, or none of them, have an
	 	// Aggregation, so a single flag decides the form of every column.
	 	boolean isAggregated=hasAggregation(columnIds, tdh);
	 	boolean firstSelectColumn=true;
	 	
	 	sql.append("SELECT ");
	 	for (int i=0; i< columnIds.length; i++)
	 	{
	 		String columnId=columnIds[i];
	 		if (firstSelectColumn)
	 			firstSelectColumn=false;
	 		else
	 			sql.append(", ");
	 		// Aggregated columns are written as the aggregation's string form, the quoted column
	 		// in parentheses, and the unquoted column name as alias, so result columns keep their
	 		// requested names.
	 		if (isAggregated)
	 		{
	 			sql.append(tdh.getAggregation(columnId).toString());
	 			sql.append("(");
	 			sql.append(columnQualifier).append(columnId).append(columnQualifier);
	 			sql.append(") AS ");
	 			sql.append(columnId);
	 		}
	 		else
	 		{
	 			sql.append(columnQualifier).append(columnId).append(columnQualifier);
	 		}
	 	}
	 	//append the bind join fields for the derived join to the TAB
	 	for (int i=0; i< bindJoinColumns.length; i++)
	 	{
	 		if (firstSelectColumn)
	 			firstSelectColumn=false;
	 		else
	 			sql.append(", ");
	 		sql.append(columnQualifier).append(bindJoinColumns[i]).append(columnQualifier);
	 	}

	 }
	 
	 /**
	  * Returns true only when every column is aggregated, and false when none is or when columnIds
	  * is empty. Example: A aggregated and B not throws, naming "B " as the missing column.
	  */
	 private static boolean hasAggregation(String[] columnIds, 
	 				DataBindingTableDescHelper tdh) throws Exception
	 {
	 	StringBuffer missingColumns = new StringBuffer();
	 	boolean hasAnAggregation=false;
	 	boolean missingAtLeastOneAggregation=false;
	 	for (int i=0; i<columnIds.length; i++)
	 	{
	 		String columnId=columnIds[i];
	 		if (tdh.isColumnAggregated(columnId))
	 			hasAnAggregation=true;
	 		else
	 		{
	 			missingAtLeastOneAggregation=true;
	 			missingColumns.append(columnId+" ");
	 		}
	 	}
	 	if (hasAnAggregation)
	 	{
	 		if (missingAtLeastOneAggregation)
	 		{
	 			String message="The columns: "+ missingColumns.toString() + 
	 				"must have an associated Aggregation object.";
	 			throw new Exception(message);
	 		}
	 	}
	 	return hasAnAggregation;
	 }
	 
	 static void appendFromClause(StringBuffer sql, 
	 						DataBindingTableDescHelper tdh) throws Exception
	 {
	 	String columnQualifier = "";
	 	if (tdh.getBindTableDescHelper().isUseQuotes())
	 		columnQualifier="\"";
	 	String tableName=tdh.getBindTableDescHelper().getTableName();
	 	
	 	sql.append(" FROM ");
	 	sql.append(columnQualifier).append(tableName).append(columnQualifier);
	 }
	 
	 static void appendGroupByClause(StringBuffer sql, DataBindingTableDescHelper tdh) throws Exception
	 {
	 	String columnQualifier = "";
	 	if (tdh.getBindTableDescHelper().isUseQuotes())
	 		columnQualifier="\"";
	 	String[] joinColumns=tdh.getBindJoinColumns();
	 	sql.append(" GROUP BY ");
	 	for (int i=0; i<joinColumns.length; i++)
	 	{
	 		if (i>0)
	 			sql.append(", ");
		 	sql.append(columnQualifier).append(joinColumns[i]).append(columnQualifier);
	 	}
	 }
	 
	 static void appendOrderByClause(StringBuffer sql, DataBindingTableDescHelper tdh) throws Exception
	 {
	 	String columnQualifier = "";
	 	if (tdh.getBindTableDescHelper().isUseQuotes())
	 		columnQualifier="\"";
	 	String[] joinColumns=tdh.getBindJoinColumns();
	 	sql.append(" ORDER BY ");
	 	for (int i=0; i<joinColumns.length; i++)
	 	{
	 		if (i>0)
	 			sql.append(", ");
		 	sql.append(columnQualifier).append(joinColumns[i]).append(columnQualifier);
	 	}
	 }
	 
	 /**
	  * 
	  * Appends the WHERE clause for the request comprised of the set of attributes
	  * and returns the whole statement.
	  */
	 public static String buildAttributesWhereClause(StringBuffer sql, List columnNames, List operators, List attTuples, TableInfo tableInfo, boolean useQuotes) throws Exception
	 {
	 	sql.append(" WHERE ");
	 	String qtc = "";
	 	if (useQuotes)
	 		qtc = "\"";

	 	//look ahead to check for column types whose values get the delimiting marks
	 	List annotationColumns = new ArrayList(columnNames.size());
	 	// annotationColumns runs parallel to columnNames, so entry j is the delimiter for column j
	 	// and for value j of each tuple.
	 	Iterator cols = columnNames.iterator();
	 	while (cols.hasNext())
	     {
	     	//find column type
	     	String currentColumnName = (String) cols.next();
	 		int colIndex = tableInfo.getColumnIndex(currentColumnName);
	 		int colType = tableInfo.getColumnType(colIndex);
	     	// Columns of type 7 or 8 always get their search values wrapped in single quotes;
	     	// every other column gets an empty delimiter and is handled by formatLiteral.
	     	if (colType == 7 || colType == 8)
	     		annotationColumns.add("'");
	     	else 
	     		annotationColumns.add("");
	     }
		 
	 	// A single search column becomes an IN list, and only the equality operator is accepted
	 	// for it. Null values cannot go in an IN list, so they are turned into a separate IS NULL
	 	// test. Example: values 1, null, 3 on COL give COL IN (1, 3) OR COL IS NULL.
	 	if (columnNames.size() == 1)
	 	{
	 		//a single search column uses an IN clause
	 		AttOperator operator = (AttOperator)operators.get(0);
	 		if(operator != AttOperator.eq)
	 	    	throw new UnsupportedOperationException("Operator: " + operator.getOperator() + " not supported for Attribute searches");
	 		
	 		//flags
	 		boolean additionalAgr = false;
	 		boolean hasMultipleAttributes = false;
	 		
	 		//build the buffer
	 	    StringBuffer finalSql = new StringBuffer();
	 		finalSql.append(new StringBuffer().append(qtc).append(columnNames.get(0)).append(qtc).toString()).append(" IN (");
	 		Iterator attList = attTuples.iterator();
	 		while (attList.hasNext())
	 		{
	 			AttTuple tup = (AttTuple)attList.next();
	 			//get the attribute out of the tuple
	 			Attribute att = tup.get(0);
	 			if (att.isNull())
	 			{
	 				//defer it for later after the IN clause
	 				additionalAgr = true;
	 				continue;
	 			}
	 			if (hasMultipleAttributes)
	 				finalSql.append(", ");
	            String fieldVal = att.getString();
	            finalSql.append(formatLiteral(fieldVal, (String)annotationColumns.get(0)));
	            hasMultipleAttributes = true;
	 		}
	 		if (hasMultipleAttributes && !additionalAgr)
	 		{
	 			finalSql.append(")");
	 			sql.append(finalSql);
	 		}
	 		else if (hasMultipleAttributes && additionalAgr)
	 		{
	 			finalSql.append(")");
	 			sql.append(finalSql);
	 			sql.append(" OR ");
	 			sql.append(new StringBuffer().append(qtc).append(columnNames.get(0)).append(qtc).toString()).append(" IS NULL");
	 		}
	 		else if (!hasMultipleAttributes && additionalAgr)
	 		{
	 			sql.append(new StringBuffer().append(qtc).append(columnNames.get(0)).append(qtc).toString()).append(" IS NULL");
	 		}
	 		
	 	}
	 	else
	 	{
	 		//several search columns: one AND group per tuple, joined by OR
		    for (int i=0; i< attTuples.size(); i++)
		    {
		    	AttTuple tuple = (AttTuple) attTuples.get(i);
		        if (i > 0)
		        	sql.append(" OR ");
	 			sql.append("(");
		        for (int j=0; j< columnNames.size(); j++)
		        {
		            if (j > 0)
		            	sql.append(" AND ");
		            sql.append(qtc).append((String)columnNames.get(j)).append(qtc);
		            // tuple.get(j) must line up with columnNames.get(j); each tuple needs at least
		            // as many attributes as there are search columns.
		            if (tuple.get(j).isNull())
		            {
		            	sql.append(" IS NULL");
		           	}
		           	else
		           	{
			            sql.append(" = ");
			            String fieldVal = tuple.get(j).getString();
			            sql.append(formatLiteral(fieldVal, (String)annotationColumns.get(j)));
			        }
		        }
				sql.append(")");
		    }
	 	}
		
	    return sql.toString();
	 
	 }

	 /**
	  * Formats a search value as an SQL literal. Values for delimited columns, and
	  * values for other columns that are not numbers, are enclosed in single quotes
	  * with any single quote inside them doubled.
	  */
	 private static String formatLiteral(String fieldVal, String delimiter)
	 {
	 	// With no delimiter, any text Double.parseDouble accepts, such as 12.5 or 1e3, is written
	 	// unquoted; anything else falls back to single quotes.
	 	if (delimiter.length() == 0)
	 	{
	 		try
	 		{
	 			Double.parseDouble(fieldVal);
	 			return fieldVal;
	 		}
	 		catch (NumberFormatException e)
	 		{
	 			delimiter = "'";
	 		}
	 	}
	 	// Doubling inner quotes keeps the literal intact: O'Brien is written as 'O''Brien'.
	 	return delimiter + fieldVal.replaceAll("'", "''") + delimiter;
	 }
	 
	 public FeatureSet queryByAttribute(TableDescHelper tableDesc,
	 		String[] columnIds, CoordSys coordSys,
	 		Attribute searchAttribute, String searchColumnId, QueryParams params)
	 		throws Exception 
	 {
	 	//build the param lists to use with: queryAttributes()
	 	ArrayList searchColumns = new ArrayList();
	 	searchColumns.add(searchColumnId);
	 	
	 	ArrayList operators=new ArrayList();
	 	operators.add(AttOperator.eq);
	 	
	 	ArrayList tuples=new ArrayList();
	 	tuples.add(new AttTuple(searchAttribute));

	 	return queryByAttributes(tableDesc, coordSys, Arrays.asList(columnIds), 
	 			searchColumns, operators, tuples, params);
	 }

	 public FeatureSet queryByAttributes(TableDescHelper tableDesc,
	 		CoordSys coordSys, List columnIds, List searchColumns, List operators,
	 		List tuples, QueryParams params) throws Exception 
	 {
	 	DataBindingTableDescHelper tdh = (DataBindingTableDescHelper)tableDesc;
	 	TableInfo tabInfo = tabProvider.getTableInfo(tdh.getTABTableDescHelper());
	 	TableInfo bindInfo = bindProvider.getTableInfo(tdh.getBindTableDescHelper());
	 	FeatureSet queriedFeatureSet = null;
	 	
	 	//check the searchColumns to see if all of them exist in the bind table
	 	
	 	//get a list of Columns from the passed in searchColumns for the Bind provider search
	 	//and remove any prefixing with the table name if it's a joining table 
	 	boolean useDBType=tdh.getBindTableDescHelper().isTable();
	 	// The bind table can be searched directly only when it is a table, not a query. The loop
	 	// stops at the first search column not in the bind table, so the flag stays true only if
	 	// every search column is found there. A table name prefix is matched without regard to
	 	// case and stripped before the lookup.
	 	boolean hasValidBindSearchColumn = useDBType;
	 	List bindSearchColumns = new ArrayList(searchColumns.size());
	 	Iterator cols = searchColumns.iterator();
	 	while (cols.hasNext() && hasValidBindSearchColumn)
	 	{
	 		String currentColumnName = (String) cols.next();
	 		if (currentColumnName.toUpperCase().startsWith(new StringBuffer().append(bindInfo.getName().toUpperCase()).append(".").toString()))
	 			//remove the the table name prefix
	 			currentColumnName = currentColumnName.substring(bindInfo.getName().length()+1); 			
	 		bindSearchColumns.add(currentColumnName);
	 		
	 		hasValidBindSearchColumn = (bindInfo.getColumnIndex(currentColumnName) >= 0);
	 	}
	 	
	 		
	 	boolean hasValidTabSearchColumn = true;
	 	List tabSearchColumns = new ArrayList(searchColumns.size());
	 	//check the searchColumns to see if all of them exist in the tab file
	 	//for the TAB provider search
	 	cols = searchColumns.iterator();
	 	// The TAB search is tried only when the bind search was ruled out. A column found in
	 	// neither table fails at once; a column found only in the bind table ends the loop and
	 	// leads to the UnsupportedOperationException below.
	 	while (cols.hasNext() && !hasValidBindSearchColumn && hasValidTabSearchColumn)
	 	{
	 		String currentColumnName = (String) cols.next();
	 		if (currentColumnName.toUpperCase().startsWith(new StringBuffer().append(tabInfo.getName().toUpperCase()).append(".").toString()))
	 			//remove the table name prefix for searchColumns from the TAB file
	 			currentColumnName = currentColumnName.substring(tabInfo.getName().length()+1); 			
	 		tabSearchColumns.add(currentColumnName);
	 		
	 		hasValidTabSearchColumn = (tabInfo.getColumnIndex(currentColumnName) >= 0);
	 		
	 		if (!hasValidTabSearchColumn && bindInfo.getColumnIndex(currentColumnName) < 0)
			{
		 		throw new IllegalArgumentException("Invalid column name. The column: " 
		 			+ currentColumnName + ", is not in the tab file or the jdbc table.");
		
			}
	 	}
	 	
	 	//will always have the join columns in the arrays - so build the column arrays for both provider queries
	 	FeatureSet entireResultSet = null;
	 	// Both column lists are resolved from the requested columns alone, whichever table is
	 	// searched.
	 	String[] tabColumnIds = resolveTabColumns((String[])columnIds.toArray(new String[0]), 
	 			tabInfo, tdh, bindInfo);
	 	String[] bindColumnIds = resolveBindColumns((String[])columnIds.toArray(new String[0]), 
	 			bindInfo, tdh, tabColumnIds);
 	
	 
	 	if (hasValidBindSearchColumn )
	 	{
	 			
	 		//query the bind JDBC and return - use a normal database join query
	 		//and bind up the results
	 		
	 		StringBuffer sql = new StringBuffer();
	 		String columnQualifier = "";
	 		columnQualifier=tdh.getBindTableDescHelper().isUseQuotes()?"\"":"";
	 		
	 
	 		appendSelectClause(sql, bindColumnIds, tdh);
	 		
		 	appendFromClause(sql, tdh);
		 		 		
	 		buildAttributesWhereClause(sql, bindSearchColumns, operators, tuples, 
	 				bindInfo, columnQualifier.equals("\""));
	 		
	 		//use aggregation and append a Group by clause
	 		if (bindColumnIds.length > 0 && tdh.isColumnAggregated(bindColumnIds[0]))
	 			appendGroupByClause(sql, tdh);
	 		
	 		// Rows from the bind query always come back sorted by the bind join columns.
	 		appendOrderByClause(sql, tdh);
	 		
	 		// On this path the bind SQL drives the search, and the TAB provider is handed to
	 		// BindFeatureSet together with the TAB columns.
	 		entireResultSet = new BindFeatureSet(tabColumnIds, bindColumnIds, sql.toString(), 
	 				bindProvider, tabProvider, tdh, coordSys, params);
	 	}
	 	else if (hasValidTabSearchColumn)
	 	{
	 		queriedFeatureSet=tabProvider.queryByAttributes(tdh.getTABTableDescHelper(), coordSys, 
		 			Arrays.asList(tabColumnIds), tabSearchColumns, operators, tuples, params);
	 		entireResultSet = 
	 			new BindFeatureSet(bindColumnIds, queriedFeatureSet, tdh, bindProvider);
	 	}
	 	else
	 	{
	 		StringBuffer message = new StringBuffer();
	 		if (useDBType)
	 		{
		 		message.append("For queryByAttributes() on this databinding layer,\n");
		 		message.append("all search columns must be from either the tab file");
		 		message.append(" or the database table but not both.");
	 		}
	 		else
	 		{
		 		message.append("For queryByAttributes() on this databinding layer,\n");
		 		message.append("all search columns must be from the tab file.\n");
		 		message.append("Searching a bind data source defined by a query is not supported.\n");
		 		message.append("Try rewriting the original query to include the attribute conditions.");
	 		}
	 		
	 		throw new UnsupportedOperationException(message.toString());
	 	}
	 	
	 	return entireResultSet;
	 }

	 public ColumnStatistics queryForColumnStatistics(TableDescHelper tableDesc,
	 		String columnId, QueryParams params) throws Exception 
	 {
	 	String[] columns = new String[1];
	 	columns[0] = columnId;
	 	// queryAll is given the column as passed, prefix included, because its own column
	 	// resolution strips prefixes; the prefix is stripped below only for the statistics lookup.
	 	FeatureSet featureSet = queryAll(tableDesc, columns, getTableInfo(tableDesc).getCoordSys(), params);
	 	
	 	DataBindingTableDescHelper tdh = (DataBindingTableDescHelper)tableDesc;
	 	TableInfo tabInfo = tabProvider.getTableInfo(tdh.getTABTableDescHelper());
	 	TableInfo bindInfo = bindProvider.getTableInfo(tdh.getBindTableDescHelper());
	 	boolean useDBType=tdh.getBindTableDescHelper().isTable();
 	 	
	 	//remove any prefixing with the table name from the column
	 	if (columnId.toUpperCase().startsWith(new StringBuffer().append(tabInfo.getName().toUpperCase()).append(".").toString()))
	 		//remove the table name prefix for column from the TAB file search
	 		columnId = columnId.substring(tabInfo.getName().length()+1); 			
	 	else if (useDBType && columnId.toUpperCase().startsWith(new StringBuffer().append(bindInfo.getName().toUpperCase()).append(".").toString()))
	 		columnId = columnId.substring(bindInfo.getName().length()+1); 			

	 	// Statistics are computed from the feature set before it is disposed; the two lines cannot
	 	// swap.
	 	BruteForceColumnStatistics statistics = new BruteForceColumnStatistics(featureSet, columnId);
	 	
	 	featureSet.dispose();
	 	
	 	return statistics;
	 }

	 /**
	  * The main aspect of this method is to use the join columns from the JDBC
	  * table. Since those columns appear in the tab and the bind table,
	  * return the info from the TAB file (result of the merge).
	  * 
	  */
	 public TableInfo getTableInfo(TableDescHelper tableDesc) throws Exception 
	 {
	 	DataBindingTableDescHelper tdh = (DataBindingTableDescHelper)tableDesc;
	 	TableInfo tabInfo = tabProvider.getTableInfo(tdh.getTABTableDescHelper());
	 	TableInfo bindInfo = bindProvider.getTableInfo(tdh.getBindTableDescHelper());
	 	String[] joinColumns = tdh.getBindJoinColumns();
	 	return buildMergedTableInfo(tabInfo, bindInfo, joinColumns);
	 }

	 /**
	  * Find the TAB columns that are required to make the query. This is needed by the TAB 
	  * provider to do it's query. we need to include the tab join columns.
	  * Note: If the associated JDBC table is actually a query and the column is ambiguous,
	  * it is only returned from the TAB table when prefixed with the TAB table name.
	  * 
	  */
	 private String[] resolveTabColumns(String[] requestedColumns, TableInfo tabInfo, 
	 		DataBindingTableDescHelper tdh, TableInfo bindInfo) throws Exception 
	 {
	 	String[] tabJoinIds = tdh.getTABJoinColumns();
	 	boolean variesMode = tdh.getBindTableDescHelper().isQuery();
	 	
	 	ArrayList columnNames = new ArrayList();
	 	ArrayList columnOrdinals = new ArrayList();
	 	int bindTableColumnIndexMinimum=0;
	 	
	 	// A null requestedColumns array is treated as empty, and only the TAB join columns are
	 	// returned.
	 	for(int i=0; requestedColumns != null && i< requestedColumns.length; i++)
	 	{
	 		String columnRef = requestedColumns[i];
	 		boolean isPrefixedWithTABName=false;
 			// A TAB table name prefix forces the column to be read from the TAB file. Without one,
 			// the TAB file supplies the column unless the bind source is a query that also has a
 			// column of that name.
 			if (columnRef.toUpperCase().startsWith(new StringBuffer().append(tabInfo.getName().toUpperCase()).append(".").toString()))
	 		{
	 			//remove the table name prefix therefore assume that columnRef is from the TAB file
	 			columnRef = columnRef.substring(tabInfo.getName().length()+1); 			
	 			isPrefixedWithTABName=true;
	 		}
	 		
	 		int tabColOrdinal=tabInfo.getColumnIndex(columnRef);
	 		if (tabColOrdinal >= 0)
	 		{
	 			//check as well to see if this is actually a query
				//and the column name is ambiguous if it's in the associated bind table
	 			int bindTableColumnOrdinal=bindInfo.getColumnIndex(columnRef);
	 			if (isPrefixedWithTABName || bindTableColumnOrdinal < 0 || !variesMode)
	 			{
		 			Integer colOrdInteger = new Integer(tabColOrdinal);
		 	 		// Duplicates are detected by column ordinal, so prefixed and unprefixed forms
		 	 		// of the same column are requested only once.
		 	 		if (!columnOrdinals.contains(colOrdInteger))
		 	 		{
		 	 			columnNames.add(columnRef);
		 	 			columnOrdinals.add(colOrdInteger);
		 	 		}
	 			}
	 		}
	 	}
	 	
	 	//add in the join fields if not already found
	 	for (int i=0; i<tabJoinIds.length; i++)
	 	{
	 		String columnRef = tabJoinIds[i];
	 		int tabColOrdinal=tabInfo.getColumnIndex(columnRef);
	 		
	 		Integer colOrdInteger = new Integer(tabColOrdinal);
	 		if (tabColOrdinal >= 0 && !columnOrdinals.contains(colOrdInteger))
	 		{
	 			columnNames.add(columnRef);
	 			columnOrdinals.add(colOrdInteger);
	 		}
	 	}
	 	       
	     return (String[])columnNames.toArray(new String[columnNames.size()]);
	 }
	 
	 /**
	  * Find the Bind table columns that are required to make the query. This is needed by the Bind
	  * provider to do it's query. The bind join columns and columns already resolved
	  * for the TAB provider are left out; the rendition columns are appended.
	  */
	 private String[] resolveBindColumns(String[] requestedColumns, TableInfo bindInfo, DataBindingTableDescHelper tdh, String[] resolvedTabColumns) throws Exception 
	 {
	 	String[] bindJoinIds = tdh.getBindJoinColumns();
	 	boolean useDBType=tdh.getBindTableDescHelper().isTable();
	 	List tabColumnNameList = new ArrayList(resolvedTabColumns.length);
	 	for (int i=0; i<resolvedTabColumns.length; i++)
		 	tabColumnNameList.add(resolvedTabColumns[i].toUpperCase());

	 	//assemble columns ordinals in a list
	 	ArrayList columnOrdinals = new ArrayList();
	 	
	 	//add columns for the bind table join fields
	 	for (int i=0; i<bindJoinIds.length; i++)
	 	{
	 		String columnRef = bindJoinIds[i];
	 		int tabColOrdinal=bindInfo.getColumnIndex(columnRef);
	 		
	 		Integer colOrdInteger = new Integer(tabColOrdinal);
	 		columnOrdinals.add(colOrdInteger);
	 	}
	 	
	 	//assemble column names into another list
	 	ArrayList columnNames = new ArrayList();
	 	for(int i=0; requestedColumns != null && i< requestedColumns.length; i++)
	 	{
	 		String columnRef = requestedColumns[i];
	 		int bindTableColOrdinal;
	 		
	 		// A bind table name prefix is stripped only when the bind source is a table, not a
	 		// query.
	 		if (useDBType && 
	 			columnRef.toUpperCase().startsWith(new StringBuffer().append(bindInfo.getName().toUpperCase()).append(".").toString()))
	 		{
	 			//remove the table name prefix
	 			columnRef = columnRef.substring(bindInfo.getName().length()+1);
	 		}
	 		bindTableColOrdinal=bindInfo.getColumnIndex(columnRef);
	 		Integer colOrdInteger = new Integer(bindTableColOrdinal);
	 
	 		//skip columns already taken or already resolved from the TAB file
	 		if (bindTableColOrdinal >= 0 &&
	 				!columnOrdinals.contains(colOrdInteger) && 
	 				!tabColumnNameList.contains(columnRef.toUpperCase()))
	 		{
	 			columnNames.add(columnRef);
	 			columnOrdinals.add(colOrdInteger);
	 		}
	 	}
	 	
	 	//add the renditions if they exist
	 	String renditionCol = tdh.getRenditionColumn();
	 	if (renditionCol != null)
	 		columnNames.add(renditionCol);
	 	renditionCol = tdh.getLabelRenditionColumn();
	 	if (renditionCol != null)
	 		columnNames.add(renditionCol);
	 
	    return (String[])columnNames.toArray(new String[columnNames.size()]);
	 }
	   
	 private BindTableInfo buildMergedTableInfo(TableInfo tabTableInfo, TableInfo bindTableInfo, String[] jbdcJoinFields) throws Exception
	 {
	     // The array is sized on the condition that each join field names exactly one bind column.
	     // Example: 5 TAB columns and 4 bind columns with 1 join field give 8 merged columns.
	     String[] columnNames = new String[tabTableInfo.getColumnCount() + bindTableInfo.getColumnCount() - jbdcJoinFields.length];
	     int[] columnTypes = new int[columnNames.length];
	
	     // use the names and types from the TAB file
	     for (int i = 0; i< tabTableInfo.getColumnCount(); i++)
	     {
	        columnNames[i] = tabTableInfo.getColumnName(i);
	        columnTypes[i] = tabTableInfo.getColumnType(i);            	   
	     }
	     
	     //add fields that are not join fields from the JDBC Bind table
	     //to the end of the new column list
	     int outIndex = tabTableInfo.getColumnCount();
	     int bindIndex = 0;
	     // bindInitialIndex records where bind columns start in the merged list, which is the TAB
	     // column count; it stays -1 when every bind column is a join field.
	     int bindInitialIndex = -1;
	     while (bindIndex < bindTableInfo.getColumnCount())
	     {
	     	String colName = bindTableInfo.getColumnName(bindIndex);

	     	boolean foundIt=false;
	     	for (int i=0; i<jbdcJoinFields.length && !foundIt; i++)
	     	{
	     		// Join fields are matched to bind column names without regard to case.
	     		foundIt=jbdcJoinFields[i].equalsIgnoreCase(colName);
     		}
	     	
	     	if (!foundIt)
	     	{
		 		if (bindInitialIndex == -1)
		 			bindInitialIndex=outIndex;
	     	
	        	columnNames[outIndex] = colName;
	        	columnTypes[outIndex++] = bindTableInfo.getColumnType(bindIndex);
	        	
	     	}

	     	bindIndex++;
	     }            
	        
	     // The primary key, raster flag, coordinate system and bounds all come from the TAB table;
	     // the bind table adds only columns.
	     int[] primaryKey = tabTableInfo.getPrimaryKeyInfo();
	     boolean hasRaster = tabTableInfo.hasRaster();
	     
	     BindTableInfo tableInfo = null;

	     tableInfo = new BindTableInfo("", tabTableInfo.getCoordSys(), 
	     	  columnNames, columnTypes, bindInitialIndex, 
	     	  primaryKey, hasRaster, tabTableInfo.getBounds());   

	     return tableInfo;
	 }

}
