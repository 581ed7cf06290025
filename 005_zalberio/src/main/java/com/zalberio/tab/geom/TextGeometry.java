/*
 * Reads and writes one text-label record and exposes its decoded style flags and geometry.
 * readGeometry pulls the fixed fields from the record buffer, then fetches the string bytes from a
 * data block at m_dataOffset and converts the stored bounds to user coordinates. writeGeometry
 * emits the same fields in the same order and appends the string bytes to the geometry block's
 * data block. Both writeGeometry and getByteSize call adjustInternalType first, so the short or
 * int coordinate form is settled before any field width or size is used. The bit-test getters all
 * read the m_textInfo, m_fontStyle1 and m_fontStyle2 values loaded by readGeometry or by the copy
 * constructor.
 */
package com.zalberio.tab.geom;

import com.zalberio.tab.io.map.DataBlock;
import com.zalberio.tab.styles.Font;
import com.zalberio.tab.styles.Pen;
import com.zalberio.tab.styles.Style;
import com.zalberio.tab.styles.StyleTable;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.IntPoint;
import com.zalberio.util.IntRect;
import com.zalberio.util.io.MIByteBuffer;

import java.awt.Color;

public class TextGeometry extends AbstractGeometry
{
    /**
     * Starts at 0x11 until setInternalType or adjustInternalType changes it; the short or int
     * coordinate form is chosen from this value through typeIsShort.
     */
    private byte m_internalType = (byte)0x11;
    
    TextGeometry()
    {
    }
    
    /**
     * Points, rectangles, font and pen get new objects so the copy can be edited without touching
     * the source; the Colors, String and m_userBounds are shared.
     */
    public TextGeometry(TextGeometry src)
    {
        m_textInfo   = src.m_textInfo;
        m_rotation   = src.m_rotation;
        m_fontStyle1 = src.m_fontStyle1;
        m_fontStyle2 = src.m_fontStyle2;
        m_foreground = src.m_foreground;
        m_background = src.m_background;
        m_arrowPt    = new IntPoint(src.m_arrowPt);
        m_height     = src.m_height;
        m_font       = new Font(src.m_font);
        m_bounds     = new IntRect(src.m_bounds);
        m_pen        = new Pen(src.m_pen);
        m_string     = src.m_string;
        m_userBounds = src.m_userBounds;
    }

    public Object clone()
    {
        return new TextGeometry(this);
    }

