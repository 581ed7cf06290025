/*
 * Read-only table access that DatFile and JoinedDataFile both implement. getValue fills the given
 * Attribute, or a new one, for a 1-based record.
 */
package com.zalberio.dp.dat;

import com.zalberio.dp.Attribute;

import java.io.IOException;

/**
 *	Specifies read operations for a file reader type.
 */
public interface DatReader
{
	public void dispose();

	public int getColumnInfoCount();

	public ColumnInfo getColumnInfo(int column);

	public int getRecordCount();

	public boolean isDeleted(int recordNumber) throws IOException;

	public Attribute getValue(int recordNumber, int column, Attribute attribute) throws IOException, DATException, Exception;
}
