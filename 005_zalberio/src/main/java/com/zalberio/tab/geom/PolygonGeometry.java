package com.zalberio.tab.geom;

import com.zalberio.dp.PointList;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.tab.styles.Brush;
import com.zalberio.tab.styles.Pen;
import com.zalberio.util.DoublePoint;

/**
 * Implementation of a multiple ring polygon geometry.<br>
 *
 * <h3>Style Support</h3>
 * <TABLE border="1"><CAPTION></CAPTION>
 * <TR><TH>Pen</TH><TH>Brush</TH><TH>Line</TH><TH>Arc</TH><TH>Ellipse</TH>
 * <TH>Polyline</TH><TH>Polygon</TH><TH>Rect</TH><TH>R Rect</TH>
 * <TH>Label</TH><TH>Prism</TH><TH>Raster</TH>
 * <TR><TD>yes</TD><TD>yes</TD><TD>n/a</TD><TD>n/a</TD><TD>n/a</TD>
 * <TD>n/a</TD><TD>yes</TD><TD>n/a</TD><TD>n/a</TD>
 * <TD>n/a</TD><TD>n/a</TD><TD>n/a</TD>
 * </TABLE>
 * <dl>
 * <dt><b>Pen</b>
 * <dd>If a <code>Pen</code> is not supplied then the default
 * pen (<code>Pen.DEFAULT_PEN</code>) is used.
 * <dt><b>Brush</b>
 * <dd>If a <code>Brush</code> is not supplied then the default
 * brush (<code>Brush.DEFAULT_BRUSH</code>) is used.
 * </dl>
 */
