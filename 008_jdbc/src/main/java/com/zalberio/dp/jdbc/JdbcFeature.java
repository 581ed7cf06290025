package com.zalberio.dp.jdbc;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.graphics.Rendition;
import com.zalberio.util.DoublePoint;

import java.util.ArrayList;

/**
 * This feature is based on a JDBC result set.
 */
public class JdbcFeature implements Feature {
    /**
     * Holds attributes in the order they were added. The constructor sets only the capacity, so
     * the list starts empty.
     */
    private ArrayList attributes;
    private PrimaryKey primaryKey = null;
    private Geometry geometry = null;
    private Rendition featureRendition = null;
    private Rendition labelRendition = null;

    /**
     * Creates an empty feature sized for the columns of the given table info.
     */
    public JdbcFeature(ResultSetTableInfo info) throws Exception{
        // JdbcFeature class only supports ResultSetTableInfo as a TableInfo

        attributes= new ArrayList(info.getColumnCount());
    }

    // Set the Geometry for this Feature
    void setGeometry(Geometry geometry) throws Exception {
        this.geometry = geometry;
    }

    // Set the PrimaryKey for this feature
    void setPrimaryKey(PrimaryKey primaryKey) {
        this.primaryKey = primaryKey;
    }

    // Add an Attribute to the Feature
    void addAttribute(Attribute attr) {
        attributes.add(attr);
    }

    public void setFeatureRendition(Rendition rendition) {
        featureRendition = rendition;
    }

    void setLabelRendition(Rendition rendition) {
        labelRendition = rendition;
    }

    /**
     * @return the coordinate system of this feature or null if it is unset
     */
    public CoordSys getCoordSys() {
        // Without a geometry there is no coordinate system.
        return geometry != null ? geometry.getCoordSys() : null;
    }

    /**
     * @return always null; this feature carries no raster
     */
    public MIRaster getRaster() {
        return null;
    }

    public DoublePoint getLabelPoint(DoublePoint worldAnchor) {
        // Always null; no label point is computed here.
        return null;
    }

    // Inherited documentation from Feature
    public PrimaryKey getPrimaryKey() {
        return primaryKey;
    }

    // Inherited documentation from Feature
    public Rendition getRendition() {
        return featureRendition;
    }


    // Inherited documentation from Feature
    public Rendition getLabelRendition() {
        return labelRendition;
    }

    // Inherited documentation from Feature
    public Geometry getGeometry() throws Exception {
        // Every call rewinds the geometry, so each caller reads it from the start. Even a null
        // check through this getter resets iteration.
        if (geometry != null) {
            geometry.rewind();
        }

        return geometry;
    }

    // Inherited documentation from Feature
    public Attribute getAttribute(int i) {
        // The index is an attribute position, which excludes geometry, X/Y and rendition columns.
        // An out-of-range index throws IndexOutOfBoundsException.
        return (Attribute) attributes.get(i);
    }

    // Inherited documentation from Feature
    public int getAttributeCount() {
        return attributes.size();
    }
}
