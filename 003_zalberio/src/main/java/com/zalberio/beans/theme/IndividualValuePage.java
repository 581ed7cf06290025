package com.zalberio.beans.theme;

import com.zalberio.beans.util.DualListSelector;
import com.zalberio.dp.Attribute;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.labeltheme.IndividualValueLabelTheme;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.mapj.Layer;
import com.zalberio.theme.IndividualValueTheme;

import java.awt.Color;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;

/**
 *	A page that allows the user to select from a list of Individual Values and sort them into
 *	lists of included and excluded values.
 */
public class IndividualValuePage  extends ThemeWizardPage
{
	private static final ResourceBundle strings = ResourceBundle.getBundle("com.zalberio.beans.theme.AddThemeStrings");

	private static final String needValueMessage = strings.getString("Need_at_least_one_value");
	private static final String notEnoughValuesMessage = strings.getString("Not_enough_values");
	private static final String cantComputeThemeMessage = strings.getString("Cant_compute_ind_val_theme");
	private static final String computeErrorTitle = strings.getString("Error_Computing_Theme");

	private DualListSelector valueSelector = new DualListSelector(strings.getString("Available_Values"), strings.getString("Include_In_Theme"));

	Vector previousValues;

	/**
	 * Constructor for IndividualValuePage.
	 *
	 * @param	newPageName		what to call this page
	 * @param	newPageTitle	what to call this page when displayed to the user
	 * @param	newPageNumber	where in the wizard does this page appear
	 * @param	newPrevThemePage	the name of the page to appear before this page
	 * @param	newNextThemePage	the name of the page to appear after this page
	 */
	public IndividualValuePage(String newPageName, String newPageTitle, int newPageNumber, String newPrevThemePage, String newNextThemePage)
	{
		super(newPageName, newPageTitle, newPageNumber, newPrevThemePage, newNextThemePage);

		add(valueSelector);
	}

	/**
	 *	This is for when we get to this page. We need to set up the lists....
	 */
	public void finishInitializing(ThemeWizard wiz)
	{
			// if this is a label theme then disable the next button and enable the finish

		Object obj = wiz.getValue("wizardtype");

		if(((ThemeWizardType)obj).equals(ThemeWizardType.label))
		{
			wiz.enableNextButton(false);
			wiz.enableFinishButton(true);

		}

		Vector vals = (Vector)wiz.getValue("values");

		// Returning keeps the user's include/exclude choice when the value list has not changed
		// since the last visit.
		if(previousValues != null && previousValues.equals(vals))
		{
			return;
		}
		else
		{
			// Keeps the vector itself, not a copy, so later changes to it also change what the
			// next comparison sees.
			previousValues = vals;
		}

		DefaultListModel excludeModel = valueSelector.getAvailableModel();
		DefaultListModel includeModel = valueSelector.getIncludeModel();

		// A new value list discards the earlier selection and starts with every value included.
		excludeModel.removeAllElements();
		includeModel.removeAllElements();

		for(int i = 0; i < vals.size(); i++)
		{
			includeModel.addElement(vals.elementAt(i));
		}
	}

	/**
	 *	Overrides the validatePage method
	 */
	public boolean validatePage(ThemeWizard wiz)
	{
		IndividualValueLabelTheme ivlt = null;
		IndividualValueTheme ivt = null;

		// A theme needs at least one included value; the user stays on the page until one is
		// added.
		if(valueSelector.getIncludeModel().size() == 0)
		{
			JOptionPane.showMessageDialog(this, needValueMessage, notEnoughValuesMessage, JOptionPane.WARNING_MESSAGE);

			return false;
		}

		String themeName = (String)wiz.getValue("themename");
		String attrName = (String)wiz.getValue("colname");
		int gelType = wiz.getIntValue("geomtype");
		Object obj = wiz.getValue("wizardtype");

		// Anything other than a feature theme is built as a label theme on the layer from "layer".
		if(((ThemeWizardType)obj).equals(ThemeWizardType.feature))
		{
			ivt = buildFeatureTheme(themeName, attrName, gelType);

			if(ivt != null)
			{
				wiz.setValue("theme", ivt);
			}
			else
			{
				String message = cantComputeThemeMessage;
				String title = computeErrorTitle;
			}
		}
		else
		{
			Layer lyr = (Layer)wiz.getValue("layer");

			ivlt = buildLabelTheme(themeName, attrName, lyr);

			if(ivlt != null)
			{
				wiz.setValue("labeltheme", ivlt);
				lyr.getLabelThemeList().add(ivlt);
			}
			else
			{
				String message = cantComputeThemeMessage;
				String title = computeErrorTitle;
			}
		}

		return true;
	}

