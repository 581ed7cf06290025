/*
 * Each test builds a one-layer map, hands it to drawnPixels and checks counts of non-white pixels
 * in boxes of a 300 by 300 drawing of longitudes and latitudes 0..30. At 10 pixels per degree with
 * y flipped, map x lands at pixel 10x and map y at row 300 - 10y.
 */
package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.annotation.AnnotationDataProviderHelper;
import com.zalberio.dp.annotation.AnnotationTableDescHelper;
import com.zalberio.dp.shape.ShapeDataProviderHelper;
import com.zalberio.dp.shape.ShapeTableDescHelper;
import com.zalberio.dp.tab.TABDataProviderHelper;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.mapj.Layer;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoubleRect;
import com.zalberio.graphics.LocalRendererTest;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each file-based vector layer (TAB, shape, seamless TAB, annotation) is saved in a map
 * definition, loaded into a new MapJ and drawn; the drawing must touch the pixels where the
 * layer has a filled square (map 0..30 shown on 300 pixels, so x 10..12 is pixels 100..120).
 */
public class MapDefinitionLayersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Copies the named resources of the given class's package into a new temporary folder under
     * the same names and returns the folder. A fresh folder per call means Files.copy never meets
     * an existing target.
     */
    private File copy(Class<?> c, String... names) throws Exception {
        File dir = tmp.newFolder();
        for (String n : names) {
            try (InputStream in = c.getResourceAsStream(n)) {
                Files.copy(in, new File(dir, n).toPath());
            }
        }
        return dir;
    }

    /** Saves the map, loads it into a new MapJ and draws it; returns the number of pixels drawn in the box. */
    private static int drawnPixels(MapJ map, int x0, int y0, int x1, int y1) throws Exception {
        MapJ loaded = LocalRendererTest.reload(map);
        assertEquals(1, loaded.getLayers().size());
        loaded.setDisplayCoordSys(CoordSys.longLatWGS84);
        BufferedImage image = LocalRendererTest.draw(loaded, new DoubleRect(0, 0, 30, 30), 300, 300);
        // Counts the pixels in the inclusive box whose RGB, with alpha masked off, is not white.
        int n = 0;
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                if ((image.getRGB(x, y) & 0xffffff) != 0xffffff) {
                    n++;
                }
            }
        }
        return n;
    }

    private static MapJ mapWith(DataProviderHelper helper, TableDescHelper tdh, String name) throws Exception {
        MapJ map = new MapJ();
        map.setDisplayCoordSys(CoordSys.longLatWGS84);
        map.getLayers().add(new LocalDataProviderRef(helper), tdh, name);
        return map;
    }

    @Test
    public void tabLayerIsDrawn() throws Exception {
        File dir = copy(TABTableDescHelper.class, "mixed.tab", "mixed.map", "mixed.dat", "mixed.id");
        // The test box sits 3 pixels in from each edge of the square, 15 by 15 = 225 pixels, of
        // which over 100 must be drawn.
        MapJ map = mapWith(new TABDataProviderHelper(dir.getPath()), new TABTableDescHelper("mixed.tab"), "mixed");
        // the square at 10..12 lies at pixels 100..120, 180..200
        assertTrue(drawnPixels(map, 103, 183, 117, 197) > 100);
        // Pixels 250..280 by 20..50 are map 25..28 by 25..28, an area that must stay empty.
        assertEquals(0, drawnPixels(map, 250, 20, 280, 50));
    }

    @Test
    public void shapeLayerIsDrawn() throws Exception {
        File dir = copy(ShapeTableDescHelper.class, "poly.shp", "poly.shx", "poly.dbf");
        MapJ map = mapWith(new ShapeDataProviderHelper(dir.getPath()),
                new ShapeTableDescHelper("poly.shp", CoordSys.longLatWGS84, null), "poly");
        // the outline of "beta" (10..12) is drawn
        assertTrue(drawnPixels(map, 98, 178, 122, 202) > 0);
    }

    @Test
    public void seamlessLayerIsDrawn() throws Exception {
        // The seamless table seam.tab, loaded through the TAB provider, draws features from s1.tab
        // and s2.tab, so the files of all three tables are copied.
        File dir = copy(com.zalberio.dp.seamed.SeamedDataProvider.class,
                "s1.tab", "s1.map", "s1.dat", "s1.id", "s2.tab", "s2.map", "s2.dat", "s2.id",
                "seam.tab", "seam.map", "seam.dat", "seam.id");
        MapJ map = mapWith(new TABDataProviderHelper(dir.getPath()), new TABTableDescHelper("seam.tab"), "seam");
        // "a1" (1..3) from s1.tab and "b1" (21..23) from s2.tab
        assertTrue(drawnPixels(map, 13, 273, 27, 287) > 100);
        // b1 at 21..23 lies at pixels 210..230 and rows 70..90; the box again sits 3 pixels
        // inside.
        assertTrue(drawnPixels(map, 213, 73, 227, 87) > 100);
    }

    @Test
    public void annotationLayerIsDrawn() throws Exception {
        CoordSys cs = CoordSys.longLatWGS84;
        TableInfoImpl ti = new TableInfoImpl("notes", cs, new String[] {"ID"}, new int[] {4}, 1, new int[] {0}, false);
        MapJ map = new MapJ();
        map.setDisplayCoordSys(cs);
        // The annotation layer's feature is added directly to the layer after it is created; no
        // files are copied.
        Layer layer = map.getLayers().add(new LocalDataProviderRef(new AnnotationDataProviderHelper(ti)),
                new AnnotationTableDescHelper("notes"), "notes");
        Rendition red = new RenditionImpl();
        red.setValue(Rendition.FILL, Color.red);
        // A closed ring of 5 points around 10..12 on both axes, filled red by the rendition.
        PointListImpl square = new PointListImpl(new double[] {10, 10, 10, 12, 12, 12, 12, 10, 10, 10});
        Attribute id = new Attribute(1);
        layer.addFeature(new FeatureImpl(new PrimaryKey(id),
                new VectorGeometryImpl(3, cs, new PointListImpl[] {square}, null),
                new Attribute[] {id}, red, null, null));
        // The same box test as for the TAB layer.
        assertTrue(drawnPixels(map, 103, 183, 117, 197) > 100);
    }
}
