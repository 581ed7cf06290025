/*
 * Presents a seamed table as one table, drawing on a delegate provider; each of the seamed table's
 * rows names a member table in its TABLE column. Every query method builds a SeamedFeatureSet that
 * holds this provider. That feature set reads the member names through the delegate and queries
 * each member table in turn, and it calls back into getTableInfo for the schema. getTableInfo
 * takes the schema from the first member whose TableInfo the delegate returns. It then appends a
 * table_name column, which also becomes the last part of the primary key. Column statistics are
 * refused, and disposal is passed on to the delegate.
 */
package com.zalberio.dp.seamed;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.GeometryImpl;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.dp.util.RegionFactory;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.Logger;
import com.zalberio.util.ParamList;

/**
* This data provider implements a view of one or more dataproviders
* that concatenates the geometry and attributes of its member tables.
*/
public class SeamedDataProvider implements DataProvider
{

	/**
	 * Name of the extra column appended to the schema; SeamedFeatureSet also looks for it among
	 * the requested fields.
	 */
	protected static final String TABLE_NAME_COLUMN = "table_name" ;	
	/**
	 * Package-visible so SeamedFeatureSet can query the delegate, both for the seamed table's list
	 * of members and for each member table directly.
	 */
	DataProvider delegate ;

	
//-------------------------------------------------------------------------------------------------
/**
* Creates a seamed data provider on top of the given data provider.
* @param delegate The data provider that serves the seamed table and its member tables.
*/
public SeamedDataProvider( DataProvider delegate ) throws Exception
{
	this.delegate = delegate ;
}


//-------------------------------------------------------------------------------------------------
/**
* Initialize the DataProvider.  Nothing needs to be done here.
*/
public void init ( ParamList params ) throws Exception
{
}


//-------------------------------------------------------------------------------------------------
/**
* Disposes of the underlying data provider.
*/
public void dispose ( ) throws Exception
{
	// Feature sets created by this provider query this same delegate, so dispose of them before
	// calling this.
	delegate.dispose() ;
}


//-------------------------------------------------------------------------------------------------
public FeatureSet queryAll ( TableDescHelper tableDesc , 
							 String [] fieldsRequested , 
							 CoordSys coordSys , 
							 QueryParams queryParams ) throws Exception
{ 
	// A null attribute and value leave no filter in the feature set, so each member table is read
	// with queryAll.
	return new SeamedFeatureSet( this, tableDesc, fieldsRequested, coordSys, 
							     (Attribute)null, (String)null, queryParams )  ;
}


//-------------------------------------------------------------------------------------------------
public FeatureSet queryInRect ( TableDescHelper tableDesc , 
								String[] fieldsRequested , 
								CoordSys coordSys , 
								DoubleRect rect , 
								QueryParams queryParams ) throws Exception
{
		// The rect filters both the query for the member list and the query on each member table.
		return new SeamedFeatureSet( this, tableDesc, fieldsRequested, rect, coordSys, queryParams ) ;
}


//-------------------------------------------------------------------------------------------------
public FeatureSet queryInRadius ( TableDescHelper tableDesc , 
								  String [] fieldsRequested , 
								  CoordSys coordSys , 
								  DoublePoint point , 
								  double radius , 
								  Unit units , 
								  QueryParams queryParams ) throws Exception
{
		// The circle is turned into a region, so a radius query follows the same path as
		// queryInRegion.
		GeometryImpl region = RegionFactory.CreateCircularRegion( coordSys , point , radius , units ) ;

		return new SeamedFeatureSet( this, tableDesc, fieldsRequested, region , coordSys, queryParams ) ;
}


//-------------------------------------------------------------------------------------------------
public FeatureSet queryInRegion ( TableDescHelper tableDesc , 
								  String [] fieldsRequested , 
								  CoordSys coordSys , 
								  Geometry region , 
								  QueryParams queryParams ) throws Exception
{

		return new SeamedFeatureSet( this, tableDesc, fieldsRequested, region, coordSys, queryParams ) ;
}


//-------------------------------------------------------------------------------------------------
public FeatureSet queryAtPoint ( TableDescHelper tableDesc , 
								 String[] fieldsRequested , 
								 CoordSys coordSys , 
								 DoublePoint point , 
								 CoordSys targetCoordSys , 
								 QueryParams queryParams ) throws Exception
{
	// targetCoordSys is passed to the member-list query and to the point query on each member;
	// that constructor replaces null queryParams with defaults.
	return new SeamedFeatureSet( this, tableDesc, fieldsRequested, point, coordSys, 
								 targetCoordSys, queryParams ) ;
}


//-------------------------------------------------------------------------------------------------
public FeatureSet queryByPrimaryKey ( TableDescHelper tableDesc , 
									  String[] fieldsRequested , 
									  CoordSys coordSys , 
									  PrimaryKey[] keys , 
									  QueryParams queryParams ) throws Exception
{
	// The last attribute of each key must hold the member table name, as
	// SeamedFeature.getPrimaryKey builds it; the remaining attributes form the key inside that
	// member.
	return new SeamedFeatureSet( this, tableDesc, fieldsRequested, coordSys, keys, 
							     queryParams ) ;
}


//-------------------------------------------------------------------------------------------------
public FeatureSet queryByAttribute ( TableDescHelper tdh,
									 String [] fieldsRequested ,
									 CoordSys coordSys,
									 Attribute attr,
									 String value,
									 QueryParams queryParams) throws Exception
{
	// A null value makes the feature set fall back to querying all features of each member table.
	return new SeamedFeatureSet( this, tdh, fieldsRequested, coordSys,
								 attr, value, queryParams ) ;
}


//-------------------------------------------------------------------------------------------------
public ColumnStatistics queryForColumnStatistics ( TableDescHelper tdh,
												   String columnName,
												   QueryParams qp) throws Exception
{
	String message = "Can't get column statistics for a column in a seamed table." ;
	throw new Exception( message ) ;
}


//-------------------------------------------------------------------------------------------------
public TableInfo getTableInfo ( TableDescHelper tdh) throws Exception
{
	// Stays null until a member table's TableInfo is found; both the loop and the check after it
	// depend on that.
	TableInfo tableInfo = null ;
	String tn = tdh.getTableName();
	
	QueryParams qp = new QueryParams() ;
	// Only the TABLE attribute is read here, so geometry is not fetched.
	qp.setGeometry( false ) ;
	
	// Each row names a member table in its TABLE column, which is read below as attribute 0.
	FeatureSet fs = delegate.queryAll( tdh , new String[]{"TABLE"} , CoordSys.longLatDatumless , qp ) ;
	Feature feature=fs.getNextFeature();
	// Stops at the first member whose TableInfo the delegate returns, so the seamed schema comes
	// from that member alone.
	while ( ( feature != null ) && ( tableInfo == null ) )
	{
		String tableName = feature.getAttribute( 0 ).getString();
		SeamedTableDesc tableDesc = new SeamedTableDesc();
		tableDesc.setTableName( tableName );
		try
		{
			tableInfo = delegate.getTableInfo( tableDesc );
		}
		catch( Exception ex)
		{
			// A member that fails is logged at debug level and skipped, rather than failing the
			// whole call.
			Logger.log( ex , Logger.LOG_LEVEL_DEBUG );
		}
		finally
		{
			// Move on to the next member table only while no TableInfo was found.
			if ( tableInfo == null )
			{
				feature = fs.getNextFeature();
			}
		}
	}
	fs.dispose();
	if ( tableInfo != null )
	{
		//---------------------------------------------------------------
		// Add the modified tableInfo
		int colCount = tableInfo.getColumnCount();
		
		// One extra slot holds the table_name column; with colCount 3, indexes 0 to 2 are copied
		// and index 3 is table_name.
		String tableColNames[] = new String[ colCount + 1 ];
		int tableColTypes[] = new int[ colCount + 1 ] ;
		
		for ( int i = 0; i < colCount; i++ )
		{
			tableColNames[ i ] = tableInfo.getColumnName( i ) ;
			tableColTypes[ i ] = tableInfo.getColumnType( i ) ;
		}
		tableColNames[ colCount] = TABLE_NAME_COLUMN ;
		// column type of the table name column
		tableColTypes[ colCount ] = 7 ;
		
		// Create the new primary key information.
		int [] pk1Info = tableInfo.getPrimaryKeyInfo() ;
		// A member with no primary key still gets a key, made of the table name column alone.
		int oldPkSize = 0 ;
		if ( pk1Info != null )
		{
			oldPkSize = pk1Info.length ;
		}
		
		int pkAttrCount = oldPkSize + 1 ;
		int[] pkAttrInfo = new int[ pkAttrCount ] ;
		for ( int inx =0 ; inx < oldPkSize ; inx++ )
		{
			pkAttrInfo [ inx ] = pk1Info[inx] ;
		}
		// Appends the table_name index, so a member key of {0} over 3 columns becomes {0, 3};
		// SeamedFeature.getPrimaryKey orders its key attributes the same way.
		pkAttrInfo[ oldPkSize ] = colCount ;
		
		// The name is the seamed table's own (tn); the coordsys and raster flag come from the
		// member that was found.
		return new TableInfoImpl( tn, tableInfo.getCoordSys(),
								  tableColNames, tableColTypes, colCount + 1,
								  pkAttrInfo , tableInfo.hasRaster() ) ;
		
	}
	// Reached when there are no member rows or every member failed.
	String msg = "cannot get TableInfo for seamed table" ;
	if ( tn != null )
	{
		msg = msg + " " + tn ;
	}
	throw new Exception( msg ) ;
}


}
