package com.zalberio.mapj;

import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PrimaryKey;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * A set of features named by their primary keys, such as the features a SelectionTheme
 * highlights. Keys keep the order in which they were added.
 */
public class Selection implements Serializable
{
    /**
     * Insertion-ordered and free of duplicates, as judged by PrimaryKey's equals and hashCode.
     */
    private LinkedHashSet keys = new LinkedHashSet();

    public Selection()
    {
    }

    /**
     * Adds a key.
     * @return true if the key was not in the selection yet
     */
    public boolean add(PrimaryKey key)
    {
        return keys.add(key);
    }

    /**
     * Adds the keys of all features still to be read from a feature set; the set is read to its
     * end and not rewound.
     * @return true if the selection changed
     */
    public boolean add(FeatureSet fs) throws Exception
    {
        boolean changed = false;
        Feature f;
        while ((f = fs.getNextFeature()) != null)
        {
            PrimaryKey pk = f.getPrimaryKey();
            // Features without a key are skipped, since a selection holds only keys.
            if (pk != null)
            {
                // A single new key marks the selection changed, even if later keys repeat.
                changed |= keys.add(pk);
            }
        }
        return changed;
    }

    public boolean remove(PrimaryKey key)
    {
        return keys.remove(key);
    }

    /**
     * Empties the selection.
     * @return true if it held any key
     */
    public boolean clear()
    {
        boolean changed = !keys.isEmpty();
        keys.clear();
        return changed;
    }

    public boolean contains(PrimaryKey key)
    {
        return keys.contains(key);
    }

    public int size()
    {
        return keys.size();
    }

    public Iterator iterator()
    {
        // The iterator is live: removing through it changes the selection.
        return keys.iterator();
    }

    public PrimaryKey[] getPrimaryKeys()
    {
        // A new array; changing it leaves the selection as it is.
        return (PrimaryKey[])keys.toArray(new PrimaryKey[keys.size()]);
    }

    public boolean equals(Object o)
    {
        // Order is ignored: two selections are equal when they hold the same keys.
        return (o instanceof Selection) && keys.equals(((Selection)o).keys);
    }

    public int hashCode()
    {
        return keys.hashCode();
    }
}
