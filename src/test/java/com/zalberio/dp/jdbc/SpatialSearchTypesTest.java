/*
 * createTables runs once and builds, in the schema named after the database user, a road table per
 * provider, the st_overlaps function and two empty catalog tables. It also fills
 * RecordingDriver.answers with replies for a version query and a spatial reference system query.
 * where() runs a rectangle query through RecordingDriver.sentBy and keeps the WHERE part of the
 * SQL it sent, and the Oracle and DB2 search tests compare that clause's ending for each
 * SearchType. The DB2 update tests read rows back through a plain connection, and the Informix
 * test checks the statements the recording driver saw.
 */
package com.zalberio.dp.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.UpdateableDataProvider;
import com.zalberio.dp.jdbc.db2se.DB2SEDataProvider;
import com.zalberio.dp.jdbc.db2se.DB2SETableDescHelper;
import com.zalberio.dp.jdbc.iussw.IUSDataProvider;
import com.zalberio.dp.jdbc.iussw.IusSpwTableDescHelper;
import com.zalberio.dp.jdbc.oraso.OraSoTableDescHelper;
import com.zalberio.dp.jdbc.soa.blob.HGBlobConverter;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandler;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandlerRegistry;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.jdom.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Partial and entire searches of the Oracle Spatial and DB2 Spatial Extender providers, which
 * number their search methods as SearchType does. Their catalogs are stood in for by tables and
 * answers of PostgreSQL, where their spatial searches stop, so only the SQL is checked; an insert
 * without a geometry runs there, and so does a region search of the Informix SpatialWare provider,
 * whose search function is stood in for. Needs the database
 * named by the system property test.jdbc.url or the environment variable TEST_JDBC_URL.
 */
public class SpatialSearchTypesTest
{
    /**
     * One coordinate system for table helpers, queries and the SRS name asked of the catalog.
     */
    private static final CoordSys CS = CoordSys.longLatWGS84;
    /**
     * The rectangle from 0,1 to 10,12. The expected DB2 polygon below is its four corners in
     * order, with the first corner repeated to close the ring.
     */
    private static final DoubleRect RECT = new DoubleRect(0, 1, 10, 12);
    private static String url;

    @BeforeClass
    public static void createTables() throws Exception
    {
        // The system property wins over the environment variable, and with neither the URL is
        // null.
        url = System.getProperty("test.jdbc.url", System.getenv("TEST_JDBC_URL"));
        // Without a URL every test is skipped rather than failed.
        assumeTrue(url != null);
        Class.forName("org.postgresql.Driver");
        // Try-with-resources closes the statement, then the connection, even when a statement
        // fails.
        try (Connection con = DriverManager.getConnection(url); Statement st = con.createStatement())
        {
            // unqualified names resolve to the schema named after the user
            st.execute("CREATE SCHEMA IF NOT EXISTS \"" + con.getMetaData().getUserName() + "\"");
            // Only this connection's path changes. The providers' own connections find the schema
            // through PostgreSQL's default "$user" entry.
            st.execute("SET search_path TO \"" + con.getMetaData().getUserName() + "\"");
            // a table for each provider: table information is cached by table and URL
            for (String table : new String[] {"oraso_roads", "db2se_roads", "ius_roads"})
            {
                // Dropping and recreating clears ids 7 and 8 left by an earlier run, which the
                // primary key would otherwise reject.
                st.execute("DROP TABLE IF EXISTS " + table);
                // geoloc holds the geometry as bytes, so an insert without a geometry can still
                // succeed.
                st.execute("CREATE TABLE " + table + " (id integer PRIMARY KEY, name varchar(20), geoloc bytea)");
            }
            // the SpatialWare search function, here true for any blob
            st.execute("CREATE OR REPLACE FUNCTION st_overlaps(bytea, bytea) RETURNS boolean LANGUAGE sql AS 'SELECT true'");
            // The catalog tables are made only if absent and are never filled, so lookups in them
            // find no rows.
            st.execute("CREATE TABLE IF NOT EXISTS all_sdo_geom_metadata "
                    + "(table_name varchar(32), owner varchar(32), column_name varchar(32), srid integer)");
            // The db2gse schema must exist for the schema-qualified catalog table below.
            st.execute("CREATE SCHEMA IF NOT EXISTS db2gse");
            st.execute("CREATE TABLE IF NOT EXISTS db2gse.st_geometry_columns (table_schema varchar(128), "
                    + "table_name varchar(128), column_name varchar(128), srs_id integer, type_name varchar(128))");
        }
        // The version query is answered with a constant version string PostgreSQL can select.
        RecordingDriver.answers.put("SELECT SDO_ADMIN.SDO_VERSION FROM DUAL", "SELECT '10.2.0'");
        // the spatial reference systems catalog, asked for the coordinate system by its SRS name
        String srs = CoordSysXMLCreator.constructSrsName(CS);
        // The SRS name is split at its colon into organisation and code, giving the exact SQL the
        // provider sends. The answer has the right two columns but returns no row.
        RecordingDriver.answers.put("SELECT SRS_ID,COORDSYS_TYPE FROM DB2GSE.ST_SPATIAL_REFERENCE_SYSTEMS WHERE ORGANIZATION = UPPER('"
                + srs.substring(0, srs.indexOf(':')) + "') AND ORGANIZATION_COORDSYS_ID = " + srs.substring(srs.indexOf(':') + 1),
                "SELECT 0, 'GEOGRAPHIC' WHERE false");
    }

