/*
 * Serves a seamed table, one logical table built from many leaf tables, on top of an index
 * DataProvider whose rows name each leaf in a TABLE column. Each query method except column
 * statistics only wraps its arguments in a SeamedFeatureSet. That feature set reads the index and
 * then runs the same query against each listed leaf through the same index provider. getTableInfo
 * describes the whole seamed table with the schema of the first leaf that answers, adds a
 * table_name column and makes it part of the primary key. The bounds and coordinate system given
 * at construction are used only there.
 */
package com.zalberio.dp.seamed;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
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
import com.zalberio.dp.util.RegionFactory;
import com.zalberio.dp.util.GeometryImpl;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.util.Logger;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.util.List;

import org.apache.commons.logging.Log;

final public class SeamedDataProvider
		implements DataProvider
	{
	// Index DataProvider
	protected final DataProvider m_indexDP;

	// Parent Bounds and Coordinate System
	private final DoubleRect m_parentBounds;
	/**
	 * Bounds and system of the whole seamed table; getTableInfo maps the bounds from this system
	 * into the leaf's system.
	 */
	private final CoordSys m_parentCoordSys;


	/**
		Public Constuctor

		@param indexDP the Index DataProvider
		@param bounds the bounds of the seamed table
		@param cs the coordinate system of the seamed table
	*/
	public SeamedDataProvider(final DataProvider indexDP,final DoubleRect bounds,
                            final CoordSys cs)
		throws Exception 
    {
		m_indexDP = indexDP;
		m_parentBounds = bounds;
		m_parentCoordSys = cs;
	}


	/**
		Frees the resources of this Data Provider by disposing the index
		Data Provider.
	*/
	public void dispose()
		throws Exception
	{
		m_indexDP.dispose();
	}

	/**
		Gets all features
		@param   thdl          Table description of the seamed table
		@param   fieldsRequested     Names of the fields in the resulting Feature Set
		@param   desiredCs     Coordinate System of the search geometries/return geometries
		@param   qp            Query parameters
		@return  Features
		@exception  java.lang.Exception  if table request fails
	*/
	public FeatureSet queryAll(final TableDescHelper thdl,
		final String[] fieldsRequested, final CoordSys desiredCs, final QueryParams qp)
		throws Exception 
    {
		// Both search arguments are null, so the feature set has no criterion and each leaf gets
		// queryAll.
		return new SeamedFeatureSet(this, thdl, fieldsRequested, desiredCs, null, null, qp);
	}

	public FeatureSet queryInRect(final TableDescHelper thdl,
		final String[] fieldsRequested, final CoordSys desiredCs, final DoubleRect rect,
		final QueryParams qp) throws Exception 
    {
		// The rectangle is in desiredCs and filters the index rows first, then each opened leaf.
		return new SeamedFeatureSet(this, thdl, fieldsRequested, rect, desiredCs, qp);
	}

	public FeatureSet queryInRadius(final TableDescHelper thdl,
		final String[] fieldsRequested, final CoordSys desiredCs, final DoublePoint pt,
		final double radius, final Unit unit, final QueryParams qp)
		throws Exception 
    {
		// A radius search becomes a region search: a circular region in desiredCs is built from
		// point, radius and unit, then handled like queryInRegion.
		GeometryImpl geom = RegionFactory.CreateCircularRegion(desiredCs, pt, radius, unit);
		return new SeamedFeatureSet(this, thdl, fieldsRequested, geom, desiredCs, qp);
	}

	public FeatureSet queryInRegion(final TableDescHelper thdl,
		final String[] fieldsRequested, final CoordSys desiredCs, final Geometry geom,
		final QueryParams qp) throws Exception 
    {
		return new SeamedFeatureSet(this, thdl, fieldsRequested, geom, desiredCs, qp);
	}

	public FeatureSet queryAtPoint(final TableDescHelper thdl,
		final String[] fieldsRequested, final CoordSys desiredCs, final DoublePoint pt,
		final CoordSys scrCs, final QueryParams qp)
		throws Exception 
    {
		// The screen coordinate system is passed on to both the index point query and each leaf
		// point query.
		return new SeamedFeatureSet(this, thdl, fieldsRequested, pt,
									desiredCs, scrCs, qp);
	}

	public FeatureSet queryByPrimaryKey(final TableDescHelper thdl,
		final String[] fieldsRequested, final CoordSys desiredCs,
		final PrimaryKey[] primaryKeys, final QueryParams qp)
		throws Exception 
    {
		// Each key must end with the leaf table name; the feature set skips the index and queries
		// the named leaves directly.
		return new SeamedFeatureSet(this, thdl, fieldsRequested, desiredCs, primaryKeys, qp);
	}

	public FeatureSet queryByAttribute(final TableDescHelper thdl,
		final String[] fieldsRequested, final CoordSys desiredCs, final Attribute attr,
		final String fieldName, final QueryParams qp) throws Exception 
    {
		return new SeamedFeatureSet(this, thdl, fieldsRequested, desiredCs, attr, fieldName, qp);
	}

	public FeatureSet queryByAttributes(final TableDescHelper thdl,final CoordSys cs,
     final List columns, final List fields, final List ops, final List values,
    final QueryParams qp) throws Exception {

        // There is no separate field array here: the columns list both shapes the result TableInfo
        // and is sent to each leaf.
        return new SeamedFeatureSet(this, thdl, cs, columns, fields, ops, values, qp);

     }

    public ColumnStatistics queryForColumnStatistics(final TableDescHelper thdl,
		final String columnName, final QueryParams qp) throws Exception 
    {
		// Statistics are not combined across leaves; callers always get this exception.
		throw new Exception("Can't get column statistics for a column in a " +
							"seamed table.");
	}

	/**
		Get table information
		@param   thdl   Table description of the seamed table
		@return  Information about the requested table
		@exception  java.lang.Exception  if getTableInfo fails
	*/
	public TableInfo getTableInfo(final TableDescHelper thdl)
		throws Exception 
    {
		TableInfo retinfo = null;
		final String parentName = thdl.getTableName();
		final QueryParams qp = new QueryParams(QueryParams.ALL_PARAMS);
		// Only the TABLE attribute of the index rows is read, so geometry and raster are switched
		// off.
		qp.setGeometry(false);
		qp.setRaster(false);
		FeatureSet names = m_indexDP.queryAll(thdl, new String[] { "TABLE" },
                                    CoordSys.longLatDatumless, qp);
		Feature namerec;

		// Leaves are tried in index order; the first whose info can be read supplies the schema
		// for the whole seamed table, and a failing leaf is only logged at debug level.
		while ((namerec = names.getNextFeature()) != null) {
			final Attribute name = namerec.getAttribute(0);

			SeamedTableDescHelper usethdh = new SeamedTableDescHelper();
			usethdh.setTableName(name.getString());
			try {
				retinfo = m_indexDP.getTableInfo(usethdh);
				break;
			} catch (Exception ex) {

				final Log log = Logger.getLog();
				if (log.isDebugEnabled()) {
					log.debug(ex.getMessage());
				}
			}
		}
		// Reached after both loop exits, the normal end and the break, so the index set is
		// disposed either way.
		names.dispose();

		// Either no leaf answered or the index had no rows.
		if (retinfo == null)
		{
			String msg = "cannot get TableInfo for seamed table";
			if(parentName != null)
			{
				msg = msg + " " + parentName;
			}
			throw new Exception(msg);
	    }

		int i, n = retinfo.getColumnCount();
		// One extra slot holds the table_name column after the leaf columns; a leaf with 3 columns
		// yields 4, with table_name at index 3.
		String[] colname = new String[n+1];
		int[] coltype = new int[n+1];
		for (i = 0; i < n; ++i) {
			colname[i] = retinfo.getColumnName(i);
			coltype[i] = retinfo.getColumnType(i);
		}
		colname[n] = SeamedDataProvider.TABLE_NAME;
		// column type code of the added table name column
		coltype[n] = 7;


		// Copy and adjust the primary key.
		int[] keyinfo = retinfo.getPrimaryKeyInfo();
		// Leaf key column indexes are kept and the table_name index n is appended, so leaf key [0]
		// with n = 3 becomes [0, 3]; a leaf without key info gets just [n].
		final int ki = (keyinfo != null) ? keyinfo.length : 0;
		int[] ukeyinfo = new int[ki + 1];
		if (ki > 0)
			System.arraycopy(keyinfo, 0, ukeyinfo, 0, ki);
		ukeyinfo[ki] = n;

		// The leaf's coordinate system becomes the seamed table's, so the parent bounds must be
		// expressed in it.
		CoordSys cs = retinfo.getCoordSys();

		// Parent bounds are transformed on a copy from the constructor's system into the leaf
		// system, so forward never receives the stored bounds.
		CoordTransform ct = new CoordTransform(m_parentCoordSys,
                                               cs);
		DoubleRect rect = new DoubleRect(m_parentBounds);
		ct.forward(rect);

		// The result combines the caller's table name, the widened columns and key, the leaf's
		// raster flag and the transformed bounds.
		retinfo = new TableInfoImpl(parentName, cs, colname, coltype,
						n+1, ukeyinfo, retinfo.hasRaster(), rect);

		return (retinfo);
	}

    public static void clearTableInfoCache() {
    }


    /**
     * Name of the appended column that carries each feature's leaf table; SeamedFeatureSet keeps
     * it last in its column list.
     */
    protected static final String TABLE_NAME = "table_name";

}
