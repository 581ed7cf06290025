package com.zalberio.dp.jdbc.db2se;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.jdbc.DBLayerDataProvider;
import com.zalberio.dp.jdbc.DBLayerTableInfo;
import com.zalberio.dp.jdbc.DBTableDescHelper;
import com.zalberio.dp.jdbc.GeometryReader;
import com.zalberio.dp.jdbc.JdbcFeatureSet;
import com.zalberio.dp.jdbc.SelectClauseBuilder;
import com.zalberio.dp.jdbc.WhereClauseBuilder;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.util.Logger;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.mxtj.XmlObjectType;
import com.zalberio.xmlprot.mxtj.XmlSerializer;

import java.io.BufferedInputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Data provider for tables with DB2 Spatial Extender geometry columns. Geometry is read through
 * DB2GSE.ST_ASSHAPE and written through DB2GSE constructor functions with a bound blob. Both
 * directions are tagged with the table's SRS id.
 */
public class DB2SEDataProvider extends DBLayerDataProvider
{
    /**
     * Just inside ±180 and ±90, used to clip search rectangles for geodetic tables.
     */
    private static final DoubleRect GEODETIC_BOUNDS = new DoubleRect(179.99999, 89.99999, -179.99999, -89.99999);
    private static final String SELECT_KEYWORD = "SELECT";

    //constant for a FROM keyword (not part of a WHERE clause)
    private static final String FROM_KEYWORD = " FROM ";

    // DB2SE integer constants for source of rectangle argument
    private static final int RECT_SOURCE = 1;
    private static final int GEOMETRY_SOURCE = 2;

    // ST_RELATE masks used for the spatial searches
    private static final String RELATE_MASK_WITH_BOUNDARY = "T*T***FF*";
    /**
     * DE-9IM patterns, cells in the order II IB IE BI BB BE EI EB EE, applied with the search
     * geometry first and the spatial column second. FF in the EI and EB cells requires the column
     * geometry's interior and boundary to stay out of the search geometry's exterior. The boundary
     * mask also requires T in II and IE.
     */
    private static final String RELATE_MASK_INTERIOR = "******FF*";

    public DB2SEDataProvider(String p_url, Properties p_connectionProperties, String p_driverClass) throws Exception
    {
        super(p_url, p_connectionProperties, p_driverClass);
    }

    /**
     * Build a TableInfo object that describes the table's primary key, geometry sub-type,
     * etc.
     *
     * @param p_helper A class from which the name of the table can be obtained.
     * @param p_con An open JDBC connection.
     * @return The TableInfo object.
     * @exception SQLException an error occured accessing the database.
     * @exception Exception an error occured accessing the database.
     */
    protected DBLayerTableInfo fetchTableInfo(DBTableDescHelper p_helper, Connection p_con)
        throws SQLException, Exception
    {
        // The helper must be a DB2SETableDescHelper, or the cast throws ClassCastException.
        return new DB2SELayerTableInfo( (DB2SETableDescHelper) p_helper, p_con);
    }

    /**
     * Utility method to execute a feature query. This class overrides and disables the use of &quot;SELECT *&quot;
     * queries, so if one is encountered it is rewritten prior to execution.
     * @param p_queryString a query string
     * @param p_info Information describing the layer or table "behind" this query.
     * @param p_targetCS Resulting features will be in this coordinate system.
     * @param p_con An open JDBC connection.
     * @return Results of the query.
     * @exception Exception Database errors will have been encapsulated and rethrown as an exception.
     */
    protected FeatureSet executeQuery(String p_queryString, DBLayerTableInfo p_info,
                                       CoordSys p_targetCS, Connection p_con, QueryParams p_queryParams)  throws SQLException, Exception
    {
        return executeFeatureQuery(p_queryString, null, p_info, p_targetCS, p_con, p_queryParams);
    }

