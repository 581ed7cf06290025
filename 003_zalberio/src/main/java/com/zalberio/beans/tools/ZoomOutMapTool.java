/*
 * Zooms a VisualMapJ's map out on each click by passing the clicked screen point to
 * ZoomInMapTool2.zoomAt with the zoom factor itself as the scale, so the recentering and in-place
 * math is shared by both tools. It keeps its own selected state, icons, factor and mode. It
 * ignores presses, drags, moves and the mouse entering or leaving. Like the zoom-in tool, it
 * starts disabled until layersChange sees a map with layers.
 */
package com.zalberio.beans.tools;

import com.zalberio.beans.vmapj.MapMouseEvent;
import com.zalberio.beans.vmapj.MapMouseListener;
import com.zalberio.beans.vmapj.VisualMapJ;
import com.zalberio.mapj.LayersChangeEvent;
import com.zalberio.mapj.LayersChangeListener;
import com.zalberio.mapj.MapJ;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.beans.PropertyVetoException;
import java.io.Serializable;
import java.util.ResourceBundle;

import javax.swing.Icon;

/**
 * Zooms the map out: a click multiplies the zoom by the zoom factor, recentering on the clicked
 * point or keeping it in place, as ZoomInMapTool2 does.
 */
public class ZoomOutMapTool extends AbstractConstrainedAction implements MapTool, MapMouseListener, LayersChangeListener, Serializable {

    private static final ResourceBundle strings = ResourceBundle.getBundle("com.zalberio.beans.tools.MapToolsStrings");

    protected boolean selected = false;
    protected Cursor cursor = new Cursor(Cursor.CROSSHAIR_CURSOR);
    protected Icon icon = null;
    protected Icon selectedIcon = null;
    /**
     * Kept above 1 by setZoomFactor, so a click always grows the zoom: with 2.0, a zoom of 1000
     * becomes 2000.
     */
    protected double zoomFactor = 2.0;
    /**
     * Uses the mode constants of ZoomInMapTool2; setZoomMode rejects any other value with an
     * IllegalArgumentException.
     */
    protected int zoomMode = ZoomInMapTool2.ZOOM_AND_RECENTER;

    public ZoomOutMapTool() {
        icon = IconLoader.create("/images/zoomout.gif", getClass());
        selectedIcon = IconLoader.create("/images/zoomouts.gif", getClass());
        putValue(SMALL_ICON, icon);
        putValue(SHORT_DESCRIPTION, strings.getString("Zoom_Out"));
        setEnabled(false);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) throws PropertyVetoException {
        fireVetoableChange("Selected", this.selected, selected);
        this.selected = selected;
        putValue(SMALL_ICON, selected ? selectedIcon : icon);
        // The veto check comes first, so a vetoed change throws before the field or icon changes,
        // and actionPerformed then drops the exception.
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

    public void setZoomMode(int zoomMode) {
        if (zoomMode != ZoomInMapTool2.ZOOM_AND_RECENTER && zoomMode != ZoomInMapTool2.ZOOM_IN_PLACE) {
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
            // With ZOOM_IN_PLACE and a factor of 2, the center moves away from the clicked point
            // to twice its distance, which keeps that point fixed while the zoom doubles.
            ZoomInMapTool2.zoomAt(vmj.getMapJ(), event.getDoublePoint(), zoomFactor, zoomMode);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        vmj.repaint();
    }

    public void mousePressed(MapMouseEvent event) {
    }

    public void mouseReleased(MapMouseEvent event) {
    }

    public void mouseDragged(MapMouseEvent event) {
    }

    public void mouseEntered(MapMouseEvent event) {
    }

    public void mouseExited(MapMouseEvent event) {
    }

    public void mouseMoved(MapMouseEvent event) {
    }

    public void layersChange(LayersChangeEvent event) {
        // Enabled only while the MapJ that sent the event has at least one layer.
        setEnabled(((MapJ) event.getSource()).getLayers().size() > 0);
    }
}
