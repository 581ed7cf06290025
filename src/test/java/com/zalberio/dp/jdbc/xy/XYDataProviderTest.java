/*
 * Builds a PostgreSQL table of five cities with x and y columns, one with a NULL x, then reads it
 * as point features through XY data providers made in several ways: from a layer XML element
 * through the "xy" handler, from helpers added to a map's layers, through a connection pool, and
 * directly. The read helper turns a feature set into a sorted name to "x,y" map that the tests
 * compare as strings. Other tests cover region searches, drawing a reloaded map and adding a row
 * to a table in another schema.
 */
package com.zalberio.dp.jdbc.xy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.MIConnectionPoolManager;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.mapj.Layer;
import com.zalberio.mapj.MapJ;
import com.zalberio.theme.OverrideTheme;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandler;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandlerRegistry;
import com.zalberio.graphics.LocalRendererTest;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import org.jdom.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An XY layer (points from a table's x and y columns) read through the "xy" layer handler of
 * the registry, searched by rectangle and by attribute. Needs a PostgreSQL database named by
 * the system property test.jdbc.url or the environment variable TEST_JDBC_URL.
 */
public class XYDataProviderTest
{
    private static final CoordSys CS = CoordSys.longLatWGS84;
    private static String url;

    @BeforeClass
    public static void createTable() throws Exception
    {
        // The property wins over the environment variable; with neither, assumeTrue skips every
        // test instead of failing it.
        url = System.getProperty("test.jdbc.url", System.getenv("TEST_JDBC_URL"));
        assumeTrue(url != null);
        Class.forName("org.postgresql.Driver");
        Connection con = DriverManager.getConnection(url);
        try
        {
            Statement st = con.createStatement();
            // unqualified names resolve to the schema named after the user, where the table
            // metadata is looked up
            st.execute("CREATE SCHEMA IF NOT EXISTS \"" + con.getMetaData().getUserName() + "\"");
            st.execute("SET search_path TO \"" + con.getMetaData().getUserName() + "\"");
            // Dropping and recreating the table resets the five rows on each run.
            st.execute("DROP TABLE IF EXISTS xy_cities");
            st.execute("CREATE TABLE xy_cities (id integer PRIMARY KEY, name varchar(20), x double precision, y double precision)");
            // Delta lies left of the searched x range and Gamma right of it; Epsilon's NULL x is
            // there for the row-without-a-point test.
            st.execute("INSERT INTO xy_cities VALUES (1, 'Alpha', 2.5, 1.0), (2, 'Beta', 8.0, 9.5), "
                    + "(3, 'Gamma', 15.0, 3.0), (4, 'Delta', -4.0, 6.0), (5, 'Epsilon', NULL, 6.0)");
            st.close();
        }
        finally
        {
            // Closing in finally releases the connection even when a setup statement fails.
            con.close();
        }
    }

    private static Element layerElement()
    {
        // The element mirrors a layer request: a Connection with the "xy:"-prefixed URL and the
        // driver class as a property, a ServerQuery naming the table, its x and y columns and the
        // coordinate system, and the key column id.
        Element layer = new Element("MapVectorRequestLayer");
        Element connection = new Element("Connection");
        connection.addContent(new Element("Url").addContent("xy:" + url));
        Element props = new Element("PropertySet");
        Element driver = new Element("Property");
        driver.setAttribute("Name", "driverclass");
        driver.setAttribute("Value", "org.postgresql.Driver");
        props.addContent(driver);
        connection.addContent(props);
        layer.addContent(connection);

        Element query = new Element("ServerQuery");
        query.addContent(new Element("Table").addContent("xy_cities"));
        Element geometry = new Element("TableGeometry");
        Element xy = new Element("XYColumns");
        xy.addContent(new Element("XColumn").addContent("x"));
        xy.addContent(new Element("YColumn").addContent("y"));
        geometry.addContent(xy);
        geometry.addContent(CoordSysXMLCreator.createXML(CS));
        query.addContent(geometry);
        layer.addContent(query);
        layer.addContent(new Element("KeyColumns").addContent(new Element("AttName").addContent("id")));
        return layer;
    }

    /** name -> "x,y" of the features of a set */
    private static Map read(FeatureSet fs) throws Exception
    {
        // The column index is looked up once, before the loop, from the set's table info.
        int name = fs.getTableInfo().getColumnIndex("name");
        // A TreeMap keeps the names sorted, so toString gives the order the expected strings use.
        Map found = new TreeMap();
        Feature f;
        while ((f = fs.getNextFeature()) != null)
        {
            DoublePoint p = ((PointGeometry) f.getGeometry()).getPoint(null);
            found.put(f.getAttribute(name).getString(), p.x + "," + p.y);
        }
        // Each set is disposed once it has been read to its end.
        fs.dispose();
        return found;
    }

    @Test
    public void searchByRectangleAndByAttribute() throws Exception
    {
        LayerXMLHandler handler = LayerXMLHandlerRegistry.getLayerXMLHandler("xy");
        Element layer = layerElement();
        // The data provider comes from the Connection child alone, the table description from the
        // whole layer element.
        DataProvider dp = handler.createDataProvider(layer.getChild("Connection"));
        TableDescHelper tdh = handler.createTableDescHelper(layer);
        QueryParams qp = new QueryParams();
        qp.setGeometry(true);
        String[] columns = {"name"};

        Map inRect = read(dp.queryInRect(tdh, columns, CS, new DoubleRect(0, 0, 10, 10), qp));
        // In the rectangle 0..10, Alpha (2.5, 1) and Beta (8, 9.5) lie inside; Gamma (x 15), Delta
        // (x -4) and Epsilon (no x) do not.
        assertEquals("{Alpha=2.5,1.0, Beta=8.0,9.5}", inRect.toString());

        Map byName = read(dp.queryByAttribute(tdh, columns, CS, new Attribute("Gamma"), "name", qp));
        assertEquals("{Gamma=15.0,3.0}", byName.toString());
    }

    /** A row whose x is NULL has no point, not one at the origin. */
    @Test
    public void rowWithANullCoordinateHasNoPoint() throws Exception
    {
        LayerXMLHandler handler = LayerXMLHandlerRegistry.getLayerXMLHandler("xy");
        Element layer = layerElement();
        DataProvider dp = handler.createDataProvider(layer.getChild("Connection"));
        QueryParams qp = new QueryParams();
        qp.setGeometry(true);
        FeatureSet fs = dp.queryByAttribute(handler.createTableDescHelper(layer), new String[] {"name"}, CS,
                new Attribute("Epsilon"), "name", qp);
        Feature f = fs.getNextFeature();
        // With x NULL the row still comes back as a feature with its name, only without a
        // geometry.
        assertNull(f.getGeometry());
        assertEquals("Epsilon", f.getAttribute(fs.getTableInfo().getColumnIndex("name")).getString());
        fs.dispose();
    }

    @Test
    public void regionSearchKeepsThePointsInsideTheRegion() throws Exception
    {
        LayerXMLHandler handler = LayerXMLHandlerRegistry.getLayerXMLHandler("xy");
        Element layer = layerElement();
        DataProvider dp = handler.createDataProvider(layer.getChild("Connection"));
        TableDescHelper tdh = handler.createTableDescHelper(layer);
        // a triangle whose bounds (0..10) hold Alpha (2.5, 1) and Beta (8, 9.5); only Alpha is inside
        VectorGeometryImpl triangle = new VectorGeometryImpl(3, CS,
                new PointListImpl[] {new PointListImpl(new double[] {0, 0, 10, 0, 0, 10, 0, 0})});
        QueryParams qp = new QueryParams();
        // With entire, only points inside the triangle are kept; its slanted side is x + y = 10,
        // and Alpha's 2.5 + 1 is below 10 while Beta's 8 + 9.5 is not.
        qp.setSearchType(SearchType.entire);
        assertEquals("{Alpha=2.5,1.0}", read(dp.queryInRegion(tdh, new String[] {"name"}, CS, triangle, qp)).toString());
        // With mbr the triangle's bounding box 0..10 is tested instead, so Beta is found as well.
        qp.setSearchType(SearchType.mbr);
        assertEquals("{Alpha=2.5,1.0, Beta=8.0,9.5}",
                read(dp.queryInRegion(tdh, new String[] {"name"}, CS, triangle, qp)).toString());
    }

    /** the number of pixels in a box that are not white */
    private static int drawn(BufferedImage image, int x0, int y0, int x1, int y1)
    {
        int n = 0;
        // Both box bounds are inclusive: 75..85 covers 11 columns.
        for (int x = x0; x <= x1; x++)
        {
            for (int y = y0; y <= y1; y++)
            {
                // The mask drops the alpha byte, so only the colour decides whether a pixel counts
                // as white.
                if ((image.getRGB(x, y) & 0xffffff) != 0xffffff)
                {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void layerIsDrawnFromItsMapDefinition() throws Exception
    {
        MapJ map = new MapJ();
        map.setDisplayCoordSys(CS);
        // The helper gets the plain JDBC URL and the driver class, with no XML element involved.
        Layer layer = map.getLayers().add(new LocalDataProviderRef(new XYDataProviderHelper(url, null, "org.postgresql.Driver")),
                new XYTableDescHelper("xy_cities", false, "x", "y", new String[] {"id"}, null, RenditionType.none,
                        null, RenditionType.none, CS, null), "cities");
        // points have no style of their own: a theme gives them a red "X" symbol
        Rendition symbol = new RenditionImpl();
        symbol.setValue(Rendition.SYMBOL_MODE, Rendition.SymbolMode.FONT);
        symbol.setValue(Rendition.SYMBOL_STRING, "X");
        symbol.setValue(Rendition.FONT_FAMILY, "SansSerif");
        symbol.setValue(Rendition.FONT_SIZE, new Distance(12, LinearUnit.point));
        symbol.setValue(Rendition.SYMBOL_FOREGROUND, Color.red);
        layer.getThemeList().add(new OverrideTheme(symbol, "cities"));
        // The map is reloaded before drawing, so what is drawn comes from the saved map
        // definition, layer and theme included, not from the objects built here.
        MapJ loaded = LocalRendererTest.reload(map);
        assertEquals(1, loaded.getLayers().size());
        loaded.setDisplayCoordSys(CS);
        // Draws the region 0..30 in CS on a 300 by 300 image, 10 pixels per unit.
        BufferedImage image = LocalRendererTest.draw(loaded, new DoubleRect(0, 0, 30, 30), 300, 300);
        // map 0..30 on 300 pixels: Beta (8, 9.5) at pixel (80, 205), Gamma (15, 3) at (150, 270)
        assertTrue(drawn(image, 75, 200, 85, 210) > 0);
        assertTrue(drawn(image, 145, 265, 155, 275) > 0);
        // The box 250..280 by 20..50 maps to x 25..28 and y 25..28, where no city lies, so it
        // stays white.
        assertEquals(0, drawn(image, 250, 20, 280, 50));
    }

    @Test
    public void layerTakesItsConnectionsFromThePoolsOfTheMap() throws Exception
    {
        MapJ map = new MapJ();
        // The map's own pool manager is kept so the finally block can put it back.
        MIConnectionPoolManager shared = map.getConnectionPoolManager();
        MIConnectionPoolManager manager = new MIConnectionPoolManager();
        // Pools the test URL under the name xy_test_pool, which the helper below reaches as
        // "jdbc:mipool:xy_test_pool".
        manager.poolConnections("xy_test_pool", "org.postgresql.Driver", url, true, new Properties(), 1, 2, 300);
        map.setConnectionPoolManager(manager);
        try
        {
            // The helper gets no driver class, only the pool URL, so its connection has to come
            // through the manager set on the map.
            Layer layer = map.getLayers().add(new LocalDataProviderRef(new XYDataProviderHelper("jdbc:mipool:xy_test_pool", null, null)),
                    new XYTableDescHelper("xy_cities", false, "x", "y", new String[] {"id"}, null, RenditionType.none,
                            null, RenditionType.none, CS, null), "cities");
            assertEquals("{Gamma=15.0,3.0}", read(layer.searchByAttribute(new Vector(Arrays.asList("name")), "name",
                    new Attribute("Gamma"), new QueryParams())).toString());
        }
        finally
        {
            // Putting the map's manager back and disposing the test one happen even when the
            // search fails.
            map.setConnectionPoolManager(shared);
            manager.dispose();
        }
    }

    @Test
    public void addedFeatureGoesIntoTheTableOfItsOwner() throws Exception
    {
        // The table goes into a schema of its own, xy_owner, and is dropped first so the added row
        // is the only one.
        try (Connection con = DriverManager.getConnection(url); Statement st = con.createStatement())
        {
            st.execute("CREATE SCHEMA IF NOT EXISTS xy_owner");
            st.execute("DROP TABLE IF EXISTS xy_owner.xy_towns");
            st.execute("CREATE TABLE xy_owner.xy_towns (id integer PRIMARY KEY, name varchar(20), x double precision, y double precision)");
        }
        XYDataProvider dp = new XYDataProvider(url, new Properties(), "org.postgresql.Driver");
        // The last argument names the owner xy_owner, whose table receives the feature rather than
        // the one on the search path.
        TableDescHelper tdh = new XYTableDescHelper("xy_towns", false, "x", "y", new String[] {"id"}, null,
                RenditionType.none, null, RenditionType.none, CS, "xy_owner");
        // The feature has key 5 and no geometry; its attributes follow the columns id, name, x, y,
        // so 1.5 and 2.5 land in x and y.
        dp.addFeature(tdh, new FeatureImpl(new PrimaryKey(new Attribute(5)), null, new Attribute[] {new Attribute(5),
                new Attribute("Eta"), new Attribute(1.5), new Attribute(2.5)}, null, null, null));
        QueryParams qp = new QueryParams();
        qp.setGeometry(true);
        // Reading all rows finds just Eta, with its point built from the x and y columns it was
        // written to.
        assertEquals("{Eta=1.5,2.5}", read(dp.queryAll(tdh, new String[] {"name"}, CS, qp)).toString());
    }
}
