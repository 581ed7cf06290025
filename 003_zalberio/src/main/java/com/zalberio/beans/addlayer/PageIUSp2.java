/*
 * Reuses the table-or-query page with flags 0, leaving out the owner row.
 */
package com.zalberio.beans.addlayer;

public class PageIUSp2 extends PageJDBCp2 
{

    public PageIUSp2() 
    {
        super(0);
    }
}
