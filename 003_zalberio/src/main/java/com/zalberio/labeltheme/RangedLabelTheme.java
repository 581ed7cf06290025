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
import java.util.Vector;

/**
 *
 * RangedLabelTheme defines a set of LabelProperties to use with different value ranges
 * of a single column in a dataset. <br>
 * It is used to display text labels with different renditions depending on theme attribute values.
 *
 */
public class RangedLabelTheme extends LabelThemeImpl implements Serializable
{
	/**
	 * An Exception error message.
	 */
	private static final String BREAKPOINT_SIZE_ERROR = "The break point and label properties Vectors must be equal in size.";

	/**
	 * A SortedMap of LabelProperties objects, sorted by upper bounds Attributes.
	 */
	private SortedMap upperBoundProperties;

	/**
	 * The column in a dataset used for ranged labeling.
	 */
	private String themeColumn;

	/**
	 * The name of the label theme.
	 */
	private String name;

	/**
	 * For performance. When there's a single column expression.
	 */
	private int[] labelTokenIndexes;

	/**
	 * For performance. When there's a single column.
	 */
	private int labelColumnIndex = -1;
	/**
	 * Constructs a RangedLabelTheme by specifying the theme column and a label.
	 *
	 * @param themeColumn The column in the dataset on which the theme is applied.
	 * @param name		 The name of the label theme.
	 */
	public RangedLabelTheme(String themeColumn, String name)
	{
		this.upperBoundProperties = new TreeMap();
		this.themeColumn = themeColumn;
		this.name = name;
	}

	/**
	 * Constructs a RangedLabelTheme by specifying the theme column, breakpoints,
	 * and associated LabelProperties objects.
	 *
	 * @param theme 			  The column in the dataset on which theme is applied.
	 * @param breakPoints 			  The breakpoints for the ranges of values.
	 * @param labelPropertiesList 	  The LabelProperties objects for the ranges of values.
	 * @param name					  The name of the label theme.
	 * @throws IllegalArgumentException If the breakpoints and LabelProperties objects Vectors are not the same size.
	 */
	public RangedLabelTheme(String theme, Vector breakPoints, Vector labelPropertiesList, String name)
	{
		this(theme, name);
		if (breakPoints.size() != labelPropertiesList.size())
		{
			throw new IllegalArgumentException(BREAKPOINT_SIZE_ERROR);
		}
		for (int i = 0; i < breakPoints.size(); i++)
		{
			// A later breakpoint equal to an earlier one replaces its LabelProperties, so the
			// theme can end up with fewer ranges than the Vectors had elements.
			this.upperBoundProperties.put(breakPoints.elementAt(i), labelPropertiesList.elementAt(i));
		}
	}

	/**
	 * Returns a LabelTheme identical to the specified LabelTheme.
	 * <br>All attributes are deeply cloned.
	 *
	 */
	public Object clone()
	{		
		RangedLabelTheme lt = new RangedLabelTheme(this.themeColumn, name);
		Set bounds = upperBoundProperties.keySet();
		for (Iterator it = bounds.iterator(); it.hasNext();)
		{
			LabelProperties lp = null;
			Attribute ul = (Attribute) it.next();
			try
			{
				// A bound whose properties cannot be copied is still added to the clone, with null
				// properties.
				lp = new LabelProperties(getLabelProperties(ul));
				
			}
			catch (Exception e)
			{
				// ignored.
			}
			lt.add(new Attribute(ul), lp);
		}	
		// Settings held by the base class are copied only after all ranges have been added.
		copySettingsTo(lt);	
		return lt;
	}

	/**
	 * Returns an Iterator over the column names used by this label theme.
	 * For ranged themes the theme column is returned in addition to any
	 * columns that are part of label expressions.
	 *
	 * @return An Iterator of column names.
	 */
	public Iterator getColumnNames()
	{
		TreeSet s = new TreeSet();
		s.add(this.themeColumn);
		ExpressionTokens et = null;
		Iterator tokens = null;
		// The lock matches the one in add and modifyUpperBound, so the values are not changed
		// while they are being iterated.
		synchronized (this.upperBoundProperties)
		{
			for (Iterator labelProps = this.upperBoundProperties.values().iterator();
				labelProps.hasNext();)
			{
				LabelProperties lp = (LabelProperties) labelProps.next();
				// A plain label column takes precedence, and any expression on the same properties
				// is then not scanned.
				String colName = (String)lp.getLabelColumn();
				if (colName != null)
				{
					s.add(colName);
					continue;
				}
				// The token list alternates a token String with its Integer token type, so each
				// pass of the loop reads two elements.
				List labelExprTokens = lp.getLabelExpressionToks();
				if (labelExprTokens != null)
				{
					tokens = labelExprTokens.iterator();
					while (tokens.hasNext())
					{
						String tok = (String) tokens.next();
						Integer type = (Integer) tokens.next();
						if (type.equals(ExpressionTokens.TOKEN_TYPE_COLUMN))
						{
							s.add(tok);
						}
					}
				}
				else
				{
					String expr = lp.getLabelExpression();
					if (expr != null)
					{
						et = new ExpressionTokens(expr);
						while (et.hasNext())
						{
							String tok = et.next();
							if (et.getTokenType().equals(ExpressionTokens.TOKEN_TYPE_COLUMN))
							{
								s.add(tok);
							}
						}
					}
				}
			}
		}
		return s.iterator();
	}

