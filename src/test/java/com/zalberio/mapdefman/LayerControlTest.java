/*
 * Tests the layer control opened from the manager on a map holding two local layers: the shape
 * layer poly and the TAB layer mixed. start copies the fixture files into temporary folders, adds
 * the layers, opens the control, and finds its frame and tree. Each test selects tree rows and
 * presses the control's buttons. Option dialogs are answered by handlers registered before the
 * button that opens them. The test then checks the manager's MapJ, where changes appear only after
 * Apply or OK.
 */
package com.zalberio.mapdefman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalberio.beans.layercontrol.DisplayOptionsDialog;
import com.zalberio.beans.layercontrol.LabelOptionsDialog;
import com.zalberio.beans.layercontrol.LayerTreeNode;
import com.zalberio.beans.style.StyleChooserDialog;
import com.zalberio.beans.util.ColorChooser;
import com.zalberio.beans.util.MapDefDialog;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.shape.ShapeDataProviderHelper;
import com.zalberio.dp.shape.ShapeTableDescHelper;
import com.zalberio.dp.tab.TABDataProviderHelper;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.graphics.Rendition;
import com.zalberio.mapj.Layers;
import com.zalberio.theme.OverrideTheme;
import com.zalberio.theme.ThemeList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The layer control of the manager's Map menu, used through its tree and buttons. Changes reach
 * the map only with OK or Apply.
 */