    /**
     * Utility method to execute a feature query. This class overrides and disables the use of &quot;SELECT *&quot;
     * queries, so if one is encountered it is rewritten prior to execution.
     * @param p_queryString a query string
     * @param p_searchRegion An optional region to use as a search param.
     * @param p_info Information describing the layer or table "behind" this query.
     * @param p_targetCS Resulting features will be in this coordinate system.
     * @param p_con An open JDBC connection.
     * @return Results of the query.
     * @exception Exception Database errors will have been encapsulated and rethrown as an exception.
     */
    private FeatureSet executeFeatureQuery(String p_queryString, VectorGeometry p_searchRegion,
                                  DBLayerTableInfo p_info, CoordSys p_targetCS,
                                  Connection p_con, QueryParams p_queryParams) throws Exception
    {
        Statement statement = null;
        PreparedStatement pstatement = null;
        try
        {
            // Rewrite the select list so the spatial column is read through ST_ASSHAPE.
            p_queryString = rewriteSelectColumns(p_queryString, p_info, p_con);

            if ( Logger.getLog().isDebugEnabled() )
                Logger.getLog().debug( "Executing query: " + p_queryString);
            ResultSet resultSet = null;
            if (p_searchRegion == null)
            {
                // no geometry to bind, use a regular Statement.
                statement = p_con.createStatement();
                resultSet = statement.executeQuery(p_queryString);
            }
            else
            {
                // there is a geometry to bind, use PreparedStatement
                // (the WHERE clause will contain at least one reference to "?").
                pstatement = p_con.prepareStatement(p_queryString);
                // Only parameter 1 is bound, so the query may carry exactly one '?', the search
                // region.
                setGeometryParameter(pstatement, 1, p_searchRegion);
                resultSet = pstatement.executeQuery();
            }
            // On success neither statement is closed here. Closing a JDBC Statement also closes
            // its ResultSet, which the JDBCFeatureSet still has to read.
            return new JdbcFeatureSet(p_con, resultSet, p_info, p_targetCS,
                                               new GeometryReader()
            {
                public Geometry readGeometry(ResultSet p_resultSet, int p_columnIndex,
                                             DBLayerTableInfo p_info, CoordTransform p_transform)
                        throws Exception
                {
                    Geometry result = null;
                    Blob geomBlob = p_resultSet.getBlob(p_columnIndex);
                    if (geomBlob != null)
                    {
                        // A SQL NULL shape gives a null geometry. Shapes are decoded into the
                        // transform's destination system, or into the table's own system when
                        // there is no transform.
                        result = DB2SEGeometryCodec.db2seGeometryToMxtj(new BufferedInputStream(
                                geomBlob.getBinaryStream()),
                                                                        (p_transform == null
                                                                         ? p_info.getCoordSys()
                                                                         : p_transform.getDestCoordSys()),
                                                                        p_transform);
                    }
                    return result;
                }
            }, p_queryParams);
        } catch (Exception sqle)
        {
            // On failure both statements are closed before rethrowing. The connection is left for
            // the caller to release.
            if (statement != null)
			{
				statement.close();
			}
            if (pstatement != null)
			{
				pstatement.close();
			}

            if ( Logger.getLog().isErrorEnabled() )
                Logger.getLog().error( "Error executing query. ", sqle );
            throw sqle;
        }
    }

    /**
     * Query the layer for features which have geometry intersecting the given rectangle.
     *
     * @param p_tableDescHelper An object which describes the table to be used.
     * @param p_cols Names of column to return with the features.
     * @param p_coordSys Geometries in features in the result set will be in this coordinate system
     * @param p_rect A rectangle to be used as search area.
     * @return Returns the resulting FeatureSet.
     * @exception Exception if an error occurs while doing query.
     */
    public FeatureSet queryInRect(
        TableDescHelper p_tableDescHelper,
        String[] p_cols, CoordSys p_coordSys,
        DoubleRect p_rect, QueryParams p_queryParams)
        throws Exception
    {
        Connection con = null;
        String sql = null;
        DB2SELayerTableInfo info = null;
        try
        {
            con = openConnection();
            info = (DB2SELayerTableInfo) resolveTableInfo(
                (DB2SETableDescHelper) p_tableDescHelper, con);

            boolean queryLayer = info.isQueryLayer();
            StringBuffer sqlBuf = null;
            // For a query layer, p_rect, p_cols and the search type are ignored. Its stored query
            // runs as is, apart from the select-list rewrite.
            if (queryLayer)
            {
                // This is a query layer, so don't build any where clause.
                sqlBuf = new StringBuffer(info.getQueryString());
            }
            else
            {
                // the coordinate sys of the search region (p_rect) may not be the
                // same as the coordinate system of this layer, so reproject the
                // search region.
                CoordTransform transform = new CoordTransform(p_coordSys,
                    info.getCoordSys());
                // forward() changes the rectangle it is given, so working on a copy leaves the
                // caller's rectangle unchanged.
                DoubleRect transRect = new DoubleRect(p_rect);
                transform.forward(transRect);

                // Clipping comes after reprojection because the geodetic bounds are expressed in
                // the table's coordinate system.
                DoubleRect theBounds = this.clipToGeodeticBounds(info, transRect);

                // create the beginning of the SQL string
                sqlBuf = new StringBuffer(SelectClauseBuilder.getSelectClause(p_cols,
                    info, p_queryParams));

                sqlBuf.append(FROM_KEYWORD);
                sqlBuf.append(info.getQuotedOwnerTableName());

                // create WHERE clause
                sqlBuf.append(buildWhereClause(p_queryParams, theBounds, info, RECT_SOURCE));

            }

            sql = sqlBuf.toString();
            // The connection is handed to the returned feature set. It is released here only on
            // failure.
            return executeQuery(sql, info, p_coordSys, con, p_queryParams);
        }
        catch (Exception sqle)
        {
            if ( con != null )
                closeConnection( con );
            if ( Logger.getLog().isErrorEnabled() )
                Logger.getLog().error( "Error executing query. ", sqle );
            throw sqle;
        }
    }

