/*
 * Carries raw spatial bytes across JDBC as the SQL type "st_spatial": readSQL fills them from a
 * Blob, and writeSQL sends them out.
 */
package com.zalberio.dp.jdbc.iussw;

import java.sql.Blob;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;

/**
 * SQLData wrapper for an st_spatial value.
 */
public class SpatialValue implements SQLData
{
	private String sqlTypeName = "st_spatial";
	private byte[] bytes;
	public SpatialValue()
	{
	}
	public SpatialValue(byte[] bytes)
	{
		this.bytes = bytes;
	}
	public String getSQLTypeName()
	{
		return sqlTypeName;
	}
	public void readSQL(SQLInput input, String name) throws SQLException
	{
		Blob blob = input.readBlob();
		this.bytes = blob.getBytes(1,(int)(blob.length()));
	}
	public void writeSQL(SQLOutput output) throws SQLException
	{
		output.writeBytes(this.bytes);
		// The bytes are cleared after writing, so toByteArray returns null once writeSQL has run.
		this.bytes = null;
	}

	public byte[] toByteArray()
	{
		return this.bytes;
	}
}
