package com.zalberio.util;

//------------------------------------------------------------------------------
// IntersectionResult structure
//------------------------------------------------------------------------------

public class IntersectionResult
{

	//------------------------------------------------------------------------------
	// Member Definitions
	//------------------------------------------------------------------------------
	public boolean m_bIntersects; // Intersection between two lines or a polygon & a point
	/**
	 * Set together with m_bIntersects by callers; starts false.
	 */
	public boolean m_bOnline;
	public DoublePoint m_Pnt = null; // intersection point
	public short m_Where; // which end point
	
	/**
	 * Private so every result has its own copy of a point.
	 */
	private IntersectionResult() { ; }
  
 	//------------------------------------------------------------------------------
  	// Construction Details
  	//------------------------------------------------------------------------------
	public IntersectionResult(DoublePoint Pt)
	{
		m_bIntersects  = false;
   		// Copies the point so later changes to Pt do not show through this result.
   		m_Pnt = new DoublePoint(Pt);
   		m_bOnline = false;
   		m_Where = 0;
	}
};
