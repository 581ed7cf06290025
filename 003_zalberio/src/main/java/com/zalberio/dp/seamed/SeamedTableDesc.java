/*
 * Minimal descriptor that the seamed classes create and name to address one member table through
 * the delegate.
 */
package com.zalberio.dp.seamed;

import com.zalberio.dp.util.TableDescHelperImpl;

import java.io.Serializable;

class SeamedTableDesc extends TableDescHelperImpl implements Serializable
{
	public SeamedTableDesc( )
	{
		super();
	}
	
	public void setTableName( String tableName )
	{
		super.setTableName( tableName ) ;
	}

}
