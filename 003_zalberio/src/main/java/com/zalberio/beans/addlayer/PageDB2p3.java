package com.zalberio.beans.addlayer;

import com.zalberio.dp.RenditionType;
import com.zalberio.dp.jdbc.db2sw.Db2SpwTableDescHelper;

public class PageDB2p3 extends PageJDBCp3 {
	public PageDB2p3() {
		super(0);
	}
	
    /**
     * The fields used below are filled in by the superclass during its validation, so the super
     * call must come first.
     */
    public boolean validatePage(AddLayerWizard wizard) {
        // The superclass must accept the page first
        if (super.validatePage(wizard)) {	        
	        // Create a TableDescHelper and set it
	        Db2SpwTableDescHelper tdh;
	        // A non-null tableName selects the table form. Otherwise the query form is used, which
	        // takes no owner.
	        if (tableName != null) {
	        	// We have a table:
	        	tdh = new Db2SpwTableDescHelper(
	        		tableName,
	        		useQuotes,
	        		keyColumn == null ? null : new String[] {keyColumn},
	        		geometryColumn,
	        		renditionColumn,
	        		renditionType,
	        		coordSys,
	        		owner
	        	);
	        } else {
	        	// We have a query:
	        	tdh = new Db2SpwTableDescHelper(
    		        query,
	        		new String[] {keyColumn},
	        		geometryColumn,
	        		renditionColumn,
	        		renditionType,
	        		null,
	        		RenditionType.none,
	        		coordSys
	        	);
	        }
	        
	        wizard.setTableDescHelper(tdh);
	        return true;
        } else { // The superclass found an issue; don't go any further
        	return false;
        }
    }
}
