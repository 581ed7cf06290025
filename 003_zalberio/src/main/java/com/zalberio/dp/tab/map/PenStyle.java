/*
 * Line style made of a whole width, a width in tenths, a pattern and a colour, stored as a
 * six-byte record and turned into a pen Rendition through RenditionFactory.
 */
package com.zalberio.dp.tab.map;

import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.graphics.Rendition;

import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

class PenStyle {


    private static final short PATTERN_DEFAULT = 1;
    private static final short PATTERN_ALT = 2;


    static final PenStyle DEFAULT = new PenStyle();
    static final PenStyle HAIRLINE_BLACK = new PenStyle(0, 0, 1, Color.black);

    private short width;
    private short widthTenths;
    private short pattern;
    private Color color;

    /**
     * Each numeric value is clamped to at most 255 so it fits the unsigned byte that write emits;
     * lower values pass through unchanged.
     */
    PenStyle(int width, int widthTenths, int pattern, Color color) {

        this.width = (short) Math.min(width, 255);
        this.widthTenths = (short) Math.min(widthTenths, 255);
        this.pattern = (short) Math.min(pattern, 255);
        this.color = color;
    }
    PenStyle(int width, Color color) {
        this(width, 0, PATTERN_ALT, color);
    }

    PenStyle(int width) {
        this(width, 0, PATTERN_ALT, Color.black);
    }
    /**
     * PATTERN_DEFAULT is used here as the width, which gives width 1, pattern PATTERN_ALT and
     * black.
     */
    PenStyle() {
        this(PATTERN_DEFAULT, 0, PATTERN_ALT, Color.black);
    }
    PenStyle(PenStyle other) {
        this(other.width, other.widthTenths, other.pattern, other.color);
    }

    PenStyle(DataInput input) throws IOException {
        read(input);
    }


    void copyFrom(PenStyle other) {
        width = other.width;
        widthTenths = other.widthTenths;
        pattern = other.pattern;
        color = other.color;
    }

    Rendition createRendition() {
        // A non-zero tenths value wins and is divided by ten. For example, widthTenths 15 gives
        // 1.5 and the width is ignored, while widthTenths 0 with width 3 gives 3.
        return RenditionFactory.createPenRendition(pattern, widthTenths == 0 ? width : (float) widthTenths / 10f, color);
    }

    void read(DataInput input) throws IOException {

        // The stored order is width, pattern, tenths, then red, green and blue, which differs from
        // the constructor's argument order; write follows the same stored order.
        this.width = (short) input.readUnsignedByte();
        this.pattern = (short) input.readUnsignedByte();
        this.widthTenths = (short) input.readUnsignedByte();

        int redValue = input.readUnsignedByte();
        int greenValue = input.readUnsignedByte();
        int blueValue = input.readUnsignedByte();
        this.color = new Color(redValue, greenValue, blueValue);

    }

    void write(DataOutput output) throws IOException {
        output.writeByte(this.width);
        output.writeByte(this.pattern);
        output.writeByte(this.widthTenths);
        output.writeByte(this.color.getRed());
        output.writeByte(this.color.getGreen());
        output.writeByte(this.color.getBlue());

    }
}
