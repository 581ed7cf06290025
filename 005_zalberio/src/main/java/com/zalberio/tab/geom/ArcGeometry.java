/*
 * Reads and writes an arc record of a MAP file, in a short form with 16-bit offsets from the
 * block's base point or a long form with full 32-bit coordinates. readGeometry turns the stored
 * angles and ellipse box into a user-coordinate center, radii and angles. writeGeometry runs the
 * other way, rebuilding the system boxes from those user values. toggleQuadrant maps angles
 * between the two coordinate systems when a scale factor is negative. getBounds and
 * getEllipseBounds cache their results on first use.
 */
package com.zalberio.tab.geom;

import com.zalberio.tab.io.map.DataBlock;
import com.zalberio.tab.styles.Pen;
import com.zalberio.tab.styles.Style;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.GeometryUtilities;
import com.zalberio.util.IntPoint;
import com.zalberio.util.IntRect;
import com.zalberio.util.io.MIByteBuffer;

/**
 * <p>Represents an ARC feature in a MAP file: a section of an ellipse between
 * a begin and an end angle, drawn with a pen.</p>
 */
public class ArcGeometry extends AbstractGeometry {
    /**
     * The arc's own bounding box in system integer coordinates, as opposed to the box of its whole
     * ellipse.
     */
    private IntRect m_bounds = new IntRect();
    /**
     * Bounding box of the full ellipse in system coordinates; half its width and height give the
     * radii.
     */
    private IntRect m_ellipseBounds = new IntRect();

    private byte m_internalType = 11;

    private double m_beginAngle; // degrees
    private double m_endAngle; // degrees
    private Pen m_pen;

    /**
     * Radii in user units; they come out negative when read from a file whose scale factor is
     * negative, so the getters return absolute values.
     */
    private double m_radiusX;
    private double m_radiusY;

    /**
     * User-coordinate values; the two bounds caches are filled on first request and never reset by
     * this class.
     */
    private DoublePoint m_userCenter = null;
    private DoubleRect m_userBounds = null;
    private DoubleRect m_userEllipseBounds = null;

    ArcGeometry() {
    }

    /**
     * Neither the radii nor the pen is checked; a null pen is replaced by the default pen on the
     * first call to getPen.
     */
    public ArcGeometry(DoublePoint centerPt, double startAngle, double endAngle, double radX, double radY, Pen pen) {
        if (centerPt == null) {
            throw new IllegalArgumentException("Center point cannont be null");
        }

        m_userCenter = centerPt;
        m_beginAngle = startAngle;
        m_endAngle = endAngle;
        m_pen = pen;
        m_radiusX = radX;
        m_radiusY = radY;
    }

    /**
     * Constructs a new ArcGeometry object with attributes copied from an existing instance.
     *
     * @param geom the geometry instance to copy.
     */
    public ArcGeometry(ArcGeometry geom) {
        super(geom);

        // The cached bounds are not copied and are rebuilt lazily; the radii are copied through
        // getters, so any negative sign is dropped.
        m_userCenter = new DoublePoint(geom.getCenter());
        m_beginAngle = geom.getBeginAngle();
        m_endAngle = geom.getEndAngle();
        m_radiusX = geom.getRadiusX();
        m_radiusY = geom.getRadiusY();

        m_pen = new Pen(geom.getPen());
    }

    public Object clone() {
        return new ArcGeometry(this);
    }

