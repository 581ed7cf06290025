package com.zalberio.dp.annotation;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;

import java.util.Hashtable;
import java.util.List;

/**
 * Returns only the features looked up by primary key, or those whose value in a named column
 * equals a given attribute, or those whose values in several columns equal one of a list of
 * tuples.
 */
class LookupFeatureSet extends AnnotationFeatureSet
{
	protected Hashtable wantedKeys = null;
	protected Attribute searchAttribute = null;
	protected int searchColumn = -1;
	protected int[] searchColumns = null;
	protected List searchTuples = null;

	LookupFeatureSet(TableInfo tableInfo, Rendition rendition,
				Hashtable features, QueryParams qp, CoordSys queryCoordSys, int[] columnIds, PrimaryKey[] keys)
	{
		super(tableInfo,rendition,features,qp,queryCoordSys,columnIds);
		// The table is built even when keys is null. It is then empty, and no feature is returned.
		wantedKeys = new Hashtable();
		for (int i = 0; keys != null && i < keys.length; i++)
		{
			// Keys match by PrimaryKey.equals and hashCode, so each key must list its values in
			// column order.
			wantedKeys.put(keys[i], keys[i]);
		}
	}

	/**
	 * The column is named as in the table; its index among the table's columns is found through
	 * the query columns.
	 */
	LookupFeatureSet(TableInfo tableInfo, Rendition rendition,
				Hashtable features, QueryParams qp, CoordSys queryCoordSys, int[] columnIds, Attribute attribute, String columnName) throws Exception
	{
		super(tableInfo,rendition,features,qp,queryCoordSys,columnIds);
		searchAttribute = attribute;
		for (int i = 0; i < tableInfo.getColumnCount(); i++)
		{
			if (tableInfo.getColumnName(i).equalsIgnoreCase(columnName))
			{
				// The table's index i is mapped through columnIds, so searchColumn is the index
				// among the query's columns.
				searchColumn = columnIds[i];
				break;
			}
		}
		// Reached when no column name matches, ignoring case.
		if (searchColumn == -1)
			throw new Exception("Column not found: " + columnName);
	}

	/**
	 * The search columns are named as in the table; a feature matches when its values in them
	 * equal all the values of any one of the tuples.
	 */
	LookupFeatureSet(TableInfo tableInfo, Rendition rendition,
				Hashtable features, QueryParams qp, CoordSys queryCoordSys, int[] columnIds, TableInfo table, List columnNames, List tuples) throws Exception
	{
		super(tableInfo,rendition,features,qp,queryCoordSys,columnIds);
		searchColumns = new int[columnNames.size()];
		for (int i = 0; i < searchColumns.length; i++)
		{
			// Each name is looked up with table.getColumnIndex; -1 means the name is missing
			// there.
			searchColumns[i] = table.getColumnIndex((String) columnNames.get(i));
			if (searchColumns[i] < 0)
				throw new Exception("Column not found: " + columnNames.get(i));
		}
		// Element i of each tuple is compared with the feature's value in searchColumns[i], so
		// every tuple must have at least searchColumns.length values.
		searchTuples = tuples;
	}

	private boolean matchesTuple(Feature f) throws Exception
	{
		for (int t = 0; t < searchTuples.size(); t++)
		{
			AttTuple tuple = (AttTuple) searchTuples.get(t);
			// The inner loop stops at the first column that differs; an empty searchColumns
			// matches every tuple.
			boolean all = true;
			for (int i = 0; all && i < searchColumns.length; i++)
			{
				all = tuple.get(i).equals(f.getAttribute(searchColumns[i]));
			}
			if (all)
				return true;
		}
		return false;
	}

	public Feature getNextFeature() throws Exception
	{
		Feature next;
		// Features are read from the underlying set until one passes the filter, so a filter that
		// matches nothing reads the whole set and then returns null.
		while ((next = super.getNextFeature()) != null)
		{
			// Only the primary key constructor sets wantedKeys, so that check comes before the
			// other two.
			if (wantedKeys != null)
			{
				if (wantedKeys.containsKey(next.getPrimaryKey()))
					return next;
			}
			else if (searchTuples != null)
			{
				if (matchesTuple(feature))
					return next;
			}
			else if (searchAttribute.equals(feature.getAttribute(searchColumn)))
			{
				return next;
			}
		}
		return null;
	}
}
