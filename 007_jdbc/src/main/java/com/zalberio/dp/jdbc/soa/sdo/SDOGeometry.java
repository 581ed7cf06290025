package com.zalberio.dp.jdbc.soa.sdo;

/** Oracle specific interface for Oracle Spatial objects.  Defines two methods necessary
 * for retrieving spatial objects from an Oracle database. */
public interface SDOGeometry
{
  /**
   * Geometry type codes for two-dimensional data; the leading 2 is the dimension and the last
   * digit is the shape kind, so 2003 is a 2D polygon.
   */
  public static final int GTYPE_UNKNOWN = 2000;
  public static final int GTYPE_POINT = 2001;
  public static final int GTYPE_LINESTRING = 2002;
  public static final int GTYPE_POLYGON = 2003;
  public static final int GTYPE_HETERO_COLLECTION = 2004;
  public static final int GTYPE_MULTI_POINT = 2005;
  public static final int GTYPE_MULTI_LINESTRING = 2006;
  public static final int GTYPE_MULTI_POLYGON = 2007;

  /**
   * Element type codes as found in the element info triplets; 1003 and 2003 tell outer and inner
   * polygon rings apart.
   */
  public static final int ETYPE_UNKNOWN = 0;
  public static final int ETYPE_POINT = 1;
  public static final int ETYPE_LINESTRING = 2;
  public static final int ETYPE_OUTER_POLY = 1003;
  public static final int ETYPE_INNER_POLY = 2003;
  public static final int ETYPE_COMPOUND_LINESTRING = 4;
  public static final int ETYPE_COMPOUND_OUTER_POLY = 1005;
  public static final int ETYPE_COMPOUND_INNER_POLY = 2005;

  /**
   * Interpretation codes that go with an element type; 3 and 4 select the optimized rectangle and
   * circle handled by SDOOptimizedGeometry.
   */
  public static final int ITYPE_STRAIGHT_LINES = 1;
  public static final int ITYPE_CIRCULAR_ARCS = 2;
  public static final int ITYPE_OPTIMIZED_RECT = 3;
  public static final int ITYPE_OPTIMIZED_CIRCLE = 4;

  /** Returns the Spatial object that is retrieved from the database */
  SDOGeometryObject getSDOGeometry();

  /** Get the dimension of the geometry */
  int getDimension();
}
