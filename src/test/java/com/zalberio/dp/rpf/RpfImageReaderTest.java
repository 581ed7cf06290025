package com.zalberio.dp.rpf;

import static org.junit.Assert.assertEquals;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * RPF frames (the CADRG and CIB products) written here, without NITF wrapper, read by the reader
 * the CADRG and CIB data providers draw with. Each frame covers 10E..11E, 49N..50N; its lookup
 * tables turn code c into a 4x4 block of palette index c, and in subframe s the block pair of
 * block row r holds codes s + r and s + r + 1.
 */
public class RpfImageReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Paired by index with sections[]; the location records and the file body follow this order.
     */
    private static final int[] IDS = {130, 131, 132, 134, 135, 136, 140};

    /** Palette index of pixel (x, y) of subframe s. */
    private static int index(int s, int x, int y) {
        // The block row is y / 4, and the right 4x4 block of each 8-pixel pair holds the next
        // code; mod 216 as the codes wrap. Example: index(8, 5, 21) = 8 + 5 + 1 = 14.
        return (s + y / 4 + (x % 8 >= 4 ? 1 : 0)) % 216;
    }

    /** Writes a CADRG (colour) or CIB (grey) frame into the folder. */
    public static File writeFrame(File dir, boolean cib) throws Exception {
        byte[][] sections = new byte[IDS.length][];
        ByteArrayOutputStream b;
        DataOutputStream d;

        // 130 coverage: corners NW, SW, NE, SE as lat, lon, then resolutions and intervals
        b = new ByteArrayOutputStream(); d = new DataOutputStream(b);
        // An interval of 1/1536 degree gives 1536 pixels over the one-degree frame.
        double[] coverage = {50, 10, 49, 10, 50, 11, 49, 11, 72, 72, 1.0 / 1536, 1.0 / 1536};
        for (double v : coverage) d.writeDouble(v);
        sections[0] = b.toByteArray();

        // 131 compression: vector quantization, four lookup tables
        b = new ByteArrayOutputStream(); d = new DataOutputStream(b);
        d.writeShort(1); d.writeShort(4); d.writeShort(0);
        sections[1] = b.toByteArray();

        // 132 compression lookup: four tables of 4096 records of four 8-bit values
        b = new ByteArrayOutputStream(); d = new DataOutputStream(b);
        // Tables start after the 6-byte header and four 14-byte records: 6 + 56 = 62, each 4096 *
        // 4 bytes long.
        d.writeInt(6); d.writeShort(14);
        for (int k = 0; k < 4; k++) {
            d.writeShort(k); d.writeInt(4096); d.writeShort(4); d.writeShort(8); d.writeInt(62 + k * 4096 * 4);
        }
        for (int k = 0; k < 4; k++)
            for (int c = 0; c < 4096; c++)
                for (int l = 0; l < 4; l++) d.writeByte(c % 216);
        sections[2] = b.toByteArray();

        // 134 colour/grey section subheader: one colour table, no converter
        sections[3] = new byte[] {1, 0};

        // 135 colour map: one table record, then 216 entries
        b = new ByteArrayOutputStream(); d = new DataOutputStream(b);
        d.writeInt(0); d.writeShort(1);
        // A CIB entry is one grey byte and a CADRG entry four bytes; entries start at 23, after
        // the 6-byte header and the 17-byte record.
        d.writeShort(cib ? 3 : 1); d.writeInt(216); d.writeByte(cib ? 1 : 4); d.writeShort(0); d.writeInt(23); d.writeInt(0);
        for (int i = 0; i < 216; i++) {
            if (cib) {
                d.writeByte(i);
            } else {
                d.writeByte(i); d.writeByte(255 - i); d.writeByte(50); d.writeByte(0);
            }
        }
        sections[4] = b.toByteArray();

        // 136 image description: 1 group, 36 subframes of 256 x 256 in a 6 x 6 grid
        b = new ByteArrayOutputStream(); d = new DataOutputStream(b);
        d.writeShort(1); d.writeShort(36); d.writeShort(1); d.writeShort(64); d.writeShort(6); d.writeShort(6);
        d.writeInt(256); d.writeInt(256); d.writeInt(0xFFFFFFFF);
        sections[5] = b.toByteArray();

        // 140 spatial data: 36 subframes of 64 block rows x 32 block pairs x 3 bytes
        b = new ByteArrayOutputStream(); d = new DataOutputStream(b);
        // 256 pixels / 4 gives 64 block rows and 256 / 8 gives 32 pairs; each pair packs two
        // 12-bit codes into 3 bytes.
        for (int s = 0; s < 36; s++)
            for (int r = 0; r < 64; r++)
                for (int p = 0; p < 32; p++) {
                    int c0 = (s + r) % 216, c1 = (s + r + 1) % 216;
                    // Codes stay below 216, so c1 >> 8 is always 0 here.
                    d.writeByte(c0 >> 4); d.writeByte(((c0 & 0xF) << 4) | (c1 >> 8)); d.writeByte(c1 & 0xFF);
                }
        sections[6] = b.toByteArray();

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        // RPF header: big-endian, location section at 48
        out.writeBoolean(false); out.writeShort(48);
        out.writeBytes(cib ? "00000010.I42" : "00000010.ON1");
        out.writeByte(0); out.writeBytes("MIL-C-89038    "); out.writeBytes("19941006");
        // The header totals 1 + 2 + 12 + 1 + 15 + 8 + 1 + 2 + 2 + 4 = 48 bytes, so the location
        // section starts at 48.
        out.writeBytes("U"); out.writeBytes("US"); out.writeBytes("01"); out.writeInt(48);
        // location section and its records
        int location = 48 + 14 + 10 * IDS.length;
        out.writeShort(14 + 10 * IDS.length); out.writeInt(14); out.writeShort(IDS.length); out.writeShort(10);
        out.writeInt(10 * IDS.length);
        for (int i = 0; i < IDS.length; i++) {
            // Offsets are absolute and accumulate in the order the sections are written below.
            out.writeShort(IDS[i]); out.writeInt(sections[i].length); out.writeInt(location);
            location += sections[i].length;
        }
        for (byte[] section : sections) out.write(section);

        File f = new File(dir, cib ? "00000010.I42" : "00000010.ON1");
        FileOutputStream fos = new FileOutputStream(f);
        fos.write(file.toByteArray());
        fos.close();
        return f;
    }

    @Test
    public void cadrgFrameOpensWithItsCoverageAndDecodesATile() throws Exception {
        RpfImageReader reader = new RpfImageReader(writeFrame(tmp.getRoot(), false));
        try {
            // 6 subframes of 256 pixels give 1536.
            assertEquals(1536, reader.getWidth(0));
            assertEquals(1536, reader.getHeight(0));
            Rectangle2D bounds = reader.getGeographicsBounds();
            assertEquals(10.0, bounds.getMinX(), 0);
            assertEquals(49.0, bounds.getMinY(), 0);
            assertEquals(1.0, bounds.getWidth(), 0);

            // tile column 2, row 1 is subframe 8
            BufferedImage tile = reader.readTile(0, 2, 1);
            // Rows 20..29 span block rows 5..7, and columns 0..11 cross the block boundary at 4
            // and the pair boundary at 8.
            for (int y = 20; y < 30; y++) {
                for (int x = 0; x < 12; x++) {
                    int i = index(8, x, y);
                    // Palette entry i is red i, green 255 - i, blue 50.
                    assertEquals(0xFF000000 | i << 16 | (255 - i) << 8 | 50, tile.getRGB(x, y));
                }
            }
        } finally {
            reader.dispose();
        }
    }

    @Test
    public void cibFrameTakesItsGreyPaletteOfOneBytePerEntry() throws Exception {
        RpfImageReader reader = new RpfImageReader(writeFrame(tmp.getRoot(), true));
        try {
            // Subframes run row by row, so tile 5, 5 is subframe 35.
            BufferedImage tile = reader.readTile(0, 5, 5);
            for (int x = 0; x < 12; x++) {
                int i = index(35, x, 40);
                // A one-byte grey entry i is drawn as i, i, i.
                assertEquals(0xFF000000 | i << 16 | i << 8 | i, tile.getRGB(x, 40));
            }
        } finally {
            reader.dispose();
        }
    }
}
