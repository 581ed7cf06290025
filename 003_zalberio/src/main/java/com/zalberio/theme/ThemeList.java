/*
 * Keeps a layer's themes in a Vector and works out a feature's final rendition by merging every
 * theme's rendition into a copy of the feature's own. add, insert, remove and removeAll fire
 * events to ThemeListListeners through an inner support object unless the caller passes false, and
 * move fires none. The support object, which holds the listeners, is transient. readObject
 * rebuilds it empty after deserialization. getThemeColumns gathers the columns that every theme
 * reads.
 */
package com.zalberio.theme;

import com.zalberio.dp.Feature;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.mapj.ListenerSupport;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

/**
 * The ordered feature themes of a layer. The theme at index 0 is on top: when several themes
 * give a feature a rendition, its properties win over those of the themes after it.
 */
public class ThemeList implements Serializable
{
    protected Vector themes = new Vector();
    protected transient ThemeListSupport themeListSupport;

    public ThemeList()
    {
        themeListSupport = new ThemeListSupport(this);
    }

    /** Copies a theme list; the themes are cloned. */
    public ThemeList(ThemeList tl)
    {
        this();
        for (int i = 0; i < tl.size(); i++)
        {
            add((Theme)tl.elementAt(i).clone(), false);
        }
    }

    /**
     * Returns the rendition of a feature with all themes applied over its own rendition, which
     * is not changed.
     */
    public Rendition lookup(Feature feature, Rendition rendition, TableInfo ti) throws Exception
    {
        // The merge works on a copy, or on a new empty RenditionImpl, so the caller's rendition is
        // left as it was.
        Rendition result = (rendition == null) ? new RenditionImpl() : rendition.getCopy();
        // From the last theme to the first, so that the first is merged last and wins.
        for (int i = themes.size(); i > 0; i--)
        {
            // With A at index 0 and B at index 1, i runs 2 then 1, so B is merged first and A
            // last.
            Theme theme = (Theme)themes.elementAt(i - 1);
            Rendition r = theme.lookup(feature, ti);
            // A theme that does not apply returns null and leaves the result as it is.
            if (r != null)
            {
                result.merge(r, true);
            }
        }
        return result;
    }

    public void add(Theme theme)
    {
        add(theme, true);
    }

    public void add(Theme theme, boolean generateEvent)
    {
        if (theme == null)
        {
            // Null is ignored here without an event, while insert and remove throw
            // IllegalArgumentException on null.
            return;
        }
        // Appended at the end, which is the bottom of the order: it is merged first, and every
        // theme before it is merged over it.
        themes.addElement(theme);
        if (generateEvent)
        {
            themeListSupport.fireThemeListChanged("ThemeAdded", new Theme[] {theme});
        }
    }

    public void insert(Theme theme, int pos)
    {
        insert(theme, pos, true);
    }

    public void insert(Theme theme, int pos, boolean generateEvent)
    {
        // pos may equal size, which appends the theme.
        if (theme == null || pos < 0 || pos > themes.size())
        {
            throw new IllegalArgumentException();
        }
        themes.insertElementAt(theme, pos);
        if (generateEvent)
        {
            themeListSupport.fireThemeListChanged("ThemeAdded", new Theme[] {theme});
        }
    }

    public void move(int from, int to)
    {
        int lastPos = themes.size() - 1;
        // Both indexes must name existing themes. to counts in the list after the removal: with
        // five themes, move(0, 4) removes the first, leaving four, and appends it at index 4, the
        // last place.
        if (from < 0 || to < 0 || from > lastPos || to > lastPos)
        {
            throw new IllegalArgumentException();
        }
        Object obj = themes.elementAt(from);
        themes.removeElementAt(from);
        themes.insertElementAt(obj, to);
    }

    public void remove(Theme theme)
    {
        remove(theme, true);
    }

    public void remove(Theme theme, boolean generateEvent)
    {
        if (theme == null)
        {
            throw new IllegalArgumentException();
        }
        // The event fires only if the theme was found; removeElement matches by equals and removes
        // just the first match.
        if (themes.removeElement(theme) && generateEvent)
        {
            themeListSupport.fireThemeListChanged("ThemeRemoved", new Theme[] {theme});
        }
    }

    public void removeAll()
    {
        removeAll(true);
    }

    public void removeAll(boolean generateEvent)
    {
        // The themes are captured before clearing so the event can name them; the event also fires
        // on an empty list, with an empty array.
        Theme[] removed = (Theme[])themes.toArray(new Theme[themes.size()]);
        themes.removeAllElements();
        if (generateEvent)
        {
            themeListSupport.fireThemeListChanged("ThemesRemoved", removed);
        }
    }

    public Iterator iterator()
    {
        return themes.iterator();
    }

    public int size()
    {
        return themes.size();
    }

    public Theme elementAt(int pos)
    {
        return (Theme)themes.elementAt(pos);
    }

    public Theme get(int pos)
    {
        return elementAt(pos);
    }

    /** Returns the first theme with the name, ignoring case, or null. */
    public Theme getTheme(String name)
    {
        for (int i = 0; i < themes.size(); i++)
        {
            Theme t = (Theme)themes.elementAt(i);
            // Themes are searched from index 0; a null argument matches nothing, because
            // equalsIgnoreCase returns false for null.
            if (t.getName() != null && t.getName().equalsIgnoreCase(name))
            {
                return t;
            }
        }
        return null;
    }

    /** Returns a new, modifiable collection of the names of the columns the themes read. */
    public Collection getThemeColumns()
    {
        // A TreeSet drops names repeated across themes and returns them in sorted order.
        TreeSet columns = new TreeSet();
        for (int i = 0; i < themes.size(); i++)
        {
            Iterator it = ((Theme)themes.elementAt(i)).getColumnNames();
            while (it.hasNext())
            {
                Object col = it.next();
                // Nulls are skipped because a TreeSet with natural ordering throws
                // NullPointerException on them.
                if (col != null)
                {
                    columns.add(col);
                }
            }
        }
        return columns;
    }

    public void addThemeListListener(ThemeListListener listener)
    {
        themeListSupport.addEventListener(listener);
    }

    public void removeThemeListListener(ThemeListListener listener)
    {
        themeListSupport.removeEventListener(listener);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException
    {
        ois.defaultReadObject();
        // Rebuilt after the fields are read, because the transient field comes back null;
        // listeners registered before serialization are not restored.
        themeListSupport = new ThemeListSupport(this);
    }

    /**
     * Dispatches theme list events to the registered listeners.
     */
    private static class ThemeListSupport extends ListenerSupport
    {
        ThemeListSupport(Object source)
        {
            super(source);
        }

        void fireThemeListChanged(String type, Theme[] changed)
        {
            Vector targets;
            synchronized (this)
            {
                // With no listener Vector, nothing is dispatched and no event object is made.
                if (listeners == null)
                {
                    return;
                }
                // The Vector is cloned under the lock, so a listener can add or remove listeners
                // while an event is being sent without changing this loop; the calls run outside
                // the lock.
                targets = (Vector)listeners.clone();
            }
            ThemeListEvent event = new ThemeListEvent(getSource(), type, changed);
            for (int i = 0; i < targets.size(); i++)
            {
                ((ThemeListListener)targets.elementAt(i)).themeListChanged(event);
            }
        }
    }
}
