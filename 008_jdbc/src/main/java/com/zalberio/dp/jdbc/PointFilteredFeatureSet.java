/*
 * Wraps another FeatureSet and passes on only the features whose geometry
 * GeoUtilities.isGeometryAtPoint places at the hit point and rectangle. Geometry is always used
 * for the hit test, but when the query does not ask for geometry it is cleared from matching
 * JdbcFeatures before they are returned. Every other call is delegated to the source set.
 */
package com.zalberio.dp.jdbc;

import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;
import com.zalberio.util.Logger;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.GeoUtilities;

import java.sql.SQLException;

public class PointFilteredFeatureSet implements FeatureSet {
    private FeatureSet source;
    private DoublePoint point;
    private DoubleRect rect;
    private QueryParams queryParams;
    private int rejectedCount = 0;

    public PointFilteredFeatureSet(FeatureSet source, DoublePoint hitPoint, DoubleRect hitRect, QueryParams queryParams) throws SQLException,Exception{
        this.source = source;
        point = hitPoint;
        rect = hitRect;
        this.queryParams = queryParams;
    }

    public Feature getNextFeature() throws SQLException, Exception{
        Feature feature = source.getNextFeature();
        // Features are pulled until one matches or the source returns null. A feature without
        // geometry is always rejected, and rejectedCount grows once for each feature skipped.
        while (feature != null) {
            if (feature.getGeometry() != null && GeoUtilities.isGeometryAtPoint(feature.getGeometry(), point, rect)) {
                // Geometry is cleared only after the hit test and only on JdbcFeature, whose
                // setGeometry is package-private. queryParams must be non-null here.
                if (!queryParams.getGeometry() && feature instanceof JdbcFeature) {
                    ((JdbcFeature) feature).setGeometry((Geometry) null);
                }
                return feature;
            }
            feature = source.getNextFeature();
            rejectedCount++;
        }
        if (Logger.getLog().isDebugEnabled()) {
            Logger.getLog().debug("Total features not at point: " + rejectedCount);
        }
        // When the source is a JdbcFeatureSet it has already disposed itself at its end, so this
        // second dispose does nothing.
        dispose();
        return null;
    }
    public TableInfo getTableInfo() throws Exception{
        return source.getTableInfo();
    }

    public void dispose() throws Exception {
        source.dispose();
    }

    public Rendition getRendition() throws Exception{
        return source.getRendition();
    }

    public boolean isRewindable(){
        return source.isRewindable();
    }

    public void rewind() throws Exception{
        source.rewind();
    }
}
