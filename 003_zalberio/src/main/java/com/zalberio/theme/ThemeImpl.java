/*
 * Base class for the themes. It holds the name, the enabled flag, the zoom flag and range, and the
 * legend, and leaves lookup and clone to subclasses. A subclass that reads a column overrides
 * getThemeColumn, and getColumnNames builds on that. A subclass's clone builds the new theme and
 * then calls copySettingsTo to carry these settings over.
 */
package com.zalberio.theme;

import com.zalberio.legend.Legend;
import com.zalberio.unit.Distance;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Holds what all themes share: their name, whether they are enabled, their zoom range and
 * their legend.
 */
public abstract class ThemeImpl implements Theme, Serializable
{
    protected String name;
    protected boolean enabled = true;
    protected boolean zoom = false;
    protected Distance zoomMin = null;
    protected Distance zoomMax = null;
    /**
     * Transient, so a theme read back from a serialized stream has no legend until one is set.
     */
    protected transient Legend legend = null;

    protected ThemeImpl(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public String getThemeColumn()
    {
        return null;
    }

    public Iterator getColumnNames()
    {
        // The sorted set holds at most one name, the theme column, and is empty for themes that
        // return null.
        TreeSet s = new TreeSet();
        if (getThemeColumn() != null)
        {
            s.add(getThemeColumn());
        }
        return s.iterator();
    }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isZoom() { return zoom; }
    public void setZoom(boolean zoom) { this.zoom = zoom; }
    public Distance getZoomMin() { return zoomMin; }
    public void setZoomMin(Distance zoomMin) { this.zoomMin = zoomMin; }
    public Distance getZoomMax() { return zoomMax; }
    public void setZoomMax(Distance zoomMax) { this.zoomMax = zoomMax; }

    public Legend getLegend()
    {
        return legend;
    }

    public void setLegend(Legend legend)
    {
        this.legend = legend;
    }

    /** Themes without a legend of their own return null. */
    public Legend createDefaultLegend(Hashtable properties)
    {
        return null;
    }

    /** Copies the settings held here to another theme. */
    protected void copySettingsTo(ThemeImpl t)
    {
        // The name goes to the constructor and the legend is not copied, so a clone starts without
        // a legend. zoomMin and zoomMax are assigned, so the clone refers to the same Distance
        // objects.
        t.enabled = enabled;
        t.zoom = zoom;
        t.zoomMin = zoomMin;
        t.zoomMax = zoomMax;
    }

    public abstract Object clone();
}
