package com.zalberio.tab.dp;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.tab.RecordSet;
import com.zalberio.tab.TABException;
import com.zalberio.tab.TABLog;
import com.zalberio.tab.TABRendition;
import com.zalberio.tab.geom.AbstractGeometry;
import com.zalberio.tab.geom.ArcGeometry;
import com.zalberio.tab.geom.EllipseGeometry;
import com.zalberio.tab.geom.LineGeometry;
import com.zalberio.tab.geom.PointGeometry;
import com.zalberio.tab.geom.PolyGeometry;
import com.zalberio.tab.geom.RectangleGeometry;
import com.zalberio.tab.geom.RoundedRectangleGeometry;
import com.zalberio.tab.geom.TABGeometry;

/**
 * FeatureRecord is a Feature that is sitting on a given row of a RecordSet.  Make calls to
 * setRecordSet() as you step through the RecordSet.
 *
 */
public class FeatureRecord implements Feature {

    /**
     * The geometry converted for the current row is cached here. setRecordSet clears it, so it
     * never carries over to another row.
     */
    private RecordSet m_rset = null;
    private String[] m_columnNames = null;
    private CoordTransform m_transform = null;
    private Geometry m_geometry = null;
    private CoordSys m_destCSys = null;
    private String m_labelRendCol = null;
    private RenditionType m_labelRendType = null;
    private QueryParams m_queryParams = null;

    /**
     * FeatureRecord constructor.
     *
     * @param   columnNames     names of columns requested by caller.
     * @param   transform       coordinate transform to destination cs.
     * @param   queryParams     query parameters
     */
    public FeatureRecord(String columnNames[], CoordTransform transform, CoordSys destCSys,
            String labelRendCol, RenditionType labelRendType, QueryParams queryParams) {
        m_columnNames = columnNames;
        m_transform = transform;
        m_destCSys = destCSys;
        m_labelRendCol = labelRendCol;
        m_labelRendType = labelRendType;
        // A null argument becomes a default QueryParams, so the other methods can read
        // m_queryParams without a null check.
        m_queryParams = (queryParams != null) ? queryParams : new QueryParams();
    }

    /**
     * Sets the current RecordSet to iterate over.
     *
     * @param   rset    RecordSet from MITable.
     */
    protected void setRecordSet(RecordSet rset) {
        m_rset = rset;
        // Clear saved geometry because it's on another record.
        m_geometry = null;
    }

    /**
     * Gets the Primary Key for this Feature.
     *
     * @return  PrimaryKey object for this row.
     * @exception   Exception
     */
    public PrimaryKey getPrimaryKey() throws Exception {
        // A key is built when the query asks for primary keys, or when the caller asked for the
        // MapInfo_ID column. In every other case the result is null.
        if (m_queryParams.getPrimaryKey()) {
            return new PrimaryKey(new Attribute(m_rset.getRowId()));
        } else if (m_columnNames != null) {
            for (int i = 0; i < m_columnNames.length; i++) {
                // MapInfo_ID is the extra column that MetaDataFactory.createTableInfo appends as
                // the primary key. Its value is the row id, not stored data.
                if ("MapInfo_ID".equals(m_columnNames[i])) {
                    return new PrimaryKey(new Attribute(m_rset.getRowId()));
                }
            }
        }
        return null;
    }

    /**
     * Get the geometry with the geometry parameters from query parameters.
     *
     * @return  Geometry
     * @exception   Exception
     */
    public Geometry getGeometry() throws Exception {
        return getGeometry(m_queryParams.getGeometry());
    }

