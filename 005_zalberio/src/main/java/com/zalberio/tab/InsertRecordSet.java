/*
 * A record set with nothing to read: hasNext always reports false, and nextRecord throws at once,
 * reporting row 0 of 0.
 */
package com.zalberio.tab;

import java.io.IOException;

public class InsertRecordSet extends AbstractRecordSet
{
	public InsertRecordSet( MITable miTable)
	    throws IOException
	{
		super.init(miTable);
	}
	
	public boolean hasNext()
	    throws IOException
	{
		return false;
	}
	
	public void nextRecord()
	    throws IOException, TABException, IllegalAccessException, InvalidRecordException
	{
		throw new InvalidRecordException(0,0);
	}
}
