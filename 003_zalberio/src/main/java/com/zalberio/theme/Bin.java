package com.zalberio.theme;

import com.zalberio.dp.Attribute;
import com.zalberio.graphics.Rendition;

import java.io.Serializable;

/**
 * One range of a RangedTheme: the values up to and including the upper bound (and above the
 * previous bin's bound) get the rendition.
 */
public class Bin implements Serializable
{
    /**
     * Fixed once set, since RangedTheme orders its bins by this bound.
     */
    private Attribute upperBound;
    private Rendition rendition;

    public Bin(Attribute upperBound, Rendition rendition)
    {
        this.upperBound = upperBound;
        this.rendition = rendition;
    }

    public Attribute getUpperBound()
    {
        return upperBound;
    }

    public Rendition getRendition()
    {
        return rendition;
    }

    /**
     * Only the rendition may change after the bin is placed.
     */
    public void setRendition(Rendition rendition)
    {
        this.rendition = rendition;
    }
}