    /**
     * Field order here must match writeGeometry exactly, because both walk the record byte by byte
     * with no tags.
     */
    protected void readGeometry(MIByteBuffer buffer, DataBlock dataBlock)
    {
        switch (getInternalType()) 
        {
            case TYPE_SHORT_TEXT :
            case TYPE_LONG_TEXT :
                {
                    m_dataOffset = buffer.getInt();
                    
                    int numChars = buffer.getShort();
                    m_textInfo   = buffer.getShort();
                    // Rotation is stored in tenths, so a stored 455 becomes 45.5, and
                    // writeGeometry turns 45.5 back into (short)455.
                    m_rotation   = buffer.getShort()/10.0;
                    m_fontStyle1 = buffer.get();
                    m_fontStyle2 = buffer.get();
                    // Each colour component is one byte that unsignByte widens to 0..255, so a
                    // stored (byte)-56 reads as 200.
                    m_foreground = new Color(MIByteBuffer.unsignByte(buffer.get()),MIByteBuffer.unsignByte(buffer.get()),MIByteBuffer.unsignByte(buffer.get()));
                    m_background = new Color(MIByteBuffer.unsignByte(buffer.get()),MIByteBuffer.unsignByte(buffer.get()),MIByteBuffer.unsignByte(buffer.get()));

                    if(typeIsShort(getInternalType()))
                    {
                        // In the short form, coordinates are offsets from the block's base point:
                        // with base.x 1000, a stored 25 becomes x 1025.
                        m_arrowPt.set(buffer.getShort(),buffer.getShort(),getGeometryBlock().getBasePoint());
                    }
                    else
                    {
                        m_arrowPt.set(buffer.getInt(),buffer.getInt());
                    }

                    m_height = typeIsShort(getInternalType()) ? buffer.getShort() : buffer.getInt();
                    StyleTable styles = getMAPFile().getStyleTable();
                    // unsignByte yields 0..255, and the index is looked up in the style table that
                    // writeGeometry's styles.getId maps back into.
                    int ifont = MIByteBuffer.unsignByte(buffer.get());
                    m_font = (ifont>=0)?styles.getFont(ifont):Font.DEFAULT_FONT;

                    if(typeIsShort(getInternalType()))
                    {
                        IntPoint base = getGeometryBlock().getBasePoint();
                        // The eight shorts are read in xmin, ymin, xmax, ymax order, each shifted
                        // by the base point like the arrow point.
                        m_bounds.set(buffer.getShort()+base.x,buffer.getShort()+base.y,
                                     buffer.getShort()+base.x,buffer.getShort()+base.y);
                    }
                    else
                    {
                        m_bounds.set(buffer.getInt(),buffer.getInt(),
                                     buffer.getInt(),buffer.getInt());
                    }

                    int ipen = MIByteBuffer.unsignByte(buffer.get());
                    m_pen = (ipen>=0)?styles.getPen(ipen):Pen.DEFAULT_PEN;

                    // preserve buffer state
                    
                    int pos = buffer.position();

                    // read in the string using the buffer's data block
                    
                    DataBlock inDataBlock = new DataBlock(buffer,getMAPFile(),m_dataOffset);
                    // The string is read through a separate DataBlock opened at m_dataOffset on
                    // the same buffer; the position saved just above is restored afterwards, so
                    // the caller continues after the pen byte whatever this read did to it.
                    inDataBlock.readBlock();
                    byte[] str = new byte[numChars];
                    for(int i=0;i<numChars;i++)
                    {
                        str[i] = inDataBlock.get();
                    }
                    inDataBlock.dispose();
                
                    // Bytes are decoded with the platform default charset, matching the getBytes
                    // call in writeGeometry, so numChars is a byte count, not a character count.
                    m_string = new String(str);
                    
                    // restore buffer state
                    buffer.position(pos);
                    
                    // m_userBounds is set here or copied from a source object, so getBounds returns
                    // null for an object that has not been read.
                    m_userBounds = getMAPFile().toUserCoordinates(m_bounds);
                    
                    break;
                }
             default:
             {
                 throw new UnsupportedGeometryException(getInternalType());
             }
        }
  
    }

