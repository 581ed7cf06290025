package com.zalberio.util;

import java.io.Serializable;
import java.util.Vector;

/**
 * An array value in a ParamList, written as [a, b, ...].
 */
public class ParamArray implements Serializable
{
	/** The number of elements. */
	public int length;
	/** The elements. */
	public Vector elements;

	public ParamArray(Vector elements)
	{
		this.elements = elements;
		// The caller's vector is kept, and length is fixed now; later changes to the vector do not
		// update it.
		this.length = elements.size();
	}

	public ParamArray(Object[] elements)
	{
		this.elements = new Vector(elements.length);
		for (int i = 0; i < elements.length; i++)
			this.elements.addElement(elements[i]);
		this.length = elements.length;
	}

	/**
	 * @return a copy of the elements.
	 */
	public Vector cloneVector()
	{
		// The copy is shallow, so the elements themselves are shared.
		return (Vector)elements.clone();
	}
}
