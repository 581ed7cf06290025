package com.zalberio.dp.seamed;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.TableDescHelperImpl;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.graphics.Rendition;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.Logger;
import com.zalberio.util.ParamList;

import java.util.ArrayList;

/**
 * A readonly FeatureSet composed from multiple tables.
 */
public class SeamedFeatureSet implements FeatureSet
{
	private SeamedDataProvider provider ;
	private FeatureSet sourceSet = null ;			// a list of the set of Tables in the seamed table.
	private FeatureSet currentSet = null;			// Feature Set for a single table...
	private SeamedFeature seamedFeature = new SeamedFeature() ;	// This feature will hold our stuff!   
	private Rendition rendition = null ;   			// The rendition for the current sub-feature.
	private boolean fetchingTables ;				// Flag inidicating that we are get queries of the tables
													// that compose this seamed table.
	private CoordSys coordSys ;					// the coordsys of the seamed table.
	private CoordSys targetCoordSys = null ;
	private CoordTransform coordTransform;
	private DoubleRect rect = null ;				//   We may be using one of two different filters "rect" or 
	private Geometry region = null ;				//    "region" when fetching the reader list.
	private DoublePoint point = null ;
	private Attribute attribute = null ;
   	private String attributeValue = null ;
	
	private TableInfoImpl tableInfo = null ;
	
	private QueryParams queryParams = null ;
	
	private PrimaryKey [] primaryKeys = null ;		// If we are tarversing a list of primary keys...
	private int lastIndex = -1;

	private int keyIndex = 0;
	
	private boolean hasTableNameColumn = false ;
	private String currentTableName = null ;
	
	// Parameters for querying the list of member tables.
	private final static QueryParams defaultParams = new QueryParams( true , false ,true ,
		 false , false, false , SearchType.partial ) ; 

//-------------------------------------------------------------------------------------------------
/**
 * Constructor for an attribute query, or for all features when no attribute value is given.
 */
public SeamedFeatureSet( SeamedDataProvider provider, 
						 TableDescHelper tableDesc, 
						 String [] fieldsRequested, 
						 CoordSys coordSys, 
						 Attribute attribute, 
						 String value, 
						 QueryParams queryParams ) throws Exception
{
	this.provider = provider ;
	this.coordSys = coordSys ;
	
	this.attribute = attribute ;
	this.attributeValue = value ;
	// The member list is fetched with defaultParams, not with the caller's params, which apply
	// only to the member queries.
	this.sourceSet = this.provider.delegate.queryAll( tableDesc, new String[] { "TABLE" } , this.coordSys , defaultParams ) ;
	this.fetchingTables = true ;						// fetching table case.
	// buildTableInfo also sets hasTableNameColumn, which getNextFeature and the member queries
	// depend on.
	this.tableInfo = buildTableInfo( tableDesc, fieldsRequested, queryParams ) ;
	this.queryParams = queryParams ;
}


//-------------------------------------------------------------------------------------------------
/**
* Constructor for specific featureSet of features based on list of primay Keys.
*/
public SeamedFeatureSet( SeamedDataProvider provider,
						 TableDescHelper tableDesc,
						 String [] fieldsRequested, 
						 CoordSys coordSys, 
						 PrimaryKey [] primaryKeys, 
						 QueryParams queryParams ) throws Exception
{
	this.provider = provider ;
	this.coordSys = coordSys ;
	// No member list is opened. Each key names its own member table in its last attribute.
	this.primaryKeys = primaryKeys ;					// Primary key case.
	this.queryParams = queryParams ;
	this.fetchingTables = false ;
	this.tableInfo = buildTableInfo ( tableDesc, fieldsRequested, queryParams ) ;
}


//-------------------------------------------------------------------------------------------------
/**
 * Constructor based on a rect for spatial query .
 */
public SeamedFeatureSet( SeamedDataProvider provider, 
						 TableDescHelper tableDesc, 
						 String [] fieldsRequested, 
						 DoubleRect rect, 
						 CoordSys coordSys, 
						 QueryParams queryParams ) throws Exception
{
	this.provider = provider ;
	this.coordSys = coordSys ;
	this.rect = rect ;							// Spatial Query case.
	this.queryParams = queryParams ;
	
	// Only member entries found by the rect are listed. The same rect is then applied inside each
	// member table.
	this.sourceSet = this.provider.delegate.queryInRect( tableDesc, 
														 new String[] { "TABLE" } , 
														 this.coordSys , 
														 this.rect, 
														 defaultParams ) ;
	this.fetchingTables = true ;						// fetching table case.
	this.tableInfo = buildTableInfo ( tableDesc, fieldsRequested, queryParams ) ;
}


//-------------------------------------------------------------------------------------------------
/**
 * Constructor for region spatial query .
 */
public SeamedFeatureSet( SeamedDataProvider provider, 
						 TableDescHelper tableDesc, 
						 String [] fieldsRequested , 
						 Geometry region, 
						 CoordSys coordSys, 
						 QueryParams queryParams ) throws Exception
{
	this.provider = provider ;
	this.coordSys = coordSys ;
	this.region = region ;  				// Spatial Query case.
	this.queryParams = queryParams ;

	this.sourceSet = this.provider.delegate.queryInRegion( tableDesc, 
															new String[] { "TABLE" } , 
															this.coordSys , 
															this.region, 
															defaultParams ) ;
	this.fetchingTables = true ;						// fetching table case.
	this.tableInfo = buildTableInfo ( tableDesc, fieldsRequested, queryParams ) ;
}


