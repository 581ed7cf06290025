/*
 * Runs spatial and attribute queries through the sp_spatial_query stored procedure and turns the
 * returned rows into features. Rectangle queries build the procedure call text and first transform
 * the rectangle into the table's coordinate system when the two systems differ. Region queries
 * send only the region's bounds to the database and, except for mbr searches, wrap the results in
 * a region filter. Each query opens a connection that is closed on failure or on an empty result;
 * otherwise the connection is handed to the JdbcFeatureSet along with the open statement.
 * Geometries are read and written as HG blobs.
 */
package com.zalberio.dp.jdbc.sqlserversw;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.jdbc.DBLayerDataProvider;
import com.zalberio.dp.jdbc.DBLayerTableInfo;
import com.zalberio.dp.jdbc.DBTableDescHelper;
import com.zalberio.dp.jdbc.GeometryReader;
import com.zalberio.dp.jdbc.RegionFilterFeatureSet;
import com.zalberio.dp.jdbc.JdbcFeatureSet;
import com.zalberio.dp.jdbc.SelectClauseBuilder;
import com.zalberio.dp.jdbc.WhereClauseBuilder;
import com.zalberio.dp.jdbc.soa.blob.HGBlobConverter;
import com.zalberio.util.Logger;
import com.zalberio.util.DoubleRect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

public class SQLServerDataProvider extends DBLayerDataProvider
{

    public SQLServerDataProvider(String type, Properties connectProperties, String url)
            throws Exception
    {
        super(type, connectProperties, url);
    }

    public FeatureSet queryInRect(TableDescHelper dbTableDesc, String[] fieldlist, CoordSys querySys, DoubleRect searchRect, QueryParams params)
            throws Exception
    {
        // A null extra filter means only the spatial predicate restricts rows.
        return queryByRect(dbTableDesc,fieldlist, querySys, searchRect,null , params);
    }

    /**
     * Builds and runs an sp_spatial_query for the given rectangle. The optional
     * extraWhere clause is appended to the spatial predicate.
     */
    private FeatureSet queryByRect(TableDescHelper dbTableDesc, String[] fieldlist, CoordSys querySys, DoubleRect searchRect, String extraWhere, QueryParams params)
            throws Exception
    {
        // Get the table Info, creating it if necessary
        java.sql.Connection connection = openConnection();
        // The table info supplies the query string, spatial column and coordinate system used
        // below.
        DBLayerTableInfo tableInfo = (DBLayerTableInfo) getTableInfo(dbTableDesc);

        // Create the select expression
        StringBuffer selectExpr = null;

        try
        {
            selectExpr = new StringBuffer();
            // A query layer runs its stored query string unchanged, so searchRect, extraWhere and
            // the search type have no effect on it.
            if (tableInfo.isQueryLayer())
            {
                selectExpr.append(tableInfo.getQueryString());
            }
            else
            {
                // The whole inner SELECT is passed as one single-quoted string argument, so every
                // inserted piece must have its quotes doubled. The hg_box text below is nested one
                // level deeper and is therefore written with doubled quotes itself.
                selectExpr.append("exec sp_spatial_query '");
                selectExpr.append(escapeQuotes(SelectClauseBuilder.getSelectClause(fieldlist, tableInfo, params)));
                selectExpr.append(" FROM " + escapeQuotes(tableInfo.getQuotedOwnerTableName()));
                selectExpr.append(" WHERE ");

                DoubleRect queryRect = searchRect; // query in table's coordsys

                // The rectangle is copied before the in-place forward call, so the caller's
                // searchRect is left unchanged.
                if (!tableInfo.getCoordSys().equals(querySys))
                {
                    queryRect = new DoubleRect(searchRect);
                    CoordTransform ct = new CoordTransform(querySys, tableInfo.getCoordSys());
                    ct.forward(queryRect);
                }

                // Add spatial predicate to query
                SearchType sType = params.getSearchType();
                // Partial and mbr searches both emit st_overlaps. They differ only later, because
                // region queries filter non-mbr results by the region itself.
                if (sType == SearchType.entire)
                {
                    // Full region contained in query rectangle
                    selectExpr.append("((st_contained_by(" + tableInfo.getSpatialColumn());
                }
                else if (sType == SearchType.partial)
                {
                    // any portion of region inside query rectangle
                    selectExpr.append("((st_overlaps(" + tableInfo.getSpatialColumn());
                }
                else if (sType == SearchType.mbr)
                {
                    // region MBR overlaps query rectangle MBR
                    selectExpr.append("((st_overlaps(" + tableInfo.getSpatialColumn());
                }
                else
                {
                    // Only these three search types are handled; any other type aborts the query,
                    // and the catch below closes the connection.
                    throw new Exception("Unrecognized SearchType, value: " + sType.getValue());
                }

                // The query rectangle as an hg_box built from its two corner points
                selectExpr.append(", st_spatial(''hg_box(");
                // A rectangle spanning x 0 to 10 and y 0 to 5 gives the lower-left point (0,0)
                // followed by the upper-right point (10,5).
                selectExpr.append("st_point(" + queryRect.xmin + "," + queryRect.ymin + "), ");
                selectExpr.append("st_point(" + queryRect.xmax + "," + queryRect.ymax + ")");
                // The closing parentheses end hg_box, st_spatial, the containment or overlap call,
                // and the two opening parentheses of the predicate.
                selectExpr.append(")''))))");

                // Optional clause used to filter the returned rows
                if (extraWhere != null)
                    selectExpr.append(" AND (" + escapeQuotes(extraWhere) + ")");

                // Ends the single-quoted argument of sp_spatial_query.
                selectExpr.append("'");
            }

            // Execute the query
            return executeQuery(selectExpr.toString(), tableInfo, querySys, connection, params);
        }
        catch (Exception e)
        {
            // On failure the connection is released here; on success executeQuery takes charge of
            // it.
            closeConnection(connection);
            throw e;
        }
    }

