/*
 * Font face for labels, kept as a name that becomes a Rendition font family and stored as a fixed
 * 32-byte, zero-padded field.
 */
package com.zalberio.dp.tab.map;

import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

class FontStyle {

    private String fontName;
    static final FontStyle DEFAULT = new FontStyle();

    FontStyle(String fontName) {
        this.fontName = fontName;
    }

    FontStyle(FontStyle other) {
        this(other.fontName);
    }

    FontStyle() {
        this("SansSerif");
    }

    FontStyle(DataInput input) throws IOException {
        read(input);
    }

    void copyFrom(FontStyle other) {
        this.fontName = other.fontName;
    }

    void setFontName(String fontName) {
        this.fontName = fontName;
    }

    Rendition createRendition() {
        Rendition rend = new RenditionImpl();
        rend.setValue(Rendition.FONT_FAMILY, this.fontName);
        return rend;
    }

    void read(DataInput input) throws IOException {
        // The name ends at the first zero byte, or spans all 32 bytes when there is none; the
        // bytes are decoded with the platform default charset.
        byte[] fontNameData = new byte[32];
        input.readFully(fontNameData);
        int i;
        for (i = 0; i < 32; i++) {
            if (fontNameData[i] == 0) {
                break;
            }
        }
        this.fontName = new String(fontNameData, 0, i);

    }

    void write(DataOutput output) throws IOException {
        byte[] bytes = this.fontName.getBytes();

        // Short names are padded with zeros to exactly 32 bytes; for example, "Arial" is 5 bytes
        // plus 27 zeros. Longer names are cut to 32 bytes with no terminator, which read accepts
        // because its scan stops at 32.
        if (bytes.length < 32) {

            output.write(bytes);
            for (int i = 0; i < 32 - bytes.length; i++) {
                output.write(0);
            }
        } else {
            output.write(bytes, 0, 32);
        }
    }
}
