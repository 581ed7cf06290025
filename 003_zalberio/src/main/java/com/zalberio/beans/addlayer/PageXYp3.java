package com.zalberio.beans.addlayer;

import com.zalberio.dp.RenditionType;
import com.zalberio.dp.jdbc.xy.XYTableDescHelper;

/**
 * Third XY page: builds the XYTableDescHelper from the columns, key, rendition and coordinate
 * system that PageJDBCp3 collected.
 */
public class PageXYp3 extends PageJDBCp3 {
	/**
	 * Passes 2 to PageJDBCp3, which adds the X column, Y column and query name fields.
	 */
	public PageXYp3() {
		super(2);
	}
	
    /**
     * The fields used below are filled in by the superclass during its validation, so the super
     * call must come first.
     */
    public boolean validatePage(AddLayerWizard wizard) {
        // The superclass must accept the page first
        if (super.validatePage(wizard)) {	        
	        // Create a TableDescHelper and set it
	        XYTableDescHelper tdh;
	        // A non-null tableName selects the table form. Otherwise the query form is used, which
	        // takes no owner.
	        if (tableName != null) {
	        	// We have a table:
	        	tdh = new XYTableDescHelper(
	        		tableName,
	        		useQuotes,
	        		xColumn,
	        		yColumn,
	        		keyColumn == null ? null : new String[] {keyColumn},
	        		renditionColumn,
	        		renditionType,
	        		null,
	        		RenditionType.none,
	        		coordSys,
	        		owner
	        	);
	        } else {
	        	// We have a query:
	        	tdh = new XYTableDescHelper(
    		        query,
	        		new String[] {keyColumn},
	        		xColumn,
	        		yColumn,
	        		renditionColumn,
	        		renditionType,
	        		null,
	        		RenditionType.none,
	        		coordSys
	        	);
	        }
	        
	        // Only the table description is set here. The data provider helper was already handed
	        // over by PageXYp1.
	        wizard.setTableDescHelper(tdh);
	        return true;
        } else { // The superclass found an issue; don't go any further
        	return false;
        }
    }
}
