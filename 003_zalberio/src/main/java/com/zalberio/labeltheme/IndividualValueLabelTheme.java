package com.zalberio.labeltheme;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.text.LabelPriority;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.xmlprot.composer.ExpressionTokens;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * This class implements the <i>LabelTheme</i> interface.  It is used to build a
 * sorted map of Label Properties objects that associate a column to column values and
 * attributes.
 */
public class  IndividualValueLabelTheme 
extends LabelThemeImpl 
	implements Serializable
{

	/**
	 * Keys are Attribute values kept in sorted order; add() stores copies of both key and
	 * properties, so later changes by the caller do not reach the theme.
	 */
	private SortedMap labelProperties = new TreeMap();
	private String themeColumn, name;

	/** 
	 * Construct the label theme using <b>themeCol</b> as
	 * the column to theme on..
	 * 
	 */
	public IndividualValueLabelTheme(String themeCol, String name)
	{
		themeColumn = themeCol;
		this.name = name;
	}

	/**
	 * Return a clone of this theme
	 */
	public Object clone()
	{
		// The clone gets its own copies of every entry, because add() copies each key and
		// properties object again.
		IndividualValueLabelTheme ilbt = new IndividualValueLabelTheme(themeColumn, name);
		Iterator keys = labelProperties.keySet().iterator();
		while (keys.hasNext())
		{
			Attribute k = (Attribute)keys.next();
			ilbt.add(k, getLabelProperties(k));
		}
		// Zoom and enabled settings are carried over after the entries are copied.
		copySettingsTo(ilbt);
		return ilbt;
	}

	/**
	 * Return list of columns contributing to the definition
	 * of this theme.
	 */
	public Iterator getColumnNames()
	{
		TreeSet nameSet = new TreeSet();
		nameSet.add(themeColumn);
        Object xcolumn = null;
        Object ycolumn = null;
        // The iterator is taken before the lock is held, so add() can still change the map between
        // here and the synchronized block.
        Iterator i = labelProperties.values().iterator();
        synchronized (labelProperties)
        {
        	while (i.hasNext())
        	{
           		LabelProperties prop = (LabelProperties)i.next();
           		
           		// A direct label column wins, and expression tokens and the expression string are
           		// not read for that entry.
           		xcolumn = prop.getLabelColumn();

				if (xcolumn != null)
			    {
					nameSet.add(xcolumn);
					continue;
			    }
			    
			    List toks = prop.getLabelExpressionToks();
			    if (toks != null)
			    {
					// tokens come in pairs of token text and token type
					Iterator si = toks.iterator();	
					while (si.hasNext())
					{
						String thisToken = (String)si.next();
						// Reads two elements per round, so a token list of odd length makes this
						// next() call throw.
						Integer type = (Integer)si.next();
						if (type.equals(ExpressionTokens.TOKEN_TYPE_COLUMN))
							nameSet.add(thisToken);
					}
				    continue;
			    }
			    // The raw expression is parsed only when neither a label column nor a token list
			    // is set.
			    String s = prop.getLabelExpression();
			    if (s != null)
			    {
					ExpressionTokens token = new ExpressionTokens(s);
					while (token.hasNext())
					{
						String thisToken = token.next();
						if (token.getTokenType().equals(ExpressionTokens.TOKEN_TYPE_COLUMN))
					    {
							nameSet.add(thisToken);
					    }
					}
			    }
        	}
        }
		return nameSet.iterator();
	}

	/**
	 * Get a name associated with this label theme.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Get the name of the theme column.
	 */
	public String getThemeColumn()
	{
		return themeColumn;
	}


	/**
	 * Look up the label properties for the feature's value in the
	 * theme column and fill them into <i>labelInfo</i>. Returns null
	 * if no label properties exist for that value.
	 */
	public LabelInfo lookup(Feature feature, TableInfo info, LabelInfo labelInfo) throws Exception
	{
		// A theme column that is not in the table gives whatever index getColumnIndex returns for
		// an unknown name.
		Attribute attrValue = feature.getAttribute(info.getColumnIndex(themeColumn));

		//Get Label info (rendition, string, priority, offset etc) using the label props
		LabelProperties labelProps = (LabelProperties)labelProperties.get(attrValue);

        // With no entry for this value the caller's LabelInfo is left untouched, and null is
        // returned in its place.
        if(labelProps!=null)
        {
			String labelString = buildLabelString(feature, labelProps.getLabelExpressionToks(), (String)labelProps.getLabelColumn(), info);
			LabelPriority priority = new LabelPriority(labelProps.getPriority(),
								   labelProps.getIntraGroupPriority(), 
								   labelProps.isPriorityCumulative(), 
								   labelProps.isIntraGroupPriorityCumulative());

			labelInfo.init(labelProps.getRendition()
							, priority
							, labelProps.getOffset()
							, labelProps.getHorizontalAlignment()
							, labelProps.getVerticalAlignment()
							, labelProps.getMultiLineTextMode()
							, labelProps.getGeometryCalculationMode()
							, labelProps.isLineLabelHorizontal()
							, labelProps.isOverlapAllowed()
							, labelProps.isDuplicationAllowed()
							, labelString
							);
        }
        else
        	labelInfo = null;
		return labelInfo;
	}

	/**
	 * Resolves a column name or index to a column index.
	 */
	protected int resolveColumnIndex(Object c, TableInfo info) throws Exception
	{
		int idx = -1;
		if (c instanceof String)
		{
			idx = info.getColumnIndex((String)c);
		} else
		{
			idx = ((Integer)c).intValue();
		}
		return idx;
	}
	
	/**
	 * Get the number of individual values in this theme
	 */
	public int getSize()
	{
		return labelProperties.size();
	}
	
	/**
	 * Returns the map's live key view, not a copy.
	 */
	public Set getAttributes()
	{
		return labelProperties.keySet();
	}
	
	/**
	 * Add a labelProperties object for this theme
	 */
	public void add(Attribute a, LabelProperties prop)
	{
		synchronized (labelProperties)
		{
			if (a == null || prop == null)
			{
				return;
			}
			// Null keys or properties are dropped silently, and a duplicate key replaces the
			// earlier entry.
			labelProperties.put(new Attribute(a), new LabelProperties(prop));
		}
	}
	
	public LabelProperties getLabelProperties(Attribute a)
	{
		return (LabelProperties)labelProperties.get(a);
	}
}
