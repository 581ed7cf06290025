package com.zalberio.dp;

import com.zalberio.coordsys.CoordSys;

/**
 * A data provider that also searches a region with a where clause.
 */
public interface DataProviderEX extends DataProvider
{
	public FeatureSet queryInRegion(TableDescHelper tableDescHelper, String[] columns, CoordSys coordSys,
			Geometry region, String where, QueryParams params) throws Exception;

}
