package com.zalberio.beans.theme;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.util.Bucketer;
import com.zalberio.dp.util.LinearRenditionSpreader;
import com.zalberio.graphics.Rendition;
import com.zalberio.labeltheme.RangedLabelTheme;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.mapj.Layer;
import com.zalberio.theme.RangedTheme;
import com.zalberio.util.RoundOff;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.NumberFormat;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 *	Allows the user to select the stuff needed to calculate breakpoints for the range
 */
public class RangedBreakpointsPage extends ThemeWizardPage
{
	private static final ResourceBundle strings = ResourceBundle.getBundle("com.zalberio.beans.theme.AddThemeStrings");
	private static final String breakpointsErrorMessage = strings.getString("Unable_to_compute_breakpoints");
	private static final String breakpointsErrorTitle = strings.getString("Error_Computing_Breakpoints");
	private static final String[] distributionMethods = {strings.getString("Equal_Range"), strings.getString("Equal_Count"), strings.getString("Standard_Deviation")};

	JLabel rangeCountLabel = new JLabel(strings.getString("Number_of_Ranges"));
	JComboBox rangeCountCombo = new JComboBox();
	JLabel distributionLabel = new JLabel(strings.getString("Distribution_Method"));
	JComboBox distributionCombo = new JComboBox();
	JLabel roundByLabel = new JLabel(strings.getString("Round_By"));
	JComboBox roundByCombo = new JComboBox();

	/**
	 * Constructor for RangedBreakpointsPage.
	 *
	 * @param	newPageName		what to call this page
	 * @param	newPageTitle	what to call this page when displayed to the user
	 * @param	newPageNumber	where in the wizard does this page appear
	 * @param	newPrevPage		the name of the page to appear before this page
	 * @param	newNextPage		the name of the page to appear after this page
	 */
	public RangedBreakpointsPage(String newPageName, String newPageTitle, int newPageNumber, String newPrevPage, String newNextPage)
	{
		super(newPageName, newPageTitle, newPageNumber, newPrevPage, newNextPage);

		GridBagConstraints gbc = new GridBagConstraints();
		Insets labelIns = new Insets(3, 5, 3, 0);
		Insets comboIns = new Insets(3, 0, 3, 5);

		setLayout(new GridBagLayout());

		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridwidth = 1;
		gbc.insets = new Insets(5, 5, 3, 0);
		add(rangeCountLabel, gbc);
		add(Box.createHorizontalStrut(10));

		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.insets = new Insets(5, 0, 3, 5);

		// Offers 2 through 16 ranges; index 3 below preselects 5.
		for(int i = 2; i < 17; i++)
		{
			rangeCountCombo.addItem(new Integer(i));
		}
		// Index 3 of a list starting at 2 is the value 5, so changing the loop start shifts the
		// default.
		rangeCountCombo.setSelectedIndex(3);
		rangeCountCombo.setMaximumRowCount(5);

		add(rangeCountCombo, gbc);
		gbc.gridwidth = 1;
		gbc.insets = labelIns;
		add(distributionLabel, gbc);
		add(Box.createHorizontalStrut(10));
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.insets = comboIns;

		// distributionCombo is set in finishInitializing

		add(distributionCombo, gbc);
		gbc.gridwidth = 1;
		gbc.insets = new Insets(3, 5, 5, 0);
		add(roundByLabel, gbc);
		add(Box.createHorizontalStrut(10));
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.insets = new Insets(3, 0, 5, 5);
		add(roundByCombo, gbc);
	}

