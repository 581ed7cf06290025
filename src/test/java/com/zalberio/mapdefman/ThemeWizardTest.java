/*
 * Builds a manager whose map holds the shape layer "poly", then starts the theme wizard from the
 * AddTheme button of the tool bar while a daemon thread finds the wizard window and answers its
 * pages on the event thread. The tool bar is painted once first, so its tools reach the map view
 * as they would on a shown window. Each test picks a wizard type and a theme type row, then reads
 * the layer's theme list or label theme list. Every test needs a display and disposes its manager
 * afterwards.
 */
package com.zalberio.mapdefman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalberio.beans.theme.AddTheme;
import com.zalberio.beans.theme.IndividualValuePage;
import com.zalberio.beans.theme.LabelThemePage;
import com.zalberio.beans.theme.ThemeTypePage;
import com.zalberio.beans.theme.LayerColumnPage;
import com.zalberio.beans.theme.ThemeWizard;
import com.zalberio.beans.theme.WizardTypePage;
import com.zalberio.beans.tools.MapToolBar;
import com.zalberio.beans.util.MapDefDialog;
import com.zalberio.beans.wizard.WizardPage;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.shape.ShapeDataProviderHelper;
import com.zalberio.dp.shape.ShapeTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.graphics.Rendition;
import com.zalberio.labeltheme.RangedLabelTheme;
import com.zalberio.mapj.Layer;
import com.zalberio.theme.IndividualValueTheme;
import com.zalberio.theme.RangedTheme;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Themes made with the theme wizard of the manager's toolbar, on the column VAL (1, 2, 3) of the
 * shape layer "poly".
 */
