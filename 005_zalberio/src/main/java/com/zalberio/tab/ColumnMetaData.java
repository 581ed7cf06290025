/*
 * Describes one table column: its name, one of the TYPE_ codes declared here, its precision
 * values, and an index id that can be read, assigned or removed.
 */
package com.zalberio.tab;

public interface ColumnMetaData {
    
    public static final int TYPE_CHAR     = 0;
    public static final int TYPE_DECIMAL  = 1;
    public static final int TYPE_INT      = 2;
    public static final int TYPE_SMALLINT = 3;
    public static final int TYPE_FLOAT    = 4;
    public static final int TYPE_DATE     = 5;
    public static final int TYPE_LOGICAL  = 6;
    
    public String getName();
    
    public int[] getPrecision();
    public int getType();
    
    public boolean isIndexed();
    public int getIndex();
    public void removeIndex();
    public void setIndex(int id);
}