    protected void writeGeometry(MIByteBuffer buffer)
    {
        // The data block is created on demand, so a geometry block that has no text yet still gets
        // somewhere to put the string bytes.
        DataBlock dataBlock = getGeometryBlock().getDataBlock();
        if(dataBlock==null)
        {
            dataBlock =  getGeometryBlock().createDataBlock();
        }
        adjustInternalType();
        switch(getInternalType())
        {
            case TYPE_SHORT_TEXT :
            case TYPE_LONG_TEXT :
                {
                    
                    // The offset is recorded before the characters are appended, so the record
                    // points at where this string's bytes begin.
                    m_dataOffset = dataBlock.offset();
                    byte[] chars = m_string.getBytes();
                    
                    IntPoint basept = getGeometryBlock().getBasePoint();
                    
                    buffer.putInt(m_dataOffset);
                    buffer.putShort((short)chars.length);
                    buffer.putShort(m_textInfo);
                    // The multiply-and-cast keeps one decimal place and drops any finer fraction:
                    // 12.34 is written as 123.
                    buffer.putShort((short)(m_rotation*10));
                    buffer.put(m_fontStyle1);
                    buffer.put(m_fontStyle2);
                    buffer.put((byte)m_foreground.getRed());
                    buffer.put((byte)m_foreground.getGreen());
                    buffer.put((byte)m_foreground.getBlue());
                    buffer.put((byte)m_background.getRed());
                    buffer.put((byte)m_background.getGreen());
                    buffer.put((byte)m_background.getBlue());
                    
                    // The short form subtracts the base point and narrows to short, the reverse of
                    // the addition in readGeometry.
                    if(typeIsShort(getInternalType()))
                    {
                        buffer.putShort((short)(m_arrowPt.x-basept.x));
                        buffer.putShort((short)(m_arrowPt.y-basept.y));
                    }
                    else
                    {
                        buffer.putInt(m_arrowPt.x);
                        buffer.putInt(m_arrowPt.y);
                    }
                    if(typeIsShort(getInternalType()))
                    {
                        buffer.putShort((short)m_height);
                    }
                    else
                    {
                        buffer.putInt(m_height);
                    }
                    StyleTable styles = getMAPFile().getStyleTable();
                    buffer.put((byte)styles.getId(m_font));
                    
                    if(typeIsShort(getInternalType()))
                    {
                        buffer.putShort((short)(m_bounds.xmin-basept.x));
                        buffer.putShort((short)(m_bounds.ymin-basept.y));
                        buffer.putShort((short)(m_bounds.xmax-basept.x));
                        buffer.putShort((short)(m_bounds.ymax-basept.y));
                    }
                    else
                    {
                        buffer.putInt(m_bounds.xmin);
                        buffer.putInt(m_bounds.ymin);
                        buffer.putInt(m_bounds.xmax);
                        buffer.putInt(m_bounds.ymax);
                    }
                    buffer.put((byte)styles.getId(m_pen));
                    
                    // String bytes go to the data block, not to the record buffer, so the record
                    // itself stays at the fixed size reported by getByteSize.
                    for(int i=0;i<chars.length;i++)
                    {
                        dataBlock.put(chars[i]);
                    }
                    break;
                }
             default:
             {
                 throw new UnsupportedGeometryException(getInternalType());
             }
       }
    }

    protected byte getInternalType()
    {
        return m_internalType;
    }

    protected void setInternalType(byte type)
    {
        m_internalType = type;
    }

    /**
     * Fixed record sizes: 39 bytes for the short-coordinate form and 53 for the int form. The two
     * arrow point values, the height and the four bounds values each add 2 bytes in the int form,
     * giving 14 extra bytes.
     */
    public int getByteSize()
    {
        // The fields written by writeGeometry take 34 bytes in the short form and 48 in the int
        // form, 5 fewer than each returned size.
        adjustInternalType();
        switch(getInternalType())
        {
            case TYPE_SHORT_TEXT : return 39;
            case TYPE_LONG_TEXT : return 53;
            default: 
            {
                throw new UnsupportedGeometryException(getInternalType());
            } 
        }
    }

    /**
     * Returns an empty array, not null, so callers can loop over it without a check.
     */
    public Style[] getStyles()
    {
        return new Style[0];
    }

    public int getType()
    {
        return TYPE_TEXT;
    }

    /**
     * Returns the value cached by readGeometry or shared from a copy source; it is not recomputed
     * when m_bounds changes.
     */
    public DoubleRect getBounds()
    {
        return m_userBounds;
    }

    public IntRect getInternalBounds()
    {
        return m_bounds;
    }

    /**
     * Unlike getBounds, this converts m_bounds on every call, so it reflects the current internal
     * bounds.
     */
    public DoublePoint getCentroid()
    {
        return getMAPFile().toUserCoordinates(m_bounds).center();
    }

    public int getHeight()
    {
        return m_height;
    }
    /**
     * Arrow is tested first, so if both line bits are set the result is ARROW_LINE; m_textInfo
     * 0x0024 gives SIMPLE_LINE.
     */
    public int getLineType()
    {
        if((m_textInfo & ARROW_LINE)!=0)
        {
            return ARROW_LINE;
        }
        if((m_textInfo & SIMPLE_LINE)!=0)
        {
            return SIMPLE_LINE;
        }
        return NO_LINE;
    }
    
