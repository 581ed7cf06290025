package com.zalberio.beans.theme;

import com.zalberio.dp.Attribute;
import com.zalberio.legend.IndividualValueThemeLegend;
import com.zalberio.legend.RangedThemeLegend;
import com.zalberio.mapj.Layer;
import com.zalberio.theme.IndividualValueTheme;
import com.zalberio.theme.RangedTheme;
import com.zalberio.theme.Theme;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A page that allows the user to preview the theme
 */
public class ThemePreviewPage extends ThemeWizardPage
	implements ActionListener
{
		// localized strings

	private static final ResourceBundle strings = ResourceBundle.getBundle("com.zalberio.beans.theme.AddThemeStrings");

		// constants for laying out the screen

	private static final Dimension previewSize = new Dimension(180, 180);

	JPanel previewPanel = new JPanel(new BorderLayout());
	JScrollPane previewScrollPane = new JScrollPane();

	Theme currentTheme;

	/**
	 * Constructor for ThemePreviewPage
	 *
	 * @param	newPageName		what to call this page
	 * @param	newPageTitle	what to call this page when displayed to the user
	 * @param	newPageNumber	where in the wizard does this page appear
	 * @param	newPrevThemePage	the name of the page to appear before this page
	 * @param	newNextThemePage	the name of the page to appear after this page
	 */
	public ThemePreviewPage(String newPageName, String newPageTitle, int newPageNumber, String newPrevThemePage, String newNextThemePage)
	{
		super(newPageName, newPageTitle, newPageNumber, newPrevThemePage, newNextThemePage);

		setLayout(new BorderLayout());

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.insets = new Insets(5, 5, 1, 5);

		JPanel basePanel = new JPanel(new GridBagLayout());

		basePanel.add(new JLabel(strings.getString("Preview")), gbc);
		gbc.insets = new Insets(1, 5, 5, 5);
		previewPanel.setPreferredSize(previewSize);
		previewPanel.add(previewScrollPane, BorderLayout.CENTER);
		basePanel.add(previewPanel, gbc);
		add(basePanel, BorderLayout.CENTER);
	}

	public void actionPerformed(ActionEvent evt)
	{
	}

	/**
	 *	This is for when we get to this page. We need to draw our legend.
	 */
	public void finishInitializing(ThemeWizard wiz)
	{
		// Drops the previous scroll pane so that coming back to this page doesn't stack a second
		// preview.
		previewPanel.remove(previewScrollPane);

		// Any theme type other than RANGED_THEME and INDIVIDUAL_VALUES_THEME adds the old scroll
		// pane again.
		switch(wiz.getIntValue("themetype"))
		{
			case ThemeWizard.RANGED_THEME:
				{
					RangedTheme rt = (RangedTheme) wiz.getValue("theme");

					// set legend properties

					Hashtable props = new Hashtable();
					// Uses the rounded-down minimum stored by the breakpoints page, so the legend
					// starts at the first bucket's lower bound.
					props.put("minvalue", (Attribute)wiz.getValue("minval"));

					RangedThemeLegend legend = (RangedThemeLegend)rt.createDefaultLegend(props);
					rt.setLegend(legend);

					previewScrollPane = new JScrollPane(legend);
					currentTheme = rt;
					// Sets the previous page from the theme type, so Back goes to the page that
					// built this theme.
					setPreviousPageName("breakpoints");
					break;
				}

			case ThemeWizard.INDIVIDUAL_VALUES_THEME:

				{
					IndividualValueTheme ivt = (IndividualValueTheme) wiz.getValue("theme");

					IndividualValueThemeLegend ivtl = (IndividualValueThemeLegend)ivt.createDefaultLegend(null);
					ivt.setLegend(ivtl);

					previewScrollPane = new JScrollPane(ivtl);
					currentTheme = ivt;
					setPreviousPageName("selectvalues");
					break;
				}
		}

		previewPanel.add(previewScrollPane);
		// Validates the panel so the new component is laid out on a panel that is already showing.
		previewPanel.validate();
	}

	/**
	 *	Tell the layer that we are constructing to display this theme
	 */
	public boolean validatePage(ThemeWizard wiz)
	{
		Layer lyr = (Layer) wiz.getValue("layer");
		// Adds the theme each time this page is validated; if it is validated twice, the theme
		// goes on the list twice.
		lyr.getThemeList().add(currentTheme);

		return true;
	}
}
