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
 * Represents a rectangle with rounded edges in i.e. a TAB(MapInfo) table.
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
public class RoundedRectangleGeometry
    extends AbstractGeometry
{

    /**
     * internal type of this geometry
     */
    private byte m_internalType = 23;
    /**
     * the Pen that is used to draw this rounded rectangle
     */
    private Pen m_pen = new Pen();
    /**
     * the Brush that is used to fill this rounded rectangle
     */
    private Brush m_brush = new Brush();
    /**
     * internal bounds of this rectangle
     */
    private IntRect m_bounds = new IntRect();
    /**
     * the horizontal radius of the oval that is used for drawing
     * the corners of this rounded rectangle
     */
    private double m_ovalRadiusX = 0;
    /**
     * the vertical radius of the oval that is used for drawing
     * the corners of this rounded rectangle
     */
    private double m_ovalRadiusY = 0;

    private DoubleRect m_userBounds = null;

    /**
     * Creates an empty rounded rectangle geometry.
     */
    RoundedRectangleGeometry()
    {
        super();
    }

    /**
     * Creates a rectangle with rounded edges, Pen and Brush are relative
     * to the table.
     * @param bounds      the bounds of the rounded rectangle
     * @param ovalRadiusX the horizontal radius of the oval that is used
     *                    for drawing the corners
     * @param ovalRadiusY the vertical radius of the oval that is used
     *                    for drawing the corners
     * @param pen         the pen used to draw the rounded rectangle
     * @param brush       the brush used to fill the rounded rectangle
     */
    RoundedRectangleGeometry(DoubleRect bounds, double ovalRadiusX, double ovalRadiusY,
                      Pen pen, Brush brush)
    {
        // No null check here; a null bounds makes getBounds go through m_bounds, which is still
        // empty.
        m_userBounds = bounds;
        m_ovalRadiusX = ovalRadiusX;
        m_ovalRadiusY = ovalRadiusY;
        m_pen = pen;
        m_brush = brush;
    }

    /**
     * Constructs a deep copy of another rounded rectangle object.
     * @param src source object
     */
    RoundedRectangleGeometry(RoundedRectangleGeometry src)
    {
        super(src);
        // Internal type is copied, unlike in RectangleGeometry, so the copy keeps the source
        // encoding until it is adjusted.
        m_internalType = src.m_internalType;
        m_pen = new Pen(src.getPen());
        m_brush = new Brush(src.getBrush());
        // Takes the source's bounds object without copying it, so both instances share one
        // DoubleRect.
        m_userBounds = src.getBounds();
        m_ovalRadiusX = src.getOvalRadiusX();
        m_ovalRadiusY = src.getOvalRadiusY();
    }

    /**
     * Creates a deep copy of this object.
     */
    public Object clone()
    {
        return new RoundedRectangleGeometry(this);
    }

    protected void readGeometry(MIByteBuffer buffer, DataBlock dataBlock)
    {
        // Only TYPE_SHORT_ROUNDRECT and TYPE_LONG_ROUNDRECT are decoded; any other value is rejected with the row id
        // and buffer position.
        switch ( getInternalType() )
        {
            case TYPE_SHORT_ROUNDRECT:
            case TYPE_LONG_ROUNDRECT:
            {
                // get the oval width/height and halve it to get
                // the oval radius
                if (AbstractGeometry.typeIsShort(getInternalType()))
                {
                    // The file stores the full oval width in system units; halving it and dividing
                    // by the scale gives a user radius, for example 200 / 2 / 10 = 10.
                    m_ovalRadiusX = buffer.getShort()/2.0/getMAPFile().getScaleFactorX();
                    m_ovalRadiusY = buffer.getShort()/2.0/getMAPFile().getScaleFactorY();
                    // get the base point
                    IntPoint basePoint = getGeometryBlock().getBasePoint();
                    m_bounds.set(buffer.getShort()+basePoint.x, buffer.getShort()+basePoint.y,
                                buffer.getShort()+basePoint.x, buffer.getShort()+basePoint.y);
                }
                else
                {
                    m_ovalRadiusX = buffer.getInt()/2.0/getMAPFile().getScaleFactorX();
                    m_ovalRadiusY = buffer.getInt()/2.0/getMAPFile().getScaleFactorY();
                    // In the int form the two radius values come before the bounds, matching the
                    // order in writeGeometry.
                    m_bounds.set(buffer.getInt(), buffer.getInt(),
                                buffer.getInt(), buffer.getInt());
                }
                // get the style
                StyleTable styles = getMAPFile().getStyleTable();
                int penCode = MIByteBuffer.unsignByte(buffer.get());
                // unsignByte keeps the index between 0 and 255, so the default is never chosen.
                m_pen = (penCode >= 0) ? styles.getPen(penCode) : Pen.DEFAULT_PEN;
                int brushCode = MIByteBuffer.unsignByte(buffer.get());
                m_brush = (brushCode >= 0) ? styles.getBrush(brushCode) : Brush.DEFAULT_BRUSH;
                break;
            }
            default:
                throw new UnsupportedGeometryException(buffer.getName().toString(),
                                                       getRowId(), getInternalType(),
                                                       buffer.position());
        }
    }

    protected void writeGeometry(MIByteBuffer buffer)
    {
        // Unlike RectangleGeometry, the user bounds are kept, so they are converted again on every
        // write.
        if (m_userBounds != null)
            m_bounds = getMAPFile().toSystemCoordinates(m_userBounds);
        // Must follow the bounds update so the short or int choice reflects the current extent.
        adjustInternalType();
        switch ( getInternalType() )
        {
            case TYPE_SHORT_ROUNDRECT:
            case TYPE_LONG_ROUNDRECT:
            {
                // put the ovalwidth
                if (AbstractGeometry.typeIsShort(getInternalType()))
                {
                    // Reverses the read: a radius of 10 at scale 10 is written as 200. Values past
                    // the short range wrap around.
                    buffer.putShort((short)(m_ovalRadiusX*2*getMAPFile().getScaleFactorX()));
                    buffer.putShort((short)(m_ovalRadiusY*2*getMAPFile().getScaleFactorY()));
                    // get the base point
                    IntPoint basePoint = getGeometryBlock().getBasePoint();
                    // Written as xmin, ymin, xmax, ymax, which is the same order read passes to
                    // set().
                    buffer.putShort((short)(m_bounds.xmin-basePoint.x));
                    buffer.putShort((short)(m_bounds.ymin-basePoint.y));
                    buffer.putShort((short)(m_bounds.xmax-basePoint.x));
                    buffer.putShort((short)(m_bounds.ymax-basePoint.y));
                }
                else
                {
                    buffer.putInt((int)(m_ovalRadiusX*2*getMAPFile().getScaleFactorX()));
                    buffer.putInt((int)(m_ovalRadiusY*2*getMAPFile().getScaleFactorY()));
                    buffer.putInt(m_bounds.xmin);
                    buffer.putInt(m_bounds.ymin);
                    buffer.putInt(m_bounds.xmax);
                    buffer.putInt(m_bounds.ymax);
                }
                // set the style
                StyleTable styles = getMAPFile().getStyleTable();
                buffer.put((byte)styles.getId(getPen()));
                buffer.put((byte)styles.getId(getBrush()));
                break;
            }
            default:
                throw new UnsupportedGeometryException(buffer.getName().toString(),
                                                       getRowId(), getInternalType(),
                                                       buffer.position());
        }
    }

    /**
     * Returns the horizontal oval radius, which is used to draw the
     * rectangle corners.
     * @return the horizontal oval radius
     */
    public double getOvalRadiusX()
    {
        // The sign is dropped here but kept for writing, so a negative radius is written as a
        // negative width.
        return Math.abs(m_ovalRadiusX);
    }

    /**
     * Returns the vertical oval radius, which is used to draw
     * the rectangle corners.
     * @return the vertical oval radius
     */
    public double getOvalRadiusY()
    {
        return Math.abs(m_ovalRadiusY);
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
        adjustInternalType();
        // 6 shorts plus 2 style bytes plus header gives 19; 6 ints gives 31.
        if (AbstractGeometry.typeIsShort(getInternalType()))
            return 19;
        else
            return 31;
    }

    /**
     * Returns the styles used by this geometry.
     * @see com.zalberio.tab.styles.Style
     * @return an array with the pen and the brush of this geometry
     */
    public Style[] getStyles()
    {
        // Calling the getters ensures defaults are filled in before the styles are listed.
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
        if (m_pen == null)
            m_pen = getDefaultPen();
        return m_pen;
    }

    /**
     * Returns the brush that is used to fill this rectangle.<br>
     * If no brush was defined in this rectangle geometry
     * a default brush is returned.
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
     * @see #TYPE_ROUNDED_RECTANGLE
     * @return the type of this geometry: ROUNDED_RECTANGLE.
     */
    public int getType()
    {
        return TYPE_ROUNDED_RECTANGLE;
    }

    /**
     * Returns the bounding rectangle
     * of this geometry.<br>The bounding rectangle is
     * returned in doubles.
     * @return the bounding rectangle as DoubleRect
     */
    public DoubleRect getBounds()
    {
        if (m_userBounds != null)
            return m_userBounds;
        else
            return getMAPFile().toUserCoordinates(m_bounds);
    }

    public IntRect getInternalBounds()
    {
        if (m_userBounds !=null)
            m_bounds.set(getMAPFile().toSystemCoordinates(m_userBounds));
        return m_bounds;
    }


    /**
     * Calculates and returns the centroid position of this
     * rounded rectangle for placing a label text.<br>
     * The returned centroid is in double coordinates
     * @return the centroid position as DoublePoint
     */
    public DoublePoint getCentroid()
    {
        // Computed in user doubles, so unlike RectangleGeometry there is no integer truncation.
        return AbstractGeometry.getCenter(getBounds());
    }

}