public class ThemeWizardTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MapDefManager manager;
    private Layer poly;

    @BeforeClass
    public static void needsDisplay() {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    }

    @Before
    public void start() throws Exception {
        // Any map definition dialog that shows during setup is hidden at once, so it does not stay
        // up over the test.
        SwingDriver.whenShown(MapDefDialog.class, d -> d.setVisible(false));
        manager = new MapDefManager();
        SwingDriver.paintToolBar(manager);
        File dir = tmp.newFolder();
        for (String n : new String[] {"poly.shp", "poly.shx", "poly.dbf"}) {
            try (InputStream in = ShapeTableDescHelper.class.getResourceAsStream(n)) {
                Files.copy(in, new File(dir, n).toPath());
            }
        }
        // The layer is added straight to the manager's MapJ; the field keeps it so the tests can
        // read its theme lists after the wizard closes.
        poly = manager.getMapJ().getLayers().add(new LocalDataProviderRef(new ShapeDataProviderHelper(dir.getPath())),
                new ShapeTableDescHelper("poly.shp", CoordSys.longLatWGS84, null), "poly");
    }

    @After
    public void close() {
        manager.dispose();
    }

    /**
     * Looks only at the direct children of the tool bar, taking the first button whose action is
     * an AddTheme; null means none was found, which runWizard asserts against.
     */
    private AddTheme addTheme() {
        MapToolBar bar = SwingDriver.find(manager.getContentPane(), MapToolBar.class);
        for (Component c : bar.getComponents()) {
            if (c instanceof JButton && ((JButton) c).getAction() instanceof AddTheme) {
                return (AddTheme) ((JButton) c).getAction();
            }
        }
        return null;
    }

    /**
     * Runs the wizard: on the first page the given wizard type, on the layer page the column VAL,
     * on the theme type page the given row; the other pages keep their values.
     */
    private void runWizard(final String wizardType, final int themeTypeRow) throws Exception {
        // The driver is started before the action, since the action opens the wizard and, for a
        // modal window, does not return until it closes.
        Thread driver = new Thread(() -> {
            try {
                ThemeWizard wizard = null;
                // Polls every 50 ms without a time limit; the thread is a daemon and join below
                // waits at most 30 s, so a wizard that never shows does not hang the test or the
                // JVM.
                while (wizard == null) {
                    for (java.awt.Window w : java.awt.Window.getWindows()) {
                        if (w instanceof ThemeWizard && w.isShowing()) {
                            wizard = (ThemeWizard) w;
                        }
                    }
                    Thread.sleep(50);
                }
                final ThemeWizard wiz = wizard;
                // At most 10 steps, each after a 200 ms pause so the page shown by the previous
                // click is current; the loop ends early once the wizard window closes.
                for (int step = 0; step < 10 && wiz.isShowing(); step++) {
                    Thread.sleep(200);
                    SwingUtilities.invokeAndWait(() -> {
                        WizardPage page = wiz.getCurrentPage();
                        if (page instanceof WizardTypePage) {
                            for (JRadioButton r : SwingDriver.all(page, JRadioButton.class)) {
                                // Matching is on a lowercased substring of the button text, so the
                                // argument must be given in lower case; every matching button is
                                // selected.
                                if (r.getText().toLowerCase().contains(wizardType)) {
                                    r.setSelected(true);
                                }
                            }
                        } else if (page instanceof LayerColumnPage) {
                            List<JComboBox> boxes = SwingDriver.all(page, JComboBox.class);
                            // The last combo box of the layer page is the one set to the column
                            // VAL.
                            boxes.get(boxes.size() - 1).setSelectedItem("VAL");
                        } else if (page instanceof ThemeTypePage || page instanceof LabelThemePage) {
                            // Label pages are treated like theme type pages: the row chosen in
                            // their first list is the one passed to runWizard.
                            SwingDriver.all(page, JList.class).get(0).setSelectedIndex(themeTypeRow);
                        } else if (page instanceof IndividualValuePage) {
                            // On the individual value page the ">>" button is pressed before the
                            // wizard moves on.
                            SwingDriver.button(page, ">>").doClick();
                        }
                        AbstractButton finish = SwingDriver.button(wiz.getContentPane(), "Finish");
                        AbstractButton next = SwingDriver.button(wiz.getContentPane(), "Next >");
                        // Finish wins whenever it is enabled, so the wizard ends on the first page
                        // that allows it; if either button is missing, the exception ends the
                        // driver thread through the catch below.
                        if (finish.isEnabled()) {
                            finish.doClick();
                        } else {
                            next.doClick();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        driver.setDaemon(true);
        driver.start();
        final AddTheme action = addTheme();
        assertNotNull(action);
        assertTrue(action.isEnabled());
        // Runs on the event thread as a click on the tool bar button would.
        SwingUtilities.invokeAndWait(() -> action.actionPerformed(null));
        // The wait is bounded at 30 s, so a stuck driver makes the assertions fail instead of
        // hanging the test.
        driver.join(30000);
    }

    @Test
    public void makesRangedTheme() throws Exception {
        // Row 0 of the theme type list gives a ranged theme, as the next assertions check.
        runWizard("feature", 0);
        assertEquals(1, poly.getThemeList().size());
        assertTrue(poly.getThemeList().elementAt(0) instanceof RangedTheme);
    }

    @Test
    public void makesIndividualValueTheme() throws Exception {
        runWizard("feature", 1);
        assertEquals(1, poly.getThemeList().size());
        assertTrue(poly.getThemeList().elementAt(0) instanceof IndividualValueTheme);
    }

    @Test
    public void makesLabelTheme() throws Exception {
        runWizard("label", 0);
        // A label wizard adds to the label theme list only, so the layer's plain theme list stays
        // empty.
        assertEquals(0, poly.getThemeList().size());
        assertEquals(1, poly.getLabelThemeList().size());
        // the font sizes spread from the page's start size (8 pt) to its end size (16 pt) at the
        // highest range
        RangedLabelTheme theme = (RangedLabelTheme) poly.getLabelThemeList().elementAt(0);
        // A null comparator makes Collections.max use the natural order of the bounds, so it picks
        // the upper bound of the highest range.
        Attribute top = (Attribute) java.util.Collections.max(new ArrayList<Object>(theme.getUpperBounds()), null);
        Distance size = (Distance) theme.getLabelProperties(top).getRendition().getValue(Rendition.FONT_SIZE);
        // The font size is read as a Distance and converted to points before it is compared with
        // 16.
        assertEquals(16.0, size.getScalarValue(LinearUnit.point), 1e-9);
    }
}
