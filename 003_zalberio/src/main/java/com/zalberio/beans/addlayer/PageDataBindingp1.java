/*
 * Gives the XY first page a join step that stores a JDBCDataProviderHelper for the join server in
 * the wizard, built from the URL, user, password and driver type.
 */
package com.zalberio.beans.addlayer;

import com.zalberio.dp.databinding.JDBCDataProviderHelper;

public class PageDataBindingp1 extends PageXYp1 {
	protected void createJoinDataProvider(
		AddLayerWizard wizard, 
		String driverType,
		String serverURL,
		String user,
		String password
	) {
        // Create a DataProviderHelper for the join server
        wizard.setJoinDataProviderHelper(
			new JDBCDataProviderHelper(
				serverURL, 
				user, 
				password,				
				driverType
			)
		);
	}
}
