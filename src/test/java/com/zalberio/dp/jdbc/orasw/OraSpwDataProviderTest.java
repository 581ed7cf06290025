/*
 * Sets up a PostgreSQL table holding one point and one square as HG blobs, then drives an Oracle
 * SpatialWare provider against it. Spatial searches go through RecordingDriver.sentBy, which
 * expects the database to reject them and returns the SQL and bound values last sent; the
 * attribute search runs for real and its row is decoded. A second test reaches the same table
 * through a map layer on the plain URL.
 */
package com.zalberio.dp.jdbc.orasw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assume.assumeTrue;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PointList;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.jdbc.RecordingDriver;
import com.zalberio.dp.jdbc.soa.blob.HGBlobConverter;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.mapj.Layer;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandler;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandlerRegistry;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An Oracle SpatialWare layer: its provider, made through the "oraspw" layer handler, reaches
 * PostgreSQL through the "jdbc:spatialj:" URL its helper builds, with its statements recorded.
 * PostgreSQL has no SpatialWare functions, so spatial searches stop there and only the SQL is
 * checked; an attribute search runs and reads its geometry from an HG blob. Needs the database
 * named by the system property test.jdbc.url or the environment variable TEST_JDBC_URL.
 */
public class OraSpwDataProviderTest
{
    private static final CoordSys CS = CoordSys.longLatWGS84;
    private static final double[] SQUARE = {4, 4, 8, 4, 8, 8, 4, 8, 4, 4};
    private static String url;

    @BeforeClass
    public static void createTable() throws Exception
    {
        // The system property wins and the environment variable is only its default; with neither
        // set, assumeTrue skips the class instead of failing it.
        url = System.getProperty("test.jdbc.url", System.getenv("TEST_JDBC_URL"));
        assumeTrue(url != null);
        Class.forName("org.postgresql.Driver");
        try (Connection con = DriverManager.getConnection(url); Statement st = con.createStatement())
        {
            // unqualified names resolve to the schema named after the user
            st.execute("CREATE SCHEMA IF NOT EXISTS \"" + con.getMetaData().getUserName() + "\"");
            st.execute("SET search_path TO \"" + con.getMetaData().getUserName() + "\"");
            // Dropping and recreating the table makes every run start from the same two rows.
            st.execute("DROP TABLE IF EXISTS spw_roads");
            st.execute("CREATE TABLE spw_roads (id integer PRIMARY KEY, name varchar(20), geoloc bytea)");
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO spw_roads VALUES (?, ?, ?)"))
            {
                ps.setInt(1, 1);
                ps.setString(2, "A");
                // The geometry column holds bytes written by the HG blob codec, which the provider
                // decodes when it reads a row back.
                ps.setBytes(3, HGBlobConverter.createHGBlob(new PointGeometryImpl(2, 3, CS)));
                ps.execute();
                ps.setInt(1, 2);
                ps.setString(2, "B");
                ps.setBytes(3, HGBlobConverter.createHGBlob(
                        new VectorGeometryImpl(3, CS, new PointListImpl[] {new PointListImpl(SQUARE)})));
                ps.execute();
            }
        }
    }

    private static TableDescHelper roads()
    {
        // Names the table spw_roads, its geometry column geoloc and its key column id; both tests
        // build their layer from it.
        return new OraSpwTableDescHelper("spw_roads", true, "geoloc", null, RenditionType.none, null,
                RenditionType.none, CS, new String[] {"id"}, null);
    }

