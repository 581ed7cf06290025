package com.zalberio.labeltheme;

import com.zalberio.dp.Feature;
import com.zalberio.dp.TableInfo;
import com.zalberio.mapj.ListenerSupport;
import com.zalberio.util.LabelInfoPool;
import com.zalberio.util.ParamList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

public class LabelThemeList 
	implements Serializable
{
    /**
     * The position in the list is the merge order: lower indexes are merged last and so take
     * precedence.
     */
    protected Vector themes = new Vector();
    /**
     * Column names may repeat here, one entry per theme that uses the column, so that removing one
     * theme leaves names still used by others.
     */
    protected Vector themeColumns = new Vector();
    protected LabelInfoPool labelInfoFactory;
    /**
     * This is transient, so readObject rebuilds it after deserialization; listeners are not
     * restored.
     */
    protected transient ThemeListSupport themeListSupport;


    /**
     * Constructs an empty label theme list.
     */
    public LabelThemeList()
    {
        themeListSupport = new ThemeListSupport(this);
    }


	/**
	 * Constructs a label theme list that is a copy of another.
	 * @param ltl the list to copy
	 * @throws Exception
	 */
	public LabelThemeList(LabelThemeList ltl) throws Exception
	{
		this();
		for (int i = 0; i < ltl.size(); i++)
		{
			LabelTheme lt = ltl.elementAt(i);
			// Themes are cloned, but the column names come from the source list, so the names
			// recorded by addColumnNames are cleared before addAll.
			add(((LabelTheme)lt.clone()), false);
		}
		themeColumns.removeAllElements();
		themeColumns.addAll(ltl.themeColumns);
	}

	/**
	 * Initialise a label theme list.
	 */
	public void init (ParamList param) throws Exception
	{
		for (int idx = 0 ; true ; idx++)
		{
		    String key = "labeltheme" + idx ;
		    if(!param.containsKey(key))
		        break;
		    ParamList labelThemeParamList = param.getParamList(key);

		    // init only ever rebuilds RangedLabelTheme entries, with keys numbered from 0 and the
		    // first missing number ending the list.
		    RangedLabelTheme rangedLabelTheme = new RangedLabelTheme("" , "");
		    rangedLabelTheme.init(labelThemeParamList);

		    add(rangedLabelTheme);
		}
	}
	
	/**
	 * Get the param list of this label theme list.
	 */
	public ParamList getParamList () throws Exception
	{
		ParamList param = new ParamList(); 
		param.put("labelthemes");
		for (int i = 0 ; i < themes.size () ; i++)
		{
			// The cast fails if the list holds any theme type other than RangedLabelTheme.
			RangedLabelTheme rangedLabelTheme = (RangedLabelTheme)themes.get(i);
			ParamList labelThemeParamList = rangedLabelTheme.getParamList();
			param.put("labeltheme" + i, labelThemeParamList);			
		}
		return param;
	}
	
	
	/**
	 * Set the label info factory used by this list.
	 */
	public void setLabelInfoFactory (LabelInfoPool liFactory)
	{
		this.labelInfoFactory = liFactory;
	}

    /**
     * Return the label string and rendition information
     * for the specified feature.  The label string is
     * derived from the label properties of the specified
     * label theme.
     * 
     * @param feature the feature construct from which the label
     *            string is calculated.
     * @param ti holds the table information that describes
     *             the table containing the feature.
     *
     * @return a label info that holds the label string and
     *         rendition information for the specified feature.
     * @throws Exception
     */
    public LabelInfo lookup (  Feature   feature
                             , TableInfo ti
                            ) throws Exception
    {

    	// labelInfoFactory must be set before calling lookup, or this throws. The returned object
    	// comes from the pool and belongs to the caller.
    	LabelInfo returnLabelInfo = labelInfoFactory.get();	

        // Merge the themes from the last one to the first one
        int lastTheme = themes.size();
        // The loop runs backwards, so the theme at index 0 is merged last and overrides the
        // others.
        for (int i = lastTheme; i > 0; i--)
        {
        	LabelTheme theme = (LabelTheme)themes.elementAt(i-1);
        	LabelInfo tmpInfo = labelInfoFactory.get();
            // The return value is ignored, so a theme that finds no match still gets its untouched
            // pooled info merged in.
            theme.lookup (feature, ti, tmpInfo);
        	returnLabelInfo.merge(tmpInfo);
        	// The temporary info goes back to the pool right after it is merged, so it must not be
        	// used after this line.
        	labelInfoFactory.put(tmpInfo);
        }
    	return returnLabelInfo;
    }

    
    /**
     * Adds a label theme to this list.  The theme will
     * be added to the bottom of the list.
     * 
     * @param theme the label theme to add to the list.
     */
    
    public void add (LabelTheme theme)
    {
    	add (theme, true);
    }

    /**
     * Adds a label theme to this list.  The theme will
     * be added to the bottom of the list.
     * 
     * @param theme the label theme to add to the list.
     */
    public void add (LabelTheme theme, boolean generateEvent)
    {
        if (theme == null)  
        {
            return;
        }
        themes.addElement(theme);
        addColumnNames(theme);
        
        if(generateEvent)
           themeListSupport.fireThemeListChanged("ThemeAdded", 
        											new LabelTheme[] { theme });        
    }

    /**
     * Inserts a label theme to this list at a specified position.
     * 
     * @param theme
     * @param pos
     */
    public void insert (LabelTheme theme, int pos)
    {
    	insert(theme, pos, true);
    }

    /**
     * Inserts a label theme to this list at a specified position.
     * 
     * @param theme
     * @param pos
     */
    public void insert (LabelTheme theme, int pos, boolean generateEvent) 
    {    	
    	// An index equal to size() is rejected, so this can't append; use add for that.
    	if (theme == null || pos < 0 || pos > themes.size() - 1)
        {
            throw new IllegalArgumentException();
        }

        themes.insertElementAt(theme, pos);
        addColumnNames(theme);

        if(generateEvent)
        	themeListSupport.fireThemeListChanged("ThemeAdded",
        			new LabelTheme[] {theme});        	    	
    }

    /**
     * Moves a label theme from a specified position to a new one.
     * 
     * @param from
     * @param to
     */
    public void move (int from, int to)
    {
    	int lastPos = themes.size() - 1;
    	if (from < 0 || to < 0 || from > lastPos || to > lastPos)
    	{
            throw new IllegalArgumentException();
    	}
    	// When from < to, removing the element first shifts later items down, so the theme ends up
    	// at index "to" of the new order.
    	LabelTheme obj = (LabelTheme)themes.elementAt(from);
        themes.removeElementAt(from);
        themes.insertElementAt(obj, to);
    } 

    /**
     * Removes a label theme from the list.
     *
     * @param theme the theme to be removed.
     */
    public void remove (LabelTheme theme)
    {
    	remove(theme, true);
    }

    /**
     * Removes a label theme from the list.
     *
     * @param theme the theme to be removed.
     */
    public void remove(LabelTheme theme, boolean generateEvent)
    {
        if (theme == null)
        {
            throw new IllegalArgumentException();
        }

        // The column names must be removed while the theme can still report them.
        removeColumnNames(theme);
        // If the theme is not in the list, its column names are removed anyway.
        themes.removeElement(theme);

        if (generateEvent)
        {
        	themeListSupport.fireThemeListChanged("ThemeRemoved",
        	        							  new LabelTheme[] { theme });    
        }
    }
    
    /**
     * Remove all the label themes from the list.
     */
    public void removeAll ()
    {
    	removeAll(true);
    }

    /**
     * Remove all the label themes from the list.
     */
    public void removeAll (boolean generateEvent)
    {
    	themeColumns.removeAllElements();
	    
    	int len = themes.size();
    	LabelTheme rtns[] = new LabelTheme[len];
	    for (int i = 0 ; i < len ; i++)
	    {
	    	rtns[i] = (LabelTheme)themes.elementAt(i);
	    }
	    // Listeners are told before the themes are cleared, and they still see the theme list as
	    // it was.
	    if(generateEvent)
	       themeListSupport.fireThemeListChanged("ThemesRemoved", rtns);
	    themes.removeAllElements();
    } 

    /**
     * Return iterator to list of themes
     */
    public Iterator iterator ()
    {
    	return themes.iterator();
    }

    /**
     * Returns a sorted set of all the label theme columns.
     */
    public SortedSet getLabelThemeColumns ()
    {
        return new TreeSet(themeColumns);
    }

    /**
     * Gets the number of themes in the list.
     */
    public int size ()
    {
        return themes.size();
    }

    /**
     * Gets a label theme by position within the list.
     */    
    public LabelTheme elementAt(int pos)
    {
    	return (LabelTheme)themes.elementAt(pos);
    }

    /**
     * Gets a label theme by name.
     */
    public LabelTheme getTheme(String theme) 
    {
        LabelTheme ltRtn = null;
        for (int i = 0 ; i < themes.size() ; i++)
        {
            LabelTheme  lt = (LabelTheme)themes.elementAt(i);
            String ltName = lt.getName();
            if (ltName != null && ltName.equalsIgnoreCase(theme) == true)
            {
                ltRtn = lt;
                break;
            }
        }
        return ltRtn;
    }

    /**
     * Add a listener to this label theme list.
     * 
     * @param listener
     */
    public void addThemeListListener (LabelThemeListListener listener)
    {
        themeListSupport.addEventListener(listener);
    }

    /**
     * Removes a listener from this label theme list.
     * 
     * @param listener
     */
    public void removeThemeListListener (LabelThemeListListener listener)
    {
        themeListSupport.removeEventListener(listener);
    }

	private void writeObject (ObjectOutputStream oos) throws IOException
	{
		oos.defaultWriteObject();
	}

	private void readObject (ObjectInputStream ois) throws ClassNotFoundException, IOException
	{
		ois.defaultReadObject();
		themeListSupport = new ThemeListSupport(this);
	}

    private void addColumnNames(LabelTheme theme)
    {
        Iterator cols = theme.getColumnNames();
        while (cols.hasNext()) 
        {
            String thisCol = (String)cols.next();
            if (thisCol != null) 
            {
                themeColumns.add(thisCol);
            }
        }
    }
    
    private void removeColumnNames(LabelTheme theme)
    {
        Iterator cols = theme.getColumnNames();
        while (cols.hasNext()) 
        {
            String thisCol = (String)cols.next();
            // Vector.remove drops just one occurrence, which pairs it with one add per theme.
            themeColumns.remove(thisCol);
        }
    }

    /**
     * Dispatches theme list events to the registered listeners.
     */
    private class  ThemeListSupport
            extends ListenerSupport
    {
    		private final LabelThemeList owner;

            ThemeListSupport(Object sour)
            {
                super(sour);
                owner = LabelThemeList.this;
            }

            public void fireThemeListChanged(String type, LabelTheme themes[])
            {
                Vector locallisteners;
                synchronized (this)
                {    
                    if (listeners == null)
                    {
                        return;
                    }
                        
                    // Listeners are notified from a copy taken under the lock, so a listener can
                    // add or remove listeners without disturbing this loop.
                    locallisteners = (Vector) listeners.clone();
                }

                LabelThemeListEvent event = new LabelThemeListEvent(getSource(), type, themes);
                for (int i = 0; i < locallisteners.size(); i++)
                    ((LabelThemeListListener) locallisteners.elementAt(i)).themeListChanged(event);
                            
            }
    }

}
