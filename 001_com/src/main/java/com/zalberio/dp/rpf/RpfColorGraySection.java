/*
 * Reads the color/gray section of an RPF frame into a 217-entry color array and turns it into an
 * IndexColorModel. The constructor records three subsection offsets from the location section.
 * setNumColors and setCib must be called before read, because read picks its path from paletteMode
 * and cib. read fills 216 slots either from a 216- or 217-record table or, for non-CIB 32- and
 * 16-color palettes, from a small table remapped through a converter map. CIB data in a reduced
 * palette is then quantized, and a white entry is appended. getColorModel is usable only after
 * read has filled colors.
 */
package com.zalberio.dp.rpf;

import java.awt.Color;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.util.Properties;

import javax.imageio.stream.ImageInputStream;

public class RpfColorGraySection extends RpfSection {

    /**
     * CADRG_COLORS sizes every working array in read; colors ends up one longer because of the
     * appended white.
     */
    public static final int CADRG_COLORS = 216;
    public static final int COLORS_216 = 0;
    public static final int COLORS_32 = 1;
    public static final int COLORS_16 = 2;

    public static final int CIB_SPEC_CODE_ID = 3;

    /**
     * Defaults to the 216-color mode, so read takes the direct-table path unless setNumColors
     * lowers it first.
     */
    protected int paletteMode = COLORS_216;
    protected int numColors = 0;
    protected boolean cib = false;

    public Color[] colors = null;

    /**
     * Each offset stays -1 when the location section has no matching record.
     */
    private long headerLocation = -1;
    private long colorDataLocation = -1;
    private long colorConvLocation = -1;

    public RpfColorGraySection(RpfLocationSection theLRs) {

        // color/gray section header subsection
        RpfLocationRecord loc = theLRs.findLocation(ID_COLORGRAY_SECTION_SUBHEADER);
        // findLocation returning null keeps the -1 default.
        if (loc != null) headerLocation = loc.componentLocation;

        // color/gray section subsection
        loc = theLRs.findLocation(ID_COLORMAP_SUBSECTION);
        if (loc != null) colorDataLocation = loc.componentLocation;

        // color converter subsection
        loc = theLRs.findLocation(ID_COLOR_CONVERTER_SUBSECTION);
        if (loc != null) colorConvLocation = loc.componentLocation;
    }

    /**
     * Get an IndexColorModel which can be used as the ColorModel argument to
     * a BufferedImage constructor.  This is created from the colors read from
     * the Color Gray Section, whose last entry is the pure white color added
     * by read.
     */
    public IndexColorModel getColorModel() {
        int i;
        int len = colors.length;

        byte[] r = new byte[len];
        byte[] g = new byte[len];
        byte[] b = new byte[len];
        byte[] a = new byte[len];

        for (i = 0; i < len; i++) {
            // Casting keeps the low 8 bits, so 200 is stored as -56; IndexColorModel reads these
            // arrays as unsigned, so it still means 200.
            r[i] = (byte)colors[i].getRed();
            g[i] = (byte)colors[i].getGreen();
            b[i] = (byte)colors[i].getBlue();
            a[i] = (byte)colors[i].getAlpha();
        }

        // Eight bits allow up to 256 entries; after read len is 217, with white at index 216.
        return new IndexColorModel(8, len, r, g, b, a);
    }

    public void setNumColors(int num) {
        numColors = num;

        // Thresholds: 216 or more selects COLORS_216, 32 to 215 selects COLORS_32, anything lower,
        // including 0 or negative, selects COLORS_16; e.g. 33 gives COLORS_32 and 17 gives
        // COLORS_16.
        if (numColors >= CADRG_COLORS) paletteMode = COLORS_216;
        else if (numColors >= 32) paletteMode = COLORS_32;
        else paletteMode = COLORS_16;
    }

    public void setCib(boolean flag) {
        // Only matters if set before read: with a reduced palette, true skips the converter path.
        // read may overwrite this flag.
        cib = flag;
    }

    public boolean isCib() {
        return cib;
    }

