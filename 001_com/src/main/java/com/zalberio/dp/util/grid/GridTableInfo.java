package com.zalberio.dp.util.grid;

/**
* interface grid data types. 
*/
public interface GridTableInfo 
{
	/**	Get an inflection table
	 * 
	 * @return an inflection table
	 */
	public InflectionTable getInflectionTable();
}
