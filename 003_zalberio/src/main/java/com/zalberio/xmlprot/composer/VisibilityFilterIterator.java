package com.zalberio.xmlprot.composer;

import com.zalberio.unit.Distance;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.jdom.Element;

/**
 * Iterates over the elements of a list (layers or themes of a map definition) that are visible
 * at a map width: those without VisibilityConstraints, and those whose constraints are met.
 * Removing is not supported.
 */
public class VisibilityFilterIterator implements Iterator
{
    private final Iterator iterator;
    private final Distance mapWidth;
    /**
     * The visible element found ahead by hasNext, kept until next returns it; null when none is
     * pending.
     */
    private Element nextMatch = null;

    public VisibilityFilterIterator(List elements, Distance mapWidth)
    {
        this.iterator = elements.iterator();
        this.mapWidth = mapWidth;
    }

    public boolean hasNext()
    {
        // Skips hidden elements; while a match is pending, further hasNext calls do not advance.
        while (nextMatch == null && iterator.hasNext())
        {
            Element e = (Element)iterator.next();
            Element constraints = e.getChild("VisibilityConstraints");
            // An element without VisibilityConstraints always counts as visible.
            if (constraints == null || LabelXMLHelper.getVisibilityInfo(constraints).isVisible(mapWidth))
            {
                nextMatch = e;
            }
        }
        return nextMatch != null;
    }

    public Object next()
    {
        if (!hasNext())
        {
            throw new NoSuchElementException();
        }
        Element e = nextMatch;
        // Cleared so the next hasNext looks further on.
        nextMatch = null;
        return e;
    }

    public void remove()
    {
        throw new UnsupportedOperationException();
    }
}
