/*
 * Fill style made of a pattern, a transparency flag and foreground and background colours, stored
 * as an eight-byte record and turned into a Rendition through RenditionFactory. The shared
 * constants are a transparent default brush with no colours, and opaque single-colour black and
 * white brushes.
 */
package com.zalberio.dp.tab.map;

import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.graphics.Rendition;

import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

class BrushStyle {


    static final short PATTERN_NORMAL = 1;
    static final short PATTERN_HATCH = 2;


    static final BrushStyle DEFAULT = new BrushStyle();

    static final BrushStyle BLACK = new BrushStyle(Color.black);

    static final BrushStyle WHITE = new BrushStyle(Color.white);


    private short pattern;
    private boolean transparent;
    private Color foreground;
    private Color background;

    BrushStyle() {
        set(PATTERN_NORMAL, true, null, null);
    }

    BrushStyle(BrushStyle other) {
        set(other.pattern, other.transparent, other.foreground, other.background);
    }

    /**
     * One colour fills both slots, with PATTERN_HATCH and an opaque brush, which is how BLACK and
     * WHITE are built.
     */
    BrushStyle(Color color) {
        set(PATTERN_HATCH, false, color, color);
    }

    BrushStyle(int pattern, boolean transparent, Color foreground, Color background) {
        set(pattern, transparent, foreground, background);
    }

    BrushStyle(DataInput input) throws IOException {
        read(input);
    }

    void set(int pattern, boolean transparent, Color foreground, Color background) {
        // Only the upper end is clamped, which keeps the value within one unsigned byte for write;
        // for example, 300 becomes 255.
        this.pattern = (short) Math.min(pattern, 255);
        this.transparent = transparent;
        this.foreground = foreground;
        this.background = background;
    }

    /**
     * The Color objects are shared rather than copied, which is harmless because java.awt.Color is
     * immutable.
     */
    void copyFrom(BrushStyle other) {
        set(other.pattern, other.transparent, other.foreground, other.background);
    }

    Rendition createRendition() {
        return RenditionFactory.createBrushRendition(pattern, transparent, foreground, background);
    }

    /**
     * Stored layout: a pattern byte, a boolean byte, then red, green and blue of the foreground
     * and then of the background, eight bytes in all; write emits the same order.
     */
    void read(DataInput input) throws IOException {

        this.pattern = (short) input.readUnsignedByte();
        this.transparent = input.readBoolean();

        int redValue = input.readUnsignedByte();
        int greenValue = input.readUnsignedByte();
        int blueValue = input.readUnsignedByte();
        this.foreground = new Color(redValue, greenValue, blueValue);

        redValue = input.readUnsignedByte();
        greenValue = input.readUnsignedByte();
        blueValue = input.readUnsignedByte();
        this.background = new Color(redValue, greenValue, blueValue);
    }

    void write(DataOutput output) throws IOException {
        // writeByte keeps the low eight bits, which read turns back into 0 to 255 through
        // readUnsignedByte.
        output.writeByte(this.pattern);

        output.writeBoolean(this.transparent);

        output.writeByte(this.foreground.getRed());
        output.writeByte(this.foreground.getGreen());
        output.writeByte(this.foreground.getBlue());

        output.writeByte(this.background.getRed());
        output.writeByte(this.background.getGreen());
        output.writeByte(this.background.getBlue());
    }
}