    /**
     * Reads the header counts, then one of two table layouts, then post-processes the 216 slots;
     * throws RpfException on converter counts or indices out of range.
     */
    public void read(ImageInputStream raf, Properties tocProperties) throws IOException, RpfException {
        int i;

        RpfColorTableRecord tmpTblRecs[] = null;
        RpfColorConverterRecord cvtTblRecs[] = null;
        RpfColorTableRecord tmpColTbls[] = null;

        Color tmpColors[] = new Color[CADRG_COLORS];
        int r, g, b, a;
        a = 0x11;

        // Entry i names the tmpColors slot whose color slot i receives; entries never written stay
        // 0.
        int[] colorConversion = new int[CADRG_COLORS]; // color converter map

        // Collect header info.

        raf.seek(headerLocation);
        // read() returns an unsigned byte from 0 to 255, or -1 at end of stream.
        int numTables = raf.read();
        int numCvtTbls = raf.read();

        tmpTblRecs = new RpfColorTableRecord[numTables];

        // Get the color tables.

        raf.seek(colorDataLocation);
        // These two fields are consumed so the direct-table branch below starts reading table
        // records right after them.
        long colorSectionLength = raf.readInt();
        short numColorTables = raf.readShort();

        // Converter path: taken only for 32- or 16-color palettes whose data is not CIB.
        if (paletteMode != COLORS_216 && !cib) {
            raf.seek(colorConvLocation);
            long convSecLen = raf.readInt();
            short numConvTbls = raf.readShort();
            short recInterval = raf.readShort();

            // The loop count comes from the header subsection's count, not from numConvTbls; each
            // record is a short plus four ints, 18 bytes.
            cvtTblRecs = new RpfColorConverterRecord[numCvtTbls];

            // Get conversion table records.

            for (i = 0; i < numCvtTbls; i++) {
                cvtTblRecs[i] = new RpfColorConverterRecord();
                cvtTblRecs[i].colorConvTableId = raf.readShort();
                cvtTblRecs[i].colorConvNumRecs = raf.readInt();
                cvtTblRecs[i].colorConvTableOffset = raf.readInt();
                cvtTblRecs[i].colorConvSourceTableOffset = raf.readInt();
                cvtTblRecs[i].colorConvTargetTableOffset = raf.readInt();
            }

            // Read table records at targetTableOffset locations.

            tmpColTbls = new RpfColorTableRecord[numCvtTbls];

            for (i = 0; i < numCvtTbls; i++) {
                // The target table offset is relative to the color data subsection, not to the
                // converter subsection.
                raf.seek(colorDataLocation + cvtTblRecs[i].colorConvTargetTableOffset);
                tmpColTbls[i] = new RpfColorTableRecord();
                tmpColTbls[i].tableId = raf.readShort();
                tmpColTbls[i].numColorRecords = raf.readInt();

                // Only the table matching the palette mode is read in full.

                boolean cmap = false;
                // A 32- or 33-record table matches COLORS_32 and a 16- or 17-record table matches
                // COLORS_16; other tables are skipped after their id and count.
                if (tmpColTbls[i].numColorRecords == 32 || tmpColTbls[i].numColorRecords == 33)
                    if (paletteMode == COLORS_32) cmap = true;
                if (tmpColTbls[i].numColorRecords == 16 || tmpColTbls[i].numColorRecords == 17)
                    if (paletteMode == COLORS_16) cmap = true;
                if (cmap) {
                    tmpColTbls[i].colorElementLength = raf.read();
                    tmpColTbls[i].histogramRecordLength = raf.readShort();
                    tmpColTbls[i].colorTableOffset = raf.readInt();
                    tmpColTbls[i].histogramTableOffset = raf.readInt();

                    // Read the color table.

                    raf.seek(colorDataLocation + tmpColTbls[i].colorTableOffset);
                    // Each entry is four bytes: red, green, blue and a fourth byte that is
                    // skipped; alpha is forced to 255 and entries land in tmpColors from index 0.
                    for (int j = 0; j < tmpColTbls[i].numColorRecords; j++) {
                        r = raf.read() & 0x00FF;
                        g = raf.read() & 0x00FF;
                        b = raf.read() & 0x00FF;
                        raf.read(); // 4th color
                        a = 255;

                        if (tmpColTbls[i].numColorRecords == (CADRG_COLORS + 1) &&
                                tmpColors[(int)(tmpColTbls[i].numColorRecords - 1)] == null) {
                            r = g = b = 255;
                            tmpColors[(int)(tmpColTbls[i].numColorRecords - 1)] = new Color(r, g, b, a);
                        }

                        tmpColors[j] = new Color(r, g, b, a);
                    }

                    // Read the color converter records.

                    raf.seek(colorConvLocation + cvtTblRecs[i].colorConvTableOffset);

                    // The count must fit the 216 slots of colorConversion, so a negative or larger
                    // count is rejected before any entry is written.
                    if (cvtTblRecs[i].colorConvNumRecs < 0 || cvtTblRecs[i].colorConvNumRecs > colorConversion.length)
                        throw new RpfException("Invalid RPF color converter record count");

                    for (int j = 0; j < cvtTblRecs[i].colorConvNumRecs; j++) {
                        int index = raf.readInt();
                        // Each index must name one of the 216 tmpColors slots.
                        if (index < 0 || index >= tmpColors.length)
                            throw new RpfException("Invalid RPF color converter entry");
                        colorConversion[j] = index;
                    }

                    // Only the first matching table and its converter are used.
                    break;
                }
            }
        }
        else {
            // Read the color table records.

            for (i = 0; i < numTables; i++) {
                tmpTblRecs[i] = new RpfColorTableRecord();
                tmpTblRecs[i].tableId = raf.readShort();
                // Masking with 0xffffffffL reads the ints as unsigned, so a stored 0xFFFFFFFF
                // becomes 4294967295 rather than -1. Records are 17 bytes and are read back to
                // back, since no seek happens until a table matches.
                tmpTblRecs[i].numColorRecords = raf.readInt() & 0xffffffffL;
                tmpTblRecs[i].colorElementLength = raf.read();
                tmpTblRecs[i].histogramRecordLength = raf.readShort();
                tmpTblRecs[i].colorTableOffset = raf.readInt() & 0xffffffffL;
                tmpTblRecs[i].histogramTableOffset = raf.readInt() & 0xffffffffL;

                // cib is reassigned for every record examined, so after read it reflects the last
                // record read, overriding any value given to setCib.
                cib = (tmpTblRecs[i].tableId == CIB_SPEC_CODE_ID) ? true : false;
                long n = tmpTblRecs[i].numColorRecords;
                // Only a 216- or 217-record table is read, and a 217-record table is clamped to
                // 216 entries.
                if (n == CADRG_COLORS || n == (CADRG_COLORS + 1)) {
                    raf.seek(colorDataLocation + tmpTblRecs[i].colorTableOffset);
                    if (n >= CADRG_COLORS) n = CADRG_COLORS;

                    for (int j = 0; j < n; j++) {
                        colorConversion[j] = j;

                        // CIB tables hold one gray byte per entry, used for all three channels;
                        // other tables use the four-byte layout.
                        if (cib) {
                            r = raf.read() & 0x00FF;
                            g = b = r;
                            a = 255;
                        }
                        else {
                            r = raf.read() & 0x00FF;
                            g = raf.read() & 0x00FF;
                            b = raf.read() & 0x00FF;
                            raf.read(); // 4th color
                            a = 255;

                            if (n == (CADRG_COLORS + 1) && tmpColors[(int)(n - 1)] == null) {
                                r = g = b = 255;
                                tmpColors[(int)(n - 1)] = new Color(r, g, b, a);
                            }
                        }
                        tmpColors[j] = new Color(r, g, b, a);
                    }
                    break;
                }
            }
        }

        // Identity conversion for the 216 color palette.

        if (paletteMode == COLORS_216) {
            for (i = 0; i < colorConversion.length; i++)
                colorConversion[i] = i;
        }

        // deal with CIB

        if (cib && paletteMode != COLORS_216) {
            int denom, bias;

            if (paletteMode == COLORS_32) {
                denom = 8;
                bias = 4;
            }
            else {
                denom = 16;
                bias = 8;
            }

            // Each channel is snapped to the middle of its bucket: with denom 8 and bias 4, red
            // 203 becomes 203/8*8+4 = 204; with denom 16 and bias 8 it becomes 200.
            for (i = 0; i < CADRG_COLORS; i++) {
                r = (tmpColors[i].getRed() / denom) * denom + bias;
                g = (tmpColors[i].getGreen() / denom) * denom + bias;
                b = (tmpColors[i].getBlue() / denom) * denom + bias;
                a = tmpColors[i].getAlpha();
                tmpColors[i] = new Color(r, g, b, a);
            }
        }
        else if (paletteMode != COLORS_216) {

            // Each slot takes the color its converter entry names in the table as read. A slot left
            // null by the read is rejected rather than dereferenced.
            Color srcColors[] = tmpColors.clone();
            // Reading from a clone keeps earlier writes from feeding later lookups; e.g.
            // colorConversion[5] == 2 gives slot 5 the color read at index 2. Slots past the
            // converter's record count keep conversion 0, so with 32 records slots 32 to 215 all
            // copy srcColors[0].
            for (i = 0; i < CADRG_COLORS; i++) {

                if (srcColors[colorConversion[i]] == null)
                    throw new RpfException("Invalid RPF color converter entry");
                r = srcColors[colorConversion[i]].getRed();
                g = srcColors[colorConversion[i]].getGreen();
                b = srcColors[colorConversion[i]].getBlue();
                a = srcColors[colorConversion[i]].getAlpha();
                tmpColors[i] = new Color(r, g, b, a);
            }
        }
        // add an additional pure white color.
        colors = new Color[tmpColors.length + 1];
        // colors holds 217 entries: the 216 working slots followed by white at index 216.
        System.arraycopy(tmpColors, 0, colors, 0, tmpColors.length);
        colors[colors.length - 1] = Color.WHITE;
    }
}
