/*
 * Chooser page of a featurelabel wizard, asking whether to run the feature or the label theme
 * wizard. The two radio buttons share a ButtonGroup, so one is selected at a time, starting with
 * feature. validatePage writes the choice into WIZARD_TYPE in place of featurelabel, and
 * LayerColumnPage.setPageLinks reads it to pick the next page.
 */
package com.zalberio.beans.theme;

import com.zalberio.beans.tools.IconLoader;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class WizardTypePage extends ThemeWizardPage
{

    private final static ResourceBundle bundle =
    ResourceBundle.getBundle("com.zalberio.beans.theme.AddThemeStrings");

    
    private final Icon featureIcon = IconLoader.create("/images/featuretheme.gif",
						       getClass());
    private final Icon labelIcon = IconLoader.create("/images/labeltheme.gif",
						     getClass());
    /**
     * Selected by default, so pressing Next without a change picks the feature wizard.
     */
    JRadioButton featureRadio = new JRadioButton(bundle.getString("use_feature_theme_wizard"), true);
    JRadioButton labelRadio = new JRadioButton(bundle.getString("use_label_theme_wizard"), false);

    public WizardTypePage(String name, String title, int buttonSet,
			  String nextPageName, String previousPageName)
    {
	super(name, title, buttonSet, nextPageName, previousPageName);
	JLabel featureIconLabel = new JLabel();
	JLabel labelIconLabel = new JLabel();

	JPanel featurePanel = new JPanel(new FlowLayout());
	JPanel labelPanel = new JPanel(new FlowLayout());

	// The group only makes the two buttons exclusive; validatePage needs no reference to it, since
	// it asks featureRadio alone.
	ButtonGroup radioGroup = new ButtonGroup();

	featureIconLabel.setIcon(featureIcon);
	labelIconLabel.setIcon(labelIcon);
	GridBagConstraints constraints = new GridBagConstraints();
	setLayout(new GridBagLayout());
	
	featurePanel.add(featureIconLabel);
	featurePanel.add(featureRadio);
	radioGroup.add(featureRadio);

	constraints.anchor = GridBagConstraints.WEST;
	constraints.gridwidth = GridBagConstraints.REMAINDER;
	constraints.insets = new Insets(1, 5, 1, 5);

	add(featurePanel, constraints);
	// Vertical strut spaces the feature row from the label row.
	add(Box.createVerticalStrut(75));

	labelPanel.add(labelIconLabel);
	labelPanel.add(labelRadio);
	radioGroup.add(labelRadio);

	
	constraints.insets = new Insets(5, 5, 1, 5);

	add(labelPanel, constraints);


    }

    public void actionPerformed(ActionEvent event)
    {
    }

    /**
     * Always passes; whenever featureRadio is not selected the choice counts as label.
     */
    public boolean validatePage(ThemeWizard wizard)
    {
	if (featureRadio.isSelected())
	    wizard.setValue(ThemeWizard.WIZARD_TYPE, ThemeWizardType.feature);
	else
	    wizard.setValue(ThemeWizard.WIZARD_TYPE, ThemeWizardType.label);

	return true;
    }

}
