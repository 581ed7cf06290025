package com.zalberio.dp.jdbc;

import com.zalberio.dp.QueryParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Builds SQL SELECT clauses.
 *
 */
public final
class SelectClauseBuilder {

    /**
     * Names compare ignoring case. The sets below therefore drop names that differ only in case,
     * and columns come out in case-insensitive sorted order, not request order.
     */
    private static Comparator caseInsensitiveOrder = new Comparator() {
            public int compare(Object o1, Object o2) {
                return ((String) o1).compareToIgnoreCase((String) o2);
            }
        };

    private SelectClauseBuilder() {
        /* no instances of this class */
    }

    /**
     * Creates a SQL select clause from an array of column names and query parameters.
     *
     * @param columnNames requested table columns
     * @param tableInfo   information about the underlying table to be searched
     * @param queryParams determines which aspects (e.g. Geometry) of a Feature to include in the query
     * @return the SELECT clause, or null if no column is selected
     */
    public static String getSelectClause(String[] columnNames, DBLayerTableInfo tableInfo, QueryParams queryParams) {
        return getSelectClause(columnNames, tableInfo, queryParams, null);
    }

    /**
     * Creates a SQL select clause for a column name query.
     *
     * @param columnNames requested table columns
     * @param tableInfo   information about the underlying table to be searched
     * @param queryParams determines which aspects (e.g. Geometry) of a Feature to include in the query
     * @return the SELECT clause, or null if no column is selected
     */
    public final static String getSelectClause(List columnNames, DBLayerTableInfo tableInfo, QueryParams queryParams) {
        return getSelectClause(columnNames, tableInfo, queryParams, null);
    }

    /**
     * Sorts the table's geometry, rendition and key columns into required and forbidden sets
     * according to the query flags. X and Y are always added together, since the feature reader
     * needs both to build a point.
     */
    private static void addColumns(TreeSet selectedColumns, TreeSet unselectedColumns, DBLayerTableInfo tableInfo, QueryParams queryParams) {
         // From columns in the QueryParams object
        if (queryParams.getGeometry()) {
            if (tableInfo.isSpatialLayer()) {
                selectedColumns.add(tableInfo.getSpatialColumn());
            }
            else if (tableInfo.isXYLayer()) {
                selectedColumns.add(tableInfo.getXColumn());
                selectedColumns.add(tableInfo.getYColumn());
            }
        }
        else {
            if (tableInfo.isSpatialLayer()) {
                unselectedColumns.add(tableInfo.getSpatialColumn());
            }
            else if (tableInfo.isXYLayer()) {
                unselectedColumns.add(tableInfo.getXColumn());
                unselectedColumns.add(tableInfo.getYColumn());
            }
        }

        if (queryParams.getRendition()) {
            // Add rendition columns to the output columns
            if (tableInfo.hasFeatureRenditionColumn()) {
                selectedColumns.add(tableInfo.getFeatureRenditionColumn());
            }
        }
        else {
            if (tableInfo.hasFeatureRenditionColumn()) {
                unselectedColumns.add(tableInfo.getFeatureRenditionColumn());
            }
        }

        if (queryParams.getLabelRendition()) {
            if (tableInfo.hasLabelRenditionColumn()) {
                selectedColumns.add(tableInfo.getLabelRenditionColumn());
            }
        }
        else {
            if (tableInfo.hasLabelRenditionColumn()) {
                unselectedColumns.add(tableInfo.getLabelRenditionColumn());
            }
        }

        if (queryParams.getPrimaryKey()) {
            // Key columns are added when requested but never excluded, so a user may still ask for
            // them explicitly.
            selectedColumns.addAll(tableInfo.getPrimaryKeyColumns());
        }
        
    }

    /**
     * Creates a SQL select clause for a column name query, added an optional table alias prefix to each column name.
     *
     * @param columnNames interested columns
     * @param tableInfo   information about the underlying table to be searched
     * @param queryParams determines which aspects (e.g. Geometry) of a Feature to include in the query
     * @param alias       optional alias for the table name
     * @return the SELECT clause, or null if no column is selected
     */

    public final static String getSelectClause(String[] columnNames, DBLayerTableInfo tableInfo, QueryParams queryParams, String alias) {
        // A null array counts as no user columns. The list is copied before use.
        return getSelectClause((columnNames == null) ? new ArrayList() : new ArrayList(Arrays.asList(columnNames)), tableInfo, queryParams, alias);
    }

    public static String getSelectClause(List columnNames, DBLayerTableInfo tableInfo, QueryParams queryParams, String alias) {
        // Returns null when no column is selected
        TreeSet userColumnNames = new TreeSet(caseInsensitiveOrder);
        userColumnNames.addAll(columnNames);
        TreeSet outputColumns = new TreeSet(caseInsensitiveOrder);
        TreeSet excludeColumns = new TreeSet(caseInsensitiveOrder);
        addColumns(outputColumns, excludeColumns, tableInfo, queryParams);
        // Exclusions apply only to user-requested names and happen before the required columns are
        // merged, so a column the flags require is never dropped.
        userColumnNames.removeAll(excludeColumns);
        outputColumns.addAll(userColumnNames);
        Iterator iterator = outputColumns.iterator();
        // This happens when no user column survives and no flag adds one, e.g. no names with
        // geometry, renditions and key all off.
        if (!iterator.hasNext()) {
            return null;
        }

        StringBuffer clause = new StringBuffer("SELECT ");
        String quoteChar = tableInfo.getQuoteChar();
        boolean firstColumn = true;
        while (iterator.hasNext()) {
            if (!firstColumn) {
                clause.append(", ");
            }
            else {
                firstColumn = false;
            }

            if (alias != null) {
                // The alias is written as given, outside the identifier quotes.
                clause.append(alias + ".");
            }
            String columnName = (String) iterator.next();
            if (quoteChar != null && quoteChar.length() > 0) {
                // An embedded quote char is doubled: with quote " the name a"b becomes "a""b".
                columnName = columnName.replace(quoteChar, quoteChar + quoteChar);
            }
            if (quoteChar != null) {
                clause.append(quoteChar);
            }
            clause.append(columnName);
            if (quoteChar != null) {
                clause.append(quoteChar);
            }
        }

        return clause.toString();
    }
}
