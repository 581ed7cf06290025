/*
 * Describes a JDBC source for data binding: either a named table with an owner, or an SQL query
 * used in place of a table. It also holds a quoting flag and optional rendition and label
 * rendition columns with their types. Constructors that take renditions first delegate to the
 * two-argument or query form, then set those four fields. Coordinate system, spatial column and
 * primary key columns are always returned as null.
 */
package com.zalberio.dp.databinding;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;

import java.io.Serializable;

/**
 * Describes a JDBC table, or a query used as a table, for the data binding classes.
 */
public class JDBCTableDescHelper implements TableDescHelper, Serializable
{
	/**
	 * In the query form this holds the query in parentheses, not a plain table name.
	 */
	private String m_tableName = null;
	private String m_query = null;
	private String m_owner = null;
	private boolean m_useQuotes = false;
	private String m_rendCol = null;
    private RenditionType m_rendType = null;
	private String m_labelRendCol = null;
    private RenditionType m_labelRendType = null;

	///////////////////////////////////////////// CONSTRUCTORS ////////////////////////////////////////////////////////

	public JDBCTableDescHelper(String a_tableName, String a_owner)
	{
		// m_query stays null here, which tells this form apart from the query form.
		this.m_tableName = a_tableName;
		this.m_owner = a_owner;
	}

	public JDBCTableDescHelper(String a_query, boolean useQuotes)
	{
		// Parentheses let the query stand where a table name goes, so "SELECT a FROM t" becomes
		// "(SELECT a FROM t)" when JoinFeatureSet appends it after FROM. The owner stays null.
		this.m_tableName = "(" + a_query + ")";
		this.m_query = a_query;
        this.m_useQuotes = useQuotes;
	}

    public JDBCTableDescHelper(String a_tableName, String a_owner, boolean useQuotes)
    {
        // Chains to the name-and-owner form, so m_query stays null and only the quoting flag
        // differs.
        this(a_tableName, a_owner);
        this.m_useQuotes = useQuotes;
    }

	public JDBCTableDescHelper(String a_tableName, String a_owner, String rendCol, RenditionType rendType, String labelRendCol, RenditionType labelRendType)
	{
		this(a_tableName, a_owner);
		this.m_rendCol = rendCol;
		this.m_rendType = rendType;
		this.m_labelRendCol = labelRendCol;
		this.m_labelRendType = labelRendType;
	}

    public JDBCTableDescHelper(String a_query, boolean useQuotes, String rendCol, RenditionType rendType, String labelRendCol,
                        RenditionType labelRendType)
    {
        this(a_query, useQuotes);
        this.m_rendCol = rendCol;
        this.m_rendType = rendType;
        this.m_labelRendCol = labelRendCol;
        this.m_labelRendType = labelRendType;
    }

	//////////////////////////////////// INTERFACE IMPLEMENTATION /////////////////////////////////

	public CoordSys getCoordSys()
	{
        // No coordinate system is held for a JDBC source.
        return null;
	}

	/**
	 * Returns the name of the spatial Column in this DP.
	 */
	public String getSpatialColumn()
	{
        return null;
	}

	public String getRenditionColumn()
	{
		return m_rendCol;
	}

    public RenditionType getRenditionType() {
        return m_rendType;
    }

	public String getLabelRenditionColumn()
	{
		return m_labelRendCol;
	}

    public RenditionType getLabelRenditionColumnType() {
        return m_labelRendType;
    }

	public String getTableName() {
        return m_tableName;
    }

	public String getQuery() {
        return m_query;
    }

	public String getOwner() {
        return m_owner;
    }

    public boolean isUseQuotes() {
        return m_useQuotes;
    }

	public String[] getPrimaryKeyColumns() {
        // No primary key columns are described, so callers get null rather than an empty array.
        return null;
    }
}
