package com.zalberio.dp.dat;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.tab.IndexFile;

import java.io.IOException;

/**
 *	Represents the join results between a base table and
 *	a lookup table.
 */
public class JoinedDataFile implements DatReader
{

	protected DatReader baseTable;				// base table
	protected IndexFile index;					// index to base table
	protected DatReader lookupTable;			// lookup table

	protected ColumnInfo[] columns;				// table information array
	/**
	 * For base columns this holds the base column index. For lookup columns it holds the lookup
	 * column index with bit 31 set.
	 */
	protected int[] columnSources;				// index to which table contains the data for the column
													// (first bit is set for lookup table)
	protected int baseKeyIndex = -1;			// base table key column index
	protected int lookupKeyIndex = -1;			// lookup table key column index

	protected Attribute lastKey;				// last lookup table key value
	protected int lastRow;						// row of the last key value in the base table (for caching)

	/**
	 *	Creates a new joined dat file
	 *	@param base Base table that is combined into a single table
	 *	@param index Index into the base table
	 *	@param lookup Lookup table to perform the join with
	 *	@param keyName Column common to both tables for performing the join
	 *	@param columns Combined columns of both tables to represent the joined table
	 */
	public JoinedDataFile(DatReader base, IndexFile index, DatReader lookup, String keyName, ColumnInfo[] columns)
	{
		// create table readers
		this.baseTable = base;
		this.index = index;
		this.lookupTable = lookup;

		// save columns
		this.columns = columns;

		// create objects
		this.lastKey = new Attribute();

		// determine column sources
		this.columnSources = new int[this.columns.length];
		int bCols = this.baseTable.getColumnInfoCount(); // combine tables for speedy parsing
		int lCols = this.lookupTable.getColumnInfoCount();
		for (int i=0; i<this.columns.length; i++) // parse columns to determine the source table they come from
		{
			String cName = this.columns[i].getName();
			// The base table is searched first, so a name present in both tables resolves to the
			// base table.
			successCol :
			{
				// check for existence in base table
				for (int j=0; j<bCols; j++)
				{
					if (cName.equalsIgnoreCase(this.baseTable.getColumnInfo(j).getName())) // match
					{
						this.columnSources[i] = j;
						break successCol;
					}
				}
				// check for existence in lookup table
				for (int j=0; j<lCols; j++)
				{
					if (cName.equalsIgnoreCase(this.lookupTable.getColumnInfo(j).getName())) // match
					{
						// 1<<31 is the sign bit, so lookup entries are negative; getValue masks it
						// off. Example: lookup column 2 is stored as 0x80000002.
						this.columnSources[i] = j | (1<<31); // first bit indicates lookup table
						break;
					}
				}
			}

		}

		// determine key field
		for (int i=0; i<bCols; i++)
		{
			if (keyName.equalsIgnoreCase(this.baseTable.getColumnInfo(i).getName())) // match
			{
				this.baseKeyIndex = i;
				break;
			}
		}
		// lookupKeyIndex stays -1 if the lookup table has no column named keyName.
		for (int i=0; i<lCols; i++)
		{
			if (keyName.equalsIgnoreCase(this.lookupTable.getColumnInfo(i).getName())) // match
			{
				this.lookupKeyIndex = i;
				break;
			}
		}

	}

	/**
	 *	Releases the data table resources.
	 */
	public void dispose()
	{
		if (this.baseTable != null)
		{
			// Fields are nulled so that a second dispose, including the one from finalize, does
			// nothing.
			this.baseTable.dispose();
			this.baseTable = null;
		}

		if (this.lookupTable != null)
		{
			this.lookupTable.dispose();
			this.lookupTable = null;
		}
	}

	/**
	 *	Performs clean up duties.
	 */
	protected void finalize() throws Throwable
	{
		this.dispose();
		super.finalize();
	}

	/**
	 *	Gets the number of ColumnInfos.
	 */
	public int getColumnInfoCount()
	{
		return this.columns.length;
	}

	/**
	 *	Gets the <code>ColumnInfo</code> for the requested column index.
	 */
	public ColumnInfo getColumnInfo(int column)
	{
		return this.columns[column];
	}

	/**
	 *	Gets the number or records in this file. Since we are basing this
	 *	off the lookup table this value must be valid.
	 */
	public int getRecordCount()
	{
		// Rows of the joined table are lookup rows, so record numbers pass straight to the lookup
		// table.
		return this.lookupTable.getRecordCount();
	}

	/**
	 *	Gets a value indicating whether a specified feature is deleted.
	 *	<p>An attempt to access a deleted record will produce a DATException.
	 */
	public boolean isDeleted(int recordNumber) throws IOException
	{
		// check the lookup database
		return this.lookupTable.isDeleted(recordNumber);
	}

	/**
	 *	Gets the value of a specified column in a specified record.
	 *	@param recordNumber 1 based record number
	 *	@param column 0 based column number
	 *	@param attribute Preinstantiated <code>Attribute</code> to hold
	 *	the result, or null to create a new <code>Attribute</code>.
	 */
	public Attribute getValue(int recordNumber, int column, Attribute attribute) throws IOException, DATException, Exception {

		// construct new Attribute if none passed
		if (attribute == null)
		{
			attribute = new Attribute();
		}

		// determine source table
		int source = this.columnSources[column];
		if ((source & (1 << 31)) == (1 << 31)) // lookup table
		{
			// get value
			this.lookupTable.getValue(recordNumber, source & ~(1<<31), attribute);
		}
		else // base table - requires a different approach
		{
			int row;
			// get key value
			this.lookupTable.getValue(recordNumber, this.lookupKeyIndex, attribute);
			// A single cached key lets consecutive base columns of the same record skip the index
			// query.
			if (attribute.equals(this.lastKey)) // same as last time
			{
				row = this.lastRow;
			}
			else // requires the use of the index
			{
				// Only the first matching row is used. An empty result makes [0] throw
				// ArrayIndexOutOfBoundsException.
				row = this.index.queryByAttribute(attribute, this.baseTable.getColumnInfo(this.baseKeyIndex))[0];
				// The key is stored in lastKey rather than keeping a reference to attribute,
				// because attribute is overwritten on the next line.
				this.lastKey.set(attribute);
				this.lastRow = row;
			}
			// do a search to get the value
			this.baseTable.getValue(row, source, attribute);
		}

		return attribute;

	}

}
