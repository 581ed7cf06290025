package com.zalberio.tab.geom;

import com.zalberio.tab.TABRuntimeException;
import com.zalberio.tab.io.map.DataBlock;
import com.zalberio.tab.io.map.MAPFile;
import com.zalberio.tab.styles.Pen;
import com.zalberio.tab.styles.Style;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.IntPoint;
import com.zalberio.util.IntRect;
import com.zalberio.util.io.MIByteBuffer;

public class LineGeometry extends AbstractGeometry {
    private IntPoint m_ipt1 = new IntPoint();
    private IntPoint m_ipt2 = new IntPoint();
    private DoublePoint m_dpt1 = null;
    private DoublePoint m_dpt2 = null;

    private IntRect m_bounds = new IntRect();

    private Pen m_pen = null;

    private byte m_internalType = 5;

    /**
     * Constructs a new LineGeometry instance.
     *
     * @param pt1 the first point of the line
     * @param pt2 the second point of the line
     * @param pen the pen style object
     * @exception IllegalArgumentException if either point is null.
     */
    public LineGeometry(DoublePoint pt1, DoublePoint pt2, Pen pen) {
        if (pt1 == null || pt2 == null)
            throw new IllegalArgumentException("Points cannont be null");
        m_dpt1 = pt1;
        m_dpt2 = pt2;
        m_pen = pen;
    }

    /**
     * Constructs a new LineGeometry instance, copying properties
     * from another geometry.
     *
     * <p>Any changes to the properties of this geometry are NOT guaranteed
     * to be applied to the geometry passed to this constructor.</p>
     *
     * @param geom geometry to copy.
     */
    public LineGeometry(LineGeometry geom) {
        super(geom);
        m_dpt1 = geom.getPoint1();
        m_dpt2 = geom.getPoint2();
        m_pen = new Pen(geom.getPen());
    }

    LineGeometry() {}

    public Object clone() {
        return new LineGeometry(this);
    }

    protected byte getInternalType() {
        return m_internalType;
    }

    protected void setInternalType(byte internalType) {
        m_internalType = internalType;
    }

    /**
     * The short form is 4 shorts plus a pen byte, the int form 4 ints plus a pen byte. Any type
     * other than 4 or 5 is rejected.
     */
    public int getByteSize() {
        adjustInternalType();
        switch (getInternalType()) {
        case TYPE_LONG_LINE:
            return 22;
        case TYPE_SHORT_LINE:
            return 14;
        }
        throw new TABRuntimeException("Invalid line feature type");
    }

    protected void readGeometry(MIByteBuffer buffer, DataBlock dataObj) {
        if (typeIsShort(getInternalType())) {
            IntPoint base = getGeometryBlock().getBasePoint();
            // Short types are offsets from the block's base point. Int types are absolute system
            // coordinates.
            m_ipt1.set(buffer.getShort() + base.x, buffer.getShort() + base.y);
            m_ipt2.set(buffer.getShort() + base.x, buffer.getShort() + base.y);
        } else {
            m_ipt1.set(buffer.getInt(), buffer.getInt());
            m_ipt2.set(buffer.getInt(), buffer.getInt());
        }

        // unsignByte gives 0 to 255, so the id is always at least 0.
        int penId = MIByteBuffer.unsignByte(buffer.get());
        m_pen = (penId >= 0) ? getMAPFile().getStyleTable().getPen(penId) : Pen.DEFAULT_PEN;

        // IntRect puts the corners in order, so the bounds hold the min and max of the points.
        m_bounds = new IntRect(m_ipt1.x, m_ipt1.y, m_ipt2.x, m_ipt2.y);
    }

    protected void writeGeometry(MIByteBuffer buffer) {
        MAPFile maf = getMAPFile();
        // The user points are converted to system coordinates once and then dropped, so later
        // getters read the integer points through the MAP file.
        if (m_dpt1 != null && m_dpt2 != null) {
            m_ipt1 = maf.toSystemCoordinates(m_dpt1);
            m_ipt2 = maf.toSystemCoordinates(m_dpt2);
            m_bounds = new IntRect(m_ipt1.x, m_ipt1.y, m_ipt2.x, m_ipt2.y);
            m_dpt1 = null;
            m_dpt2 = null;
        }

        // This must run after the system points are set, since the short or int layout depends on
        // them.
        adjustInternalType();

        if (typeIsShort(getInternalType())) {
            IntPoint base = getGeometryBlock().getBasePoint();
            buffer.putShort((short) (m_ipt1.x - base.x));
            buffer.putShort((short) (m_ipt1.y - base.y));
            buffer.putShort((short) (m_ipt2.x - base.x));
            buffer.putShort((short) (m_ipt2.y - base.y));
        } else {
            buffer.putInt(m_ipt1.x);
            buffer.putInt(m_ipt1.y);
            buffer.putInt(m_ipt2.x);
            buffer.putInt(m_ipt2.y);
        }

        buffer.put((byte) maf.getStyleTable().getId(getPen()));
    }

    public DoublePoint getPoint1() {
        if (m_dpt1 != null)
            return m_dpt1;
        return getMAPFile().toUserCoordinates(m_ipt1);
    }
    
    public DoublePoint getPoint2() {
    	if (m_dpt2 != null)
    		return m_dpt2;
        return getMAPFile().toUserCoordinates(m_ipt2);
    }

    /**
     * Gets an array of all of the styles required to render this feature.  This is a
     * convenience for some renderers.
     *
     * @return an array of style objects (not null)
     */
    public Style[] getStyles() {
        return new Style[] { this.getPen() };
    }

    /**
     * Gets the geometry's pen (line style).  If the object does not define
     * it's pen (i.e. one was assigned during object instantiation) then geometry's
     * default pen object should be returned. This guarentees that
     * the property will never return null.
     *
     * @return a pen object (not null)
     */
    public Pen getPen() {
        if (m_pen == null)
            m_pen = getDefaultPen();
        return m_pen;
    }

    public int getType() {
        return TYPE_LINE;
    }

    public DoubleRect getBounds() {
        if (m_dpt1 != null && m_dpt2 != null) {
            return new DoubleRect(m_dpt1.x, m_dpt1.y, m_dpt2.x, m_dpt2.y);
        } else {
            return getMAPFile().toUserCoordinates(m_bounds);
        }
    }

    /**
     * This has the same one-way conversion as writeGeometry. After it runs, the user points are
     * null and the getters derive their results from the integer points.
     */
    public IntRect getInternalBounds() {
        if (m_dpt1 != null && m_dpt2 != null) {
            m_ipt1 = getMAPFile().toSystemCoordinates(m_dpt1);
            m_ipt2 = getMAPFile().toSystemCoordinates(m_dpt2);
            m_bounds = new IntRect(m_ipt1.x, m_ipt1.y, m_ipt2.x, m_ipt2.y);
            m_dpt1 = null;
            m_dpt2 = null;
        }
        return m_bounds;
    }

    /**
     * Returns the midpoint. For (0,0) and (4,2) that is (2,1).
     */
    public DoublePoint getCentroid() {
        DoublePoint pt1, pt2;
        if (m_dpt1 != null && m_dpt2 != null) {
            pt1 = m_dpt1;
            pt2 = m_dpt2;
        } else {
        	pt1 = getMAPFile().toUserCoordinates(m_ipt1);
        	pt2 = getMAPFile().toUserCoordinates(m_ipt2);
        }
        return new DoublePoint((pt1.x+pt2.x)/2.0, (pt1.y+pt2.y)/2.0);
    }
}