    /**
     * Gets the Geometry, if specified.
     *
     * @param   loadGeometry - if true, get the Geometry.
     * @return  Geometry
     * @exception   Exception
     */
    Geometry getGeometry(boolean loadGeometry) throws Exception {
        // Conversion happens at most once per row. With loadGeometry false, a geometry already
        // cached for this row is still returned.
        if (loadGeometry && m_geometry == null) {
            TABGeometry tg = m_rset.getGeometry();
            if (tg != null) {
                // Each type code must match the TAB geometry class it is cast to, or the cast
                // throws ClassCastException.
                switch (tg.getType()) {
                    case 1: // point
                        m_geometry = GeometryFactory.getPointGeometry(
                            (PointGeometry) tg, m_transform, m_destCSys);
                        break;

                    case 2: // polyline
                    case 3: // polygon
                        m_geometry = GeometryFactory.getVectorGeometry(
                            (PolyGeometry) tg, m_transform, m_destCSys);
                        break;

                    case 5: // arc
                        m_geometry = GeometryFactory.getVectorGeometry(
                            (ArcGeometry) tg, m_transform, m_destCSys);
                        break;

                    case 6: // ellipse
                        m_geometry = GeometryFactory.getVectorGeometry(
                            (EllipseGeometry) tg, m_transform, m_destCSys);
                        break;

                    case 4: // line
                        m_geometry = GeometryFactory.getVectorGeometry(
                            (LineGeometry) tg, m_transform, m_destCSys);
                        break;

                    case 8: // rectangle
                        m_geometry = GeometryFactory.getVectorGeometry(
                            (RectangleGeometry) tg, m_transform, m_destCSys);
                        break;

                    case 9: // rounded rectangle
                        m_geometry = GeometryFactory.getVectorGeometry(
                            (RoundedRectangleGeometry) tg, m_transform, m_destCSys);
                        break;

                    // Types 0 and 10 are logged and left as null, so the row still yields a
                    // feature without geometry. The cache stays empty, so every later call reads
                    // the row again and logs again. Any code not listed throws instead.
                    case 0:
                    case 10:
                        AbstractGeometry ag = (AbstractGeometry) tg;
                        TABLog.getLog().error("Skipping unsupported geometry encountered: ("
                            + "type " + ag.getType() + ", row id " + ag.getRowId() + ")");
                        break;

                    default:
                        throw new TABException("Unsupported geometry type encountered.");
                }
            }
        }
        // This may be null: the row has no geometry, loading was not requested, or the type was
        // skipped.
        return m_geometry;
    }

    /**
     * Gets the number of attributes in this record.
     *
     * @return  the number of attributes in this record.
     */
    public int getAttributeCount() {
        // A null column list means zero attributes.
        return (m_columnNames != null) ? m_columnNames.length : 0;
    }

    /**
     * Gets the column value at the specified index.  Recall that this
     * is the subset of MetaData requested by the user.
     *
     * @param   index   index of column to fetch.
     * @return  Attribute
     * @exception   Exception
     */
    public Attribute getAttribute(int index) throws Exception {
        // index must be from 0 to getAttributeCount() - 1. MapInfo_ID is answered from the row id
        // because the record set has no such stored column.
        if ("MapInfo_ID".equals(m_columnNames[index])) {
            return new Attribute(m_rset.getRowId());
        } else {
            return m_rset.getColumnValue(m_columnNames[index]);
        }
    }

    /**
     * Gets the Rendition object for this Feature.
     *
     * @return  Rendition
     * @exception   Exception
     */
    public Rendition getRendition() throws Exception {
        // Styles come from the row's raw TAB geometry, not the cached converted one. Rows with no
        // geometry get the default rendition.
        if (m_rset.getGeometry() != null) {
            return new TABRendition(m_rset.getGeometry().getStyles());
        } else {
            return TABRendition.getDefaultRendition();
        }
    }

    /**
     * Gets the label Rendition.
     *
     * @return  Rendition used to label this Feature.
     * @exception   Exception
     */
    public Rendition getLabelRendition() throws Exception {
        Rendition labelRend = null;
        if (m_labelRendCol != null) {
            // m_labelRendType must be non-null whenever a label column is set. For type 1, the
            // column holds a MapBasic rendition string. Any other type gets a generic rendition.
            switch (m_labelRendType.intValue()) {
                case 1: // MapInfo mapbasic rendition.
                    labelRend = RenditionFactory
                        .createFromMapBasic(m_rset
                        .getColumnValue(m_labelRendCol).getString());
                    break;
                default: // Generic Rendition
                    RenditionImpl rend = new RenditionImpl();
                    labelRend = rend;
            }
        } else {
            // Without a label column, an empty generic rendition is used.
            RenditionImpl rend = new RenditionImpl();
            labelRend = rend;
        }
        return labelRend;
    }

    /**
     * Gets the Raster data.
     *
     * @return  Raster data used by Feature.
     * @exception   Exception
     */
    public MIRaster getRaster() throws Exception {
        // This feature type never carries raster data.
        return null;
    }

}
