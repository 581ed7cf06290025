/*
 * Describes a DB2 SpatialWare layer for the provider in one of three ways. A table form carries
 * owner and quoting flags through configureTable. A query form goes through configureQuery and
 * must name a spatial column. A copy form copies another description, and getCopy uses it.
 */
package com.zalberio.dp.jdbc.db2spw;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.jdbc.DBTableDescHelper;
import com.zalberio.util.Verify;

/**
 * Description of a table linked through the DB2 SpatialWare data provider.
 */
public class Db2SpwTableDescHelper extends DBTableDescHelper
{
    public Db2SpwTableDescHelper(final String tableName, final String tableOwner, final boolean useQuotes,
                             final String[] xColumnNames, final String geomColName,
                             final String defaultRenderColName, final RenditionType defaultRenderType,
                             String defaultStyleColName, RenditionType defaultStyleType, CoordSys coordSys)
    {
        // Only this form takes an owner and useQuotes, which Db2SpwLayerTableInfo later uses for
        // rtree lookup and quoting; the geometry column name is not checked here.
        configureTable(tableName, useQuotes, geomColName, defaultRenderColName, defaultRenderType, defaultStyleColName, defaultStyleType, coordSys, 2, xColumnNames, tableOwner);
    }

    public Db2SpwTableDescHelper(final String tableName, final String[] xColumnNames,
                             final String geomColName, final String defaultRenderColName,
                             final RenditionType defaultRenderType, final String defaultStyleColName,
                             final RenditionType defaultStyleType,
                             final CoordSys coordSys)
    {
    	// The query form rejects a null spatial column name before configuring.
    	Verify.notNull(geomColName, "spatialColumn");
        configureQuery(tableName, xColumnNames, geomColName, defaultRenderColName, defaultRenderType, defaultStyleColName, defaultStyleType, coordSys, 2);
    }

    public Db2SpwTableDescHelper(final Db2SpwTableDescHelper toCopy)
    {
    	super(toCopy);
    }

    /**
     * Copies through the copy constructor, so the copy keeps this subclass type rather than the
     * base DBTableDescHelper.
     */
    public DBTableDescHelper getCopy()
    {
        return new Db2SpwTableDescHelper(this);
    }
}
