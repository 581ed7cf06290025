/*
 * Runs each test once per database listed in databases(), against a throwaway table. connect()
 * creates the schema if absent and recreates the table before each test; dropTable() drops the
 * table and closes the connection afterwards. The tests store, replace and list definitions,
 * expect an unknown name to throw, and check the codes verifyTableAndColumns returns. The last
 * test loads a container by class name and stores a definition of about 189,000 characters.
 */
package com.zalberio.mapdefcontainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.zalberio.dp.util.ConnectionInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * Runs on each database given: PostgreSQL through the system property mapdef.jdbc.url or the
 * environment variable MAPDEF_JDBC_URL, MariaDB through mariadb.jdbc.url or MARIADB_JDBC_URL
 * (JDBC URLs with user and password); a database not given is skipped. The table stands in a
 * schema (a database on MariaDB) named as the default MAPINFO.MAPDEFINITIONS is.
 */
@RunWith(Parameterized.class)
public class JDBCMapDefContainerTest
{
    private static final String TABLE = "mapinfo.mapdef_test";

    @Parameterized.Parameters(name = "{0}")
    public static Collection<Object[]> databases()
    {
        // The system property wins, and the environment variable is only its default; either may
        // be null.
        return Arrays.asList(new Object[][] {
            {"PostgreSQL", System.getProperty("mapdef.jdbc.url", System.getenv("MAPDEF_JDBC_URL"))},
            {"MariaDB", System.getProperty("mariadb.jdbc.url", System.getenv("MARIADB_JDBC_URL"))}});
    }

    private final String database;
    private final String url;
    /**
     * Set in connect(); it stays null when the test is skipped, which dropTable checks.
     */
    private Connection connection;

    public JDBCMapDefContainerTest(String database, String url)
    {
        this.database = database;
        this.url = url;
    }

    @Before
    public void connect() throws Exception
    {
        // A failed assumption marks the test skipped for this database rather than failed.
        assumeTrue("no JDBC URL given for " + database, url != null && url.length() > 0);
        connection = DriverManager.getConnection(url);
        Statement st = connection.createStatement();
        st.execute("CREATE SCHEMA IF NOT EXISTS mapinfo");
        // Dropping first leaves no rows from an earlier run.
        st.execute("DROP TABLE IF EXISTS " + TABLE);
        // TEXT holds 64 KB on MariaDB, LONGTEXT as much as PostgreSQL's TEXT
        st.execute("CREATE TABLE " + TABLE + " (NAME VARCHAR(64) PRIMARY KEY, MAPDEF "
                   + (database.equals("MariaDB") ? "LONGTEXT" : "TEXT") + ")");
        st.close();
    }

    @After
    public void dropTable() throws Exception
    {
        // JUnit still runs @After when the assumption in connect() fails, so connection can be
        // null here.
        if (connection != null && !connection.isClosed())
        {
            Statement st = connection.createStatement();
            st.execute("DROP TABLE IF EXISTS " + TABLE);
            st.close();
            connection.close();
        }
    }

    @Test
    public void storesAndFetchesMapDefinitionsInATable() throws Exception
    {
        JDBCMapDefContainer container = new JDBCMapDefContainer(connection, TABLE, "NAME", "MAPDEF");
        String world = "<MapDefinition Name=\"world\"/>";
        String roads = "<MapDefinition Name=\"roads\"/>";
        assertFalse(container.mapExists("world"));

        container.save("world", world);
        container.save("roads", roads);

        assertTrue(container.mapExists("world"));
        assertEquals(world, container.load("world"));
        assertEquals(roads, container.load("roads"));
        // The test expects the names in ascending order, roads before world.
        Vector names = container.getMapDefinitions();
        assertEquals(2, names.size());
        assertEquals("roads", names.elementAt(0));
        assertEquals("world", names.elementAt(1));
    }

    @Test
    public void savingAnExistingNameUpdatesItsRow() throws Exception
    {
        JDBCMapDefContainer container = new JDBCMapDefContainer(connection, TABLE, "NAME", "MAPDEF");
        container.save("world", "<a/>");
        container.save("world", "<b/>");
        assertEquals("<b/>", container.load("world"));
        // One row after two saves: the second save updated the row rather than inserting another.
        assertEquals(1, container.getMapDefinitions().size());
    }

    @Test(expected = Exception.class)
    public void loadingAnUnknownNameFails() throws Exception
    {
        new JDBCMapDefContainer(connection, TABLE, "NAME", "MAPDEF").load("nowhere");
    }

    @Test
    public void verifiesTheTableAndItsColumns() throws Exception
    {
        assertEquals(0, new JDBCMapDefContainer(connection, TABLE, "NAME", "MAPDEF").verifyTableAndColumns());
        // A table that does not exist, and the right table name in another schema, both report
        // TABLE_MISSING; the real table and columns give 0.
        assertEquals(JDBCMapDefContainer.TABLE_MISSING,
                     new JDBCMapDefContainer(connection, "no_such_table", "NAME", "MAPDEF").verifyTableAndColumns());
        assertEquals(JDBCMapDefContainer.TABLE_MISSING,
                     new JDBCMapDefContainer(connection, "elsewhere.mapdef_test", "NAME", "MAPDEF").verifyTableAndColumns());
        // Only the map-definition column name is wrong here.
        assertEquals(JDBCMapDefContainer.MAPDEF_COLUMN_MISSING,
                     new JDBCMapDefContainer(connection, TABLE, "NAME", "XML").verifyTableAndColumns());
    }

    @Test
    public void vendorContainersChosenByClassNameStreamTheMapDefinition() throws Exception
    {
        // Loaded by name through reflection, so it needs a public no-argument constructor, and the
        // cast succeeds only if it is a JDBCMapDefContainer.
        JDBCMapDefContainer container =
            (JDBCMapDefContainer)Class.forName("com.zalberio.mapdefcontainer.OraSoMapDefContainer").newInstance();
        // The driver class name is looked up from the URL through DriverManager.
        container.init(new ConnectionInfo("test", DriverManager.getDriver(url).getClass().getName(), url, null, null), TABLE, "NAME", "MAPDEF", null, null);
        StringBuffer big = new StringBuffer("<MapDefinition>");
        // Each entry is 34 characters plus the digits of i, 18,890 digits in all, so the text is
        // 5000 * 34 + 18890 + 31 = 188,921 characters, well past 64 KB.
        for (int i = 0; i < 5000; i++)
        {
            big.append("<MapDefinitionLayer Name=\"layer").append(i).append("\"/>");
        }
        big.append("</MapDefinition>");
        container.save("big", big.toString());
        assertEquals(big.toString(), container.load("big"));
        container.dispose();
    }
}
