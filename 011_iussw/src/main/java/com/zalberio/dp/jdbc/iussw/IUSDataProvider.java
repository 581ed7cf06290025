package com.zalberio.dp.jdbc.iussw;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.jdbc.JdbcFeatureSet;
import com.zalberio.dp.jdbc.DBLayerDataProvider;
import com.zalberio.dp.jdbc.DBLayerTableInfo;
import com.zalberio.dp.jdbc.DBTableDescHelper;
import com.zalberio.dp.jdbc.GeometryReader;
import com.zalberio.dp.jdbc.SelectClauseBuilder;
import com.zalberio.dp.jdbc.soa.blob.HGBlobConverter;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.util.Logger;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.Verify;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;

/**
 * Data Provider connecting to Informix Universal Server with SpatialWare.
 */
public class IUSDataProvider extends DBLayerDataProvider 
{
		
	//Sets the "SPATIALWARE" geometry format on the connection.
	private static final String SET_FORMAT_SQL = "execute function hg_set_format('SPATIALWARE')";
	private static final String SET_PROJECTION_PREFIX = "execute function hg_setprojection('";

	private static final GeometryReader geometryReader = new GeometryReader()
	{
		
		public Geometry readGeometry(ResultSet rs, int index, DBLayerTableInfo layerDesc, CoordTransform coordTrans)
			throws Exception
		{
			Geometry geom = null;
			byte[] bytes = rs.getBytes(index); 
			if (bytes != null)
				geom = HGBlobConverter.createGeometry(bytes, layerDesc.getCoordSys(), coordTrans);
			
			return geom;
		}
		
	};
	
	public IUSDataProvider(String connectionString, Properties props, String driverName)
		throws Exception
	{
		super(connectionString, props, driverName);

	}

	/**
	 * Returns a FeatureSet describing the specified table, reprojected into the specified CoordSys,
	 * containing the set of Features matching the specified rectangle, with the specified columns.
	 * @see com.zalberio.dp.QueryParams
	 */
	public FeatureSet queryInRect(TableDescHelper tdh, String[] columns, 
			 					  CoordSys coordSys, DoubleRect rect,
			 					  QueryParams params)
			 throws Exception
	{
		 Connection conn = openConnection();
		 try
		 {
			//Get/Compile the Table information for this request
		 	DBLayerTableInfo layerDesc = (DBLayerTableInfo) getTableInfo(tdh);
		 
			StringBuffer whereClause = new StringBuffer();
		 
			if (layerDesc.isQueryLayer()) 
			{
			 	whereClause.append(layerDesc.getQueryString());
			} 
			else 
			{
				//Get the Select clause...
				whereClause.append(SelectClauseBuilder.getSelectClause(columns,layerDesc,params));
			                                
						

				//Append the Table Name clause
				whereClause.append(" FROM ").append( layerDesc.getQuotedOwnerTableName());
			
				whereClause.append(" WHERE ");

				// transform the rectangle into the table's coordinate system if needed
                DoubleRect layerRect = rect;
				if( !layerDesc.getCoordSys().equals( coordSys))
				{
					layerRect = new DoubleRect( rect);
					CoordTransform  tran = new CoordTransform( coordSys, layerDesc.getCoordSys());
					tran.forward( layerRect);
				}				

				appendSpatialPredicate(params.getSearchType(), whereClause, layerDesc.getSpatialColumn());
				whereClause.append(", hg_box(");
				whereClause.append(layerRect.xmin).append(",");
				whereClause.append(layerRect.ymin).append(",");
				whereClause.append(layerRect.xmax).append(",");
				whereClause.append(layerRect.ymax).append(")");
				whereClause.append(")");
			}
		 
			 //Run the query and get a FeatureSet...
			 return executeQuery(whereClause.toString(),layerDesc,coordSys,conn, params);
		 }
		 catch(Exception sqlex)
		 {
			 closeConnection(conn);
			 throw sqlex;
		 }
	}
	
	/**
	 * Returns a FeatureSet describing the specified table, reprojected into the specified CoordSys, 
	 * containing the set of Features matching the specified Geometry region, with the specified columns.
	 * @see com.zalberio.dp.QueryParams
	 */
	  public FeatureSet queryInRegion(TableDescHelper tdh, String[] columns,
	                                   CoordSys coordSys, Geometry geometry,
	                                   QueryParams params)
	       throws Exception
	{
		return queryInRegion(tdh, columns, coordSys, geometry, null, params);
	}

