/*
 * Orders INDKey objects by their encoded bytes alone, ignoring the record number; compare casts
 * both arguments and delegates to compareTo.
 */
package com.zalberio.tab.io.dat;

import java.util.Comparator;

public class INDKeyByteComparator implements Comparator
{
    public int compare(Object o1, Object o2)
    {
        INDKey key1 = (INDKey)o1;
        INDKey key2 = (INDKey)o2;
        return compareTo(key1, key2);
    }

    public static final int compareTo(INDKey key1, INDKey key2)
    {
        byte[] bytes1 = key1.getBytes();
        byte[] bytes2 = key2.getBytes();
        int length1 = bytes1.length;
        int length2 = bytes2.length;
        int rc;

        if(length1 == length2)
        {
            for(int j = 0; j < length1; j++)
            {
                // Masking with 0xff compares bytes as unsigned, so 0x80 sorts after 0x7F rather
                // than before it.
                if((rc = (bytes1[j] & 0xff) - (bytes2[j] & 0xff)) != 0)
                    return rc;
            }
        }
        // Keys of different lengths are ordered by length only, e.g. 4 versus 8 bytes gives -4;
        // equal keys reach here with 0.
        return (length1 - length2);
    }
}
