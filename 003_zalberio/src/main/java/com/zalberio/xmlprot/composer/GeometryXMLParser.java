/*
 * Converts between GML 2 elements and the program's rectangles, points and geometries. Reading
 * funnels through parseCoordinates, which returns a flat x,y array from either coordinate form,
 * and createGeometry uses collect to find each LineString, Point or LinearRing and turns each into
 * one point list. Writing starts every top-level element with createElement, which adds the
 * optional gid and srsName, and serializes each point list through createCoordinates. The writers
 * rewind the VectorGeometry and read its point lists in order with getNextPointList, so each call
 * moves the geometry's read position.
 */
package com.zalberio.xmlprot.composer;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.util.GeometryImpl;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * Reads and writes geometries as GML 2 elements: Box, Point, MultiPoint, LineString,
 * MultiLineString, Polygon and MultiPolygon, with their coordinates in a "coordinates" element
 * ("x1,y1 x2,y2 ...") or in "coord" elements with X and Y children. The coordinate system is
 * written as the srsName attribute.
 */
public final class GeometryXMLParser
{
    private GeometryXMLParser()
    {
    }

    // ------------------------------------------------------------------ reading

    public static DoubleRect parseBox(Element box)
    {
        double[] c = parseCoordinates(box);
        // Box corners may come in either order and are normalized. For example, "10,5 2,8" gives c
        // = {10,5,2,8} and the rectangle xmin 2, ymin 5, xmax 10, ymax 8. Only the first two
        // points are read.
        return new DoubleRect(Math.min(c[0], c[2]), Math.min(c[1], c[3]), Math.max(c[0], c[2]), Math.max(c[1], c[3]));
    }

    public static DoublePoint parsePoint(Element point)
    {
        double[] c = parseCoordinates(point);
        // Only the first x,y pair is used, and any further coordinates are ignored.
        return new DoublePoint(c[0], c[1]);
    }

    /**
     * Creates a geometry from a GML geometry element; points become point geometries, line
     * strings lines and polygons regions, with one point list per ring or line.
     */
    public static GeometryImpl createGeometry(Element e, CoordSys coordSys)
    {
        String name = e.getName();
        if (name.equals("Point"))
        {
            return new PointGeometryImpl(parsePoint(e), coordSys);
        }
        List rings = new ArrayList();
        int type;
        if (name.equals("LineString") || name.equals("MultiLineString"))
        {
            type = Geometry.TYPE_LINE;
            collect(e, "LineString", rings);
        }
        else if (name.equals("MultiPoint"))
        {
            // Each Point of a MultiPoint becomes its own one-point list.
            type = Geometry.TYPE_POINT;
            collect(e, "Point", rings);
        }
        else
        {
            // Every other name, such as Polygon or MultiPolygon, is read as a region. Outer and
            // inner rings are all collected in document order, so a polygon's holes follow its
            // outer ring as ordinary point lists.
            type = Geometry.TYPE_REGION;
            collect(e, "LinearRing", rings);
        }
        PointListImpl[] lists = new PointListImpl[rings.size()];
        for (int i = 0; i < lists.length; i++)
        {
            lists[i] = new PointListImpl(parseCoordinates((Element)rings.get(i)));
        }
        return new VectorGeometryImpl(type, coordSys, lists);
    }

    /**
     * Depth-first and in document order. Once an element matches, its children are not searched,
     * so a same-named element nested inside a match is not collected.
     */
    private static void collect(Element e, String name, List found)
    {
        if (e.getName().equals(name))
        {
            found.add(e);
            return;
        }
        for (Iterator it = e.getChildren().iterator(); it.hasNext();)
        {
            collect((Element)it.next(), name, found);
        }
    }

    /** The coordinates of an element, x and y alternating. */
    static double[] parseCoordinates(Element e)
    {
        Element coordinates = e.getChild("coordinates");
        if (coordinates != null)
        {
            String cs = coordinates.getAttributeValue("cs");
            String ts = coordinates.getAttributeValue("ts");
            // When cs and ts are absent, tuples are split on whitespace and values on commas.
            // StringTokenizer treats every character of ts as a separator, so runs of spaces
            // collapse.
            cs = (cs == null) ? "," : cs;
            ts = (ts == null) ? " \t\n\r" : ts;
            StringTokenizer tuples = new StringTokenizer(coordinates.getTextTrim(), ts);
            List values = new ArrayList();
            while (tuples.hasMoreTokens())
            {
                StringTokenizer xy = new StringTokenizer(tuples.nextToken(), cs);
                // Only the first two values of a tuple are kept, so a third value such as a height
                // is dropped. A tuple with a single value makes nextToken throw
                // NoSuchElementException.
                values.add(xy.nextToken());
                values.add(xy.nextToken());
            }
            double[] c = new double[values.size()];
            for (int i = 0; i < c.length; i++)
            {
                c[i] = Double.parseDouble(((String)values.get(i)).trim());
            }
            return c;
        }
        // If there is no coordinates child, coord children are read instead. With neither form the
        // array is empty, and parseBox or parsePoint then fail on indexing.
        List coords = e.getChildren("coord");
        double[] c = new double[2 * coords.size()];
        for (int i = 0; i < coords.size(); i++)
        {
            Element coord = (Element)coords.get(i);
            c[2 * i] = Double.parseDouble(coord.getChildTextTrim("X"));
            c[2 * i + 1] = Double.parseDouble(coord.getChildTextTrim("Y"));
        }
        return c;
    }

