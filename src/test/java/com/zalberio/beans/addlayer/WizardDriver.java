package com.zalberio.beans.addlayer;

import static org.junit.Assert.assertNotNull;

import com.zalberio.beans.wizard.WizardPage;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

/**
 * Goes through the pages of a shown Add Layer wizard as a user does: picks the data source on the
 * first page, lets the test fill in each page and presses Next, or Finish where it is enabled.
 */
public final class WizardDriver {

    private WizardDriver() {
    }

    /**
     * Depth-first search in component order, parents before their children. The root itself is
     * never included.
     */
    public static <C extends Component> List<C> all(Container root, Class<C> type) {
        List<C> found = new ArrayList<C>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(all((Container) c, type));
            }
        }
        return found;
    }

    /**
     * Returns null when no field has the name, so callers that set text on the result fail with a
     * NullPointerException.
     */
    public static JTextField field(Container page, String name) {
        for (JTextField f : all(page, JTextField.class)) {
            if (name.equals(f.getName())) {
                return f;
            }
        }
        return null;
    }

    /**
     * Matches the visible text exactly, for example "Next >".
     */
    private static AbstractButton button(Container root, String text) {
        for (AbstractButton b : all(root, AbstractButton.class)) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        return null;
    }

    /** Makes a modeless wizard of the program's data sources that ends on the data access page. */
    public static AddLayerWizard open() throws Exception {
        final AddLayerWizard[] wizard = new AddLayerWizard[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                wizard[0] = new AddLayerWizard(null, "Add Layer", false, true, null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return wizard[0];
    }

    /**
     * Shows the wizard, picks the source and fills each page it passes with the given action,
     * until the wizard is finished (at most ten pages).
     */
    public static List<String> run(final AddLayerWizard wizard, final String source, final Consumer<WizardPage> fill)
            throws Exception {
        // The watcher starts before the wizard is shown, so warnings from the first page are
        // caught too.
        final List<String> warnings = closeWarnings(wizard);
        SwingUtilities.invokeAndWait(() -> wizard.showWizard());
        // At most ten steps, so a page that never advances cannot loop forever. The loop stops
        // once the wizard is hidden.
        for (int step = 0; step < 10 && wizard.isShowing(); step++) {
            // Each step reads the page and clicks on the event dispatch thread, in order with
            // Swing's own events.
            SwingUtilities.invokeAndWait(() -> {
                WizardPage page = wizard.getCurrentPage();
                if (page instanceof PageDataSource) {
                    // Only the first list on the page is used.
                    JList list = all(page, JList.class).get(0);
                    ListModel m = list.getModel();
                    for (int i = 0; i < m.getSize(); i++) {
                        // If several entries match, the last is selected. If none match, nothing
                        // is selected.
                        if (m.getElementAt(i).toString().equals(source)) {
                            list.setSelectedIndex(i);
                        }
                    }
                } else {
                    fill.accept(page);
                }
                // Finish is pressed whenever it is enabled, otherwise Next. A page without a "Next
                // >" button fails with a NullPointerException.
                AbstractButton finish = button(wizard.getContentPane(), "Finish");
                assertNotNull(finish);
                if (finish.isEnabled()) {
                    finish.doClick();
                } else {
                    button(wizard.getContentPane(), "Next >").doClick();
                }
            });
        }
        return warnings;
    }

    /** Closes the warnings the pages show, and keeps their messages. */
    private static List<String> closeWarnings(final AddLayerWizard wizard) {
        // A copy-on-write list, because the watcher thread adds messages while the test thread may
        // read them.
        final List<String> warnings = new java.util.concurrent.CopyOnWriteArrayList<String>();
        Thread t = new Thread(() -> {
            // The watcher gives up after 60 seconds even if the wizard never finishes.
            long end = System.currentTimeMillis() + 60000;
            while (!wizard.isFinished() && System.currentTimeMillis() < end) {
                for (java.awt.Window w : java.awt.Window.getWindows()) {
                    // The wizard is itself a JDialog, so it is excluded to keep it from being
                    // disposed.
                    if (w instanceof javax.swing.JDialog && !(w instanceof AddLayerWizard) && w.isShowing()) {
                        for (javax.swing.JOptionPane p : all(((javax.swing.JDialog) w).getContentPane(), javax.swing.JOptionPane.class)) {
                            warnings.add(String.valueOf(p.getMessage()));
                        }
                        SwingUtilities.invokeLater(() -> w.dispose());
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt ends the watcher.
                    return;
                }
            }
        });
        // A daemon thread, so a watcher still running cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return warnings;
    }
}
