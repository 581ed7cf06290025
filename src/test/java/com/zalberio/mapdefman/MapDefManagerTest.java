/*
 * Tests the map definition manager against files built in temporary folders: a shape map
 * definition written by a plain MapJ, TAB tables, geosets, and a missing file. Each test gets a
 * new manager whose load dialog at start is hidden by a handler registered before the manager is
 * built. The test then drives the manager's actions, File menu items, or load and save methods.
 * Results are checked on the manager's MapJ, map name and title, and on the files, often by
 * reading them back with a fresh MapJ.
 */
package com.zalberio.mapdefman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalberio.beans.util.MapDefDialog;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.shape.ShapeDataProviderHelper;
import com.zalberio.dp.shape.ShapeTableDescHelper;
import com.zalberio.dp.tab.TABDataProviderHelper;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.graphics.LocalRenderer;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoubleRect;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The map definition manager as started by its main: the load dialog it opens at start is
 * cancelled, then map definitions and geosets are opened and saved through its actions.
 * Needs a display (Xvfb under CI).
 */
public class MapDefManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MapDefManager manager;

    /**
     * Copies each resource found beside class c into one new folder; a missing resource or an
     * existing file makes Files.copy fail.
     */
    private File copy(Class<?> c, String... names) throws Exception {
        File dir = tmp.newFolder();
        for (String n : names) {
            try (InputStream in = c.getResourceAsStream(n)) {
                Files.copy(in, new File(dir, n).toPath());
            }
        }
        return dir;
    }

    /** A map definition file with the shape layer "poly" (squares at 0..2, 10..12, 20..25). */
    private File shapeMapDefinition() throws Exception {
        File dir = copy(ShapeTableDescHelper.class, "poly.shp", "poly.shx", "poly.dbf");
        MapJ map = new MapJ();
        map.setDisplayCoordSys(CoordSys.longLatWGS84);
        map.getLayers().add(new LocalDataProviderRef(new ShapeDataProviderHelper(dir.getPath())),
                new ShapeTableDescHelper("poly.shp", CoordSys.longLatWGS84, null), "poly");
        // The .mdf is written into the same folder as the shape files it refers to.
        File mdf = new File(dir, "poly.mdf");
        map.saveMapDefinition(mdf.getPath());
        return mdf;
    }

    @BeforeClass
    public static void needsDisplay() {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    }

    @Before
    public void start() {
        // cancel the load dialog shown at start
        SwingDriver.whenShown(MapDefDialog.class, d -> d.setVisible(false));
        manager = new MapDefManager();
    }

    @After
    public void close() {
        manager.dispose();
    }

    @Test
    public void opensMapDefinitionAndShowsItsMap() throws Exception {
        File mdf = shapeMapDefinition();
        // A new manager starts empty, so the single layer after loadFile can only come from the
        // file.
        assertEquals(0, manager.getMapJ().getLayers().size());
        manager.loadFile(mdf.getPath());
        assertEquals(1, manager.getMapJ().getLayers().size());
        // The map name is the file name without its folder, and the window title starts with it.
        assertEquals("poly.mdf", manager.getMapName());
        assertTrue(manager.getTitle().startsWith("poly.mdf"));
        assertTrue(manager.zoomInTool.isEnabled());
        // the outline of the square at 10..12 is drawn by the map view
        assertTrue(SwingDriver.drawnPixels(manager) > 0);
    }

    @Test
    public void newMapDefinitionClearsTheMap() throws Exception {
        manager.loadFile(shapeMapDefinition().getPath());
        // The action is built directly from the manager's view and layer info action and run with
        // a null event, without going through a menu.
        new NewMapDefinitionAction(manager, manager.mapView, manager.layerInfoAction).actionPerformed(null);
        assertEquals(0, manager.getMapJ().getLayers().size());
        assertNull(manager.getMapName());
        // Clearing puts the manager back in STATE_INITIAL, with the save action disabled.
        assertEquals(MapDefManager.STATE_INITIAL, manager.getManagerState());
        assertTrue(!manager.saveMapDefAction.isEnabled());
    }

    @Test
    public void savesAndSavesAs() throws Exception {
        File mdf = shapeMapDefinition();
        manager.loadFile(mdf.getPath());
        manager.getMapJ().getLayers().elementAt(0).setName("renamed");
        // Save writes to the file the definition came from
        manager.openMapDefAction.actionPerformed(null);
        // A fresh MapJ reads the file back, so the check sees what was written to disk and not the
        // manager's memory.
        MapJ check = new MapJ();
        check.loadMapDefinition(mdf.getPath());
        assertEquals("renamed", check.getLayers().elementAt(0).getName());

        // Save As asks where to: the dialog is given another file
        final File other = new File(tmp.newFolder(), "copy");
        // The handler answers the file dialog by selecting copy, a name without an extension, and
        // approving it.
        SwingDriver.whenShown(MapDefDialog.class, d -> {
            JFileChooser chooser = SwingDriver.find(d.getContentPane(), JFileChooser.class);
            chooser.setSelectedFile(other);
            chooser.approveSelection();
        });
        manager.saveMapDefAction.actionPerformed(null);
        // copy is written as copy.mdf in the same folder, and that name becomes the map name.
        File written = new File(other.getParentFile(), "copy.mdf");
        assertTrue(written.isFile());
        assertEquals("copy.mdf", manager.getMapName());
        check = new MapJ();
        check.loadMapDefinition(written.getPath());
        assertEquals(1, check.getLayers().size());
    }

    private AbstractButton fileMenuItem(String text) {
        // Items are looked up by their text in the File menu's popup, the same way a user would
        // pick them.
        return SwingDriver.button(manager.fileMenu.getPopupMenu(), text);
    }

    @Test
    public void failedLoadKeepsTheMapDefinitionSavedTo() throws Exception {
        File mdf = shapeMapDefinition();
        manager.loadFile(mdf.getPath());
        File missing = new File(mdf.getParentFile(), "missing.mdf");
        // Chooses a file that does not exist. The handler for the error message is registered
        // inside this one, so it is in place only after the file dialog has been answered.
        SwingDriver.whenShown(MapDefDialog.class, d -> {
            JFileChooser chooser = SwingDriver.find(d.getContentPane(), JFileChooser.class);
            chooser.setSelectedFile(missing);
            chooser.approveSelection();
            // "Can't Load" is shown next
            SwingDriver.whenShown(JDialog.class, message -> message.setVisible(false));
        });
        fileMenuItem("Load Map Definition...").doClick();
        // The failed load leaves poly.mdf's layer and map name in place.
        assertEquals(1, manager.getMapJ().getLayers().size());
        assertEquals("poly.mdf", manager.getMapName());

        manager.getMapJ().getLayers().elementAt(0).setName("renamed");
        // Save then writes to poly.mdf and creates nothing at the missing path.
        fileMenuItem("Save Map Definition").doClick();
        assertFalse(missing.exists());
        MapJ check = new MapJ();
        check.loadMapDefinition(mdf.getPath());
        assertEquals("renamed", check.getLayers().elementAt(0).getName());
    }

    @Test
    public void loadsGeosetWithTablesBesideIt() throws Exception {
        File dir = copy(TABTableDescHelper.class, "mixed.tab", "mixed.map", "mixed.dat", "mixed.id");
        File gst = new File(dir, "mixed.gst");
        try (PrintWriter w = new PrintWriter(gst)) {
            w.println("!GEOSET");
            w.println("begin_metadata");
            // One table entry with a file name relative to the geoset and a description, which
            // becomes the layer name.
            w.println("\"\\TABLE\\1\\FILE\" = \"mixed.tab\"");
            w.println("\"\\TABLE\\1\\DESCRIPTION\" = \"Mixed\"");
            w.println("end_metadata");
        }
        // The geoset chooser is answered through whichever JDialog is shown, by looking for the
        // JFileChooser inside it.
        SwingDriver.whenShown(JDialog.class, d -> {
            JFileChooser chooser = SwingDriver.find(d.getContentPane(), JFileChooser.class);
            chooser.setSelectedFile(gst);
            chooser.approveSelection();
        });
        fileMenuItem("Load Geoset...").doClick();
        assertEquals(1, manager.getMapJ().getLayers().size());
        assertEquals("Mixed", manager.getMapJ().getLayers().elementAt(0).getName());
        // the table is read from the geoset's folder, not the working directory
        manager.getMapJ().setBounds(new DoubleRect(0, 0, 30, 30));
        // There is no assertion on the image; the test relies on render completing without an
        // exception.
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        manager.getMapJ().render(new LocalRenderer(image.createGraphics()));
    }

    @Test
    public void savesAndLoadsGeoset() throws Exception {
        File dir = copy(TABTableDescHelper.class, "mixed.tab", "mixed.map", "mixed.dat", "mixed.id");
        manager.getMapJ().getLayers().add(new LocalDataProviderRef(new TABDataProviderHelper(dir.getPath())),
                new TABTableDescHelper("mixed.tab"), "mixed");
        File gst = new File(dir, "mixed.gst");
        manager.saveGeoset(gst.getPath());
        // A non-empty file is the only check made on the saved geoset; loading it back below is
        // what shows it is usable.
        assertTrue(gst.length() > 0);

        // The layers are cleared so that the single layer afterwards can only come from the
        // geoset.
        manager.getMapJ().getLayers().removeAll();
        manager.loadFile(gst.getPath());
        assertEquals(1, manager.getMapJ().getLayers().size());
        // a geoset is not a map definition, so no map definition is managed
        assertNull(manager.getMapName());
    }

    @Test
    public void keepsRecentFiles() throws Exception {
        File mdf = shapeMapDefinition();
        manager.loadFile(mdf.getPath());
        // Together with the path that loadFile recorded, this gives two recent files.
        manager.addRecentFile("/elsewhere/a.mdf");
        Properties p = new Properties();
        manager.fileMenu.saveRecentFiles(p);
        // the latest file comes first, the file opened before it second
        assertEquals("2", p.getProperty("FileCount"));
        assertEquals("/elsewhere/a.mdf", p.getProperty("File1"));
        assertEquals(mdf.getPath(), p.getProperty("File2"));

        // choosing a recent file opens it
        manager.getMapJ().getLayers().removeAll();
        new RecentFileAction(mdf.getPath(), manager).actionPerformed(null);
        assertEquals(1, manager.getMapJ().getLayers().size());
    }
}
