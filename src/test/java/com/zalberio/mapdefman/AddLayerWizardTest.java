/*
 * Adds layers through the manager's layer control and its Add Layer wizard the way a user would,
 * then checks what reaches the manager's MapJ. start opens the layer control and keeps its frame.
 * Each test hands addLayer a source name, a layer name and a page filler. addLayer starts a
 * background thread that finds the showing wizard and fills and advances its pages on the event
 * thread, while the test thread presses Add... and then OK. Test data is copied from classpath
 * resources, or written, into temporary folders.
 */
package com.zalberio.mapdefman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;

import com.zalberio.beans.addlayer.AddLayerWizard;
import com.zalberio.beans.addlayer.PageDataAccess;
import com.zalberio.beans.addlayer.PageDataSource;
import com.zalberio.beans.util.MapDefDialog;
import com.zalberio.beans.wizard.WizardPage;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordSysFactory;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.mapj.Layer;
import com.zalberio.mapxtreme.MapServers;
import com.zalberio.mapxtreme.client.MapXtremeDataProviderRef;
import com.zalberio.xmlprot.composer.DataProviderFactory;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Layers added with the Add Layer wizard of the layer control: the data source is picked on the
 * first page, its own pages follow, and the layer is added when the layer control is closed
 * with OK.
 */
