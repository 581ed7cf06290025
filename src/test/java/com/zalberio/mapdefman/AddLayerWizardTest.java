package com.zalberio.mapdefman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zalberio.beans.addlayer.AddLayerWizard;
import com.zalberio.beans.addlayer.PageDataAccess;
import com.zalberio.beans.addlayer.PageDataSource;
import com.zalberio.beans.addlayer.PageGEOTIFF;
import com.zalberio.beans.util.MapDefDialog;
import com.zalberio.beans.wizard.WizardPage;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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
        SwingDriver.whenShown(MapDefDialog.class, d -> d.setVisible(false));
        manager = new MapDefManager();
        SwingUtilities.invokeAndWait(() -> manager.layerInfoAction.actionPerformed(null));
        for (Window w : Window.getWindows()) {
            if (w instanceof JFrame && w != manager && w.isShowing()) {
                control = (JFrame) w;
            }
        }
        assertNotNull(control);
    }

    @After
    public void close() {
        control.dispose();
        manager.dispose();
    }

    private static <C extends Component> List<C> all(Container root, Class<C> type, List<C> into) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                into.add(type.cast(c));
            }
            if (c instanceof Container) {
                all((Container) c, type, into);
            }
        }
        return into;
    }

    private static AbstractButton button(Container root, String text) {
        for (AbstractButton b : all(root, AbstractButton.class, new ArrayList<AbstractButton>())) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        return null;
    }

    private static void selectByName(JList list, String name) {
        ListModel m = list.getModel();
        for (int i = 0; i < m.getSize(); i++) {
            if (m.getElementAt(i).toString().equals(name)) {
                list.setSelectedIndex(i);
            }
        }
    }

    @Test
    public void addsGeoTiffLayer() throws Exception {
        File dir = tmp.newFolder();
        File tif = new File(dir, "rgb.tif");
        try (InputStream in = getClass().getResourceAsStream("/com/zalberio/dp/geotiff/rgb.tif")) {
            Files.copy(in, tif.toPath());
        }
        Thread driver = new Thread(() -> {
            try {
                AddLayerWizard wizard = null;
                while (wizard == null) {
                    for (Window w : Window.getWindows()) {
                        if (w instanceof AddLayerWizard && w.isShowing()) {
                            wizard = (AddLayerWizard) w;
                        }
                    }
                    Thread.sleep(50);
                }
                final AddLayerWizard wiz = wizard;
                for (int step = 0; step < 6 && wiz.isShowing(); step++) {
                    Thread.sleep(200);
                    SwingUtilities.invokeAndWait(() -> {
                        WizardPage page = wiz.getCurrentPage();
                        if (page instanceof PageDataSource) {
                            selectByName(all(page, JList.class, new ArrayList<JList>()).get(0), "GeoTIFF");
                        } else if (page instanceof PageDataAccess) {
                            for (JTextField f : all(page, JTextField.class, new ArrayList<JTextField>())) {
                                if (!"url".equals(f.getName())) {
                                    f.setText("rgb");
                                }
                            }
                        } else if (page instanceof PageGEOTIFF) {
                            for (JTextField f : all(page, JTextField.class, new ArrayList<JTextField>())) {
                                if ("file".equals(f.getName())) {
                                    f.setText(tif.getPath());
                                }
                            }
                        }
                        AbstractButton finish = button(wiz.getContentPane(), "Finish");
                        if (finish.isEnabled()) {
                            finish.doClick();
                        } else {
                            button(wiz.getContentPane(), "Next >").doClick();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        driver.setDaemon(true);
        driver.start();
        SwingUtilities.invokeAndWait(() -> button(control.getContentPane(), "Add...").doClick());
        driver.join(30000);
        SwingUtilities.invokeAndWait(() -> button(control.getContentPane(), "OK").doClick());
        assertEquals(1, manager.getMapJ().getLayers().size());
        assertEquals("rgb", manager.getMapJ().getLayers().elementAt(0).getName());
    }
}
