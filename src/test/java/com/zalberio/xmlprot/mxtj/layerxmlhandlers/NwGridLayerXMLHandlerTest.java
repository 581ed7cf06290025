package com.zalberio.xmlprot.mxtj.layerxmlhandlers;

import static org.junit.Assert.assertEquals;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.nwgrid.NWGridDataProviderHelper;
import com.zalberio.dp.nwgrid.NWGridDataProviderTest;
import com.zalberio.dp.nwgrid.NWGridTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoubleRect;
import com.zalberio.graphics.LocalRendererTest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A Northwood grid (4 x 3 cells of one degree over 9.5E..13.5E, 40.5N..43.5N) as an "nwgrid"
 * layer of a map definition, loaded into a new MapJ and drawn at 100 screen pixels per degree.
 */
public class NwGridLayerXMLHandlerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Draws the grid named by table as an "nwgrid" layer of a saved and reloaded map definition. */
    private static BufferedImage draw(String table) throws Exception {
        MapJ map = new MapJ();
        map.setDisplayCoordSys(CoordSys.longLatWGS84);
        map.getLayers().add(new LocalDataProviderRef(new NWGridDataProviderHelper()), new NWGridTableDescHelper(table), "relief");
        MapJ loaded = LocalRendererTest.reload(map);
        assertEquals(1, loaded.getLayers().size());

        loaded.setDisplayCoordSys(CoordSys.longLatWGS84);
        // 6 degrees over 600 pixels and 5 degrees over 500 pixels give 100 pixels per degree, so x
        // = (lon - 8.5) * 100 and y = (44.5 - lat) * 100.
        return LocalRendererTest.draw(loaded, new DoubleRect(8.5, 39.5, 14.5, 44.5), 600, 500);
    }

    @Test
    public void gridLayerOfAMapDefinitionIsDrawnOverTheGridsCells() throws Exception {
        BufferedImage image = draw(NWGridDataProviderTest.writeGrid(tmp.getRoot()));

        // cell (c, r) covers 9.5 + c .. 10.5 + c E, 43.5 - r .. 42.5 - r N: pixels 100 + 100 c, 100 + 100 r
        int[][] expected = {
            {0x0000FF, 0x0100FD, 0x0200FC, 0x0300FB},
            {0x0A00F4, 0x0B00F3, 0x0C00F2, 0x0D00F1},
            {0x1400EA, 0x1500E9, 0x1600E8, 0x1700E7}};
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 4; c++) {
                assertEquals("cell " + c + "," + r, expected[r][c], image.getRGB(150 + 100 * c, 150 + 100 * r) & 0xFFFFFF);
            }
        }
        // nothing is drawn west, east and south of the grid
        assertEquals(0xFFFFFF, image.getRGB(50, 250) & 0xFFFFFF);
        assertEquals(0xFFFFFF, image.getRGB(550, 250) & 0xFFFFFF);
        // x = 50 and x = 550 are 9.0E and 14.0E; y = 450 is 40.0N, half a degree south of the
        // grid.
        assertEquals(0xFFFFFF, image.getRGB(250, 450) & 0xFFFFFF);
    }

    /**
     * The Table of the layer names the TAB file by its URL, as the handler writes it; the TAB's
     * RasterStyle (translucency 128) draws the first cell, blue, half over the white background.
     */
    @Test
    public void gridNamedByUrlKeepsTheTabsRendition() throws Exception {
        File tab = new File(NWGridDataProviderTest.writeGrid(tmp.getRoot()));
        // ISO-8859-1 maps every byte to one char and back, so the rest of the TAB is written
        // unchanged.
        String text = new String(Files.readAllBytes(tab.toPath()), "ISO-8859-1");
        // If the TAB has no UNITS "NONE" line, nothing is added and the asserts below fail.
        Files.write(tab.toPath(), text.replace("UNITS \"NONE\"", "UNITS \"NONE\"\n  RasterStyle 8 128").getBytes("ISO-8859-1"));
        final List<LogRecord> severe = new ArrayList<LogRecord>();
        // Collects SEVERE records from loggers under com.zalberio, which reach this handler
        // through their parent; one such record fails the test.
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                if (record.getLevel() == Level.SEVERE)
                    severe.add(record);
            }
            public void flush() {
            }
            public void close() {
            }
        };
        Logger log = Logger.getLogger("com.zalberio");
        log.addHandler(handler);
        BufferedImage image;
        try {
            image = draw(tab.toURI().toURL().toString());
        } finally {
            log.removeHandler(handler);
        }
        int rgb = image.getRGB(150, 150);
        // Blue at 128 over white makes red and green about 255 - 128 = 127, while blue stays 255;
        // the delta of 1 allows for rounding.
        assertEquals(127, (rgb >> 16) & 0xFF, 1);
        assertEquals(127, (rgb >> 8) & 0xFF, 1);
        assertEquals(255, rgb & 0xFF);
        assertEquals(0, severe.size());
    }
}
