package com.zalberio.mapdefcontainer;

import com.zalberio.dp.util.ConnectionInfo;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

/**
 * Stores map definitions in a database table with a name column and a map definition column,
 * by default MAPINFO.MAPDEFINITIONS(NAME, MAPDEF). Instead of the table, a load statement
 * (one parameter: the name) and a save statement (two parameters: the map definition, then the
 * name) may be given.
 */
public class JDBCMapDefContainer extends MapDefContainerImpl
{
    public static final String DEFAULT_TABLE = "MAPINFO.MAPDEFINITIONS";
    public static final String DEFAULT_NAME_COLUMN = "NAME";
    public static final String DEFAULT_MAPDEF_COLUMN = "MAPDEF";

    /** verifyTableAndColumns bits */
    public static final int TABLE_MISSING = 1;
    /**
     * These are distinct bits, so several column problems can be ORed together. TABLE_MISSING is
     * always returned alone.
     */
    public static final int NAME_COLUMN_MISSING = 2;
    public static final int NAME_COLUMN_BAD_TYPE = 4;
    public static final int MAPDEF_COLUMN_MISSING = 8;
    public static final int MAPDEF_COLUMN_BAD_TYPE = 16;

    protected Connection connection;
    protected String table = DEFAULT_TABLE;
    protected String nameColumn = DEFAULT_NAME_COLUMN;
    protected String mapDefColumn = DEFAULT_MAPDEF_COLUMN;
    /**
     * Null unless given to init. When set, each replaces the generated statement for its own
     * direction only.
     */
    protected String loadSql;
    protected String saveSql;

    /** For creation by class name; init must be called before use. */
    public JDBCMapDefContainer()
    {
    }

    /** Uses the default table and columns. */
    public JDBCMapDefContainer(ConnectionInfo dbConn) throws SQLException
    {
        this(dbConn, DEFAULT_TABLE, DEFAULT_NAME_COLUMN, DEFAULT_MAPDEF_COLUMN);
    }

    public JDBCMapDefContainer(ConnectionInfo dbConn, String table, String nameColumn, String mapDefColumn)
        throws SQLException
    {
        // The connection is taken once and held until dispose closes it.
        this.connection = dbConn.getConnection();
        this.table = table;
        this.nameColumn = nameColumn;
        this.mapDefColumn = mapDefColumn;
    }

    public JDBCMapDefContainer(Connection connection, String table, String nameColumn, String mapDefColumn)
    {
        // From here on the container owns the given connection, and dispose closes it.
        this.connection = connection;
        this.table = table;
        this.nameColumn = nameColumn;
        this.mapDefColumn = mapDefColumn;
    }

    /**
     * Sets the container up after creation by class name. A null load or save statement means
     * the table and columns are used for that direction.
     */
    public void init(ConnectionInfo dbConn, String table, String nameColumn, String mapDefColumn,
                     String loadSql, String saveSql) throws SQLException
    {
        // Replaces any earlier connection without closing it.
        this.connection = dbConn.getConnection();
        this.table = table;
        this.nameColumn = nameColumn;
        this.mapDefColumn = mapDefColumn;
        this.loadSql = loadSql;
        this.saveSql = saveSql;
    }

    public String getTable() { return table; }
    public String getNameColumn() { return nameColumn; }
    public String getMapDefColumn() { return mapDefColumn; }

    /** The user the connection is logged in as. */
    public String getUser() throws SQLException
    {
        return connection.getMetaData().getUserName();
    }

    public String load(String mapName) throws Exception
    {
        // A custom load statement must take the name as its only parameter and return the map
        // definition in its first column.
        String sql = (loadSql != null) ? loadSql
            : "SELECT " + mapDefColumn + " FROM " + table + " WHERE " + nameColumn + " = ?";
        PreparedStatement ps = connection.prepareStatement(sql);
        try
        {
            ps.setString(1, mapName);
            ResultSet rs = ps.executeQuery();
            try
            {
                // A missing name is an error, never a null result.
                if (!rs.next())
                {
                    throw new Exception("No map definition named " + mapName + " in " + table);
                }
                // Only the first matching row is read.
                return getMapDef(rs, 1);
            }
            finally
            {
                rs.close();
            }
        }
        finally
        {
            ps.close();
        }
    }

    public void save(String mapName, String xml) throws Exception
    {
        String sql;
        // A custom save statement is used for new and existing maps alike, so it must handle both
        // itself.
        if (saveSql != null)
        {
            sql = saveSql;
        }
        else if (mapExists(mapName))
        {
            // UPDATE and INSERT both put the map definition first and the name second. The two
            // settings below therefore serve either, and a custom save statement must keep that
            // order.
            sql = "UPDATE " + table + " SET " + mapDefColumn + " = ? WHERE " + nameColumn + " = ?";
        }
        else
        {
            sql = "INSERT INTO " + table + " (" + mapDefColumn + ", " + nameColumn + ") VALUES (?, ?)";
        }
        PreparedStatement ps = connection.prepareStatement(sql);
        try
        {
            setMapDef(ps, 1, xml);
            ps.setString(2, mapName);
            ps.executeUpdate();
        }
        finally
        {
            ps.close();
        }
    }

    /** Reads the map definition column; subclasses read large object columns their own way. */
    protected String getMapDef(ResultSet rs, int column) throws SQLException
    {
        // Column and parameter positions are 1-based, as in JDBC.
        return rs.getString(column);
    }