    /**
     * Query the layer for features which have geometry intersecting the given region.
     *
     * @param p_tableDescHelper An object which describes the table to be used.
     * @param p_cols Names of column to return with the features.
     * @param p_coordSys Geometries in features in the result set will be in this coordinate system
     * @param p_region A geometry to be used as search area.
     * @return Returns the resulting FeatureSet.
     * @exception Exception if an error occurs while doing query.
     */
    public FeatureSet queryInRegion(TableDescHelper p_tableDescHelper, String[] p_cols,
                                    CoordSys p_coordSys, Geometry p_region,
                                    QueryParams p_queryParams)
            throws Exception
    {
        return queryInRegion(p_tableDescHelper, p_cols, p_coordSys, p_region, null,
                             p_queryParams);
    }

    /**
     * Query the layer for feature from a source in which the passed in feature intersects.
     *
     * @param p_tableDescHelper An object which describes the table to be used.
     * @param p_cols Names of column to return with the features.
     * @param p_coordSys Geometries in features in the result set will be in this coordinate system
     * @param p_region A geometry to be used as search area.
     * @param p_filter Another filter to be used in combination with the spatial filter.
     * @return Returns the resulting FeatureSet.
     * @exception Exception if an error occurs while doing query.
     */
    public FeatureSet queryInRegion(TableDescHelper p_tableDescHelper,
                                    String[] p_cols,
                                    CoordSys p_coordSys, Geometry p_region,
                                    String p_filter,
                                    QueryParams p_queryParams)
            throws Exception
    {
        // On success the connection goes with the returned feature set. It is released here only
        // when an exception is thrown.
        Connection con = openConnection();
        FeatureSet retVal = null;
        try
        {
            DB2SELayerTableInfo info = (DB2SELayerTableInfo)
                                       resolveTableInfo(
                                               (DB2SETableDescHelper)p_tableDescHelper, con);

            // See if this is a query layer or not
            boolean queryLayer = info.isQueryLayer();
            if (queryLayer)
            {
                // Do a query that includes everything. (can ignore p_region)
                retVal = executeQuery(info.getQueryString(), info, p_coordSys, con, p_queryParams);
            }
            else
            {
                if (p_region.getType() != Geometry.TYPE_REGION)
                {
                    throw new IllegalArgumentException(
                            "The Geometry provided to queryInRegion() is not a region");
                }

                // reproject the search geometry if needbe.
                VectorGeometry geom = (VectorGeometry) p_region;
                // The bound geometry is tagged with the table's SRS id in the WHERE clause, so it
                // must first be reprojected into the table's coordinate system.
                if (!info.getCoordSys().equals(p_region.getCoordSys()))
                {
                    geom = new VectorGeometryImpl( (VectorGeometry)p_region, info.getCoordSys());
                    // Copying reads through p_region's points, and rewinding lets it be read again
                    // from the start.
                    p_region.rewind();
                }

                StringBuffer sqlBuf = new StringBuffer(SelectClauseBuilder.getSelectClause(p_cols, info, p_queryParams));
                sqlBuf.append(FROM_KEYWORD);
                sqlBuf.append(info.getQuotedOwnerTableName());
                sqlBuf.append(buildWhereClause(p_queryParams, null, info, GEOMETRY_SOURCE));

                // append p_filter clause, if specified
                if (p_filter != null)
                {
                    // p_filter is appended as raw SQL after the spatial predicate. It must be a
                    // complete boolean condition with no '?' of its own.
                    sqlBuf.append(" AND ");
                    sqlBuf.append(p_filter);
                }

                // call executeFeatureQuery() instead of executeQuery() because the
                // user supplied search geometry must be bound to a '?' in the WHERE clause
                retVal = executeFeatureQuery(sqlBuf.toString(), geom, info, p_coordSys, con, p_queryParams);
            }
        }
        catch (Exception sqle)
        {
            if ( con != null )
				closeConnection( con );
            if ( Logger.getLog().isErrorEnabled() )
				Logger.getLog().error( "Error executing query. ", sqle );
            throw sqle;
        }
        return retVal;
    }

    /**
     * Utility method to help bind a Geometry into  a prepared statement
     */
    protected void setGeometryParameter( PreparedStatement p_statement, int p_parameterIndex, Geometry p_geometry )
        throws SQLException, Exception
    {
        // The geometry is encoded by DB2SEGeometryCodec. On the SQL side the marker is cast to
        // BLOB(2G) inside a DB2GSE function call.
        p_statement.setObject(p_parameterIndex, DB2SEGeometryCodec.mxtjToDB2SEGeometry(p_geometry));
    }

    /**
     * If the given info is describing a geodetic coordinate
     * system, the given rectangle will be clipped to its geodetic
     * bounds, if it falls outside them.
     * @param p_info Information about the relevant table.
     * @param p_rect A rectangle to be checked in the table coord sys.
     * @return The original rectangle, or a clipped version.
     * @exception Exception thrown if the rectangle lies entirely outside the geodetic bounds.
     */
    private DoubleRect clipToGeodeticBounds(DB2SELayerTableInfo p_info, DoubleRect p_rect)
            throws Exception
    {
        DoubleRect result = p_rect;
        // Only geodetic tables are clipped. Example: a search x range of 170..200 is cut to
        // 170..179.99999. A range of 185..200 lies wholly outside, leaves an empty intersection
        // and throws.
        if (p_info.isGeodetic() && (! GEODETIC_BOUNDS.contains(p_rect)))
        {
            result = GEODETIC_BOUNDS.intersection(p_rect);
            if (result.isEmpty())
            {
                // entire rect is outside the geodetic bounds...
                throw new Exception("Invalid search rectangle (" +
                                    p_rect.xmin + ',' + p_rect.ymin + ',' +
                                    p_rect.xmax + ',' + p_rect.ymax + ") for DB2SE" +
                                    " geodetic coordinate system");
            }
        }
        return result;
    }

