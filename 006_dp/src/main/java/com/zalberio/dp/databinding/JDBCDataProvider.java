/*
 * Serves rows from a JDBC data source through the DataProvider interface by building SQL text from
 * a JDBCTableDescHelper and wrapping each result in a ResultSetFeatureSet. Every query gets a
 * connection from ConnectionFactory using the stored URL and properties, and hands the connection
 * back there whenever a step fails. Key and attribute lookups bind their values through a
 * PreparedStatement, and choose text or decimal binding from the column types that getTableInfo
 * reads with a query that returns no rows. createTableInfo turns JDBC types into the integer type
 * codes that the rest of the class tests. Spatial and multi-attribute queries always throw, and
 * descriptors defined by a query support only queryAll and getTableInfo.
 */
package com.zalberio.dp.databinding;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.Histogram;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.conn.ConnectionFactory;
import com.zalberio.dp.util.BruteForceColumnStatistics;
import com.zalberio.dp.util.ComputedColumnStatistics;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

//! JDBCDataProvider implements MapJ DataProvider interface to a JDBC datasource
/**
 * Implements MapJ DataProvider interface to a JDBC datasource.
 * 
 * JDBCDataProvider does not support the methods that do spatial queries -
 * queryInRect(), queryInRadius(), queryInRegion(), queryAtPoint().
 */
public class JDBCDataProvider implements DataProvider, Serializable {
    private final static String UNSUPPORTED_SPATIAL_MSG = "Spatial queries are not valid using this data provider.";
    /**
     * URL and properties are kept rather than a live connection, so each call asks
     * ConnectionFactory for a connection with the same settings.
     */
    private String connectionUrl;
    private Properties connectionProperties;

    public JDBCDataProvider(String connectionUrl, Properties connectionProperties,
                            String jdbcDriver) throws Exception {
        this.connectionUrl = connectionUrl;
        this.connectionProperties = connectionProperties;

        // A null driver name skips loading. Otherwise Class.forName loads and initializes the
        // class so a driver can register itself, and a wrong name fails construction.
        if (jdbcDriver != null){
        	Class.forName(jdbcDriver);
        }
    }

    Connection openConnection()throws Exception{
        return ConnectionFactory.getConnection(connectionUrl, connectionProperties);
    }

    /**
     * The connection is handed back to ConnectionFactory through putConnection instead of being
     * closed here.
     */
    void closeConnection(Connection con) throws Exception{
    	ConnectionFactory.putConnection(con);
    }

    /**
     * No connection is held in a field between calls, so there is nothing to release here.
     */
    public void dispose() throws Exception {
    }

    public FeatureSet queryInRect(final TableDescHelper helper, final String[] columns,
                                  final CoordSys coordSys, final DoubleRect bounds,
                                  final QueryParams params) throws Exception {
		throw new Exception(UNSUPPORTED_SPATIAL_MSG);
	}

    public FeatureSet queryInRadius(final TableDescHelper helper, final String[] columns,
                                    final CoordSys coordSys, final DoublePoint point,
                                    final double radius, final Unit unit,
                                    final QueryParams params) throws Exception {
		throw new Exception(UNSUPPORTED_SPATIAL_MSG);
	}

    public FeatureSet queryInRegion(final TableDescHelper helper, final String[] columns,
                                    final CoordSys coordSys, final Geometry region,
                                    final QueryParams params) throws Exception {
		throw new Exception(UNSUPPORTED_SPATIAL_MSG);
    }

    public FeatureSet queryAtPoint(final TableDescHelper helper, final String[] columns,
                                   final CoordSys queryCoordSys,
                                   final DoublePoint point,
                                   final CoordSys pointCoordSys,
                                   final QueryParams params) throws Exception {
		throw new Exception(UNSUPPORTED_SPATIAL_MSG);
    }

    public FeatureSet queryAll(final TableDescHelper helper, 
                               final String[] columns,
                               final CoordSys coordSys,
                               final QueryParams params) throws Exception {
        JDBCTableDescHelper tableDesc = (JDBCTableDescHelper)helper;

		StringBuffer sb = new StringBuffer();

		// A query descriptor's SQL is run exactly as stored, so the requested columns are ignored
		// in that case.
		if (tableDesc.isQuery()) {
			sb.append(tableDesc.getQuery());
		} else {
			appendSelectColumns(sb, columns);

			sb.append(" FROM ");
			sb.append(tableDesc.getTableName());
		}

		return queryWithSql(sb.toString(), helper);
    }

