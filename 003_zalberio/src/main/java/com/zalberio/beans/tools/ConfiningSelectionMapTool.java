package com.zalberio.beans.tools;

import com.zalberio.beans.vmapj.MapMouseEvent;
import com.zalberio.beans.vmapj.MapMouseListener;
import com.zalberio.beans.vmapj.MapPainter;
import com.zalberio.dp.Attribute;
import com.zalberio.mapj.Layer;
import com.zalberio.mapj.MapJ;

import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * A selection tool that selects the features inside an area drawn on the map (rectangle, circle,
 * polygon, boundary). When showBounding is on, the area is also added as a feature to the layer
 * named excludedLayerName.
 */
public abstract class ConfiningSelectionMapTool extends SelectionMapTool implements MapMouseListener, MapPainter, KeyListener {

    protected boolean showBounding = false;

    /**
     * Static, so keys are unique across all tool instances in the JVM. It is never reset and
     * counts up 1, 2, 3 and so on.
     */
    private static int boundingFeatureCount = 0;

    /** The layer the areas are drawn into, or null when the map has none. */
    protected Layer getBoundingLayer(MapJ mapJ) {
        // With no layer name set, there is no lookup.
        if (excludedLayerName == null) {
            return null;
        }
        return mapJ.getLayers().getLayer(excludedLayerName);
    }

    /** A key attribute that differs for every area feature. */
    protected Attribute[] createBoundingAttributes() {
        // Locks on the class because the counter is static; an instance lock would not exclude
        // other tools.
        synchronized (ConfiningSelectionMapTool.class) {
            boundingFeatureCount++;
            return new Attribute[] { new Attribute(boundingFeatureCount) };
        }
    }

    /**
     * Empty handlers; subclasses override the ones they need.
     */
    public void paintOnMap(Graphics g) {
    }

    public void mouseClicked(MapMouseEvent event) {
    }

    public void mouseEntered(MapMouseEvent event) {
    }

    public void mouseExited(MapMouseEvent event) {
    }

    public void mousePressed(MapMouseEvent event) {
    }

    public void mouseReleased(MapMouseEvent event) {
    }

    public void mouseDragged(MapMouseEvent event) {
    }

    public void mouseMoved(MapMouseEvent event) {
    }

    public void keyTyped(KeyEvent event) {
    }

    public void keyPressed(KeyEvent event) {
    }

    public void keyReleased(KeyEvent event) {
    }
}
