package com.zalberio.beans.addlayer;

public class PageORASOp2
    extends PageJDBCp2
{
    /**
     * Passes SHOW_OWNER_NAME to PageJDBCp2, the same value PageORASWp2 uses.
     */
    public PageORASOp2()
    {
        super(SHOW_OWNER_NAME);
    }
}
