/*
 * Builds the data binding page, which collects matching geo and join column lists. On validation
 * it combines the wizard's geo and join helpers into DataBindingDataProviderHelper and
 * DataBindingTableDescHelper objects, which become the wizard's main helpers.
 */
package com.zalberio.beans.addlayer;

import com.zalberio.beans.util.ColumnListPanel;
import com.zalberio.dp.databinding.DataBindingDataProviderHelper;
import com.zalberio.dp.databinding.DataBindingTableDescHelper;
import com.zalberio.dp.databinding.JDBCDataProviderHelper;
import com.zalberio.dp.databinding.JDBCTableDescHelper;
import com.zalberio.dp.tab.TABDataProviderHelper;
import com.zalberio.dp.tab.TABTableDescHelper;

import java.awt.FlowLayout;

import javax.swing.JOptionPane;
import java.util.ResourceBundle;

public class PageDataBindingp3 extends AddLayerPage {
        
    // Messages
    private static final ResourceBundle bundle =
        ResourceBundle.getBundle("com.zalberio.beans.addlayer.AddLayerWizardStrings");

    ColumnListPanel geoColumnsPanel;
    ColumnListPanel joinColumnsPanel;

	public PageDataBindingp3()
	{
        this.geoColumnsPanel = new ColumnListPanel(bundle.getString("geo_columns"));
        this.joinColumnsPanel = new ColumnListPanel(bundle.getString("join_columns"));

    	// Do layout
    	setLayout(new FlowLayout());
    	
        add(geoColumnsPanel);
        add(joinColumnsPanel);
	}

    public boolean validatePage(AddLayerWizard wizard) {
		// The casts require a TAB geo provider and table helper, and JDBC join helpers such as
		// those PageDataBindingp1 and PageDataBindingp2 set. Any other kind throws
		// ClassCastException here.
		TABDataProviderHelper gdp = 
			(TABDataProviderHelper) wizard.getGeoDataProviderHelper();
		TABTableDescHelper gtd =
			(TABTableDescHelper) wizard.getGeoTableDescHelper();
		JDBCDataProviderHelper jdp =
			(JDBCDataProviderHelper) wizard.getJoinDataProviderHelper();		
		JDBCTableDescHelper jtd = 
			(JDBCTableDescHelper) wizard.getJoinTableDescHelper();
		
		DataBindingDataProviderHelper dbdph =
			new DataBindingDataProviderHelper(
				gdp,
				jdp
			);
		DataBindingTableDescHelper dbtdh;
		// If building the table helper fails, the page shows the exception message and returns
		// before anything is stored in the wizard.
		try {
			dbtdh =
			new DataBindingTableDescHelper(
				gtd,
				jtd,
				geoColumnsPanel.getColumns(),
				joinColumnsPanel.getColumns());
		} catch (Exception e) {
			// e.g. no join columns, or not as many for both tables
			JOptionPane.showMessageDialog(this, e.getMessage(), bundle.getString("join_columns"), JOptionPane.WARNING_MESSAGE);
			return false;
		}
		
		wizard.setDataProviderHelper(dbdph);
		wizard.setTableDescHelper(dbtdh);
		// Marks the layer name as required, which PageDataAccess checks; PageDataSource clears the
		// flag again on each validation.
		wizard.setLayerNameRequired(true);
		return true;
    }
}
