package com.zalberio.mapj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordSysFactory;
import com.zalberio.dp.shape.ShapeTableDescHelper;
import com.zalberio.graphics.LocalRenderer;
import com.zalberio.mapdefcontainer.FileMapDefContainer;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.theme.OverrideTheme;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.composer.RenditionXml;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * poly.shp holds the squares "alpha" (0..2), "beta" (10..12) and "gamma" (20..25); the map
 * shows 0..25 on 250 pixels, so map x is pixel 10x and map y is pixel 250-10y.
 */
public class MapJTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * newFolder with the fixed name "data" fails if it is called twice in one test, so each test
     * calls this at most once.
     */
    private File shapeDir() throws Exception
    {
        File dir = tmp.newFolder("data");
        for (String n : new String[] {"poly.shp", "poly.shx", "poly.dbf"})
        {
            InputStream in = ShapeTableDescHelper.class.getResourceAsStream(n);
            Files.copy(in, new File(dir, n).toPath());
            in.close();
        }
        return dir;
    }

    /**
     * Wraps the WGS 84 coordinate system XML in an element with the given name, e.g.
     * NumericCoordSys.
     */
    private static Element crs(String parent)
    {
        return new Element(parent).addContent(CoordSysXMLCreator.createXML(CoordSys.longLatWGS84));
    }

    /**
     * A map definition with a shape layer per table (poly.shp when none is given), each drawn
     * in red by an override theme and named after its table.
     */
    private File writeMapDefinition(File dataDir, String... tables) throws Exception
    {
        Rendition red = new RenditionImpl();
        red.setValue(Rendition.FILL, Color.red);
        Element layers = new Element("MapDefinitionLayerList");
        // With no tables given, the map holds the single layer poly.shp.
        for (String table : tables.length == 0 ? new String[] {"poly.shp"} : tables)
        {
            Element theme = new Element("OverrideTheme").setAttribute("Name", "red").setAttribute("Level", "1")
                .addContent(new Element("CommonStyle").addContent(RenditionXml.toXmlAsStyle(red)));
            // The layer name is the table name without ".shp". For example, "poly.shp" gives
            // "poly" and "missing.shp" gives "missing".
            layers.addContent(new Element("MapDefinitionLayer").setAttribute("Name", table.replace(".shp", ""))
                .addContent(new Element("ServerQuery").addContent(new Element("Table").addContent(table))
                    .addContent(CoordSysXMLCreator.createXML(CoordSys.longLatWGS84)))
                .addContent(new Element("Connection").addContent(new Element("Url").addContent("shape:" + dataDir.getPath())))
                .addContent(new Element("KeyColumns"))
                .addContent(new Element("FeatureStyle").addContent(new Element("FeatureThemeList").addContent(theme))));
        }
        // The bounds 0,0 25,25 are the range that the class comment's pixel rule assumes.
        Element box = new Element("Box").setAttribute("srsName", CoordSys.longLatWGS84.getSrsName())
            .addContent(new Element("coordinates").addContent("0,0 25,25"));
        Element mapDef = new Element("MapDefinition").setAttribute("MI_XMLProtocolVersion", "MI_XML_Protocol_MapPersistence_4_0")
            .addContent(new Element("MapBounds").addContent(box))
            .addContent(new Element("MapUnits").addContent(CoordSysXMLCreator.linearUnit(LinearUnit.meter)))
            .addContent(crs("NumericCoordSys"))
            .addContent(crs("DisplayCoordSys"))
            .addContent(layers);
        // Every call writes to map.mdf, so a second call in one test overwrites the first file.
        File f = new File(tmp.getRoot(), "map.mdf");
        FileOutputStream out = new FileOutputStream(f);
        new XMLOutputter("  ", true).output(new Document(mapDef), out);
        out.close();
        return f;
    }

    /**
     * Sets the device bounds to the image size, so one device unit is one pixel. Writing the PNG
     * also checks that the image can be encoded.
     */
    private BufferedImage render(MapJ map, String fileName) throws Exception
    {
        BufferedImage image = new BufferedImage(250, 250, BufferedImage.TYPE_INT_RGB);
        map.setDeviceBounds(new DoubleRect(0, 0, 250, 250));
        map.render(new LocalRenderer(image));
        File png = new File(tmp.getRoot(), fileName);
        ImageIO.write(image, "png", png);
        assertTrue(png.length() > 0);
        return image;
    }

    /**
     * Reads the pixel under a map point by the rule in the class comment. For example, (11,11)
     * gives pixel (110,140), inside beta's 100..120 by 130..150. The mask drops the alpha byte.
     */
    private static int rgb(BufferedImage image, double x, double y)
    {
        return image.getRGB((int)(10 * x), (int)(250 - 10 * y)) & 0xffffff;
    }

    @Test
    public void loadsRendersAndSavesAMapDefinition() throws Exception
    {
        File mapDef = writeMapDefinition(shapeDir());
        MapJ map = new MapJ();
        map.loadMapDefinition(mapDef.getPath());
        assertEquals(1, map.getLayers().size());
        assertEquals("poly", map.getLayers().elementAt(0).getName());
        assertTrue(map.getLayers().elementAt(0).getThemeList().elementAt(0) instanceof OverrideTheme);

        map.setDeviceBounds(new DoubleRect(0, 0, 250, 250));
        map.setBounds(new DoubleRect(0, 0, 25, 25));
        DoubleRect bounds = map.getBounds();
        // Only the centre is checked. 12.5 is the middle of 0..25.
        assertEquals(12.5, bounds.xmin + bounds.width() / 2, 1e-6);
        double zoom = map.getZoom();
        // The tolerance is relative to the zoom. The zoom is set back before rendering, so the
        // pixel rule still holds.
        map.setZoom(zoom / 2);
        assertEquals(zoom / 2, map.getZoom(), zoom * 1e-6);
        map.setZoom(zoom);

        BufferedImage image = render(map, "map.png");
        // (11,11) lies in beta and (22.5,22.5) lies in gamma. (16,6), at pixel (160,190), lies
        // between the squares.
        assertEquals(0xff0000, rgb(image, 11, 11));
        assertEquals(0xff0000, rgb(image, 22.5, 22.5));
        assertEquals(0xffffff, rgb(image, 16, 6));

        File saved = new File(tmp.getRoot(), "saved.mdf");
        map.saveMapDefinition(saved.getPath());
        MapJ reloaded = new MapJ();
        reloaded.loadMapDefinition(saved.getPath());
        assertEquals("poly", reloaded.getLayers().elementAt(0).getName());
        assertEquals(1, reloaded.getLayers().elementAt(0).getThemeList().size());
        // Device bounds and bounds are set again, so the reloaded map's pixels follow the same
        // rule.
        reloaded.setDeviceBounds(new DoubleRect(0, 0, 250, 250));
        reloaded.setBounds(new DoubleRect(0, 0, 25, 25));
        assertEquals(0xff0000, rgb(render(reloaded, "reloaded.png"), 11, 11));

        // the same map definition stored in and fetched from a container
        FileMapDefContainer container = new FileMapDefContainer(tmp.newFolder("container").getPath());
        map.saveMapDefinition(container, "world");
        MapJ fetched = new MapJ();
        fetched.loadMapDefinition(container, "world");
        assertEquals("poly", fetched.getLayers().elementAt(0).getName());
    }

    @Test
    public void rendersSavesAndLoadsAMapShownInAnEpsgCoordSys() throws Exception
    {
        MapJ map = new MapJ();
        map.loadMapDefinition(writeMapDefinition(shapeDir()).getPath());
        // The display system is no longer lon/lat, so the x-to-10x rule does not apply. Beta's
        // pixel is taken from the map's own transform instead.
        map.setDisplayCoordSys(CoordSysFactory.createCoordSys("EPSG:32631"));
        map.setDeviceBounds(new DoubleRect(0, 0, 250, 250));
        map.setBounds(new DoubleRect(0, 0, 25, 25));
        DoublePoint beta = map.transformNumericToScreen(new DoublePoint(11, 11));
        BufferedImage image = render(map, "utm.png");
        assertEquals(0xff0000, image.getRGB((int) beta.x, (int) beta.y) & 0xffffff);

        File saved = new File(tmp.getRoot(), "utm.mdf");
        map.saveMapDefinition(saved.getPath());
        MapJ reloaded = new MapJ();
        reloaded.loadMapDefinition(saved.getPath());
        // The systems are compared with equivalent, not equals, because the reloaded one is a new
        // object built from XML.
        assertTrue(reloaded.getDisplayCoordSys().equivalent(map.getDisplayCoordSys()));
        reloaded.setDeviceBounds(new DoubleRect(0, 0, 250, 250));
        reloaded.setBounds(new DoubleRect(0, 0, 25, 25));
        // The pixel found before saving is reused, so the reloaded view must place beta at the
        // same spot.
        assertEquals(0xff0000, render(reloaded, "utm-reloaded.png").getRGB((int) beta.x, (int) beta.y) & 0xffffff);
    }

    /** A layer whose file is missing is left out; the others are drawn. */
    @Test
    public void rendersTheLayersThatDoNotFail() throws Exception
    {
        MapJ map = new MapJ();
        // missing.shp comes before poly.shp, so a failing layer must not stop the layers after it
        // from being drawn.
        map.loadMapDefinition(writeMapDefinition(shapeDir(), "missing.shp", "poly.shp").getPath());
        map.setDeviceBounds(new DoubleRect(0, 0, 250, 250));
        map.setBounds(new DoubleRect(0, 0, 25, 25));
        assertEquals(0xff0000, rgb(render(map, "partial.png"), 11, 11));
    }

    /**
     * The default view spans -180..180 on the equator: the length of the equator of the sphere
     * with WGS 84's semi-major axis, 4 x 10018754.171 m (geod +a=6378137 +b=6378137 from 0,0 to
     * 0,90); a new display system keeps that view.
     */
    @Test
    public void keepsTheWorldViewOfANewMap() throws Exception
    {
        MapJ map = new MapJ();
        // 4 x 10018754.171 = 40075016.684. The 0.01 tolerance covers the rounding of the quarter
        // length.
        assertEquals(40075016.686, map.getZoom(), 0.01);
        map.setDisplayCoordSys(CoordSys.longLatWGS84);
        assertEquals(40075016.686, map.getZoom(), 0.01);
        // The 360 degrees of width span -180..180; the centre 0 is checked next.
        assertEquals(360, map.getBounds().width(), 1e-6);
        assertEquals(0, map.getCenter().x, 1e-6);
    }

    @Test
    public void loadsAGeoset() throws Exception
    {
        File dir = tmp.newFolder("gst");
        File gst = new File(dir, "world.gst");
        PrintWriter w = new PrintWriter(gst);
        w.println("!GEOSET");
        w.println("!VERSION 100");
        w.println("begin_metadata");
        // TABLE\2 is listed before TABLE\1, yet the layers come out in table-number order: Cities
        // first.
        w.println("\"\\GEOSET\\CENTER\" = \"10,20\"");
        w.println("\"\\GEOSET\\ZOOMLEVEL\" = \"500000\"");
        // The .tab files are never created, and the geoset still gives two layers.
        w.println("\"\\TABLE\\2\\FILE\" = \"" + new File(dir, "rivers.tab").getPath() + "\"");
        w.println("\"\\TABLE\\2\\DESCRIPTION\" = \"Rivers\"");
        w.println("\"\\TABLE\\2\\ISVISIBLE\" = \"FALSE\"");
        w.println("\"\\TABLE\\1\\FILE\" = \"" + new File(dir, "cities.tab").getPath() + "\"");
        w.println("\"\\TABLE\\1\\DESCRIPTION\" = \"Cities\"");
        w.println("\"\\TABLE\\1\\ZOOM\\ISVISIBLE\" = \"TRUE\"");
        w.println("\"\\TABLE\\1\\ZOOM\\MIN\" = \"0\"");
        w.println("\"\\TABLE\\1\\ZOOM\\MAX\" = \"100000\"");
        w.println("end_metadata");
        w.close();

        MapJ map = new MapJ();
        map.loadGeoset(gst.getPath(), null, null);

        Layers layers = map.getLayers();
        assertEquals(2, layers.size());
        assertEquals("Cities", layers.elementAt(0).getName());
        assertTrue(layers.elementAt(0).isZoomLayer());
        assertEquals(100000, layers.elementAt(0).getZoomMax(), 1e-6);
        assertEquals("Rivers", layers.elementAt(1).getName());
        assertFalse(layers.elementAt(1).isVisible());
        DoublePoint center = map.getCenter();
        assertEquals(10, center.x, 1e-6);
        assertEquals(20, center.y, 1e-6);
        // The tolerance of 500 is 0.1% of the zoom level.
        assertEquals(500000, map.getZoom(), 500);

        // the filter keeps only the tables named in it
        MapJ filtered = new MapJ();
        // Only rivers.tab is kept, and its layer is named Town instead of its description Rivers.
        filtered.loadGeoset(gst.getPath(), "Town", "rivers.tab");
        assertEquals(1, filtered.getLayers().size());
        assertEquals("Town", filtered.getLayers().elementAt(0).getName());
    }

    /** A copy of the layers keeps the themes that the map definition gave and nobody read yet. */
    @Test
    public void copiedLayersKeepTheirUnreadThemes() throws Exception
    {
        MapJ map = new MapJ();
        map.loadMapDefinition(writeMapDefinition(shapeDir()).getPath());
        // The clone is made before anything calls getThemeList on the original, so the copy has to
        // carry the themes that have not been read yet.
        Layers copy = (Layers) map.getLayers().clone();
        assertEquals(1, copy.elementAt(0).getThemeList().size());
    }

    /** A container that writes another charset than the platform's keeps non-ASCII names. */
    @Test
    public void savesNonAsciiNamesInTheContainersEncoding() throws Exception
    {
        MapJ map = new MapJ();
        map.loadMapDefinition(writeMapDefinition(shapeDir()).getPath());
        map.getLayers().elementAt(0).setName("Z\u00fcrich");
        FileMapDefContainer container = new FileMapDefContainer(tmp.newFolder("latin").getPath());
        container.setEncoding(java.nio.charset.Charset.defaultCharset().name().equals("UTF-8") ? "ISO-8859-1" : "UTF-8");
        map.saveMapDefinition(container, "world");
        MapJ fetched = new MapJ();
        fetched.loadMapDefinition(container, "world");
        assertEquals("Z\u00fcrich", fetched.getLayers().elementAt(0).getName());
    }

    /** A deserialized map fires its change events again. */
    @Test
    public void aDeserializedMapCanBeZoomed() throws Exception
    {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes);
        // A fresh MapJ goes through Java serialization. The copy must still accept setZoom.
        out.writeObject(new MapJ());
        out.close();
        MapJ map = (MapJ) new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())).readObject();
        map.setZoom(1000);
        assertEquals(1000, map.getZoom(), 1e-6);
    }
}
