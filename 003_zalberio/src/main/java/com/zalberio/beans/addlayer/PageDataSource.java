/*
 * Builds the wizard page that lists the available data sources from the wizard and offers default
 * or previous settings. A selected source is required to pass validation, and that source's first
 * page becomes the next page.
 */
package com.zalberio.beans.addlayer;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class PageDataSource extends AddLayerPage {

	private static final ResourceBundle bundle =
		ResourceBundle.getBundle("com.zalberio.beans.addlayer.AddLayerWizardStrings");

	private static final String noDatasourceMessage = bundle.getString("no_datasource");

	private static final String selectDatasourceMessage =
		bundle.getString("please_select_one") +
		bundle.getString("single_quote") +
		bundle.getString("available_data_sources") +
		bundle.getString("single_quote") +
		bundle.getString("period");

	DefaultListModel dataSourceModel = new DefaultListModel();
	JList dataSourceList = new JList(dataSourceModel);

	JRadioButton defaultSettingsRadio = new JRadioButton(bundle.getString("use_default_settings"), true);
	JRadioButton previousSettingsRadio = new JRadioButton(bundle.getString("use_previous_settings"));

	public PageDataSource(
			String pageName,
			String title,
			int flags,
			String pageNameHigher,
			String pageNameLower)
	{
		super(pageName, title, flags, pageNameHigher, pageNameLower);

		new JPanel(new BorderLayout());

		setLayout(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		add(new JLabel(bundle.getString("available_data_sources") + bundle.getString("colon")), gbc);

		JScrollPane scroller = new JScrollPane(dataSourceList);
		dataSourceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The list shows eight rows at a time, each cell fixed at 300 pixels wide, with a scroll
		// pane for any more.
		dataSourceList.setVisibleRowCount(8);
		dataSourceList.setFixedCellWidth(300);
		add(scroller, gbc);

        ButtonGroup g = new ButtonGroup();
        gbc.insets = new Insets(2, 0, 0, 0);
        g.add(defaultSettingsRadio);
        add(defaultSettingsRadio, gbc);
        
        gbc.insets = new Insets(0, 0, 3, 0);
        g.add(previousSettingsRadio);
        add(previousSettingsRadio, gbc);

       dataSourceList.setName("datasource");
       previousSettingsRadio.setName("useprevious");
   	}
    
    public void finishInitializing(AddLayerWizard wizard) {        
		// Each entry is added as the DataSourceDescriptor itself, so the selected value can later
		// be cast back to get its pages.
		Vector dataSources = wizard.getDataSources();
		for (int i = 0; i < dataSources.size(); i++) {
			DataSourceDescriptor dsd = (DataSourceDescriptor) dataSources.elementAt(i);
			dataSourceModel.addElement(dsd);
		}
	}

	public boolean validatePage(AddLayerWizard wizard) {
		String errorMessage = null;
		String errorMessageTitle = null;

		// -1 means no row is selected; the list allows at most one.
		if (dataSourceList.getSelectedIndex() == -1) {
			errorMessageTitle = noDatasourceMessage;
			errorMessage = selectDatasourceMessage;
		}

		// Reset these flags each time this page is validated
		wizard.setLayerNameRequired(false);
		wizard.setRasterReference(false);

		if (errorMessage == null) {
			// Choosing previous settings tells the wizard to use its most recently used values;
			// default settings pass false.
			wizard.setUseMRUValues(previousSettingsRadio.isSelected());
			return true;
		}
		JOptionPane.showMessageDialog(this, errorMessage, errorMessageTitle, JOptionPane.WARNING_MESSAGE);
		return false;
	}

	public void setPageLinks(AddLayerWizard wizard) {
		// Needs a selected entry. With none, getSelectedValue returns null and the next line
		// throws. The next page is the key of element 0 of the chosen source's pages.
		DataSourceDescriptor chosenDatasource =
			(DataSourceDescriptor) dataSourceList.getSelectedValue();
		setNextPageName(((AddLayerPage)chosenDatasource.getPages().elementAt(0)).getKey());
	}
}