	/**
	 * Returns a FeatureSet describing the specified table, reprojected into the specified CoordSys, 
	 * containing the set of Features matching the specified Geometry region, with the specified columns,
	 * optionally restricted by an additional where clause.
	 * @see com.zalberio.dp.QueryParams
	 */
	  public FeatureSet queryInRegion(TableDescHelper tdh, String[] columns,
	                                   CoordSys coordSys, Geometry geom, String whereClause,
	                                   QueryParams params)
	       throws Exception
	{
	    Connection conn = openConnection();
	    
	    try
	    {
	     	//Get/compile the Table information from the TableDescHelper...
	    	DBLayerTableInfo layerDesc = (DBLayerTableInfo) getTableInfo(tdh);
					
			    
	    	if (layerDesc.isQueryLayer()) 
			{
	    		String queryString = layerDesc.getQueryString();
				return executeQuery(queryString,layerDesc,coordSys,conn, params);
			}
			else
			{
				int vt = geom.getType();
				if( vt != Geometry.TYPE_REGION)
					   throw new IllegalArgumentException( "The Geometry provided to queryInRegion() is not a region");
				
				VectorGeometry vg = null;
				if( layerDesc.getCoordSys().equals( geom.getCoordSys()))
				{
					vg = (VectorGeometry)geom;
				}
				else
				{
					//we need a new projection...
					vg = new VectorGeometryImpl((VectorGeometry)geom, layerDesc.getCoordSys());
					geom.rewind();
				}
				
				StringBuffer sbf = new StringBuffer();
				sbf.append(SelectClauseBuilder.getSelectClause(columns,layerDesc,params));
			                                
						

				//Append the Table Name clause
				sbf.append(" FROM ").append( layerDesc.getQuotedOwnerTableName());
				sbf.append(" WHERE ");
				appendSpatialPredicate(params.getSearchType(), sbf, layerDesc.getSpatialColumn());
				sbf.append(", ?)");
				if (whereClause != null)
					sbf.append(" AND ").append(whereClause);
				
				return runQueryWithGeometry(sbf.toString(),vg, layerDesc,coordSys,conn, params);
			}
	    }
	    catch(Exception gex)
	    {
	    	closeConnection(conn);
	        throw gex;
	    }
	} 
	/**
	 * Creates the Informix-specific table info.
	 */
   	protected DBLayerTableInfo fetchTableInfo(DBTableDescHelper lth, Connection conn)
   		throws SQLException, Exception
   	{
   		return new PrimaryKeyTableInfo((IusSpwTableDescHelper)lth, conn);
   	}

	/**
	 * Runs the query without a bound geometry.
	 */
	protected FeatureSet executeQuery(String queryString, DBLayerTableInfo layerDesc, 
								  CoordSys coordSys, Connection conn, QueryParams params) 
		throws SQLException, Exception
	{
		return runQueryWithGeometry(queryString, null, layerDesc, coordSys,conn, params);
	}

	private FeatureSet runQueryWithGeometry(String queryString, VectorGeometry geom, DBLayerTableInfo layerDesc, 
			  CoordSys coordSys, Connection conn, QueryParams params) 
	throws SQLException, Exception
	{
		ResultSet rs = null;
		Statement stmt = null;
		PreparedStatement pstmt = null;
		try
		{
	        if(Logger.getLog().isDebugEnabled())
	            Logger.getLog().debug("Prepare to execute query: " + queryString);
	        
			if (geom == null)
			{
				stmt = conn.createStatement();
				initConnection(conn, layerDesc.getCoordSys());
				rs = stmt.executeQuery(queryString);
			}
			else
			{
				pstmt = conn.prepareStatement(queryString);
				setGeometryParameter(pstmt,1,geom);
				rs = pstmt.executeQuery();
			}
		    return new JdbcFeatureSet(conn, rs, layerDesc, coordSys, geometryReader, params);
		}
		catch(Exception sqlex)
		{
	        if(Logger.getLog().isErrorEnabled())
	            Logger.getLog().error("Error executing query. ", sqlex);
	        
	        if (stmt != null)
	        	stmt.close();
	        
	        if (pstmt != null)
	        	pstmt.close();
	        
			throw sqlex;
		}
	}

	protected void setGeometryParameter(PreparedStatement pstmt, int paramIndex, Geometry geom) throws SQLException, Exception
	{
		byte[] wkb = HGBlobConverter.createHGBlob(geom);
		Connection conn = pstmt.getConnection();

		//Bind the provided geometry
   		initConnection(conn, geom.getCoordSys());
   		SpatialValue spd = new SpatialValue(wkb);
   		Map tm = conn.getTypeMap();
   		tm.put(spd.getSQLTypeName(), Class.forName(spd.getClass().getName()));
   		conn.setTypeMap(tm);
		pstmt.setObject(paramIndex, spd);
	}

	private void initConnection(Connection conn, CoordSys coordSys) throws Exception
	{
		Statement stmt = null;
		try
		{
			stmt = conn.createStatement();

			//Ensure that the spatialware format is set
	        if(Logger.getLog().isDebugEnabled())
	            Logger.getLog().debug("  Initializing connection: " + SET_FORMAT_SQL);
	
			stmt.execute(SET_FORMAT_SQL);
	
			//Get the projection string
			String projStr = coordSys.toMapBasicString();
			if (projStr.startsWith("CoordSys"))
			{
				projStr = projStr.substring("CoordSys".length() + 1);
			}
	        String setProjection = SET_PROJECTION_PREFIX + projStr + "')";
	        if(Logger.getLog().isDebugEnabled())
	            Logger.getLog().debug("  Initializing connection: " + setProjection);
	        
	        stmt.execute(setProjection);
		}
		finally
		{
			if (stmt != null)
				stmt.close();
		}
	}

	/**
	 * Appends the opening of the spatial predicate for the search type.
	 */
	private void appendSpatialPredicate(SearchType searchType, StringBuffer sb, String spatialColumnName)
	throws Exception
	{
		Verify.notNull(searchType,"SearchType");
	    
	    if (searchType == SearchType.entire)
		{
			sb.append("st_contained_by(").append(spatialColumnName);
		}
		else if (searchType == SearchType.partial ) 
		{
	    	sb.append("st_overlaps(").append(spatialColumnName);
		}
		else if (searchType == SearchType.mbr ) 
		{
	    	sb.append("st_overlaps(").append(spatialColumnName);
		}
	    else
	    {
	        throw new Exception("Unrecognized SearchType, value: "+searchType.getValue());
	    }
	}
	
}
