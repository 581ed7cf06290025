package com.zalberio.tab.styles;

import com.zalberio.util.ObjectUtils;
import com.zalberio.util.io.MIByteBuffer;

import java.awt.Color;
import java.io.Serializable;

/**
 * Encapsulation of map symbol description properties, including the character, the point size, 
 * the color, and the rotation angle. Symbols are used to render 
 * point data on maps. 
 * <P>
 * There are four elements to describing a symbol: 
 * <UL>
 * <LI> A symbol's character gives the appearance of the object.
 * <LI> The point size specifies how large the symbol is.
 * <LI> The color specifies the appearance of the symbol.
 * <LI> The angle specifies the orientation of the symbol.
 * </UL>
 * <P>
 * For example, a symbol might look like this: <code>&#174;</code>. The character being displayed would
 * be <code>'#174'</code>; the point size might be 24; the color might be blue (0x00, 0x00, 0xff); and the angle would
 * be 90 degrees.
 */ 
public final class Symbol
    extends CountedStyle
    implements Serializable {
    /**
     * The default symbol angle is 0.0F
     */
    private static final float DEFAULT_ANGLE = 0.0F;

    /**
     * The default symbol.
     */
    static public final Symbol DEFAULT_SYMBOL =
        new Symbol((char) 0, 8, Color.BLACK, DEFAULT_ANGLE);

    /**
     * The lower bound for the point size of a symbol. The point size must be greater than this value.
     */
    private static final int MIN_POINT_SIZE = 0;

    /**
     * The maximum point allowed for a symbol.
     */
    private static final int MAX_POINT_SIZE = 32768;

    /**
     * The character to use for this symbol.
     */
    private char m_char;

    /**
     * The point size to use for this symbol.
     */
    private int m_pointSize;

    /**
     * The color to use for this symbol.
     */
    private Color m_color;

    /**
     * The angle to use for this symbol.
     */
    private float m_angle;

    public Symbol() {
        this(DEFAULT_SYMBOL);
    }
    
    /**
     * Creates an identical copy of the other symbol.
     * @param symbol The symbol to copy.
     */
    public Symbol(final Symbol symbol) {
        this(symbol.getChar(),
            symbol.getPointSize(),
            symbol.getColor(),
            symbol.getAngle());
    }

    /**
     * Creates a symbol with a default angle.
     * 
     * @param ch The character code to specify the symbol.
     * @param pointSz The point size of the symbol
     * @param clr The color of the symbol.
     *
     * @throws IllegalArgumentException If the character is out of range (outside of the range 
     * 0x0000 to 0x00FF).
     * @throws IllegalArgumentException If the point size of the symbol is outside of allowed range
     * (greater than 0 and at most 32768).
     */
    public Symbol(final char ch, final int pointSz, final Color clr) {
        this(ch, pointSz, clr, DEFAULT_ANGLE);
    }

    /**
     * Creates a symbol.
     * 
     * @param ch The character code to specify the symbol.
     * @param pointSz The point size of the symbol
     * @param clr The color of the symbol.
     * @param a The angle of the symbol.
     *
     * @throws IllegalArgumentException If the character is out of range (outside of the range 
     * 0x0000 to 0x00FF).
     * @throws IllegalArgumentException If the point size of the symbol is outside of allowed range
     * (greater than 0 and at most 32768).
     */
    public Symbol(final char ch, final int pointSz, final Color clr, final float a) {
        
        // The char type is unsigned, so ch < 0 is never true. The real bound is 0xFF, which
        // matches the single byte a symbol code may take.
        if ((ch < 0) || (ch > 0xff)) {
            throw new IllegalArgumentException(
                "Invalid character: "
                    + ch
                    + ". Value must be within range 0x00 and 0xFF");
        }

        // The range is 1..32768 inclusive. A write stores the size as a short, so 32768 comes back
        // as -32768 when read.
        if ((pointSz <= MIN_POINT_SIZE) || (pointSz > MAX_POINT_SIZE)) {
            throw new IllegalArgumentException(
                "Invalid point size: "
                    + pointSz
                    + ". Value must be within range "
                    + MIN_POINT_SIZE
                    + " and "
                    + MAX_POINT_SIZE
                    + ".");
        }

        m_char = ch;
        m_pointSize = pointSz;
        m_color = clr;
        m_angle = a;
    }

    /**
     * This method overrides the <tt>Object.equals</tt> inherited from <tt>Object</tt>.
     * Two symbols are considered equal if the superclass considers them equal and they have
     * the same character, point size, and color.
     * 
     *
     * @param o The reference object with which to compare.
     *
     * @return <code>true</code> if the objects are identical; <code>false</code> if the argument is <code>null</code>
     * or if the objects are not identical.
     */
    public boolean equals(final Object o) {
        // super.equals is checked first, so CountedStyle rules such as the use count also decide
        // equality, not only the look.
        if (!super.equals(o)) {
            return false;
        } else if (!(o instanceof Symbol)) {
            return false;
        } else {
            return equivalent((Symbol) o);
        }
    }

    /**
     * Color dominates the hash because it is scaled by 10000. The angle does not take part, which
     * is consistent with equals.
     */
    public int hashCode() {
        return super.hashCode() 
            + (m_char)
            + (m_pointSize * 100)
            + (((m_color != null) ? m_color.hashCode() : 0) * 10000);
    }

    /**
     * String representation of the <tt>Symbol</tt> object 
     * for debugging. Example of format: <br>
     * <code>com.zalberio.tab.styles.Symbol [Character=33, Point size=12, Color=java.awt.Color[r=20,g=20,b=20]]</code>
     *
     * @return A <tt>String</tt> representing the state of this <tt>Symbol</tt>.
     */
    public String toString() {
        return "com.zalberio.tab.styles.Symbol [Character="
            + ((int) m_char)
            + ", Point size="
            + m_pointSize
            + ", Color="
            + m_color
            + "]";
    }

    /**
     * Returns the character assigned to this symbol.
     *
     * @return The character as a <code>char</code>.
     */
    public char getChar() {
        return m_char;
    }

    /**
     * Returns the angle associated with this symbol.
     *
     * @return The angle as a <code>float</code>.
     */
    public float getAngle() {
        return m_angle;
    }

    /**
     * Returns the point size associated with this symbol.
     *
     * @return The point size as a <code>int</code>.
     */
    public int getPointSize() {
        return m_pointSize;
    }

    /**
     * Returns the color associated with this symbol.
     *
     * @return The color as a <code>Color</code>.
     */
    public Color getColor() {
        return m_color;
    }

    /**
     * Used by StyleTable to pick the table. It must stay 4, the symbol code.
     */
    public final int getType() {
        return 4;
    }

    /**
     * 12 bytes on disk: a 4-byte use count, a 2-byte char, a 2-byte size, a pad byte, and 3 bytes
     * of RGB.
     */
    public int getByteSize() {
        return 12;
    }

    /**
     * Field order must match write exactly. Angle is not stored and keeps the value set at
     * construction.
     */
    public final void read(final MIByteBuffer buffer) {
        setUseCount(buffer.getInt());
        
        // The short is sign-extended and then cut to 16 bits, so a negative value read from disk
        // gives a char above 0xFF, which the constructor would have rejected.
        m_char = (char) buffer.getShort();
        m_pointSize = buffer.getShort();
        // skip one byte before the color
        buffer.position(buffer.position() + 1);
        int red = buffer.get() & 0xFF;
        int green = buffer.get() & 0xFF;
        int blue = buffer.get() & 0xFF;
        m_color = new Color(red, green, blue);
    }

    public final void write(final MIByteBuffer buffer) {
        buffer.putInt(getUseCount());
        
        buffer.putShort((short)m_char);
        buffer.putShort((short)m_pointSize);
        buffer.put((byte) 0);
        writeColor(m_color, buffer);
    }
    /**
     * Determines if this object is equivalent to another object. This method does <b>not</b> check
     * for equality. The test is to determine if the two symbol styles look the same, i.e. whether
     * the character, point size and color are the same.
     *
     * @param symbol The other symbol.
     *
     * @return <code>true</code> if the two objects look the same; <code>false</code> if the argument is
     * <code>null</code> or if the objects are not the same.
     */
    public boolean equivalent(final Symbol symbol) {
        
        // The look is compared on char, size and color, and the angle is ignored. A null color
        // matches only another null color.
        if (symbol == null) {
            return false;

        } else if ((symbol.m_color != null) || (m_color == null)) {

            return (m_char == symbol.m_char)
            && (m_pointSize == symbol.m_pointSize)
            && ObjectUtils.equals(m_color, symbol.m_color);

        } else { // symbol.m_color == null
            return false;
        }
    }
}
