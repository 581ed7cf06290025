package com.zalberio.theme;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;
import com.zalberio.legend.Legend;
import com.zalberio.legend.RangedThemeLegend;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Gives features a rendition by the range their theme column value falls in. Bins are kept in
 * ascending order of their upper bound; a value gets the first bin whose bound is at or above
 * it, and values above the last bound get none.
 */
public class RangedTheme extends ThemeImpl
{
    private static final String BREAKPOINT_SIZE_ERROR = "The break point and rendition Vectors must be equal in size.";

    private String themeColumn;
    private Vector bins = new Vector();

    /**
     * @param breakPoints the upper bounds (Attributes), in any order
     * @param renditions the rendition of each upper bound
     */
    public RangedTheme(String themeColumn, Vector breakPoints, Vector renditions, String name)
    {
        super(name);
        // Checked before any bin is added, so a mismatch leaves no partly built theme.
        if (breakPoints.size() != renditions.size())
        {
            throw new IllegalArgumentException(BREAKPOINT_SIZE_ERROR);
        }
        this.themeColumn = themeColumn;
        // add sorts each bound into place, so unsorted input is allowed; with equal bounds the
        // later rendition wins.
        for (int i = 0; i < breakPoints.size(); i++)
        {
            add(new Bin((Attribute)breakPoints.elementAt(i), (Rendition)renditions.elementAt(i)));
        }
    }

    public String getThemeColumn()
    {
        return themeColumn;
    }

    /** Adds a bin at the place its upper bound sorts to; a bin with an equal bound is replaced. */
    public synchronized void add(Bin bin)
    {
        int i = 0;
        for (; i < bins.size(); i++)
        {
            // E.g. with bounds 10, 20, 30, a new bound of 25 stops at 30 and goes in at index 2.
            int c = bin.getUpperBound().compare(((Bin)bins.elementAt(i)).getUpperBound());
            if (c == 0)
            {
                bins.setElementAt(bin, i);
                return;
            }
            if (c < 0)
            {
                break;
            }
        }
        bins.insertElementAt(bin, i);
    }

    public int getSize()
    {
        return bins.size();
    }

    public Bin elementAt(int i)
    {
        return (Bin)bins.elementAt(i);
    }

    public Rendition lookup(Feature f, TableInfo ti) throws Exception
    {
        Attribute value = f.getAttribute(ti.getColumnIndex(themeColumn));
        // Missing and null values get no rendition.
        if (value == null || value.isNull())
        {
            return null;
        }
        for (int i = 0; i < bins.size(); i++)
        {
            Bin bin = (Bin)bins.elementAt(i);
            // Bins ascend, so the first bound at or above the value is its range; e.g. with bounds
            // 10, 20, 30, a value of 20 gets the bin of 20 and 31 gets none.
            if (value.compare(bin.getUpperBound()) <= 0)
            {
                return bin.getRendition();
            }
        }
        return null;
    }

    /**
     * Creates a legend with one row per bin. The "minvalue" property (an Attribute) is the lower
     * bound of the first row.
     */
    public Legend createDefaultLegend(Hashtable properties)
    {
        // Without properties, or without "minvalue", the legend gets null as its lower bound.
        Attribute minValue = (properties == null) ? null : (Attribute)properties.get("minvalue");
        return new RangedThemeLegend(this, minValue);
    }

    public Object clone()
    {
        // Starts empty and adds the copied bins back; add keeps them in order.
        RangedTheme t = new RangedTheme(themeColumn, new Vector(), new Vector(), name);
        for (int i = 0; i < bins.size(); i++)
        {
            Bin b = (Bin)bins.elementAt(i);
            t.add(new Bin(new Attribute(b.getUpperBound()), b.getRendition() == null ? null : b.getRendition().getCopy()));
        }
        copySettingsTo(t);
        return t;
    }
}
