/*
 * Turns mouse input on a VisualMapJ into zoom changes of its MapJ. A click goes straight to zoomAt
 * with a scale of 1 / zoomFactor. A press, drags and a release go through the rubber band, whose
 * two corners become the new bounds of the map, and paintOnMap draws the band while a drag is
 * under way. zoomAt is package level and shared with ZoomOutMapTool, which passes the factor
 * itself as the scale. The tool starts disabled, and layersChange enables it only while the map
 * has layers.
 */
package com.zalberio.beans.tools;

import com.zalberio.beans.vmapj.MapMouseEvent;
import com.zalberio.beans.vmapj.MapMouseListener;
import com.zalberio.beans.vmapj.MapPainter;
import com.zalberio.beans.vmapj.VisualMapJ;
import com.zalberio.mapj.LayersChangeEvent;
import com.zalberio.mapj.LayersChangeListener;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.beans.PropertyVetoException;
import java.io.Serializable;
import java.util.ResourceBundle;

import javax.swing.Icon;

/**
 * Zooms the map in: a click divides the zoom by the zoom factor, recentering on the clicked point
 * (ZOOM_AND_RECENTER) or keeping the clicked point where it is on screen (ZOOM_IN_PLACE); a drag
 * zooms to the rectangle drawn.
 */
public class ZoomInMapTool2 extends AbstractConstrainedAction implements MapTool, MapMouseListener, MapPainter, LayersChangeListener, Serializable {

    private static final ResourceBundle strings = ResourceBundle.getBundle("com.zalberio.beans.tools.MapToolsStrings");

    public static final int ZOOM_AND_RECENTER = 0;
    public static final int ZOOM_IN_PLACE = 1;

    protected boolean selected = false;
    protected Cursor cursor = new Cursor(Cursor.CROSSHAIR_CURSOR);
    protected Icon icon = null;
    protected Icon selectedIcon = null;
    /**
     * Kept above 1 by setZoomFactor, so a click always shrinks the zoom: with 2.0, a zoom of 1000
     * becomes 500.
     */
    protected double zoomFactor = 2.0;
    protected int zoomMode = ZOOM_AND_RECENTER;

    /**
     * Set by the first drag and cleared on release, so a release without a drag returns at once
     * and leaves the zoom to mouseClicked. It is transient, so a restored tool is never mid-drag.
     */
    protected transient boolean stretching = false;
    protected RectangleStretchTracker rubberBand = new RectangleStretchTracker();

    public ZoomInMapTool2() {
        icon = IconLoader.create("/images/zoomin.gif", getClass());
        selectedIcon = IconLoader.create("/images/zoomins.gif", getClass());
        putValue(SMALL_ICON, icon);
        putValue(SHORT_DESCRIPTION, strings.getString("Zoom_In"));
        // Enabled only once layersChange reports a map with layers.
        setEnabled(false);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) throws PropertyVetoException {
        fireVetoableChange("Selected", this.selected, selected);
        this.selected = selected;
        putValue(SMALL_ICON, selected ? selectedIcon : icon);
        firePropertyChange("Selected", new Boolean(!selected), new Boolean(selected));
    }

    public Cursor getCursor() {
        return cursor;
    }

    public double getZoomFactor() {
        return zoomFactor;
    }

    public void setZoomFactor(double zoomFactor) {
        if (zoomFactor <= 1.0) {
            throw new IllegalArgumentException(strings.getString("zoom_factor_must_be_greater"));
        }
        this.zoomFactor = zoomFactor;
    }

    public int getZoomMode() {
        return zoomMode;
    }

    public void setZoomMode(int zoomMode) {
        if (zoomMode != ZOOM_AND_RECENTER && zoomMode != ZOOM_IN_PLACE) {
            throw new IllegalArgumentException(strings.getString("zoom_mode_not_valid"));
        }
        this.zoomMode = zoomMode;
    }

    public void actionPerformed(ActionEvent e) {
        try {
            setSelected(!isSelected());
        }
        catch (Exception ex) {
        }
    }

    public void mouseClicked(MapMouseEvent event) {
        VisualMapJ vmj = (VisualMapJ) event.getSource();
        vmj.interruptRenderer();
        try {
            // interruptRenderer is called before the zoom and repaint after it, so repaint runs
            // even when the zoom throws.
            zoomAt(vmj.getMapJ(), event.getDoublePoint(), 1.0 / zoomFactor, zoomMode);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        vmj.repaint();
    }

    /**
     * Multiplies the zoom by the scale at a screen point: in ZOOM_AND_RECENTER mode the point
     * becomes the center, in ZOOM_IN_PLACE mode it stays at the same place on screen.
     */
    static void zoomAt(MapJ mapJ, DoublePoint screenPt, double scale, int mode) throws Exception {
        // The math runs in map coordinates: the screen point is transformed first, and the center
        // and zoom are numeric as well.
        DoublePoint pt = mapJ.transformScreenToNumeric(screenPt);
        DoublePoint newCenter = pt;
        if (mode == ZOOM_IN_PLACE) {
            DoublePoint c = mapJ.getCenter();
            // Moves the center toward the point by the scale. With the point at (10, 0), the
            // center at (0, 0) and a scale of 0.5, the new center is (5, 0), so the point is half
            // as far from the center while the zoom is also halved.
            newCenter = new DoublePoint(pt.x + (c.x - pt.x) * scale, pt.y + (c.y - pt.y) * scale);
        }
        mapJ.setZoomAndCenter(mapJ.getZoom() * scale, newCenter);
    }

    public void mousePressed(MapMouseEvent event) {
        // Only records the anchor; nothing is drawn until a drag sets stretching.
        rubberBand.initializePoints(event.getDoublePoint());
    }

    public void mouseDragged(MapMouseEvent event) {
        stretching = true;
        rubberBand.updatePointsOnStretch(event.getDoublePoint());
        ((VisualMapJ) event.getSource()).repaint(false);
    }

    public void mouseReleased(MapMouseEvent event) {
        if (!stretching) {
            return;
        }
        stretching = false;
        VisualMapJ vmj = (VisualMapJ) event.getSource();
        vmj.interruptRenderer();
        rubberBand.updatePointsOnStretch(event.getDoublePoint());
        DoublePoint a = rubberBand.getAnchorPt();
        DoublePoint b = rubberBand.getStretchedPt();
        try {
            // A band with no width or no height cannot give bounds, so it is handled as a click at
            // the release point.
            if (a.x == b.x || a.y == b.y) {
                zoomAt(vmj.getMapJ(), b, 1.0 / zoomFactor, zoomMode);
            }
            else {
                MapJ mapJ = vmj.getMapJ();
                // The two corners are transformed to map coordinates and become the new bounds of
                // the map, in place of the zoom-factor step.
                mapJ.setBounds(new DoubleRect(mapJ.transformScreenToNumeric(a), mapJ.transformScreenToNumeric(b)));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        vmj.repaint();
    }

    public void mouseEntered(MapMouseEvent event) {
    }

    public void mouseExited(MapMouseEvent event) {
    }

    public void mouseMoved(MapMouseEvent event) {
    }

    public void paintOnMap(Graphics g) {
        if (stretching) {
            rubberBand.drawCurrent(g);
        }
    }

    public void layersChange(LayersChangeEvent event) {
        // The event source is cast to MapJ, and the tool is usable only while that map has at
        // least one layer.
        setEnabled(((MapJ) event.getSource()).getLayers().size() > 0);
    }
}
