package com.zalberio.mapj;

import com.zalberio.unit.Distance;

/**
 * The label properties of a layer: label properties plus the zoom range in which the layer's
 * labels are shown.
 */
public class BaseLabelProperties extends LabelProperties
{
    /**
     * Off by default, and the distances stay null until set.
     */
    private boolean zoom = false;
    private Distance distanceMin = null;
    private Distance distanceMax = null;

    public BaseLabelProperties()
    {
        super();
    }

    /**
     * The zoom settings are taken only when lp is a BaseLabelProperties. The Distance objects are
     * shared with lp, not copied.
     */
    public BaseLabelProperties(LabelProperties lp)
    {
        super(lp);
        if (lp instanceof BaseLabelProperties)
        {
            BaseLabelProperties blp = (BaseLabelProperties)lp;
            zoom = blp.zoom;
            distanceMin = blp.distanceMin;
            distanceMax = blp.distanceMax;
        }
    }

    /** Whether the labels are shown only between the minimum and maximum zoom. */
    public boolean isZoom() { return zoom; }
    public void setZoom(boolean zoom) { this.zoom = zoom; }

    public Distance getDistanceMin() { return distanceMin; }
    public Distance getDistanceMax() { return distanceMax; }

    /**
     * The value is stored without checking it against the maximum.
     */
    public void setZoomMin(Distance d) { this.distanceMin = d; }
    public void setZoomMax(Distance d) { this.distanceMax = d; }
}
