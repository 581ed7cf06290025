package com.zalberio.dp.dat;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.tab.INDReader;

import java.io.IOException;

/**
 * Serves the columns of the geometry table (m_dat2) together with those of the join table
 * (m_dat1), looking up the join record through m_ind1 by the shared join column. Records are
 * numbered by the geometry table.
 */
public class JoinDATReader implements DATReader
{
	protected DATReader m_dat1;
	protected INDReader m_ind1;
	protected DATReader m_dat2;

	protected ColumnInfo[] m_columnInfos;
	protected int[] m_columnMapping;
	protected int m_columnJoin1;
	protected int m_columnJoin2;

	protected Attribute m_prevJoinAttr;
	protected int m_prevRecord;

	public JoinDATReader(DATReader dat1, INDReader ind1, DATReader dat2, String joinIndex, ColumnInfo[] columnInfos)
	{
		// Each stays -1 when the join column name is absent from that table.
		m_columnJoin1 = m_columnJoin2 = -1;
		m_dat1 = dat1;
		m_ind1 = ind1;
		m_dat2 = dat2;
		m_columnInfos = columnInfos;
		m_prevJoinAttr = new Attribute();

		// High bit clear means the low bits are a join table column; high bit set means a geometry
		// table column, e.g. geometry column 3 maps to 0x80000003.
		m_columnMapping = new int[m_columnInfos.length];
		int dat1Columns = m_dat1.getColumnInfoCount();
		int dat2Columns = m_dat2.getColumnInfoCount();
		for (int c1 = 0; c1 < m_columnInfos.length; ++c1)
		{
			String colName = m_columnInfos[c1].getName();
			boolean found = false;
			// First search the join table
			for (int c2 = 0; c2 < dat1Columns; ++c2)
			{
				if (colName.equalsIgnoreCase(m_dat1.getColumnInfo(c2).getName()))
				{
					found = true;
					// hi bit is not set
					m_columnMapping[c1] = c2;
					break;
				}
			}
			if (!found)
			{
				// Search the geometry table now
				for (int c2 = 0; c2 < dat2Columns; ++c2)
				{
					if (colName.equalsIgnoreCase(m_dat2.getColumnInfo(c2).getName()))
					{
						// hi bit is set
						m_columnMapping[c1] = 0x80000000 | c2;
						break;
					}
				}
			}
		}

		// Search for join column in join table
		for (int c = 0; c < dat1Columns; ++c)
		{
			if (joinIndex.equalsIgnoreCase(m_dat1.getColumnInfo(c).getName()))
			{
				m_columnJoin1 = c;
				break;
			}
		}
		// Search for join column in geometry table
		for (int c = 0; c < dat2Columns; ++c)
		{
			if (joinIndex.equalsIgnoreCase(m_dat2.getColumnInfo(c).getName()))
			{
				m_columnJoin2 = c;
				break;
			}
		}
	}

	/**
	* Get the join table INDReader
	*/
	public INDReader getJoinTableINDReader()
	{
		return m_ind1;
	}

	/**
	* get the join table's DATReader
	*/
	public DATReader getJoinTableDATReader()
	{
		return m_dat1;
	}

	/**
	* get the join table's join column index
	*/
	public int getJoinTableJoinIndex()
	{
		return m_columnJoin1;
	}

	/**
	* Get the table that has the geometry
	*/
	public DATReader getGeoTableDATReader()
	{
		return m_dat2;
	}

	/**
	* Get the geo table's join column index
	*/
	public int getGeoTableJoinIndex()
	{
		return m_columnJoin2;
	}

	/**
	 * Only the two DAT readers are released; nulling them makes repeated calls harmless.
	 */
	public void dispose()
	{
		if (m_dat1 != null)
		{
			m_dat1.dispose();
			m_dat1 = null;
		}
		if (m_dat2 != null)
		{
			m_dat2.dispose();
			m_dat2 = null;
		}
	}

	protected void finalize() throws Throwable
	{
		dispose();
		super.finalize();
	}

	public int getColumnInfoCount()
	{
		// Two fewer than m_columnInfos, leaving out the join column as it appears in each table.
		return m_columnInfos.length - 2;
	}

	public ColumnInfo getColumnInfo(int index)
	{
		int c = index;
		if (m_columnJoin1 < index)
			++c;
		// Example: with join columns 2 and 5, index 3 maps to entry 4 and index 6 maps to entry 8.
		if (m_columnJoin2 < index)
			++c;
		return m_columnInfos[c];
	}

	/**
	 * Returns a position in the full m_columnInfos, which is what getValue expects, or -1 when no
	 * name matches case-insensitively.
	 */
	public int getColumnIndex(String name)
	{
		int numCols = m_columnInfos.length;
		for (int c = 0; c < numCols; ++c)
		{
			if (name.equalsIgnoreCase(m_columnInfos[c].getName()))
				return c;
		}
		return -1;
	}

	public int getRecordCount()
	{
		// Row count and deletion state come from the geometry table, because records are numbered
		// by it.
		return m_dat2.getRecordCount();
	}

	public boolean isDeleted(int iRecord) throws IOException
	{
		return m_dat2.isDeleted(iRecord);
	}

	public Attribute getValue(int iRecord, int iColumn, Attribute attr) throws IOException, DATException, Exception
	{
		if (attr==null)
			attr = new Attribute();
		int mapping = m_columnMapping[iColumn];
		// High bit set means the column is read directly from the geometry table.
		if ((mapping & 0x80000000) != 0)
		{
			m_dat2.getValue(iRecord, (mapping&0x7fffffff), attr);
		}
		else
		{
			// first, get the join attribute
			m_dat2.getValue(iRecord, m_columnJoin2, attr);
			// then get the join corresponding record
			int jRecord;
			// Consecutive reads with the same join value reuse the cached join record, skipping
			// the index query.
			if (attr.equals(m_prevJoinAttr))
				jRecord = m_prevRecord;
			else
			{
				int[] join = m_ind1.queryByAttribute(attr, m_dat1.getColumnInfo(m_columnJoin1));
				if (join.length <= 0)
				{
					// With no matching join record the cache is cleared, and attr returns empty.
					m_prevJoinAttr.set((Attribute)null);
					attr.set((Attribute)null);
					return attr;
				}
				// When several join records match, only the first is used.
				jRecord = join[0];
				m_prevRecord = jRecord;
				m_prevJoinAttr.set(attr);
			}
			// then get the value for this column in this record
			m_dat1.getValue(jRecord, mapping, attr);
		}
		return attr;
	}

	public boolean isInJoinTable(int iColumn)
	{
		int mapping = m_columnMapping[iColumn];
		if ((mapping & 0x80000000) == 0x80000000)
		{
			return false;
		}
		return true;
	}
}
