/*
 * Each test builds a layer element by hand, opens it through the registry's databinding handler
 * and compares what the joined features carry. createTable runs once before all tests and refills
 * five PostgreSQL tables, so every run starts from the same rows. tables() copies the four places
 * files into a new temporary folder on each call, and layer() writes that folder and the JDBC URL
 * into one connection element next to the join query. Results go into sorted maps and sets, so the
 * assertions do not depend on the order in which features come back, and every feature set is
 * disposed after reading.
 */
package com.zalberio.dp.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.theme.RangedTheme;
import com.zalberio.theme.ThemeList;
import com.zalberio.xmlprot.composer.DataProviderFactory;
import com.zalberio.xmlprot.composer.MapCommonElements;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandler;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandlerRegistry;

import java.awt.Color;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import org.jdom.Element;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A data bound layer read through the "databinding" layer handler of the registry: the features
 * of places.tab (NAME pt, line, poly, label, pt2) get the columns of a database table joined by
 * name. Needs a PostgreSQL database named by the system property test.jdbc.url or the
 * environment variable TEST_JDBC_URL.
 */
public class DataBindingDataProviderTest
{
    private static String url;

    /**
     * JUnit gives each test its own root folder and deletes it afterwards, so copies made by
     * tables() never outlive their test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void createTable() throws Exception
    {
        // The system property wins; the environment variable is used only when the property is
        // unset, and both absent leaves null.
        url = System.getProperty("test.jdbc.url", System.getenv("TEST_JDBC_URL"));
        // A false assumption marks every test of the class as skipped rather than failed when no
        // database is named.
        assumeTrue(url != null);
        // Loads the PostgreSQL driver so that DriverManager can serve the URL here and in the
        // providers.
        Class.forName("org.postgresql.Driver");
        Connection con = DriverManager.getConnection(url);
        try
        {
            Statement st = con.createStatement();
            // Dropping first keeps rows from an earlier run from piling up and changing the
            // expected values.
            st.execute("DROP TABLE IF EXISTS place_stats");
            st.execute("CREATE TABLE place_stats (place varchar(20), pop integer)");
            // 'nowhere' matches no feature, and label and line get no row. The expected map shows
            // that an unmatched row adds no feature and an unmatched feature stays.
            st.execute("INSERT INTO place_stats VALUES ('pt', 100), ('poly', 250), ('pt2', 75), ('nowhere', 1)");
            st.execute("DROP TABLE IF EXISTS place_visits");
            st.execute("CREATE TABLE place_visits (place varchar(20), visitors numeric(8, 0))");
            // pt has two rows and poly three, so the aggregation test expects one sum per feature
            // rather than one feature per row.
            st.execute("INSERT INTO place_visits VALUES ('pt', 3), ('pt', 4), ('poly', 10), ('poly', 1), ('poly', 2)");
            st.execute("DROP TABLE IF EXISTS place");
            // A table called place, whose name is the start of places, for
            // joinTableNamedLikeTheStartOfTheGeoTable.
            st.execute("CREATE TABLE place (place varchar(20), pop integer)");
            st.execute("INSERT INTO place VALUES ('pt', 100), ('poly', 250)");
            st.execute("DROP TABLE IF EXISTS place_style");
            st.execute("CREATE TABLE place_style (place varchar(20), style varchar(40), lbl varchar(40))");
            // Only poly has a style row. Its Symbol clause is what renditionColumnStylesItsFeature
            // expects to give a red symbol foreground.
            st.execute("INSERT INTO place_style VALUES ('poly', 'Symbol (35,16711680,12)', 'Font (\"Arial\",0,9,0)')");
            st.execute("DROP TABLE IF EXISTS place_codes");
            st.execute("CREATE TABLE place_codes (code varchar(10), place varchar(20))");
            // '007' and '7' are equal as numbers, so only a text comparison can tell pt from poly.
            st.execute("INSERT INTO place_codes VALUES ('007', 'pt'), ('7', 'poly')");
            st.close();
        }
        finally
        {
            // Closed in finally so that a failing statement does not leave the connection open.
            con.close();
        }
    }

    private File tables() throws Exception
    {
        // A new folder on each call, so the copy below never meets a file of the same name, which
        // Files.copy would refuse.
        File dir = tmp.newFolder();
        for (String ext : new String[] {"tab", "map", "dat", "id"})
        {
            // Resolved relative to this class's package, so the places files must sit beside the
            // test class.
            InputStream in = getClass().getResourceAsStream("places." + ext);
            Files.copy(in, new File(dir, "places." + ext).toPath());
            in.close();
        }
        return dir;
    }

    private Element layer(String query) throws Exception
    {
        Element layer = new Element("MapVectorRequestLayer");
        Element connection = new Element("Connection");
        // The handler reads both sources from this one string: the TAB folder after tab: and the
        // JDBC URL after joinsource=.
        connection.addContent(new Element("Url").addContent(
                "databinding:geosource=tab:" + tables().getPath() + "joinsource=" + url));
        Element props = new Element("PropertySet");
        Element driver = new Element("Property");
        // The property name carries the same joinsource= prefix as the URL part whose driver it
        // names.
        driver.setAttribute("Name", "joinsource=driverclass");
        driver.setAttribute("Value", "org.postgresql.Driver");
        props.addContent(driver);
        connection.addContent(props);
        layer.addContent(connection);
        // The join SQL goes in ServerQuery/Table; its WHERE clause pairs the geo column with the
        // key column of the database table.
        layer.addContent(new Element("ServerQuery").addContent(new Element("Table").addContent(query)));
        return layer;
    }

    @Test
    public void tableColumnsAreJoinedToFeaturesByKey() throws Exception
    {
        Element layer = layer("SELECT * FROM places, place_stats WHERE places.NAME=place_stats.place");
        LayerXMLHandler handler = LayerXMLHandlerRegistry.getLayerXMLHandler("databinding");
        // The provider needs only the Connection element. The table helper gets the whole layer
        // because it reads the ServerQuery.
        DataProvider dp = handler.createDataProvider(layer.getChild("Connection"));
        TableDescHelper tdh = handler.createTableDescHelper(layer);

        // The bound column pop is asked for by name, just like the geo table's own NAME column.
        FeatureSet fs = dp.queryAll(tdh, new String[] {"NAME", "pop"}, CoordSys.longLatWGS84, new QueryParams());
        TableInfo ti = fs.getTableInfo();
        // Column positions come from the result's TableInfo instead of being taken as the order of
        // the requested names.
        int name = ti.getColumnIndex("NAME");
        int pop = ti.getColumnIndex("pop");
        Map joined = new TreeMap();
        Feature f;
        while ((f = fs.getNextFeature()) != null)
        {
            // Names are trimmed before they become keys. The TreeMap keeps keys sorted, which
            // fixes the order of toString below.
            joined.put(f.getAttribute(name).getString().trim(), f.getAttribute(pop).getString());
        }
        fs.dispose();
        // features without a row keep empty bound columns
        assertEquals("{label=, line=, poly=250, pt=100, pt2=75}", joined.toString());

        // a ranged theme on the bound column: up to 100 blue, up to 300 red
        Vector breaks = new Vector();
        // The breaks 100 and 300 give two ranges. pt at exactly 100 is expected blue, so a break
        // belongs to the range below it.
        breaks.add(new com.zalberio.dp.Attribute(100));
        breaks.add(new com.zalberio.dp.Attribute(300));
        Vector renditions = new Vector();
        renditions.add(fill(Color.blue));
        renditions.add(fill(Color.red));
        ThemeList themes = new ThemeList();
        themes.add(new RangedTheme("pop", breaks, renditions, "population"));
        // The theme list is written as XML against the provider's table info, and the layer
        // element now carries it as a FeatureStyle.
        layer.addContent(new Element("FeatureStyle").addContent(
                MapCommonElements.createFeatureThemeList(themes.iterator(), dp.getTableInfo(tdh), false)));
        // A second provider is built from the whole layer, FeatureStyle included. Only NAME is
        // queried, yet the fill follows pop through the theme.
        DataProvider themed = DataProviderFactory.create(layer, "places");
        fs = themed.queryAll(tdh, new String[] {"NAME"}, CoordSys.longLatWGS84, new QueryParams());
        Map colors = new TreeMap();
        while ((f = fs.getNextFeature()) != null)
        {
            Rendition r = f.getRendition();
            // A feature with no rendition is stored as null. label and line have no pop, and they
            // are never asserted.
            colors.put(f.getAttribute(0).getString().trim(), r == null ? null : r.getValue(Rendition.FILL));
        }
        fs.dispose();
        // poly at 250 lies above 100 and up to 300, so it is red; pt at 100 and pt2 at 75 are
        // blue.
        assertEquals(Color.red, colors.get("poly"));
        assertEquals(Color.blue, colors.get("pt"));
        assertEquals(Color.blue, colors.get("pt2"));
    }

    @Test
    public void severalRowsOfAKeyAreAggregated() throws Exception
    {
        // SUM in the join query turns several rows of one key into a single value per feature.
        Element layer = layer("SELECT SUM(visitors) FROM places, place_visits WHERE places.NAME=place_visits.place");
        LayerXMLHandler handler = LayerXMLHandlerRegistry.getLayerXMLHandler("databinding");
        DataProvider dp = handler.createDataProvider(layer.getChild("Connection"));
        TableDescHelper tdh = handler.createTableDescHelper(layer);
        // The aggregated column is asked for by its plain name, visitors, not by SUM(visitors).
        FeatureSet fs = dp.queryAll(tdh, new String[] {"visitors"}, CoordSys.longLatWGS84, new QueryParams());
        TableInfo ti = fs.getTableInfo();
        int visitors = ti.getColumnIndex("visitors");
        // pt has 3 + 4 visitors, poly 10 + 1 + 2, the other features none
        Set sums = new TreeSet();
        Feature f;
        while ((f = fs.getNextFeature()) != null)
        {
            // The set keeps the empty value of the three features without rows only once.
            sums.add(f.getAttribute(visitors).getString());
        }
        fs.dispose();
        // Strings sort by character, so "13.0" comes before "7.0"; the sums come back with a
        // decimal part.
        assertEquals("[, 13.0, 7.0]", sums.toString());
    }

    /**
     * A rendition with nothing set but its fill colour, one for each range of the theme.
     */
    private static Rendition fill(Color c)
    {
        Rendition r = new RenditionImpl();
        r.setValue(Rendition.FILL, c);
        return r;
    }

