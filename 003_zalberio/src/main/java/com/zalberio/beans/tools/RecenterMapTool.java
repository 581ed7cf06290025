package com.zalberio.beans.tools;

import com.zalberio.beans.vmapj.MapMouseEvent;
import com.zalberio.beans.vmapj.MapMouseListener;
import com.zalberio.beans.vmapj.VisualMapJ;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.beans.PropertyVetoException;
import java.io.Serializable;
import java.util.ResourceBundle;

import javax.swing.Icon;

/**
 *  Active Map Tool for recentering the map when the user clicks on the map.
 *
 */
public class RecenterMapTool extends AbstractConstrainedAction implements MapTool, MapMouseListener, Serializable {

    /**
     * Shared by all instances; a missing "Recenter" key makes getString throw
     * MissingResourceException when the constructor runs.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle("com.zalberio.beans.tools.MapToolsStrings");

    /**
     *  Creates a new instance of the RecenterMapTool, loads the Icons and sets the tooltip
     *  text.
     */
    public RecenterMapTool() {
        super();
        unselectedIcon = IconLoader.create("/images/recenter.gif", this.getClass());
        selectedIcon = IconLoader.create("/images/recenters.gif", this.getClass());
        putValue(SMALL_ICON, unselectedIcon);
        putValue(SHORT_DESCRIPTION, bundle.getString("Recenter"));
    }

    /**
     *  Returns whether the state is active or inactive.
     *
     *  @return the current state of the tool.
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * Set the state of the tool to active or inactive and change the icon.
     *
     * @param selected
     *  The new value of the property
     * @exception PropertyVetoException
     *  thrown if the change is vetoed by another listening object
     */
    public void setSelected(boolean selected) throws PropertyVetoException {
        // Listeners are asked before any state changes, so a veto leaves both the flag and the
        // icon unchanged.
        fireVetoableChange("Selected", this.selected, selected);
        this.selected = selected;
        if (selected) {
            putValue(SMALL_ICON, selectedIcon);
        }
        else {
            putValue(SMALL_ICON, unselectedIcon);
        }
        // The old value is always reported as the opposite of the new one.
        firePropertyChange("Selected", new Boolean(!selected), new Boolean(selected));
    }

    /**
     *  Set the cursor used to represent the tool state.
     *
     *  @param cursor
     *    the new cursor to be used.
     */
    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    /**
     *  Get the cursor used to represent the tool state.
     *
     *  @return The cursor used when the tool is active.
     */
    public Cursor getCursor() {
        return cursor;
    }

    /**
     *  Handle action events for this state. This is called when this tool is set/toggled with the button.
     *
     *  @param actionEvent
     *    the ActionEvent object created by the button when it is pushed or toggled.
     */
    public void actionPerformed(ActionEvent actionEvent) {
        // The button toggles the tool; a vetoed change is swallowed and the tool keeps its state.
        try {
            setSelected(!isSelected());
        }
        catch (Exception e) {}
    }

    /**
     *  Handle mouse clicks on the map. Recenters to the clicked point.
     *
     *  @param mapMouseEvent
     *    the mouse event created by the beans infrastructure.
     */
    public void mouseClicked(MapMouseEvent mapMouseEvent) {
        Object o = mapMouseEvent.getSource();
        if (o instanceof VisualMapJ) {
            VisualMapJ vmj = (VisualMapJ)o;
            // Stops the render in progress before the map center changes.
            vmj.interruptRenderer();
            MapJ mapJ = vmj.getMapJ();
            DoublePoint startPoint = mapMouseEvent.getDoublePoint();
            try {
                // The clicked screen point is turned into numeric coordinates; if that fails, the
                // map is repainted with its old center.
                mapJ.setCenter(mapJ.transformScreenToNumeric(startPoint));
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            vmj.repaint();
        }
        else {
            // Only VisualMapJ sources can be recentered.
            throw new IllegalArgumentException();
        }
    }

    /**
     * Handles mouse entered because we must implement the interface.
     *  @param mapMouseEvent the map mouse event.
     */
    public void mouseEntered(MapMouseEvent mapMouseEvent) {}

    /**
     * Handles mouse exited because we must implement the interface.
     *  @param mapMouseEvent the map mouse event.
     */
    public void mouseExited(MapMouseEvent mapMouseEvent) {}

    /**
     * Handles mouse pressed because we must implement the interface.
     *  @param mapMouseEvent the map mouse event.
     */
    public void mousePressed(MapMouseEvent mapMouseEvent) {}

    /**
     * Handles mouse released because we must implement the interface.
     *  @param mapMouseEvent the map mouse event.
     */
    public void mouseReleased(MapMouseEvent mapMouseEvent) {}

    /**
     * Handles mouse dragged because we must implement the interface.
     *  @param mapMouseEvent the map mouse event.
     */
    public void mouseDragged(MapMouseEvent mapMouseEvent) {}

    /**
     * Handles mouse moved because we must implement the interface.
     *  @param mapMouseEvent the map mouse event.
     */
    public void mouseMoved(MapMouseEvent mapMouseEvent) {}

    /**
     * Starts inactive; the icons stay null until the constructor loads them.
     */
    protected boolean selected = false;
    protected Cursor cursor = new Cursor(Cursor.DEFAULT_CURSOR);
    protected Icon unselectedIcon = null;
    protected Icon selectedIcon = null;

}
