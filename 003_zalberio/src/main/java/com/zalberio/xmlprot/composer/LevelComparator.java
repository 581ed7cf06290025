/*
 * Orders JDOM elements by the integer in their Level attribute. It sorts ascending by default, or
 * descending when built with false, so themes read from XML can be put in level order.
 */
package com.zalberio.xmlprot.composer;

import java.util.Comparator;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * The LevelComparator is used by the theme XML reader
 * to sort theme elements
 * 
 */
class LevelComparator implements Comparator
{
    private boolean m_bAscending = true;

    private static final String levelAttribute = "Level";

    LevelComparator()
    {
    }

	LevelComparator(boolean bAscending)
	{
		m_bAscending = bAscending;
	}
    
    public int compare(Object o1, Object o2)
    {
        int c1 = 0, c2 = 0;
        try
        {
            c1 = ((Element)o1).getAttribute(levelAttribute).getIntValue();
            c2 = ((Element)o2).getAttribute(levelAttribute).getIntValue();
        }
        catch(DataConversionException e)
        {
            // A Level that is not an integer makes the pair incomparable, which Comparator reports
            // as ClassCastException.
            throw new ClassCastException(e.getMessage());
        }

		if (m_bAscending)
		{
			return c1 - c2;
		}
		else
		{
        	return c2 - c1;
		}
    }
    

    public boolean equals(Object obj)
    {
        return super.equals(obj);
    }
}