    public FeatureSet queryByPrimaryKey(final TableDescHelper helper,
                                        final String[] columns,
                                        final CoordSys coordSys,
                                        final PrimaryKey[] keys ,
                                        final QueryParams params)
			throws Exception {
		JDBCTableDescHelper tableDesc = (JDBCTableDescHelper)helper;
		
		if (tableDesc.isQuery()) {
			throw new UnsupportedOperationException(
			    "queryByPrimaryKey() on a JDBC bind data source defined by a query is not supported.");
		}

		StringBuffer sb = new StringBuffer();

		appendSelectColumns(sb, columns);

		sb.append(" FROM ");
		sb.append(tableDesc.getTableName());

		sb.append(" WHERE ");

		// The loop emits one AND group per key, joined by OR. For key columns A and B and two keys
		// the text is "A=? AND B=? OR A=? AND B=?", which is correct because SQL binds AND tighter
		// than OR. The values and valueColumns lists grow in step, so entry i pairs with
		// placeholder i+1.
		String[] primaryKeyColumns = tableDesc.getPrimaryKeyColumns();
		List values = new ArrayList();
		List valueColumns = new ArrayList();
		for (int i=0; i < keys.length; ++i) {
			if (i > 0) sb.append(" OR ");
			for (int j=0; j < primaryKeyColumns.length; ++j) {
				if (j > 0) sb.append(" AND ");
				sb.append(primaryKeyColumns[j]); sb.append("=?");
				// The key attribute at position j must correspond to primary key column j. Its
				// toString form is bound later and parsed as a number unless the column is text.
				values.add(keys[i].getAttribute(j).toString());
				valueColumns.add(primaryKeyColumns[j]);
			}
		}
		return queryWithSql(sb.toString(), values, valueColumns, helper);
    }


    public FeatureSet queryByAttribute(final TableDescHelper helper,
                                       final String[] columns,
                                       final CoordSys coordSys,
                                       final Attribute compValue,
                                       final String columnName,
                                       final QueryParams params) throws Exception{

		JDBCTableDescHelper tableDesc = (JDBCTableDescHelper)helper;
		
		if (tableDesc.isQuery()) {
			throw new UnsupportedOperationException(
				"searchByAttribute() on a JDBC bind data source defined by a query is not supported.");
		}
		
		StringBuffer sb = new StringBuffer();

		appendSelectColumns(sb, columns);

		sb.append(" FROM ");
		sb.append(tableDesc.getTableName());

		sb.append(" WHERE ");
        sb.append(columnName);
        sb.append("=?");
		List values = new ArrayList();
		// The comparison value travels as text, and setValueParameter decides from the column's
		// type whether it is bound as a string or as a decimal.
		values.add(compValue.toString());
		return queryWithSql(sb.toString(), values, Arrays.asList(new String[] {columnName}), helper);
    }

	private void appendSelectColumns(StringBuffer sb, String[] columns){
		sb.append("SELECT ");
		// Columns are joined with commas after SELECT, so {"A","B"} yields "SELECT A, B".
		for (int i=0; i<columns.length; i++){
			if (i > 0) sb.append(", ");
			sb.append(columns[i]);
		}
	}

	
    public FeatureSet queryByAttributes(TableDescHelper helper,		
    									CoordSys coordSys, 
                                        List valueList, 
                                        List comparatorList, 
										List unusedforJDBC,
										List booleanOperatorList, 
										QueryParams params) throws Exception {
		throw new UnsupportedOperationException("queryByAttributes not implemented");
    }
    
    /**
     * On success the connection stays open and goes to ResultSetFeatureSet together with the
     * result set and this provider. It is returned to ConnectionFactory here only when opening,
     * executing or wrapping throws.
     */
    private FeatureSet queryWithSql(String sql, TableDescHelper helper) throws Exception{
		ResultSet rs = null;
        
		Connection con = null;
		try {
			con = openConnection();
			rs = con.createStatement().executeQuery(sql);
			return new ResultSetFeatureSet(rs, this, con, helper);
		} catch (Exception e) {
			if (con != null) closeConnection(con);
			throw e;
		}
    }

