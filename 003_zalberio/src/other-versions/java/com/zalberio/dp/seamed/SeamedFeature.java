/*
 * Wraps one member-table feature at a time, so a feature set can hand out the same object for
 * every row. It adds the member table name as an extra trailing attribute and as the last part of
 * the primary key. attachFeature must be called before any getter. It records whether to add the
 * name and the position where it appears, then attachSource sets the source feature and combines
 * the renditions. All other calls go to the current source feature.
 */
package com.zalberio.dp.seamed;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.graphics.Rendition;

/**
 * Provides a view of the feature in the current table and the current table name
 */
class SeamedFeature implements Feature
{
	private Feature sourceFeature ;
	private Rendition rendition ;

	/**
	 * A value of -1 matches no position, so until attachFeature adds a name, getAttribute passes
	 * every position to the source.
	 */
	private int tableNameIndex = -1 ;
	private String tableName = null ;
	private boolean addTableName = false ;


//-------------------------------------------------------------------------------------------------
public SeamedFeature ( )
{
	super();
}


//-------------------------------------------------------------------------------------------------
public PrimaryKey getPrimaryKey ( ) throws Exception
{
	PrimaryKey thePrimaryKey = null;
	
	// Returns null when the name is not added, even if the source feature has a key.
	if ( addTableName )
	{
		PrimaryKey sourcePrimaryKey = sourceFeature.getPrimaryKey() ;
		int sourceSize = sourcePrimaryKey.getAttributeCount() ;
		Attribute [] attrs = new Attribute[ sourceSize + 1 ] ;
		for ( int inx = 0 ; inx < sourceSize ; inx++ )
		{
			attrs[ inx ] = new Attribute( sourcePrimaryKey.getAttribute(inx) ) ;
		}
		// The name goes last, matching the key index that getTableInfo appends and where
		// queryByKeys reads the table name back.
		attrs[ sourceSize ] = new Attribute ( tableName ) ;
		thePrimaryKey = new PrimaryKey( attrs ) ;
	}
	return thePrimaryKey ;
}


//-------------------------------------------------------------------------------------------------
public Geometry getGeometry ( ) throws Exception
{
	return sourceFeature.getGeometry() ;
}


//-------------------------------------------------------------------------------------------------
public int getAttributeCount ( )
{
	int tableNameCount = 0 ;
	if ( addTableName )
	{
		tableNameCount++ ;
	}
	// With 4 source attributes and the name added, the count is 5 and the name sits at index 4.
	return sourceFeature.getAttributeCount() + tableNameCount ;
}


//-------------------------------------------------------------------------------------------------
public Attribute getAttribute ( int attributePosition ) throws Exception
{
	// The name's index equals the source's attribute count, one past its last position.
	if ( tableNameIndex == attributePosition )
	{
		return new Attribute( tableName ) ;
	}
	return sourceFeature.getAttribute( attributePosition ) ;
}


//-------------------------------------------------------------------------------------------------
/**
 * Get the rendition. 
 */
public Rendition getRendition ( )
{
	return rendition ;
}


//-------------------------------------------------------------------------------------------------
/**
 * Get the label rendition of the source feature.
 */
public Rendition getLabelRendition ( ) throws Exception
{
	return sourceFeature.getLabelRendition() ;
}


//-------------------------------------------------------------------------------------------------
/**
 * Get the raster
 */
public MIRaster getRaster ( ) throws Exception
{
	return sourceFeature.getRaster() ;
}


//-------------------------------------------------------------------------------------------------
protected void attachFeature ( Feature feature, Rendition rendition, String tableName, 
														boolean addTableName ) throws Exception
{
	// Set the table name
	this.addTableName = addTableName ;
	if ( addTableName )
	{
		// Points just past the source's attributes; a source with 4 attributes puts the name at
		// index 4.
		this.tableNameIndex = feature.getAttributeCount() ;
	}	
	this.tableName = new String( tableName ) ;
	
	// Set the source feature and rendition.
	this.attachSource( feature, rendition ) ;
}


//-------------------------------------------------------------------------------------------------
/**
 * Sets the source feature and merges the given rendition into its own one.
 */
protected void attachSource ( Feature feature, Rendition rendition ) throws Exception
{
	this.sourceFeature = feature ;
	// The source's own rendition takes priority; the given rendition is used alone only when the
	// source has none, and is otherwise merged into it.
	this.rendition = this.sourceFeature.getRendition() ;
	if ( this.rendition == null )
	{
		this.rendition = rendition ;
	}
	else
	{
		this.rendition.merge( rendition, false ) ;
	}
}


}
