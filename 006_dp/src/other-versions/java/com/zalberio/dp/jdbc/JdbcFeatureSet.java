/*
 * Turns each row of a forward-only JDBC result set into a JdbcFeature. Geometry comes either from
 * the spatial column through the geometry reader or from a point built out of the X and Y columns.
 * Rendition columns are parsed into feature or label renditions. Every other column becomes an
 * attribute in column order, and the primary key is then assembled from those attributes. When the
 * rows run out, the set disposes itself, which closes the statement or result set and hands the
 * connection back to ConnectionFactory.
 */
package com.zalberio.dp.jdbc;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.conn.ConnectionFactory;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.graphics.Rendition;
import com.zalberio.mapj.MapJLog;
import com.zalberio.util.DoublePoint;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class JdbcFeatureSet implements FeatureSet
{
	private Connection connection;
	private ResultSet resultSet 							= null;
	private DBLayerTableInfo layerInfo;
	private QueryTableInfo tableInfo;
	private GeometryReader geometryReader;
	private CoordTransform coordTransform 		= null;
	
	private QueryParams queryParams;
	private ResultSetMetaData metaData				= null;
	
	/**
	 * Typed null constants let Attribute.set pick the overload for the column's type when storing
	 * SQL NULL.
	 */
	private static final Double  nullDouble		= null;
	private static final Integer nullInteger	= null;
	private static final Short   nullShort		= null;
	private static final Boolean nullBoolean	= null;
	
	/**
	 * These counters only feed the debug summary logged at the end of the rows.
	 */
	private int featureCount = 0;
	private int noGeometryCount = 0;
	
	public JdbcFeatureSet(
			Connection conn,
			ResultSet rs,
			DBLayerTableInfo layerInfo,
			CoordSys requestCoordSys,
			GeometryReader geometryReader,
			QueryParams params)
	throws SQLException, Exception
	{
		this.connection = conn;
		this.resultSet = rs;
		this.layerInfo = layerInfo;
		// A null argument becomes a default QueryParams, so queryParams is never null.
		this.queryParams = (params == null) ? new QueryParams() : new QueryParams(params);
		this.geometryReader = geometryReader;
		// Metadata is fetched once and reused for the column count and names of every row.
		metaData = rs.getMetaData();
		
		tableInfo = new QueryTableInfo(rs, layerInfo, requestCoordSys);
		
		// A transform exists only when the layer has a coordinate system that differs from the
		// requested one. Otherwise coordTransform stays null and geometries are used as read.
		if (layerInfo.getCoordSys() != null && !layerInfo.getCoordSys().equals(requestCoordSys) ) 
		{
			coordTransform = new CoordTransform(layerInfo.getCoordSys(),requestCoordSys);
		}
	}

	//============================================================================================
	//Disposable Methods
	//============================================================================================
    /**
     * Disposes this object and frees any associated resources
     * @throws Exception if unable to access an underlying resource like a network connection
     */
	public void dispose() throws Exception
	{
		if (resultSet != null)
		{
            // Closing the statement also closes its result set under JDBC rules. Since resultSet
            // is set to null in both branches, a second dispose does nothing and the connection is
            // returned only once.
            Statement stmt = resultSet.getStatement(); 
            if (stmt != null)
            {            
                stmt.close();
                resultSet = null;
            }
            else
            {
                resultSet.close();
                resultSet = null;
            }
			ConnectionFactory.putConnection(connection);
		}
	}
	//============================================================================================
	//Feature Set Related Methods
	//============================================================================================
	/**
	 * gets the next feature in the set
	 * @return the next feature in the set
	 * @exception SQLException if unable get next feature
     * @exception Exception if a specific feature construction exception occurs
	 */
	public Feature getNextFeature() throws SQLException, Exception
	{
		Object obj = null;
		
		Double x = null;
		Double y = null;

		// At the end of the rows the set releases its resources before returning the null end
		// marker.
		if (resultSet.next() == false) {
			if(MapJLog.getLog().isDebugEnabled())
				MapJLog.getLog().debug("Total features: " + featureCount + ", features with no geometry: " + noGeometryCount);
	        this.dispose();
			return null;
		}
		//Read in attribute data into Feature
		JdbcFeature newFeature = new JdbcFeature(tableInfo);
		featureCount++;
		for (int i = 1; i <= metaData.getColumnCount(); i++) {
			String columnName = metaData.getColumnName(i);

			// A match on the spatial column sets the geometry, and that column is never added as
			// an attribute.
			if (tableInfo.isSpatialLayer() &&
				columnName.equalsIgnoreCase(tableInfo.getSpatialColumn()) ) {
				newFeature.setGeometry(geometryReader.readGeometry(
					resultSet, i, layerInfo, coordTransform));
				
			} else {
				//set geometry based on X, Y fields.
				if ((tableInfo.isXYLayer()) && (newFeature.getGeometry() == null)) {
					if (columnName.equalsIgnoreCase(tableInfo.getXColumn())) {
						x = new Double(resultSet.getDouble(i));
						// A NULL coordinate is discarded, and that column is skipped without
						// becoming an attribute.
						if (resultSet.wasNull()) {
							x = null;
							continue;
						}
						if (y == null) {
							continue;
						}
					} else if (columnName.equalsIgnoreCase(tableInfo.getYColumn())) {
						y = new Double(resultSet.getDouble(i));
						if (resultSet.wasNull()) {
							y = null;
							continue;
						}
						if (x == null) {
							continue;
						}
					}
					if (x != null && y != null) {
						DoublePoint point = new DoublePoint(x.doubleValue(), y.doubleValue());
						// The point is converted from the layer's coordinate system to the
						// requested one before it is wrapped with the table's coordinate system.
						if (coordTransform != null) {
							coordTransform.forward(point);
						}
						newFeature.setGeometry(new PointGeometryImpl(point, tableInfo.getCoordSys()));
						continue;
					}
				}
				// Rendition columns are parsed with the column's rendition type and are not added
				// as attributes.
				if (tableInfo.hasFeatureRenditionColumn() &&
						   columnName.equalsIgnoreCase(tableInfo.getFeatureRenditionColumn())) {
					newFeature.setFeatureRendition(RenditionFactory.createRenditionFromString(
							   resultSet.getString(i),
							   tableInfo.getFeatureRenditionColumnType()));
				} else if (tableInfo.hasLabelRenditionColumn() &&
						   columnName.equalsIgnoreCase(tableInfo.getLabelRenditionColumn()))  {
					newFeature.setLabelRendition(
						RenditionFactory.createRenditionFromString(
							resultSet.getString(i),
							tableInfo.getLabelRenditionColumnType()));				
				} else {
					newFeature.addAttribute(readColumnAttribute(columnName,i));
				}
			}

		}
		//get primary key fields
		int[] pkInfo = tableInfo.getPrimaryKeyInfo();
		// The key indexes are read through newFeature.getAttribute, so they are positions among
		// the added attributes, not result-set column numbers. With no key columns, the feature
		// keeps no primary key.
		if(pkInfo.length > 0)
		{
			Attribute[] pkAttributes = new Attribute[pkInfo.length];
			for(int i=0; i<pkInfo.length; ++i)
				pkAttributes[i] = newFeature.getAttribute(pkInfo[i]);

			//store primary key in feature
			newFeature.setPrimaryKey(new PrimaryKey(pkAttributes));
		}
		if(newFeature.getGeometry() == null)
			noGeometryCount++;
		return newFeature;
	}
	//============================================================================================
	//End Feature Set Related Methods
	//============================================================================================

	//============================================================================================
	//Attribute Schema Methods
	//============================================================================================
	/**
	 * gets the rendition of the layer
	 * @return the layer rendition
	 * @see com.zalberio.graphics.Rendition
	 */
	public com.zalberio.graphics.Rendition getRendition()
	{
		return layerInfo.getLayerRendition();
	}
	/**
	 * gets the schema table information, (names, number, length, etc).
	 * @return TableInfo the schema information
	 */
	public TableInfo getTableInfo()
	{
		return tableInfo;
	}
	//============================================================================================
	//End Attribute Schema Methods
	//============================================================================================


	//============================================================================================
	//Private Class Methods
	//============================================================================================
	private Attribute readColumnAttribute(String name, int i)
		throws Exception {
		// The type code is looked up by column name. After each primitive getter, wasNull replaces
		// the 0 or false that JDBC returns for NULL with a typed null.
		Attribute retVal = new Attribute();

		//switch on the table info's column type codes
		switch (tableInfo.getColumnType(name) ) {
            case 1:
                retVal.set(resultSet.getBoolean(i));
                if (resultSet.wasNull()) retVal.set(nullBoolean);
                break;                
            
            case 2 : 
            case 4 : 
                retVal.set(resultSet.getInt(i));
                if (resultSet.wasNull()) retVal.set(nullInteger);
                break;
            
            // A short is read, but a NULL is stored as a null Integer.
            case 3:
                retVal.set(resultSet.getShort(i));
                if (resultSet.wasNull()) retVal.set(nullInteger);
                break;            
                
            case 5				:     
			case 6                            : 
			case 9                             : 
                retVal.set(resultSet.getDouble(i));
                if (resultSet.wasNull()) retVal.set(nullDouble);
                break;            
 				
            // Text is trimmed, and NULL becomes an empty string, so NULL and blank text end up the
            // same.
            case 7  : 
                String tmp = resultSet.getString(i);
                if (tmp != null) {
                	tmp = tmp.trim();
                } else {
                	tmp = "";
                }
                retVal.set(tmp);
                break;            

			// No wasNull check is needed here because getDate returns null for SQL NULL.
			case 8                             : 
						retVal.set(resultSet.getDate(i));
                break;

            // An unknown code fails the whole row and names the column in the message.
            default: throw new Exception("Feature column: " + name +
                                         ", has unknown data type: " +
                                         tableInfo.getColumnType(name));
		}		
		
		return retVal;
	}
	
	/**
	 * The cursor only moves forward, so rewind always throws.
	 */
	public boolean isRewindable()
	{
		return false;
	}
	
	public void rewind() throws Exception
	{
		throw new Exception("This FeatureSet is not rewindable");
	}
}
