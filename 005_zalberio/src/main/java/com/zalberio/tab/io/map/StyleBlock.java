package com.zalberio.tab.io.map;

import com.zalberio.tab.TABRuntimeException;
import com.zalberio.tab.styles.Brush;
import com.zalberio.tab.styles.Font;
import com.zalberio.tab.styles.Pen;
import com.zalberio.tab.styles.Style;
import com.zalberio.tab.styles.Symbol;
import com.zalberio.util.io.MIByteBuffer;

import java.util.ArrayList;

/**
 * Style block implementation.
 * Format:
 *  - short             0x0005                   Block type
 *  - short             <Number of bytes in block (not including header)> 
 *  - 4 byte signed     <Next Style Block's offset>  Next style block's offset
 *  - <Style records>   Style type byte followed by the style data
 *
 */
public class StyleBlock extends MAPBlock {
    /**
     * The 2-byte length plus the 4-byte next-block offset. The 2-byte type code is counted
     * separately as BLOCK_TYPE_SIZE.
     */
    public static final int HEADER_SIZE = 2 + 4;
    private short m_numOfBytes = 0;
    private int m_nextStyleBlock = 0;
    private ArrayList m_styles = new ArrayList();
    private StyleBlock m_nextBlock = null;

    /**
     * Constructor.
     */
    public StyleBlock(MIByteBuffer buffer,MAPFile mapFile,int position) {
        super(buffer,mapFile,position);
    }

    /**
     * Read the header data for this style block.
     */
    protected void readHeader() {
        m_numOfBytes = getByteBuffer().getShort();
        // At most 512 - 2 - 6 = 504 bytes of style data fit after the headers. Any larger or
        // negative value is rejected as corrupt.
        if (m_numOfBytes < 0 || m_numOfBytes > BLOCK_SIZE - BLOCK_TYPE_SIZE - HEADER_SIZE) {
            throw new TABRuntimeException("Invalid style block size");
        }
        m_nextStyleBlock = getByteBuffer().getInt();
    }

    /**
     * Write the header data for this style block.
     */
    protected void writeHeader() {
        getByteBuffer().putShort(m_numOfBytes);
        getByteBuffer().putInt(m_nextStyleBlock);
    }

    /**
     * Returns the number of bytes used by the header for this StyleBlock.
     * @return the number of bytes used by the header for this StyleBlock.
     */
    protected int getHeaderSize () {
        return HEADER_SIZE;
    }

    /**
     * Read all of the styles defined in this style block.
     */
    protected void readData() {
        MIByteBuffer buffer = getByteBuffer();

        // The bytes consumed are measured from the end of the 6-byte header. This assumes
        // readBlock() left the buffer 2 bytes past the block start, so the loop condition is
        // offset by the type code.
        while ((buffer.position() - getFileOffset() - HEADER_SIZE) < m_numOfBytes) {
            // A tag byte comes before each style's data. Masking with 0xFF keeps it in the range 0
            // to 255 before the switch.
            int styleType = buffer.get() & 0xFF;

            switch (styleType) {
            case Style.TYPE_PEN :
                Pen pen = new Pen();
                pen.read(buffer);
                m_styles.add(pen);
                break;
            case Style.TYPE_BRUSH :
                Brush brush = new Brush();
                brush.read(buffer);
                m_styles.add(brush);
                break;
            case Style.TYPE_FONT :
                Font font = new Font();
                font.read(buffer);
                m_styles.add(font);
                break;
            case Style.TYPE_SYMBOL :
                Symbol symbol = new Symbol();
                symbol.read(buffer);
                m_styles.add(symbol);
                break;
            default :
                throw new TABRuntimeException("Invalid style type");
            }
        }
    }

    /**
     * Write all of the styles defined in this style block.
     */
    protected void writeData() {
        MIByteBuffer buffer = getByteBuffer();

        for(int i = 0; i < m_styles.size(); i++) {
            Style style = (Style)m_styles.get(i);
            buffer.put((byte)style.getType());
            style.write(buffer);
        }
    }

    /**
     * Get the next style block.
     * @return the next style block, or null if there isn't one. Note that this method only creates the
     * next block if it hasn't been created before.
     */
    public StyleBlock getNextBlock() {
        // An offset of 512 or less is taken as "no next block", since such a value cannot follow
        // the first 512-byte block. The chained block is created once and then reused.
        if(m_nextStyleBlock > 512 && m_nextBlock == null) {
            m_nextBlock = new StyleBlock(getByteBuffer(), getMAPFile(), m_nextStyleBlock);
        }

        return m_nextBlock;
    }

    /**
     * Get the offset of the next style block.
     * @return the offset of the next style block.
     */
    public int getNextOffset() {
        return m_nextStyleBlock;
    }

    /**
     * Set the offset of the next style block.
     * @param offset the offset of the next style block in the file.
     */
    public void setNextOffset(int offset) {
        m_nextStyleBlock = offset;
    }

    /**
     * Returns the list of Style objects contained in this block.
     * @return the list of Style objects contained in this block.
     */
    public ArrayList getStyles() {
        return m_styles;
    }

    /**
     * Initializes this block to be reused after clearing the list of styles and reseting the number of bytes used to 0.
     */
    public void clearStyles() {
        m_styles.clear();
        m_numOfBytes = 0;
    }

    /**
     * Add a Style object to the list of styles contained in this block.
     * @param style the Style to be added to this block.
     */
    public void addStyle(Style style) {
        // Each style costs its own byte size plus one tag byte. The total must stay within 504
        // bytes, and readData() relies on the same count.
        if(m_numOfBytes + style.getByteSize() + 1 > BLOCK_SIZE - BLOCK_TYPE_SIZE - HEADER_SIZE) {
            throw new TABRuntimeException("Attempting to add too many styles to a style block.");
        }
        
        m_styles.add(style);
        m_numOfBytes += style.getByteSize() + 1;
    }
}
