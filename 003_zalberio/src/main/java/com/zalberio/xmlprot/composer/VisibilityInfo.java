/*
 * Holds whether a layer is shown and, when zoom aware, the inclusive range of zoom distances
 * within which it is shown. getVisible gives an always-shown setting with no range.
 */
package com.zalberio.xmlprot.composer;

import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;

/**
 * Stores and manipulates visibility information for a
 * feature layer
 * 
 */
public class VisibilityInfo
{
    boolean enabled;
    boolean zoomAware;
    Distance zoomMin;
    Distance zoomMax;

	public static final VisibilityInfo getVisible()
	{
		return new VisibilityInfo(true, false, null, null);
	}

    public VisibilityInfo(boolean e, boolean z, Distance zMin, Distance zMax)
    {
        enabled = e;
        zoomAware = z;
        zoomMin = zMin;
        zoomMax = zMax;
    }
    
    public boolean isEnabled()
    {
        return enabled;
    }
    

    public boolean isZoomAware()
    {
        return zoomAware;
    }
    
    public Distance getZoomMin()
    {
        return zoomMin;
    }
    
    public Distance getZoomMax()
    {
        return zoomMax;
    }
        

    public boolean isVisible(Distance d)
    {
        return isVisible(d.getScalarValue(), d.getLinearUnit());
    }
    
    public boolean isVisible(double d, LinearUnit u)
    {
        // Example: enabled, zoom aware, min 10 and max 100 in unit u gives visible for d of 100
        // and not for 101. A disabled setting is never visible, and neither is a zoom-aware one
        // missing either bound.
        return (enabled && (!zoomAware || ((zoomMin != null && zoomMax != null) && 
        	(d >= zoomMin.getScalarValue(u) && d <= zoomMax.getScalarValue(u)))));
    }
    
    public String toString()
    {
        return "[VisibilityInfo: m_bEnabled=" + enabled + ", m_bZoomAware=" + zoomAware 
            + ", m_min=" + zoomMin + ", m_max=" + zoomMax;
    }

}
