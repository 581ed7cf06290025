package com.brilelio.grid;

/**
 * Fields are package-private with no accessors, so callers set them directly.
 */
public class Pnt3D{
    double x, y , z; // x,y are X,Y coordinates in meters,
    // z is interpolated value in dB
}
