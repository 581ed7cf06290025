/*
 * Gives features fixed renditions without reading any column. The constructor used decides which
 * fields are set: one common rendition, or one each for regions, lines and points. lookup returns
 * the common rendition when it is set, and otherwise picks one of the others by the type of the
 * feature's geometry. clone makes the same choice, so the copy has the same set of fields filled.
 */
package com.zalberio.theme;

import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;

/**
 * Gives every feature of a layer the same rendition: either one common rendition, or one each
 * for regions, lines and points.
 */
public class OverrideTheme extends ThemeImpl
{
    /**
     * When non-null, this takes over from the three per-geometry renditions; the four-argument
     * constructor leaves it null.
     */
    private Rendition commonRendition;
    private Rendition regionRendition;
    private Rendition lineRendition;
    private Rendition pointRendition;

    public OverrideTheme(Rendition rendition, String name)
    {
        super(name);
        this.commonRendition = rendition;
    }

    public OverrideTheme(Rendition regionRendition, Rendition lineRendition, Rendition pointRendition, String name)
    {
        super(name);
        this.regionRendition = regionRendition;
        this.lineRendition = lineRendition;
        this.pointRendition = pointRendition;
    }

    public Rendition getCommonRendition() { return commonRendition; }
    public Rendition getRegionRendition() { return regionRendition; }
    public Rendition getLineRendition() { return lineRendition; }
    public Rendition getPointRendition() { return pointRendition; }

    public Rendition lookup(Feature f, TableInfo ti) throws Exception
    {
        // This check comes first, so a common rendition applies even to features that have no
        // geometry.
        if (commonRendition != null)
        {
            return commonRendition;
        }
        Geometry g = f.getGeometry();
        // Without a common rendition, a feature with no geometry gets nothing from this theme.
        if (g == null)
        {
            return null;
        }
        int type = g.getType();
        if (type == Geometry.TYPE_POINT)
        {
            return pointRendition;
        }
        if (type == Geometry.TYPE_REGION)
        {
            return regionRendition;
        }
        // Every geometry type that is neither point nor region gets the line rendition.
        return lineRendition;
    }

    public Object clone()
    {
        OverrideTheme t;
        if (commonRendition != null)
        {
            // Only the common rendition is copied here, because the first constructor leaves the
            // per-geometry fields null.
            t = new OverrideTheme(commonRendition.getCopy(), name);
        }
        else
        {
            t = new OverrideTheme(regionRendition == null ? null : regionRendition.getCopy(),
                                  lineRendition == null ? null : lineRendition.getCopy(),
                                  pointRendition == null ? null : pointRendition.getCopy(), name);
        }
        copySettingsTo(t);
        return t;
    }
}
