/*
 * Converts longitude/latitude points between NAD27 and NAD83 by bilinear interpolation in NADCON
 * shift grids, and hands any point the grids cannot serve to a GeographicDatumTransform. The grid
 * set is static and shared by every instance, so init must load it before the first transform, and
 * terminate closes it. transform sends each point either to applyGridShift, which shifts NAD27 to
 * NAD83, or to inverseGrid, which undoes that shift by iteration. Each instance keeps the
 * coefficients of the last grid cell it read, so runs of points in the same cell skip the file
 * reads.
 */
package com.zalberio.coordsys;

import com.zalberio.unit.AngularUnit;
import com.zalberio.util.DoublePoint;

import java.io.DataInput;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Nadcon extends GeographicTransform {

    /**
     * Search order for locateGrid: the first grid whose bounds contain a point is the one used.
     */
    private static String[] GRID_NAMES = {"conus", "hawaii", "prvi", "stlrnc", "stgeorge", "stpaul", "alaska", };

    /**
     * NadconGrid opens these in this order, and the index 0 file drives the longitude shift in
     * applyGridShift while the index 1 file drives the latitude shift.
     */
    private static String[] FILE_EXTENSIONS = {".los", ".las"};

    /**
     * Chooses the direction in transform; it is set from the first system, which isSuitable has
     * already checked is NAD27 or NAD83.
     */
    private boolean sourceIsNad83;

    private GeographicDatumTransform fallback;

    private static NadconGrid[] grids;

    /**
     * lastGrid, lastRow and lastCol identify the cell whose coefficients are cached below;
     * lastGrid is null while no valid cache exists.
     */
    private NadconGrid currentGrid, lastGrid;

    private int lastRow, lastCol;

    /**
     * Bilinear coefficients of the cached cell, index 0 for longitude and index 1 for latitude.
     */
    private double[] offsets = new double[2];
    private double[] columnDeltas = new double[2]; // delta to next cell in row
    private double[] rowDeltas = new double[2]; // delta to next cell in col
    private double[] crossTerms = new double[2]; // for interpolation
    /**
     * Scratch output for the forward shifts in inverseGrid, kept apart from out so that the
     * current guess survives.
     */
    private double[] result = new double[2];

    /**
     * locateGrid fills this with a one-based grid position, and applyGridShift then reduces it to
     * the fraction within the cell.
     */
    private DoublePoint gridPosition = new DoublePoint();

    /**
     * Creates a NADCON transform between a NAD27 and a NAD83 geographic coordinate system.
     *
     * @throws Exception if NADCON is unsuitable for the two coordinate systems
     */
    public Nadcon(GeographicCoordinateSystem gcs1, GeographicCoordinateSystem gcs2) throws Exception {
        super("NADCON", gcs1, gcs2);

        if (!isSuitable(gcs1, gcs2)) throw new Exception("NADCON is unsuitable for this transform.");
        else {
            sourceIsNad83 = gcs1.getHorizontalDatum().isNAD83();

            // datum transform used for points outside every grid
            fallback = new GeographicDatumTransform(gcs1, gcs2);
        }
    }

    /**
     * Builds every grid in a local array and publishes it only after all of them load. A failing
     * grid therefore leaves grids null, and a later call can retry. A second call after success
     * does nothing.
     */
    public static synchronized void init(File dir) throws Exception {
        if (grids == null) {
            NadconGrid[] temp = new NadconGrid[GRID_NAMES.length];
            for (int i = 0; i < GRID_NAMES.length; ++i)
                temp[i] = new NadconGrid(dir, GRID_NAMES[i]);
            grids = temp;
        }
    }

    // closes the grid files
    public static synchronized void terminate() throws IOException {
        // After this, init must run again before any grid shift can be applied.
        if (grids != null) {
            for (int i = 0; i < grids.length; ++i) {
                grids[i].files[0].close();
                grids[i].files[1].close();
            }
            grids = null;
        }
    }

    public static boolean isInitialized() {
        return grids != null;
    }

    public static boolean isSuitable(GeographicCoordinateSystem gcs1, GeographicCoordinateSystem gcs2) {
        if (gcs1.getAngularUnit().equals(AngularUnit.degree) &&
            gcs2.getAngularUnit().equals(AngularUnit.degree) &&
            gcs1.getPrimeMeridian().equals(PrimeMeridian.greenwich) &&
            gcs2.getPrimeMeridian().equals(PrimeMeridian.greenwich)) {
            HorizontalDatum hd1 = gcs1.getHorizontalDatum(), hd2 = gcs2.getHorizontalDatum();
            // Either direction is accepted, NAD27 to NAD83 or the reverse.
            return hd1.isNAD27() && hd2.isNAD83() || hd1.isNAD83() && hd2.isNAD27();
        }
        return false;
    }

    private boolean locateGrid(double lon, double lat)
    {
        // For example, a longitude of 200 becomes -160.
        if (lon > 0) // positive longitudes are wrapped to negative values
            lon -= 360;

        for (int i = 0; i < grids.length; ++i)
            if (grids[i].bounds.contains(lon, lat, false)) {
                currentGrid = grids[i];

                // one-based grid position relative to the minimum corner of the grid
                gridPosition.x = (lon - currentGrid.bounds.xmin) / currentGrid.xSpacing + 1;
                // Example: lon = xmin + 2.5 * xSpacing gives x = 3.5, which is column 3 with a
                // fraction of 0.5.
                gridPosition.y = (lat - currentGrid.bounds.ymin) / currentGrid.ySpacing + 1;

                return true;
            }
        return false;
    }

    private boolean applyGridShift(double[] in, int in_pos, double[] out, int out_pos) throws IOException {
        double lon = in[in_pos], lat = in[in_pos + 1];

        if (!locateGrid(lon, lat)) return false;

        // Truncation selects the cell whose lower-left node is (col, row).
        int row = (int) gridPosition.y, col = (int) gridPosition.x;

        if (currentGrid != lastGrid || row != lastRow || col != lastCol) {
            // Cleared first so that, if a read throws, half-updated coefficients are never taken
            // as cached.
            lastGrid = null;
            // Each record holds columns + 1 four-byte floats. Because row and col are one-based,
            // record 0 and the first float of each record are never read as grid values. Example:
            // with 273 columns, row 2 and col 5 give byte offset (2 * 274 + 5) * 4 = 2212, and the
            // next row's pair starts 1096 bytes later, at 3308.
            for (int id = 0; id < 2; ++id) {
                // read the four points needed for interpolation
                int offset = (row * (currentGrid.columns + 1) + col) << 2;
                RandomAccessFile file = currentGrid.files[id];
                DataInput input = currentGrid.inputs[id];
                float a, b, c, d;
                // The files are shared by every instance, so a seek and the reads that follow it
                // must not interleave with another thread's.
                synchronized (file) {
                    file.seek(offset);
                    a = input.readFloat();
                    b = input.readFloat();
                    file.seek(offset + ((currentGrid.columns + 1) << 2));
                    c = input.readFloat();
                    d = input.readFloat();
                }

                // convert to bilinear interpolation
                offsets[id] = a;
                // With a, b, c and d at corners (0,0), (1,0), (0,1) and (1,1), the formula a +
                // (b-a)x + (c-a)y + (d-b-c+a)xy gives each corner exactly; for example, x = 1 and
                // y = 1 yield d.
                columnDeltas[id] = b - a;
                rowDeltas[id] = c - a;
                crossTerms[id] = d - b - c + a;
            }
            // The cache is marked valid only after both files have been read.
            lastGrid = currentGrid;
            lastRow = row;
            lastCol = col;
        }

        // position within cell
        gridPosition.x -= col;
        gridPosition.y -= row;

        // Dividing by 3600 turns arc-seconds into degrees. The longitude shift is subtracted and
        // the latitude shift is added. lon and lat were copied first, so in and out may be the
        // same array.
        out[out_pos] =
        lon - (offsets[0] + columnDeltas[0] * gridPosition.x + rowDeltas[0] * gridPosition.y + crossTerms[0] *
                                                                                               gridPosition.x *
                                                                                               gridPosition.y) /
              3.6e3;
        out[out_pos + 1] =
        lat + (offsets[1] + columnDeltas[1] * gridPosition.x + rowDeltas[1] * gridPosition.y + crossTerms[1] *
                                                                                               gridPosition.x *
                                                                                               gridPosition.y) /
              3.6e3;

        return true;
    }

    private boolean inverseGrid(double[] in, int in_pos, double[] out, int out_pos) throws IOException {
        // inverts the forward grid shift iteratively, at most 10 times
        double toNad83Lon = in[in_pos], toNad83Lat = in[in_pos + 1];
        // This local flag shadows the result field, so the scratch buffer is reached as
        // this.result.
        boolean result = false;
        double fromNad27Lon, fromNad27Lat;

        // start at approximate NAD27
        out[out_pos] = toNad83Lon;
        out[out_pos + 1] = toNad83Lat;

        // The loop stops early if a guess leaves every grid. Example: under a constant shift s,
        // guess p maps to p + s and leaves an error of -s; the next guess, p - s, maps exactly to
        // p, so the loop ends on its second pass.
        for (int i = 0; !result && i < 10; ++i) {
            // shift and calculate error
            if (!applyGridShift(out, out_pos, this.result, 0))
                break;
            fromNad27Lon = toNad83Lon - this.result[0];
            fromNad27Lat = toNad83Lat - this.result[1];

            result = true;

            // calculate correction
            if (Math.abs(fromNad27Lon) > 1e-9) {
                result = false;
                out[out_pos] = out[out_pos] + fromNad27Lon;
            }
            if (Math.abs(fromNad27Lat) > 1e-9) {
                result = false;
                out[out_pos + 1] = out[out_pos + 1] + fromNad27Lat;
            }
        }

        // restore the input so the fallback sees the original point when out is the same array
        if (!result) {
            out[out_pos] = toNad83Lon;
            out[out_pos + 1] = toNad83Lat;
        }
        return result;
    }

    public void forward(double[] in, int in_pos, double[] out, int out_pos, int count) {
        transform(in, in_pos, out, out_pos, count, true);
    }

    public void inverse(double[] in, int in_pos, double[] out, int out_pos, int count) {
        transform(in, in_pos, out, out_pos, count, false);
    }

    public void transform(double[] in, int in_pos, double[] out, int out_pos, int count, boolean forward) {
        while (count-- > 0) {
            boolean ok;
            try {
                // The XOR is true for forward from NAD27 or inverse from NAD83, since the grid
                // shift always goes from NAD27 to NAD83 and inverseGrid goes the other way.
                ok = forward ^ sourceIsNad83 ? applyGridShift(in, in_pos, out, out_pos) : inverseGrid(in, in_pos, out, out_pos);
            } catch (IOException ioe) {
                // A read failure is handled like a point outside every grid.
                ok = false;
            }
            // The fallback converts only this one point, in the same direction.
            if (!ok) fallback.transform(in, in_pos, out, out_pos, 1, forward);
            in_pos += 2;
            out_pos += 2;
        }
    }

    /**
     * Used by NadconGrid to build the two file names for each grid.
     */
    static String[] getFileExtensions() {
        return FILE_EXTENSIONS;
    }
}
