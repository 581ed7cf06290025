/*
 * Checks that MapXtremeDataProvider, given the servlet URL of a MapServers instance, gets table
 * metadata, column statistics and search results through that servlet. A MapServers is created
 * before each test and stopped after it. Each test builds the layer element the provider needs,
 * either from a saved map definition or from a connection element made by the layer handler, picks
 * the LayerXMLHandler for the data kind, and then queries the provider directly or through a MapJ
 * layer. The data are a TAB table, a shapefile with a date column, and a PostgreSQL table that is
 * used only when TEST_JDBC_URL is set.
 */
package com.zalberio.mapxtreme.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.jdbc.xy.XYDataProviderHelper;
import com.zalberio.dp.jdbc.xy.XYTableDescHelper;
import com.zalberio.dp.shape.ShapeDataProviderHelper;
import com.zalberio.dp.shape.ShapeTableDescHelper;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.mapj.Layer;
import com.zalberio.mapj.MapJ;
import com.zalberio.mapxtreme.MapServers;
import com.zalberio.xmlprot.XMLUtils;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandler;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandlerRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

import org.jdom.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The remote data provider asks the MapXtremeServlet, in an embedded Jetty, for the table
 * information and the column statistics of a TAB layer (metadata requests).
 */
public class MapXtremeDataProviderTest {

    /**
     * A fresh folder per test holds the data files the servers read.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MapServers servers;

    @Before
    public void start() throws Exception {
        // Its url field is the servlet address that every provider in these tests is given.
        servers = new MapServers();
    }

    @After
    public void stop() throws Exception {
        servers.stop();
    }

    @Test
    public void tableInfoAndStatisticsComeFromTheServlet() throws Exception {
        ByteArrayOutputStream def = new ByteArrayOutputStream();
        // Saves the map definition of the TAB map to bytes so that its layer element can be taken
        // out.
        MapServers.tabMap(tmp.newFolder()).saveMapDefinition(def);
        // Takes the first MapDefinitionLayer and clones it, which detaches it from the parsed
        // document before it goes to the provider.
        Element layer = (Element) XMLUtils.createSAXBuilder(false).build(new ByteArrayInputStream(def.toByteArray()))
                .getRootElement().getChild("MapDefinitionLayerList").getChild("MapDefinitionLayer").clone();
        // The handler key is the Url text before the first colon; for an Url starting "abc:" the
        // key would be "abc".
        String url = layer.getChild("Connection").getChildText("Url");
        MapXtremeDataProvider dp = new MapXtremeDataProvider(layer, servers.url,
                LayerXMLHandlerRegistry.getLayerXMLHandler(url.substring(0, url.indexOf(':'))));
        // Names the table by its file name, the same table the saved layer describes.
        TABTableDescHelper tdh = new TABTableDescHelper("mixed.tab");

        TableInfo info = dp.getTableInfo(tdh);
        // Columns come back in table order: NAME first, then VAL.
        assertEquals("NAME", info.getColumnName(0));
        assertEquals("VAL", info.getColumnName(1));

        ColumnStatistics stats = dp.queryForColumnStatistics(tdh, "VAL", QueryParams.m_defaultQP);
        // VAL holds 10, 20, 30, 40 and 50
        assertEquals(5, stats.getCount());
        assertEquals("10", stats.getMin().toString());
        assertEquals("50", stats.getMax().toString());
        // The mean is (10 + 20 + 30 + 40 + 50) / 5 = 150 / 5 = 30.
        assertEquals(30.0, stats.getMean(), 1e-9);
    }

    /** dated.shp has the date column DT: 1999-12-31 and 2024-01-15, read as noon of their day. */
    @Test
    public void dateStatisticsComeFromTheServlet() throws Exception {
        File dir = tmp.newFolder();
        // Copies the three parts of the shapefile from the test resources next to
        // ShapeTableDescHelper; try-with-resources closes each stream.
        for (String ext : new String[] {".shp", ".shx", ".dbf"}) {
            try (InputStream in = ShapeTableDescHelper.class.getResourceAsStream("dated" + ext)) {
                Files.copy(in, new File(dir, "dated" + ext).toPath());
            }
        }
        ShapeTableDescHelper tdh = new ShapeTableDescHelper("dated.shp", CoordSys.longLatWGS84, null);
        MapJ map = new MapJ();
        // A local layer on the copied folder; saving the map yields a layer element whose
        // connection points at that folder.
        map.getLayers().add(new LocalDataProviderRef(new ShapeDataProviderHelper(dir.getPath())), tdh, "dated");
        ByteArrayOutputStream def = new ByteArrayOutputStream();
        map.saveMapDefinition(def);
        Element layer = (Element) XMLUtils.createSAXBuilder(false).build(new ByteArrayInputStream(def.toByteArray()))
                .getRootElement().getChild("MapDefinitionLayerList").getChild("MapDefinitionLayer").clone();
        MapXtremeDataProvider dp = new MapXtremeDataProvider(layer, servers.url,
                LayerXMLHandlerRegistry.getLayerXMLHandler("shape"));

        ColumnStatistics stats = dp.queryForColumnStatistics(tdh, "DT", QueryParams.m_defaultQP);
        // clear() zeroes every field, milliseconds included, so the Date compares exactly. The
        // times are set in the JVM's default time zone.
        Calendar noon = Calendar.getInstance();
        noon.clear();
        noon.set(1999, Calendar.DECEMBER, 31, 12, 0, 0);
        assertEquals(noon.getTime(), stats.getMin().getDate());
        noon.set(2024, Calendar.JANUARY, 15, 12, 0, 0);
        assertEquals(noon.getTime(), stats.getMax().getDate());
        assertEquals(2, stats.getCount());
    }

