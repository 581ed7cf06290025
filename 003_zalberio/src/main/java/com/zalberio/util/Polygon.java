package com.zalberio.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A polygon: an outer ring and the rings of its holes.
 */
public class Polygon
{
	private final LinearRing m_outer;
	private final List m_inner = new ArrayList();

	public Polygon(LinearRing outer)
	{
		m_outer = outer;
	}

	/**
	 * Adds a hole.
	 */
	public void add(LinearRing inner)
	{
		m_inner.add(inner);
	}

	public LinearRing getOuterRing()
	{
		return m_outer;
	}

	/**
	 * @return the LinearRings of the holes.
	 */
	public List getInnerRings()
	{
		// This is the live list, holes in the order added; changes through it change this polygon.
		return m_inner;
	}
}
