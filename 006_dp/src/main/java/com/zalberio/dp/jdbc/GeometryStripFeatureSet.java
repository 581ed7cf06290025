/*
 * Wraps another feature set and passes its features through unchanged, except that it clears the
 * geometry of each JdbcFeature when the query parameters say geometry was not requested.
 */
package com.zalberio.dp.jdbc;

import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.util.FeatureSetWrapper;

import java.sql.SQLException;

/** FeatureSet Wrapper for removing geometry. */
public class GeometryStripFeatureSet extends FeatureSetWrapper {
	public GeometryStripFeatureSet(FeatureSet fs, QueryParams params, Object o)
													throws SQLException, Exception {
		super(fs, params, o);
	}

	public Feature getNextFeature() throws SQLException, Exception {
		Feature f = super.getNextFeature();

		if (f != null) {
			// Other feature types keep their geometry even when it was not requested.
			if (super.getQueryParams().getGeometry() == false && f instanceof JdbcFeature) {
				//only db Features have their Geometry cleared
				((JdbcFeature)f).setGeometry((Geometry) null);
			}
		} else {
			return null;
		}

		return f;
	}
}
