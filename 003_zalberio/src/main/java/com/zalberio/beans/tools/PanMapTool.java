/*
 * Pans the map by dragging. mousePressed records the start point. Each mouseDragged shifts the
 * drawn image by the distance from that point without moving the map. A release that follows a
 * drag resets the image shift and applies the same offset to the map itself before repainting. The
 * action toggles the tool between its normal and selected icons, and the tool is enabled only
 * while the map has layers.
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

public class PanMapTool extends AbstractConstrainedAction implements LayersChangeListener, MapTool, MapMouseListener, java.io.Serializable {

    private static final ResourceBundle bundle = ResourceBundle.getBundle("com.zalberio.beans.tools.MapToolsStrings");

    /**
     * Both icons are built during class initialization, so classRef is filled lazily here.
     * classRef has no initializer of its own, so the value stored by this first use is not reset
     * when initialization reaches its declaration.
     */
    protected static final Icon panIcon = IconLoader.create("/images/pan.gif", PanMapTool.classRef == null ?
                                                            (PanMapTool.classRef = loadClass("com.zalberio.beans.tools.PanMapTool")) :
                                                            PanMapTool.classRef);

    protected static final Icon panSelectedIcon = IconLoader.create("/images/pans.gif", PanMapTool.classRef == null ?
                                                                    (PanMapTool.classRef = loadClass("com.zalberio.beans.tools.PanMapTool")) :
                                                                    PanMapTool.classRef);

    protected Cursor cursor = new Cursor(Cursor.MOVE_CURSOR);
    protected boolean selected;
    /**
     * Transient drag state: dragging marks that a drag event followed the press, and the press and
     * latest drag points give the offset in screen pixels.
     */
    protected transient boolean dragging;
    protected transient double dragX;
    protected transient double dragY;
    protected transient double pressX;
    protected transient double pressY;

    public PanMapTool() {
        putValue(SMALL_ICON, panIcon);
        putValue(SHORT_DESCRIPTION, bundle.getString("Pan"));
        setEnabled(false);
    }

    /**
     * The vetoable change is fired before anything is assigned, so a veto thrown as
     * PropertyVetoException leaves both the flag and the icon as they were.
     */
    public void setSelected (boolean newValue) throws PropertyVetoException {
        fireVetoableChange("Selected", selected, newValue);
        selected = newValue;
        if (newValue) {
            putValue(SMALL_ICON, panSelectedIcon);
        }
        else {
            putValue(SMALL_ICON, panIcon);
        }
        firePropertyChange("Selected", new Boolean(!newValue), new Boolean(newValue));
    }

    public boolean isSelected () {
        return selected;
    }

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }
    public Cursor getCursor() {
        return cursor;
    }

    public void actionPerformed(ActionEvent event) {
        try {
            // A vetoed toggle is swallowed, so the action just leaves the tool in its prior state.
            setSelected(!isSelected());
        }
        catch (Exception e) {
        }
    }

    public void mouseClicked(MapMouseEvent event) {
    }

    public void mouseEntered(MapMouseEvent event) {
    }

    public void mouseExited(MapMouseEvent event) {
    }

    public void mousePressed(MapMouseEvent event) {
        pressX = event.getDoubleX();
        pressY = event.getDoubleY();
    }

    public void mouseReleased(MapMouseEvent event) {
        // A click without a drag leaves dragging false, so the map is not offset.
        if (dragging) {
            dragging = false;
            Object source = event.getSource();
            if (source instanceof VisualMapJ) {
                VisualMapJ map = (VisualMapJ)source;
                // The temporary image offset set during dragging is cleared before the real map
                // offset is applied.
                map.setOffsets(0, 0);
                MapJ mapJ = map.getMapJ();
                // Offsets are truncated to whole pixels. A press at x 10.7 and a last drag at 25.2
                // give 14.5, applied as 14. Dragging uses the same subtraction, so the final move
                // matches the last preview.
                int offsetX = (int)(dragX - pressX);
                int offsetY = (int)(dragY - pressY);
                try {
                    mapJ.offset(offsetX, offsetY);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                map.repaint();
            }
            else {
                throw new IllegalArgumentException();
            }
        }
    }

    public void mouseDragged(MapMouseEvent event) {
        // Any event source other than VisualMapJ raises IllegalArgumentException, here and on
        // release.
        dragging = true;
        Object source = event.getSource();
        if (source instanceof VisualMapJ) {
            VisualMapJ map = (VisualMapJ)source;
            map.interruptRenderer();
            dragX = event.getDoubleX();
            dragY = event.getDoubleY();
            map.setOffsets((int)(dragX - pressX), (int)(dragY - pressY));
            map.repaint(false);
        }
        else {
            throw new IllegalArgumentException();
        }
    }

    public void mouseMoved(MapMouseEvent event) {
        // do nothing
    }

    public void layersChange(LayersChangeEvent event) {
        MapJ mapJ = (MapJ)event.getSource();
        setEnabled(mapJ.getLayers().size() > 0);
    }

    static Class classRef;

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException classNotFoundException) {
            throw new NoClassDefFoundError(classNotFoundException.getMessage());
        }
    }
}