    /**
     * Utility method to build a WHERE clause.
     * @param p_queryParams parameters describing the query
     * @param p_rect Search rectangle, if any, in the table's coord sys
     * @param p_info Information about the relevant table
     * @param p_boundSource Indicates source of search bounds, which can be a rectangle
     * or a user supplied Geometry (region).
     * @return A String consisting of the complete WHERE clause, starting with WHERE.
     * @exception Exception thrown if bad search type supplied.
     */
    private static String buildWhereClause(QueryParams p_queryParams, DoubleRect p_rect, DB2SELayerTableInfo p_info, int p_boundSource)
            throws Exception
    {
        // p_rect is used only for RECT_SOURCE. For GEOMETRY_SOURCE it may be null, since the
        // bounds come from the bound '?' geometry.
        StringBuffer sb = new StringBuffer(" WHERE ");
        int searchType = p_queryParams.getSearchType().getValue();
        switch (searchType)
        {
            case 1: // envelope intersects
                 // MBR intersection; the ' = 1' makes it a valid predicate.
                sb.append(" db2gse.ST_MBRIntersects(");
                appendSpatialArguments(sb, p_boundSource, p_rect, p_info);
                sb.append(") = 1");
                break;

            case 2: // centroid intersects
                throw new Exception("DB2 Spatial Extender cannot do a Centroid search");

            case 3: // interior intersects
                // ST_RELATE returns 1 when the pair matches the mask, so the comparison turns it
                // into a predicate.
                sb.append("DB2GSE.ST_RELATE(");
                appendSpatialArguments(sb, p_boundSource, p_rect, p_info);
                sb.append(", '");
                sb.append(RELATE_MASK_INTERIOR);
                sb.append("')=1 ");
                break;

            case 4: // geometry intersects
                sb.append("DB2GSE.ST_RELATE(");
                appendSpatialArguments(sb,p_boundSource, p_rect, p_info);
                sb.append(",");

                sb.append("'");
                sb.append(RELATE_MASK_WITH_BOUNDARY);
                sb.append("')=1 ");
                break;

             default:
                throw new Exception("Invalid search type: " + searchType);
        }
        return sb.toString();
    }

    /**
     *  Appends the arguments of a spatial function: the search geometry with its
     *  SRS id, followed by the spatial column.
     */
    private static void appendSpatialArguments(StringBuffer p_sbuf, int p_boundSource,DoubleRect p_rect,
                                               DB2SELayerTableInfo p_info)
    {
        // Both sources leave an open function call whose last argument is the SRS id written next,
        // and the ")" closes it. Example for a rectangle 0,0,10,5 with SRS id 1 and spatial column
        // SHAPE: DB2GSE.ST_Polygon('polygon((0.0 0.0,10.0 0.0,10.0 5.0,0.0 5.0,0.0
        // 0.0))',1),SHAPE.
        switch (p_boundSource)
        {
            case (RECT_SOURCE):
                // first argument will be the search rectangle
                p_sbuf.append(buildPolygonExpression(p_rect));
                break;
            case (GEOMETRY_SOURCE):
                // first argument will be derived from the user supplied Geometry
                p_sbuf.append("DB2GSE.ST_Geometry(CAST(? AS BLOB(2G)),");
                break;
        }

        p_sbuf.append(p_info.getSrsId());
        p_sbuf.append("),");

        // second element is spatial column
        p_sbuf.append(p_info.getSpatialColumn());
    }

    /**
     * Builds the ST_Polygon function which is used to provide a geometry
     * to query on from a xmin, ymin, xmax, ymax
     *
     * @param rect  The query rectangle.
     */
    private static String buildPolygonExpression(DoubleRect rect)
    {
        // The ring runs counter-clockwise from (xmin, ymin) and repeats that point at the end,
        // closing it as WKT requires. The returned text ends in "'," so the caller must append the
        // SRS id and ')'.
        StringBuffer sb = new StringBuffer("DB2GSE.ST_Polygon('polygon((");
        //create a well defined polygon
        sb.append(rect.xmin);
        sb.append(" ");
        sb.append(rect.ymin);
        sb.append(",");
        sb.append(rect.xmax);
        sb.append(" ");
        sb.append(rect.ymin);
        sb.append(",");
        sb.append(rect.xmax);
        sb.append(" ");
        sb.append(rect.ymax);
        sb.append(",");
        sb.append(rect.xmin);
        sb.append(" ");
        sb.append(rect.ymax);
        sb.append(",");
        sb.append(rect.xmin);
        sb.append(" ");
        sb.append(rect.ymin);
        sb.append("");

        sb.append("))',");
        return sb.toString();
    }

