package com.zalberio.beans.addlayer;

/**
 * What the table page of the wizard found out about a database table: either a table (with its
 * owner) or a query, with the ID column of the query. The later pages turn it into a
 * TableDescHelper.
 */
public class PartialTableDescHelper
{
    /**
     * All fields are set only by the constructor, and there are no setters, so an instance never
     * changes after creation.
     */
    private String table;
    private String owner;
    private boolean useQuotes;
    /**
     * The constructor does not choose between table and query; callers pass null for the one that
     * does not apply.
     */
    private String query;
    private String idColumn;

    /**
     * @param table the table name, or null for a query
     * @param owner the owner of the table, or null
     * @param useQuotes true to quote the names in SQL
     * @param query the query, or null for a table
     * @param idColumn the ID column, or null
     */
    public PartialTableDescHelper(String table, String owner, boolean useQuotes, String query, String idColumn)
    {
        this.table = table;
        this.owner = owner;
        this.useQuotes = useQuotes;
        this.query = query;
        this.idColumn = idColumn;
    }

    public String getTable()
    {
        return table;
    }

    public String getOwner()
    {
        return owner;
    }

    public boolean getUseQuotes()
    {
        return useQuotes;
    }

    public String getQuery()
    {
        return query;
    }

    public String getIdColumn()
    {
        return idColumn;
    }
}
