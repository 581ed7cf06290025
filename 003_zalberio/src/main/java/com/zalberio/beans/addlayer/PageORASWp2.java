package com.zalberio.beans.addlayer;

public class PageORASWp2
    extends PageJDBCp2
{
    /**
     * Passes SHOW_OWNER_NAME to PageJDBCp2.
     */
    public PageORASWp2()
    {
        super(SHOW_OWNER_NAME);
    }
}