    private static String where(DataProvider dp, TableDescHelper tdh, SearchType type) throws Exception
    {
        // Only the last argument, the SearchType, differs between the calls of each test.
        QueryParams qp = new QueryParams(true, false, true, false, false, type);
        // sentBy expects the query to fail at the database. Element 0 is the SQL text of the last
        // statement sent.
        String sql = (String) RecordingDriver.sentBy(() -> dp.queryInRect(tdh, new String[] {"name"}, CS, RECT, qp)).get(0);
        // Everything from " WHERE " on, so the assertions need not know the column list or table
        // naming.
        return sql.substring(sql.indexOf(" WHERE "));
    }

    @Test
    public void oracleSpatialSearchesByMask() throws Exception
    {
        // The oraso handler takes a URL of oraso: followed by a JDBC URL, here the recorded
        // PostgreSQL URL.
        LayerXMLHandler handler = LayerXMLHandlerRegistry.getLayerXMLHandler("oraso");
        Element connection = new Element("Connection");
        connection.addContent(new Element("Url").addContent("oraso:" + RecordingDriver.url(url)));
        Element driver = new Element("Property");
        driver.setAttribute("Name", "driverclass");
        driver.setAttribute("Value", "org.postgresql.Driver");
        connection.addContent(new Element("PropertySet").addContent(driver));
        DataProvider dp = handler.createDataProvider(connection);
        // id is the key column and geoloc the geometry column, with no rendition columns.
        TableDescHelper tdh = new OraSoTableDescHelper("oraso_roads", false, new String[] {"id"}, "geoloc", null,
                RenditionType.none, null, RenditionType.none, CS, 0, null);

        // A partial search asks for ANYINTERACT, an entire one for INSIDE+COVEREDBY.
        String partial = where(dp, tdh, SearchType.partial);
        assertTrue(partial, partial.endsWith(", 'QUERYTYPE=WINDOW MASK=ANYINTERACT')='TRUE')"));
        String entire = where(dp, tdh, SearchType.entire);
        assertTrue(entire, entire.endsWith(", 'QUERYTYPE=WINDOW MASK=INSIDE+COVEREDBY')='TRUE')"));
    }

    @Test
    public void db2SpatialExtenderSearchesByRelateMask() throws Exception
    {
        // Built directly with the recorded URL, so the catalog answers above apply to its queries.
        DataProvider dp = new DB2SEDataProvider(RecordingDriver.url(url), new Properties(), "org.postgresql.Driver");
        TableDescHelper tdh = new DB2SETableDescHelper("db2se_roads", false, new String[] {"id"}, "geoloc", null,
                RenditionType.none, null, RenditionType.none, CS, 2, null);
        // The rectangle as a closed polygon in DB2 text form, followed by the geometry column.
        String polygon = "DB2GSE.ST_Polygon('polygon((0.0 1.0,10.0 1.0,10.0 12.0,0.0 12.0,0.0 1.0))',0),geoloc";

        // The endings are compared character for character, spaces included, for the partial and
        // the entire mask.
        String partial = where(dp, tdh, SearchType.partial);
        assertTrue(partial, partial.endsWith("DB2GSE.ST_RELATE(" + polygon + ", '******FF*')=1 "));
        String entire = where(dp, tdh, SearchType.entire);
        assertTrue(entire, entire.endsWith("DB2GSE.ST_RELATE(" + polygon + ",'T*T***FF*')=1 "));
    }

