/*
 * Gives one rendition to the features whose primary key is in the theme's Selection, and nothing
 * to the others. setSelection replaces the object the theme reads. clone fills a new Selection
 * with the current keys, so the copy does not share the selection object with this theme.
 */
package com.zalberio.theme;

import com.zalberio.dp.Feature;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;
import com.zalberio.mapj.Selection;

/**
 * Gives the features of a Selection, found by their primary keys, a rendition.
 */
public class SelectionTheme extends ThemeImpl
{
    /**
     * Starts empty, so a new theme matches no feature until keys are added or another selection is
     * set.
     */
    private Selection selection = new Selection();
    private Rendition rendition;

    public SelectionTheme(String name)
    {
        super(name);
    }

    public Selection getSelection() { return selection; }
    public void setSelection(Selection selection) { this.selection = selection; }
    public Rendition getRendition() { return rendition; }
    public void setRendition(Rendition rendition) { this.rendition = rendition; }

    public Rendition lookup(Feature f, TableInfo ti) throws Exception
    {
        PrimaryKey pk = f.getPrimaryKey();
        // A feature without a primary key never matches, and neither does any feature while the
        // selection is set to null.
        if (pk != null && selection != null && selection.contains(pk))
        {
            return rendition;
        }
        return null;
    }

    public Object clone()
    {
        SelectionTheme t = new SelectionTheme(name);
        Selection s = new Selection();
        PrimaryKey[] keys = selection.getPrimaryKeys();
        for (int i = 0; i < keys.length; i++)
        {
            s.add(keys[i]);
        }
        t.setSelection(s);
        t.setRendition(rendition == null ? null : rendition.getCopy());
        copySettingsTo(t);
        return t;
    }
}
