package com.zalberio.dp.geotiff;

import com.zalberio.coordsys.CoordSys;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;

/**
 *
 * A class used to store information about a GeoTIFF image.
 */
public class ImageRegistration implements Serializable {

  /**
   * Each TiePoint starts with null raster and model points until a setter runs. The getters return
   * the live objects, so callers can change them in place.
   */
  TiePoint firstPoint = new TiePoint();
  TiePoint secondPoint = new TiePoint();
  TiePoint thirdPoint = new TiePoint();

  String fileName;
  /**
   * -1 means the size was not read from the file.
   */
  private int width = -1;
  private int height = -1;

  CoordSys coordSys;



  /**
   *  Constructor
   * @param fileName a String with the name of the file.
   */
  public ImageRegistration(String fileName) {
    this.fileName = fileName;
  }

  /**
   * Set the first Tiepoint for this image.
   * @param raster a Point3D which is the raster position of the tiepoint
   * @param model a Point3D which is the Model Space position of the tiepoint
   */
  public void setFirstPoint(Point3D raster, Point3D model) {
    // Stores the given points without copying, so later changes to them change this registration.
    this.firstPoint.m_model = model;
    this.firstPoint.m_raster = raster;
  }


  /**
   * Retrieve the first tiepoint.
   * @return a TiePoint.
   */
  public TiePoint getFirstPoint(){
    return firstPoint;
  }

/**
 * Set the second Tiepoint for this image.
 * @param raster a Point3D which is the raster position of the tiepoint
 * @param model a Point3D which is the Model Space position of the tiepoint
 */
  public void setSecondPoint(Point3D raster, Point3D model) {
    this.secondPoint.m_model = model;
    this.secondPoint.m_raster = raster;
  }

  /**
   * Retrieve the second tiepoint.
   * @return a TiePoint.
   */
    public TiePoint getSecondPoint(){
      return secondPoint;
    }

/**
 * Set the third Tiepoint for this image.
 * @param raster a Point3D which is the raster position of the tiepoint
 * @param model a Point3D which is the Model Space position of the tiepoint
 */
  public void setThirdPoint(Point3D raster, Point3D model) {
    this.thirdPoint.m_model = model;
    this.thirdPoint.m_raster = raster;
  }

  /**
   * Retrieve the third tiepoint.
   * @return a TiePoint.
   */
  public TiePoint getThirdPoint(){
    return thirdPoint;
  }

  /**
   * Set the CoordSy for this image.
   * @param coordSys a CoordSys which defines the coordinate system for this
   * image.
   */

  public void setCoordSys(CoordSys coordSys) {
    this.coordSys = coordSys;
  }

  /**
   * Retrieve the CoordSys for this image.
   * @return a CoordSys which defines the coordinate system for this
   * image.
   */
  public CoordSys getCoordSys() {
    return coordSys;
  }

  /**
   * width getter - package scope
   */
   int getWidth() {
     return width;
   }

   /**
    * width setter - package scope
    */

    void setWidth (int width) {
      this.width = width;
    }

    /**
     * height getter - package scope
     */

      int getHeight() {
        return height;
      }

    /**
     * height setter - package scope
     */

     void setHeight (int height) {
        this.height = height;
     }

/**
 * This method writes a raster table definition file for this image,
 * using its three tiepoints.
 * @param outputFile a String with the name of the output file.
 * @throws Exception something went wrong
 */
  public void toFile(String outputFile) throws Exception {
    // Each point line gives model x,y and then raster x,y, for example (100.0,50.0) (0.0,0.0). The
    // CoordSys and Units lines are fixed and do not come from coordSys.
    FileOutputStream outStream = new FileOutputStream(outputFile);;
    PrintWriter out = new PrintWriter(outStream);

    out.println("!table");
    out.println("!version 300");
    out.println("charset WindowsLatin1");
    out.println();
    out.println("Definition Table");
    out.println("  File \"" + fileName + "\"");
    out.println("  Type \"Raster\"");
    out.println("  (" + this.firstPoint.m_model.m_x + "," + this.firstPoint.m_model.m_y +
                ") (" + this.firstPoint.m_raster.m_x + "," + this.firstPoint.m_raster.m_y + ") Label \"Pt 1\",");
    out.println("  (" + this.secondPoint.m_model.m_x + "," + this.secondPoint.m_model.m_y +
                ") (" + this.secondPoint.m_raster.m_x + "," + this.secondPoint.m_raster.m_y + ") Label \"Pt 2\",");
    out.println("  (" + this.thirdPoint.m_model.m_x + "," + this.thirdPoint.m_model.m_y +
                ") (" + this.thirdPoint.m_raster.m_x + "," + this.thirdPoint.m_raster.m_y +
                ") Label \"Pt 3\",");
    out.println("CoordSys Earth Projection 1, 0");
    out.println("Units \"degree\"");
    out.flush();
    out.close();
    outStream.close();
  }
}
