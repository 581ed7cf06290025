package com.zalberio.beans.tools;

import com.zalberio.mapj.Layer;

/**
 * Layer tests shared by the tools.
 */
public class LayerUtils {

    /**
     * A layer is visible at a zoom when it is visible and, if it is a zoom layer, the zoom lies
     * within its zoom range, bounds included.
     */
    public static boolean isVisibleAtZoom(Layer layer, double zoom) {
        if (!layer.isVisible()) {
            return false;
        }
        if (layer.isZoomLayer()) {
            // Both bounds count as visible: with a range of 1000 to 5000, zooms 1000 and 5000 are
            // both inside.
            return zoom >= layer.getZoomMin() && zoom <= layer.getZoomMax();
        }
        return true;
    }
}
