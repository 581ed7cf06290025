/*
 * Narrows the walk of AnnotationFeatureSet to features that pass one spatial test: a rectangle, a
 * region geometry, or a point with a search box. Each constructor sets the test and a search
 * method. getNextFeature skips stored features until one passes, then fills the result as the base
 * class does. The walk can be rewound through the base class.
 */
package com.zalberio.dp.annotation;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.graphics.Rendition;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.GeoUtilities;

import java.util.Hashtable;

class FilteredFeatureSet extends AnnotationFeatureSet
{
	protected DoubleRect searchRect = null;
	protected VectorGeometry searchGeometry = null;
	protected DoublePoint searchPoint = null;
	protected int searchMethod;

	FilteredFeatureSet(TableInfo tableInfo, Rendition rendition,
				Hashtable features, QueryParams qp, CoordSys queryCoordSys, int[] columnIds, DoubleRect rect) throws Exception
	{
		super(tableInfo,rendition,features,qp,queryCoordSys,columnIds);
		searchRect = rect;
		// SearchMethod comes from the query parameters; it is 1 when the key is absent or there
		// are no parameters.
		searchMethod = (qp==null? 1 : qp.getParamList().getInt("SearchMethod", 1));
	}

	FilteredFeatureSet(TableInfo tableInfo, Rendition rendition,
				Hashtable features, QueryParams qp, CoordSys queryCoordSys, int[] columnIds, VectorGeometry geometry) throws Exception
	{
		super(tableInfo,rendition,features,qp,queryCoordSys,columnIds);
		// coordSys is the field already set by super, so the search geometry is in the same system
		// that queryGeometry gives each feature.
		searchGeometry = new VectorGeometryImpl(geometry,coordSys);
		searchMethod = (qp==null? 1 : qp.getParamList().getInt("SearchMethod", 1));
	}

	FilteredFeatureSet(TableInfo tableInfo, Rendition rendition,
				Hashtable features, QueryParams qp, CoordSys queryCoordSys, int[] columnIds, DoublePoint point, DoubleRect rect)
	{
		super(tableInfo,rendition,features,qp,queryCoordSys,columnIds);
		searchPoint = point;
		searchRect = rect;
		// The point form fixes the method at 5; isGeometryAtPoint below is given the point and
		// box, not this value.
		searchMethod = 5;
	}

	public Feature getNextFeature() throws Exception
	{
		boolean matched = true;
		FeatureImpl returnValue = null;

		if( features != null )
		{
			if( iterator == null )
				iterator = features.values().iterator();

			// Loops until a feature matches or the iterator ends; when it ends without a match,
			// null is returned.
			while(iterator.hasNext())
			{
				returnValue = new FeatureImpl();
				feature = (Feature)(iterator.next());
				Geometry fea_geometry = feature.getGeometry();

				// A feature with null geometry makes the search below throw.
				Geometry geometry = queryGeometry(fea_geometry);
				returnValue.setGeometry(geometry);
				matched = false;
				// Only one test applies, chosen in the order geometry, point, rectangle; with none
				// set, no feature matches.
				if( searchGeometry != null )
				{
					matched	= GeoUtilities.isGeometryInFeature(geometry,searchGeometry,searchMethod);
				}
				else if( searchPoint != null )
				{
					matched = GeoUtilities.isGeometryAtPoint(geometry, searchPoint, searchRect);
				}
				else if( searchRect != null )
				{
					matched = GeoUtilities.isGeometryInRect(geometry,searchRect,searchMethod);
				}
				if( !matched )
				{
					returnValue = null;
					continue;
				}

				// Key, attributes and renditions are filled only for a matching feature.
				returnValue.setPrimaryKey(feature.getPrimaryKey());
				returnValue.setAttributes(queryAttributes(feature));
				returnValue.setLabelRendition(feature.getLabelRendition());
				returnValue.setRendition(feature.getRendition());
				break;
			}
		}

		return returnValue;
	}
}