    /** The join table's name is also the start of the geo table's name. */
    @Test
    public void joinTableNamedLikeTheStartOfTheGeoTable() throws Exception
    {
        Element layer = layer("SELECT * FROM places, place WHERE places.NAME=place.place");
        LayerXMLHandler handler = LayerXMLHandlerRegistry.getLayerXMLHandler("databinding");
        DataProvider dp = handler.createDataProvider(layer.getChild("Connection"));
        // The values are read by position here, in the order of the requested names NAME and pop.
        FeatureSet fs = dp.queryAll(handler.createTableDescHelper(layer), new String[] {"NAME", "pop"},
                CoordSys.longLatWGS84, new QueryParams());
        Map joined = new TreeMap();
        Feature f;
        while ((f = fs.getNextFeature()) != null)
        {
            joined.put(f.getAttribute(0).getString().trim(), f.getAttribute(1).getString());
        }
        fs.dispose();
        assertEquals("250", joined.get("poly"));
        assertEquals("100", joined.get("pt"));
    }

    /** The style of a rendition column followed by another bind column reaches its feature. */
    @Test
    public void renditionColumnStylesItsFeature() throws Exception
    {
        Element layer = layer("SELECT * FROM places, place_style WHERE places.NAME=place_style.place");
        LayerXMLHandler handler = LayerXMLHandlerRegistry.getLayerXMLHandler("databinding");
        DataProvider dp = handler.createDataProvider(layer.getChild("Connection"));
        // The table helper is assembled by hand. It reuses the TAB helper the handler built and
        // adds a JDBC helper with style and lbl as MapBasic rendition columns, keyed NAME to
        // place.
        TableDescHelper tdh = new DataBindingTableDescHelper(
                ((DataBindingTableDescHelper) handler.createTableDescHelper(layer)).getTABTableDescHelper(),
                new JDBCTableDescHelper("place_style", null, "style", RenditionType.mapbasic, "lbl", RenditionType.mapbasic),
                new String[] {"NAME"}, new String[] {"place"});
        FeatureSet fs = dp.queryAll(tdh, new String[] {"NAME"}, CoordSys.longLatWGS84, new QueryParams());
        Feature f;
        // The empty loop only skips features, leaving f on poly.
        while (!(f = fs.getNextFeature()).getAttribute(0).getString().trim().equals("poly"))
        {
        }
        // The rendition is read before dispose, while the feature set is still open.
        Object color = f.getRendition().getValue(Rendition.SYMBOL_FOREGROUND);
        fs.dispose();
        assertEquals(Color.red, color);
    }

    /** A text key that reads as a number is looked up as text, leading zeros and all. */
    @Test
    public void numericLookingTextKeyIsMatchedAsText() throws Exception
    {
        // A plain JDBC provider with no databinding layer and empty connection properties.
        JDBCDataProvider dp = new JDBCDataProvider(url, new java.util.Properties(), "org.postgresql.Driver");
        // Looks up place_codes by its code column with the text attribute "007" and returns the
        // place column. Only pt's row has that exact text.
        FeatureSet fs = dp.queryByAttribute(new JDBCTableDescHelper("place_codes", null), new String[] {"place"},
                null, new com.zalberio.dp.Attribute("007"), "code", new QueryParams());
        Set places = new TreeSet();
        Feature f;
        while ((f = fs.getNextFeature()) != null)
        {
            places.add(f.getAttribute(0).getString());
        }
        fs.dispose();
        assertEquals("[pt]", places.toString());
    }
}