    /**
     * Centre wins over right when both bits are set; m_textInfo 0x0024 gives ALIGNED_RIGHT.
     */
    public int getTextAlignment()
    {
        if((m_textInfo & ALIGNED_CENTER)!=0)
        {
            return ALIGNED_CENTER;
        }
        if((m_textInfo & ALIGNED_RIGHT)!=0)
        {
            return ALIGNED_RIGHT;
        }
        return ALIGNED_LEFT;
    }
    
    /**
     * The 1.5 bit is tested before the 2.0 bit, and LINE_SPACE_10 is zero, so it is the result
     * when neither bit is set.
     */
    public int getLineSpacing()
    {
        if((m_textInfo & LINE_SPACE_15)!=0)
        {
            return LINE_SPACE_15;
        }
        if((m_textInfo & LINE_SPACE_20)!=0)
        {
            return LINE_SPACE_20;
        }
        return LINE_SPACE_10;
    }
    
    public boolean isBold()
    {
       return (m_fontStyle1 & BOLD)!=0;
    }

    public boolean isItalic()
    {
       return (m_fontStyle1 & ITALIC)!=0;
    }

    public boolean isUnderlined()
    {
       return (m_fontStyle1 & UNDERLINED)!=0;
    }
    
    public boolean isOverlined()
    {
       return (m_fontStyle1 & OVERLINED)!=0;
    }

    public boolean hasShadow()
    {
       return (m_fontStyle1 & SHADOWED)!=0;
    }

    public boolean hasBoxed()
    {
       return (m_fontStyle2 & BOX)!=0;
    }

    public boolean hasHalo()
    {
       return (m_fontStyle2 & HALO)!=0;
    }

    public boolean isAllCaps()
    {
       return (m_fontStyle2 & ALL_CAPS)!=0;
    }

    public boolean isExpanded()
    {
       return (m_fontStyle2 & EXPANDED)!=0;
    }
    
    /**
     * The alignment, spacing and line values share the one m_textInfo short as separate bits, and
     * the getters above test them independently.
     */
    public static final int ALIGNED_LEFT   =0x0000;
    public static final int ALIGNED_CENTER =0x0002;
    public static final int ALIGNED_RIGHT  =0x0004;
    
    public static final int LINE_SPACE_10  =0x0000;
    public static final byte LINE_SPACE_15  =0x0008;
    public static final byte LINE_SPACE_20  =0x0010;
    
    public static final int NO_LINE        =0x00;
    private static final byte SIMPLE_LINE    =0x20;
    private static final byte ARROW_LINE     =0x40;
    
    /**
     * Bits of m_fontStyle1; the BOX to EXPANDED values below are bits of m_fontStyle2, so equal
     * values such as BOLD and BOX do not collide.
     */
    private static final byte BOLD         =0x01;
    private static final byte ITALIC       =0x02;
    private static final byte UNDERLINED   =0x04;
    private static final byte OVERLINED    =0x08;
    
    private static final byte SHADOWED     =0x20;
    
    private static final byte BOX          =0x01;
    private static final byte HALO         =0x02;
    
    private static final byte ALL_CAPS     =0x04;
    private static final byte EXPANDED     =0x08;
    
    private int m_dataOffset;
  
    private short m_textInfo;
    private double m_rotation;
    private byte m_fontStyle1;
    private byte m_fontStyle2;
    private Color m_foreground;
    private Color m_background;
    /**
     * Created eagerly because readGeometry calls set on it rather than assigning a new point;
     * m_bounds below is handled the same way.
     */
    private IntPoint m_arrowPt = new IntPoint();
    private int m_height; 
    private Font m_font;
    
    private IntRect m_bounds = new IntRect();
    private Pen m_pen;
    private String m_string;
    
    private DoubleRect m_userBounds = null;
}
