/*
 * Runs the data binding path of the Add Layer wizard end to end. A fresh three-row table is made
 * through JDBC and the four TAB files are copied into a temporary folder. WizardDriver then steps
 * through the pages, filling each by its type. The helpers the finished wizard holds are checked,
 * and the provider it registered is queried to see which features got a population.
 */
package com.zalberio.beans.addlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalberio.beans.util.ColumnListPanel;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.databinding.DataBindingDataProviderHelper;
import com.zalberio.dp.databinding.DataBindingTableDescHelper;
import com.zalberio.dp.tab.TABDataProviderHelper;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JTextField;

import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The data binding source of the Add Layer wizard: its pages take the TAB table, the JDBC
 * connection, the table to join and the join columns, and the wizard gives back a provider that joins the table's rows to the TAB features. Needs a PostgreSQL
 * database named by TEST_JDBC_URL.
 */
public class DataBindingPagesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept in a field so the After method disposes the wizard even when an assertion fails
     * partway.
     */
    private AddLayerWizard wizard;

    @After
    public void close() {
        if (wizard != null) {
            wizard.dispose();
        }
    }

    /**
     * The timeout ends the test if a page never lets the wizard finish.
     */
    @Test(timeout = 120000)
    public void joinsADatabaseTableToTheTabTable() throws Exception {
        // These assumptions skip the test, rather than fail it, when there is no display or no
        // database URL.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final String url = System.getenv("TEST_JDBC_URL");
        Assume.assumeTrue(url != null);
        try (Connection con = DriverManager.getConnection(url); Statement st = con.createStatement()) {
            // Dropping first lets reruns on the same database start from exactly these three rows;
            // the place values are matched against the TAB table's NAME column.
            st.execute("DROP TABLE IF EXISTS wizard_place_stats");
            st.execute("CREATE TABLE wizard_place_stats (place varchar(20), pop integer)");
            st.execute("INSERT INTO wizard_place_stats VALUES ('pt', 100), ('poly', 250), ('pt2', 75)");
        }
        File dir = tmp.newFolder();
        // The .tab is opened with its companion files, all from this folder, whose path the
        // provider helper must report at the end.
        for (String ext : new String[] { "tab", "map", "dat", "id" }) {
            try (InputStream in = getClass().getResourceAsStream("/com/zalberio/dp/databinding/places." + ext)) {
                Files.copy(in, new File(dir, "places." + ext).toPath());
            }
        }
        wizard = WizardDriver.open();

        List<String> warnings = WizardDriver.run(wizard, "Data binding", page -> {
            if (page instanceof PageTAB) {
                WizardDriver.field(page, "file").setText(new File(dir, "places.tab").getPath());
            } else if (page instanceof PageDataBindingp1) {
                WizardDriver.field(page, "driver").setText("org.postgresql.Driver");
                WizardDriver.field(page, "url").setText(url);
                WizardDriver.field(page, "user").setText("postgres");
            } else if (page instanceof PageDataBindingp2) {
                WizardDriver.field(page, "table").setText("wizard_place_stats");
            } else if (page instanceof PageDataBindingp3) {
                // The first column list belongs to the TAB table and the second to the bound
                // table, as the join columns checked below show; posting the action event is what
                // makes each panel take the typed name.
                List<ColumnListPanel> lists = WizardDriver.all(page, ColumnListPanel.class);
                JTextField geo = WizardDriver.all(lists.get(0), JTextField.class).get(0);
                geo.setText("NAME");
                geo.postActionEvent();
                JTextField join = WizardDriver.all(lists.get(1), JTextField.class).get(0);
                join.setText("place");
                join.postActionEvent();
            } else if (page instanceof PageDataAccess) {
                // Every text field except the one named url gets places, which becomes the layer
                // name.
                for (JTextField f : WizardDriver.all(page, JTextField.class)) {
                    if (!"url".equals(f.getName())) {
                        f.setText("places");
                    }
                }
            }
        });
        assertEquals("[]", warnings.toString());
        assertTrue(wizard.isFinished());
        assertEquals("places", wizard.getLayerName());

        DataBindingDataProviderHelper dph = (DataBindingDataProviderHelper) wizard.getDataProviderHelper();
        assertEquals(dir.getPath(), ((TABDataProviderHelper) dph.getGeoDataProviderHelper()).getDirectory());
        DataBindingTableDescHelper tdh = (DataBindingTableDescHelper) wizard.getTableDescHelper();
        assertArrayEquals(new String[] { "NAME" }, tdh.getTABJoinColumns());
        assertArrayEquals(new String[] { "place" }, tdh.getBindJoinColumns());
        assertEquals("wizard_place_stats", tdh.getBindTableDescHelper().getTableName());

        DataProvider dp = wizard.getDataProviderRef().locateDataProvider("places");
        // Column indexes are looked up in the result's table info rather than assumed from the
        // requested order.
        FeatureSet fs = dp.queryAll(tdh, new String[] { "NAME", "pop" }, CoordSys.longLatWGS84, new QueryParams());
        TableInfo ti = fs.getTableInfo();
        int name = ti.getColumnIndex("NAME");
        int pop = ti.getColumnIndex("pop");
        // A TreeMap sorts the names, so the expected string is fixed; label and line have no row
        // in the table, so their pop is empty.
        Map<String, String> joined = new TreeMap<String, String>();
        Feature f;
        while ((f = fs.getNextFeature()) != null) {
            joined.put(f.getAttribute(name).getString().trim(), f.getAttribute(pop).getString());
        }
        fs.dispose();
        assertEquals("{label=, line=, poly=250, pt=100, pt2=75}", joined.toString());
    }
}