    /**
     * Rewrite the columns listed in the select statement into a list that is safe to execute.  This class has
     * two concerns about the select statement it is given.  First, &quot;*&quot; is replaced by the actual
     * columns of the query.  Second, it needs to pull down the spatial column with a ST_ASSHAPE().
     */
    private static String rewriteSelectColumns( String p_queryString, DBLayerTableInfo p_info, Connection p_conn  ) throws Exception
    {
        StringBuffer returnString = null;

        if ((p_queryString == null) || (p_queryString.trim().length() == 0) )
            return returnString.toString();

        // The select list is the text between the leading SELECT keyword and the first " FROM ".
        // The match ignores case and needs a space on each side of FROM.
        int fromIndex = p_queryString.toUpperCase().indexOf( FROM_KEYWORD );
        String selectCols = p_queryString.substring( SELECT_KEYWORD.length(), fromIndex ).trim();
        String restOfSelectStatement = p_queryString.substring( fromIndex );

        if ((selectCols == null) || (selectCols.length() == 0) )
            return returnString.toString();

        // build up the new select string.
        returnString = new StringBuffer( SELECT_KEYWORD );

        // Find out if we need to replace the * with columns.
        if( !selectCols.equals( "*" ) )
        {
            // Create a tokenizer to break up the list of columns.
            StringTokenizer columnTokens = new StringTokenizer( selectCols, "," );
            while( columnTokens.hasMoreTokens() )
            {
                // the list of columns to return.
                String col = columnTokens.nextToken().trim();

                // remove any quotes from columns
                if( col.startsWith("\"") && col.endsWith("\"") )
                {
                    // Quotes become spaces that the trim below removes, so a quoted name compares
                    // as the bare name. For example, "SHAPE" in quotes matches the spatial column
                    // SHAPE.
                    col = col.replace( '"', ' ' );
                }

                appendColumnName( returnString, col.trim(), p_info );
            }
        }
        else
        {
            // Get the list of columns straight from the DB.
            ResultSetMetaData meta = getQueryMetaData( p_conn, p_queryString );
            if( meta != null )
            {
                for( int colIndex = 1; colIndex <= meta.getColumnCount(); colIndex++ )
                {
                    appendColumnName( returnString, meta.getColumnName( colIndex ), p_info );
                }
            }
        }

        // Remove the last ","
        returnString.deleteCharAt( returnString.length() - 1 );

        // Add on the rest of the select statement.
        returnString.append( " " ).append( restOfSelectStatement );

        // Example with spatial column SHAPE: "SELECT NAME, SHAPE FROM T" becomes "SELECT NAME,
        // DB2GSE.ST_ASSHAPE(SHAPE) SHAPE  FROM T". The extra spaces are harmless.
        return returnString.toString();
    }

    private static void appendColumnName( StringBuffer sb, String columnName, DBLayerTableInfo info )
    {
        // The match ignores case. The alias keeps the result column named after the spatial
        // column, so it is still found by that name. Every entry ends in a comma, and the caller
        // removes the last one.
        if( columnName.equalsIgnoreCase( info.getSpatialColumn() ) )
        {
            sb.append( " DB2GSE.ST_ASSHAPE(" ).append( info.getSpatialColumn() );
            sb.append( ") " ).append( info.getSpatialColumn() );
        }
        else
        {
            sb.append( " ").append( columnName );
        }
        sb.append( "," );
    }

    /**
     * Any failure is rethrown as a plain Exception carrying only the original message.
     */
    private static ResultSetMetaData getQueryMetaData( Connection conn, String queryString ) throws Exception
    {
        Statement statement = null;
        try {
            statement = conn.createStatement();
            // Wrap the query in a select that returns no rows, so only its metadata is fetched.
            StringBuffer sql = new StringBuffer("SELECT * FROM (");
            sql.append(queryString);
            sql.append(")AS TEMP WHERE 1=2");
            ResultSet meta = statement.executeQuery(sql.toString());
            return meta.getMetaData();
        } catch (Exception sqle)
        {
            if (statement != null)
			{
				statement.close();
			}
            throw new Exception("Error encountered while executing DB2 Query "+sqle.getMessage());
        }
    }

