package com.zalberio.dp.jdbc.soa.sdo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/**
 * The values of an Oracle Spatial MDSYS.SDO_GEOMETRY object: SDO_GTYPE, SDO_SRID, SDO_POINT
 * (x, y, z) and the SDO_ELEM_INFO and SDO_ORDINATES arrays. load and store convert it from and to
 * the JDBC STRUCT of the Oracle driver.
 */
public class SDOGeometryObject implements Cloneable
{
  private static final String GEOMETRY_TYPE = "MDSYS.SDO_GEOMETRY";
  private static final String POINT_TYPE = "MDSYS.SDO_POINT_TYPE";
  private static final String ELEM_INFO_TYPE = "MDSYS.SDO_ELEM_INFO_ARRAY";
  private static final String ORDINATES_TYPE = "MDSYS.SDO_ORDINATE_ARRAY";

  /** the full SDO_GTYPE, e.g. 2003: dimension, LRS measure dimension, type */
  private int gtype;
  /** 0 when the geometry has no SRID */
  private int srid;
  private double x = Double.NaN;
  private double y = Double.NaN;
  private double z = Double.NaN;
  private int[] elemInfo;
  private double[] ordinates;

  /**
   * @param gtype the full SDO_GTYPE, e.g. 2003 for a 2D polygon
   * @param srid the SRID, 0 for none
   * @param elemInfo the element info triplets
   * @param ordinates the ordinates, dimension values per point
   */
  public SDOGeometryObject(int gtype, int srid, int[] elemInfo, double[] ordinates)
  {
    this.gtype = gtype;
    this.srid = srid;
    // The arrays are stored as given, so later changes by the caller show through the getters.
    this.elemInfo = elemInfo;
    this.ordinates = ordinates;
  }

  /**
   * Creates a point geometry held in SDO_POINT.
   * @param coords x, y and, for 3 dimensions, z
   * @param dim 2 or 3
   * @param srid the SRID, 0 for none
   */
  public static SDOGeometryObject createPoint(double[] coords, int dim, int srid)
  {
    // The type is the dimension times 1000 plus 1, e.g. dim 3 gives 3001. Arrays stay null because
    // the point is held in SDO_POINT.
    SDOGeometryObject point = new SDOGeometryObject(dim * 1000 + 1, srid, null, null);
    point.x = coords[0];
    point.y = coords[1];
    // For 2 dimensions z stays NaN, so store writes it as NULL.
    if (dim > 2)
    {
      point.z = coords[2];
    }
    return point;
  }

  /**
   * @return the geometry type: the last two digits of SDO_GTYPE (1 point, 2 line, 3 polygon,
   *         4 collection, 5 multipoint, 6 multiline, 7 multipolygon)
   */
  public int getGtype()
  {
    // Integer remainder, e.g. 2003 gives 3 and 3302 gives 2.
    return gtype % 100;
  }

  /**
   * @return the full SDO_GTYPE
   */
  public int getFullGtype()
  {
    return gtype;
  }

  /**
   * @return the dimension: the first digit of SDO_GTYPE
   */
  public int getDim()
  {
    // Integer division, e.g. 3302 gives 3; a gtype of 0 gives 0.
    return gtype / 1000;
  }

  public int getSrid()
  {
    return srid;
  }

  /** @return the x of SDO_POINT, NaN if there is none */
  public double getX()
  {
    return x;
  }

  /** @return the y of SDO_POINT, NaN if there is none */
  public double getY()
  {
    return y;
  }

  /** @return the z of SDO_POINT, NaN if there is none */
  public double getZ()
  {
    return z;
  }

  public int[] getElemInfo()
  {
    return elemInfo;
  }

  public double[] getOrdinates()
  {
    return ordinates;
  }

  /**
   * @return a copy that shares no array with this object
   */
  public Object clone()
  {
    SDOGeometryObject copy = new SDOGeometryObject(gtype, srid,
        elemInfo == null ? null : elemInfo.clone(),
        ordinates == null ? null : ordinates.clone());
    copy.x = x;
    copy.y = y;
    copy.z = z;
    return copy;
  }

  /**
   * Reads an MDSYS.SDO_GEOMETRY value.
   */
  public static SDOGeometryObject load(STRUCT struct) throws SQLException
  {
    Datum[] attrs = struct.getOracleAttributes();
    // Attributes come in type order: gtype, srid, point, elem info, ordinates. A NULL gtype or
    // srid reads as 0.
    int gtype = attrs[0] == null ? 0 : attrs[0].intValue();
    int srid = attrs[1] == null ? 0 : attrs[1].intValue();
    int[] info = attrs[3] == null ? null : ((ARRAY) attrs[3]).getIntArray();
    double[] ords = attrs[4] == null ? null : ((ARRAY) attrs[4]).getDoubleArray();
    SDOGeometryObject geom = new SDOGeometryObject(gtype, srid, info, ords);
    // Without SDO_POINT, x, y and z keep NaN, which store reads as no point.
    if (attrs[2] != null)
    {
      Datum[] point = ((STRUCT) attrs[2]).getOracleAttributes();
      geom.x = point[0] == null ? Double.NaN : point[0].doubleValue();
      geom.y = point[1] == null ? Double.NaN : point[1].doubleValue();
      geom.z = point[2] == null ? Double.NaN : point[2].doubleValue();
    }
    return geom;
  }

  /**
   * Makes the MDSYS.SDO_GEOMETRY value of a geometry for a connection to an Oracle database.
   */
  public static STRUCT store(SDOGeometryObject geom, Connection conn) throws SQLException
  {
    Object point = null;
    // SDO_POINT is written only when both x and y are set; a NaN z becomes NULL.
    if (!Double.isNaN(geom.x) && !Double.isNaN(geom.y))
    {
      StructDescriptor pointDesc = StructDescriptor.createDescriptor(POINT_TYPE, conn);
      point = new STRUCT(pointDesc, conn, new Object[] {
          new BigDecimal(geom.x), new BigDecimal(geom.y),
          Double.isNaN(geom.z) ? null : new BigDecimal(geom.z)});
    }
    Object info = null;
    if (geom.elemInfo != null)
    {
      info = new ARRAY(ArrayDescriptor.createDescriptor(ELEM_INFO_TYPE, conn), conn, geom.elemInfo);
    }
    Object ords = null;
    if (geom.ordinates != null)
    {
      ords = new ARRAY(ArrayDescriptor.createDescriptor(ORDINATES_TYPE, conn), conn, geom.ordinates);
    }
    StructDescriptor geomDesc = StructDescriptor.createDescriptor(GEOMETRY_TYPE, conn);
    return new STRUCT(geomDesc, conn, new Object[] {
        new BigDecimal(geom.gtype), geom.srid == 0 ? null : new BigDecimal(geom.srid), point, info, ords});
  }
}
