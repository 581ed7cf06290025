package com.zalberio.dp.jdbc.oraso;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.jdbc.DBTableDescHelper;
import com.zalberio.dp.jdbc.RenditionType;

import java.io.Serializable;

/** <p/>
 * TableDescConstructorHelper for Oracle Spatial
 *
 * @see com.zalberio.dp.jdbc.DBTableDescHelper
 */
public class OraSoTableDescHelper extends DBTableDescHelper implements Serializable {

    /**
     * Constructor to create a NT TableDescHelper.
     * @param tableName the name of the table to query from
     * @param updatable set to true to allow updates to the dp
     * @param extraColumns an array of column names to allow query on
     * @param spatialColumn the name of the spatial property column
     * @param idColumn the name of the key property column
     * @param renditionType the RenditionType of the spatial column
     * @param coordsys the CoordSys of the spatial data
     * @param dims the number of dimentions eg. 2d, 3d etc
     * @param tableQualifier qualifier for the spatial table
     * @throws IllegalArgumentException if any arguments are invalid
     */
    public OraSoTableDescHelper(String tableName,
                                   boolean updatable,
                                   String[] extraColumns,
                                   String spatialColumn,
                                   String idColumn,
                                   RenditionType renditionType,
                                   CoordSys coordsys,
                                   int dims,
                                   String tableQualifier){

        // Unlike the other spatial helpers, dims is supplied by the caller. The where clause is
        // null and the filter rendition is none.
        a(tableName, updatable, spatialColumn, idColumn, renditionType, null, com.zalberio.dp.RenditionType.none, coordsys, dims, extraColumns,tableQualifier);
    }


    /**
     * Constructor to create a NT TableDescHelper.
     * @param tableName the name of the table to query from
     * @param updatable set to true to allow updates to the dp
     * @param extraColumns an array of column names to allow query on
     * @param spatialColumn the name of the spatial property column
     * @param idColumn the name of the key property column
     * @param renditionType the RenditionType of the spatial column
     * @param whereClause the where filter to apply to property queries, allows for very simple vertical and horizontal
     *                    filtering. may be null
     * @param filterRendType the RendtionType of the features returned from the where clause tha aplpy to queries on property data
     * @param coordsys the CoordSys of the spatial data
     * @param dims the number of dimentions eg. 2d, 3d etc
     * @param tableQualifier qualifier for the spatial table
     * @throws IllegalArgumentException if any arguments are invalid
     */
    public OraSoTableDescHelper(String tableName,
                                   boolean updatable,
                                   String[] extraColumns,
                                   String spatialColumn,
                                   String idColumn,
                                   com.zalberio.dp.RenditionType renditionType,
                                   String whereClause,
                                   com.zalberio.dp.RenditionType filterRendType,
                                   CoordSys coordsys,
                                   int dims,
                                   String tableQualifier){

        // The same as the constructor without a filter, but whereClause and filterRendType are
        // passed through.
        a(tableName, updatable, spatialColumn, idColumn, renditionType, whereClause, filterRendType, coordsys, dims, extraColumns,tableQualifier);
    }


    /**
     * Constructor to create a NT TableDescHelper for Oracle Spatial
     * @param tableName the name of the table to query from
     * @param extraColumns an array of column names to allow query on
     * @param spatialColumn the name of the spatial property column, this may not be null
     * @param idColumn the name of the key property column
     * @param renditionType the RenditionType of the spatial column
     * @param coordsys the CoordSys of the spatial data
     * @param dims the number of dimentions eg. 2d, 3d etc
     * @throws IllegalArgumentException if spatialColumn is null or any other argument is invalid
     */
    public OraSoTableDescHelper(String tableName,
                                   String[] extraColumns,
                                   String spatialColumn,
                                   String idColumn,
                                   RenditionType renditionType,
                                   CoordSys coordsys,
                                   int dims){
        // Only the non-updatable constructors check spatialColumn here, before any state is set.
        if (spatialColumn == null) {
            throw new IllegalArgumentException("Required constructor argument spatialColumn cannot be null.");
        }
        // This overload has no updatable flag or qualifier and calls a different base method from
        // the updatable constructors.
        a(tableName, extraColumns, spatialColumn, idColumn, renditionType, null, com.zalberio.dp.RenditionType.none, coordsys, dims);
    }

    /**
     * Constructor to create a NT TableDescHelper for Oracle Spatial
     * @param tableName the name of the table to query from
     * @param extraColumns an array of column names to allow query on
     * @param spatialColumn the name of the spatial property column, this may not be null
     * @param idColumn the name of the key property column
     * @param renditionType the RenditionType of the spatial column
     * @param whereClause the where filter to apply to property queries, allows for very simple vertical and horizontal
     *                    filtering. may be null
     * @param filterRendType the RendtionType of the features returned from the where clause tha aplpy to queries on property data
     * @param coordsys the CoordSys of the spatial data
     * @param dims the number of dimentions eg. 2d, 3d etc
     * @throws IllegalArgumentException if spatialColumn is null or any other argument is invalid
     */
    public OraSoTableDescHelper(String tableName,
                                   String[] extraColumns,
                                   String spatialColumn,
                                   String idColumn,
                                   com.zalberio.dp.RenditionType renditionType,
                                   String whereClause,
                                   com.zalberio.dp.RenditionType filterRendType,
                                   CoordSys coordsys,
                                   int dims){
        // The check runs first so a failure leaves nothing initialised.
        if (spatialColumn == null) {
            throw new IllegalArgumentException("Required constructor argument spatialColumn cannot be null.");
        }
        // The same as the overload without a filter, with the given whereClause and
        // filterRendType.
        a(tableName, extraColumns, spatialColumn, idColumn, renditionType, whereClause, filterRendType, coordsys, dims);
    }

    /**
     * Default constructor.
     */
    public OraSoTableDescHelper() {
    }

    /**
     * Copy constructor.
     * @param copyFrom the DBTableDescHelper to copy
     */
    public OraSoTableDescHelper(OraSoTableDescHelper copyFrom){
        // The copy keeps the Oracle subclass type, which getCopy relies on.
        super(copyFrom);
    }

    /**
     * @return a new instance of this class copied from this one.
     */
    public DBTableDescHelper getCopy(){return new OraSoTableDescHelper(this);}

}
