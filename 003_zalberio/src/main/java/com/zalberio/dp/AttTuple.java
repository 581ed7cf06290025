package com.zalberio.dp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The values searched for in several columns at once, one attribute per column.
 */
public class AttTuple implements Serializable
{
	private final List m_attributes = new ArrayList();

	public AttTuple()
	{
	}

	/** A tuple of one value. */
	public AttTuple(Attribute attribute)
	{
		add(attribute);
	}

	public void add(Attribute attribute)
	{
		m_attributes.add(attribute);
	}

	public Attribute get(int index)
	{
		// Throws if index is outside 0 to size() - 1.
		return (Attribute)m_attributes.get(index);
	}

	public int size()
	{
		return m_attributes.size();
	}

	/** @return true if every value of the tuple is null */
	public boolean isNull()
	{
		for (int i = 0; i < m_attributes.size(); i++)
		{
			if (!get(i).isNull())
			{
				return false;
			}
		}
		// An empty tuple also counts as null.
		return true;
	}

	public boolean equals(Object o)
	{
		// Order matters: equality is element by element in the list, using Attribute.equals.
		return (o instanceof AttTuple) && m_attributes.equals(((AttTuple)o).m_attributes);
	}

	public int hashCode()
	{
		return m_attributes.hashCode();
	}

	public String toString()
	{
		return m_attributes.toString();
	}
}
