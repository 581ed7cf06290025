/*
 * Sets up a two-row PostgreSQL table, drives the wizard through its XY pages with WizardDriver,
 * and then reads the finished layer back through the provider the wizard built. The filling lambda
 * recognizes each page by its class and finds fields by their component names. The assertions then
 * compare each point's name with its x,y pair. The wizard field is shared with the @After method,
 * which disposes the window whether the test passes or fails.
 */
package com.zalberio.beans.addlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.jdbc.xy.XYDataProviderHelper;
import com.zalberio.dp.jdbc.xy.XYTableDescHelper;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.awt.GraphicsEnvironment;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/**
 * The XY source of the Add Layer wizard: the pages take the JDBC connection, a query and its X and
 * Y columns, and the wizard gives back a provider whose features are the points of those columns.
 * Needs a PostgreSQL database named by TEST_JDBC_URL.
 */
public class XYPagesTest {

    /**
     * Stays null when an assumption skips the test before the wizard is opened, so close() has to
     * check for null.
     */
    private AddLayerWizard wizard;

    @After
    public void close() {
        if (wizard != null) {
            wizard.dispose();
        }
    }

    @Test(timeout = 120000)
    public void queryLayerGivesThePointsOfItsXAndYColumns() throws Exception {
        // The wizard is a real Swing window, so the test is skipped rather than failed without a
        // display or without a database URL.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final String url = System.getenv("TEST_JDBC_URL");
        Assume.assumeTrue(url != null);
        // The table is dropped first so that a run after an earlier one can still create it and
        // insert ids 1 and 2 without a key clash.
        try (Connection con = DriverManager.getConnection(url); Statement st = con.createStatement()) {
            st.execute("DROP TABLE IF EXISTS wizard_xy_points");
            st.execute("CREATE TABLE wizard_xy_points (id integer PRIMARY KEY, name varchar(20), x double precision, y double precision)");
            st.execute("INSERT INTO wizard_xy_points VALUES (1, 'Alpha', 2.5, 1.0), (2, 'Beta', -8.0, 9.5)");
        }
        wizard = WizardDriver.open();
        wizard.setPreferedCoordSys(CoordSys.longLatWGS84);

        // The driver picks the "XY" entry on the data source page itself, so the lambda only fills
        // the pages that follow it.
        List<String> warnings = WizardDriver.run(wizard, "XY", page -> {
            if (page instanceof PageXYp1) {
                WizardDriver.field(page, "driver").setText("org.postgresql.Driver");
                WizardDriver.field(page, "url").setText(url);
            } else if (page instanceof PageXYp2) {
                // The button named query is pressed before the SQL is typed into the page's first
                // text area.
                for (AbstractButton b : WizardDriver.all(page, AbstractButton.class)) {
                    if ("query".equals(b.getName())) {
                        b.doClick();
                    }
                }
                WizardDriver.all(page, JTextArea.class).get(0).setText("SELECT id, name, x, y FROM wizard_xy_points");
                WizardDriver.field(page, "idcol").setText("id");
            } else if (page instanceof PageXYp3) {
                WizardDriver.field(page, "xcolumn").setText("x");
                WizardDriver.field(page, "ycolumn").setText("y");
            } else if (page instanceof PageDataAccess) {
                // Every field except the one named url gets "points", the same name that
                // locateDataProvider is called with below.
                for (JTextField f : WizardDriver.all(page, JTextField.class)) {
                    if (!"url".equals(f.getName())) {
                        f.setText("points");
                    }
                }
            }
        });
        // The closed warning dialogs are kept as text, so a failure shows their messages.
        assertEquals("[]", warnings.toString());
        assertTrue(wizard.isFinished());
        assertTrue(wizard.getDataProviderHelper() instanceof XYDataProviderHelper);
        XYTableDescHelper tdh = (XYTableDescHelper) wizard.getTableDescHelper();

        DataProvider dp = wizard.getDataProviderRef().locateDataProvider("points");
        QueryParams qp = new QueryParams();
        qp.setGeometry(true);
        // The whole long/lat world rectangle holds both points, so both rows should come back with
        // their geometry.
        FeatureSet fs = dp.queryInRect(tdh, new String[] { "name" }, CoordSys.longLatWGS84,
                new DoubleRect(-180, -90, 180, 90), qp);
        int name = fs.getTableInfo().getColumnIndex("name");
        // A TreeMap sorts the rows by name, so the string compared below does not depend on the
        // provider's row order.
        Map<String, String> points = new TreeMap<String, String>();
        Feature f;
        while ((f = fs.getNextFeature()) != null) {
            DoublePoint p = ((PointGeometry) f.getGeometry()).getPoint(null);
            points.put(f.getAttribute(name).getString(), p.x + "," + p.y);
        }
        fs.dispose();
        assertEquals("{Alpha=2.5,1.0, Beta=-8.0,9.5}", points.toString());
    }
}
