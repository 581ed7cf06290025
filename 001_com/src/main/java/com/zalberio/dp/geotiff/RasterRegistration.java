/*
 * Holds the three registration points of one raster, each pairing a raster position with a model
 * position, plus its file name, pixel size and coordinate system. GeoTiffReader fills them while
 * parsing and may overwrite derived points in place; toFile writes them out as a text table.
 */
package com.zalberio.dp.geotiff;

import com.zalberio.coordsys.CoordSys;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;

public class RasterRegistration implements Serializable{

    /** The first raster point */
    RegistrationPoint firstPoint;

    /** The second raster point */
    RegistrationPoint secondPoint;

    /** The third raster point */
    RegistrationPoint thirdPoint;

    /** The filename */
    String fileName;

    /**
     * Both width and height stay -1 until the reader finds the ImageWidth and ImageLength tags.
     */
    private int width = -1;

    private int height = -1;

    CoordSys coordSys;

    /**
     * Constructor for RasterRegistration
     * @param fileName Name of file associated with Raster points
     */
    public RasterRegistration(String fileName) {
        // The three holders are created here, so the getters never return null, but their m_raster
        // and m_model stay null until a setter runs.
        firstPoint = new RegistrationPoint();
        secondPoint = new RegistrationPoint();
        thirdPoint = new RegistrationPoint();
        this.fileName = fileName;
    }

    /** Sets the first registration point */
    public void setFirstPoint(CoordinatePoint rPt, CoordinatePoint mPt) {
        // The given objects are stored, not copied, so later writes to them, such as the reader's
        // derived raster and scaled model values, show up in this registration.
        firstPoint.m_model = mPt;
        firstPoint.m_raster = rPt;
    }

    public RegistrationPoint getFirstPoint() {
        return firstPoint;
    }

    /** Sets the second registration point */
    public void setSecondPoint(CoordinatePoint rPt, CoordinatePoint mPt) {
        secondPoint.m_model = mPt;
        secondPoint.m_raster = rPt;
    }

    public RegistrationPoint getSecondPoint() {
        return secondPoint;
    }

    /** Sets the third registration point */
    public void setThirdPoint(CoordinatePoint rPt, CoordinatePoint mPt) {
        thirdPoint.m_model = mPt;
        thirdPoint.m_raster = rPt;
    }

    public RegistrationPoint getThirdPoint() {
        return thirdPoint;
    }

    public void setCoordSys(CoordSys coordSys) {
        this.coordSys = coordSys;
    }

    public CoordSys getCoordSys() {
        return coordSys;
    }

    int getWidth() {
        return this.width;
    }

    void setWidth(int width) {
        this.width = width;
    }

    int getHeight() {
        return this.height;
    }

    void setHeight(int height) {
        this.height = height;
    }

    /**
     * Writes this RasterRegistration to a table file
     */
    public void toFile(String tabFileName) throws Exception {
        // Closing out also closes fos, so the later fos.close has nothing left to do.
        FileOutputStream fos = new FileOutputStream(tabFileName);
        PrintWriter out = new PrintWriter(fos);
        out.println("!table");
        out.println("!version 300");
        out.println("charset WindowsLatin1");
        out.println();
        out.println("Definition Table");
        out.println("  File "+"\""+fileName+"\"");
        out.println("  Type "+"\"Raster\"");
        // Each point is written as model x,y then raster x,y, and z is dropped; for example model
        // (500000.0,4000000.0) with raster (0.0,0.0) prints "(500000.0,4000000.0) (0.0,0.0) Label
        // "Pt 1",". A point whose coordinates were never set throws NullPointerException here.
        out.println("  ("+firstPoint.m_model.m_x+","+firstPoint.m_model.m_y+")"+
                    " ("+firstPoint.m_raster.m_x+","+firstPoint.m_raster.m_y+")"+
                    " Label "+"\"Pt 1"+"\",");
        out.println("  ("+secondPoint.m_model.m_x+","+secondPoint.m_model.m_y+")"+
                    " ("+secondPoint.m_raster.m_x+","+secondPoint.m_raster.m_y+")"+
                    " Label "+"\"Pt 2"+"\",");
        out.println("  ("+thirdPoint.m_model.m_x+","+thirdPoint.m_model.m_y+")"+
                    " ("+thirdPoint.m_raster.m_x+","+thirdPoint.m_raster.m_y+")"+
                    " Label "+"\"Pt 3"+"\",");
        // These two lines are fixed text, so the coordSys field is not written.
        out.println("CoordSys Earth Projection 1, 0");
        out.println("Units "+"\"degree\"");
        out.flush();
        out.close();
        fos.close();
    }
}
