package com.zalberio.theme;

import com.zalberio.dp.Feature;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;
import com.zalberio.legend.Legend;
import com.zalberio.unit.Distance;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * A feature theme: it gives the features of a layer a rendition picked by a rule, such as the
 * range or the value of a column, or membership of a selection.
 */
public interface Theme extends Cloneable
{
    public String getName();

    /** The column the theme reads, or null if it reads none. */
    public String getThemeColumn();

    /** The names of all columns the theme needs to look features up. */
    public Iterator getColumnNames();

    public boolean isEnabled();

    public void setEnabled(boolean enabled);

    public boolean isZoom();

    public void setZoom(boolean zoom);

    public Distance getZoomMin();

    public void setZoomMin(Distance zoomMin);

    public Distance getZoomMax();

    public void setZoomMax(Distance zoomMax);

    /**
     * Returns the rendition this theme gives a feature, or null if the theme does not apply to
     * it. The rendition returned is the theme's own: callers merge it and do not change it.
     */
    public Rendition lookup(Feature feature, TableInfo tableInfo) throws Exception;

    /** Creates a legend showing this theme's renditions; the properties may be null. */
    public Legend createDefaultLegend(Hashtable properties);

    /**
     * Not built on demand: createDefaultLegend makes one, and setLegend stores it.
     */
    public Legend getLegend();

    public void setLegend(Legend legend);

    /**
     * Declared here so callers can copy a Theme without knowing its class.
     */
    public Object clone();
}