    /** Sets the map definition parameter; subclasses write large object columns their own way. */
    protected void setMapDef(PreparedStatement ps, int index, String xml) throws SQLException
    {
        ps.setString(index, xml);
    }

    public boolean mapExists(String mapName)
    {
        try
        {
            // This always queries the table and columns, even when custom load or save statements
            // are set.
            PreparedStatement ps = connection.prepareStatement(
                "SELECT " + nameColumn + " FROM " + table + " WHERE " + nameColumn + " = ?");
            try
            {
                ps.setString(1, mapName);
                ResultSet rs = ps.executeQuery();
                try
                {
                    return rs.next();
                }
                finally
                {
                    rs.close();
                }
            }
            finally
            {
                ps.close();
            }
        }
        catch (SQLException e)
        {
            // Any database error reads as "not found", so save then chooses the INSERT.
            return false;
        }
    }

    /** The names of all map definitions in the table. */
    public Vector getMapDefinitions() throws SQLException
    {
        Vector names = new Vector();
        PreparedStatement ps = connection.prepareStatement(
            "SELECT " + nameColumn + " FROM " + table + " ORDER BY " + nameColumn);
        try
        {
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                names.addElement(rs.getString(1));
            }
            // If reading fails, closing the statement in the finally block also closes its result
            // set.
            rs.close();
        }
        finally
        {
            ps.close();
        }
        return names;
    }

    /**
     * Checks the table and its columns in the database metadata. Returns 0 when all is well,
     * otherwise the bits TABLE_MISSING, NAME_COLUMN_MISSING, NAME_COLUMN_BAD_TYPE (not a
     * character type), MAPDEF_COLUMN_MISSING and MAPDEF_COLUMN_BAD_TYPE (not a character or
     * large object type).
     */
    public int verifyTableAndColumns() throws SQLException
    {
        // The name is split at the first dot; without a dot, any schema matches. Example:
        // MAPINFO.MAPDEFINITIONS gives schema MAPINFO and table MAPDEFINITIONS.
        String schema = null;
        String tableName = table;
        int dot = table.indexOf('.');
        if (dot != -1)
        {
            schema = table.substring(0, dot);
            tableName = table.substring(dot + 1);
        }
        DatabaseMetaData md = connection.getMetaData();
        boolean tableFound = false;
        // MIN_VALUE marks a column not found, since no java.sql.Types constant has that value.
        int nameType = Integer.MIN_VALUE;
        int mapDefType = Integer.MIN_VALUE;
        // Every column of every table is listed and filtered here, so names match regardless of
        // the case the database stores them in.
        ResultSet rs = md.getColumns(null, null, null, null);
        try
        {
            while (rs.next())
            {
                // MariaDB and MySQL report the database, which qualifies the table, as the catalog
                String owner = rs.getString("TABLE_SCHEM") != null ? rs.getString("TABLE_SCHEM") : rs.getString("TABLE_CAT");
                // Columns of other tables, or of a same-named table in another schema, are
                // skipped.
                if (!tableName.equalsIgnoreCase(rs.getString("TABLE_NAME"))
                    || (schema != null && !schema.equalsIgnoreCase(owner)))
                {
                    continue;
                }
                // The table counts as found once any one of its columns is seen.
                tableFound = true;
                String column = rs.getString("COLUMN_NAME");
                if (nameColumn.equalsIgnoreCase(column))
                {
                    nameType = rs.getInt("DATA_TYPE");
                }
                else if (mapDefColumn.equalsIgnoreCase(column))
                {
                    mapDefType = rs.getInt("DATA_TYPE");
                }
            }
        }
        finally
        {
            rs.close();
        }
        // With the table missing, the column bits are not reported.
        if (!tableFound)
        {
            return TABLE_MISSING;
        }
        // Example: name column VARCHAR and map definition INTEGER gives MAPDEF_COLUMN_BAD_TYPE,
        // 16. Both columns missing gives 2 | 8 = 10.
        int result = 0;
        if (nameType == Integer.MIN_VALUE)
        {
            result |= NAME_COLUMN_MISSING;
        }
        else if (!isCharType(nameType))
        {
            result |= NAME_COLUMN_BAD_TYPE;
        }
        // The map definition may also be CLOB or NCLOB. The LONG types already count as character
        // types in isCharType.
        if (mapDefType == Integer.MIN_VALUE)
        {
            result |= MAPDEF_COLUMN_MISSING;
        }
        else if (!isCharType(mapDefType) && mapDefType != Types.CLOB && mapDefType != Types.LONGVARCHAR
                 && mapDefType != Types.NCLOB && mapDefType != Types.LONGNVARCHAR)
        {
            result |= MAPDEF_COLUMN_BAD_TYPE;
        }
        return result;
    }

    private static boolean isCharType(int type)
    {
        // National character types count as character types too.
        return type == Types.CHAR || type == Types.VARCHAR || type == Types.NCHAR || type == Types.NVARCHAR
            || type == Types.LONGVARCHAR || type == Types.LONGNVARCHAR;
    }

    public void dispose()
    {
        if (connection != null)
        {
            try
            {
                connection.close();
            }
            catch (SQLException e)
            {
                // closing is best effort
            }
            // Cleared so a second dispose does nothing. init must be called again before further
            // use.
            connection = null;
        }
    }
}
