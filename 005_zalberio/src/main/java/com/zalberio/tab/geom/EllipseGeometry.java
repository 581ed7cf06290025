package com.zalberio.tab.geom;

import com.zalberio.tab.io.map.DataBlock;
import com.zalberio.tab.styles.Brush;
import com.zalberio.tab.styles.Pen;
import com.zalberio.tab.styles.Style;
import com.zalberio.tab.styles.StyleTable;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.GeometryUtilities;
import com.zalberio.util.IntPoint;
import com.zalberio.util.IntRect;
import com.zalberio.util.io.MIByteBuffer;

public class EllipseGeometry extends AbstractGeometry {
    private byte m_internalType = 26;

    private IntRect m_bounds = null; // system coords
    private Pen m_pen;
    private Brush m_brush;

    private double m_radiusX;
    private double m_radiusY;

    private DoublePoint m_userCenter = null;
    private DoubleRect m_userBounds = null;

    EllipseGeometry() {}

    /**
     * Constructs a new EllipseGeometry object.
     *
     * @param centerPt center of ellipse (not null).
     * @param radX x radius in coordinates of center property.
     * @param radY y radius in coordinates of center property.
     * @param pen the pen style to draw the ellipse outline
     * @param brush the brush style to fill the ellipse.
     */
    public EllipseGeometry(DoublePoint centerPt, double radX, double radY, Pen pen, Brush brush) {
        if (centerPt == null)
            throw new IllegalArgumentException("Center point cannot be null");
        m_userCenter = centerPt;
        m_radiusX = radX;
        m_radiusY = radY;
        m_pen = pen;
        m_brush = brush;
    }

    /**
     * Constructs a new EllipseGeometry instance with properties copied from another geometry.
     * <p/>
     * <p>Any changes to the properties of this geometry are NOT guaranteed to be applied to the
     * geometry passed to this constructor.</p>
     *
     * @param geom the geometry to copy into this instance.
     */
    public EllipseGeometry(EllipseGeometry geom) {
        super(geom);
        m_userCenter = new DoublePoint(geom.getCenter());
        m_radiusX = geom.getRadiusX();
        m_radiusY = geom.getRadiusY();
        m_pen = new Pen(geom.getPen());
        m_brush = new Brush(geom.getBrush());
    }

    public Object clone() {
        return new EllipseGeometry(this);
    }

    protected void readGeometry(MIByteBuffer buffer, DataBlock dblock) {
        switch (getInternalType()) {
        case TYPE_SHORT_ELLIPSE: // fall through
        case TYPE_LONG_ELLIPSE:
            int xmin, ymin, xmax, ymax;
            if (typeIsShort(getInternalType())) {
                int xbase = getGeometryBlock().getBasePoint().x;
                int ybase = getGeometryBlock().getBasePoint().y;
                // Short types store offsets from the block's base point. Adding the base back
                // gives absolute system coordinates.
                xmin = buffer.getShort() + xbase;
                ymin = buffer.getShort() + ybase;
                xmax = buffer.getShort() + xbase;
                ymax = buffer.getShort() + ybase;
                m_bounds = new IntRect(xmin, ymin, xmax, ymax);
            } else {
                m_bounds = new IntRect(buffer.getInt(), buffer.getInt(), buffer.getInt(), buffer.getInt());
            }

            // unsignByte yields 0 to 255, so the default-pen branch is never taken here.
            int penId = MIByteBuffer.unsignByte(buffer.get());
            m_pen = (penId >= 0) ? getMAPFile().getStyleTable().getPen(penId) : Pen.DEFAULT_PEN;

            int brushId = MIByteBuffer.unsignByte(buffer.get());
            m_brush = (brushId >= 0) ? getMAPFile().getStyleTable().getBrush(brushId) : Brush.DEFAULT_BRUSH;
            
            // The radii start as half the box size in system units. They are kept in that form
            // until the center is converted, then divided by the scale factors to give user units.
            m_radiusX = m_bounds.width() / 2.0;
            m_radiusY = m_bounds.height() / 2.0;

            // The center is the box minimum plus the half sizes. For a box from 100 to 300 in x,
            // the center x is 200.
            m_userCenter = getMAPFile().toUserCoordinates(
                                           new IntPoint(m_bounds.xmin + m_radiusX, m_bounds.ymin + m_radiusY));

            m_radiusX /= getMAPFile().getScaleFactorX();
            m_radiusY /= getMAPFile().getScaleFactorY();
            break;
        default:
            throw new UnsupportedGeometryException(getInternalType());
        }
    }