    /**
     * Add a Feature to the layer.
     * @param p_tableDescHelper An object which describes a table to which to add a feature
     * @param f The Feature to add.
     * @return Always null.
     * @exception Exception thrown if an error occurs
     */
    public PrimaryKey addFeature(TableDescHelper p_tableDescHelper, Feature f)
            throws Exception
    {
        Connection con = openConnection();
        PreparedStatement pstatement = null;
        Statement statement = null;
        try
        {
            DB2SELayerTableInfo info = (DB2SELayerTableInfo)
              resolveTableInfo((DBTableDescHelper) p_tableDescHelper, con);

            // Check to see if there is even a place to put the feature
            if( info.getColumnCount() != f.getAttributeCount() )
            {
                throw new Exception("Fail to add feature to table: " + info.getTableName() +
                                    "\nThe feature Attribute array does not match the TableInfo column name array");
            }

            //get the list of auto increment columns
            statement = con.createStatement();
            // Auto-increment columns are left out of the INSERT so the database generates their
            // values.
            ArrayList autoIncColumns = this.getAutoIncrementColumns( info, statement);

            int i;

            String ownerName;
            // Tables without an owner are qualified with the connection's user name.
            if (info.getTableOwner() == null)
            {
                ownerName = con.getMetaData().getUserName();
            }
            else
            {
                ownerName = info.getTableOwner();
            }

            StringBuffer sqlBuf = new StringBuffer("INSERT INTO ");
            sqlBuf.append( ownerName ).append( "." ).append( info.getTableName() );
            sqlBuf.append( " (" );
            StringBuffer values = new StringBuffer( " VALUES (" );
            String delim = "";
            // Append the column names and values before getting geometry column into
            // SQL string.
            int columnCount = info.getColumnCount();
            for( i = 0; i < columnCount; i++ )
            {
                String tmpColName = info.getColumnName( i );
                Attribute attribute = f.getAttribute( i );
                if (autoIncColumns.contains(tmpColName))
                {
                    // skip auto-increment columns
                    //
                    continue;
                }

                // A null attribute leaves the column out entirely, so the column default applies.
                // An attribute whose isNull() is true writes NULL instead.
                if (attribute == null)
                {
                    // skip columns without an attribute
                    continue;
                }

                sqlBuf.append( delim );
                sqlBuf.append( tmpColName );
                values.append( delim );
                // Attribute values are inlined as literals, while geometry and renditions are
                // bound. Date literals use the JDBC {d '...'} escape, which needs escape
                // processing enabled before the statement runs.
                values.append( toSqlLiteral( attribute ) );
                delim = ", ";
            }

            // Next, build up the geometry and rendition parts of the SQL.
            Geometry geometry = f.getGeometry();
            // Returns ", " once a geometry column has been written, so the rendition column after
            // it is separated. If neither attributes nor geometry were written, it stays "" and no
            // leading comma is produced.
            delim = appendGeometryColumn( geometry, info, sqlBuf, values, delim );
            // appendRenditionColumn returns the rendition XML rather than a delimiter. The
            // delimiter is advanced here when a rendition column was written; otherwise the label
            // column would be joined without a comma.
            String instanceStr = appendRenditionColumn( f, info, sqlBuf, values, delim );
            if (instanceStr != null)
			{
				delim = ", ";
			}
            String labelStr = appendLabelRenditionColumn( f, info, sqlBuf, values, delim );

            sqlBuf.append( ")" );
            values.append( ")" );
            sqlBuf.append( values );

            // Create the prepared statement
            String insString = sqlBuf.toString();

            // Parameters are bound in the order their '?' markers were appended: geometry, then
            // feature rendition, then label rendition. Changing the append order in the helpers
            // means changing this order too.
            i = 1;
            pstatement = con.prepareStatement( insString );
            if( geometry != null )
            {
                setGeometryParameter( pstatement, i++, geometry );
            }
            if( instanceStr != null )
            {
                pstatement.setString( i++, instanceStr );
            }
            if( labelStr != null )
            {
                pstatement.setString( i++, labelStr );
            }

            if ( Logger.getLog().isDebugEnabled() )
                Logger.getLog().debug( "Add feature: " + insString );

            // Now update it
            pstatement.setEscapeProcessing(true);
            pstatement.executeUpdate();
        }
        finally
        {
            // Both statements and the connection are always released here, unlike in the query
            // methods.
            if (statement != null)
			{
				statement.close();
			}
            if (pstatement != null)
			{
				pstatement.close();
			}
            closeConnection(con);
        }

        return null;
    }