    @Test
    public void db2SpatialExtenderAddsAFeatureWithANumberAttribute() throws Exception
    {
        UpdateableDataProvider dp = new DB2SEDataProvider(RecordingDriver.url(url), new Properties(), "org.postgresql.Driver");
        TableDescHelper tdh = new DB2SETableDescHelper("db2se_roads", false, new String[] {"id"}, "geoloc", null,
                RenditionType.none, null, RenditionType.none, CS, 2, null);
        // A number attribute used both as the key and as the first column value.
        Attribute id = new Attribute(7);
        // No geometry is passed, so the insert runs on PostgreSQL without a spatial function.
        dp.addFeature(tdh, new FeatureImpl(new PrimaryKey(id), null, new Attribute[] {id, new Attribute("A7")}, null, null, null));
        // Read back through an unrecorded connection with the table qualified by the user's
        // schema.
        try (Connection con = DriverManager.getConnection(url); Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT name FROM \"" + con.getMetaData().getUserName() + "\".db2se_roads WHERE id = 7"))
        {
            assertTrue(rs.next());
            assertEquals("A7", rs.getString(1));
        }
    }

    @Test
    public void db2SpatialExtenderDeletesAFeature() throws Exception
    {
        UpdateableDataProvider dp = new DB2SEDataProvider(RecordingDriver.url(url), new Properties(), "org.postgresql.Driver");
        TableDescHelper tdh = new DB2SETableDescHelper("db2se_roads", false, new String[] {"id"}, "geoloc", null,
                RenditionType.none, null, RenditionType.none, CS, 2, null);
        // A key other than 7, so this test does not depend on the insert test's row.
        Attribute id = new Attribute(8);
        dp.addFeature(tdh, new FeatureImpl(new PrimaryKey(id), null, new Attribute[] {id, new Attribute("A8")}, null, null, null));
        // Deleting by the same primary key must leave no row with id 8.
        dp.deleteFeature(tdh, new PrimaryKey(id));
        try (Connection con = DriverManager.getConnection(url); Statement st = con.createStatement();
             ResultSet rs = st.executeQuery("SELECT name FROM \"" + con.getMetaData().getUserName() + "\".db2se_roads WHERE id = 8"))
        {
            assertFalse(rs.next());
        }
    }

    @Test
    public void informixRegionSearchLeavesNoStatementOpen() throws Exception
    {
        // The anonymous subclass changes only how the region's blob is bound.
        DataProvider dp = new IUSDataProvider(RecordingDriver.url(url), new Properties(), "org.postgresql.Driver")
        {
            // PostgreSQL takes no SQLData value: the blob is bound as bytes
            protected void setGeometryParameter(PreparedStatement ps, int index, Geometry geom) throws Exception
            {
                ps.setBytes(index, HGBlobConverter.createHGBlob(geom));
            }
        };
        TableDescHelper tdh = new IusSpwTableDescHelper("ius_roads", false, "geoloc", null, RenditionType.none, null,
                RenditionType.none, CS, new String[] {"id"}, null);
        // A ring of four points whose last equals its first, closing a triangle over the
        // rectangle's corners.
        Geometry region = new VectorGeometryImpl(Geometry.TYPE_REGION, CS,
                new PointListImpl[] {new PointListImpl(new double[] {0, 1, 10, 1, 10, 12, 0, 1})});
        QueryParams qp = new QueryParams(true, false, true, false, false, SearchType.partial);
        // Cleared so that only statements made by this one query are checked.
        RecordingDriver.statements.clear();
        // The feature set is disposed before the check, since closing statements may happen on
        // dispose.
        dp.queryInRegion(tdh, new String[] {"name"}, CS, region, qp).dispose();
        // At least one statement must have been seen, or the loop below would pass without
        // checking anything.
        assertTrue(RecordingDriver.statements.size() > 0);
        for (Statement st : RecordingDriver.statements)
        {
            assertTrue(st.isClosed());
        }
    }
}
