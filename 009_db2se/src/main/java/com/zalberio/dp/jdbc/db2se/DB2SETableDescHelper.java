package com.zalberio.dp.jdbc.db2se;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.jdbc.DBTableDescHelper;
import com.zalberio.util.Verify;

/**
 * Table description helper for DB2 Spatial Extender tables.
 */
public class DB2SETableDescHelper extends DBTableDescHelper
{

	/**
	 * Creates a helper with a title.
	 * @param tableName table name
	 * @param isLayer if intending a layer, set to true, false for scratch
	 * @param columns the attributes
	 * @param geometry geometry column
	 * @param owner the table owner if it is not the same user as logged in
	 * @param scmRendType rendition info
	 * @param labelExpr label
	 * @param scmLabelRendType label rendition info
	 * @param csys coordinate system of the geometry column
	 * @param dimension not used, the dimension is always 2
	 * @param title the label for the user
	 */
	public DB2SETableDescHelper(
		String tableName, boolean isLayer, String[] columns, String geometry, String owner,
		RenditionType scmRendType, String labelExpr, RenditionType scmLabelRendType,
		CoordSys csys, int dimension, String title)
	{
		// The dimension argument is ignored and 2 is always passed on.
		configureTable(tableName, isLayer, geometry, owner,
			scmRendType, labelExpr, scmLabelRendType,
			csys, 2, columns, title);
	}
	
	/**
		 * Creates a helper for the given spatial column.
		 * @param tableName table name
		 * @param columns the attributes
		 * @param spatialColumn name of the spatial column
		 * @param owner the owner who owns the table or the user who will own the table
		 * @param scmRendType rendition info
		 * @param labelExpr label
		 * @param scmLabelRendType label rendition info
		 * @param csys coordinate system of the spatial column
		 * @param dimension not used, the dimension is always 2
		 */
	public DB2SETableDescHelper(
		String tableName, String[] columns, String spatialColumn, String owner,
		RenditionType scmRendType, String labelExpr, RenditionType scmLabelRendType,
		CoordSys csys, int dimension)
	{
			// Only this query form checks the spatial column here; the layer constructor does no
			// such check before configureTable.
			Verify.notNull(spatialColumn, "Spatial Column");
			configureQuery(tableName, columns, spatialColumn, owner, scmRendType, labelExpr,scmLabelRendType, csys, 2);
	}
	
	/** Copy ctor. */
	protected DB2SETableDescHelper(DB2SETableDescHelper toCopy)
	{
		super( toCopy );
	}
	/**
	 * Returns a copy of this helper
	 * @return the copy
	 */
	public DBTableDescHelper getCopy()
	{
		// Copying goes through the copy constructor, so the result keeps this class's type.
		return new DB2SETableDescHelper(this);	
	}
}
