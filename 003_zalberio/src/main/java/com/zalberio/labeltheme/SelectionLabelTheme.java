package com.zalberio.labeltheme;

import com.zalberio.dp.Feature;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.text.LabelPriority;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.mapj.Selection;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

/**
 *
 * SelectionLabelTheme defines a set of selected objects and associated
 * LabelProperties with which to label them.
 *
 */
public class SelectionLabelTheme extends LabelThemeImpl implements Serializable
{
	/** A Selection object which specifies the features to apply this theme to */
	private Selection selection;

	/** The LabelProperties object which specifies how to display the labels */
	private LabelProperties labelProperties;

	/** The name of the SelectionLabelTheme */
	private String name;

	/**
	 * Constructs a SelectionLabelTheme by specifying a label of the theme.
	 *
	 * @param name		 The name of the SelectionLabelTheme.
	 */
	public SelectionLabelTheme(String name)
	{
		this.name = name;
	}

	/**
	 * Returns a LabelTheme identical to the specified LabelTheme.
	 * <br>All attributes are deeply cloned.
	 *
	 */
	public Object clone()
	{
		SelectionLabelTheme lt = new SelectionLabelTheme(this.name);
		if (this.labelProperties != null)
		{
			// The LabelProperties are copied rather than shared with the clone.
			lt.setLabelProperties(new LabelProperties(this.labelProperties));
		}
		if (this.selection != null)
		{
			// The clone gets a new Selection holding the same primary keys, so later changes to
			// either selection do not affect the other.
			PrimaryKey[] pkArray = this.selection.getPrimaryKeys();
			Selection s = new Selection();
			for (int i= 0; i < pkArray.length; i++)
			{
				s.add(pkArray[i]);
			}
			lt.setSelection(s);
		}
		copySettingsTo(lt);
		return lt;
	}

	/**
	 * Returns the name of the SelectionLabelTheme.
	 *
	 * @return The name of the SelectionLabelTheme.
	 */
	public String getName()
	{
		return this.name ;
	}

	/**
	 * Returns an empty Iterator. A SelectionLabelTheme does not
	 * operate on a specific column.
	 *
	 * @return An Iterator of column names.
	 */
	public Iterator getColumnNames()
	{
		return new LinkedList().iterator();
	}
	

	/**
	 * Method that provides the autolabeler with information required to label a Feature.
	 *
	 * @param f  The Feature to label.
	 * @param ti The TableInfo which describes the dataset the Feature is from.
	 * @param li The LabelInfo in which the text and LabelProperties information
	 *           is to be stored.
	 * @return The LabelInfo object passed into the method, with its new information
	 *         added if the Feature is in the selection. Otherwise null is returned.
	 * @throws Exception  Thrown if a problem occurs trying to set feature or column information
	 *                    on the LabelInfo.
	 * @see com.zalberio.labeltheme.LabelTheme#lookup(Feature, TableInfo, LabelInfo)
	 * @see LabelInfo
	 */
	public LabelInfo lookup(Feature f, TableInfo ti, LabelInfo li) throws Exception
	{
		LabelProperties lp = null;

		//get the primary key
		PrimaryKey pk = f.getPrimaryKey();
		// Features without a primary key are never labeled by this theme.
		if (pk != null)
		{
			// A null selection is not checked here, so lookup needs setSelection to have been
			// called first.
			if (this.selection.contains(pk))
			{
				lp = this.labelProperties;
			}
		}

		if (lp == null)
		{
			// A null return tells the caller that this feature gets no label from this theme.
			li = null;
		}
		else
		{
			// set the text and render the label
			String labelText = buildLabelString(f, lp.getLabelExpressionToks(),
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
	 * Returns the LabelProperties object used in rendering the labels.
	 */
	public LabelProperties getLabelProperties()
	{
		return this.labelProperties;
	}

	/**
	 * Sets the LabelProperties to use to label the specified set.
	 */
	public void setLabelProperties(LabelProperties labelProperties)
	{
		this.labelProperties = labelProperties;
	}

	/**
	 * Returns the Selection to label with the specified LabelProperties.
	 */
	public Selection getSelection()
	{
		return this.selection;
	}

	/**
	 * Sets the Selection to label with the specified LabelProperties.
	 */
	public void setSelection(Selection selection)
	{
		this.selection = selection;
	}	
}
