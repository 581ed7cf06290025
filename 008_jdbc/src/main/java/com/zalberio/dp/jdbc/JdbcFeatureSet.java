/*
 * Turns each row of a forward-only JDBC result set into a JdbcFeature, one row per getNextFeature
 * call. Geometry comes either from a spatial column read by the GeometryReader or from a pair of
 * X/Y columns, renditions come from rendition columns, and every other column becomes an
 * attribute. The constructor derives a ResultSetTableInfo from the result set and, when the
 * table's coordinate system differs from the requested one, builds a CoordTransform used for both
 * geometry paths. When rows run out, getNextFeature logs counts and calls dispose, which closes
 * the statement or result set and hands the connection back to ConnectionFactory.
 */
package com.zalberio.dp.jdbc;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.conn.ConnectionFactory;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.graphics.Rendition;
import com.zalberio.util.Logger;
import com.zalberio.util.DoublePoint;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class JdbcFeatureSet implements FeatureSet {
    private Connection connection;
    private ResultSet resultSet = null;
    private DBLayerTableInfo tableInfo;
    private ResultSetTableInfo metaInfo;
    private GeometryReader geometryReader;
    private CoordTransform transform = null;
    private QueryParams queryParams;
    private ResultSetMetaData metaData = null;
    /**
     * Typed null constants make Java pick the Attribute.set overload for the column's type while
     * still storing a null value.
     */
    private static final Double nullDouble = null;
    private static final Integer nullInteger = null;
    private static final Short nullShort = null;
    private static final Boolean nullBoolean = null;
    /**
     * Both counters only feed the debug summary logged when the rows run out.
     */
    private int featureCount = 0;
    private int noGeometryCount = 0;

    public JdbcFeatureSet(Connection connection, ResultSet resultSet, DBLayerTableInfo info, CoordSys coordSys, GeometryReader reader, QueryParams queryParams) throws SQLException,Exception{
        this.connection = connection;
        this.resultSet = resultSet;
        tableInfo = info;
        // A null queryParams is replaced by a default instance, so the field is never null.
        this.queryParams = queryParams == null ? new QueryParams() : new QueryParams(queryParams);
        geometryReader = reader;
        metaData = resultSet.getMetaData();
        metaInfo = new ResultSetTableInfo(resultSet, info, coordSys);
        // The transform stays null when the table has no coordinate system or it already equals
        // the requested one, and points are then used as read.
        if (tableInfo.getCoordSys() != null && !tableInfo.getCoordSys().equals(coordSys)) {
            transform = new CoordTransform(tableInfo.getCoordSys(), coordSys);
        }
    }

    // Inherited documentation from FeatureSet
    public void dispose() throws Exception{
        // After the first call resultSet is null, so later calls do nothing and the connection is
        // returned to ConnectionFactory only once, even though getNextFeature disposes on its own.
        if (resultSet != null) {
            // Under JDBC, closing a Statement also closes its current ResultSet, so the result set
            // is closed directly only when it has no statement.
            Statement statement = resultSet.getStatement();
            if (statement != null) {
                statement.close();
                resultSet = null;
            } else {
                resultSet.close();
                resultSet = null;
            }
            ConnectionFactory.putConnection(connection);
        }
    }

    public Rendition getRendition(){
        return tableInfo.getLayerRendition();
    }

    // Inherited documentation from FeatureSet
    public Feature getNextFeature() throws SQLException, Exception{
        Geometry geometry = null;
        Double xPoint = null;
        Double yPoint = null;

        // At the end of the rows the set releases its resources itself and returns null to mark
        // the end.
        if (!resultSet.next()) {
            if (Logger.getLog().isDebugEnabled()) {
                Logger.getLog().debug("Total features: " + featureCount + ", features with no geometry: " + noGeometryCount);
            }
            dispose();
            return null;
        }

        JdbcFeature jdbcFeature = new JdbcFeature(metaInfo);
        ++featureCount;
        // JDBC column indices start at 1.
        for (int i = 1; i <= metaData.getColumnCount(); ++i) {
            String columnName = metaData.getColumnName(i);

            if (metaInfo.isSpatialLayer() && columnName.equalsIgnoreCase(metaInfo.getSpatialColumn())) {
                jdbcFeature.setGeometry(geometryReader.readGeometry(resultSet, i, tableInfo, transform));
            }

            else {
                // The X/Y branch runs only until a point is built. For columns X, Y, NAME: X is
                // stored and skipped, Y completes the pair and builds the point, and NAME, seen
                // once geometry is set, becomes an attribute. The continue statements keep X and Y
                // out of the attribute list. If either value is SQL NULL, no point is built.
                // JdbcFeature.getGeometry also rewinds the geometry on each check.
                if (metaInfo.isXYLayer() && jdbcFeature.getGeometry() == null) {
                    if (columnName.equalsIgnoreCase(metaInfo.getXColumn())) {
                        xPoint = new Double(resultSet.getDouble(i));
                        if (resultSet.wasNull()) {
                            xPoint = null;
                            continue;
                        }
                        if (yPoint == null) {
                            continue;
                        }
                    }
                    else if (columnName.equalsIgnoreCase(metaInfo.getYColumn())) {
                        yPoint = new Double(resultSet.getDouble(i));
                        if (resultSet.wasNull()) {
                            yPoint = null;
                            continue;
                        }
                        if (xPoint == null) {
                            continue;
                        }
                    }

                    // Read lat/lng for point feature
                    if (xPoint != null && yPoint != null) {
                        DoublePoint fPoint = new DoublePoint(xPoint, yPoint);
                        if (transform != null) {
                            // The transform is applied to fPoint before it is wrapped, so the
                            // point is stored in metaInfo's coordinate system.
                            transform.forward(fPoint);
                        }
                        geometry = new PointGeometryImpl(fPoint, metaInfo.getCoordSys());
                        jdbcFeature.setGeometry(geometry);
                        continue;
                    }
                }

                // A rendition column's string is parsed by RenditionFactory using the column type
                // recorded in metaInfo.
                if (metaInfo.hasFeatureRenditionColumn() && columnName.equalsIgnoreCase(metaInfo.getFeatureRenditionColumn())) {
                    jdbcFeature.setFeatureRendition( RenditionFactory.createRenditionFromString(resultSet.getString(i), metaInfo.getFeatureRenditionColumnType()) );
                }

                else if (metaInfo.hasLabelRenditionColumn() && columnName.equalsIgnoreCase(metaInfo.getLabelRenditionColumn())) {
                    jdbcFeature.setLabelRendition( RenditionFactory.createRenditionFromString(resultSet.getString(i), metaInfo.getLabelRenditionColumnType()) );
                }

                // Read any other column as an attribute
                else {
                    // Attributes are added in column order, so an attribute's index is its column
                    // position minus any geometry and rendition columns before it.
                    jdbcFeature.addAttribute(readAttribute(columnName, i));
                }
            }
        }

        // Set Primary key
        int[] keyIndices = metaInfo.getPrimaryKeyInfo();
        // The key indices are used directly as positions in the attribute list, not in the result
        // set. With an empty array no key is set, and getPrimaryKey returns null.
        if (keyIndices.length > 0) {
            Attribute[] keyAtts = new Attribute[keyIndices.length];
            for (int i = 0; i < keyIndices.length; ++i) {
                keyAtts[i] = jdbcFeature.getAttribute(keyIndices[i]);
            }
            jdbcFeature.setPrimaryKey(new PrimaryKey(keyAtts));
        }

        if (jdbcFeature.getGeometry() == null) {
            noGeometryCount++;
        }

        return jdbcFeature;
    }

    // Read an attribute from the feature; the switch is on the table info's column type codes
    private Attribute readAttribute(String colName, int colIndx) throws Exception{
        Attribute attribute = new Attribute();

        // JDBC primitive getters return 0 or false for SQL NULL, so each numeric and boolean case
        // checks wasNull and stores a typed null instead.
        switch (metaInfo.getColumnType(colName)) {

            case 1:
                attribute.set(resultSet.getBoolean(colIndx));
                if (resultSet.wasNull()) {
                    attribute.set(nullBoolean);
                }
            break;

            case 2:
            case 4:
                attribute.set(resultSet.getInt(colIndx));
                if (resultSet.wasNull()) {
                    attribute.set(nullInteger);
                }
            break;

            case 3:
                attribute.set(resultSet.getShort(colIndx));
                if (resultSet.wasNull()) {
                    attribute.set(nullInteger);
                }
            break;

            case 5:
            case 6:
            case 9:
                attribute.set(resultSet.getDouble(colIndx));
                if (resultSet.wasNull()) {
                    attribute.set(nullDouble);
                }
            break;

            case 7:
            {
                // Trim white space from string data
                String val = resultSet.getString(colIndx);
                // A NULL string column becomes an empty string rather than a null attribute.
                attribute.set(  (val != null) ? val.trim() : "");
            }
            break;

            case 8:
                // getDate already returns null for SQL NULL, so no wasNull check is made.
                attribute.set(resultSet.getDate(colIndx));
            break;

            default:
                // One column with an unrecognised type code makes the whole getNextFeature call
                // fail.
                throw new Exception("Feature column: " + colName + ", has unknown data type: " + metaInfo.getColumnType(colName));
        }

        return attribute;
    }

    // Inherited documentation from FeatureSet
    public TableInfo getTableInfo() {
        return metaInfo;
    }

    // Inherited documentation from FeatureSet
    public boolean isRewindable() {
        // The result set is read once, forward only, and rewind always throws.
        return false;
    }

    // Inherited documentation from FeatureSet
    public void rewind() throws Exception{
        throw new Exception("This FeatureSet is not rewindable");
    }
}
