package com.zalberio.beans.tools;

import com.zalberio.beans.vmapj.MapMouseEvent;

/**
 * A selected tool that supplies the tooltip text of the map at the mouse position.
 */
public interface ToolTipTextSetter {
    /**
     * Called with the mouse event; returns the text to show at that position.
     */
    String getToolTipText(MapMouseEvent event);
}
