/*
 * Serves the stored features of a table one at a time as new FeatureImpl objects shaped for a
 * query. The constructor copies the feature map, so later inserts or deletes on the table do not
 * change a result already made. getNextFeature walks that copy in Hashtable order, rebuilding each
 * geometry in the query coordinate system and picking attributes by the column index array. rewind
 * restarts the walk.
 */
package com.zalberio.dp.annotation;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.graphics.Rendition;

import java.util.Hashtable;
import java.util.Iterator;

class AnnotationFeatureSet implements FeatureSet
{
	protected TableInfo tableInfo;
	protected Rendition rendition;
	protected Hashtable features;
	protected Iterator iterator = null;
	protected boolean includeGeometry;
	protected int [] columns;
	protected CoordSys coordSys;

	/**
	 * Holds the stored feature last visited; the subclass reads it too.
	 */
	protected Feature feature = new FeatureImpl();

	AnnotationFeatureSet(TableInfo ti, Rendition r,
				Hashtable vf, QueryParams queryParams,
				CoordSys cs, int [] c)
	{
		if( queryParams == null )
		{
			// A null queryParams falls back to the shared default.
			queryParams = QueryParams.m_defaultQP;
		}

		tableInfo = ti;
		rendition   = r;
		includeGeometry = queryParams.getGeometry();
		if (vf != null)
			features = new Hashtable(vf);
		else
			features = new Hashtable();

		columns = c;
		coordSys = cs;
	}

	public void dispose()
	{

	}

	public Feature getNextFeature() throws Exception
	{
		// An empty copy and an exhausted iterator both yield null.
		if (features.size() <= 0)
		{
			return null;
		}
		if (iterator == null)
		{
			iterator = features.values().iterator();
		}
		FeatureImpl returnValue = null;
		if (iterator.hasNext())
		{
			feature = (Feature) iterator.next();
			// The stored feature is never handed out; the caller gets a new FeatureImpl filled
			// with its key and renditions.
			returnValue = new FeatureImpl();
			returnValue.setPrimaryKey(feature.getPrimaryKey());
			returnValue.setGeometry(queryGeometry(feature.getGeometry()));

			returnValue.setAttributes(queryAttributes(feature));
			returnValue.setLabelRendition(feature.getLabelRendition());
			returnValue.setRendition(feature.getRendition());
		}

		return returnValue;
	}

	/**
	 * A stored geometry rebuilt in the query coordinate system: a point, or a vector (a line, a
	 * region or a multipoint). Any other geometry, such as a text, is returned as it is.
	 */
	protected Geometry queryGeometry(Geometry g) throws Exception
	{
		if (g instanceof PointGeometry)
			return new PointGeometryImpl((PointGeometry)g, coordSys);
		if (g instanceof VectorGeometry)
			return new VectorGeometryImpl((VectorGeometry)g, coordSys);
		return g;
	}

	/**
	 * The attributes of a stored feature (in table order) picked in the order of the query's
	 * columns.
	 */
	protected Attribute[] queryAttributes(Feature f) throws Exception
	{
		// The length comes from the query table info. Example: with columns {1, 2}, the result's
		// first attribute is the stored feature's attribute 1.
		Attribute[] attributes = new Attribute[tableInfo.getColumnCount()];
		for (int i = 0; i < attributes.length; i++)
		{
			attributes[i] = f.getAttribute(columns[i]);
		}
		return attributes;
	}

	public Rendition getRendition()
	{
		return rendition;
	}

	public TableInfo getTableInfo()
	{
		return tableInfo;
	}

	public boolean isRewindable()
	{
		return true;
	
	}
	public void rewind() throws Exception
	{
		// Only the iterator is reset; the copied map stays the same.
		iterator = features.values().iterator();
	
	}
}