    private FeatureSet queryWithSql(String sql, List values, List valueColumns, TableDescHelper helper) throws Exception{
		ResultSet rs = null;
		// Column types are read first, through a separate connection that getTableInfo opens and
		// returns, before this method opens its own.
		TableInfo ti = getTableInfo(helper);
        
		Connection con = null;
		try {
			con = openConnection();
			PreparedStatement ps = con.prepareStatement(sql);
			for (int i = 0; i < values.size(); i++) {
				// A column name absent from the metadata gives a negative index. That index is
				// checked before getColumnType is called, and such a value is treated as non-text.
				int column = ti.getColumnIndex((String)valueColumns.get(i));
				// 7 is the code createTableInfo gives CHAR and VARCHAR, so only those columns
				// force string binding.
				setValueParameter(ps, i + 1, (String)values.get(i), column >= 0 && ti.getColumnType(column) == 7);
			}
			rs = ps.executeQuery();
			return new ResultSetFeatureSet(rs, this, con, helper);
		} catch (Exception e) {
			if (con != null) closeConnection(con);
			throw e;
		}
    }

    // a value for a text (CHAR or VARCHAR) column is bound as text, any other as a number when it reads as one
    private static void setValueParameter(PreparedStatement ps, int index, String text, boolean isText) throws SQLException {
		// A non-text value is trimmed and parsed as a BigDecimal, so " 42" binds as the number 42.
		// Text that does not parse, such as "abc", throws NumberFormatException and is bound as a
		// string instead.
		try {
			if (isText) ps.setString(index, text);
			else ps.setBigDecimal(index, new BigDecimal(text.trim()));
		} catch (NumberFormatException e) {
			ps.setString(index, text);
		}
    }




	public ColumnStatistics queryForColumnStatistics(TableDescHelper helper,
													 String columnName,
													 QueryParams params) throws Exception{
		JDBCTableDescHelper tableDesc = (JDBCTableDescHelper)helper;
		
		ColumnStatistics cs = null;
		
		if (tableDesc.isQuery()) {
			throw new UnsupportedOperationException(
				"queryForColumnStatistics() on a JDBC bind data source defined by a query is not supported.");
		}
		
		TableInfo ti = getTableInfo(tableDesc);
		// The codes tested below are the ones createTableInfo gives numeric types: 9 for
		// NUMERIC/DECIMAL, 6 for REAL/DOUBLE, 5 for FLOAT, 4 for INTEGER and 3 for a non-boolean
		// SMALLINT.
		int ct = ti.getColumnType(ti.getColumnIndex(columnName));

		// numeric column types are summarized in SQL, all others by brute force
		if (ct == 9
			|| ct == 6
			|| ct == 5
			|| ct == 4
			|| ct == 3
			) {
			Connection con = null;
			Statement stmt = null;
			try {
				con = openConnection();
				StringBuffer sb = new StringBuffer("SELECT MIN(");
				sb.append(columnName).append("), ");
				sb.append("MAX(").append(columnName).append("), ");
				sb.append("COUNT(").append(columnName).append("), ");
				sb.append("AVG(").append(columnName).append("), ");
				sb.append("SUM(").append(columnName).append("), ");
				// SUM of the column times itself gives the sum of squares that the standard
				// deviation below needs, so all six aggregates come back in one row.
				sb.append("SUM(").append(columnName).append(" * ").append(columnName).append(") ");
				sb.append("FROM ").append(tableDesc.getTableName());
				stmt = con.createStatement();
				ResultSet rs = stmt.executeQuery(sb.toString());
				// An aggregate query without GROUP BY returns exactly one row, so a single next()
				// positions on it.
				rs.next();

				Attribute min = new Attribute(rs.getDouble(1));
				Attribute max = new Attribute(rs.getDouble(2));
				int count = rs.getInt(3);
				double avg = rs.getDouble(4);
				double sum = rs.getDouble(5);
				double sumSquare = rs.getDouble(6);
				// Sample standard deviation is computed as sqrt((sumSquare -
				// sum²/count)/(count-1)). For values 2, 4, 6: sum 12, sumSquare 56, count 3, so
				// (56-48)/2 = 4 and sd = 2. COUNT(column) counts only non-null values, which
				// matches the IS NOT NULL filter on the second query.
				double sd = Math.sqrt((sumSquare - ((sum * sum) / count)) / (count-1));
				Histogram h = new Histogram(min, max);

				// Running a second query on the same Statement closes the aggregate result set.
				// Every non-null value is then read as a double into both the histogram, which is
				// bounded by the min and max above, and the value list.
				rs = stmt.executeQuery(new StringBuffer()
														.append("SELECT ").append(columnName)
														.append(" FROM ").append(tableDesc.getTableName())
														.append(" WHERE ").append(columnName).append(" IS NOT NULL")
														.toString());
				List list = new ArrayList();
				while (rs.next()) {
					Attribute value = new Attribute(rs.getDouble(1));
					h.addValue(value);
					list.add(value);
				}
				cs = new ComputedColumnStatistics(min, max, count, avg, sd, h, list);
				rs.close();
				rs = null;
				
			} finally {
				try {
					if (stmt != null) stmt.close();
				} finally {
					if (con != null) closeConnection(con);
				}
			}
		} else {
			// For any other type code, statistics are delegated to BruteForceColumnStatistics,
			// which receives this provider, the descriptor and the params.
			cs = new BruteForceColumnStatistics(this, tableDesc, columnName, params);
		}
		
		return cs;
	}

