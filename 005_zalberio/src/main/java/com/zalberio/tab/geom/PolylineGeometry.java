package com.zalberio.tab.geom;

import com.zalberio.dp.PointList;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.tab.styles.Pen;
import com.zalberio.util.DoublePoint;

/**
 * Implementation of a multiple section polyline geometry.<br>
 *
 * <h3>Style Support</h3>
 * <TABLE border="1"><CAPTION></CAPTION>
 * <TR><TH>Pen</TH><TH>Brush</TH><TH>Line</TH><TH>Arc</TH><TH>Ellipse</TH>
 * <TH>Polyline</TH><TH>Polygon</TH><TH>Rect</TH><TH>R Rect</TH>
 * <TH>Label</TH><TH>Prism</TH><TH>Raster</TH>
 * <TR><TD>yes</TD><TD>n/a</TD><TD>n/a</TD><TD>n/a</TD><TD>n/a</TD>
 * <TD>yes</TD><TD>n/a</TD><TD>n/a</TD><TD>n/a</TD>
 * <TD>n/a</TD><TD>n/a</TD><TD>n/a</TD>
 * </TABLE>
 * <dl>
 * <dt><b>Pen</b>
 * <dd>If a <code>Pen</code> is not supplied then the default
 * pen (<code>Pen.DEFAULT_PEN</code>) is used.
 * </dl>
 */
public final class PolylineGeometry
    extends PolyGeometry
{

    /**
     * internal type of polyline geometry
     */
    private byte m_internalType = 38;

    /**
     * original polyline points
     */
    double[][] m_points = null;

    /**
     * current pointlist in iter method
     */
    private int m_plCounter = -1;

    /**
     * Creates an empty polyline geometry.
     */
    PolylineGeometry(){};

    /**
     * This constructor creates a polyline geometry from polyline points
     * and a pen.<br>
     * Note that points are in user coordinates, the pen is
     * relative to the Table.
     * @param points the points of the polyline in differend PointLists
     * @param pen    the pen used to draw the polyline
     */
    public PolylineGeometry(double points[][], Pen pen)
    {
        // The centroid is passed as null, so the same validation applies as in the full
        // constructor.
        this(points,null,pen);
    }

    /**
     * This constructor creates a polyline geometry from an array of
     * points, a given centroid position and a pen.<br>
     * Note that points and the centroid are in user coordinates, the pen
     * is relative to the Table.
     * @param points    the points of the polyline in differend PointLists
     * @param centroid  the centroid position for label placement and select
     * @param pen       the pen used to draw the polyline
     */
    public PolylineGeometry(final double[][] points, final DoublePoint centroid,
                 final Pen pen)
    {
        // Only the first row is checked for at least two values; later rows are not validated.
        if (points == null || points.length < 1 || points[0].length < 2)
            throw new IllegalArgumentException("Points cannont be null and must contain at least one point.");

        // Kept by reference; getPointListInfos converts these arrays in place, which changes the
        // caller's data as well.
        m_points = points;
        setCentroid(centroid);
        setPen(pen != null ? pen : Pen.DEFAULT_PEN);
    }

    /**
     * Returns a deep copy of another PolylineGeometry.
     * @param geom  src PolylineGeometry
     */
    public PolylineGeometry(PolylineGeometry geom)
    {
        // Copying rewinds the source before and after iterating its point lists, so the source
        // counter is reset as a side effect.
        super(geom);
        try
        {
            geom.rewind();
            m_points = new double[geom.getPointListCount()][];
            for ( int i = 0; i < geom.getPointListCount(); i++)
            {
                PointList pl = geom.getNextPointList();
                // Two doubles per point: 5 points take 10 slots.
                m_points[i] = new double[pl.getPointCount()*2];
                pl.getNextPoints(m_points[i], 0, pl.getPointCount());
            }
            geom.rewind();
        }
        catch (Exception dpe)
        {
            // Checked exceptions from the point list are rethrown unchecked.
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
     * Creates a deep copy of this Polyline.
     * @return the new object.
     */
    public Object clone()
    {
        return new PolylineGeometry(this);
    }

    /**
     * Returns the type of this geometry.
     * @return the type: POLYLINE
     */
    public int getType()
    {
        return TYPE_POLYLINE;
    }

    /**
     * Returns the number of pointlists in this Polyline, if this Polyline is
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
        // Serves lists from the user points until the internal representation has been built.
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
        // Only resets the user point counter while those points are still held.
        if (m_points != null)
            m_plCounter = -1;
        else
            super.rewind();
    }

    /**
     * Used when creating the internal representation of the polyline
     * to get the {@link PolyGeometry.PointListInfo} of the pointlists.
     */
    protected void getPointListInfos()
    {
        // Unlike polygons, sections are not closed; each row is converted in place and handed over
        // unchanged.
        if (m_points != null)
        {
            // create pointlistinfos from original points
            for ( int i = 0; i < m_points.length; i++)
            {
                double[] pts = null;
                pts = m_points[i];
                getMAPFile().toSystemCoordinates(pts, pts);
                PointListInfo info = new PointListInfo(pts);
                addPointListInfo(info);
            }
            // Dropping the user points switches count, iteration and rewind over to the superclass
            // data.
            m_points = null;
        }
    }
}
