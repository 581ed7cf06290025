/*
 * Describes a table or a query layer for this provider, passing the fixed value 2 to the base
 * configuration in both forms. The first constructor configures a plain table, while the second
 * configures a query layer and requires a spatial column. The copy constructor backs getCopy,
 * which returns a new instance of this same class.
 */
package com.zalberio.dp.jdbc.sqlserversw;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.jdbc.DBTableDescHelper;

import java.io.Serializable;

public class SQLServerSpwTableDescHelper extends DBTableDescHelper implements Serializable
{
	public SQLServerSpwTableDescHelper(String alias, String exId, boolean isEditable, String[] familyTables,
			String exGeometryColName, String labelColumn, RenditionType type, String tableName,
			RenditionType labelType, CoordSys sourceCrs) throws IllegalArgumentException {
        super();
        this.configureTable(alias, isEditable, exGeometryColName, labelColumn, type, tableName, labelType, sourceCrs, 2, familyTables, exId);
	}

    public SQLServerSpwTableDescHelper(String alias, String[] familyTables,
            String exGeometryColName, String exId, RenditionType type,
            String tableName, RenditionType labelType,
            CoordSys sourceCrs) throws IllegalArgumentException
    {
        // The check runs before configureQuery, so a missing spatial column fails at once with an
        // IllegalArgumentException.
        if (exGeometryColName == null)
        {
            throw new IllegalArgumentException(
                    "Required constructor argument spatialColumn cannot be " +
                            "null.");
        }

        this.configureQuery(
                alias, familyTables, exGeometryColName, exId, type, tableName,
                labelType, sourceCrs, 2);
    }

    public SQLServerSpwTableDescHelper(SQLServerSpwTableDescHelper source)
	{
		super(source);
	}

	public com.zalberio.dp.jdbc.DBTableDescHelper getCopy()
	{
		return new SQLServerSpwTableDescHelper(this);
	}


}
