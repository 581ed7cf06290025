package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import static org.junit.Assert.assertEquals;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.geotiff.GeoTIFFDataProviderHelper;
import com.zalberio.dp.geotiff.GeoTIFFTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoubleRect;
import com.zalberio.graphics.LocalRendererTest;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Test;

/**
 * A GeoTIFF layer (8x6 pixels of 0.5 degree from 10E 50N; red = 30 * column, green = 40 * row,
 * blue = 100) saved in a map definition, loaded into a new MapJ through the "geotiff" handler
 * and drawn at 100 screen pixels per degree.
 */
public class GeoTIFFLayerXMLHandlerTest {

    @Test
    public void geoTiffLayerOfAMapDefinitionIsDrawnInPlace() throws Exception {
        // The image is a test resource beside GeoTIFFDataProviderHelper.
        File tif = new File(GeoTIFFDataProviderHelper.class.getResource("rgb.tif").toURI());
        MapJ map = new MapJ();
        map.setDisplayCoordSys(CoordSys.longLatWGS84);
        map.getLayers().add(new LocalDataProviderRef(new GeoTIFFDataProviderHelper()),
                new GeoTIFFTableDescHelper(tif.toURI().toURL().toString()), "rgb");

        MapJ loaded = LocalRendererTest.reload(map);
        assertEquals(1, loaded.getLayers().size());

        loaded.setDisplayCoordSys(CoordSys.longLatWGS84);
        // 6 degrees over 600 pixels and 4 over 400 give 100 pixels per degree; the raster covers
        // 10..14 E and 47..50 N, so its west edge falls at x = 100.
        BufferedImage image = LocalRendererTest.draw(loaded, new DoubleRect(9, 46, 15, 50), 600, 400);

        // the centre of raster pixel (c, r) lies at 10.25 + c / 2 E, 49.75 - r / 2 N
        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 8; c++) {
                // A raster pixel is 0.5 degree, or 50 screen pixels, so its centre lies 25 pixels
                // in from its corner; y counts down from 50 N.
                int x = 100 + 25 + 50 * c, y = 25 + 50 * r;
                // The alpha byte is masked off; red sits in bits 16..23 and green in bits 8..15.
                assertEquals("raster pixel " + c + "," + r, (30 * c) << 16 | (40 * r) << 8 | 100,
                        image.getRGB(x, y) & 0xFFFFFF);
            }
        }
        // west of the raster nothing is drawn
        assertEquals(0xFFFFFF, image.getRGB(50, 200) & 0xFFFFFF);
    }
}
