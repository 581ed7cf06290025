package com.zalberio.beans.addlayer;

public class PageORASOp2
    extends PageJDBCp2
{
    /**
     * Passes 1 to PageJDBCp2, the same value PageORASWp2 uses.
     */
    public PageORASOp2()
    {
        super(1);
    }
}
