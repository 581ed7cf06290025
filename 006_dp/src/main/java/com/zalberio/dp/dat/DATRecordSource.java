/*
 * Defines column metadata, deletion checks and per-column reads by record number, shared by
 * DATReader and JoinedDATReader.
 */
package com.zalberio.dp.dat;

import com.zalberio.dp.Attribute;

import java.io.IOException;

public interface DATRecordSource {
	int getColumnInfoCount();
	ColumnInfo getColumnInfo(int index);
    void dispose();
	int getRecordCount();
	boolean isDeleted(int recno) throws IOException;
	Attribute getValue(int recno, int columnIndex, Attribute attribute) throws Exception;
}