    /**
     * A search with no query params that names the key column takes the key in its own query;
     * the next search with no query params, for NAME alone, gets NAME alone. Needs the
     * PostgreSQL database named by TEST_JDBC_URL.
     */
    @Test
    public void keyColumnAskedWithDefaultParamsLeavesTheDefaultsAlone() throws Exception {
        // assumeTrue skips the test instead of failing it when no database is configured.
        String url = System.getenv("TEST_JDBC_URL");
        assumeTrue(url != null);
        try (Connection con = DriverManager.getConnection(url); Statement st = con.createStatement()) {
            // A schema named after the user, put on the search path, receives the unqualified
            // table. PostgreSQL's default search path includes the "$user" schema, so other
            // connections find the table there too.
            st.execute("CREATE SCHEMA IF NOT EXISTS \"" + con.getMetaData().getUserName() + "\"");
            st.execute("SET search_path TO \"" + con.getMetaData().getUserName() + "\"");
            // Dropping first means every run starts with exactly the two inserted rows.
            st.execute("DROP TABLE IF EXISTS mxdp_cities");
            st.execute("CREATE TABLE mxdp_cities (id integer PRIMARY KEY, name varchar(20), x double precision, y double precision)");
            st.execute("INSERT INTO mxdp_cities VALUES (1, 'Alpha', 2.5, 1.0), (2, 'Beta', 8.0, 9.5)");
        }
        XYDataProviderHelper helper = new XYDataProviderHelper(url, null, "org.postgresql.Driver");
        LayerXMLHandler handler = LayerXMLHandlerRegistry.getLayerXMLHandler(helper);
        // The provider gets a MapVectorRequestLayer whose connection element the handler builds
        // for a reference to the servlet URL.
        MapXtremeDataProvider dp = new MapXtremeDataProvider(new Element("MapVectorRequestLayer").addContent(
                handler.createConnectionElement(new MapXtremeDataProviderRef(helper, servers.url), helper)), servers.url, handler);
        // the servlet runs in this JVM, so a MapXtremeDataProviderRef would read the table locally
        DataProviderRef remote = new DataProviderRef() {
            // Returns the same remote provider for any name, so every search of the layer goes
            // through the servlet.
            public DataProvider locateDataProvider(String name) { return dp; }
            public DataProviderHelper getDataProviderHelper() { return helper; }
            public void setDataProviderHelper(DataProviderHelper h) { }
            public String getURLString() { return servers.url; }
        };
        // An XY table with id as its key column and x and y as coordinate columns.
        Layer layer = new MapJ().getLayers().add(remote, new XYTableDescHelper("mxdp_cities", false, "x", "y",
                new String[] {"id"}, null, RenditionType.none, null, RenditionType.none, CoordSys.longLatWGS84, null), "cities");

        // Asks for the key column id along with name, so two columns come back.
        FeatureSet both = layer.searchAll(new Vector(Arrays.asList("id", "name")), null);
        assertEquals(2, both.getTableInfo().getColumnCount());
        // Disposed before the next search on the same layer.
        both.dispose();
        // If the first search had added the key to the default query params, this result would
        // hold two columns and not name alone.
        FeatureSet names = layer.searchAll(new Vector(Arrays.asList("name")), null);
        assertEquals(1, names.getTableInfo().getColumnCount());
        assertEquals("name", names.getTableInfo().getColumnName(0));
        names.dispose();
    }
}
