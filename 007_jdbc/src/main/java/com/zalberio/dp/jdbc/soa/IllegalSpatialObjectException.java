package com.zalberio.dp.jdbc.soa;

/**
 * Thrown when a geometry cannot be converted to or from a database spatial object, for example
 * an unsupported geometry type, a malformed blob or a spatial object without data. It is
 * unchecked, so geometry constructors and stream readers can throw it.
 */
public class IllegalSpatialObjectException extends RuntimeException
{
  /**
   * Without a message, getMessage returns null.
   */
  public IllegalSpatialObjectException()
  {
    super();
  }

  public IllegalSpatialObjectException(String message)
  {
    super(message);
  }
}