    protected void writeGeometry(MIByteBuffer buffer) {
        // Called for its side effect of filling m_bounds from the user center and radii. A box
        // that is already cached from reading is kept as it is.
        getInternalBounds();
        // This must follow getInternalBounds, because the choice between the short and the int
        // form depends on the bounds.
        adjustInternalType();
        switch (getInternalType()) {
        case TYPE_SHORT_ELLIPSE: // fall through
        case TYPE_LONG_ELLIPSE:
            if (typeIsShort(getInternalType())) {
                int xbase = this.getGeometryBlock().getBasePoint().x;
                int ybase = this.getGeometryBlock().getBasePoint().y;
                buffer.putShort((short) (m_bounds.xmin - xbase));
                buffer.putShort((short) (m_bounds.ymin - ybase));
                buffer.putShort((short) (m_bounds.xmax - xbase));
                buffer.putShort((short) (m_bounds.ymax - ybase));
            } else {
                buffer.putInt(m_bounds.xmin);
                buffer.putInt(m_bounds.ymin);
                buffer.putInt(m_bounds.xmax);
                buffer.putInt(m_bounds.ymax);
            }
            StyleTable styles = getMAPFile().getStyleTable();
            // Style ids are narrowed to a single byte each, pen first and brush second, the same
            // order readGeometry uses.
            buffer.put((byte) styles.getId(getPen()));
            buffer.put((byte) styles.getId(getBrush()));
            break;
        default:
            throw new UnsupportedGeometryException(getInternalType());
        }
    }

    protected byte getInternalType() {
        return m_internalType;
    }

    protected void setInternalType(byte internalType) {
        m_internalType = internalType;
    }

    /**
     * The short form is 4 short coordinates plus 2 style bytes, 10 bytes plus the header. The int
     * form is 16+2=18 bytes plus the header.
     */
    public int getByteSize() {
        adjustInternalType();
        if (typeIsShort(getInternalType())) {
            return 15;
        } else {
            return 23;
        }
    }

    /**
     * Gets an array of all of the styles required to render this feature.  This is a
     * convenience for some renderers.
     *
     * @return an array of style objects (not null)
     */
    public Style[] getStyles() {
        return new Style[] { this.getPen(), this.getBrush() };
    }

    /**
     * Gets the geometry's line style.  If the object does not define it's line style
     * then geometry's default pen object should be returned. This guarentees that
     * the property will never return null.
     *
     * @return a pen object (not null)
     */
    public Pen getPen() {
        if (m_pen == null)
            m_pen = getDefaultPen();
        return m_pen;
    }

    /**
     * Gets the geometry's fill style.  If the object does not define it's fill style
     * then geometry's default style object should be returned. This guarentees
     * that the property will never return null.
     *
     * @return a brush object (not null)
     */
    public Brush getBrush() {
        if (m_brush == null) {
            m_brush = getDefaultBrush();
        }
        return m_brush;
    }

    /**
     * Returns the geometry type code of an ellipse.
     */
    public int getType() {
        return TYPE_ELLIPSE;
    }

    public DoubleRect getBounds() {
        if (m_userBounds == null) {
            // The bounds are cached on first use and never invalidated.
            m_userBounds = GeometryUtilities.getBounds(m_userCenter, m_radiusX, m_radiusY);
        }
        return m_userBounds;
    }

    /**
     * Gets x-axis radius of ellipse in coordinates of the ellipse.
     *
     * @return x-axis radius
     */
    public double getRadiusX() {
        return Math.abs(m_radiusX);
    }

    /**
     * Gets y-axis radius of the ellipse in coordinates of the ellipse.
     *
     * @return y-axis radius.
     */
    public double getRadiusY() {
        return Math.abs(m_radiusY);
    }

    /**
     * Gets the center of the ellipse.
     *
     * @return center
     */
    public DoublePoint getCenter() {
        return m_userCenter;
    }

    public IntRect getInternalBounds() {
        if (m_bounds == null) {
            // User radii are scaled into system units and the box is built around the converted
            // center. Fractional values are passed to IntRect as they are.
            double systemRadiusX = m_radiusX * getMAPFile().getScaleFactorX();
            double systemRadiusY = m_radiusY * getMAPFile().getScaleFactorY();
            IntPoint p = getMAPFile().toSystemCoordinates(m_userCenter);
            m_bounds = new IntRect(p.x - systemRadiusX, p.y - systemRadiusY, p.x + systemRadiusX, p.y + systemRadiusY);
        }
        return m_bounds;
    }

    public DoublePoint getCentroid() {
        return m_userCenter;
    }
}