public class LayerControlTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MapDefManager manager;
    private JFrame control;
    private JTree tree;

    /**
     * Copies each named resource found beside class c into one new temporary folder and returns
     * that folder. A missing resource or an existing file makes Files.copy fail.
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

    @BeforeClass
    public static void needsDisplay() {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    }

    @Before
    public void start() throws Exception {
        // Hides the load dialog the manager opens at start so that it does not hold up setup.
        SwingDriver.whenShown(MapDefDialog.class, d -> d.setVisible(false));
        manager = new MapDefManager();
        File shp = copy(ShapeTableDescHelper.class, "poly.shp", "poly.shx", "poly.dbf");
        File tab = copy(TABTableDescHelper.class, "mixed.tab", "mixed.map", "mixed.dat", "mixed.id");
        Layers layers = manager.getMapJ().getLayers();
        // poly is added first and mixed second, so before any reordering poly is layer 0 of the
        // map.
        layers.add(new LocalDataProviderRef(new ShapeDataProviderHelper(shp.getPath())),
                new ShapeTableDescHelper("poly.shp", CoordSys.longLatWGS84, null), "poly");
        layers.add(new LocalDataProviderRef(new TABDataProviderHelper(tab.getPath())),
                new TABTableDescHelper("mixed.tab"), "mixed");
        // invokeAndWait returns only after the layer control has been opened on the event thread,
        // so the window scan below can find it.
        SwingUtilities.invokeAndWait(() -> manager.layerInfoAction.actionPerformed(null));
        for (Window w : Window.getWindows()) {
            if (w instanceof JFrame && w != manager && w.isShowing()) {
                control = (JFrame) w;
            }
        }
        assertNotNull(control);
        // The first JTree found in the control is used as its layer tree.
        tree = SwingDriver.find(control.getContentPane(), JTree.class);
    }

    @After
    public void close() {
        control.dispose();
        manager.dispose();
    }

    /**
     * Depth-first search for the first button whose text equals text, descending into every
     * container; it returns null when there is none, and press would then fail on doClick.
     */
    private AbstractButton button(Container root, String text) {
        for (Component c : root.getComponents()) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
                return (AbstractButton) c;
            }
            if (c instanceof Container) {
                AbstractButton b = button((Container) c, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    private void press(String text) throws Exception {
        AbstractButton b = button(control.getContentPane(), text);
        // The click runs on the event thread and is waited for, so the control has handled it
        // before the test goes on.
        SwingUtilities.invokeAndWait(() -> b.doClick());
    }

    /**
     * Selects the tree row on the event thread and returns its node, cast on the assumption that
     * the row holds a LayerTreeNode.
     */
    private LayerTreeNode selectLayer(int row) throws Exception {
        TreePath path = tree.getPathForRow(row);
        SwingUtilities.invokeAndWait(() -> tree.setSelectionPath(path));
        return (LayerTreeNode) path.getLastPathComponent();
    }

    private String layerName(int i) {
        return manager.getMapJ().getLayers().elementAt(i).getName();
    }

    @Test
    public void reordersAndRemovesLayers() throws Exception {
        String first = layerName(0);
        String second = layerName(1);
        // Moving the second row up and applying swaps the two layers in the map, as the next two
        // assertions check.
        selectLayer(1);
        press("Up");
        press("Apply");
        assertEquals(second, layerName(0));
        assertEquals(first, layerName(1));

        // After the swap, row 0 holds the former second layer, so removing it leaves only first;
        // OK applies the removal and closes the control.
        selectLayer(0);
        press("Remove");
        press("OK");
        assertEquals(1, manager.getMapJ().getLayers().size());
        assertEquals(first, layerName(0));
        assertFalse(control.isShowing());
    }

    @Test
    public void hidesAndShowsLayer() throws Exception {
        LayerTreeNode node = selectLayer(0);
        // The tree is painted first; then the node's private visibleBounds is read by reflection,
        // and its x and y are added to the row bounds as offsets within the row.
        SwingUtilities.invokeAndWait(() -> tree.paintImmediately(tree.getBounds()));
        Field f = LayerTreeNode.class.getDeclaredField("visibleBounds");
        f.setAccessible(true);
        Rectangle icon = (Rectangle) f.get(node);
        Rectangle row = tree.getPathBounds(tree.getPathForRow(0));
        // Aims at the centre of the icon: a row at x 20 with an icon at x 2 and width 16 gives 20
        // + 2 + 8 = 30.
        int x = row.x + icon.x + icon.width / 2;
        int y = row.y + icon.y + icon.height / 2;
        // One left click on the icon hides the layer after Apply; the same click below shows it
        // again.
        SwingUtilities.invokeAndWait(() -> tree.dispatchEvent(
                new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1)));
        press("Apply");
        assertFalse(manager.getMapJ().getLayers().elementAt(0).isVisible());
        SwingUtilities.invokeAndWait(() -> tree.dispatchEvent(
                new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1)));
        press("Apply");
        assertTrue(manager.getMapJ().getLayers().elementAt(0).isVisible());
    }

    @Test
    public void setsLabelOptions() throws Exception {
        selectLayer(0);
        // The handler runs when Label opens the dialog: it flips the box and confirms with OK.
        SwingDriver.whenShown(LabelOptionsDialog.class, d -> {
            // the first box of the dialog allows duplicate labels
            JCheckBox dup = SwingDriver.find(d.getContentPane(), JCheckBox.class);
            dup.setSelected(!dup.isSelected());
            button(d.getContentPane(), "OK").doClick();
        });
        // The starting value is read first, so the test holds whatever the layer's initial setting
        // is.
        boolean before = manager.getMapJ().getLayers().elementAt(0).getLabelProperties().isDuplicationAllowed();
        press("Label");
        press("OK");
        assertEquals(!before, manager.getMapJ().getLayers().elementAt(0).getLabelProperties().isDuplicationAllowed());
    }

    @Test
    public void setsDisplayOptions() throws Exception {
        selectLayer(0);
        SwingDriver.whenShown(DisplayOptionsDialog.class, d -> {
            // the layer is shown only between zoom 0 and 1000
            JCheckBox zoomLayer = SwingDriver.find(d.getContentPane(), JCheckBox.class);
            // The box is clicked only when it is unselected, so it always ends up selected;
            // clicking a selected box would clear it.
            if (!zoomLayer.isSelected()) {
                zoomLayer.doClick();
            }
            // Text fields are gathered depth-first in component order, and the first two are taken
            // as the lower and upper bounds of the range.
            java.util.List<JTextField> fields = new java.util.ArrayList<JTextField>();
            collect(d.getContentPane(), fields);
            fields.get(0).setText("0");
            fields.get(1).setText("1000");
            button(d.getContentPane(), "OK").doClick();
        });
        // The layer starts with no zoom range, so the final assertion shows that the dialog's
        // change reached the map through OK.
        assertFalse(manager.getMapJ().getLayers().elementAt(0).isZoomLayer());
        press("Display");
        press("OK");
        assertTrue(manager.getMapJ().getLayers().elementAt(0).isZoomLayer());
    }

    @Test
    public void setsOverrideStyle() throws Exception {
        selectLayer(0);
        // The two handlers chain: Display opens the display options, whose Select Style... opens
        // the style chooser. Both dialogs press OK in finally, so neither stays open if a step
        // throws.
        SwingDriver.whenShown(StyleChooserDialog.class, d -> {
            try {
                // a red line style
                SwingDriver.find(d.getContentPane(), JComboBox.class).setSelectedItem("Line Style");
                SwingDriver.find(d.getContentPane(), ColorChooser.class).doClick();
                // Every window is searched for a showing popup menu, which is taken to be the
                // palette opened by the colour chooser's click.
                for (Window w : Window.getWindows()) {
                    for (JPopupMenu palette : SwingDriver.all(w, JPopupMenu.class)) {
                        if (palette.isShowing()) {
                            ((AbstractButton) palette.getComponent(5)).doClick();
                        }
                    }
                }
            } finally {
                button(d.getContentPane(), "OK").doClick();
            }
        });
        SwingDriver.whenShown(DisplayOptionsDialog.class, d -> {
            try {
                button(d.getContentPane(), "Select Style...").doClick();
            } finally {
                button(d.getContentPane(), "OK").doClick();
            }
        });
        press("Display");
        press("OK");
        ThemeList themes = manager.getMapJ().getLayers().elementAt(0).getThemeList();
        // The override theme is expected to be the last entry in the layer's theme list; its
        // common rendition holds the stroke colour.
        Rendition style = ((OverrideTheme) themes.elementAt(themes.size() - 1)).getCommonRendition();
        assertEquals(Color.red, style.getValue(Rendition.STROKE));
    }

    /**
     * Adds every JTextField under root to into, depth-first in component order; setsDisplayOptions
     * relies on that order.
     */
    private static void collect(Container root, java.util.List<JTextField> into) {
        for (Component c : root.getComponents()) {
            if (c instanceof JTextField) {
                into.add((JTextField) c);
            }
            if (c instanceof Container) {
                collect((Container) c, into);
            }
        }
    }
}
