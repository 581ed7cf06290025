/*
 * Sends XML protocol requests over HTTP to the servlets that MapServers starts on a fresh port for
 * each test, and checks what comes back: XML for table info and capabilities, image bytes for map
 * images, and an msf feature stream for vector requests. Every map or table is built from files
 * copied into a temporary folder. The image tests count non-white pixels in boxes placed where the
 * 0..30 degree map falls on its 300 pixel device. The vector tests pair a local provider with one
 * that reaches the same table through the servlet, run identical queries on both, and compare the
 * results feature by feature.
 */
package com.zalberio.mapxtreme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.shape.ShapeDataProviderHelper;
import com.zalberio.dp.shape.ShapeTableDescHelper;
import com.zalberio.dp.tab.TABDataProviderHelper;
import com.zalberio.dp.tab.TABDataProviderTest;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.dp.tab.map.MapTextGeometry;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.jndi.namedres.NamedResource;
import com.zalberio.jndi.namedres.NamedResourceContextFactory;
import com.zalberio.mapj.MapJ;
import com.zalberio.mapxtreme.client.MapXtremeDataProvider;
import com.zalberio.mapxtreme.client.MapXtremeDataProviderRef;
import com.zalberio.mapxtreme.client.ServerCapability;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.servlet.XmlProtocolConnection;
import com.zalberio.xmlprot.XMLUtils;
import com.zalberio.xmlprot.composer.ImageRequestComposer;
import com.zalberio.xmlprot.composer.MapCommonElements;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandler;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandlerRegistry;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * XML protocol requests sent over HTTP to the MapXtremeServlet in an embedded Jetty.
 */
public class MapXtremeServletTest {

    /**
     * Gives each test a new directory. Files.copy without REPLACE_EXISTING throws if the target
     * already exists, so every tabMap or copy call gets its own newFolder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Started in start and stopped in stop, so each test has its own server on an ephemeral port
     * and its own url.
     */
    private MapServers servers;

    @Before
    public void start() throws Exception {
        servers = new MapServers();
    }

    @After
    public void stop() throws Exception {
        servers.stop();
    }

