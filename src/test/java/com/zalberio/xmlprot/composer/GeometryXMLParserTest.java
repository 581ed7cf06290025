/*
 * Reads Box and Point elements, then writes a region to an element and back through
 * GeometryXMLParser. It checks the element's name, its srsName and the rings' points.
 */
package com.zalberio.xmlprot.composer;

import static org.junit.Assert.assertEquals;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.util.GeometryImpl;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import org.jdom.Element;
import org.junit.Test;

public class GeometryXMLParserTest
{
    @Test
    public void readsBoxesAndPointsInBothCoordinateForms()
    {
        // Corners come in any order and parseBox takes the min and max per axis, so 10,20 -5,40
        // gives x -5..10 and y 20..40.
        Element box = new Element("Box").addContent(new Element("coordinates").addContent("10,20 -5,40"));
        DoubleRect r = GeometryXMLParser.parseBox(box);
        assertEquals(-5, r.xmin, 0);
        assertEquals(20, r.ymin, 0);
        assertEquals(10, r.xmax, 0);
        assertEquals(40, r.ymax, 0);

        // The other point form: a coord element with separate X and Y children.
        Element point = new Element("Point").addContent(
            new Element("coord").addContent(new Element("X").addContent("1.5")).addContent(new Element("Y").addContent("-2")));
        DoublePoint p = GeometryXMLParser.parsePoint(point);
        assertEquals(1.5, p.x, 0);
        assertEquals(-2, p.y, 0);
    }

    @Test
    public void writesAndReadsBackARegionOfTwoRings() throws Exception
    {
        CoordSys cs = CoordSys.longLatWGS84;
        double[] outer = {0, 0, 10, 0, 10, 10, 0, 10, 0, 0};
        // A closed triangle of 4 points, with the first point repeated at the end, lying apart
        // from the square.
        double[] island = {20, 20, 30, 20, 30, 30, 20, 20};
        VectorGeometryImpl region = new VectorGeometryImpl(Geometry.TYPE_REGION, cs,
            new PointListImpl[] {new PointListImpl(outer), new PointListImpl(island)});

        // a region of one ring is a Polygon, of several rings a MultiPolygon
        assertEquals("Polygon", GeometryXMLParser.createGeometryElement(new VectorGeometryImpl(Geometry.TYPE_REGION, cs,
            new PointListImpl[] {new PointListImpl(outer)}), null, cs).getName());
        // Two rings give a MultiPolygon that carries the coordinate system's srsName.
        Element polygon = GeometryXMLParser.createGeometryElement(region, null, cs);
        assertEquals("MultiPolygon", polygon.getName());
        assertEquals(cs.getSrsName(), polygon.getAttributeValue("srsName"));

        GeometryImpl read = GeometryXMLParser.createGeometry(polygon, cs);
        assertEquals(Geometry.TYPE_REGION, read.getType());
        VectorGeometry v = (VectorGeometry)read;
        assertEquals(2, v.getPointListCount());
        PointList first = v.getNextPointList();
        // There are two doubles per point; the outer ring reads back with all 5 points, its
        // closing point kept.
        double[] pts = new double[2 * first.getPointCount()];
        first.getNextPoints(pts, 0, first.getPointCount());
        assertEquals(outer.length, pts.length);
        for (int i = 0; i < outer.length; i++)
        {
            assertEquals(outer[i], pts[i], 0);
        }
        // The island also keeps its 4 points.
        assertEquals(4, v.getNextPointList().getPointCount());
    }
}