 //-------------------------------------------------------------------------------------------------
 /**
 * Constructor for DoublePoint spatial query .
 */
public SeamedFeatureSet( SeamedDataProvider provider, 
						 TableDescHelper tableDesc, 
						 String [] fieldsRequested , 
						 DoublePoint point, 
						 CoordSys coordSys, 
						 CoordSys targetCoordSys, 
						 QueryParams queryParams ) throws Exception
{
	 this.provider = provider ;
	 this.coordSys = coordSys ;
	 this.targetCoordSys = targetCoordSys ;
	 
	 // Null params are replaced because they are passed to the delegate for both the member list
	 // and the member queries.
	 if ( queryParams == null )
	 {
	 	queryParams = new QueryParams();
	 }
	 this.queryParams = queryParams ;
	 this.point = point ;  				// Spatial Query case.

	 // Unlike the other constructors, the member list here is queried with the caller's params.
	 this.sourceSet = this.provider.delegate.queryAtPoint( 
		tableDesc, new String[] { "TABLE" } , this.coordSys , this.point , this.targetCoordSys, queryParams) ;
		
	 this.fetchingTables = true ;		// fetching table case.
	 this.tableInfo = buildTableInfo( tableDesc, fieldsRequested, queryParams ) ;
}
 
 
//-------------------------------------------------------------------------------------------------
public void dispose ( ) throws Exception
{
	// Fields are nulled so that a later call, such as the one from finalize, does not dispose a
	// set twice.
	if ( sourceSet != null )
	{
		sourceSet.dispose() ;
		sourceSet = null ;
	}
	if ( currentSet != null )
	{
		currentSet.dispose() ;
		currentSet = null ;		
	}
}


//-------------------------------------------------------------------------------------------------
protected void finalize ( ) throws Throwable
{
	this.dispose() ;
    super.finalize() ;
}


//-------------------------------------------------------------------------------------------------
public Rendition getRendition ( ) throws Exception
{
	// The Rendition for this table will be set at the next level down!
	return null ;
}


//-------------------------------------------------------------------------------------------------
/**
 * Query the member tables for the features of the requested primary keys.
 */
private Feature queryByKeys( String [] fieldNamesRequested ) throws Exception
{
	// keyIndex persists across calls. Each call resumes at the next key and returns at most one
	// feature.
	while ( keyIndex < primaryKeys.length ) 
	{
		SeamedTableDesc tableDesc = new SeamedTableDesc() ;
		int pkAttrCount = this.primaryKeys[ keyIndex ].getAttributeCount() ;
		// The last key attribute is the member table name, as laid out by
		// SeamedDataProvider.getTableInfo and SeamedFeature.getPrimaryKey.
		String tableName =this.primaryKeys[ keyIndex ].getAttribute( pkAttrCount -1 ).getString() ;  
		tableDesc.setTableName( tableName ) ;
		
		// A key holding only the table name cannot identify a feature in the member table.
		if ( pkAttrCount > 1 )
		{
			// Build a primary key for the feature we are requesting from this feature source.
			Attribute [] pkAttrs = new Attribute[ pkAttrCount -1 ] ;
			for ( int inx=0; inx < pkAttrCount -1; inx++ )
			{
				// The table name is stripped to form the member's own key. For example, (17, "t1")
				// is looked up as (17) in table t1.
				pkAttrs[ inx ] = new Attribute( this.primaryKeys[ keyIndex ].getAttribute( inx ) ) ;
			}
			PrimaryKey[] pks = new PrimaryKey[1] ;
			pks[0] = new PrimaryKey( pkAttrs ) ;

			// Query the featureSet and get the featureset iterator.
			  if ( this.currentSet != null )
			  {
				  currentSet.dispose() ;
			  }
			
			this.currentSet = provider.delegate.queryByPrimaryKey( tableDesc, 
																	fieldNamesRequested, 
																	this.coordSys, 
																	pks, 
																	this.queryParams ) ;
			this.currentSet.getTableInfo() ;
			// Increment to next primary key
			keyIndex++;
			if ( this.currentSet != null )
			{
				this.rendition = this.currentSet.getRendition() ; 	// Get the rendition from the feature itself,
																	// we need the renditiom to be associated with the feature!
				Feature nextFeature = this.currentSet.getNextFeature() ;
				// A key with no match in its member table is skipped, and the loop moves on to the
				// next key.
				if ( nextFeature != null )
				{
					seamedFeature.attachFeature( nextFeature, this.rendition, tableName, 
												 this.hasTableNameColumn ) ;
					return seamedFeature ;
				}
			}
		}
		else
		{
			String message = "seamedDataProvider::queryByPrimaryKey key column <= 1" ;
			throw new Exception(message) ;
		}
	}
	// After the last key, the last member set is disposed and null signals the end.
	if ( this.currentSet != null )
	{
		this.currentSet.dispose() ;
	}
	return null ;
}


//-------------------------------------------------------------------------------------------------
/**
 * Query a set of tables for a feature.
 */
private Feature queryByTables( String [] fieldNamesRequested ) throws Exception
{
	Feature currentFeature = null ;

  // Alternates between opening the next member table and draining it. It exits when a feature is
  // found or the member list runs out.
  while ( true )
  {
	  // Get a new feature set for the table, if necessary...
	  if ( fetchingTables )
	  {
		  // Get the table name for the table used.
		  Feature tableNameFeature = sourceSet.getNextFeature() ;
		  if ( tableNameFeature == null )
		  {
			  // Nulled so that dispose does not dispose the exhausted list again.
			  sourceSet.dispose();
			  sourceSet = null;
			  break ;
		  }
		  Attribute tableNameAttr = tableNameFeature.getAttribute( 0 ) ;
		  PrimaryKey oPk = tableNameFeature.getPrimaryKey() ;
		  if ( oPk != null )
		  {
			  for ( int inx=0 ; inx < oPk.getAttributeCount() ; inx++ )
			  {
				  Logger.log( tableNameAttr.getString() + ", " + "Feature key" + inx + " = " + oPk.getAttribute(inx).getString(), Logger.LOG_LEVEL_INFO ) ;
			  }
		  }
		  
		  currentTableName = tableNameAttr.getString() ;

		  // Use the sub-table table name to get a table desc.
		  SeamedTableDesc tableDesc = new SeamedTableDesc() ;
		  tableDesc.setTableName( currentTableName ) ;
		  
		  try
		  {
			  // Query the featureSet and get the featureset iterator.
			  if ( rect != null )
			  {
				  currentSet = provider.delegate.queryInRect( tableDesc, fieldNamesRequested, coordSys, rect, this.queryParams ) ;
			  }
			  else if ( region != null )
			  {
				  currentSet = provider.delegate.queryInRegion( tableDesc, fieldNamesRequested, coordSys, region, this.queryParams ) ;
			  }
			  else if ( attributeValue != null )
			  {
				  currentSet = provider.delegate.queryByAttribute( tableDesc, fieldNamesRequested, coordSys, attribute, attributeValue, this.queryParams ) ;
			  }
			  else if ( point != null )
			  {
				  currentSet = provider.delegate.queryAtPoint( tableDesc, fieldNamesRequested, coordSys, point, targetCoordSys, this.queryParams ) ;
			  }
			  else
			  {
				  currentSet = provider.delegate.queryAll( tableDesc, fieldNamesRequested, coordSys, this.queryParams ) ;
			  }
		  }
		  catch( Exception ex )
		  {
			  // A member table whose query fails is skipped, and the next round opens the next
			  // member.
			  fetchingTables = true;
			  continue;
		  }
		  
		  // Kept so that SeamedFeature can merge the member set's rendition into each feature's
		  // own.
		  this.rendition = currentSet.getRendition() ; 	// Get the rendition from the feature itself,
														// we need the renditiom to be associated with the feature!
		  fetchingTables = false ;
   }
   	  // Moving through the current feature set.
   	  currentFeature = currentSet.getNextFeature() ;
   	  
   	  if ( currentFeature != null )
   	  {
   	  	break;  
   	  }
   	  else
   	  {
	  	// Get a new feature Set the next time round!
	  	currentSet.dispose() ;
	  	currentSet = null ;
	  	this.rendition = null ;
	  	fetchingTables = true ;
	  }
   }
   if ( currentFeature == null )
   {
	  return null ;   			// no more Features in the FeatureSet!
   }
   else
   {
   	  // Attach the feature to the seamed feature and get it back...
   	  seamedFeature.attachFeature( currentFeature, this.rendition, currentTableName, 
								   this.hasTableNameColumn ) ;
   	  currentFeature = seamedFeature ;   
   }
  	return currentFeature ;   		// The next feature from the current reader list in the combined list.
}




//-------------------------------------------------------------------------------------------------
/**
 * Returns the next feature of the seamed table, or null when there are no more.
 */
public Feature getNextFeature() throws Exception
{
	// These are the seamed column names and may include table_name, which member tables do not
	// have.
	String[] columnNames = tableInfo.getColumnNames();
	int nCols = ( columnNames!=null ) ? columnNames.length : 0;
	Feature currentFeature = null ;

	if ( nCols != 0 )
	{
		// The last name is dropped before the member tables are queried. SeamedFeature adds the
		// table name value back after the source attributes.
		if(hasTableNameColumn)
		{
			String[] first = new String[nCols-1];
			for( int i=0; i<nCols-1; i++ )
			{
				first[i]=columnNames[i];
	
			}
			columnNames=first;
		}
		
		if ( primaryKeys != null )
		{
			currentFeature = this.queryByKeys( columnNames );
		}
		else
		{
			currentFeature = this.queryByTables( columnNames ) ;
		}
	}
	else
	{
		// With no columns, member tables are queried with a null field list.
		columnNames = null;
		currentFeature = this.queryByTables( columnNames ) ;
	}
	return currentFeature;
}


//-------------------------------------------------------------------------------------------------
/**
 * Builds the TableInfo of this feature set from the requested columns and,
 * if wanted, the primary key columns.
 */
private TableInfoImpl buildTableInfo( TableDescHelper tdh, 
									  String [] fieldNamesRequested, 
									  QueryParams queryParams ) throws Exception
{
	// A null request counts as zero fields.
	int nCols = (fieldNamesRequested!=null)?fieldNamesRequested.length:0;
	int [] pk2Info = null ;
	TableInfoImpl tableInfoImpl = null;
	
	// TableInfo of the seamed table.
	TableInfo tableInfoNew = provider.getTableInfo( tdh ) ;
	
	// With no key and no fields, the set describes no columns at all.
	if ( tableInfoNew.getPrimaryKeyInfo() == null && nCols == 0 )
	{
		// Get the paramList from the target entry.		
		ParamList subTableParamList = ((TableDescHelperImpl)tdh).getParamList() ;
		tableInfoImpl = new TableInfoImpl(  subTableParamList, 
											this.coordSys, 
											(String[]) null, 
											(int[]) null, 
											0, 
											(int[]) null, 
											tableInfoNew.hasRaster() ) ;
	}
	else
	{
		boolean bIncludePrimaryKey = true;
		
		if ( queryParams != null )
		{
			// The caller can keep primary key columns out of the result.
			bIncludePrimaryKey = queryParams.getPrimaryKey();	//include primary key (if defined...) 
		}
		
		ArrayList fieldList = new ArrayList();
		
		for (int j=0; j<nCols; j++)
		{
			fieldList.add( fieldNamesRequested[j] );
		}
		
		pk2Info = tableInfoNew.getPrimaryKeyInfo();
		int pk2Size = ( pk2Info!=null ) ? pk2Info.length : 0;
		
		if ( bIncludePrimaryKey ) 
		{
			for(int j=0; j<pk2Size; j++)
			{
				// Add the primary key columns..
				String stringPk2 = tableInfoNew.getColumnName( pk2Info[j] );
				// Key columns not already requested are appended after the requested ones, and
				// nCols tracks fieldList's size. For example, requesting NAME with key {ID,
				// table_name} gives NAME, ID, table_name and a pkInfo of {1, 2}.
				if ( ! fieldList.contains( stringPk2 ) )
				{
					fieldList.add( stringPk2 );
					nCols++;		// increment field count.
				}
			}
		}
		
		// Check to see if the table_name column was included.
		// It is moved to the end, where SeamedFeature places the table name value.
		hasTableNameColumn = fieldList.remove( SeamedDataProvider.TABLE_NAME_COLUMN );
		if ( hasTableNameColumn )
		{
			fieldList.add( SeamedDataProvider.TABLE_NAME_COLUMN );
		}
		
		// nCols equals fieldList's size here, so the array is filled exactly.
		String [] tiNames =(String [])fieldList.toArray( new String[ nCols ] );	// New column name list

		int   [] tiTypes = new int[ nCols ];			// New columnType list.
		for ( int j=0; j<nCols; j++ )
		{
			// Types are looked up by name in the seamed TableInfo, so every requested name must
			// exist there.
			tiTypes[ j ] = tableInfoNew.getColumnType( tableInfoNew.getColumnIndex( tiNames[ j ] ) );
		}
		
		// Create the new primary key information.
		int [] pkInfo = null ;
		if ( bIncludePrimaryKey )
		{
			pkInfo = new int[ pk2Size ] ;
			for ( int inx = 0 ; inx < pk2Size ; inx++ )
			{
				String stringPk2 = tableInfoNew.getColumnName( pk2Info[ inx ] );
				// Key positions are re-indexed from the seamed table's columns to this set's
				// column list.
				pkInfo[ inx ] = fieldList.indexOf( stringPk2 ) ;
			}
		}
			
		// Get the paramList from the target entry.		
		ParamList subTableParamList = ((TableDescHelperImpl)tdh).getParamList() ;
		
		// Create the TableInfo for this feature set...
		tableInfoImpl = new TableInfoImpl(  subTableParamList, 
															this.coordSys, 
															tiNames, 
															tiTypes, 
															nCols, 
															pkInfo, 
															tableInfoNew.hasRaster() ) ;
	}
	return tableInfoImpl;
}

public TableInfo getTableInfo ( )
{
	return tableInfo ;
}


//-------------------------------------------------------------------------------------------------
/**
* Returns true if the FeatureSet can be rewound.
*/
public boolean isRewindable ( )
{
	// Member sets are drained and disposed while iterating, so the set cannot be replayed.
	return false ;
}


//-------------------------------------------------------------------------------------------------
/**
* Always throws, since this FeatureSet cannot be rewound.
*/
public void rewind ( ) throws Exception
{
	throw new Exception( "FeatureSet is not rewindable" ) ;
}

}
