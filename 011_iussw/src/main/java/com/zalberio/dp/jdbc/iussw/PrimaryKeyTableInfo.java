package com.zalberio.dp.jdbc.iussw;

import com.zalberio.dp.jdbc.DBLayerTableInfo;
import com.zalberio.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

class PrimaryKeyTableInfo extends DBLayerTableInfo
{
    public PrimaryKeyTableInfo(IusSpwTableDescHelper lth, Connection conn)
    	throws Exception
	{
    	super(lth, conn);	
	}

	/**
	 * Overridden to do the Primary Key detection for a table in Informix.
	 * 
	 * @param conn The database connection over which to sniff from.
	 * @return An Array of Column Names, containing the columnName components of the Primary Key.
	 * @throws Exception If any error occurs.
	 */
	protected ArrayList queryPrimaryKeys(Connection conn) throws Exception
	{
		ArrayList pkcols = new ArrayList();

		//Use the generic detection first
		pkcols = super.queryPrimaryKeys(conn);
		
		// The generic detection wins whenever it finds any column; the Informix catalog is queried
		// only as a fallback.
		if (!pkcols.isEmpty())
		{
			return pkcols;
		}

		String colQuery = "select colname,coltype from sysindexes i,systables t,syscolumns c ";
		colQuery += "where t.tabid = i.tabid and idxtype='U' and ";
		colQuery += "tabname = ?";
		// part2 = 0 keeps only single-column unique indexes, and part1 names that column in
		// syscolumns.
		String index1 = colQuery + " and part2 = 0";
		String column1 = index1 + " and colno = part1";
		column1 = column1 + " and t.tabid = c.tabid";
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String pKeyColumnName = null;
		try
		{
			stmt = conn.prepareStatement(column1);
			stmt.setString(1, getTableName());
			rs = stmt.executeQuery();
			while(rs.next())
			{
				pKeyColumnName = rs.getString(1);
				int col_type = rs.getInt(2);
				// A coltype above 256 carries the NOT NULL flag, so 262 becomes 6 before the
				// check.
				if (col_type > 256)  
					col_type -= 256;
								
				if(col_type==6 || col_type == 2)
				{
					//integer or serial pk
					break;
				}
				// Non-integer candidates are cleared, so the loop keeps only the first integer or
				// serial column, or null if there is none.
				pKeyColumnName = null;
			}
		}
		catch(Exception sqlex)
		{
			//detection is optional: log and go on
			if(Logger.getLog().isWarnEnabled())
			{
				// Detection is optional, so a failure leaves the list empty instead of failing
				// table setup.
				Logger.getLog().warn("IUSLayerTableInfo.getPrimaryKeyForTable() surpressed Exception: "+sqlex.getMessage());
		
			}
			
		}
		finally
		{
			if (stmt!=null) stmt.close();
			
		}
		
		if (pKeyColumnName != null)
		{
			// Trims padding from the catalog column name.
			pkcols.add( pKeyColumnName.trim());
			if(Logger.getLog().isDebugEnabled())
			{
				Logger.getLog().debug("IUSLayerTableInfo found primary key for table: "+
							   getQuotedOwnerTableName()+", "+pkcols.toString());
		
			}
		} 
		else
		{
			if(Logger.getLog().isInfoEnabled())
			{
				Logger.getLog().info("IUSLayerTableInfo fail to determine primary key for table: "+
							   getQuotedOwnerTableName());
		
			}
		}
		// The list is empty when no key was found.
		return pkcols;
	}

}
