package com.zalberio.tab.geom;

import com.zalberio.tab.io.map.DataBlock;
import com.zalberio.tab.styles.Brush;
import com.zalberio.tab.styles.Pen;
import com.zalberio.tab.styles.Style;
import com.zalberio.tab.styles.StyleTable;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.IntPoint;
import com.zalberio.util.IntRect;
import com.zalberio.util.io.MIByteBuffer;

/**
 * Implementation of a rectangle geometry.<br>
 *
 * <h3>Style Support</h3>
 * <TABLE border="1"><CAPTION></CAPTION>
 * <TR><TH>Pen</TH><TH>Brush</TH><TH>Line</TH><TH>Arc</TH><TH>Ellipse</TH><TH>Polyline</TH><TH>Polygon</TH><TH>Rect</TH><TH>R Rect</TH><TH>Curve</TH></TR>
 * <TR><TD>yes</TD><TD>yes</TD><TD>n/a</TD><TD>n/a</TD><TD>n/a</TD><TD>n/a</TD><TD>n/a</TD><TD>n/a</TD><TD>n/a</TD><TD>n/a</TD></TR>
 * </TABLE>
 * <dl>
 * <dt><b>Pen</b>
 * <dd>If a <code>Pen</code> is not supplied then a default pen is used.
 * <dt><b>Brush</b>
 * <dd>If a <code>Brush</code> is not supplied then a default brush is used.
 * </dl>
 */
