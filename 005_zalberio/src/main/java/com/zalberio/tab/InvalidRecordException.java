/*
 * Builds messages for two failures: reading past the end of a record set, with or without row and
 * size, and a column value rejected for a given reason.
 */
package com.zalberio.tab;

import com.zalberio.dp.Attribute;

public class InvalidRecordException
    extends TABException
{
	InvalidRecordException(int row, int size)
	{
		super("No records remaining in RecordSet (" + row + " of " + size + ").");
	}
	
	InvalidRecordException(String colName, Attribute colValue,
		String reason)
	{
		super("The value " + colValue + " for the " + colName + " column " +
		"is invalid: " + reason);
	}
	
	InvalidRecordException()
	{
		super("No records remaining in RecordSet.");
	}
}
