/*
 * Reads one elliptical arc feature from a map file and exposes it as a single polyline of 360
 * points. readData must run first: it reads the angles, the two rectangles and the rendition,
 * derives the ellipse centre and radii, and resets the cursors. Callers then take the one point
 * list from getNextPointList and pull points with getNextPoints, which samples evenly along the
 * arc and projects them through the inherited transform; rewind restarts both cursors.
 */
package com.zalberio.dp.tab.map;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.util.IntRect;
import com.zalberio.util.MathUtil;

import java.io.IOException;

class ArcGeometry extends MapGeometry implements VectorGeometry, PointList {
    private IntRect extent = new IntRect();
    private IntRect bounds = new IntRect();
    private int pointListPos;
    private int pointIndex;
    private StyleTable styleTable = new StyleTable();
    private Rendition rendition = new RenditionImpl();
    private final int FULL_CIRCLE_DEGREES = 360;
    private double startAngle;
    private double endAngle;

    // Precompute these as an optimisation since they will be
    // needed for each point retrieved.
    private double radiusX;
    private double radiusY;
    private double centerX;
    private double centerY;

    ArcGeometry(MapFile m, CoordSys c) {
        super(m, c);
    }

    void readData(int version, MapFileInputStream istream) throws IOException {
        super.readData(version, istream);

        switch(version) {
        case 10:
        case 11:
            // Angles are stored as tenths of a degree, so a stored 900 becomes 90.0.
            startAngle = (double)istream.readShort() / 10.0;
            endAngle = (double)istream.readShort() / 10.0;

            // Pushes the end past the start so the sweep is always positive: start 90 and end 45
            // give end 405, while equal angles such as 30 and 30 give 390, a full circle.
            while(endAngle <= startAngle) {
                endAngle += (double)FULL_CIRCLE_DEGREES;
            }

            if (MapGeometry.isCompressed(version)) {
                int precX = istream.getPrecisionX();
                int precY = istream.getPrecisionY();
                bounds.read(istream, precX, precY);
                extent.read(istream, precX, precY);
            } else {
                bounds.read(istream);
                extent.read(istream);
            }

            rendition.set(super.styles.lookupRendition(istream.readUnsignedByte()));

            // The ellipse is inscribed in bounds, not extent: a bounds of width 200 and xmin 100
            // gives radiusX 100 and centerX 200.
            radiusX = (double)bounds.width() / 2.0;
            radiusY = (double)bounds.height() / 2.0;
            centerX = (double)bounds.xmin + radiusX;
            centerY = (double)bounds.ymin + radiusY;

            rewind();
            break;
        default:
            throw new MapFileException("Invalid arc feature type");
        }
    }
    // VectorGeometry implementation
    public int getType() {
        return 2;
    }
    // PointList implementation

    public int getPointListCount() {
        return 1;
    }

    public PointList getNextPointList() {
        return (this.pointListPos++ < this.getPointListCount()) ? this : null;
    }

    public int getPointCount() {
        return FULL_CIRCLE_DEGREES;
    }

    public void getNextPoints(double coords[], int xPos, int count) throws IOException {
        int coordsPos = xPos;
        // Each pass has a fixed budget of 360 points, and asking beyond it throws, so rewind is
        // needed before reading the arc again.
        if(this.pointIndex + count > FULL_CIRCLE_DEGREES) {
			throw new MapFileException("Tried to get too many points.");
        }
        for(int i = 0; i < count; i++) {
            // Dividing by 359 rather than 360 puts index 0 exactly on startAngle and index 359
            // exactly on endAngle; with start 0 and end 90, index 359 gives 359*90/359 = 90.
            double theta = MathUtil.degreesToRadians(this.startAngle + ((this.pointIndex * (this.endAngle - this.startAngle)) / (double)(FULL_CIRCLE_DEGREES - 1)));
            coords[coordsPos++] = this.centerX + (this.radiusX * Math.cos(theta));
            coords[coordsPos++] = this.centerY + (this.radiusY * Math.sin(theta));
            this.pointIndex++;
        }

        // Projects in place only the count points just written, starting at xPos.
        super.transform.forward(coords, xPos, count);

    }

    public Rendition getRendition() {
        return rendition;
    }

    IntRect getExtent() {
        return extent;
    }

    public void rewind() {
        pointIndex = 0;
        this.pointListPos = 0;
    }

}
