package com.zalberio.dp;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;

/**
 * The key of a feature: the values of its primary key columns.
 */
public class PrimaryKey implements Serializable
{
	private final Attribute[] m_attributes;

	/** A key of one column. */
	public PrimaryKey(Attribute attribute)
	{
		m_attributes = new Attribute[] { new Attribute(attribute) };
	}

	/** A key of several columns, in column order. */
	public PrimaryKey(Attribute[] attributes)
	{
		// A new array, so replacing elements of the caller's array later does not change the key.
		m_attributes = new Attribute[attributes.length];
		for (int i = 0; i < attributes.length; i++)
		{
			m_attributes[i] = new Attribute(attributes[i]);
		}
	}

	/** A copy of another key. */
	public PrimaryKey(PrimaryKey other)
	{
		// Goes through the array constructor, so the copy builds its own Attribute objects in the
		// same way.
		this(other.m_attributes);
	}

	public int getAttributeCount()
	{
		return m_attributes.length;
	}

	public Attribute getAttribute(int index)
	{
		// Returns the held Attribute itself.
		return m_attributes[index];
	}

	/** @return an iterator over the key's attributes */
	public Iterator getAttributeIterator()
	{
		// The list is backed by the key's array, so the iterator's remove throws
		// UnsupportedOperationException.
		return Arrays.asList(m_attributes).iterator();
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof PrimaryKey))
		{
			return false;
		}
		// Order matters: keys with the same values in a different column order are not equal. This
		// relies on Attribute.equals.
		return Arrays.equals(m_attributes, ((PrimaryKey)o).m_attributes);
	}

	public int hashCode()
	{
		// Built from the same array as equals, so equal keys hash alike, as Hashtable lookups
		// need.
		return Arrays.hashCode(m_attributes);
	}

	/** The values separated by commas. */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < m_attributes.length; i++)
		{
			if (i > 0)
			{
				sb.append(',');
			}
			sb.append(m_attributes[i].toString());
		}
		return sb.toString();
	}
}