    /**
     * Doubles the single quotes of text placed inside the quoted
     * sp_spatial_query argument.
     */
    private static String escapeQuotes(String text)
    {
        // Null passes through unchanged; for example it's becomes it''s.
        return text == null ? null : text.replace("'", "''");
    }

    /**
     * Queries the features within the given region, without an extra filter clause.
     */
    public FeatureSet queryInRegion(TableDescHelper dbTableDesc, String[] fieldlist, CoordSys querySys, Geometry searchGeom, QueryParams params)
            throws Exception
    {

        return queryInRegion(dbTableDesc, fieldlist, querySys, searchGeom, null, params);
    }

    /**
     * Builds an attribute filter from the lhs, operator and rhs lists and queries
     * the features within the given region with it.
     */
    public final FeatureSet queryInRegion(TableDescHelper descHelper, String[] fieldlist, CoordSys querySys, Geometry searchGeom, List lhs, List operator, List rhs, QueryParams params)
            throws Exception
    {

        String criteria = "";
        DBTableDescHelper desc = (DBTableDescHelper) descHelper;
        // A missing params is replaced by defaults before the criteria and the region query use
        // it.
        if (params == null)
            params = new QueryParams();

        // This connection serves only to build the table info for the attribute clause. It is
        // closed before the region query opens its own connection.
        java.sql.Connection connection = openConnection();
        try
        {
            criteria = WhereClauseBuilder.attributesWhere(lhs, operator, rhs, new DBLayerTableInfo(desc, connection), true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
        finally
        {
            closeConnection(connection);
        }
        // The criteria string becomes extraWhere, which queryByRect ANDs with the spatial
        // predicate.
        return queryInRegion(descHelper, fieldlist, querySys, searchGeom, criteria, params);
    }

    /**
     * Queries the region's bounding rectangle; unless the search type is mbr,
     * the results are then filtered by the region itself.
     */
    public FeatureSet queryInRegion(TableDescHelper dbTableDesc, String[] fieldlist, CoordSys querySys, Geometry searchGeom, String extraWhere, QueryParams params)
            throws Exception
    {
        FeatureSet results = null;
        DBLayerTableInfo tableInfo = (DBLayerTableInfo) getTableInfo(dbTableDesc);
        // A query layer ignores the region and runs its stored query directly, just as queryByRect
        // does.
        if (tableInfo.isQueryLayer())
        {
            java.sql.Connection connection = openConnection();
            try
            {
                String selectExpr = tableInfo.getQueryString();
                return executeQuery(selectExpr, tableInfo, querySys, connection, params);
            }
            catch (Exception e)
            {
                closeConnection(connection);
                throw e;
            }
        }

        // Working on a copy leaves the caller's params untouched. Geometry is switched on in the
        // copy only for non-mbr searches, whose results pass through the region filter below.
        QueryParams rectParams = new QueryParams(params);
        if (params.getSearchType() != SearchType.mbr)
        {
            rectParams.setGeometry(true);
        }

        // Only the region's bounds go to the database; for an mbr search this rectangle match is
        // the final result.
        results = queryByRect(dbTableDesc, fieldlist, querySys, searchGeom.getBounds(), extraWhere, rectParams);
        if (params.getSearchType() != SearchType.mbr)
        {
            // Filter the rectangle results by the region itself
            results = new RegionFilterFeatureSet(results, params, searchGeom);
        }
        return results;
    }

    protected DBLayerTableInfo fetchTableInfo(DBTableDescHelper theTableDesc, java.sql.Connection connection)
            throws SQLException, Exception
    {
        // Builds the table info from the description through the supplied connection.
        return new DBLayerTableInfo(theTableDesc, connection);
    }

    /**
     * Executes the query and wraps its results in a feature set; a query that
     * yields no result set gives an empty feature set and closes the connection.
     */
    protected FeatureSet executeQuery(String selectExpr, DBLayerTableInfo tableInfo, CoordSys querysys, java.sql.Connection connection, QueryParams params)
            throws SQLException, Exception
    {
        if (Logger.getLog().isDebugEnabled())
            Logger.getLog().debug("Executing query: " + selectExpr);

        Statement s = null;
        FeatureSet fs;
        try
        {
            s = connection.createStatement();
            // execute returns true only when the first result is a result set. In that case the
            // statement and connection stay open so the feature set can read from them.
            if (s.execute(selectExpr))
            {
                fs = new JdbcFeatureSet(
                        connection,
                        s.getResultSet(),
                        tableInfo,
                        querysys,
                        new GeometryReader() {

                            // The geometry column holds HG blobs, decoded in the table's
                            // coordinate system with the query's transform; a SQL NULL gives a
                            // null geometry.
                            public Geometry readGeometry(ResultSet results, int geomindex, DBLayerTableInfo tableInfo, CoordTransform ct)
                                    throws Exception
                            {
                                Geometry geom = null;
                                byte[] ibytes = results.getBytes(geomindex);
                                if (ibytes != null)
                                    geom = HGBlobConverter.createGeometry(ibytes, tableInfo.getCoordSys(), ct);
                                return geom;
                            }
                        },
                        params);
            }
            else
            {
                // Without a result set there is nothing to iterate, so the statement and
                // connection are released right away.
                fs = new EmptyFeatureSet(tableInfo);
                s.close();
                closeConnection(connection);
            }
        }
        catch (Exception e)
        {
            // Only the statement is closed here; the callers in this class close the connection in
            // their own catch blocks.
            if (s != null)
                s.close();

            if (Logger.getLog().isErrorEnabled())
                Logger.getLog().error("Error executing query. ", e);
            throw e;
        }

        return fs;
    }

    /**
     * Binds the geometry as an HG blob.
     */
    @Override
    protected void setGeometryParameter(PreparedStatement ps, int index, Geometry geom) throws SQLException, Exception
    {
        // Uses the same HG blob format that readGeometry decodes from query results.
        ps.setBytes(index, HGBlobConverter.createHGBlob(geom));
    }
}
