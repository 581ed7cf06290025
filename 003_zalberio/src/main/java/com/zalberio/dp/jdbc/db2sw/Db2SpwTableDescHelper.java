package com.zalberio.dp.jdbc.db2sw;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.jdbc.DBTableDescHelper;

import java.io.Serializable;

/** <p/>
 * TableDescConstructorHelper for a Db2 implementation of Spatial Warehouse
 *
 * @see com.zalberio.dp.jdbc.DBTableDescHelper
 */
public class Db2SpwTableDescHelper extends DBTableDescHelper implements Serializable{

    /**
     * Constructor to create a  Db2 SW TableDescHelper.
     * @param tableName the name of the table to query from
     * @param updatable set to true to allow updates to the dp
     * @param extraColumns an array of column names to allow query on
     * @param spatialColumn the name of the spatial property column
     * @param idColumn the name of the key property column
     * @param renditionType the RenditionType of the spatial column
     * @param coordsys the CoordSys of the spatial data
     * @param tableQualifier qualifier for the spatial table
     * @throws IllegalArgumentException if any arguments are invalid
     */
    public Db2SpwTableDescHelper(String tableName,
                                 boolean updatable,
                                 String[] extraColumns,
                                 String spatialColumn,
                                 String idColumn,
                                 RenditionType renditionType,
                                 CoordSys coordsys,
                                 String tableQualifier)
            throws IllegalArgumentException {

        // The where clause is null and the filter rendition is none; the dimension count is fixed
        // at 2 for every constructor in this class.
        configureTable(tableName, updatable, spatialColumn, idColumn, renditionType, null, RenditionType.none, coordsys,
                2, extraColumns, tableQualifier);
    }


    /**
     * Constructor to create a  Db2 SW TableDescHelper.
     * @param tableName the name of the table to query from
     * @param updatable set to true to allow updates to the dp
     * @param extraColumns an array of column names to allow query on
     * @param spatialColumn the name of the spatial property column
     * @param idColumn the name of the key property column
     * @param renditionType the RenditionType of the spatial column
     * @param whereClause the where filter to apply to property queries, allows for very simple vertical and horizontal
     *                    filtering. may be null
     * @param filterRendType the RenditionType of the features returned from the where clause tha aplpy to queries on property data
     * @param coordsys the CoordSys of the spatial data
     * @param tableQualifier qualifier for the spatial table
     * @throws IllegalArgumentException if any arguments are invalid
     */
    public Db2SpwTableDescHelper(String tableName,
                                 boolean updatable,
                                 String[] extraColumns,
                                 String spatialColumn,
                                 String idColumn,
                                 RenditionType renditionType,
                                 String whereClause,
                                 RenditionType filterRendType,
                                 CoordSys coordsys,
                                 String tableQualifier)
            throws IllegalArgumentException {

        // Same as the constructor without a filter, except that whereClause and filterRendType are
        // passed through; dims stays 2.
        configureTable(tableName, updatable, spatialColumn, idColumn, renditionType, whereClause, filterRendType, coordsys,
                2, extraColumns, tableQualifier);
    }


    /**
     * Constructor to create a new NT TableDescHelper
     * @param tableName the name of the table to query from
     * @param extraColumns an array of column names to allow query on
     * @param spatialColumn the name of the spatial property column, this may not be null
     * @param idColumn the name of the key property column
     * @param renditionType the RenditionType of the spatial column
     * @param coordsys the CoordSys of the spatial data
     * @throws IllegalArgumentException if spatialColumn is null or any other argument is invalid
     */
    public Db2SpwTableDescHelper(String tableName,
                                       String[] extraColumns,
                                       String spatialColumn,
                                       String idColumn,
                                       RenditionType renditionType,
                                       CoordSys coordsys)
            throws IllegalArgumentException {
        // Only these non-updatable constructors check spatialColumn themselves, before any state
        // is set; the updatable ones leave validation to the base class.
        if (spatialColumn == null) {
            throw new IllegalArgumentException("Required constructor argument spatialColumn cannot be null.");
        }
        // This overload takes no updatable flag or table qualifier, and calls a different base
        // method from the updatable constructors.
        configureQuery(tableName, extraColumns, spatialColumn, idColumn, renditionType, null, RenditionType.none, coordsys,
        2);
    }

    /**
     * Constructor to create a new Db2 SW TableDescHelper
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
    public Db2SpwTableDescHelper(String tableName,
                                  String[] extraColumns,
                                  String spatialColumn,
                                  String idColumn,
                                  RenditionType renditionType,
                                  String whereClause,
                                  RenditionType filterRendType,
                                  CoordSys coordsys)
            throws IllegalArgumentException {
        // Checked here so the exception carries a specific message before the base class sees the
        // arguments.
        if (spatialColumn == null) {
            throw new IllegalArgumentException("Required constructor argument spatialColumn cannot be null.");
        }
        // The argument order differs from the updatable overload: extraColumns comes second here.
        configureQuery(tableName, extraColumns, spatialColumn, idColumn, renditionType, whereClause, filterRendType, coordsys,
                2);
    }


    /**
     * Default constructor.
     */
    public Db2SpwTableDescHelper() {
    }

    /**
     * Copy constructor.
     * @param copyFrom the DBTableDescHelper to copy
     */
    public Db2SpwTableDescHelper(Db2SpwTableDescHelper copyFrom){
        // The copy keeps this subclass type, so getCopy and getDefaultKey stay specific to this
        // class.
        super(copyFrom);
    }

    /**
     * @return a new instance of this class copied from this one.
     */
    public DBTableDescHelper getCopy(){return new Db2SpwTableDescHelper(this);}


    /**
     * @return the default key column name
     */
    public String getDefaultKey(){
        // Used as the key column name when none is given.
        return ("SW_MEMBER");
    }


}