    @Test
    public void searchesBuildSpatialWareSqlAndGeometriesComeFromHGBlobs() throws Exception
    {
        LayerXMLHandler handler = LayerXMLHandlerRegistry.getLayerXMLHandler("oraspw");
        // Wrapping the URL with RecordingDriver.url makes every statement the provider sends land
        // in RecordingDriver.sent.
        OraSpwDataProviderHelper helper = new OraSpwDataProviderHelper(RecordingDriver.url(url), new Properties(), "org.postgresql.Driver");
        DataProvider dp = handler.createDataProvider(handler.createConnectionElement(new LocalDataProviderRef(helper), helper));
        TableDescHelper tdh = roads();
        String[] columns = {"name"};
        // The selected columns come in the order geometry, key, then the requested ones, each
        // quoted.
        String select = "SELECT \"geoloc\", \"id\", \"name\" FROM \"spw_roads\" WHERE ";

        QueryParams qp = new QueryParams(true, false, true, false, false, SearchType.entire);
        // The rectangle DoubleRect(0, 1, 10, 12) is bound as its four values in that order, right
        // after the SQL string.
        assertEquals(Arrays.asList(select + "st_contained_by(\"geoloc\", hg_box(?, ?, ?, ?)) = 1", 0.0, 1.0, 10.0, 12.0),
                RecordingDriver.sentBy(() -> dp.queryInRect(tdh, columns, CS, new DoubleRect(0, 1, 10, 12), qp)));
        // Changing the search type on the same QueryParams turns st_contained_by into st_overlaps
        // with the same bound box; the point search after it, at (5, 6), binds 5-6, 6-6, 5+6, 6+6,
        // that is -1, 0, 11, 12.
        qp.setSearchType(SearchType.partial);
        assertEquals(Arrays.asList(select + "st_overlaps(\"geoloc\", hg_box(?, ?, ?, ?)) = 1", 0.0, 1.0, 10.0, 12.0),
                RecordingDriver.sentBy(() -> dp.queryInRect(tdh, columns, CS, new DoubleRect(0, 1, 10, 12), qp)));
        // a search at a point looks in a box of 6 units around it
        assertEquals(Arrays.asList(select + "st_overlaps(\"geoloc\", hg_box(?, ?, ?, ?)) = 1", -1.0, 0.0, 11.0, 12.0),
                RecordingDriver.sentBy(() -> dp.queryAtPoint(tdh, columns, CS, new DoublePoint(5, 6), null, qp)));

        // No spatial function is involved, so this search really runs on PostgreSQL and returns
        // rows.
        FeatureSet fs = dp.queryByAttribute(tdh, columns, CS, new Attribute("B"), "name", qp);
        // The attribute value is written into the SQL as a quoted literal, so nothing is bound and
        // the recorded statement is the SQL alone.
        assertEquals(Arrays.asList(select + "\"name\" = 'B'"), RecordingDriver.lastStatement());
        Feature f = fs.getNextFeature();
        assertEquals("B", f.getAttribute(fs.getTableInfo().getColumnIndex("name")).getString());
        // Row B holds the square, whose HG blob is decoded into a region with the same five
        // points.
        VectorGeometry region = (VectorGeometry) f.getGeometry();
        assertEquals(3, region.getType());
        PointList ring = region.getNextPointList();
        double[] points = new double[2 * ring.getPointCount()];
        ring.getNextPoints(points, 0, ring.getPointCount());
        assertArrayEquals(SQUARE, points, 0);
        // Only row B matches, so the set ends after one feature.
        assertNull(fs.getNextFeature());
        fs.dispose();
    }

    @Test
    public void layerWithASpatialUrlConnectsWithoutAPool() throws Exception
    {
        // the helper makes the URL "jdbc:spatialj:" + url; no connection pool is made
        OraSpwDataProviderHelper helper = new OraSpwDataProviderHelper(url, new Properties(), "org.postgresql.Driver");
        // The layer is added through the map's layer list, which builds its data provider from the
        // helper and the table description.
        Layer layer = new MapJ().getLayers().add(new LocalDataProviderRef(helper), roads(), "roads");
        // The search for A returns the row holding the point (2, 3), which needs no spatial
        // function either.
        FeatureSet fs = layer.searchByAttribute(new Vector(Arrays.asList("name")), "name", new Attribute("A"), null);
        assertEquals("A", fs.getNextFeature().getAttribute(fs.getTableInfo().getColumnIndex("name")).getString());
        assertNull(fs.getNextFeature());
        fs.dispose();
    }
}
