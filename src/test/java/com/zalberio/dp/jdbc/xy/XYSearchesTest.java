/*
 * Creates a schema and table with quoted names in a PostgreSQL database once for the class. It
 * then checks that the XY data provider's statistics over a column holding a NULL match what plain
 * SQL aggregates give. If no URL is set, assumeTrue skips the tests rather than failing them.
 */
package com.zalberio.dp.jdbc.xy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.RenditionType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Searches of an XY table compared with plain SQL on the same table. Needs a PostgreSQL database
 * named by the system property test.jdbc.url or the environment variable TEST_JDBC_URL.
 */
public class XYSearchesTest
{
    private static final CoordSys CS = CoordSys.longLatWGS84;
    private static String url;

    @BeforeClass
    public static void createTable() throws Exception
    {
        // The system property wins, and the environment variable is only its fallback.
        url = System.getProperty("test.jdbc.url", System.getenv("TEST_JDBC_URL"));
        assumeTrue(url != null);
        Class.forName("org.postgresql.Driver");
        Connection con = DriverManager.getConnection(url);
        try
        {
            Statement st = con.createStatement();
            st.execute("CREATE SCHEMA IF NOT EXISTS \"Xy Sch\"");
            // Dropping the table first lets the test run again on the same database with exactly
            // these four rows.
            st.execute("DROP TABLE IF EXISTS \"Xy Sch\".\"Xy Pts\"");
            st.execute("CREATE TABLE \"Xy Sch\".\"Xy Pts\" (\"Id\" integer PRIMARY KEY, \"Height\" double precision, "
                    + "\"X\" double precision, \"Y\" double precision)");
            // Row 2's NULL Height is ignored by the aggregates, so count is 3 and the mean is (2 +
            // 7 + 3) / 3 = 4.0.
            st.execute("INSERT INTO \"Xy Sch\".\"Xy Pts\" VALUES (1, 2.0, 10, 40), (2, NULL, 11, 41), (3, 7.0, 12, 42), (4, 3.0, 13, 43)");
            st.close();
        }
        finally
        {
            con.close();
        }
    }

    @Test
    public void columnStatisticsOfAQuotedColumn() throws Exception
    {
        XYDataProvider dp = new XYDataProvider(url, null, "org.postgresql.Driver");
        // The schema and table names hold a space and capitals, so PostgreSQL resolves them only
        // when they are quoted.
        XYTableDescHelper tdh = new XYTableDescHelper("Xy Pts", true, "X", "Y", new String[] {"Id"}, null,
                RenditionType.none, null, RenditionType.none, CS, "Xy Sch");
        // as SELECT MIN("Height"), MAX("Height"), COUNT("Height"), AVG("Height") gives
        ColumnStatistics stats = dp.queryForColumnStatistics(tdh, "Height", new QueryParams());
        assertEquals(2.0, stats.getMin().getDouble(), 0);
        assertEquals(7.0, stats.getMax().getDouble(), 0);
        assertEquals(3, stats.getCount());
        assertEquals(4.0, stats.getMean(), 1e-9);
    }
}
