package com.zalberio.beans.tools;

import java.awt.Cursor;
import java.beans.PropertyVetoException;

import javax.swing.Action;

/**
 * An action that, while selected, takes the mouse (and keys) of a VisualMapJ. Selecting one tool
 * of a VisualMapJ deselects the tool selected before.
 */
public interface MapTool extends Action {
    boolean isSelected();
    /**
     * A listener may veto the change, and the tool then stays as it was.
     */
    void setSelected(boolean selected) throws PropertyVetoException;
    Cursor getCursor();
}
