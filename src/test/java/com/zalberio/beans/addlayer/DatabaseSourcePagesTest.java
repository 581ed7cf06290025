/*
 * Checks the database sources the Add Layer wizard offers, and how the wizard handles its
 * properties. Before each test a wizard is built on the event thread, and the test is skipped when
 * there is no display; the After method disposes it. The page tests take a source's third page,
 * give the wizard a partial table description, set the geometry column and validate. They then
 * read the DBTableDescHelper the wizard holds.
 */
package com.zalberio.beans.addlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.jdbc.DBTableDescHelper;
import com.zalberio.dp.jdbc.db2sw.Db2SpwTableDescHelper;
import com.zalberio.dp.jdbc.iussw.IusSpwTableDescHelper;
import com.zalberio.dp.jdbc.oraso.OraSoTableDescHelper;
import com.zalberio.dp.jdbc.orasw.OraSpwTableDescHelper;
import com.zalberio.util.FileUtilities;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * The database sources of the Add Layer wizard: the wizard offers them from its properties file,
 * and the last page of each builds the table description of its provider from the values chosen.
 */
public class DatabaseSourcePagesTest {

    private AddLayerWizard wizard;

    @Before
    public void start() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        // The wizard is built on the event dispatch thread; the checked exception is wrapped
        // because Runnable.run cannot throw it, and invokeAndWait passes it on, so setup fails.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    wizard = new AddLayerWizard(null, "Add Layer", false, false, null);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @After
    public void close() {
        if (wizard != null) {
            wizard.dispose();
        }
    }

    /**
     * Maps each source by name; if two sources share a name, the later one is kept.
     */
    private Map<String, DataSourceDescriptor> sources() {
        Map<String, DataSourceDescriptor> m = new HashMap<String, DataSourceDescriptor>();
        Vector v = wizard.getDataSources();
        for (int i = 0; i < v.size(); i++) {
            DataSourceDescriptor d = (DataSourceDescriptor) v.elementAt(i);
            m.put(d.getName(), d);
        }
        return m;
    }

    private DBTableDescHelper tableDescription(String source) {
        // A database source's third page is its PageJDBCp3; the cast fails for any other page
        // type.
        PageJDBCp3 page = (PageJDBCp3) sources().get(source).getPages().elementAt(2);
        // Table ROADS, owner GIS, quotes on, no query string, and MI_PRINX offered as key column,
        // which only two of the four helpers keep.
        wizard.setPartialTableDescHelper(new PartialTableDescHelper("ROADS", "GIS", true, null, "MI_PRINX"));
        page.geometryColumnField.setText("GEOLOC");
        assertTrue(page.validatePage(wizard));
        return (DBTableDescHelper) wizard.getTableDescHelper();
    }

    @Test
    public void databasePagesBuildTheirTableDescriptions() throws Exception {
        // Each row holds a source name, the helper class its page must build, and the key columns
        // expected, null for the two sources whose helpers drop MI_PRINX.
        Object[][] expected = {
            { "DB2 SpatialWare", Db2SpwTableDescHelper.class, new String[] { "MI_PRINX" } },
            { "IUS SpatialWare", IusSpwTableDescHelper.class, new String[] { "MI_PRINX" } },
            { "Oracle Spatial", OraSoTableDescHelper.class, null },
            { "Oracle with SpatialWare", OraSpwTableDescHelper.class, null },
        };
        for (Object[] e : expected) {
            DBTableDescHelper tdh = tableDescription((String) e[0]);
            assertEquals(e[1], tdh.getClass());
            assertEquals("ROADS", tdh.getTableName());
            assertEquals("GIS", tdh.getOwner());
            assertTrue(tdh.isUseQuotes());
            assertEquals("GEOLOC", tdh.getSpatialColumn());
            assertNull(tdh.getRenditionColumn());
            assertArrayEquals((String[]) e[2], tdh.getPrimaryKeyColumns());
        }
    }

    @Test
    public void queryFormsTakeTheChosenCoordinateSystem() throws Exception {
        // The preferred coordinate system is set once; each page is initialized after that, and
        // its helper must carry it.
        wizard.setPreferedCoordSys(CoordSys.longLatWGS84);
        for (String source : new String[] { "DB2 SpatialWare", "IUS SpatialWare", "Oracle Spatial", "Oracle with SpatialWare" }) {
            PageJDBCp3 page = (PageJDBCp3) sources().get(source).getPages().elementAt(2);
            page.finishInitializing(wizard);
            // The query form: no table or owner, quotes off, and the SELECT as the query string.
            wizard.setPartialTableDescHelper(new PartialTableDescHelper(null, null, false, "SELECT * FROM ROADS", "MI_PRINX"));
            page.geometryColumnField.setText("GEOLOC");
            // The source name as message tells which source failed.
            assertTrue(source, page.validatePage(wizard));
            DBTableDescHelper tdh = (DBTableDescHelper) wizard.getTableDescHelper();
            assertEquals("SELECT * FROM ROADS", tdh.getQueryString());
            assertEquals(source, CoordSys.longLatWGS84, tdh.getCoordSys());
            assertArrayEquals(new String[] { "MI_PRINX" }, tdh.getPrimaryKeyColumns());
        }
    }

    /** The program's properties file, as the wizard reads it. */
    private static DataSourcePropertiesWriter programProperties() throws Exception {
        DataSourcePropertiesWriter p = new DataSourcePropertiesWriter();
        // The stream is closed by try-with-resources once loaded.
        try (InputStream in = FileUtilities.getFileAsStream("addlayerwizard.properties")) {
            p.load(in);
        }
        return p;
    }

    @Test
    public void wizardTakesPropertiesGivenWithoutAStream() throws Exception {
        final DataSourcePropertiesWriter p = programProperties();
        // A one-element array lets the lambda hand back the wizard, since a captured local must
        // stay unchanged.
        final AddLayerWizard[] w = new AddLayerWizard[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                w[0] = new AddLayerWizard(null, "Add Layer", false, null, p, false, null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        try {
            // The wizard built from the properties object must offer as many sources as the one
            // built in the start method.
            assertEquals(wizard.getDataSources().size(), w[0].getDataSources().size());
        } finally {
            w[0].dispose();
        }
    }

    @Test
    public void savedPropertiesReadBackAsTheyWereSet() throws Exception {
        DataSourcePropertiesWriter p = programProperties();
        // The backslashes must survive store and load: store escapes each one and plain
        // Properties.load undoes it, so the value read back is the one set.
        p.setProperty("DataSource1_Page1_mru_file", "C:\\maps\\world.tif");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.store(out, "Data Sources");
        Properties read = new Properties();
        read.load(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("C:\\maps\\world.tif", read.getProperty("DataSource1_Page1_mru_file"));
    }
}
