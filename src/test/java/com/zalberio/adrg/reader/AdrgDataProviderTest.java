package com.zalberio.adrg.reader;

import static org.junit.Assert.assertEquals;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.TableInfo;
import com.zalberio.util.DoubleRect;

import java.io.File;

import org.junit.Test;

/**
 * The ADRG file of AdrgImageReaderTest through the ADRG data provider, which registers the image
 * by the corners of its GEN record.
 */
public class AdrgDataProviderTest {

    @Test
    public void tableInfoIsInLongitudeLatitudeOverTheCornersOfTheFile() throws Exception {
        // The provider takes a URL string. Going through File gives a plain file: URL of the
        // resource.
        String url = new File(AdrgDataProviderTest.class.getResource("ABCDEF01.GEN").toURI()).toURI().toURL().toString();
        TableInfo info = new AdrgDataProvider().getTableInfo(new AdrgTableDescHelper(url));
        // The bounds are in degrees and equal the corners the image reader reports: 10E..14E,
        // 47N..50N.
        assertEquals(CoordSys.longLatWGS84, info.getCoordSys());
        DoubleRect bounds = info.getBounds();
        assertEquals(10.0, bounds.xmin, 1e-9);
        assertEquals(47.0, bounds.ymin, 1e-9);
        assertEquals(14.0, bounds.xmax, 1e-9);
        assertEquals(50.0, bounds.ymax, 1e-9);
    }
}
