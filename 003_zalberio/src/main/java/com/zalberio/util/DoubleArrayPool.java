/*
 * Recycles double arrays through a list kept in order of length. release inserts each array at a
 * binary-searched position until capacity arrays are held, and drops it after that. acquire
 * removes an array that is long enough but not too long, or else allocates one of exactly
 * minLength.
 */
package com.zalberio.util;

import java.util.ArrayList;

public final class DoubleArrayPool
{
	private ArrayList arrays;

	private int capacity;

	/**
	 * For minLength 100, a pooled array of length 100 to 399 is reused, and one of 400 or more is
	 * not.
	 */
	private static final int WASTE_FACTOR = 4;
		
	/**
	 * 'prefill' is the initial capacity of the backing list
	 */
	public DoubleArrayPool(int prefill, int capacity)
	{
		// A capacity of zero passes this check when prefill is zero, and then release keeps
		// nothing.
		if(prefill < 0 || prefill > capacity) 
			throw new IllegalArgumentException("Invalid capacity specified");
	
		this.arrays = new ArrayList(prefill);
		this.capacity = capacity;
	}
	
	public void release(double[] array)
	{	
		int s = arrays.size();
		
		if(s < capacity)
		{
			if(s != 0)
			{				
				int l = array.length;
	
				//binary search		
				int r = s;
				int m = 0;
				int d = 0;
				int c = 0;
				
				do
				{
					m = (r + c) / 2;
					d = l - ((double[])arrays.get(m)).length;
		
					if(d > 0)
						c = m + 1;			
					else if(d < 0)
						r = m - 1;
					else
						break;
		
				} while(r - c >= 0 && c != s);
						
				// The slot comes from the last probe m: an equal or longer array goes after it, a
				// shorter one before it.
				if(d >= 0)
					arrays.add(m + 1, array);
				else 
					arrays.add(m, array);
			}
			else 
				arrays.add(array);
		}
	}

	public double[] acquire(int minLength)
	{
		double[] p = null;

		int s = arrays.size(); 
		
		if(s != 0)
		{		
			int m = 0;
			double v = 0;
			boolean found = false;
	
			//binary search						
			int r = s;
			int c = 0;	
						
			do
			{				
				m = (r + c) / 2;	
			
				p = (double[])arrays.get(m);
				int l = p.length;
												
				if(l < minLength) 
					c = m + 1;
				else if(l < minLength * WASTE_FACTOR)
				{
					found = true;
					break;
				}
				else 
					r = m - 1; 
			}
			while(r - c >= 0 && c != s);

			// A reused array still holds the values it had when it was released.
			if(found)
				arrays.remove(m);
			else				
				p = new double[minLength];
		}
		else 
			p = new double[minLength];			
	
		return p;
	}
	
	protected int size()
	{
		return arrays.size();
	}
	
	protected double[] getArray(int i)
	{
		return (double[])arrays.get(i);
	}
}