    /**
     * Update a Feature that resides in the layer.
     * @param p_tableDescHelper An object which describes a table to which to add a feature
     * @param p_pk The PrimaryKey of the Feature to update.
     * @param p_f The Feature to update.
     * @return The PrimaryKey of the updated Feature.
     * @exception Exception thrown if an error occurs
     */
    public PrimaryKey updateFeature( TableDescHelper p_tableDescHelper, PrimaryKey p_pk, Feature p_f )
                                     throws Exception
    {
        Connection con = openConnection();
        try
        {
            DB2SELayerTableInfo info = (DB2SELayerTableInfo)
                                      resolveTableInfo((DBTableDescHelper) p_tableDescHelper, con);

            //get the list of auto increment columns
            Statement statement = con.createStatement();
            ArrayList autoIncColumns = null;
            try
            {
                // The statement is closed even if the lookup throws.
                autoIncColumns = this.getAutoIncrementColumns( info, statement);
            }
            finally
            {
                statement.close();
            }
            // Primary key columns are not updated either.
            autoIncColumns.addAll(info.getPrimaryKeyColumns());

            String ownerName;
            if (info.getTableOwner() == null)
            {
                ownerName = con.getMetaData().getUserName();
            }
            else
            {
                ownerName = info.getTableOwner();
            }
            StringBuffer sqlBuf = new StringBuffer( "UPDATE " );
            sqlBuf.append( ownerName ).append( "." ).append( info.getTableName() );
            sqlBuf.append( " SET " );

            // Loop through the columns and build the sql. Note that the column
            // names and values are built during the initial loop, but the
            // geometry and rendition are appended later.
            int columnCount = info.getColumnCount();
            String tmpColName = null;
            Attribute attribute = null;
            for( int i = 0; i < columnCount; i++ )
            {
                tmpColName = info.getColumnName( i );
                // Primary key columns were added to this list, so SET never rewrites them. The row
                // is located through them in the WHERE clause.
                if( autoIncColumns.contains(tmpColName) )
				{
					continue; // skip auto-increment columns, and prim keys
				}

                attribute = p_f.getAttribute(i);
                if( attribute == null )
                {
                    // skip columns without an attribute
                    continue;
                }

                sqlBuf.append( tmpColName ).append( '=' ); // The column
                sqlBuf.append( toSqlLiteral( attribute ) );
                sqlBuf.append( ',' );
            }

            Geometry geometry = p_f.getGeometry();
            appendGeometryColumn( geometry, info, null, sqlBuf, null );
            // appendGeometryColumn writes no trailing comma in update mode, unlike the attribute
            // and rendition entries. The comma is added here under the same condition that wrote
            // the geometry.
            if( geometry != null && !info.isXYLayer() )
            {
                sqlBuf.append( "," );
            }
            String instanceStr = appendRenditionColumn( p_f, info, null, sqlBuf, null );
            String labelInstanceStr = appendLabelRenditionColumn( p_f, info, null, sqlBuf, null );

            // remove trailing comma
            sqlBuf.deleteCharAt( sqlBuf.length() - 1 );

            // append where clause
            sqlBuf.append( WhereClauseBuilder.keyWhere( info, p_pk ) );

            String sql = sqlBuf.toString();
            if ( Logger.getLog().isDebugEnabled() )
                Logger.getLog().debug( "Update statement: " + sql );

            // Binding uses the same order as the insert: geometry, rendition, label. It matches
            // the order the SET assignments were appended, and pos counts only the markers
            // actually written.
            int pos = 0;
            PreparedStatement pstatement = con.prepareStatement( sql );
            try
            {
                if( geometry != null )
                {
                    pos++;
                    setGeometryParameter( pstatement, pos, geometry );
                }
                if( instanceStr != null )
                {
                    pos++;
                    pstatement.setString( pos, instanceStr );
                }
                if( labelInstanceStr != null )
                {
                    pos++;
                    pstatement.setString( pos, labelInstanceStr );
                }

                // Make the update
                pstatement.setEscapeProcessing(true);
                pstatement.execute();
            }
            finally
            {
                pstatement.close();
            }
        }
        finally
        {
            closeConnection(con); // release the connection
        }
        // The returned key comes from the feature, not from p_pk.
        return p_f.getPrimaryKey();
    }

    /**
     * Append the geometry column and its value, unless the layer is an XY layer.
     * @return The delimiter to use for the next column.
     * @throws Exception if the geometry's coordinate system does not match the table's
     */
    private static String appendGeometryColumn( Geometry p_geometry, DB2SELayerTableInfo p_info,
                                                StringBuffer p_colBuff, StringBuffer p_valBuff, String p_delim )
                                                throws Exception
    {
        // Then the geometry column and the "?" to bind to the processed geometry
        if( (p_geometry != null) && !p_info.isXYLayer() )
        {
            // check geometry CoordSys
            if (!p_geometry.getCoordSys().equivalent(p_info.getCoordSys()))
            {
                throw new Exception("Fail to add feature to table: " + p_info.getTableName() +
                                    "\nThe feature geometry coordinate system does not match the table coordinate system");
            }

            // A null or empty column buffer selects update mode, which writes "column=" into the
            // SET list. Otherwise insert mode writes the column name and the value into separate
            // lists. The insert buffer always starts with "INSERT INTO", so it is never empty
            // there.
            if( p_colBuff == null || p_colBuff.length() == 0 )
            {
                p_valBuff.append(p_info.getSpatialColumn());
                p_valBuff.append("=");
            }
            else
            {
                p_colBuff.append( p_delim );
                p_colBuff.append(p_info.getSpatialColumn());
                p_valBuff.append( p_delim );
                p_delim = ", ";
            }
            // Produces DB2GSE.<geometry column type>(CAST(? AS BLOB(2G)),<srs id>). In update mode
            // no trailing comma is written, so the caller adds one.
            p_valBuff.append("DB2GSE.");
            p_valBuff.append(p_info.getGeometryColumnType());
            p_valBuff.append("(CAST(? AS BLOB(2G)),");
            p_valBuff.append(p_info.getSrsId());
            p_valBuff.append(")");
        }
        return p_delim;
    }

