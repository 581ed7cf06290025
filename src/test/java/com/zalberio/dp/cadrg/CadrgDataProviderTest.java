package com.zalberio.dp.cadrg;

import static org.junit.Assert.assertEquals;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.rpf.RpfImageReaderTest;
import com.zalberio.util.DoubleRect;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The CADRG frame of RpfImageReaderTest through the CADRG data provider, which takes the bounds
 * of a frame without TAB file from its coverage section.
 */
public class CadrgDataProviderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void tableInfoIsInLongitudeLatitudeOverTheFramesCoverage() throws Exception {
        File frame = RpfImageReaderTest.writeFrame(tmp.getRoot(), false);
        // The provider is given the frame as a URL string, not a file path.
        TableInfo info = new CadrgDataProvider().getTableInfo(new CadrgTableDescHelper(frame.toURI().toURL().toString()));
        assertEquals(CoordSys.longLatWGS84, info.getCoordSys());
        DoubleRect bounds = info.getBounds();
        // The bounds are the one-degree square 10E..11E, 49N..50N.
        assertEquals(10.0, bounds.xmin, 1e-9);
        assertEquals(49.0, bounds.ymin, 1e-9);
        assertEquals(11.0, bounds.xmax, 1e-9);
        assertEquals(50.0, bounds.ymax, 1e-9);
    }
}