	/**
	 *	Overrides finishInitializing - checks to see if we should be enabled
	 */
	public void finishInitializing(ThemeWizard wiz)
	{
		// Assumes an earlier page stored "colstats"; a missing entry fails with a
		// NullPointerException here.
		ColumnStatistics cs = (ColumnStatistics)wiz.getValue("colstats");

		Attribute minval = cs.getMin();
		boolean isNumeric = minval.isNumeric();

		// if the data is numeric then allow the user to arrange it into buckets using a standard deviation
		// if the data is not numeric then only allow Equal range and Equal count

		int distMethods = 2;

		if(isNumeric)
			distMethods = 3;

		// The page may be shown more than once, so the lists are rebuilt each time rather than
		// appended to.
		if(distributionCombo.getItemCount() > 0)
		{
			distributionCombo.removeAllItems();
		}

		// Entry order must match distributionMethods, because validatePage passes the selected
		// index straight to Bucketer.
		for(int i = 0; i < distMethods; i++)
			distributionCombo.addItem(distributionMethods[i]);

		// Index 1 (Equal Count) always exists, since at least two methods are added.
		distributionCombo.setSelectedIndex(1);

		// add round off options

		if(roundByCombo.getItemCount() > 0)
			roundByCombo.removeAllItems();

		// The first round-off option is always 1, so index i stands for 10^i, which validatePage
		// relies on.
		roundByCombo.addItem(new Integer(1));

		if(isNumeric)
		{
			double range = cs.getMax().getScalar() - minval.getScalar();	// value range of the data set
			double breakpoint = 10.;										// current round off step

			NumberFormat nf = NumberFormat.getNumberInstance();
			nf.setMaximumFractionDigits(0);

			// Adds 10, 100, 1000 and so on while the step is below the data range; a range of 2500
			// gives 1, 10, 100, 1000.
			while(range > breakpoint)
			{
				roundByCombo.addItem(nf.format(breakpoint));

				breakpoint = breakpoint * 10.;
			}
		}

		// Picks the third option from the end, so a range of 2500 selects 10; lists shorter than
		// three select index 0.
		int selIdx = Math.max(0, roundByCombo.getItemCount() - 3);
		roundByCombo.setSelectedIndex(selIdx);

		if(roundByCombo.getItemCount() > 3)
		{
			roundByCombo.setMaximumRowCount(3);
		}

		roundByLabel.setEnabled(isNumeric);
		roundByCombo.setEnabled(isNumeric);

			// if this is a label theme then disable the next button and enable the finish
		Object obj = wiz.getValue("wizardtype");

		// Label themes end on this page, so Finish replaces Next.
		if(((ThemeWizardType)obj).equals(ThemeWizardType.label))
		{
			wiz.enableNextButton(false);
			wiz.enableFinishButton(true);
		}
	}

	/**
	 *	Overrides the validatePage method -- This routine must calculate the bucket breakpoints
	 */
	public boolean validatePage(ThemeWizard wiz)
	{
		try
		{
			// get the items we need

		    int rgCnt = ((Integer)rangeCountCombo.getSelectedItem()).intValue();
		    int idx = distributionCombo.getSelectedIndex();
			// Relies on the round-by list being 1, 10, 100, ... in order; index 2 gives 100.
			int ro = (int)Math.pow(10.0, roundByCombo.getSelectedIndex());

				// create a roundoff object

			RoundOff roundOff = new RoundOff(new Attribute(ro));

				// get our various objects from the wizard

			ColumnStatistics cs = (ColumnStatistics)wiz.getValue("colstats");

				// now compute the bucket breakpoints

			Vector buckets = Bucketer.computeDistribution(rgCnt, cs, idx, roundOff);

				// get the starting and stopping renditions

			Rendition startBgRend = (Rendition)wiz.getValue("startrend");
			// The spreader makes one rendition per range, so bgrends has rgCnt entries, which the
			// label loop indexes.
			Rendition endBgRend = (Rendition)wiz.getValue("endrend");

				// now, spread out the renditions that correspond to our breakpoints in buckets

			Vector bgrends = LinearRenditionSpreader.spread(rgCnt, startBgRend, endBgRend);

			String attr = (String)wiz.getValue("colname");
			String themeName = (String)wiz.getValue("themename");
			Object obj = wiz.getValue("wizardtype");

			// Any wizard type other than feature is built as a label theme.
			if(!((ThemeWizardType)obj).equals(ThemeWizardType.feature))
			{
					// create a label theme.

				Layer lyr = (Layer)wiz.getValue("layer");
					// create the theme

				Vector labelProps = new Vector();
				Vector lbrends = null;
				for(int i = 0; i < rgCnt; i++)
				{
					LabelProperties lp = new LabelProperties();
					lp.setRendition((Rendition)bgrends.elementAt(i));
					labelProps.add(lp);
				}

				RangedLabelTheme rLT = new RangedLabelTheme(attr, buckets, labelProps, themeName);
				wiz.setValue("labeltheme", rLT);

					// now add the theme to the layer

				lyr.getLabelThemeList().add(rLT);
			}
			else
			{
					// create the theme

				RangedTheme rt = new RangedTheme(attr, buckets, bgrends, themeName);

				// The legend preview page reads the theme from "theme", so only feature themes go
				// there.
				wiz.setValue("theme", rt);
			}

				// Adding this for when the theme is to be rendered in the legend preview

			wiz.setValue("minval", roundOff.roundDown(cs.getMin()));

			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Any failure, including a cast or a missing wizard entry, is reported and keeps the
			// wizard on this page.
			JOptionPane.showMessageDialog(this, breakpointsErrorMessage, breakpointsErrorTitle, JOptionPane.WARNING_MESSAGE);
			return false;
		}
	}

	/**
	 * Overrides setPageLinks.
	 */
	public void setPageLinks(ThemeWizard wiz)
	{
		Object obj = wiz.getValue("wizardtype");

		// Only feature themes go on to the legend preview; label themes keep the next page given
		// to the constructor.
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
}