	public TableInfo getTableInfo(TableDescHelper helper) throws Exception{
		JDBCTableDescHelper tableDesc = (JDBCTableDescHelper)helper;

		Connection con = null;
		Statement stmt = null;
		try {
			con = openConnection();
			String sql;
			if (tableDesc.isTable()) {
				// JDBC drivers report a single space when identifier quoting is unsupported, and
				// trim turns that into an empty string. When the descriptor disables quotes, the
				// quote string is also emptied, so names are used bare.
				String q = con.getMetaData().getIdentifierQuoteString().trim();
				if (! tableDesc.isUseQuotes()) q = "";
				StringBuffer sb = new StringBuffer();
				// With owner "S" and table "T" and a quote string of ", the name becomes "S"."T".
				// Without an owner only the table name is written.
				if (tableDesc.getOwner() != null) {
					sb.append(q); sb.append(tableDesc.getOwner()); sb.append(q);
					sb.append(".");
				}
				sb.append(q); sb.append(tableDesc.getTableName()); sb.append(q);

				// The condition abs(1)=2 is never true, so the query returns no rows while its
				// ResultSetMetaData still describes every column.
				sql = new StringBuffer()
					.append("SELECT * FROM ").append(sb.toString())
					.append(" where abs(1)=2")
					.toString();
			} else {
				// If the Table Descriptor holds a query definition, use it.
				sql = tableDesc.getQuery();
			}

			stmt = con.createStatement();
			ResultSet rs = stmt.executeQuery(sql);

			// Metadata is read before the result set is closed, since the result set supplies it.
			TableInfo ti = createTableInfo(tableDesc, rs.getMetaData());
			rs.close();
			rs = null;
			return ti;
		} finally {
			try {
				if (stmt != null) stmt.close();
			} finally {
				if (con != null) closeConnection(con);
			}
		}
	}

    static TableInfo createTableInfo(JDBCTableDescHelper tableDesc, ResultSetMetaData rsm) throws Exception {
		ArrayList columnNames = new ArrayList();
		ArrayList columnTypes = new ArrayList();

		for (int i=0; i < rsm.getColumnCount(); ++i) {
			columnNames.add(rsm.getColumnName(i+1));
			// JDBC column numbers start at 1, so position i reads column i+1.
			switch (rsm.getColumnType(i+1)) {
				case Types.BIT:
					columnTypes.add(new Integer(1));
					break;
				case Types.CHAR:
				case Types.VARCHAR:
					columnTypes.add(new Integer(7));
					break;
				case Types.NUMERIC:
				case Types.DECIMAL:
					columnTypes.add(new Integer(9));
					break;
				case Types.INTEGER:
					columnTypes.add(new Integer(4));
					break;
				case Types.SMALLINT:
					// A SMALLINT whose database type name is "boolean" gets the same code as BIT.
					if (rsm.getColumnTypeName(i+1).equalsIgnoreCase("boolean")) {
						columnTypes.add(new Integer(1));
					} else {
						columnTypes.add(new Integer(3));
					}
					break;
				case Types.FLOAT:
					columnTypes.add(new Integer(5));
					break;
				case Types.REAL:
				case Types.DOUBLE:
					columnTypes.add(new Integer(6));
					break;
				case Types.DATE:
				case Types.TIME:
				case Types.TIMESTAMP:
					columnTypes.add(new Integer(8));
					break;
				// Columns of any other type are dropped from the names list and never added to the
				// types list, so both lists stay aligned index for index.
				default:
					// remove the column
					columnNames.remove(columnNames.size() - 1);
			}
		}

		String[] colNames = (String[])columnNames.toArray(new String[columnNames.size()]);

		// The Integer list is unboxed into an int array in the same order as colNames.
		int[] colTypes = new int[columnTypes.size()];
		int i = 0;
		for (Iterator iter = columnTypes.iterator();iter.hasNext();) {
			colTypes[i++] = ((Integer)iter.next()).intValue();
		}
		return new TableInfoImpl(tableDesc.getTableName(),
								 null, 
								 colNames, 
								 colTypes, 
								 colNames.length, 
								 null, 
								 false);
    }
}
