package com.zalberio.mapdefcontainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.zalberio.dp.util.ConnectionInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Needs a database: the JDBC URL (with user and password) is read from the system property
 * mapdef.jdbc.url or the environment variable MAPDEF_JDBC_URL; without it the tests are skipped.
 */
public class JDBCMapDefContainerTest
{
    private static final String TABLE = "mapdef_test";

    private String url;
    private Connection connection;

    @Before
    public void connect() throws Exception
    {
        url = System.getProperty("mapdef.jdbc.url", System.getenv("MAPDEF_JDBC_URL"));
        assumeTrue("no mapdef.jdbc.url / MAPDEF_JDBC_URL given", url != null && url.length() > 0);
        connection = DriverManager.getConnection(url);
        Statement st = connection.createStatement();
        st.execute("DROP TABLE IF EXISTS " + TABLE);
        st.execute("CREATE TABLE " + TABLE + " (NAME VARCHAR(64) PRIMARY KEY, MAPDEF TEXT)");
        st.close();
    }

    @After
    public void dropTable() throws Exception
    {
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
        assertEquals(JDBCMapDefContainer.TABLE_MISSING,
                     new JDBCMapDefContainer(connection, "no_such_table", "NAME", "MAPDEF").verifyTableAndColumns());
        assertEquals(JDBCMapDefContainer.MAPDEF_COLUMN_MISSING,
                     new JDBCMapDefContainer(connection, TABLE, "NAME", "XML").verifyTableAndColumns());
    }

    @Test
    public void vendorContainersChosenByClassNameStreamTheMapDefinition() throws Exception
    {
        JDBCMapDefContainer container =
            (JDBCMapDefContainer)Class.forName("com.zalberio.mapdefcontainer.OraSoMapDefContainer").newInstance();
        container.init(new ConnectionInfo("test", "org.postgresql.Driver", url, null, null), TABLE, "NAME", "MAPDEF", null, null);
        StringBuffer big = new StringBuffer("<MapDefinition>");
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