public class RectangleGeometry
    extends AbstractGeometry
{

    /**
     * internal bounds of this geometry.
     */
    private IntRect m_bounds = new IntRect();
    /**
     * the pen that is used to draw this rectangle
     */
    private Pen m_pen = null;
    /**
     * the brush that is used to fill this rectangle
     */
    private Brush m_brush = null;
    /**
     * internal type of this rectangle
     */
    private byte m_internalType = 20;

    /**
     * Non-null while the bounds are still in user coordinates; it takes precedence over m_bounds
     * until it is converted.
     */
    private DoubleRect m_userBounds = null;

    /**
     * Creates an empty rectangle geometry.
     */
    RectangleGeometry()
    {
        super();
    }

    /**
     * Creates a user defined rectangle.
     * Pen and Brush are relative to the table.
     * @param bounds    the bounds of the rectangle geometry
     * @param pen       the pen used to draw the rectangle
     * @param brush     the brush used to fill the rectangle
     */
    public RectangleGeometry(DoubleRect bounds, Pen pen, Brush brush)
    {
        if (bounds == null)
            throw new IllegalArgumentException("Rectangle cannont be null");
        // Pen and brush may be null; getPen and getBrush supply the defaults lazily.
        m_userBounds = bounds;
        m_pen = pen;
        m_brush = brush;
    }

    /**
     * Constructs a deep copy of another rectangle geometry.
     * @param src source object
     */
    public RectangleGeometry(RectangleGeometry src)
    {
        super(src);
        // Passes through getBounds, so the copy always holds user bounds, even when the source was
        // read from a file.
        m_userBounds = new DoubleRect(src.getBounds());
        m_pen = new Pen(src.getPen());
        m_brush = new Brush(src.getBrush());
    }

    public Object clone()
    {
        return new RectangleGeometry(this);
    }

    protected void readGeometry(MIByteBuffer buffer, DataBlock dataBlock)
    {
        // get the base point
        if (AbstractGeometry.typeIsShort(getInternalType()))
        {
            IntPoint basePoint = getGeometryBlock().getBasePoint();
            // Short form stores offsets from the block's base point; adding it back gives absolute
            // system coordinates.
            m_bounds.set(buffer.getShort()+basePoint.x, buffer.getShort()+basePoint.y,
                          buffer.getShort()+basePoint.x, buffer.getShort()+basePoint.y);
        }
        else
            m_bounds.set(buffer.getInt(), buffer.getInt(),
                          buffer.getInt(), buffer.getInt());
        // get the style
        StyleTable styles = getMAPFile().getStyleTable();
        int ipen =  MIByteBuffer.unsignByte(buffer.get());
        // unsignByte gives a value from 0 to 255, so the default branch is never taken.
        m_pen = (ipen >= 0) ? styles.getPen(ipen) : Pen.DEFAULT_PEN;
        int ibrush = MIByteBuffer.unsignByte(buffer.get());
        m_brush = (ibrush >= 0) ? styles.getBrush(ibrush) : Brush.DEFAULT_BRUSH;
    }

    protected void writeGeometry(MIByteBuffer buffer)
    {
        if (m_userBounds != null)
        {
            // Conversion happens only once; clearing the user bounds makes m_bounds authoritative
            // from here on.
            m_bounds = getMAPFile().toSystemCoordinates(m_userBounds);
            m_userBounds = null;
        }
        // Must run after the bounds are known, because the short or int encoding depends on them.
        adjustInternalType();
        // set the base point
        if (AbstractGeometry.typeIsShort(getInternalType()))
        {
            IntPoint basePoint = getGeometryBlock().getBasePoint();
            // The order on write is xmin, ymax, xmax, ymin, while read fills set() in file order;
            // the two must stay consistent.
            buffer.putShort((short) (m_bounds.xmin-basePoint.x));
            buffer.putShort((short) (m_bounds.ymax-basePoint.y));
            buffer.putShort((short) (m_bounds.xmax-basePoint.x));
            buffer.putShort((short) (m_bounds.ymin-basePoint.y));
        }
        else
        {
            buffer.putInt(m_bounds.xmin);
            buffer.putInt(m_bounds.ymax);
            buffer.putInt(m_bounds.xmax);
            buffer.putInt(m_bounds.ymin);
        }
        // set the style
        StyleTable styles = getMAPFile().getStyleTable();
        int penCode = styles.getId(getPen());
        int brushCode = styles.getId(getBrush());
        // Style ids are written as one byte, so only ids from 0 to 255 survive the cast.
        buffer.put((byte)penCode);
        buffer.put((byte)brushCode);
    }

    protected byte getInternalType()
    {
        return m_internalType;
    }

    protected void setInternalType(byte type)
    {
        m_internalType = type;
    }

    public int getByteSize()
    {
        // The size depends on the encoding: 4 shorts plus 2 style bytes plus header gives 15, and
        // 4 ints gives 23.
        adjustInternalType();
        if (AbstractGeometry.typeIsShort(getInternalType()))
            return 15;
        else
            return 23;
    }

    /**
     * Returns the styles used by this geometry.
     * @see com.zalberio.tab.styles.Style
     * @return an array with the pen and the brush of this geometry
     */
    public Style[] getStyles()
    {
        return new Style[] { getPen(), getBrush() };
    }

    /**
     * Returns the pen that is used to draw this rectangle.<br>
     * If no pen was defined in this rectangle geometry
     * a default pen is returned.
     * @see com.zalberio.tab.styles.Pen
     * @return the pen used for drawing the rectangle or
     *         a default Pen
     */
    public Pen getPen()
    {
        // The default is cached in the field, so later calls return the same instance.
        if (m_pen == null)
            m_pen = getDefaultPen();
        return m_pen;
    }

    /**
     * Returns the brush that is used to fill this rectangle.<br>
     * If no brush was defined in this rectangle geometry
     * a default brush is returned.
     * @see com.zalberio.tab.styles.Brush
     * @return the brush used for filling the rectangle or
     *         a default Brush
     */
    public Brush getBrush()
    {
        if (m_brush == null)
            m_brush = getDefaultBrush();
        return m_brush;
    }

    /**
     * Returns the type of this geometry.
     * @see #TYPE_RECTANGLE
     * @return the type of this geometry: RECTANGLE.
     */
    public int getType()
    {
        return TYPE_RECTANGLE;
    }

    /**
     * Returns the bounding rectangle
     * of this geometry.<br>The bounding rectangle is
     * returned in doubles.
     * @return the bounding rectangle as DoubleRect
     */
    public DoubleRect getBounds()
    {
        // User bounds win until the geometry has been written.
        if (m_userBounds != null)
            return m_userBounds;
        else
            return getMAPFile().toUserCoordinates(m_bounds);
    }

    public IntRect getInternalBounds()
    {
        // Converts without clearing the user bounds, so later calls convert again.
        if (m_userBounds !=null)
            m_bounds = getMAPFile().toSystemCoordinates(m_userBounds);
        return m_bounds;
    }

    /**
     * Returns the centroid position of this rectangle used to place a label.
     * @return centroid position as DoublePoint
     */
    public DoublePoint getCentroid()
    {
        if (m_userBounds != null)
            m_bounds = getMAPFile().toSystemCoordinates(m_userBounds);
        // Integer midpoint in system units: xmin 10, xmax 15 gives 12, truncated toward xmin.
        IntPoint center = new IntPoint(m_bounds.xmin+(m_bounds.xmax-m_bounds.xmin)/2,
                                       m_bounds.ymin+(m_bounds.ymax-m_bounds.ymin)/2);
        return getMAPFile().toUserCoordinates(center);
    }

}
