/*
 * A RenditionImpl copied from a given rendition, plus a weight that MapFile compares and rewrites
 * when it chooses and subtracts the default style.
 */
package com.zalberio.dp.tab.map;

import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;

class StyleRendition extends RenditionImpl
{
    int weight;

    private final MapFile owner;


    StyleRendition(MapFile owner, int weight, Rendition rendition)
    {
        this.owner = owner;

        set(rendition);
        this.weight = weight;
    }
}