    // ------------------------------------------------------------------ writing

    public static Element createBox(DoubleRect r, String gid, CoordSys coordSys)
    {
        // The Box is written as two points, the minimum corner followed by the maximum corner.
        return createElement("Box", gid, coordSys).addContent(
            createCoordinates(new double[] {r.xmin, r.ymin, r.xmax, r.ymax}, 2));
    }

    public static Element createPoint(DoublePoint p, String gid, CoordSys coordSys)
    {
        return createElement("Point", gid, coordSys).addContent(createCoordinates(new double[] {p.x, p.y}, 1));
    }

    /** A Polygon from the point lists of a geometry: the first is the outer ring, the others holes. */
    public static Element createPolygon(VectorGeometry g, String gid, CoordSys coordSys) throws Exception
    {
        Element polygon = createElement("Polygon", gid, coordSys);
        // rewind must come first so that getNextPointList starts at the first list and the loop
        // visits exactly getPointListCount lists.
        g.rewind();
        int n = g.getPointListCount();
        for (int i = 0; i < n; i++)
        {
            Element ring = new Element("LinearRing").addContent(createCoordinates(g.getNextPointList()));
            polygon.addContent(new Element(i == 0 ? "outerBoundaryIs" : "innerBoundaryIs").addContent(ring));
        }
        return polygon;
    }

    /** A MultiPolygon with one single-ring polygon per point list of a geometry. */
    public static Element createMultiPolygon(VectorGeometry g, String gid, CoordSys coordSys) throws Exception
    {
        Element multi = createElement("MultiPolygon", gid, coordSys);
        g.rewind();
        int n = g.getPointListCount();
        for (int i = 0; i < n; i++)
        {
            Element ring = new Element("LinearRing").addContent(createCoordinates(g.getNextPointList()));
            // Every list becomes the outer ring of its own polygon. createGeometry reads back the
            // same lists in the same order whether the element is a Polygon or a MultiPolygon.
            Element polygon = new Element("Polygon").addContent(new Element("outerBoundaryIs").addContent(ring));
            multi.addContent(new Element("polygonMember").addContent(polygon));
        }
        return multi;
    }

    /** The GML element of a point, line or region geometry. */
    public static Element createGeometryElement(Geometry g, String gid, CoordSys coordSys) throws Exception
    {
        if (g instanceof PointGeometry)
        {
            return createPoint(((PointGeometry)g).getPoint(new DoublePoint()), gid, coordSys);
        }
        // Anything that is not a PointGeometry is cast to VectorGeometry, and any other kind
        // throws ClassCastException.
        VectorGeometry v = (VectorGeometry)g;
        if (v.getType() == Geometry.TYPE_REGION)
        {
            // A region with exactly one list becomes a Polygon. Any other count, including zero,
            // becomes a MultiPolygon.
            return (v.getPointListCount() == 1) ? createPolygon(v, gid, coordSys) : createMultiPolygon(v, gid, coordSys);
        }
        v.rewind();
        int n = v.getPointListCount();
        if (v.getType() == Geometry.TYPE_POINT)
        {
            // All points of one list go into the coordinates of a single Point, and getNextPoints
            // on the list decides how many of them count.
            Element multi = createElement("MultiPoint", gid, coordSys);
            for (int i = 0; i < n; i++)
            {
                multi.addContent(new Element("pointMember").addContent(
                    new Element("Point").addContent(createCoordinates(v.getNextPointList()))));
            }
            return multi;
        }
        // A line with one list becomes a LineString. Zero or several lists become a
        // MultiLineString.
        if (n == 1)
        {
            return createElement("LineString", gid, coordSys).addContent(createCoordinates(v.getNextPointList()));
        }
        Element multi = createElement("MultiLineString", gid, coordSys);
        for (int i = 0; i < n; i++)
        {
            multi.addContent(new Element("lineStringMember").addContent(
                new Element("LineString").addContent(createCoordinates(v.getNextPointList()))));
        }
        return multi;
    }

    private static Element createElement(String name, String gid, CoordSys coordSys)
    {
        Element e = new Element(name);
        if (gid != null)
        {
            e.setAttribute("gid", gid);
        }
        if (coordSys != null)
        {
            // Without a coordinate system no srsName is written, and createGeometry then receives
            // whatever system its caller passes.
            e.setAttribute("srsName", coordSys.getSrsName());
        }
        return e;
    }

    private static Element createCoordinates(PointList pl) throws Exception
    {
        int n = pl.getPointCount();
        double[] c = new double[2 * n];
        // This fills c with n x,y pairs, so it must hold 2 * n values.
        pl.getNextPoints(c, 0, n);
        return createCoordinates(c, n);
    }

    private static Element createCoordinates(double[] c, int n)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; i++)
        {
            if (i > 0)
            {
                sb.append(' ');
            }
            // append(double) writes Double.toString output, for example 1.0 as "1.0" and 1.0E7 in
            // exponent form. Double.parseDouble in parseCoordinates reads both back.
            sb.append(c[2 * i]).append(',').append(c[2 * i + 1]);
        }
        return new Element("coordinates").addContent(sb.toString());
    }
}
