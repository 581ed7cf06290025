package com.zalberio.dp.geotiff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zalberio.coordsys.CoordSys;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

/**
 * A GeoTIFF written by GDAL: 8x6 pixels of 0.5 degree, north-west corner at 10E 50N, in
 * EPSG:4326, read by the reader the GeoTIFF data provider registers its rasters with.
 */
public class GeoTiffReaderTest {

    @Test
    public void readsSizeCoordinateSystemAndRegistration() throws Exception {
        File f = new File(GeoTiffReaderTest.class.getResource("rgb.tif").toURI());
        GeoTiffReader reader = new GeoTiffReader(f.getPath());

        assertEquals(8, reader.width);
        assertEquals(6, reader.height);

        RasterRegistration registration = reader.getImageRegistration();
        // GeographicTypeGeoKey 4326 is looked up in micsys.txt
        assertEquals(CoordSys.longLatWGS84, registration.getCoordSys());

        // the tie point, then two points made from the pixel scale
        assertPoint(0, 0, 10, 50, registration.getFirstPoint());
        assertPoint(7, 0, 13.5, 50, registration.getSecondPoint());
        assertPoint(0, 5, 10, 47.5, registration.getThirdPoint());
    }

    /**
     * gk7.tif, made with gdal_translate -a_srs EPSG:2641, has a code that micsys.txt lacks; its
     * digits are part of EPSG:32641, which must not be taken for it.
     */
    @Test
    public void codeNotInTheTableIsNotFoundInALongerCode() throws Exception {
        File f = new File(GeoTiffReaderTest.class.getResource("gk7.tif").toURI());
        try {
            new GeoTiffReader(f.getPath());
            fail();
        } catch (IOException e) {
            assertEquals("Coordinate System not found", e.getMessage());
        }
    }

    private static void assertPoint(double px, double py, double x, double y, RegistrationPoint p) {
        assertEquals(px, p.m_raster.m_x, 1e-9);
        assertEquals(py, p.m_raster.m_y, 1e-9);
        assertEquals(x, p.m_model.m_x, 1e-9);
        assertEquals(y, p.m_model.m_y, 1e-9);
    }
}
