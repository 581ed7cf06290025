package com.zalberio.mapdefman;

import com.zalberio.util.DoubleRect;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Drives modal windows from a test: waits in a background thread until a window of the given
 * type shows, then acts on it on the event thread.
 */
final class SwingDriver {

    private SwingDriver() {
    }

    /**
     * Starts a daemon thread that acts on the first showing window of the given type, then ends;
     * register it before the call that shows the window. It polls every 50 ms and gives up after
     * 60 seconds.
     */
    static <W extends Window> Thread whenShown(final Class<W> type, final Consumer<W> action) {
        final AtomicReference<W> seen = new AtomicReference<W>();
        Thread t = new Thread(() -> {
            long end = System.currentTimeMillis() + 60000;
            while (System.currentTimeMillis() < end) {
                for (Window w : Window.getWindows()) {
                    if (type.isInstance(w) && w.isShowing()) {
                        try {
                            // Gives the window time to finish showing before it is driven.
                            Thread.sleep(200);
                            SwingUtilities.invokeAndWait(() -> action.accept(type.cast(w)));
                        } catch (Exception e) {
                            // A failure is printed only; the test then fails on its own checks.
                            e.printStackTrace();
                        }
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // Daemon, so a watcher whose window never shows does not keep the JVM running.
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * Paints the manager's tool bar once, as showing the window does; on its first paint the
     * tool bar hands its tools to the map view beside it.
     */
    static void paintToolBar(MapDefManager manager) throws Exception {
        final com.zalberio.beans.tools.MapToolBar bar =
                find(manager.getContentPane(), com.zalberio.beans.tools.MapToolBar.class);
        // A scratch image, only to have a Graphics to paint with.
        SwingUtilities.invokeAndWait(() -> bar.paint(
                new java.awt.image.BufferedImage(600, 40, java.awt.image.BufferedImage.TYPE_INT_RGB).getGraphics()));
    }

    /** The first component of the given type in the container, depth first. */
    static <C extends Component> C find(Container root, Class<C> type) {
        // Returns null when no component of the type is found.
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                C found = find((Container) c, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Every component of the given type in the container, depth first. */
    static <C extends Component> List<C> all(Container root, Class<C> type) {
        List<C> found = new ArrayList<C>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                // Nested matches follow their container, so the list is in depth-first order.
                found.addAll(all((Container) c, type));
            }
        }
        return found;
    }

    /** The first button with the given text in the container, or null. */
    static AbstractButton button(Container root, String text) {
        for (AbstractButton b : all(root, AbstractButton.class)) {
            // Compared this way round, a button with no text does not throw.
            if (text.equals(b.getText())) {
                return b;
            }
        }
        return null;
    }

    /**
     * Prints the manager's map view, showing 0..30 on 300 by 300 pixels, and counts the pixels
     * that are not white around the square at 10..12.
     */
    static int drawnPixels(MapDefManager manager) {
        manager.mapView.setSize(300, 300);
        manager.getMapJ().setDeviceBounds(new DoubleRect(0, 0, 300, 300));
        manager.getMapJ().setBounds(new DoubleRect(0, 0, 30, 30));
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 300, 300);
        // Without double buffering, print draws straight into the image.
        manager.mapView.setDoubleBuffered(false);
        manager.mapView.print(g);
        int n = 0;
        // 0..30 on 300 pixels is 10 pixels a degree: the square at 10..12 spans x 100..120, and y
        // 180..200 with latitude drawn upward; the window adds 5 pixels on each side.
        for (int x = 95; x <= 125; x++) {
            for (int y = 175; y <= 205; y++) {
                if ((image.getRGB(x, y) & 0xffffff) != 0xffffff) {
                    n++;
                }
            }
        }
        return n;
    }
}
