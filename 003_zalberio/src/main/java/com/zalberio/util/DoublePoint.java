package com.zalberio.util;

import com.zalberio.xml.XMLNodeReader;
import com.zalberio.xml.XMLSerializable;
import com.zalberio.xml.XMLWriter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import org.w3c.dom.Node;

/** DoublePoint is a class that represents a point in 2-dimensional space.
	DoublePoint values are stored as doubles, and are therefore more
	accurate and have more resolution than IntPoint values.
*/
public class DoublePoint implements Cloneable, Serializable, XMLSerializable
{
	/** The x component of this point. */
	public double x;
	/** The y component of this point. */
	public double y;

	/** Construct a default DoublePoint. */
	public DoublePoint()
	{
	}

	/** Construct a DoublePoint from the values <i>x</i> and <i>y</i>. */
	public DoublePoint(double x, double y)
	{
		set(x, y);
	}

	/** Construct a copy of DoublePoint <i>pt</i>. */
	public DoublePoint(DoublePoint pt)
	{
		// A null source leaves the point at its default (0, 0).
		if (pt != null)
			set(pt.x, pt.y);
	}

	/** Construct a DoublePoint from the IntPoint <i>pt</i>. */
	public DoublePoint(IntPoint pt)
	{
		if (pt != null)
			set(pt.x, pt.y);
	}

	/** Construct a DoublePoint from the first two values of the array <i>pt</i>. */
	public DoublePoint(double[] pt)
	{
		set(pt);
	}

	/** Construct a DoublePoint from the array <i>pt</i>, starting at <i>offset</i>. */
	public DoublePoint(double[] pt, int offset)
	{
		set(pt, offset);
	}

	/** Construct a DoublePoint from DataInput. */
	public DoublePoint(DataInput in)
		throws IOException
	{
		// Reads two doubles, x then y, the same order write uses.
		read(in);
	}

	/** Construct a DoublePoint from a ParamList. */
	public DoublePoint(ParamList pl)
		throws Exception
	{
		set(pl);
	}

	/** Set the components of this DoublePoint. */
	public void set(double x, double y)
	{
		this.x = x;
		this.y = y;
	}

	/** Set the value of this DoublePoint. */
	public void set(DoublePoint pt)
	{
		if (pt != null)
			set(pt.x, pt.y);
	}

	/** Set the value of this DoublePoint from an IntPoint. */
	public void set(IntPoint pt)
	{
		if (pt != null)
			set(pt.x, pt.y);
	}

	/** Set the value of this DoublePoint from an array. */
	public void set(double[] pt)
	{
		set(pt, 0);
	}

	/** Set the value of this DoublePoint from an array. */
	public void set(double[] pt, int offset)
	{
		set(pt[offset], pt[offset + 1]);
	}

	/** Set the value of this DoublePoint from a ParamList. */
	public void set(ParamList pl)
		throws Exception
	{
		set(pl.getDouble("x"), pl.getDouble("y"));
	}

	/** Set the array values to the coordinates of this DoublePoint. */
	public void get(double[] block)
	{
		get(block, 0);
	}

	/** Set the array values to the coordinates of this DoublePoint. */
	public void get(double[] block, int offset)
	{
		// The array must hold two slots from offset on, x first and then y.
		block[offset] = x;
		block[offset + 1] = y;
	}

	/** Convert this DoublePoint into a ParamList. */
	public ParamList getParamList()
	{
		ParamList pl = new ParamList();
		pl.put("x", x);
		pl.put("y", y);

		return pl;
	}

	/** Read this DoublePoint from DataInput. */
	public void read(DataInput dataInput)
		throws IOException
	{
		set(dataInput.readDouble(), dataInput.readDouble());
	}

	/** Write this DoublePoint to DataOutput. */
	public void write(DataOutput dataOutput)
		throws IOException
	{
		// Writes 16 bytes, x then y, to match read.
		dataOutput.writeDouble(x);
		dataOutput.writeDouble(y);
	}

	/** Offset this DoublePoint by the values <i>dx</i> and <i>dy</i>. */
	public void offset(double dx, double dy)
	{
		x += dx;
		y += dy;
	}

	/** Returns true iff this DoublePoint equals <i>pt</i>. */
	public boolean equals(DoublePoint pt)
	{
		// Exact double comparison with no tolerance.
		return (x == pt.x) && (y == pt.y);
	}

	/** Returns true iff this DoublePoint equals <i>obj</i>. */
	public boolean equals(Object obj)
	{
		return (obj instanceof DoublePoint) && equals((DoublePoint)obj);
	}

	/** Returns the hashcode value of this DoublePoint. */
	public int hashCode()
	{
		// Both coordinates are hashed through their sum, so (1, 2) and (2, 1) collide. Equal
		// points always give equal hashes.
		return (int)(Double.doubleToLongBits(x + y) >> 20);
	}

	/** Returns true iff this DoublePoint intersects <i>rect</i>. */
	public boolean intersects(DoubleRect rect)
	{
		return rect.intersects(this);
	}

	/** Returns true iff this DoublePoint is within <i>rect</i>. */
	public boolean within(DoubleRect rect)
	{
		// An inclusive test, so a point on the rectangle's edge counts as within.
		return rect.contains(this, true);
	}

	/** Returns true iff this DoublePoint is within <i>rect</i>,
	using an inclusive or exclusive comparison. */
	public boolean within(DoubleRect rect, boolean inclusive)
	{
		return rect.contains(this, inclusive);
	}

	/** Returns a copy of this object. */
	public Object clone()
	{
		try
		{
			// Both fields are primitives, so the shallow copy is a full copy.
			return super.clone();
		}
		catch (CloneNotSupportedException ex)
		{
			return null;
		}
	}

	/** Returns a representation of this DoublePoint as a String. */
	public String toString()
	{
		return "(" + x + ", " + y + ")";
	}

	/** Returns a Spatial SQL parsable representation of this DoublePoint. */
	public String toSpatialString()
	{
		// toString already supplies the parentheses, for example ST_POINT(1.0, 2.0).
		return "ST_POINT" + toString();
	}

	// XML serialization
	private static final String m_xmlName = "double_point";
	public void writeXML(XMLWriter out)
		throws IOException
	{
		out.openElement(m_xmlName);
		out.element("xcoord", x);
		out.element("ycoord", y);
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
			// Each child element must have a text child, or this line throws. Whitespace text
			// nodes between elements are skipped above.
			String str = child.getFirstChild().getNodeValue();
			double val = Double.parseDouble(str);

			// Coordinates that are missing keep their previous values.
			if (tagName.equals("xcoord"))
				x = val;
			else if (tagName.equals("ycoord"))
				y = val;
			else
				in.throwUnexpectedChildElement(tagName, node.getNodeName());
		}
	}
	public String getXMLName()
	{
		return m_xmlName;
	}
}