public class AddLayerWizardTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MapDefManager manager;
    private JFrame control;

    @BeforeClass
    public static void needsDisplay() {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    }

    @Before
    public void start() throws Exception {
        // The hook is registered before the manager is built, so the load dialog the manager opens
        // at start is hidden and does not hold up setup.
        SwingDriver.whenShown(MapDefDialog.class, d -> d.setVisible(false));
        manager = new MapDefManager();
        // invokeAndWait returns only after the action has run on the event thread, so the window
        // scan below can see the new frame.
        SwingUtilities.invokeAndWait(() -> manager.layerInfoAction.actionPerformed(null));
        // The layer control is taken to be the last showing JFrame other than the manager; if none
        // is found, the assertion fails the setup.
        for (Window w : Window.getWindows()) {
            if (w instanceof JFrame && w != manager && w.isShowing()) {
                control = (JFrame) w;
            }
        }
        assertNotNull(control);
    }

    @After
    public void close() {
        // Both frames are disposed so that the window scans of the next test do not find windows
        // from this one.
        control.dispose();
        manager.dispose();
    }

    /**
     * Selects the row whose element's toString equals name; there is no break, so the last match
     * wins, and no match leaves the selection unchanged.
     */
    private static void selectByName(JList list, String name) {
        ListModel m = list.getModel();
        for (int i = 0; i < m.getSize(); i++) {
            if (m.getElementAt(i).toString().equals(name)) {
                list.setSelectedIndex(i);
            }
        }
    }

    /**
     * Presses Add... in the layer control, goes through the wizard's pages for the source, filling
     * each with the given action and naming the layer on the data access page, and closes the
     * layer control with OK.
     */
    private void addLayer(String source, String layerName, Consumer<WizardPage> fill) throws Exception {
        Thread driver = new Thread(() -> {
            try {
                AddLayerWizard wizard = null;
                // Polls every 50 ms until a showing AddLayerWizard exists, so the thread can start
                // before Add... is pressed.
                while (wizard == null) {
                    for (Window w : Window.getWindows()) {
                        if (w instanceof AddLayerWizard && w.isShowing()) {
                            wizard = (AddLayerWizard) w;
                        }
                    }
                    Thread.sleep(50);
                }
                final AddLayerWizard wiz = wizard;
                // At most six pages are handled, and the loop ends early once the wizard stops
                // showing, which is what pressing Finish leads to; each step waits 200 ms before
                // it reads the current page.
                for (int step = 0; step < 6 && wiz.isShowing(); step++) {
                    Thread.sleep(200);
                    // All reading and changing of the wizard's components happens on the event
                    // thread.
                    SwingUtilities.invokeAndWait(() -> {
                        WizardPage page = wiz.getCurrentPage();
                        // On the data source page only the source is picked, from the first JList
                        // on it, and the filler is not called.
                        if (page instanceof PageDataSource) {
                            selectByName(SwingDriver.all(page, JList.class).get(0), source);
                        } else {
                            // On the data access page every text field except the one named url
                            // gets the layer name before the filler runs, so a filler can still
                            // overwrite a field afterwards.
                            if (page instanceof PageDataAccess) {
                                for (JTextField f : SwingDriver.all(page, JTextField.class)) {
                                    if (!"url".equals(f.getName())) {
                                        f.setText(layerName);
                                    }
                                }
                            }
                            fill.accept(page);
                        }
                        // Finish is pressed as soon as it is enabled, otherwise Next >, so the
                        // wizard moves forward one page per step until Finish becomes available.
                        AbstractButton finish = SwingDriver.button(wiz.getContentPane(), "Finish");
                        if (finish.isEnabled()) {
                            finish.doClick();
                        } else {
                            SwingDriver.button(wiz.getContentPane(), "Next >").doClick();
                        }
                    });
                }
            } catch (Exception e) {
                // A failure here is only printed; the test still goes on to its assertions on the
                // map.
                e.printStackTrace();
            }
        });
        // Because it is a daemon, a driver that is still polling after the timeout cannot keep the
        // JVM running.
        driver.setDaemon(true);
        driver.start();
        SwingUtilities.invokeAndWait(() -> SwingDriver.button(control.getContentPane(), "Add...").doClick());
        // Waits at most 30 seconds for the driver, then presses OK whether or not the driver has
        // finished.
        driver.join(30000);
        SwingUtilities.invokeAndWait(() -> SwingDriver.button(control.getContentPane(), "OK").doClick());
    }

    /**
     * Writes the path into every text field named file; pages without one are left as they are, so
     * one filler can be applied to every page.
     */
    private static void setFile(WizardPage page, File file) {
        for (JTextField f : SwingDriver.all(page, JTextField.class)) {
            if ("file".equals(f.getName())) {
                f.setText(file.getPath());
            }
        }
    }

    /**
     * Copies a classpath resource into dir, named by the part after the last slash, so
     * /com/zalberio/dp/geotiff/rgb.tif becomes dir/rgb.tif. Files.copy fails if that file already
     * exists, which is why callers copy into new folders.
     */
    private File copy(String resource, File dir) throws Exception {
        File file = new File(dir, resource.substring(resource.lastIndexOf('/') + 1));
        try (InputStream in = getClass().getResourceAsStream(resource)) {
            Files.copy(in, file.toPath());
        }
        return file;
    }

    @Test
    public void addsGeoTiffLayer() throws Exception {
        File tif = copy("/com/zalberio/dp/geotiff/rgb.tif", tmp.newFolder());
        // addLayer types rgb into the data access page; the filler only supplies the file.
        addLayer("GeoTIFF", "rgb", page -> setFile(page, tif));
        assertEquals(1, manager.getMapJ().getLayers().size());
        assertEquals("rgb", manager.getMapJ().getLayers().elementAt(0).getName());
    }

    @Test
    public void addsTabLayer() throws Exception {
        File dir = tmp.newFolder();
        // The .tab file is copied together with its .map, .dat and .id files into one folder.
        for (String ext : new String[] { "tab", "map", "dat", "id" }) {
            copy("/com/zalberio/dp/databinding/places." + ext, dir);
        }
        addLayer("TAB", "places", page -> setFile(page, new File(dir, "places.tab")));
        Layer layer = manager.getMapJ().getLayers().elementAt(0);
        assertEquals("places", layer.getName());
        assertFalse(layer.getTableInfo().hasRaster());
        // Reads the NAME column of every feature through the layer's own data provider, which
        // shows the table can be read and not only listed; the fixture is expected to yield five
        // features.
        FeatureSet fs = layer.getDataProviderRef().locateDataProvider("places")
            .queryAll(layer.getTableDescHelper(), new String[] { "NAME" }, CoordSys.longLatWGS84, new QueryParams());
        int features = 0;
        while (fs.getNextFeature() != null) {
            features++;
        }
        // The feature set is disposed before the count is checked, so it is released even if the
        // assertion fails.
        fs.dispose();
        assertEquals(5, features);
    }

    @Test
    public void addsRemoteTabLayerDrawnThroughTheMapServer() throws Exception {
        MapServers servers = new MapServers();
        // Only the map servlet initialises the factory, which then opens a layer whose server is
        // this machine locally; the desktop program never does, so its remote layers stay remote.
        Field initialized = DataProviderFactory.class.getDeclaredField("initialized");
        // The field is private and static, so it is opened by reflection and written with a null
        // target.
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
        try {
            File dir = tmp.newFolder();
            for (String ext : new String[] { "tab", "map", "dat", "id" }) {
                copy("/com/zalberio/dp/databinding/places." + ext, dir);
            }
            addLayer("TAB", "places", page -> {
                setFile(page, new File(dir, "places.tab"));
                if (page instanceof PageDataAccess) {
                    // On the data access page the button named servlet is clicked and the url
                    // field gets the map server's URL; addLayer skipped the url field when it
                    // typed the layer name.
                    for (AbstractButton b : SwingDriver.all(page, AbstractButton.class)) {
                        if ("servlet".equals(b.getName())) {
                            b.doClick();
                        }
                    }
                    for (JTextField f : SwingDriver.all(page, JTextField.class)) {
                        if ("url".equals(f.getName())) {
                            f.setText(servers.url);
                        }
                    }
                }
            });
            Layer layer = manager.getMapJ().getLayers().elementAt(0);
            // A MapXtremeDataProviderRef shows that the layer refers to the map server rather than
            // to the local files.
            assertTrue(layer.getDataProviderRef() instanceof MapXtremeDataProviderRef);
            // the square at 10..12 of places.tab
            assertTrue(SwingDriver.drawnPixels(manager) > 0);
        } finally {
            // The flag is set to true and the servers are stopped in finally, whether or not the
            // assertions pass.
            initialized.setBoolean(null, true);
            servers.stop();
        }
    }

    @Test
    public void addsRasterTabLayerReadLocally() throws Exception {
        File dir = tmp.newFolder();
        // An 8 by 6 PNG with a raster TAB beside it: the three control points tie the pixel
        // corners (0,0), (8,0) and (0,6) to (10,50), (14,50) and (10,47).
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "image.png"));
        Files.write(new File(dir, "image.tab").toPath(), Arrays.asList("!table", "!version 300", "",
            "Definition Table", "  File \"image.png\"", "  Type \"RASTER\"",
            "  (10,50) (0,0) Label \"Pt 1\",", "  (14,50) (8,0) Label \"Pt 2\",", "  (10,47) (0,6) Label \"Pt 3\"",
            "  CoordSys Earth Projection 1, 104", "  Units \"degree\""));
        // A one-element array lets the lambda, which runs on the event thread, report the servlet
        // button's state; it starts as true, so the final assertion fails if the button is never
        // found.
        final boolean[] remoteEnabled = { true };
        addLayer("TAB", "image", page -> {
            setFile(page, new File(dir, "image.tab"));
            if (page instanceof PageDataAccess) {
                for (AbstractButton b : SwingDriver.all(page, AbstractButton.class)) {
                    if ("servlet".equals(b.getName())) {
                        remoteEnabled[0] = b.isEnabled();
                    }
                }
            }
        });
        Layer layer = manager.getMapJ().getLayers().elementAt(0);
        assertEquals("image", layer.getName());
        assertTrue(layer.getTableInfo().hasRaster());
        assertFalse(remoteEnabled[0]);
    }

    @Test
    public void addsImageBuilderLayerInTheMapsCoordinateSystem() throws Exception {
        // The map's display coordinate system is set before the wizard runs, and the new layer's
        // table must end up with the same one.
        manager.getMapJ().setDisplayCoordSys(CoordSysFactory.createCoordSys("EPSG:4269"));
        addLayer("Image builder", "Imagery", page -> {
            for (JTextField f : SwingDriver.all(page, JTextField.class)) {
                if (f.getName() != null && f.getName().endsWith("Url")) {
                    f.setText("http://127.0.0.1:8080/" + f.getName());
                } else if (!"srsName".equals(f.getName()) && !(page instanceof PageDataAccess)) {
                    f.setText("1");
                }
            }
        });
        Layer layer = manager.getMapJ().getLayers().elementAt(0);
        assertEquals("Imagery", layer.getName());
        assertEquals(manager.getMapJ().getDisplayCoordSys(), layer.getTableDescHelper().getCoordSys());
    }
}