    protected void readGeometry(MIByteBuffer buffer, DataBlock dataObj) {
        switch (getInternalType()) {
        case TYPE_SHORT_ARC: // fall through
        case TYPE_LONG_ARC:
            // read start and end degrees from buffer
            double[] angles = toggleQuadrant(buffer.getShort() / 10.0, buffer.getShort() / 10.0);
            m_beginAngle = angles[0];
            m_endAngle = angles[1];
            // Keeps the end angle above the begin angle: begin 350 and end 10 become 350 and 370,
            // and equal angles become a full 360-degree sweep.
            while (m_endAngle <= m_beginAngle) {
                m_endAngle += 360.0;
            }

            if (typeIsShort(getInternalType())) {
                // In the short form, each coordinate is an offset added to the block's base point.
                int xbase = this.getGeometryBlock().getBasePoint().x;
                int ybase = this.getGeometryBlock().getBasePoint().y;
                m_ellipseBounds.set(buffer.getShort() + xbase, buffer.getShort() + ybase, buffer.getShort() + xbase, buffer.getShort() + ybase);

                // the second rectangle is the arc's own bounding box, as opposed to its ellipse.
                m_bounds.set(buffer.getShort() + xbase, buffer.getShort() + ybase, buffer.getShort() + xbase, buffer.getShort() + ybase);
            } else {
                m_ellipseBounds.set(buffer.getInt(), buffer.getInt(), buffer.getInt(), buffer.getInt());
                m_bounds.set(buffer.getInt(), buffer.getInt(), buffer.getInt(), buffer.getInt());
            }

            int penId = MIByteBuffer.unsignByte(buffer.get());
            m_pen = (penId >= 0) ? getMAPFile().getStyleTable().getPen(penId) : Pen.DEFAULT_PEN;
            // An ellipse box 200 units wide gives radiusX 100, and its center lies at xmin + 100.
            m_radiusX = m_ellipseBounds.width() / 2.0;
            m_radiusY = m_ellipseBounds.height() / 2.0;

            m_userCenter = getMAPFile().toUserCoordinates(new IntPoint(m_ellipseBounds.xmin + m_radiusX, m_ellipseBounds.ymin + m_radiusY));

            // Converts the radii from system units to user units, keeping the sign of each scale
            // factor.
            m_radiusX /= getMAPFile().getScaleFactorX();
            m_radiusY /= getMAPFile().getScaleFactorY();
            break;
        default:
            throw new UnsupportedGeometryException(getInternalType());
        }
    }

    protected void writeGeometry(MIByteBuffer buffer) {
        // Both boxes are rebuilt from the user center, radii and angles, so the coordinates
        // written come from the current user values rather than from those read earlier.
        m_ellipseBounds = getInternalEllipseBounds();
        m_bounds = getInternalBounds();
        adjustInternalType();

        switch (getInternalType()) {
        case TYPE_SHORT_ARC: // fall through
        case TYPE_LONG_ARC:

            // Angles are written back in tenths of a degree, rounded. In quadrant 1, where no flip
            // brings them within 0..360, an end angle above 3276.7 overflows the short.
            double[] angles = toggleQuadrant(m_beginAngle, m_endAngle);
            buffer.putShort((short) Math.round(angles[0] * 10.0));
            buffer.putShort((short) Math.round(angles[1] * 10.0));
            if (typeIsShort(getInternalType())) {
                int xbase = this.getGeometryBlock().getBasePoint().x;
                int ybase = this.getGeometryBlock().getBasePoint().y;
                // Offsets are narrowed to short with a plain cast, so this form holds only
                // coordinates within 16 bits of the base point.
                buffer.putShort((short) (m_ellipseBounds.xmin - xbase));
                buffer.putShort((short) (m_ellipseBounds.ymin - ybase));
                buffer.putShort((short) (m_ellipseBounds.xmax - xbase));
                buffer.putShort((short) (m_ellipseBounds.ymax - ybase));
                buffer.putShort((short) (m_bounds.xmin - xbase));
                buffer.putShort((short) (m_bounds.ymin - ybase));
                buffer.putShort((short) (m_bounds.xmax - xbase));
                buffer.putShort((short) (m_bounds.ymax - ybase));
            } else {
                buffer.putInt(m_ellipseBounds.xmin);
                buffer.putInt(m_ellipseBounds.ymin);
                buffer.putInt(m_ellipseBounds.xmax);
                buffer.putInt(m_ellipseBounds.ymax);
                buffer.putInt(m_bounds.xmin);
                buffer.putInt(m_bounds.ymin);
                buffer.putInt(m_bounds.xmax);
                buffer.putInt(m_bounds.ymax);
            }
            // The pen is stored as its style table id, narrowed to a byte.
            buffer.put((byte) getMAPFile().getStyleTable().getId(getPen()));
            break;
        default:
            throw new UnsupportedGeometryException(getInternalType());
        }
    }