    private static String appendRenditionColumn ( Feature p_feature,DB2SELayerTableInfo p_info,
                                     StringBuffer p_colBuff, StringBuffer p_valBuff, String p_delim ) throws Exception
    {
         String renditionStr = null;
         if( (p_feature.getRendition() != null) && (
                    (p_info.getFeatureRenditionColumnType() == RenditionType.mapxtreme) ) )
         {
             // Update mode writes "column=?," with its own trailing comma, which the caller strips
             // when it is the last item. Insert mode writes a bare "?" preceded by the delimiter.
             if( p_colBuff == null || p_colBuff.length() == 0 )
             {
                 p_valBuff.append(p_info.getFeatureRenditionColumn());
                 p_valBuff.append("=?,");
             }
             else
             {
                 p_colBuff.append( p_delim);
                 p_colBuff.append((p_info.getFeatureRenditionColumn()));
                 p_valBuff.append( p_delim );
                 p_valBuff.append( "?" );
             }

             // The rendition is stored as versioned style XML.
             renditionStr = XmlSerializer.createXmlString(  XmlObjectType.VERSIONED_STYLE, p_feature.getRendition() );
         }
         return renditionStr;

    }

    private static String appendLabelRenditionColumn( Feature p_feature,
                                      DB2SELayerTableInfo p_info, StringBuffer p_colBuff, StringBuffer p_valBuff,
                                      String p_delim ) throws Exception
    {
        String labelRenditionStr = null;
        if( (p_feature.getLabelRendition() != null)  && (p_info.getLabelRenditionColumnType() == RenditionType.mapxtreme) )
        {
            // Same two modes as appendRenditionColumn. The label marker always comes after the
            // rendition marker, which the binding order depends on.
            if( p_colBuff == null || p_colBuff.length() == 0 )
            {
                p_valBuff.append(p_info.getLabelRenditionColumn());
                p_valBuff.append("=?,");
            }
            else
            {
                p_colBuff.append( p_delim);
                p_colBuff.append((p_info.getLabelRenditionColumn()));
                p_valBuff.append( p_delim );
                p_valBuff.append( "?" );
            }
            //  The label rendition is stored as versioned style XML.
            labelRenditionStr = XmlSerializer.createXmlString( XmlObjectType.VERSIONED_STYLE, p_feature.getLabelRendition() );
        }
        return labelRenditionStr;
    }

    /**
     * Query the columns collection for the table and find the auto increment columns. The
     * resulting list is not guaranteed to be ordered.
     * @param p_info Information about the table to look through.
     * @param p_statement A statement used to execute a query with the results being ignored.
     * @return A list (empty if no auto increment columns found) with the names of columns
     * that are auto incrementing. Note that ordering is not guaranteed
     * @throws SQLException - If an error occurs while querying the DB
     */
    protected ArrayList getAutoIncrementColumns( DBLayerTableInfo p_info, Statement p_statement )
        throws SQLException
    {
        // Names are kept as the driver reports them. Callers match them against the table info
        // column names with exact, case-sensitive comparison.
        ArrayList incrColumns = new ArrayList();
        String ownerName;
        // Tables without an owner are qualified with the connection's user name, the same way as
        // in the insert and update.
        if (p_info.getTableOwner() == null)
        {
            Connection c = p_statement.getConnection();
            ownerName = c.getMetaData().getUserName();
        }
        else
        {
            ownerName = p_info.getTableOwner();
        }

        StringBuffer sqlBuf = new StringBuffer( "SELECT * FROM ");
        sqlBuf.append(ownerName).append(".").append(p_info.getTableName());

        // The condition is never true, so only the metadata is returned.
        sqlBuf.append( " WHERE ABS(1)=2" );

        // Read the column metadata.
        ResultSet res = p_statement.executeQuery( sqlBuf.toString() );
        ResultSetMetaData rsmd = res.getMetaData();
        for (int i=1;i<=rsmd.getColumnCount();i++)
        {
            if (rsmd.isAutoIncrement(i))
            {
                incrColumns.add(rsmd.getColumnName(i));
            }
        }
        return incrColumns;
    }

    /**
     * Converts an attribute into a SQL literal. Strings are ' quoted and dates
     * use the JDBC date escape.  This is mainly needed for the update methods.
     * @param p_attribute The attribute to get the info from.
     * @return A SQL string
     */
    private static final String toSqlLiteral( Attribute p_attribute )
    {
        StringBuffer string = null;
        if( p_attribute == null)
        {
            // A null attribute yields null, not "NULL". Only attributes whose isNull() is true
            // become the SQL NULL keyword.
            return null;
        }
        else if( p_attribute.isNull())
        {
            return "NULL";
        }

        switch( p_attribute.getType() )
        {
            case 7: // string attribute
            {
                // double embedded quotes so the value cannot end the literal
                String value = p_attribute.getString();
                // Example: it's becomes 'it''s'.
                string = new StringBuffer( "'" ).append( value == null ? null : value.replace( "'", "''" ) ).append( "'" );
                break;
            }

            case 8: // date attribute
                Date sdate = new Date( p_attribute.getDate().getTime() );
                // java.sql.Date.toString() gives the yyyy-mm-dd form, so any time of day is
                // dropped.
                string = new StringBuffer("{d '").append(sdate.toString()).append("'}");
                break;

            default:
                string = new StringBuffer( p_attribute.getString() );
                break;
        }
        return string.toString();
    }

}
