/*
 * Copies the DTED cell next to a hand-written raster TAB and adds it as a TAB layer of a MapJ in
 * WGS84 long/lat. Views are rendered at 200 screen pixels per degree, and elevations are read back
 * from the red channel of drawn pixels. A point search on the layer checks the elevation attribute
 * directly. Each call to map() builds a fresh map over files in the test's own temporary folder.
 */
package com.zalberio.dp.dted;

import static org.junit.Assert.assertEquals;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.tab.TABDataProviderHelper;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.graphics.LocalRendererTest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The DTED cell of DtedImageReaderTest (10E..11E, 50N..51N, 61 longitude lines of 121 posts,
 * elevation 10 * line + post; made with gdal_translate -of DTED) as a raster TAB layer, drawn at
 * 200 screen pixels per degree. The TAB registers the cell in the long/lat its CoordSys line
 * declares, at the corners gdalinfo gives (posts are pixel centres, half a spacing inside), and
 * the elevations expected are those gdallocationinfo reads.
 */
public class DtedTabLayerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MapJ map() throws Exception {
        File dir = tmp.getRoot();
        // The cell must sit beside the TAB, which names it by relative file name.
        Files.copy(new File(DtedTabLayerTest.class.getResource("n50.dt0").toURI()).toPath(),
                new File(dir, "n50.dt0").toPath());
        PrintWriter tab = new PrintWriter(new File(dir, "n50.tab"));
        tab.println("!table");
        tab.println("!version 300");
        tab.println("!charset Neutral");
        tab.println();
        tab.println("Definition Table");
        tab.println("  File \"n50.dt0\"");
        tab.println("  Type \"RASTER\"");
        // 61 lines over one degree are 1/60 degree apart and 121 posts 1/120 apart, so the image
        // edges lie half a spacing outside the cell: 10 - 1/120 = 9.991667 and 51 + 1/240 =
        // 51.004167. Pixel points (0,0), (61,0), (0,121) are those image edges.
        tab.println("  (9.991666666667,51.004166666667) (0,0) Label \"Pt 1\",");
        tab.println("  (11.008333333333,51.004166666667) (61,0) Label \"Pt 2\",");
        tab.println("  (9.991666666667,49.995833333333) (0,121) Label \"Pt 3\"");
        tab.println("  CoordSys Earth Projection 1, 104");
        tab.println("  Units \"degree\"");
        tab.close();

        MapJ map = new MapJ();
        map.setDisplayCoordSys(CoordSys.longLatWGS84);
        map.getLayers().add(new LocalDataProviderRef(new TABDataProviderHelper(dir.getPath())),
                new TABTableDescHelper("n50.tab"), "n50");
        return map;
    }

    private BufferedImage draw(DoubleRect view) throws Exception {
        // Image size is 200 times the view's extent, e.g. 9.5..11.5 gives 400 pixels a side.
        return LocalRendererTest.draw(map(), view, (int) Math.round(200 * view.width()), (int) Math.round(200 * view.height()));
    }

    /** The red of an elevation between 1 and 1500 m, which the ramp takes from 0 to 140. */
    private static void assertElevation(BufferedImage image, DoubleRect view, double lon, double lat) {
        int expected = 10 * (int) Math.round((lon - 10) * 60) + (int) Math.round((lat - 50) * 120);
        // In the 9.5..11.5 view, 10.1E 50.9N falls on pixel (120, 120), with y counted down from
        // the north edge.
        int rgb = image.getRGB((int) ((lon - view.xmin) * 200), (int) ((view.ymax - lat) * 200));
        // Inverts red = (elevation - 1) * 140 / 1499, so red 0 reads as 1 m and 140 as 1500 m; the
        // delta of 25 absorbs colour rounding.
        int drawn = (int) Math.round(((rgb >> 16) & 0xFF) * 1499 / 140.0) + 1;
        assertEquals("elevation at " + lon + "E " + lat + "N", expected, drawn, 25);
    }

    @Test
    public void cellIsDrawnNorthUpOverItsDegree() throws Exception {
        DoubleRect view = new DoubleRect(9.5, 49.5, 11.5, 51.5);
        BufferedImage image = draw(view);
        assertElevation(image, view, 10.1, 50.9);
        assertElevation(image, view, 10.9, 50.9);
        assertElevation(image, view, 10.1, 50.1);
        assertElevation(image, view, 10.9, 50.1);
        // Pixel (50, 200) is 9.75E 50.5N, west of the cell, so the background shows.
        assertEquals(0xFFFFFF, image.getRGB(50, 200) & 0xFFFFFF);
    }

    @Test
    public void partOfTheCellFillsTheView() throws Exception {
        // A half-degree view wholly inside the cell, 100 pixels a side.
        DoubleRect view = new DoubleRect(10.25, 50.25, 10.75, 50.75);
        BufferedImage image = draw(view);
        // Each point is 0.02 degree, four pixels, inside a corner of the view.
        assertElevation(image, view, 10.27, 50.73);
        assertElevation(image, view, 10.73, 50.73);
        assertElevation(image, view, 10.27, 50.27);
        assertElevation(image, view, 10.73, 50.27);
    }

    @Test
    public void pointQueryGivesTheElevationOfTheNearestPost() throws Exception {
        FeatureSet fs = map().getLayers().getLayer("n50").searchAtPoint(new Vector(), new DoublePoint(10.05, 51.0),
                QueryParams.ALL_PARAMS);
        // longitude line 3, post 120
        assertEquals(150, fs.getNextFeature().getAttribute(0).getInt());
    }
}