    /** Posts the envelope as the given request type; returns the connection, response pending. */
    private XmlProtocolConnection post(String type, Element envelope) throws Exception {
        // The third argument is built from the request type, so "TableInfoRequest" gives
        // "MI_XML_Protocol_TableInfoRequest_4_0".
        XmlProtocolConnection c = new XmlProtocolConnection(servers.url, type, "MI_XML_Protocol_" + type + "_4_0");
        OutputStream out = c.getOutputStream();
        new XMLOutputter().output(new Document(envelope), out);
        // Closed here so that the whole envelope is written before any caller reads the response
        // from getInputStream.
        out.close();
        return c;
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // InputStream.read returns -1 at the end and 0 only for an empty buffer, which buf never
        // is, so the loop stops exactly at the end of the stream.
        for (int n; (n = in.read(buf)) > 0;) {
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }

    @Test
    public void serverCapabilitiesAnswerInXml() throws Exception {
        // MapServers sets the preferred-encoding init parameter to ISO-8859-1, and the capability
        // lookup must report that value.
        assertEquals("ISO-8859-1", ServerCapability.getXMLEncoding(servers.url));
    }

    @Test
    public void tableInfoRequestAnswersInXml() throws Exception {
        MapJ map = MapServers.tabMap(tmp.newFolder());
        ByteArrayOutputStream def = new ByteArrayOutputStream();
        map.saveMapDefinition(def);
        // The layer comes from the map's own saved definition. It is cloned because a JDOM element
        // that still has a parent cannot be added to the new request.
        Element layer = (Element) XMLUtils.createSAXBuilder(false).build(new ByteArrayInputStream(def.toByteArray()))
                .getRootElement().getChild("MapDefinitionLayerList").getChild("MapDefinitionLayer").clone();
        Element request = new Element("TableInfoRequest").addContent(layer);
        XmlProtocolConnection c = post("TableInfoRequest", new Element("RequestEnvelope").addContent(request));
        // The actual content type is passed as the failure message; startsWith accepts a charset
        // suffix after text/xml.
        assertTrue(c.getContentType(), c.getContentType().startsWith("text/xml"));
        Element response = XMLUtils.createSAXBuilder(false).build(c.getInputStream()).getRootElement();
        c.close();
        Element info = response.getChild("TableInfoResponse");
        // The whole response is the failure message, so a fault answer is shown in full when
        // TableInfoResponse is absent.
        assertNotNull(new XMLOutputter().outputString(response), info);
        // mixed.tab has the columns NAME and VAL
        Element table = info.getChild("TableInfo");
        assertEquals("mixed", table.getChildText("TableName"));
        // JDOM returns a raw List here, so each column is cast to Element. Columns are checked by
        // position: NAME first, then VAL.
        java.util.List columns = table.getChild("AttNameTypedTuple").getChildren("AttNameTyped");
        assertEquals("NAME", ((Element) columns.get(0)).getText());
        assertEquals("VAL", ((Element) columns.get(1)).getText());
    }

    /** Requests the TAB map as an image of the given type and returns the response body. */
    private byte[] image(String type) throws Exception {
        MapJ map = MapServers.tabMap(tmp.newFolder());
        Element envelope = ImageRequestComposer.create(map, 16777216, Color.white, type).build();
        XmlProtocolConnection c = post("MapImageRequest", envelope);
        byte[] body = read(c.getInputStream());
        // The response type must equal the requested MIME type exactly, with no parameters.
        assertEquals(type, c.getContentType());
        c.close();
        return body;
    }

    /** Counts the pixels that are not white in the box. */
    private static int drawn(BufferedImage image, int x0, int y0, int x1, int y1) {
        int n = 0;
        // Both bounds are inclusive, so the box 103..117 by 183..197 holds 15 × 15 = 225 pixels.
        // The mask drops alpha, so only the RGB value decides whether a pixel is white.
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                if ((image.getRGB(x, y) & 0xffffff) != 0xffffff)
                    n++;
        return n;
    }

    @Test
    public void mapImageRequestAnswersWithTheMap() throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(image("image/png")));
        assertEquals(300, image.getWidth());
        // the square at 10..12 lies at pixels 100..120, 180..200; the corner stays white
        assertTrue(drawn(image, 103, 183, 117, 197) > 100);
        // The box 250..280, 20..50 covers about 25..28 degrees in both axes, far from the square.
        assertEquals(0, drawn(image, 250, 20, 280, 50));
    }

    @Test
    public void namedMapImageRequestAnswersWithTheMap() throws Exception {
        MapJ map = MapServers.tabMap(tmp.newFolder());
        ByteArrayOutputStream def = new ByteArrayOutputStream();
        map.saveMapDefinition(def);
        Element definition = XMLUtils.createSAXBuilder(false).build(new ByteArrayInputStream(def.toByteArray())).getRootElement();
        // The map definition is bound as "world" in a file-URI repository, and the request then
        // names that repository and entry.
        String repository = tmp.newFolder("resources").toURI().toString();
        NamedResourceContextFactory.createInitialContext(repository).bind("world", new NamedResource(definition, null, null));

        Element envelope = ImageRequestComposer.create(map, 16777216, Color.white, "image/png").build();
        Element request = envelope.getChild("MapImageRequest");
        // With the layer list removed, the square can only be drawn if the server loads the named
        // definition, so the pixel checks below test that path.
        request.removeChild("MapImageRequestLayerList");
        request.addContent(MapCommonElements.createNamedMap(repository, "world"));
        XmlProtocolConnection c = post("MapImageRequest", envelope);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(read(c.getInputStream())));
        c.close();
        assertTrue(drawn(image, 103, 183, 117, 197) > 100);
        assertEquals(0, drawn(image, 250, 20, 280, 50));
    }

    @Test
    public void imageHandlerServesEachEncoding() throws Exception {
        // All four encodings must decode and keep the 300×300 device bounds set by tabMap.
        for (String type : new String[] {"image/gif", "image/jpeg", "image/png", "image/wbmp"}) {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(image(type)));
            assertNotNull(type, image);
            assertEquals(type, 300, image.getWidth());
            assertEquals(type, 300, image.getHeight());
        }
    }

    /**
     * The table's provider read locally, and read through the servlet as a layer added with a
     * MapXtremeDataProviderRef reaches it (the Connection Url carries "remote=").
     */
    private DataProvider[] localAndRemote(DataProviderHelper helper) throws Exception {
        // The handler is picked by the helper's kind, so TAB and shape helpers each get their own
        // connection element.
        LayerXMLHandler handler = LayerXMLHandlerRegistry.getLayerXMLHandler(helper);
        Element layer = new Element("MapVectorRequestLayer").addContent(
                handler.createConnectionElement(new MapXtremeDataProviderRef(helper, servers.url), helper));
        // Index 0 is read locally and index 1 through the servlet; assertSame and the fault test
        // rely on that order.
        return new DataProvider[] {new LocalDataProviderRef(helper).locateDataProvider(null),
                new MapXtremeDataProvider(layer, servers.url, handler)};
    }

    /** The geometry as numbers: its type, then each point list's point count and coordinates. */
    private static double[] numbers(Geometry g) throws Exception {
        List<Double> n = new ArrayList<Double>();
        // A null geometry becomes {0}. For a point it gives {type, x, y}. A single ring of 5
        // points gives {type, 5, x0, y0, …, x4, y4}, which is 12 numbers.
        n.add(g == null ? 0.0 : g.getType());
        if (g instanceof PointGeometry) {
            DoublePoint p = ((PointGeometry) g).getPoint(null);
            n.addAll(Arrays.asList(p.x, p.y));
        } else if (g instanceof VectorGeometry) {
            VectorGeometry v = (VectorGeometry) g;
            // Rewinding first makes the point lists start from the first one even if the geometry
            // was read before.
            v.rewind();
            // Counting down only sets how many lists are read; they still come in getNextPointList
            // order.
            for (int i = v.getPointListCount(); i > 0; i--) {
                PointList pl = v.getNextPointList();
                // Coordinates are interleaved x, y, which is why the array is twice the point
                // count.
                double[] c = new double[2 * pl.getPointCount()];
                pl.getNextPoints(c, 0, pl.getPointCount());
                n.add((double) pl.getPointCount());
                for (double d : c) {
                    n.add(d);
                }
            }
        }
        double[] a = new double[n.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = n.get(i);
        }
        return a;
    }

    /** Compares the feature sets feature by feature: columns, keys, values and geometries. */
    private static int assertSameFeatures(String query, FeatureSet local, FeatureSet remote) throws Exception {
        TableInfo lt = local.getTableInfo();
        TableInfo rt = remote.getTableInfo();
        // Columns must match in count, name and type, position by position, before any feature is
        // compared.
        assertEquals(query, lt.getColumnCount(), rt.getColumnCount());
        for (int c = 0; c < lt.getColumnCount(); c++) {
            assertEquals(query, lt.getColumnName(c), rt.getColumnName(c));
            assertEquals(query, lt.getColumnType(c), rt.getColumnType(c));
        }
        int n = 0;
        for (Feature l; (l = local.getNextFeature()) != null; n++) {
            Feature r = remote.getNextFeature();
            String at = query + ", feature " + n;
            assertNotNull(at, r);
            assertEquals(at, l.getPrimaryKey(), r.getPrimaryKey());
            for (int c = 0; c < lt.getColumnCount(); c++) {
                assertEquals(at, l.getAttribute(c).isNull(), r.getAttribute(c).isNull());
                // Both the null flag and the string form must match, so a null and an empty value
                // are told apart.
                assertEquals(at, l.getAttribute(c).getString(), r.getAttribute(c).getString());
            }
            // the msf stream has no form for a text object's geometry: it travels as none
            double[] geometry = (l.getGeometry() instanceof MapTextGeometry) ? new double[] {0} : numbers(l.getGeometry());
            // Coordinates may differ by up to 1e-6 after passing through the stream.
            assertArrayEquals(at, geometry, numbers(r.getGeometry()), 1e-6);
        }
        assertNull(query, remote.getNextFeature());
        local.dispose();
        remote.dispose();
        // Returns the number of local features, which the callers check against expected counts.
        return n;
    }

    private static QueryParams withKeys() {
        QueryParams qp = new QueryParams();
        // Keys are requested so that assertSameFeatures can compare them and queryByPrimaryKey can
        // reuse them.
        qp.setPrimaryKey(true);
        return qp;
    }

    /**
     * Lets one lambda run unchanged against both providers.
     */
    private interface Query {
        FeatureSet on(DataProvider dp) throws Exception;
    }

    /** Runs the query locally and through the servlet; returns the number of features. */
    private static int assertSame(String name, DataProvider[] dp, Query query) throws Exception {
        return assertSameFeatures(name, query.on(dp[0]), query.on(dp[1]));
    }

    /** Runs the seven queries of a vector layer locally and through the servlet. */
    private void assertSameQueries(DataProviderHelper helper, TableDescHelper tdh) throws Exception {
        DataProvider[] dp = localAndRemote(helper);
        CoordSys cs = CoordSys.longLatWGS84;
        String[] cols = {"NAME", "VAL"};
        List<PrimaryKey> keys = new ArrayList<PrimaryKey>();
        List<AttTuple> rows = new ArrayList<AttTuple>();
        // Keys and NAME/VAL rows are collected in local read order. Later queries use rows and
        // keys 0 and 2, so each table needs at least three features.
        FeatureSet all = dp[0].queryAll(tdh, cols, cs, withKeys());
        for (Feature f; (f = all.getNextFeature()) != null;) {
            // Key and attributes are held in new objects built from the feature's, because they
            // are used after the set is disposed at 374.
            keys.add(new PrimaryKey(f.getPrimaryKey()));
            AttTuple row = new AttTuple(new Attribute(f.getAttribute(0)));
            row.add(new Attribute(f.getAttribute(1)));
            rows.add(row);
        }
        all.dispose();
        assertEquals(keys.size(), assertSame("all", dp, p -> p.queryAll(tdh, cols, cs, withKeys())));
        // The rect 9..13 encloses the square at 10..12, so at least one feature must be found.
        assertTrue(assertSame("in rect", dp, p -> p.queryInRect(tdh, cols, cs, new DoubleRect(9, 9, 13, 13), withKeys())) > 0);
        assertTrue(assertSame("at point", dp, p -> p.queryAtPoint(tdh, cols, cs, new DoublePoint(11, 11), cs, withKeys())) > 0);
        // as the map asks: the point in screen pixels, the features in the map's system
        CoordSys screen = new CoordSys(cs, new DoubleRect(0, 0, 30, 30), new DoubleRect(0, 0, 300, 300));
        DoublePoint pixel = new DoublePoint();
        new CoordTransform(cs, screen).forward(new DoublePoint(11, 11), pixel);
        assertSame("at screen point", dp, p -> p.queryAtPoint(tdh, cols, cs, pixel, screen, withKeys()));
        assertTrue(assertSame("in radius", dp,
                p -> p.queryInRadius(tdh, cols, cs, new DoublePoint(11, 11), 100, LinearUnit.kilometer, withKeys())) > 0);
        // A single row's NAME must match exactly one feature, so that name is unique in each
        // table.
        assertEquals(1, assertSame("by attribute", dp, p -> p.queryByAttribute(tdh, cols, cs, rows.get(2).get(0), "NAME", withKeys())));
        // Two rows given as value tuples over both columns must yield exactly those two features.
        assertEquals(2, assertSame("by attributes", dp, p -> p.queryByAttributes(tdh, cs, Arrays.asList(cols),
                new ArrayList<String>(Arrays.asList(cols)), null, Arrays.asList(rows.get(0), rows.get(2)), withKeys())));
        assertEquals(2, assertSame("by primary key", dp,
                p -> p.queryByPrimaryKey(tdh, cols, cs, new PrimaryKey[] {keys.get(0), keys.get(2)}, withKeys())));
    }

    @Test
    public void vectorRequestsAnswerAsTheLayerReadLocally() throws Exception {
        // The same seven queries run over a TAB table and a shapefile, so both layer handlers go
        // through the servlet.
        File tab = TABDataProviderTest.copy(tmp, TABTableDescHelper.class, "mixed.tab", "mixed.map", "mixed.dat", "mixed.id");
        assertSameQueries(new TABDataProviderHelper(tab.getPath()), new TABTableDescHelper("mixed.tab"));
        File shape = TABDataProviderTest.copy(tmp, ShapeTableDescHelper.class, "poly.shp", "poly.shx", "poly.dbf");
        assertSameQueries(new ShapeDataProviderHelper(shape.getPath()),
                new ShapeTableDescHelper("poly.shp", CoordSys.longLatWGS84, null));
    }

    /**
     * Returns the exception message; if the query succeeds, fail throws, and the return after it
     * only satisfies the compiler.
     */
    private static String failure(DataProvider dp, TableDescHelper tdh, String... columns) {
        try {
            dp.queryAll(tdh, columns, CoordSys.longLatWGS84, new QueryParams()).dispose();
        } catch (Exception e) {
            return e.getMessage();
        }
        fail("the query did not fail");
        return null;
    }

    @Test
    public void vectorRequestFaultsCarryTheMessage() throws Exception {
        File dir = TABDataProviderTest.copy(tmp, TABTableDescHelper.class, "mixed.tab", "mixed.map", "mixed.dat", "mixed.id");
        DataProvider[] dp = localAndRemote(new TABDataProviderHelper(dir.getPath()));
        TableDescHelper mixed = new TABTableDescHelper("mixed.tab");
        String unknownColumn = failure(dp[0], mixed, "NAME", "NOPE");
        assertTrue(unknownColumn, unknownColumn.contains("NOPE"));
        // The remote message must equal the local one exactly, so the server's fault text reaches
        // the client unchanged.
        assertEquals(unknownColumn, failure(dp[1], mixed, "NAME", "NOPE"));
        // missing.tab was never copied into dir, so the query fails on the absent file.
        TableDescHelper missing = new TABTableDescHelper("missing.tab");
        String missingFile = failure(dp[0], missing, "NAME");
        assertTrue(missingFile, missingFile.contains("missing.tab"));
        assertEquals(missingFile, failure(dp[1], missing, "NAME"));
    }

    /** An attribute condition on one column with a set of values finds the features of each. */
    @Test
    public void vectorRequestForAValueSetOfOneColumnFindsEachValue() throws Exception {
        File dir = TABDataProviderTest.copy(tmp, TABTableDescHelper.class, "mixed.tab", "mixed.map", "mixed.dat", "mixed.id");
        TABDataProviderHelper helper = new TABDataProviderHelper(dir.getPath());
        TableDescHelper tdh = new TABTableDescHelper("mixed.tab");
        LayerXMLHandler handler = LayerXMLHandlerRegistry.getLayerXMLHandler(helper);
        String[] cols = {"NAME"};
        // The NAME values of the first two features form the value set, and two features are
        // expected back.
        FeatureSet all = new LocalDataProviderRef(helper).locateDataProvider(null).queryAll(tdh, cols, CoordSys.longLatWGS84, new QueryParams());
        Element values = new Element("AttValueSet");
        values.addContent(MapCommonElements.createAttValue(all.getNextFeature().getAttribute(0)));
        values.addContent(MapCommonElements.createAttValue(all.getNextFeature().getAttribute(0)));
        all.dispose();
        Element conditions = new Element("QueryConditions").addContent(new Element("AttConditionSet").addContent(
                new Element("AttCondition").addContent(MapCommonElements.createAttName("NAME"))
                        .addContent(MapCommonElements.createAttOperator(com.zalberio.xmlprot.AttNameOperator.EQUALS)).addContent(values)));
        // The envelope is composed directly, so the EQUALS condition with its value set reaches
        // the servlet exactly as built. The connection element uses a local provider ref.
        Element envelope = new com.zalberio.xmlprot.composer.VectorRequestComposer(handler.createQueryElement(tdh),
                handler.createConnectionElement(new LocalDataProviderRef(helper), helper), conditions, null, tdh, cols,
                CoordSys.longLatWGS84, new QueryParams()).build();
        XmlProtocolConnection c = post("MapVectorRequest", envelope);
        // The vector response is read as an msf stream and its features are only counted.
        FeatureSet found = new com.zalberio.dp.util.msf.MsfFeatureSetReader(c.getInputStream()).getFeatureSet();
        int n = 0;
        while (found.getNextFeature() != null)
            n++;
        c.close();
        assertEquals(2, n);
    }
}