    /**
     * Turns stored angles into user angles and back. Stored angles are measured in system
     * coordinates, whose x axis the quadrant flips (2 and 3), making an angle a 180 - a, and whose
     * y axis it flips (3 and 4), making it -a, each within 0..360. A flip also reverses the sweep,
     * so begin and end change places.
     */
    private double[] toggleQuadrant(double begin, double end) {
        // X flip: a becomes 180 - a, taken modulo 360, and the two angles change places. Begin 30
        // and end 120 become begin (540 - 120) % 360 = 60 and end (540 - 30) % 360 = 150.
        if (getMAPFile().getScaleFactorX() < 0) {
            double b = (540.0 - end % 360.0) % 360.0;
            end = (540.0 - begin % 360.0) % 360.0;
            begin = b;
        }
        // Y flip: a becomes -a, taken modulo 360, and the two angles swap. Begin 30 and end 120
        // become begin 240 and end 330.
        if (getMAPFile().getScaleFactorY() < 0) {
            double b = (360.0 - end % 360.0) % 360.0;
            end = (360.0 - begin % 360.0) % 360.0;
            begin = b;
        }
        return new double[] { begin, end };
    }

    protected byte getInternalType() {
        return m_internalType;
    }

    protected void setInternalType(byte internalType) {
        m_internalType = internalType;
    }

    public int getByteSize() {
        // The form must be settled before sizing. The geometry bytes written by writeGeometry come
        // to 21 for the short form and 37 for the long form, and each size returned here is 5
        // larger.
        adjustInternalType();
        if (typeIsShort(getInternalType())) {
            return 26;
        } else {
            return 42;
        }
    }

    public Style[] getStyles() {
        return new Style[] { this.getPen() };
    }

    public Pen getPen() {
        if (m_pen == null) {
            m_pen = getDefaultPen();
        }
        return m_pen;
    }

    public int getType() {
        return TYPE_ARC;
    }

    /**
     * The arc's box depends on its angles as well as its center, and is computed from the absolute
     * radii.
     */
    public DoubleRect getBounds() {
        if (m_userBounds == null) {
            m_userBounds = GeometryUtilities.getBounds(m_userCenter, m_beginAngle, m_endAngle, Math.abs(m_radiusX), Math
                    .abs(m_radiusY));
        }
        return m_userBounds;
    }

    public DoubleRect getEllipseBounds() {
        if (m_userEllipseBounds == null) {
            // Unlike getBounds, this box is computed from the signed radii.
            m_userEllipseBounds = GeometryUtilities.getBounds(m_userCenter, m_radiusX, m_radiusY);
        }
        return m_userEllipseBounds;
    }

    public IntRect getInternalEllipseBounds() {
        // Converts the user-coordinate ellipse box into system coordinates through the MAP file.
        return getMAPFile().toSystemCoordinates(getEllipseBounds());
    }

    public IntRect getInternalBounds() {
        return getMAPFile().toSystemCoordinates(getBounds());
    }

    public DoublePoint getCentroid() {
        return null;
    }

    public double getRadiusX() {
        // Absolute value, because readGeometry can leave a radius negative when the scale factor
        // is negative.
        return Math.abs(m_radiusX);
    }

    public double getRadiusY() {
        return Math.abs(m_radiusY);
    }

    public double getBeginAngle() {
        return m_beginAngle;
    }

    public double getEndAngle() {
        return m_endAngle;
    }

    public DoublePoint getCenter() {
        return m_userCenter;
    }
}
