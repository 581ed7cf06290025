package com.zalberio.beans.addlayer;

import com.zalberio.dp.databinding.JDBCTableDescHelper;

public class PageDataBindingp2 extends PageJDBCp2 {
	public PageDataBindingp2() {
		super(SHOW_OWNER_NAME);
	}

    /**
     * The id column row is hidden on this page; the join description built below takes no id
     * column.
     */
    public void finishInitializing(AddLayerWizard wizard) {
            super.finishInitializing(wizard);
            idColumnLabel.setVisible(false);
            idColumnField.setVisible(false);
    }
    
    /**
     * This relies on the superclass having stored a partial table description. A null one would
     * throw here.
     */
    public boolean validatePage(AddLayerWizard wizard) {
        // The superclass must accept the page first
        if (super.validatePage(wizard)) {	        
	        // Create a TableDescHelper and set it
	        PartialTableDescHelper ptd = wizard.getPartialTableDescHelper();
	        JDBCTableDescHelper tdh;
	        // The table form wins whenever a table is set; otherwise the query form is used.
	        if (ptd.getTable() != null) {
	        	// We have a table:
	        	tdh = new JDBCTableDescHelper(
	        		ptd.getTable(),
	        		ptd.getUseQuotes(),
	        		ptd.getOwner());
	        } else {
	        	// We have a query:
	        	tdh = new JDBCTableDescHelper(
	        		ptd.getQuery(),
	        		ptd.getUseQuotes());
	        }
	        wizard.setJoinTableDescHelper(tdh);
	        return true;
        } else { // The superclass found an issue; don't go any further
        	return false;
        }
    }
}
