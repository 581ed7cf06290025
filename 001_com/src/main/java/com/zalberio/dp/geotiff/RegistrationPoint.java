/*
 * Pairs a raster position with its model position; both start null.
 */
package com.zalberio.dp.geotiff;

import java.io.Serializable;

public class RegistrationPoint implements Serializable{
  public CoordinatePoint m_raster;
  public CoordinatePoint m_model;

 }
