package com.zalberio.dp.util.grid;

import java.io.Serializable;

/**
 * Inflection table for assigning colors/names to grid cell values.
 */
public class InflectionTable implements Serializable
{
	private Inflection[] m_inflections;
	/**
	 * Number of used slots; the array may be longer, and entries past this count mean nothing.
	 */
	private int m_inflectionCount;
	
	public InflectionTable(int count)
	{
		m_inflections = new Inflection[m_inflectionCount]; 
	}
	
	
	public int getNumberOfInflections()
	{
		return m_inflectionCount;
	}
	
	/**
	 * Only indices below getNumberOfInflections() hold inflections.
	 */
	public Inflection getAt(int i)
	{
		return m_inflections[i];
	
	}

	/**Append an inflection to the array.
	* @param value the Inflection to append
	* @return the index of the appended inflection
	*/ 
	
	public int appendInflection(Inflection value)
	{
		// The array grows by one slot each time it is full, so each append after that copies the
		// whole array.
		if (m_inflectionCount == m_inflections.length)
			expandInflectionTable();
		
		m_inflections[m_inflectionCount++] = value;
		return m_inflectionCount - 1;
	}

	/** Insert an inflection into its correct position within the array.
	* @param value the Inflection to insert
	* @return the index of the inserted inflection, or -1 if it was not inserted
	*/  
	
	public int insertInflection(Inflection value)
	{
		int index = -1;
		
		if (value == null)
			return index;
				
		if (m_inflectionCount == m_inflections.length)
			expandInflectionTable();
		
		if (m_inflectionCount == 0)
		{
			m_inflections[0] = value;
			m_inflectionCount++;
			return 0;
		}
		
		if (value.getValue() < m_inflections[0].getValue())
		{
			for (int i = m_inflectionCount - 1; i >= 0; i--)
			{
				m_inflections[i + 1] = m_inflections[i];
			}
			
			m_inflections[0] = value;
			m_inflectionCount++;
			
			return 0;	
		}
		
		// A value equal to the first or last value falls through to the search below.
		if (value.getValue() > m_inflections[m_inflectionCount - 1].getValue())
		{
			m_inflections[m_inflectionCount++] = value;
			return (m_inflectionCount - 1);
		}
		
		// Only a value strictly between two neighbours is placed, so a value equal to an existing
		// one is not inserted and -1 is returned.
		for (int i = 0; i < m_inflectionCount; i++)
		{
			if ((value.getValue() > m_inflections[i].getValue()) &&
				(value.getValue() < m_inflections[i + 1].getValue()))
			{
				
				for (int j = m_inflectionCount -1; j > i; j--)
				{
					m_inflections[j + 1] = m_inflections[j];
				}
				
				m_inflections[i+1] = value;
				m_inflectionCount++;
				
				return i + 1;
			}
		}
		
		return index;
	}
	
	/**
	 * Expands the length of the m_inflections array by 1 
	 *for the appendInflection and insertInflection methods.
	 */
	
	private void expandInflectionTable()
	{
		// The new array is sized from the count, so the count must equal the old array length,
		// which the callers ensure before calling this.
		Inflection[] tempInflections = new Inflection[m_inflectionCount + 1];
		for (int i = 0; i < m_inflections.length; i++)
		{
			tempInflections[i] = m_inflections[i];
		}
		
		m_inflections = tempInflections;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer("[InflectionTable=" + "\n");
		
		for (int i = 0; i < m_inflectionCount; i++)
		{
			sb.append("\t" + m_inflections[i] + "\n");
		}

		sb.append("]");
		return sb.toString();
	}

}
