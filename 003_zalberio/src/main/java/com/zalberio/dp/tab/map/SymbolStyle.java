/*
 * Point-symbol style made of a symbol number, a size and a colour, stored as an eight-byte record
 * and turned into a symbol Rendition through RenditionFactory.
 */
package com.zalberio.dp.tab.map;

import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.graphics.Rendition;

import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

class SymbolStyle {
    static final SymbolStyle DEFAULT = new SymbolStyle();

    private int symbolNumber;
    private int size;
    private Color color;

    SymbolStyle() {
        set(0, 8, Color.black);
    }

    SymbolStyle(SymbolStyle other) {
        copyFrom(other);
    }

    SymbolStyle(int symbolNumber, int size, Color color) {
        set(symbolNumber, size, color);
    }

    SymbolStyle(DataInput input) throws IOException {
        read(input);
    }

    /**
     * The Color is shared by reference, which is harmless because Color is immutable.
     */
    void copyFrom(SymbolStyle other) {
        set(other.symbolNumber, other.size, other.color);
    }

    void set(int symbolNumber, int size, Color color) {
        this.symbolNumber = symbolNumber;
        this.size = size;
        this.color = color;
    }

    Rendition createRendition() {
        // Only the number, colour and size come from this style; the remaining arguments are
        // passed as null and zeros.
        return RenditionFactory.createSymbolRendition(symbolNumber, color, size, null, 0, 0.0);
    }

    void read(DataInput input) throws IOException {
        // Both shorts are read as signed values, so they range from -32768 to 32767. The one byte
        // skipped before the colour is written back as zero by write.
        this.symbolNumber = input.readShort();
        this.size = input.readShort();
        input.skipBytes(1);
        int redValue = input.readUnsignedByte();
        int greenValue = input.readUnsignedByte();
        int blueValue = input.readUnsignedByte();
        this.color = new Color(redValue, greenValue, blueValue);
    }

    void write(DataOutput output) throws IOException {
        // writeShort keeps the low 16 bits of each int, so a size of 70000 would be stored and
        // read back as 4464.
        output.writeShort(this.symbolNumber);
        output.writeShort(this.size);
        output.writeByte(0);
        output.writeByte(this.color.getRed());
        output.writeByte(this.color.getGreen());
        output.writeByte(this.color.getBlue());

    }
}
