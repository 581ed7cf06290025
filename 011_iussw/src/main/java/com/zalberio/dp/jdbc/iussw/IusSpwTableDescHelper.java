package com.zalberio.dp.jdbc.iussw;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.jdbc.DBTableDescHelper;

import java.io.Serializable;

/**
 * IUS SpatialWare-specific table description helper.
 */
public class IusSpwTableDescHelper extends DBTableDescHelper implements Serializable
{
	/**
	 * Go ahead and use the base style to avoid all the typing.
	 */
	public IusSpwTableDescHelper(String tableName, boolean isQueryTable, String owner, String spatialColumn, RenditionType catalogRenditionType, String catalogObject, RenditionType renditionType, CoordSys coordSys, String[] idColumns, String tableLabel) throws IllegalArgumentException {
		super();
		// Configures a plain table. Both constructors pass the same 2 to the base configuration.
		super.configureTable(tableName, isQueryTable, owner, spatialColumn, catalogRenditionType, catalogObject, renditionType, coordSys, 2, idColumns, tableLabel);
	}

	/**
	 * Go ahead and use the base style to avoid all the typing.
	 */
	public IusSpwTableDescHelper(String tableName, String[] idColumns, String spatialColumn, String tableLabel, RenditionType catalogRenditionType, String catalogObject, RenditionType appRendType, CoordSys coordSys) throws IllegalArgumentException {
		super();
		// The query form needs a spatial column, so this is checked before configureQuery.
		if (spatialColumn == null)
			throw new IllegalArgumentException("Required constructor argument spatialColumn cannot be null.");
		super.configureQuery(tableName, idColumns, spatialColumn, tableLabel, catalogRenditionType, catalogObject, appRendType, coordSys, 2);
	}

	
	/** 
	 * Copy Constructor.
	 */
	public IusSpwTableDescHelper(IusSpwTableDescHelper copy) 
	{
		super(copy);
	}
	
	/**
	 * Returns a copy of this IusSpwTableDescHelper.
	 * @return a copy of this IusSpwTableDescHelper.
	 */
	public DBTableDescHelper getCopy() 
	{
		// Returns the subclass so that copies still pass the cast to IusSpwTableDescHelper in
		// fetchTableInfo.
		return new IusSpwTableDescHelper(this);
	}

}
