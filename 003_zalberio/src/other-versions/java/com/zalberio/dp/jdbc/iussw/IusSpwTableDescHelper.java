package com.zalberio.dp.jdbc.iussw;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.jdbc.DBTableDescHelper;
import com.zalberio.dp.jdbc.RenditionType;

import java.io.Serializable;

/** <p/>
 * TableDescConstructorHelper for an Informix implementation of Spatial Warehouse
 *
 * @see com.zalberio.dp.jdbc.DBTableDescHelper
 */
public class IusSpwTableDescHelper extends DBTableDescHelper implements Serializable {

    /**
     * Constructor to create an Ius SW TableDescHelper.
     * @param tableName the name of the table to query from
     * @param updatable set to true to allow updates to the dp
     * @param spatialColumn the name of the spatial property column
     * @param idColumn the name of the key property column
     * @param renditionType the RenditionType of the spatial column
     * @param coordsys the CoordSys of the spatial data
     * @param extraColumns an array of column names to allow query on
     * @param tableQualifier qualifier for the spatial table
     * @throws IllegalArgumentException if any arguments are invalid
     */
    public IusSpwTableDescHelper(String tableName,
                                 boolean updatable,
                                 String spatialColumn,
                                 String idColumn,
                                 RenditionType renditionType,
                                 CoordSys coordsys,
                                 String[] extraColumns,
                                 String tableQualifier)
            throws IllegalArgumentException {

        // The where clause is null and the filter rendition is none; the dimension count is fixed
        // at 2. Note that coordsys comes before extraColumns in this class, unlike in the DB2
        // helper.
        a(tableName, updatable, spatialColumn, idColumn, renditionType, null, com.zalberio.dp.RenditionType.none, coordsys,
                2, extraColumns, tableQualifier);
    }


    /**
     * Constructor to create a  Ius SW TableDescHelper.
     * @param tableName the name of the table to query from
     * @param updatable set to true to allow updates to the dp
     * @param spatialColumn the name of the spatial property column
     * @param idColumn the name of the key property column
     * @param renditionType the RenditionType of the spatial column
     * @param whereClause the where filter to apply to property queries, allows for very simple vertical and horizontal
     *                    filtering. may be null
     * @param filterRendType the RenditionType of the features returned from the where clause tha aplpy to queries on property data
     * @param coordsys the CoordSys of the spatial data
     * @param extraColumns an array of column names to allow query on
     * @param tableQualifier qualifier for the spatial table
     * @throws IllegalArgumentException if any arguments are invalid
     */
    public IusSpwTableDescHelper(String tableName,
                                 boolean updatable,
                                 String spatialColumn,
                                 String idColumn,
                                 com.zalberio.dp.RenditionType renditionType,
                                 String whereClause,
                                 com.zalberio.dp.RenditionType filterRendType,
                                 CoordSys coordsys,
                                 String[] extraColumns,
                                 String tableQualifier)
            throws IllegalArgumentException {

        // The same as the constructor without a filter, but whereClause and filterRendType are
        // passed through; dims stays 2.
        a(tableName, updatable, spatialColumn, idColumn, renditionType, whereClause, filterRendType, coordsys,
                2, extraColumns,tableQualifier);
    }


    /**
     * Constructor to create a new  Ius SW NT TableDescHelper
     * @param tableName the name of the table to query from
     * @param extraColumns an array of column names to allow query on
     * @param spatialColumn the name of the spatial property column, this may not be null
     * @param idColumn the name of the key property column
     * @param renditionType the RenditionType of the spatial column
     * @param coordsys the CoordSys of the spatial data
     * @throws IllegalArgumentException if spatialColumn is null or any other argument is invalid
     */
    public IusSpwTableDescHelper(String tableName,
                                 String[] extraColumns,
                                 String spatialColumn,
                                 String idColumn,
                                 RenditionType renditionType,
                                 CoordSys coordsys)
            throws IllegalArgumentException {
        // Only the non-updatable constructors check spatialColumn locally before calling the base
        // class.
        if (spatialColumn == null) {
            throw new IllegalArgumentException("Required constructor argument spatialColumn cannot be null.");
        }
        // This overload has no updatable flag or qualifier and calls a different base method.
        a(tableName, extraColumns, spatialColumn, idColumn, renditionType, null, com.zalberio.dp.RenditionType.none, coordsys,
                2);
    }

    /**
     * Constructor to create a new  Ius SW TableDescHelper
     * @param tableName the name of the table to query from
     * @param extraColumns an array of column names to allow query on
     * @param spatialColumn the name of the spatial property column, this may not be null
     * @param idColumn the name of the key property column
     * @param renditionType the RenditionType of the spatial column
     * @param whereClause the where filter to apply to property queries, allows for very simple vertical and horizontal
     *                    filtering. may be null
     * @param filterRendType the RenditionType of the features returned from the where clause tha aplpy to queries on property data
     * @param coordsys the CoordSys of the spatial data
     * @throws IllegalArgumentException if spatialColumn is null or any other argument is invalid
     */
    public IusSpwTableDescHelper(String tableName,
                                 String[] extraColumns,
                                 String spatialColumn,
                                 String idColumn,
                                 com.zalberio.dp.RenditionType renditionType,
                                 String whereClause,
                                 com.zalberio.dp.RenditionType filterRendType,
                                 CoordSys coordsys)
            throws IllegalArgumentException {
        // The check is done first so nothing is initialised when it fails.
        if (spatialColumn == null) {
            throw new IllegalArgumentException("Required constructor argument spatialColumn cannot be null.");
        }
        // The same as the overload without a filter, with the given whereClause and
        // filterRendType; dims stays 2.
        a(tableName, extraColumns, spatialColumn, idColumn, renditionType, whereClause, filterRendType, coordsys,
                2);
    }


    /**
     * Default constructor.
     */
    public IusSpwTableDescHelper() {
    }

    /**
     * Copy constructor.
     * @param copyFrom the DBTableDescHelper to copy
     */
    public IusSpwTableDescHelper(IusSpwTableDescHelper copyFrom){
        // The copy keeps the Informix subclass type, which getCopy relies on.
        super(copyFrom);
    }

    /**
     * @return a new instance of this class copied from this one.
     */
    public DBTableDescHelper getCopy(){return new IusSpwTableDescHelper(this);}


}
