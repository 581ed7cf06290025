/*
 * Collects doubles in an array that add enlarges by expansionRate. rewind restarts at zero but
 * keeps the storage. Each to...Array call copies the first count values into a new array of exact
 * size, and the closing variants treat the values as x,y pairs.
 */
package com.zalberio.util;

public final class DoubleArrayList
{
	private double[] data = null;
	private int capacity = 0;
	private int count = 0;
	private double expansionRate;

	public DoubleArrayList()
	{
		this(1024);
	}

	public DoubleArrayList(int capacity)
	{
		this.data = new double[capacity];
		this.capacity = capacity;
		this.count = 0;
		this.expansionRate = 2;		
	}

	public void add(double value)
	{		
		// expand
		if(count >= capacity - 1)
		{			
			// Growth starts one slot early: with the default 1024 the array becomes 2048 once
			// count reaches 1023. The product is truncated to int and must exceed count.
			int n = (int)(expansionRate * capacity);
			double[] newArr = new double[n];
			int i1 = 0;
			int i2 = 0;

			for(; i1 < count;)
			{
				newArr[i2++] = data[i1++];			
			}
			data = newArr;			
			capacity = n;
		}

		data[count++] = value;
	}

	public int size()
	{
		return count;
	}

	public void rewind()
	{
		count = 0;
	}

	public double getExpansionRate()
	{
		return expansionRate;
	}

	public void setExpansionRate(double er)
	{
		expansionRate = er;
	}

	public double[] toArray()
	{
		double[] a = new double[count];
		System.arraycopy(data, 0, a, 0, count);		
		return a;
	}

	public double[] toImplicitlyClosedArray()
	{
		if(count > 1 && 
			data[0] == data[count - 2] && 
			data[1] == data[count - 1])
		{			
			// Shrinks the list itself: the pairs (0,0),(5,0),(0,0) give count 6, which falls to 4.
			count -= 2;
		}

		double[] a = new double[count];
		System.arraycopy(data, 0, a, 0, count);		
		return a;
	}

	public double[] toExplicitlyClosedArray()
	{
		if(!(data[0] == data[count - 2] && data[1] == data[count - 1]))
		{
			// These adds raise count, so a later call sees a closed list and appends nothing.
			this.add(data[0]);
			this.add(data[1]);
		}

		double[] a = new double[count];
		System.arraycopy(data, 0, a, 0, count);		
		return a;
	}
}
