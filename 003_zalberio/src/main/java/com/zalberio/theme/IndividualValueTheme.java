/*
 * Maps exact values of one column to renditions. add, remove and getAttributes are synchronized
 * and share a LinkedHashMap. lookup reads a feature's value at the column index that TableInfo
 * gives for the theme column and returns the rendition stored under an equal key. clone builds a
 * new theme from new Attribute objects and rendition copies, then takes the settings held by
 * ThemeImpl.
 */
package com.zalberio.theme;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;
import com.zalberio.legend.IndividualValueThemeLegend;
import com.zalberio.legend.Legend;

import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * Gives features a rendition by the exact value of their theme column.
 */
public class IndividualValueTheme extends ThemeImpl
{
    private String themeColumn;
    /** Attribute value to Rendition, in the order the values were added. */
    private LinkedHashMap valueRenditions = new LinkedHashMap();

    public IndividualValueTheme(String themeColumn, String name)
    {
        super(name);
        this.themeColumn = themeColumn;
    }

    public String getThemeColumn()
    {
        return themeColumn;
    }

    public synchronized void add(Attribute value, Rendition rendition)
    {
        // A value equal to one already present gets the new rendition but keeps its first place in
        // the order, since a LinkedHashMap does not reorder on re-insertion.
        valueRenditions.put(value, rendition);
    }

    public synchronized void remove(Attribute value)
    {
        valueRenditions.remove(value);
    }

    public synchronized Attribute[] getAttributes()
    {
        // The array is sized and filled under the same lock, so it matches the map at one moment;
        // its order is the order in which values were first added.
        return (Attribute[])valueRenditions.keySet().toArray(new Attribute[valueRenditions.size()]);
    }

    public Rendition getRendition(Attribute value)
    {
        return (Rendition)valueRenditions.get(value);
    }

    public int getSize()
    {
        return valueRenditions.size();
    }

    public Rendition lookup(Feature f, TableInfo ti) throws Exception
    {
        Attribute value = f.getAttribute(ti.getColumnIndex(themeColumn));
        // A feature with no attribute in the column gets nothing from this theme, which
        // Theme.lookup allows by returning null.
        if (value == null)
        {
            return null;
        }
        return (Rendition)valueRenditions.get(value);
    }

    /** Creates a legend with one row per value; the properties are not used. */
    public Legend createDefaultLegend(Hashtable properties)
    {
        return new IndividualValueThemeLegend(this);
    }

    public Object clone()
    {
        IndividualValueTheme t = new IndividualValueTheme(themeColumn, name);
        Attribute[] values = getAttributes();
        for (int i = 0; i < values.length; i++)
        {
            Rendition r = getRendition(values[i]);
            // A null rendition stays null in the copy; every other value and rendition is handed
            // to the new theme as a fresh object.
            t.add(new Attribute(values[i]), r == null ? null : r.getCopy());
        }
        copySettingsTo(t);
        return t;
    }
}
