/*
 * Second DB2 wizard page: the shared JDBC second page with the owner name shown.
 */
package com.zalberio.beans.addlayer;

public class PageDB2p2 extends PageJDBCp2 {
	public PageDB2p2() {
		super(SHOW_OWNER_NAME);
	}
}