	/**
	 * Returns the name of the Label Theme type.
	 *
	 * @return The name of the label theme.
	 *
	 * @see com.zalberio.labeltheme.LabelTheme#getName()
	 */
	public String getName()
	{
		return this.name ;
	}

	/**
	 * Returns the name of the column in the dataset on which this theme will be applied.
	 *
	 * @return The name of the theme column.
	 */
	public String getThemeColumn()
	{
		return this.themeColumn;
	}

	/**
	 * Provides the autolabeler with information required to label a Feature.
	 *
	 * @param f  The Feature to label.
	 * @param ti The TableInfo which describes the dataset the Feature is from.
	 * @param li The LabelInfo in which the text and LabelProperties information
	 *           is to be stored.
	 * @return The LabelInfo object passed into the method, with its new information
	 *         added if a range was found. If no range was found, null is returned.
	 * @throws Exception  Thrown if a problem occurs trying to set feature or column information
	 *                    on the LabelInfo.
	 * @see com.zalberio.labeltheme.LabelTheme#lookup(Feature, TableInfo, LabelInfo)
	 * @see LabelInfo
	 */
	public LabelInfo lookup(Feature f, TableInfo ti, LabelInfo li) throws Exception
	{
		LabelProperties lp = null;

		// get the value in the column referenced by my column name
		int idx = ti.getColumnIndex(this.themeColumn);

		Attribute colVal = f.getAttribute(idx);
		// find the correct ranged L.P.
		if (colVal != null)
		{
			Iterator iter = this.upperBoundProperties.keySet().iterator();
			while (iter.hasNext())
			{
				Attribute upperBound = (Attribute) iter.next();
				// Keys are visited in ascending order, so the first bound at or above the value
				// wins: with bounds 10 and 20, a value of 15 gets the properties of 20 and a value
				// of 25 gets none.
				if (colVal.compare(upperBound) <= 0)
				{
					lp = (LabelProperties) this.upperBoundProperties.get(upperBound);
					break;
				}
			}
		}

		if (lp == null)
		{
			// Values above the highest bound, or a null theme value, produce no label.
			li = null;
		}

		// set the text and render the label
		if (lp != null)
		{
			List labelExpressionToks = lp.getLabelExpressionToks();
			// The column indexes are computed from the first matching range only and then reused
			// for every range and every later call, even when ranges carry different label
			// expressions.
			if (labelTokenIndexes == null)
			{
				labelTokenIndexes = toColumnIndexes(labelExpressionToks, ti);
			}
			if (labelColumnIndex == -1)
			{
				String labelColumn = (String)lp.getLabelColumn();
				if (labelColumn != null)
				{
					labelColumnIndex = ti.getColumnIndex(labelColumn);
				}
				else
				{
					// -2 marks that the lookup was already done and found no label column, so it
					// is not repeated for every feature.
					labelColumnIndex = -2;
				}
			}
			String labelText = buildLabelString(f, labelExpressionToks,
									(String)lp.getLabelColumn(), ti);
			li.init(lp.getRendition(),
					new LabelPriority(lp.getPriority(),
					lp.getIntraGroupPriority()),
					lp.getOffset(),
					lp.getHorizontalAlignment(),
					lp.getVerticalAlignment(),
					lp.getMultiLineTextMode(),
					lp.getGeometryCalculationMode(),
					lp.isLineLabelHorizontal(),
					lp.isOverlapAllowed(),
					lp.isDuplicationAllowed(),
					labelText);
		}

		return li;
	}

	/**
	 * Returns the number of ranges in the theme.
	 *
	 * @return The number of ranges in the label theme.
	 */
	public int getSize()
	{
		return this.upperBoundProperties.size();
	}

	/**
	 * Returns a Set of the upper bounds in the ranged label theme.
	 *
	 * @return A Set of upper bounds Attributes.
	 */
	public Set getUpperBounds()
	{
		// This is the live key set of the map, so changes made through it change the theme.
		return this.upperBoundProperties.keySet();
	}

	/**
	 * Adds an upper bound value and an associated label properties.
	 *
	 * @param upperBound      An upper bound Attribute.
	 * @param labelProperties A LabelProperties to associate with the upper bound.
	 */
	public void add(Attribute upperBound, LabelProperties labelProperties)
	{
		synchronized(this.upperBoundProperties)
		{
			this.upperBoundProperties.put(upperBound, labelProperties);
		}
	}

	/**
	 * Returns the label properties corresponding to the specified upper bound Attribute.
	 *
	 * @param upperBound An upper bound Attribute.
	 * @return		   The LabelProperties object associated with the upper bound.
	 */
	public LabelProperties getLabelProperties(Attribute upperBound)
	{
		return (LabelProperties)this.upperBoundProperties.get(upperBound);
	}

	/**
	 * Changes the upper bound value corresponding to an existing value.
	 *
	 * @param oldBound The existing upper bound that is to be replaced.
	 * @param newBound The new upper bound to associate with the LabelProperties.
	 */
	public void modifyUpperBound(Attribute oldBound, Attribute newBound)
	{
		synchronized(this.upperBoundProperties)
		{
			// The properties are kept only when the old bound existed; an unknown old bound leaves
			// the theme unchanged.
			Object lp = this.upperBoundProperties.remove(oldBound);
			if (lp != null)
			{
				// If the new bound already exists, its properties are replaced by the moved ones.
				this.upperBoundProperties.put(newBound, lp);
			}
		}
	}
}
