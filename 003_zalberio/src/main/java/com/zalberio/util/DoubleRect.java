package com.zalberio.util;

import com.zalberio.xml.XMLNodeReader;
import com.zalberio.xml.XMLSerializable;
import com.zalberio.xml.XMLWriter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import org.w3c.dom.Node;

/**
 * DoubleRect represents a rectangle in a two-dimensional coordinate space,
 * specified by the value of its corners. DoubleRect is similar to IntRect,
 * except that its coordinate values are stored as doubles instead of ints.
 * For more information, see IntRect.
 */
public class DoubleRect
        implements Cloneable, Serializable, XMLSerializable
{
    /** The minimum x value. */
    public double xmin;
    /** The minimum y value. */
    public double ymin;
    /** The maximum x value. */
    public double xmax;
    /** The maximum y value. */
    public double ymax;

    /** Construct a "blank" DoubleRect. */
    public DoubleRect()
    {
    }

    /**
     * Construct a DoubleRect from the values <i>xmin</i>, <i>ymin</i>,
     * <i>xmax</i> and <i>ymax</i>.
     */
    public DoubleRect(double xmin, double ymin, double xmax, double ymax)
    {
        set(xmin, ymin, xmax, ymax);
    }

    /** Construct a DoubleRect from the points <i>pt1</i> and <i>pt2</i>, which
     * are the opposite corners of the rectangle.
     */
    public DoubleRect(DoublePoint pt1, DoublePoint pt2)
    {
        set(pt1.x, pt1.y, pt2.x, pt2.y);
    }

    /** Construct a DoubleRect centered on the point <i>pt</i> with width
     * <i>width</i> and height <i>length</i>.
     */
    public DoubleRect(DoublePoint pt, double width, double length)
    {
        set(pt, width, length);
    }

    /**
     * Construct a DoubleRect from the IntPoints <i>pt1</i> and <i>pt2</i>,
     * which are the opposite corners of the rectangle.
     */
    public DoubleRect(IntPoint pt1, IntPoint pt2)
    {
        set(pt1.x, pt1.y, pt2.x, pt2.y);
    }

    /**
     * Construct a DoubleRect from <i>numPts</i> number of points, from the
     * array <i>points</i>.
     */
    public DoubleRect(DoublePoint[] points, int numPts)
    {
        set(points, numPts);
    }

    /**
     * Construct a DoubleRect from <i>numPts</i> number of points, from the
     * <i>points</i> array starting from position <i>offset</i>.
     */
    public DoubleRect(DoublePoint[] points, int offset, int numPts)
    {
        set(points, offset, numPts);
    }

    /**
     * Construct a DoubleRect from <i>numPts</i> number of points, from the
     * array <i>coordArray</i>.
     */
    public DoubleRect(double[] coordArray, int numPts)
    {
        set(coordArray, numPts);
    }

    /**
     * Construct a DoubleRect from <i>numPts</i> number of points, from the
     * <i>coordArray</i> array starting from position <i>offset</i>.
     */
    public DoubleRect(double[] coordArray, int offset, int numPts)
    {
        set(coordArray, offset, numPts);
    }

    /** Construct a copy of the DoubleRect <i>r</i>. */
    public DoubleRect(DoubleRect r)
    {
        set(r);
    }

    /** Construct a DoubleRect from IntRect <i>r</i>. */
    public DoubleRect(IntRect r)
    {
        set(r);
    }

    /** Construct a DoubleRect by reading the DoubleRect values from
     * <i>input</i>.
     */
    public DoubleRect(DataInput input)
            throws IOException
    {
        read(input);
    }

    /** Construct a DoubleRect using the info in the ParamList <i>pl</i>. */
    public DoubleRect(ParamList pl)
            throws Exception
    {
        set(pl);
    }

    /**
     * Set the coordinates of this DoubleRect to <i>xmin</i>, <i>ymin</i>,
     * <i>xmax</i>, <i>ymax</i>.
     * @param xmin the minimum X coordinate
     * @param ymin the minimum Y coordinate
     * @param xmax the maximum X coordinate
     * @param ymax the maximum Y coordinate
     */
    public void set(double xmin, double ymin, double xmax, double ymax)
    {
        // The corners are put in order here, so the mins never exceed the maxes whatever order the
        // arguments come in.
        this.xmin = Math.min(xmin, xmax);
        this.xmax = Math.max(xmin, xmax);
        this.ymin = Math.min(ymin, ymax);
        this.ymax = Math.max(ymin, ymax);
    }

    /**
     * Set the bounding points of this DoubleRect. The points must be
     * located on opposite corners of the rectangle.
     * @param pt1 one corner of the rectangle
     * @param pt2 opposite corner of the rectangle
     */
    public void set(DoublePoint pt1, DoublePoint pt2)
    {
        set(pt1.x, pt1.y, pt2.x, pt2.y);
    }

    /**
     * Set the bounding points of this DoubleRect. The points must be
     * located on opposite corners of the rectangle.
     * @param pt1 one corner of the rectangle
     * @param pt2 opposite corner of the rectangle
     */
    public void set(IntPoint pt1, IntPoint pt2)
    {
        set(pt1.x, pt1.y, pt2.x, pt2.y);
    }

    /**
     * Center this DoubleRect on <i>pt</i> and set its width to <i>width</i>
     * and its height to <i>length</i>.
     * @param pt the centroid
     * @param width the width
     * @param length the length
     */
    public void set(DoublePoint pt, double width, double length)
    {
        set(pt.x - width / 2.0f,
                pt.y - length / 2.0f,
                pt.x + width / 2.0f,
                pt.y + length / 2.0f);
    }

    /** Set the bounding values of this rect using an array of points.
     */
    public void set(DoublePoint[] dptArray, int numDPoints)
    {
        set(dptArray, 0, numDPoints);
    }

    /** Set the bounding values of this rect using an array of points,
     * starting from <i>offset</i> index.
     */
    public void set(DoublePoint[] dptArray, int offset, int numDPoints)
    {
        // The bounds start inverted so the first merged point sets all four of them. With zero
        // points the rect stays inverted and isEmpty() is true.
        initBounds();

        for( ; numDPoints-- > 0; offset++)
            merge(dptArray[offset]);
    }

    /** Set the bounding values of this rect using an array of values.
     */
    public void set(double[] dArray, int numDPoints)
    {
        set(dArray, 0, numDPoints);
    }

    /** Set the bounding values of this rect using an array of values,
     * starting from <i>offset</i> index.
     */
    public void set(double[] dArray, int offset, int numDPoints)
    {
        initBounds();

        // The values are interleaved x,y pairs, so each point uses two slots.
        for( ; numDPoints-- > 0; offset += 2)
            merge(dArray[offset], dArray[offset + 1]);
    }

    /**
     * Set the coordinates of this DoubleRect to those of DoubleRect <i>r</i>.
     */
    public void set(DoubleRect r)
    {
        // Copied as they are, with no reordering, so an unsorted source stays unsorted.
        xmin = r.xmin;
        ymin = r.ymin;
        xmax = r.xmax;
        ymax = r.ymax;
    }

    /**
     * Set the coordinates of this DoubleRect to those of IntRect <i>r</i>.
     */
    public void set(IntRect r)
    {
        xmin = r.xmin;
        ymin = r.ymin;
        xmax = r.xmax;
        ymax = r.ymax;
    }

    /** Set this DoubleRect to the values of the ParamList <i>pl</i>. */
    public void set(ParamList pl)
            throws Exception
    {
        // Taken as given, with no min/max ordering, unlike set(double, double, double, double).
        xmin = pl.getDouble("xmin");
        ymin = pl.getDouble("ymin");
        xmax = pl.getDouble("xmax");
        ymax = pl.getDouble("ymax");
    }

    /**
     * Fill in the supplied array with <i>numPts</i> points describing the
     * coordinates in DoubleRect.
     */
    public void get(DoublePoint[] block, int numPts)
    {
        get(block, 0, numPts);
    }

    /**
     * Fill in the supplied array with <i>numPts</i> points describing the
     * coordinates in DoubleRect. Start from position <i>offset</i>.
     */
    public void get(DoublePoint[] block, int offset, int numPts)
    {
        // Up to three points get only the two opposite corners. Exactly four also get the other
        // two corners. The array's elements must already exist, because set is called on them.
        if (numPts <= 4)
        {
            block[offset++].set(xmin, ymin);
            block[offset++].set(xmax, ymax);
            if (numPts == 4)
            {
                block[offset++].set(xmin, ymax);
                block[offset++].set(xmax, ymin);
            }
        }
        else
        {
            // The perimeter is walked counterclockwise from (xmin, ymin), one side per quarter.
            // Each side leaves out its end point, which the next side begins with. Example:
            // numPts=10 gives 2 per side, 8 points filled in all.
            int usedPts = numPts / 4;

            sampleLine(xmin, ymin, xmax, ymin, block, offset, usedPts);
            sampleLine(xmax, ymin, xmax, ymax, block, offset + usedPts, usedPts);
            sampleLine(xmax, ymax, xmin, ymax, block, offset + 2 * usedPts, usedPts);
            sampleLine(xmin, ymax, xmin, ymin, block, offset + 3 * usedPts, usedPts);
        }
    }

    public void get(double[] block, int numPts)
    {
        get(block, 0, numPts);
    }

    public void get(double[] block, int offset, int numPts)
    {
        // In the double-array form every point takes two slots, so four points fill eight values.
        if (numPts <= 4)
        {
            block[offset++] = xmin;
            block[offset++] = ymin;
            block[offset++] = xmax;
            block[offset++] = ymax;
            if (numPts == 4)
            {
                block[offset++] = xmin;
                block[offset++] = ymax;
                block[offset++] = xmax;
                block[offset++] = ymin;
            }
        }
        else
        {
            int usedPts = numPts / 4;

            sampleLine(xmin, ymin, xmax, ymin, block, offset, usedPts);
            // The side offsets step by 2*usedPts because each point takes two array slots.
            sampleLine(xmax, ymin, xmax, ymax, block, offset + 2 * usedPts, usedPts);
            sampleLine(xmax, ymax, xmin, ymax, block, offset + 4 * usedPts, usedPts);
            sampleLine(xmin, ymax, xmin, ymin, block, offset + 6 * usedPts, usedPts);
        }
    }

    private static void sampleLine(double startX, double startY,
            double endX, double endY,
            DoublePoint[] block, int offset, int usedPts)
    {
        // Steps of 1/usedPts along the edge from start to end, so i=0 is the start and the end
        // itself is never written.
        double rateX = (endX - startX) / usedPts;
        double rateY = (endY - startY) / usedPts;
        for(int i = 0; i < usedPts; ++i)
        {
            block[offset++].set(startX + rateX * i, startY + rateY * i);
        }
    }

    private static void sampleLine(double startX, double startY,
            double endX, double endY,
            double[] block, int offset, int usedPts)
    {
        double rateX = (endX - startX) / usedPts;
        double rateY = (endY - startY) / usedPts;
        for(int i = 0; i < usedPts; ++i)
        {
            block[offset++] = startX + rateX * i;
            block[offset++] = startY + rateY * i;
        }
    }

    /** Convert this DoubleRect into a ParamList. */
    public ParamList getParamList()
    {
        ParamList pl = new ParamList();
        pl.put("xmin", xmin);
        pl.put("ymin", ymin);
        pl.put("xmax", xmax);
        pl.put("ymax", ymax);

        return pl;
    }

    /** Read this DoubleRect from DataInput. */
    public void read(DataInput dataInput)
            throws IOException
    {
        set(dataInput.readDouble(), dataInput.readDouble(),
                dataInput.readDouble(), dataInput.readDouble());
    }

    /** Write this DoubleRect to DataOutput. */
    public void write(DataOutput dataOutput)
            throws IOException
    {
        dataOutput.writeDouble(xmin);
        dataOutput.writeDouble(ymin);
        dataOutput.writeDouble(xmax);
        dataOutput.writeDouble(ymax);
    }

    /** Swap the bounds where needed so that min values do not exceed max values. */
    public void sort()
    {
        // Needed after a direct field write or a set(ParamList) that left the bounds in the wrong
        // order.
        if(xmin > xmax)
        {
            double ftemp = xmin;
            xmin = xmax;
            xmax = ftemp;
        }
        if (ymin > ymax)
        {
            double ftemp = ymin;
            ymin = ymax;
            ymax = ftemp;
        }
    }

    /**
     * Offset the corners of this DoubleRect by values <i>dx</i>, <i>dy</i>.
     */
    public void offset(double dx, double dy)
    {
        xmin += dx;
        ymin += dy;
        xmax += dx;
        ymax += dy;
    }

    /**
     * Expand this DoubleRect's width by <i>dx</i> and height by <i>dy</i>,
     * moving the corners accordingly.
     */
    public void expand(double dx, double dy)
    {
        // Each side moves by half the amount, so width grows by dx and the center stays put. A
        // negative dx shrinks the rect.
        xmin -= 0.5f * dx;
        ymin -= 0.5f * dy;
        xmax += 0.5f * dx;
        ymax += 0.5f * dy;
    }

    /** Check if this DoubleRect is empty. */
    public boolean isEmpty()
    {
        // A zero-width or zero-height rect counts as empty, and so does an inverted one, such as
        // one fresh from initBounds.
        return xmin >= xmax || ymin >= ymax;
    }

    /** Check if this DoubleRect equals <i>r</i>. */
    public boolean equals(DoubleRect r)
    {
        return (xmin == r.xmin) && (ymin == r.ymin) &&
                (xmax == r.xmax) && (ymax == r.ymax);
    }

    /** Check if this DoubleRect equals <i>obj</i>. */
    public boolean equals(Object obj)
    {
        return (obj instanceof DoubleRect) && equals((DoubleRect)obj);
    }

    public int hashCode()
    {
        // Hashes only the sum of the four bounds, so differing rects with the same sum collide.
        return (int)(Double.doubleToLongBits(xmin + ymin + xmax + ymax) >> 20);
    }

    /** Returns the width of this DoubleRect. */
    public double width()
    {
        return xmax - xmin;
    }

    /** Returns the height of this DoubleRect. */
    public double height()
    {
        return ymax - ymin;
    }

    /** Returns the area of this DoubleRect. */
    public double area()
    {
        return width() * height();
    }

    /** Returns the center point of this DoubleRect. */
    public DoublePoint center()
    {
        return new DoublePoint((xmin + xmax) / 2.0, (ymin + ymax) / 2.0);
    }

    /** Check if this DoubleRect intersects with DoubleRect <i>r</i>. */
    public boolean intersects(DoubleRect r)
    {
        // Touching edges count as intersecting.
        return xmin <= r.xmax && xmax >= r.xmin && ymin <= r.ymax && ymax >= r.ymin;
    }

    /** Check if this DoubleRect intersects with DoublePoint <i>pt</i>. */
    public boolean intersects(DoublePoint pt)
    {
        return intersects(pt.x, pt.y);
    }

    /** Check if this DoubleRect intersects with DoublePoint <i>x</i>, <i>y</i>.*/
    public boolean intersects(double x, double y)
    {
        return xmin <= x && xmax >= x && ymin <= y && ymax >= y;
    }

    /** Check if DoubleRect <i>r</i> is within this DoubleRect.
     * The DoubleRect boundaries are treated as "inclusive".
     */
    public boolean contains(DoubleRect r)
    {
        return contains(r, true);
    }

    /** Check if DoubleRect <i>r</i> is within this DoubleRect.
     */
    public boolean contains(DoubleRect r, boolean inclusive)
    {
    	if (inclusive)
    		return xmin <= r.xmin && xmax >= r.xmax &&
       			ymin <= r.ymin && ymax >= r.ymax;
    	else
    		return xmin < r.xmin && xmax > r.xmax &&
       			ymin < r.ymin && ymax > r.ymax;
    }

    /** Check if DoublePoint <i>pt</i> is within this DoubleRect.
     * The DoubleRect boundaries are treated as "inclusive" on all edges.
     */
    public boolean contains(DoublePoint pt)
    {
    	return contains(pt.x, pt.y, true);
    }

    /** Check if DoublePoint <i>pt</i> is within this DoubleRect.
     */
    public boolean contains(DoublePoint pt, boolean inclusive)
    {
    	return contains(pt.x, pt.y, inclusive);
    }

    /** Check if DoublePoint <i>x</i>, <i>y</i> is within this DoubleRect.
     * The DoubleRect boundaries are treated as "inclusive" on all edges.
     */
    public boolean contains(double x, double y)
    {
    	return contains(x, y, true);
    }

    /** Check if DoublePoint <i>x</i>, <i>y</i> is within this DoubleRect.
     */
    public boolean contains(double x, double y, boolean inclusive)
    {
		if (inclusive)
        	return xmin <= x && xmax >= x && ymin <= y && ymax >= y;
		else
        	return xmin < x && xmax > x && ymin < y && ymax > y;
    }

    /** Check if this DoubleRect is within DoubleRect <i>r</i>.
     * The DoubleRect boundaries are treated as "inclusive".
     */
    public boolean within(DoubleRect r)
    {
        return r.contains(this, true);
    }

    /** Check if this DoubleRect is within DoubleRect <i>r</i>. */
    public boolean within(DoubleRect r, boolean inclusive)
    {
        return r.contains(this, inclusive);
    }

    /** Merge DoublePoint <i>pt</i> with this DoubleRect. The boundaries will
     * be extended if pt is outside the DoubleRect.
     */
    public void merge(DoublePoint pt)
    {
        merge(pt.x, pt.y);
    }

    /** Merge DoublePoint (<i>x</i>, <i>y</i>) with this DoubleRect. The
     * boundaries will be extended if the point is outside the DoubleRect.
     */
    public void merge(double x, double y)
    {
        xmin = Math.min(xmin, x);
        ymin = Math.min(ymin, y);
        xmax = Math.max(xmax, x);
        ymax = Math.max(ymax, y);
    }

    /** Merge DoubleRect <i>r</i> with this DoubleRect. The
     * boundaries will be extended if r reaches outside the DoubleRect.
     */
    public void merge(DoubleRect r)
    {
        xmin = Math.min(xmin, r.xmin);
        ymin = Math.min(ymin, r.ymin);
        xmax = Math.max(xmax, r.xmax);
        ymax = Math.max(ymax, r.ymax);
    }

    /** Initialize bounds to MAX values. */
    public void initBounds()
    {
        // These are inverted extremes, so any merged value replaces them.
        xmin = ymin = Double.MAX_VALUE;
        xmax = ymax = -Double.MAX_VALUE;
    }

    /** Returns a DoubleRect, intersecting this DoubleRect and r. */
    public DoubleRect intersection(DoubleRect r)
    {
        DoubleRect result = new DoubleRect();

        // If there is no overlap the result comes out inverted, which isEmpty reports as empty.
        result.xmin = Math.max(xmin, r.xmin);
        result.ymin = Math.max(ymin, r.ymin);
        result.xmax = Math.min(xmax, r.xmax);
        result.ymax = Math.min(ymax, r.ymax);

        return result;
    }

    /** Returns a DoubleRect, unioning this DoubleRect and r. */
    public DoubleRect union(DoubleRect r)
    {
        DoubleRect result = new DoubleRect();

        result.xmin = Math.min(xmin, r.xmin);
        result.ymin = Math.min(ymin, r.ymin);
        result.xmax = Math.max(xmax, r.xmax);
        result.ymax = Math.max(ymax, r.ymax);

        return result;
    }

    /** Returns a copy of this DoubleRect. */
    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException ex)
        {
            return null;
        }
    }

    /** Returns a String representation of this DoubleRect. */
    public String toString()
    {
        return "(" + xmin + ", " + ymin + ", " + xmax + ", " + ymax + ")";
    }

    /**
     * Returns a Spatial SQL parseable representation of this DoubleRect.
     * Warning - the DoubleRect must be in the form (xmin, ymin, xmax, ymax)
     * for a proper polygon to be produced.
     */
    public String toSpatialString()
    {
        // Only two opposite corners are emitted, so the bounds need to be sorted first.
        return "ST_POINT(" + xmin + ", " + ymin + "),ST_POINT(" +
                xmax + ", " + ymax + ")";
    }

    // XML serialization
    private static final String m_xmlName = "double_rect";
    public void writeXML(XMLWriter out)
            throws IOException
    {
        out.openElement(m_xmlName);
        out.element("xmin", xmin);
        out.element("ymin", ymin);
        out.element("xmax", xmax);
        out.element("ymax", ymax);
        out.closeElement(m_xmlName);
    }
    public void readXML(XMLNodeReader in)
            throws IOException
    {
        Node node = in.getNode();
        for (Node child = node.getFirstChild(); child != null;
             child = child.getNextSibling())
        {
            if (child.getNodeType() != Node.ELEMENT_NODE)
                continue;
            String tagName = child.getNodeName();
            // Each child element must hold a text child. A missing bound keeps its previous value,
            // and no ordering is applied.
            String str = child.getFirstChild().getNodeValue();
            double val = Double.parseDouble(str);

            if (tagName.equals("xmin"))
                xmin = val;
            else if (tagName.equals("ymin"))
                ymin = val;
            else if (tagName.equals("xmax"))
                xmax = val;
            else if (tagName.equals("ymax"))
                ymax = val;
            else
                in.throwUnexpectedChildElement(tagName, node.getNodeName());
        }
    }
    public String getXMLName()
    {
        return m_xmlName;
    }
}
