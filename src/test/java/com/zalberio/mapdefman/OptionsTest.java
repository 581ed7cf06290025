/*
 * Drives the manager's dialogs with watcher threads from SwingDriver.whenShown, which wait for a
 * dialog to show, fill its fields and press OK on the event thread, while the action that opens it
 * runs through invokeAndWait. Each watcher must be registered before its action, since for a modal
 * dialog invokeAndWait returns only after the dialog closes. Printing goes through a stream print
 * service that writes PostScript into a temporary file. Every test needs a display and gets a
 * fresh manager, which close disposes.
 */
package com.zalberio.mapdefman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalberio.beans.util.MapDefDialog;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.print.DocFlavor;
import javax.print.StreamPrintServiceFactory;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import java.awt.print.PrinterJob;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Map options, preferences, printing and the about box of the manager.
 */
public class OptionsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MapDefManager manager;

    @BeforeClass
    public static void needsDisplay() {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    }

    @Before
    public void start() {
        // Any map definition dialog that shows while the manager is built is hidden at once, so it
        // does not stay up over the test.
        SwingDriver.whenShown(MapDefDialog.class, d -> d.setVisible(false));
        manager = new MapDefManager();
    }

    @After
    public void close() {
        manager.dispose();
    }

    @Test
    public void mapOptionsSetDistanceUnits() throws Exception {
        SwingDriver.whenShown(MapOptionsDialog.class, d -> {
            // Picks index 1 of the first combo box in the dialog, the one the assertion below
            // reads back as the distance unit index.
            SwingDriver.all(d.getContentPane(), JComboBox.class).get(0).setSelectedIndex(1);
            SwingDriver.button(d.getContentPane(), "OK").doClick();
        });
        // The action runs on the event thread, as a click on its menu item would; the watcher
        // above answers the dialog from its own thread.
        SwingUtilities.invokeAndWait(() -> new MapOptionsAction(manager, manager.mapView).actionPerformed(null));
        // the second unit of the list is the kilometer
        assertEquals(1, manager.getMapJ().getDistanceUnits().getIndex());
    }

    @Test
    public void preferencesSetDefaultMapsDirectory() throws Exception {
        final File dir = tmp.newFolder();
        SwingDriver.whenShown(PreferencesDialog.class, d -> {
            SwingDriver.all(d.getContentPane(), JTextField.class).get(0).setText(dir.getPath());
            SwingDriver.button(d.getContentPane(), "OK").doClick();
        });
        SwingUtilities.invokeAndWait(() -> new PreferencesAction(manager, manager.settings).actionPerformed(null));
        assertEquals(dir.getPath(), manager.getDefaultMapsDirectory());
    }

    @Test
    public void printsMapToFile() throws Exception {
        File out = new File(tmp.getRoot(), "map.ps");
        // Asks for a factory that turns a Printable job into PostScript; on a platform without one
        // the assertion fails rather than skipping the test.
        StreamPrintServiceFactory[] factories = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
                DocFlavor.SERVICE_FORMATTED.PRINTABLE, "application/postscript");
        assertTrue(factories.length > 0);
        try (OutputStream os = new FileOutputStream(out)) {
            PrinterJob job = PrinterJob.getPrinterJob();
            // The job prints into the file stream, so its output can be checked once the stream is
            // closed.
            job.setPrintService(factories[0].getPrintService(os));
            assertTrue(manager.mapPrinter.print(job));
        }
        assertTrue(out.length() > 0);
    }

    @Test
    public void showsAbout() throws Exception {
        // A one-element array lets the watcher's lambda set the flag, as a local boolean could not
        // be assigned inside it.
        final boolean[] shown = new boolean[1];
        SwingDriver.whenShown(AboutDialog.class, d -> {
            shown[0] = true;
            SwingDriver.button(d.getContentPane(), "OK").doClick();
        });
        SwingUtilities.invokeAndWait(() -> new AboutAction(manager).actionPerformed(null));
        assertTrue(shown[0]);
    }
}
