/*
 * Holds one column's name, numeric type code, precision array and optional index position. The
 * constructor checks the name's letters and, for type codes 0 and 1, that a precision is given. An
 * index of -1 means not indexed, which setIndex and removeIndex switch. clone goes through the
 * copy constructor, which copies the precision array so the copy does not share it.
 */
package com.zalberio.tab;

public class ColumnMetaDataImpl
    implements ColumnMetaData, Cloneable
{
	private String m_name = null;
	private int m_type = -1;
	private int[] m_prec = null;
	private int m_index = -1;

	public ColumnMetaDataImpl(
	    String name, 
	    int type, 
	    int[] precision)
	    throws TABException
	{
		// Passing -1 creates the column as not indexed.
		this(name, type, precision, -1);
	}
	
	public ColumnMetaDataImpl(
	    String name, 
	    int type, 
	    int[] precision,
	    int index)
	    throws TABException
	{
		// Validation runs before any field is set, so a rejected name or missing precision throws
		// before anything is stored. An empty name passes, because the loop never runs.
		this.validateColumnName(name);

		// types 0 and 1 require a precision
		if ((type == 0 ||
		     type == 1) &&
		     precision == null)
		{
			throw new TABException("Precision cannot be null.");
		}
		
		m_name = name;
		m_type = type;
		m_prec = precision;
		m_index = index;
	}
	
	public ColumnMetaDataImpl(ColumnMetaDataImpl src) 
	{
	    m_name = new String(src.m_name);
	    m_index = src.m_index;
	    m_type = src.m_type;
	    if (src.m_prec != null) {
	        m_prec = new int[src.m_prec.length];
	        System.arraycopy(src.m_prec, 0, m_prec, 0, src.m_prec.length);
	    }
	}
	
	public Object clone() {
	    return new ColumnMetaDataImpl(this);
	}

	public String getName()
	{
	    return m_name;
	}
	
	public int[] getPrecision()
	{
	    return m_prec;
	}

	public int getType()
	{
	    return m_type;
	}
	
	public boolean isIndexed()
	{
	    // Index 0 counts as indexed; only negative values mean not indexed.
	    return m_index > -1;
	}
	
	public int getIndex()
	{
	    return m_index;
	}
	
	public void removeIndex()
	{
	    m_index = -1;
	}
	
	public void setIndex(int index)
	{
	    m_index = index;
	}
	
	private void validateColumnName(String name)
	    throws TABException
	{
		char[] test = name.toCharArray();

		// test to see that each letter is [0-9a-zA-Z_] or at least U+00C0,
		// and that the name does not begin with a digit
		for(int i = 0; i < test.length; i++)
		{
			// The digit branch needs 0 < i, so "col2" passes but "2col" fails at i = 0. Any char
			// code of 192 or more, such as 'é', is accepted.
			if (!((0 < i && '0' <= test[i] && test[i] <= '9') ||
				  'A' <= test[i] && test[i] <= 'Z' ||
				  'a' <= test[i] && test[i] <= 'z' ||
				  '_' == test[i] || test[i] >= 192))
			{

				throw new TABException(
				          "Illegal letter in column name " + name +
				          " (" + test[i] + "). " + 
				          "A column name can contain only letters, numbers, " +
						  "'_' and cannot begin with a number.");

			}
		}
	}
}
