package com.zalberio.labeltheme;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.TableInfo;
import com.zalberio.unit.Distance;
import com.zalberio.util.ParamList;
import com.zalberio.xmlprot.composer.ExpressionTokens;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public 
abstract class LabelThemeImpl 
implements LabelTheme 
{
	protected PropertyChangeSupport propertyChangeSupport;
	protected boolean enabled = true; // default is on (active)
	protected boolean zoom = false; // default is off (inactive)
	protected Distance zoomMin = null;
	protected Distance zoomMax = null;
	/**
	 * Construct a LabelThemeImpl and assign its
	 * propertyChangeSupport object.
	 */
	protected LabelThemeImpl() {
		super ();
		propertyChangeSupport = new PropertyChangeSupport (this);
	}
	

	/* (non-Javadoc)
	 * @see com.zalberio.labeltheme.LabelTheme#clone()
	 */
	public abstract Object clone ();

	/* (non-Javadoc)
	 * @see com.zalberio.labeltheme.LabelTheme#getCopy()
	 */
	public LabelTheme getCopy()
	{
		return (LabelTheme)clone();
	}

	/* (non-Javadoc)
	 * @see com.zalberio.labeltheme.LabelTheme#getColumnNames()
	 */
	public abstract Iterator getColumnNames ();

	/* (non-Javadoc)
	 * @see com.zalberio.labeltheme.LabelTheme#getName()
	 */
	public abstract String getName ();

	/* (non-Javadoc)
	 * @see com.zalberio.labeltheme.LabelTheme#isEnabled()
	 */
	public boolean isEnabled ()
	{
		return enabled;
	}

	/* (non-Javadoc)
	 * @see com.zalberio.labeltheme.LabelTheme#setEnabled(boolean)
	 */
	public void setEnabled (boolean enabled)
	{
		this.enabled = enabled;
	}

	/* (non-Javadoc)
	 * @see com.zalberio.labeltheme.LabelTheme#isZoom()
	 */
	public boolean isZoom ()
	{
		return zoom;
	}

	/* (non-Javadoc)
	 * @see com.zalberio.labeltheme.LabelTheme#setZoom(boolean)
	 */
	public void setZoom (boolean zoom)
	{
		this.zoom = zoom;
	}
	
	/* (non-Javadoc)
	 * @see com.zalberio.labeltheme.LabelTheme#setZoomMin(com.zalberio.unit.Distance)
	 */
	public void setZoomMin (Distance zoomMin)
	{
		this.zoomMin = zoomMin;
	}

	/* (non-Javadoc)
	 * @see com.zalberio.labeltheme.LabelTheme#setZoomMax(com.zalberio.unit.Distance)
	 */
	public void setZoomMax (Distance zoomMax)
	{
		this.zoomMax = zoomMax;
	}

	/* (non-Javadoc)
	 * @see com.zalberio.labeltheme.LabelTheme#getZoomMin()
	 */
	public Distance getZoomMin ()
	{
		return zoomMin;
	}

	/* (non-Javadoc)
	 * @see com.zalberio.labeltheme.LabelTheme#getZoomMax()
	 */
	public Distance getZoomMax ()
	{
		return zoomMax;
	}

	/* (non-Javadoc)
	 * @see com.zalberio.labeltheme.LabelTheme#lookup(com.zalberio.dp.Feature, com.zalberio.dp.TableInfo, com.zalberio.labeltheme.LabelInfo)
	 */
	public abstract LabelInfo lookup (Feature f, TableInfo ti, LabelInfo li) throws Exception;

	/**
	 * Adds a property change listener.
	 *
	 * @param listener the property change listener.
	 */
	public void addPropertyChangeListener (PropertyChangeListener listener)
	{
		propertyChangeSupport.addPropertyChangeListener (listener);
	}
	/**
	 * Removes a property change listener.
	 *
	 * @param listener the property change listener.
	 */
	public void removePropertyChangeListener (PropertyChangeListener listener)
	{
		propertyChangeSupport.removePropertyChangeListener (listener);
	}
	
	/**
	 * Label themes will provide means of initialising the theme
	 * from a parameter list. Default implemenation is NOOP.
	 */
	public void init (ParamList param) throws Exception 
	{
		// NOOP
	}

	/**
	 * Label themes will provide means of returning a parameter list
	 * object describing the theme. The default implementation returns
	 * an empty parameter list.
	 */
	public ParamList getParamList () 
	{
		return new ParamList();
	}
	
    protected String buildLabelString (Feature  dbf,
							           List     exprTok,
							           String   labelColumn,
							           TableInfo ti) throws Exception
	{
	    String labelString = null;
	    if (exprTok != null)
		{
			// The starting capacity is only a sizing hint; the buffer grows as needed.
			StringBuffer labelSB = new StringBuffer (41);
			Iterator i = exprTok.iterator();
			int ct = 0;
			while (i.hasNext())
			{
				String thisTok = (String)i.next();
				// Tokens alternate between text and type, so each round consumes one pair.
				Integer type = (Integer)i.next();
				if (type.equals(ExpressionTokens.TOKEN_TYPE_COLUMN))
				{
        			Attribute thisObj = dbf.getAttribute(resolveColumnIndex(thisTok, ti));
        			// A null attribute for this column throws a NullPointerException here.
        			labelSB.append(thisObj.getString());
				} else  if (type.equals(ExpressionTokens.TOKEN_TYPE_TEXT))
				{
					labelSB.append(thisTok);
				} else  if (type.equals(ExpressionTokens.TOKEN_TYPE_EOL))
				{
					labelSB.append("\n");
				} else  if (type.equals(ExpressionTokens.TOKEN_TYPE_TAB))
				{
					labelSB.append("\t");
				} 
			}
			labelString = labelSB.toString();
		} else // direct column
		{
			if (labelColumn != null)
			{
			    Attribute thisObj = dbf.getAttribute(ti.getColumnIndex(labelColumn));
			    labelString = thisObj.getString(); 
			}
		}
	    
	    return labelString;
	}
    
    // adds the columns of the expression tokens, which come in pairs of token text and token type
    protected void addExpressionColumns(List toks, Collection names)
    {
        if (toks == null)
        {
            return;
        }
        Iterator i = toks.iterator();
        while (i.hasNext())
        {
            String tok = (String)i.next();
            if (ExpressionTokens.TOKEN_TYPE_COLUMN.equals(i.next()))
            {
                names.add(tok);
            }
        }
    }

    protected int[] toColumnIndexes(List list, TableInfo info) throws Exception 
    {
        if (list == null) 
        {
            return null;
        }
         
        // The array starts with 3 slots and is doubled just before the last slot is filled; for
        // example, at ct=2 it grows to 6. Unused trailing slots are trimmed off before returning.
        int[] ret = new int[3];
        int ct = 0;
        
        Iterator i = list.iterator();
		while (i.hasNext())
		{
			String thisTok = (String)i.next();
		    Integer type = (Integer)i.next();
		    if (type.equals(ExpressionTokens.TOKEN_TYPE_COLUMN))
		    {
		        int idx = resolveColumnIndex(thisTok, info);
		        if (ct == ret.length - 1) 
		        {
		            int len = (ct + 1) * 2;
		            int[] newret = new int[len];
		            System.arraycopy(ret, 0, newret, 0, ct + 1);
		            ret = newret;
		        }
		        ret[ct++] = idx;		        
		    }
		}
		
		int[] trimmed = new int[ct];
		System.arraycopy(ret, 0, trimmed, 0, ct);
		return trimmed;
	}

	protected int resolveColumnIndex (Object c, TableInfo info) throws Exception
	{
		int idx = -1;
		if (c instanceof String)
		{
			idx = info.getColumnIndex((String)c);
		} else
		{
			// Anything that is not a String has to be an Integer, or the cast throws.
			idx = ((Integer)c).intValue();
		}
		return idx;
	}

	/**
	 * Copies the zoom and enabled settings of this theme
	 * to another label theme.
	 */
	protected void copySettingsTo(LabelTheme c) {
		c.setZoomMin (getZoomMin ());
		c.setZoomMax (getZoomMax ());
		c.setZoom (isZoom ());
		c.setEnabled (isEnabled ());		
	}
}