	/**
	 *	Overrides the setPageLinks method
	 */
	public void setPageLinks(ThemeWizard wiz)
	{
		Object obj = wiz.getValue("wizardtype");

		if(((ThemeWizardType)obj).equals(ThemeWizardType.feature))
		{
			setPreviousPageName("featurethemetype");
			setNextPageName("legendpreview");
		}
		else
		{
			setPreviousPageName("labelthemetype");
		}
	}

	private IndividualValueTheme buildFeatureTheme(String themeName, String attrName, int geomType)
	{
		DefaultListModel includeModel = valueSelector.getIncludeModel();

		Enumeration values;

		int size = includeModel.size();

		Rendition[] rends = new Rendition[size];

		for(int i = 0; i < size; i++)
		{
				// construct a rendition

			int vcmp = i % 6;
			// The colours cycle every six values through red, green, blue, magenta, yellow and
			// cyan; index 7 is green again.
			int red = 0;

			switch(vcmp)
			{
				case 0:
				case 3:
				case 4:
					red = 0xFF;
					break;
			}
			int green = 0;

			switch(vcmp)
			{
				case 1:
				case 4:
				case  5:
					// This case has no break, which does no harm as it is the last case.
					green = 0xFF;
			}
			int blue = 0;

			switch(vcmp)
			{
				case 2:
				case 3:
				case  5:
					blue = 0xFF;
			}

			Color c = new Color(red, green, blue);

				// choose darker shades as we do choose larger numbers

			for(int j = 0; j < (i / 6); j++)
			{
				// Darkens twice for each step of j: once from i = 6 (the second round of six
				// colours), twice from i = 12, and so on for each further round.
				c = c.darker().darker();
			}

			rends[i] = new RenditionImpl();

			// Geometry type 1 gets a coloured symbol, 2 a coloured stroke, and any other value a
			// fill.
			switch(geomType)
			{
				case 1:
					rends[i].setValue(Rendition.SYMBOL_FOREGROUND, c);
					rends[i].setValue(Rendition.FONT_FAMILY, "MapInfo Symbols");
					rends[i].setValue(Rendition.SYMBOL_STRING, "$");
					break;

				case 2:
					rends[i].setValue(Rendition.STROKE, c);
					break;

				default:
					rends[i].setValue(Rendition.FILL, c);
					break;
			}
		}

			// create the theme

		IndividualValueTheme ivt = new IndividualValueTheme(attrName, themeName);

		int idx = 0;

		// Renditions are matched to values by position, so the list must not change between the
		// two loops.
		for(values = includeModel.elements(); values.hasMoreElements(); idx++)
		{
			Object obj = ((Attribute)values.nextElement());
			ivt.add((Attribute)obj, rends[idx]);
		}

		return ivt;
	}

	private IndividualValueLabelTheme buildLabelTheme(String themeName, String attrName, Layer lyr)
	{
		DefaultListModel includeModel = valueSelector.getIncludeModel();

		int size = includeModel.size();

		Rendition[] rends = new Rendition[size];

		for(int i = 0; i < size; i++)
		{
				// construct a rendition

			int vcmp = i % 6;
			int red = 0;

			switch(vcmp)
			{
				case 0:
				case 3:
				case 4:
					red = 0xFF;
					break;
			}
			int green = 0;

			switch(vcmp)
			{
				case 1:
				case 4:
				case  5:
					green = 0xFF;
			}
			int blue = 0;

			switch(vcmp)
			{
				case 2:
				case 3:
				case  5:
					blue = 0xFF;
			}

			Color c = new Color(red, green, blue);

				// choose darker shades as we do choose larger numbers

			for(int j = 0; j < (i / 6); j++)
			{
				c = c.darker().darker();
			}

				// start from the default label rendition
			LabelProperties lprop = lyr.getLabelProperties();

			// The rendition is fetched again for every value; whether each value gets its own
			// object depends on getDefaultLabelRendition.
			Rendition r = lprop.getDefaultLabelRendition();

			r.setValue(Rendition.SYMBOL_FOREGROUND, c);

			rends[i] = r;
		}

			// create the theme

		IndividualValueLabelTheme ivlt = new IndividualValueLabelTheme(attrName, themeName);

		int idx = 0;

		// The Enumeration and the index move together, so rends[idx] belongs to the value returned
		// on that pass.
		for(Enumeration values = includeModel.elements(); values.hasMoreElements(); idx++)
		{
			LabelProperties lp = new LabelProperties();
			lp.setRendition(rends[idx]);

			Object obj = values.nextElement();
			ivlt.add((Attribute)obj, lp);
		}

		return ivlt;
	}
}