public final class PolygonGeometry
    extends PolyGeometry
{

    /**
     * internal type of Polygon geometry
     */
    private byte m_internalType = 47;

    /**
     * original polygon points
     */
    double[][] m_points = null;

    /**
     * current pointlist in iter method
     */
    private int m_plCounter = -1;

    /**
     * Creates an empty polygon geometry.
     */
    PolygonGeometry(){};

    /**
     * This constructor creates a Polygon geometry from polygon points,
     * a pen and a brush.<br>
     * Note that points are in user coordinates, pen and brush are
     * relative to the Table.
     * @param points the points of the polygon in differend PointLists
     * @param pen    the pen used to draw the polygon
     * @param brush  the brush used to fill the polygon
     */
    public PolygonGeometry(double points[][], Pen pen, Brush brush)
    {
        // Delegates with a null centroid, so setCentroid receives null and the centroid handling
        // is left to the superclass.
        this(points, null, pen, brush);
    }

    /**
     * This constructor creates a Polygon geometry from polygon points,
     * a given centroid position, a pen and a brush.<br>
     * Note that points and the centroid are in user coordinates, pen and brush
     * are relative to the Table.
     * @param points    the points of the polygon in differend PointLists
     * @param centroid  the centroid position for label placement and select
     * @param pen       the pen used to draw the polygon
     * @param brush     the brush used to fill the polygon
     */
    public PolygonGeometry(double points[][], DoublePoint centroid,
                  Pen pen, Brush brush)
    {
        // The caller's array is kept by reference, not copied; getPointListInfos later converts
        // these rows in place, so the caller's arrays are changed too.
        m_points = points;
        setCentroid(centroid);
        setPen(pen != null ? pen : Pen.DEFAULT_PEN);
        setBrush(brush != null ? brush : Brush.DEFAULT_BRUSH);
    }

    /**
     * Returns a deep copy of another PolygonGeometry.
     * @param geom  src PolygonGeometry
     */
    public PolygonGeometry(PolygonGeometry geom)
    {
        // Reading the source's point lists uses its iteration counter, so the source is
        // rewound before and after this copy.
        super(geom);
        try
        {
            // Each ring becomes a flat x,y array: a ring of 4 points takes 8 doubles.
            m_points = new double[geom.getPointListCount()][];
            geom.rewind();
            for ( int i = 0; i < geom.getPointListCount(); i++)
            {
                // The source was rewound above, so this starts from its first pointlist.
                PointList pl = geom.getNextPointList();
                m_points[i] = new double[pl.getPointCount()*2];
                pl.getNextPoints(m_points[i], 0, pl.getPointCount());
            }
            geom.rewind();
        }
        catch (Exception dpe)
        {
            // Any checked failure from the point list is wrapped, so callers of the copy
            // constructor and of clone see only unchecked exceptions.
            throw new RuntimeException(dpe);
        }
    }

    protected byte getInternalType()
    {
        return m_internalType;
    }

    protected void setInternalType(byte type)
    {
        m_internalType = type;
    }

    /**
     * Creates a deep copy of this Polygon.
     * @return the new object.
     */
    public Object clone()
    {
        return new PolygonGeometry(this);
    }

    /**
     * Returns the type of this geometry.
     * @return the type: POLYGON
     */
    public int getType()
    {
        return TYPE_POLYGON;
    }

    /**
     * Returns the number of pointlists in this Polygon, if this Polygon is
     * not initialized, it returns it without creating the internal
     * representation.
     * @return the number of pointlists.
     */
    public int getPointListCount()
    {
        if (m_points != null)
            return m_points.length;
        return super.getPointListCount();
    }

    /**
     * Returns the next pointlist of this objects if initialization is
     * necessary this object is created otherwise it uses the original
     * points for creating the pointlist.
     * @return the next pointlist in this object.
     */
    public PointList getNextPointList()
    {
        // While the user points are still held, lists are served from them and no internal
        // representation is built.
        if (m_points != null)
        {
            // check if an other pointlist is available
            if (++m_plCounter < m_points.length)
                return new PointListImpl(m_points[m_plCounter]);
            else
                throw new IllegalStateException("No more PointLists available.");
        }
        else
            return super.getNextPointList();
    }

    /**
     * Resets the pointlist iteration, after this method is called the
     * next call to <code>getNextPointList</code> will return the first
     * pointlist.
     */
    public void rewind()
    {
        // Only the counter for the user points is reset here; after getPointListInfos clears
        // m_points, the superclass iteration is reset instead.
        if (m_points != null)
            m_plCounter = -1;
        else
            super.rewind();
    }

    /**
     * Used when creating the internal representation of the polygon
     * to get the {@link PolyGeometry.PointListInfo} of the pointlists.
     */
    protected void getPointListInfos()
    {
        // Runs at most once with effect, because m_points is set to null at the end and later
        // calls do nothing.
        if (m_points != null)
        {
            // create pointlistinfos from original points
            for ( int i = 0; i < m_points.length; i++)
            {
                // Each row holds x,y pairs; an empty row makes the closure check read index -2 and
                // throw.
                double[] pts = null;
                // transform to tab coordinates
                getMAPFile().toSystemCoordinates(m_points[i], m_points[i]);
                // check if first and last point are identical - otherwise polygon is not closed
                if (m_points[i][0] == m_points[i][m_points[i].length-2] &&
                    m_points[i][1] == m_points[i][m_points[i].length-1])
                {
                    // Already closed: the converted array is reused without copying.
                    pts = m_points[i];
                }
                else
                {
                    // Open ring: it is closed by repeating the first point, so 3 points (6
                    // doubles) become 4 points (8 doubles).
                    pts = new double[m_points[i].length+2];
                    System.arraycopy(m_points[i],0,pts,0,m_points[i].length);
                    pts[pts.length-2] = m_points[i][0];
                    pts[pts.length-1] = m_points[i][1];
                }
                // Must come after the conversion and the closing step, so the stored info holds
                // closed rings in system coordinates.
                PointListInfo info = new PointListInfo(pts);
                addPointListInfo(info);
            }
            // toss original points
            m_points = null;
        }
    }
}
