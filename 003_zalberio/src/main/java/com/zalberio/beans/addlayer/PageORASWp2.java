package com.zalberio.beans.addlayer;

public class PageORASWp2
    extends PageJDBCp2
{
    /**
     * Passes 1 to PageJDBCp2.
     */
    public PageORASWp2()
    {
        super(1);
    }
}
