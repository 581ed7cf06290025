package com.zalberio.beans.addlayer;

/**
 * XY second page; the argument passed to PageJDBCp2 is interpreted there.
 */
public class PageXYp2 extends PageJDBCp2 {
	public PageXYp2() {
		// SHOW_OWNER_NAME is defined and interpreted in PageJDBCp2.
		super(SHOW_OWNER_NAME);
	}
}
