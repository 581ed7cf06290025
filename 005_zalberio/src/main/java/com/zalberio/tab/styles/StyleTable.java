package com.zalberio.tab.styles;

import com.zalberio.tab.TABRuntimeException;
import com.zalberio.tab.io.map.MAPFile;
import com.zalberio.tab.io.map.StyleBlock;
import com.zalberio.util.io.MIByteBuffer;

import java.util.ArrayList;

/**
 * Manages the style tables for a given MAPFile. 
 */
public class StyleTable {
    private static final String STYLE_OVERFLOW_MSG = "The number of styles limit has been exceeded (256).";

    /** Pen styles; index 0 holds the default pen */
    private ArrayList m_penTable;

    /** Brush styles; index 0 holds the default brush */
    private ArrayList m_brushTable;

    /** Symbol styles; index 0 holds the default symbol */
    private ArrayList m_symbolTable;

    /** Font styles; index 0 holds the default font */
    private ArrayList m_fontTable;

    /** keeping the map file around */
    private MAPFile m_mapFile = null;

    /**
     * Creates the style tables based on the .map file. 
     */
    public StyleTable(MAPFile mapFile) {
        m_penTable = new ArrayList();
        m_brushTable = new ArrayList();
        m_symbolTable = new ArrayList();
        m_fontTable = new ArrayList();
        m_mapFile = mapFile;
    }

    /**
     * Returns the number of pens in the style table.
     * 
     * @return Number of pens in the table.
     */
    public int getPenCount() {
        return m_penTable.size();
    }

    /**
     * Returns the number of brushes in the style table.
     * 
     * @return Number of brushes in the table.
     */
    public int getBrushCount() {
        return m_brushTable.size();
    }

    /**
     * Returns the number of symbols in the style table.
     * 
     * @return Number of symbols in the table.
     */
    public int getSymbolCount() {
        return m_symbolTable.size();
    }

    /**
     * Returns the number of fonts in the style table.
     * 
     * @return Number of fonts in the table.
     */
    public int getFontCount() {
        return m_fontTable.size();
    }

    /**
     * Throws once the table already holds 256 entries, so the 257th add fails before anything is
     * appended.
     */
    private void checkLimit(ArrayList table) {
        if (table.size() >= 256) {
            throw new TABRuntimeException(STYLE_OVERFLOW_MSG);
        }
    }

    /**
     * Adds a <tt>Pen</tt> to the style table. If the pen already exists in the
     * style table, the same id is returned but the use count is incremented.
     * 
     * @param pen A valid <tt>Pen</tt> object.
     * @return The id of the <tt>Pen</tt> in the table.
     * @throws TABRuntimeException If the style table is full.
     */
    public int addPen(Pen pen) {
        // A match at any index, including the default at 0, is reused. Only a miss adds a new
        // entry, so equivalent styles share one id.
        int id = findPen(pen);
        if (id < 0) {
            // Checked only when a new entry is needed, so a full table still accepts styles it
            // already holds. The limit counts the default at index 0, which leaves 255 real
            // entries.
            checkLimit(m_penTable);
            m_penTable.add(pen);
            id = m_penTable.size() - 1;
        }
        // Index 0 is the default entry and its use count is never changed, so adding a
        // default-looking style returns 0 without counting it. The count goes to the argument
        // passed in; the table holds the first equivalent object added, which may be a different
        // instance.
        if (id > 0) {
            pen.addUse();
        }
        return id;
    }

    /**
     * Adds a <tt>Brush</tt> to the style table. If the brush already exists in the
     * style table, the same id is returned but the use count is incremented.
     * 
     * @param brush A valid <tt>Brush</tt> object.
     * @return The id of the <tt>Brush</tt> in the table.
     * @throws TABRuntimeException If the style table is full.
     */
    public int addBrush(Brush brush) {
        int id = findBrush(brush);
        if (id < 0) {
            checkLimit(m_brushTable);
            m_brushTable.add(brush);
            id = m_brushTable.size() - 1;
        }
        if (id > 0) {
            brush.addUse();
        }
        return id;
    }

    /**
     * Adds a <tt>Symbol</tt> to the style table. If the Symbol already exists in the
     * style table, the same id is returned but the use count is incremented.
     * 
     * @param symbol A valid <tt>Symbol</tt> object.
     * @return The id of the <tt>Symbol</tt> in the table.
     * @throws TABRuntimeException If the style table is full.
     */
    public int addSymbol(Symbol symbol) {
        int id = findSymbol(symbol);
        if (id < 0) {
            checkLimit(m_symbolTable);
            m_symbolTable.add(symbol);
            id = m_symbolTable.size() - 1;
        }
        if (id > 0) {
            symbol.addUse();
        }
        return id;
    }

    /**
     * Adds a <tt>Font</tt> to the style table. If the Font already exists in the
     * style table, the same id is returned but the use count is incremented.
     * 
     * @param font A valid <tt>Font</tt> object.
     * @return The id of the <tt>Font</tt> in the table.
     * @throws TABRuntimeException If the style table is full.
     */
    public int addFont(Font font) {
        int id = findFont(font);
        if (id < 0) {
            checkLimit(m_fontTable);
            m_fontTable.add(font);
            id = m_fontTable.size() - 1;
        }
        if (id > 0) {
            font.addUse();
        }
        return id;
    }

    /**
     * Returns a <tt>Pen</tt> based on the given id.
     * 
     * @param id A valid style id. Call <tt>getPenCount</tt> for the
     *  upper-bound id allowed.
     * @return A valid <tt>Pen</tt> object.
     */
    public Pen getPen(int id) {
        return (Pen) m_penTable.get(id);
    }

    /**
     * Returns a <tt>Brush</tt> based on the given id.
     * 
     * @param id A valid style id. Call <tt>getBrushCount</tt> for the
     *  upper-bound id allowed.
     * @return A valid <tt>Brush</tt> object.
     */
    public Brush getBrush(int id) {
        return (Brush) m_brushTable.get(id);
    }

    /**
     * Returns a <tt>Symbol</tt> based on the given id.
     * 
     * @param id A valid style id. Call <tt>getSymbolCount</tt> for the
     *  upper-bound id allowed.
     * @return A valid <tt>Symbol</tt> object.
     */
    public Symbol getSymbol(int id) {
        return (Symbol) m_symbolTable.get(id);
    }
    
    /**
     * Returns a <tt>Font</tt> based on the given id.
     * 
     * @param id A valid style id. Call <tt>getFontCount</tt> for the
     *  upper-bound id allowed.
     * @return A valid <tt>Font</tt> object.
     */
    public Font getFont(int id) {
        return (Font) m_fontTable.get(id);
    }
    
    /**
     * Returns the index of the entry with the highest use count. Ties go to the lowest index, and
     * an empty table gives 0. The default at index 0 wins unless a later entry has a strictly
     * higher count.
     */
    private int getMostUsed(ArrayList table) {
        int index = 0;
        if (table.size() > 0) {
            CountedStyle mostUsed = (CountedStyle) table.get(0);
            for (int i = 1; i < table.size(); i++) {
                CountedStyle test = (CountedStyle) table.get(i);
                if (test.getUseCount() > mostUsed.getUseCount()) {
                    mostUsed = test;
                    index = i;
                }
            }
            return index;
        }
        return index;
    }
    
    /**
     * Returns the Id of the most used <tt>Pen</tt> in the style table.
     * 
     * @return Id of most used <tt>Pen</tt> or 0 if no pen is found.
     */
    public int getDefaultPen() {
        return getMostUsed(m_penTable);
    }
    
    /**
     * Returns the Id of the most used <tt>Brush</tt> in the style table.
     * 
     * @return Id of most used <tt>Brush</tt> or 0 if no brush is found.
     */
    public int getDefaultBrush() {
        return getMostUsed(m_brushTable);
    }
    
    /**
     * Returns the Id of the most used <tt>Symbol</tt> in the style table.
     * 
     * @return Id of most used <tt>Symbol</tt> or 0 if no symbol is found.
     */
    public int getDefaultSymbol() {
        return getMostUsed(m_symbolTable);
    }
    
    /**
     * Returns the Id of the most used <tt>Font</tt> in the style table.
     * 
     * @return Id of most used <tt>Font</tt> or 0 if no font is found.
     */
    public int getDefaultFont()  {
        return getMostUsed(m_fontTable);
    }
    
    /**
     * Reads the style blocks. Should be called before <tt>getPen</tt>, <tt>getBrush</tt>,
     * <tt>getSymbol</tt> or <tt>getFont</tt>.
     */
    public void readStyleTables(MIByteBuffer buffer) {
        // The tables are rebuilt from scratch on every read, so any entries added earlier in
        // memory are dropped.
        m_penTable.clear();
        m_brushTable.clear();
        m_symbolTable.clear();
        m_fontTable.clear();

        // Defaults go in first so that ids read from the file, which start at 1, line up with list
        // indexes.
        m_penTable.add(Pen.DEFAULT_PEN);
        m_brushTable.add(Brush.DEFAULT_BRUSH);
        m_symbolTable.add(Symbol.DEFAULT_SYMBOL);
        m_fontTable.add(Font.DEFAULT_FONT);

        int blockOffset = m_mapFile.getFirstStyleOffset();
        StyleBlock block = new StyleBlock(buffer, m_mapFile, blockOffset);

        int i = 0;
        // Two guards stop the walk: the block count in the header, and a null next block,
        // whichever comes first.
        while (block != null && i < m_mapFile.getNumStyleBlocks()) {
            block.readBlock();
            for (int j = 0; j < block.getStyles().size(); j++) {
                Style style = (Style) block.getStyles().get(j);
                int type = style.getType();
                switch (type) {
                    // These type codes must match getType in each style class. Font is 3 and
                    // symbol is 4.
                    case 1 : // pen
                        m_penTable.add(style);
                        break;
                    case 2 : // brush
                        m_brushTable.add(style);
                        break;
                    case 3 : // font
                        m_fontTable.add(style);
                        break;
                    case 4 : // symbol
                        m_symbolTable.add(style);
                        break;
                    default :
                        throw new TABRuntimeException("Invalid style type");
                }
            }
            block = block.getNextBlock();
            i++;
        }
    }
    
    /**        
     * Writes the style blocks out to the buffer. Should be called before writing the .map file.
     * 
     * @param buffer A <tt>MIByteBuffer</tt> that will handle updating.
     */
    public void writeStyleTables(MIByteBuffer buffer) {
        int offset = m_mapFile.getFirstStyleOffset();
        
        // Only the four defaults are present, so no style block is needed. An existing block at
        // 512 or beyond is released and the header is zeroed.
        if (m_penTable.size() == 1 && m_brushTable.size() == 1 && m_symbolTable.size() == 1 && m_fontTable.size() == 1) {
            if (offset >= 512) {
                m_mapFile.deleteBlock(offset);
            }
            m_mapFile.setFirstStyleOffset(0);
            m_mapFile.setNumStyleBlocks(0);
            m_mapFile.setNumberOfStyles(0, 0, 0, 0);
            return;
        }
        
        boolean isNew = false;
        // Offsets below 512 are treated as unset, so a fresh block is allocated. isNew stops later
        // blocks from being read back as if they held old data.
        if (offset < 512) {
            offset = m_mapFile.getUnusedOffset();
            m_mapFile.setFirstStyleOffset(offset);
            isNew = true;
        }
        StyleBlock block = null; 
        StyleBlock prevBlock = null;
        int numBlocks = 0;
        
        // Styles are written in the order pen, brush, symbol, font, and the defaults at index 0
        // are left out. The header counts set at the end must match this order.
        ArrayList list = new ArrayList();
        if (m_penTable.size() > 1) {
            list.addAll(m_penTable.subList(1, m_penTable.size()));
        }
        if (m_brushTable.size() > 1) {
            list.addAll(m_brushTable.subList(1, m_brushTable.size()));
        }
        if (m_symbolTable.size() > 1) {
            list.addAll(m_symbolTable.subList(1, m_symbolTable.size()));
        }
        if (m_fontTable.size() > 1) {
            list.addAll(m_fontTable.subList(1, m_fontTable.size()));
        }
        
        Style style = null;
        for (int i = 0; i < list.size();) {
            // Stops the chain walk when a next offset points past the buffer, so a bad link cannot
            // run off the end.
            if (offset > buffer.limit()) {
                throw new TABRuntimeException("Unexpected error: the style table is corrupt.");
            }
            
            // A zero next offset means the chain has ended, so a new block is taken from the file.
            // Otherwise the old block is reused and, unless the file is new, reread to keep its
            // links.
            if (offset < 512) {
                offset = m_mapFile.getUnusedOffset();
                block = new StyleBlock(buffer, m_mapFile, offset);
            } else {
                block = new StyleBlock(buffer, m_mapFile, offset);
                if (!isNew) {
                    block.readBlock();
                }
            }
            
            // The previous block is written only now, because its next offset is not known until
            // this block's offset is chosen.
            if (prevBlock != null) {
                prevBlock.setNextOffset(offset);
                prevBlock.writeBlock();
            }
            numBlocks++;
            
            // the previous block has been written (if it was not null) and
            // the current block is empty so far. Add as many styles as will
            // fit.
            block.clearStyles();
            style = (Style) list.get(i);
            // Each block has 8 header bytes and a 508-byte cap for style data. For example, a
            // symbol costs 12+1=13 bytes, so (508-8-1)/13 gives 38 symbols per block. A style
            // bigger than the space left gets a block of its own on the next pass.
            int totalSize = 8; // bytes reserved at the start of the block
            int nextSize = style.getByteSize() + 1; // plus one byte per style entry
            while (i < list.size() && totalSize + nextSize < 508) {
                block.addStyle(style);
                totalSize += nextSize;
                i++;
                if (i >= list.size()) {
                    break;
                }
                style = (Style) list.get(i);
                nextSize = style.getByteSize() + 1;
            }
            
            offset = block.getNextOffset();
            prevBlock = block;
        }
        if (block == null) {
            return;
        }
        // Any block that followed the last one used is no longer needed, so it is deleted and the
        // chain is ended with 0.
        int nextOffset = block.getNextOffset();
        if (nextOffset > 512) {
            m_mapFile.deleteBlock(nextOffset);
        }
        block.setNextOffset(0);
        block.writeBlock();
        m_mapFile.setNumStyleBlocks(numBlocks);
        m_mapFile.setNumberOfStyles(m_penTable.size() - 1, m_brushTable.size() - 1, m_symbolTable.size() - 1, m_fontTable.size() - 1);
    }


    /**
     * Returns -1 when no equivalent style is held. Index 0 means a default-looking style.
     */
    public int getId(Style style) {
        switch (style.getType()) {
            case 1: // pen
                return findPen((Pen) style);
            case 2: // brush
                return findBrush((Brush) style);
            case 3: // font
                return findFont((Font) style);
            case 4: // symbol
                return findSymbol((Symbol) style);
            default:
                throw new RuntimeException("Unknown Style type: " + style.getType());
        }
    }

    /**
     * Matching uses equivalent rather than equals, so use counts do not affect which entry
     * matches.
     */
    private int findBrush(Brush brush) {
        int len = m_brushTable.size();
        for (int i = 0; i < len; i++) {
            Brush b = (Brush) m_brushTable.get(i);
            if (brush.equivalent(b)) {
                return i;
            }
        }
        return -1;
    }

    private int findFont(Font font) {
        int len = m_fontTable.size();
        for (int i = 0; i < len; i++) {
            Font f = (Font) m_fontTable.get(i);
            if (font.equivalent(f)) {
                return i;
            }
        }
        return -1;
    }

    private int findPen(Pen pen) {
        int len = m_penTable.size();
        for (int i = 0; i < len; i++) {
            Pen p = (Pen) m_penTable.get(i);
            if (pen.equivalent(p)) {
                return i;
            }
        }
        return -1;
    }

    private int findSymbol(Symbol symbol) {
        int len = m_symbolTable.size();
        for (int i = 0; i < len; i++) {
            Symbol s = (Symbol) m_symbolTable.get(i);
            if (symbol.equivalent(s)) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Id 0 is the shared default and is never removed. Removing an entry shifts the ids of all
     * later entries down by one, so any ids already handed out for them go stale.
     */
    public void removeBrush(int id) {
        if (id == 0) {
            return;
        }
        Brush brush = (Brush) m_brushTable.get(id);
        brush.removeUse();
        if (brush.getUseCount() == 0) {
            m_brushTable.remove(id);
        }
    }

    /**
     * Only entries past the default are released. A style with no match is ignored without error.
     */
    public void removeStyle(Style style) {
        int id;
        switch (style.getType()) {
            case 1: // pen
                id = findPen((Pen) style);
                if (id > 0) {
                    removePen(id);
                }
                break;
            case 2: // brush
                id = findBrush((Brush) style);
                if (id > 0) {
                    removeBrush(id);
                }
                break;
            case 3: // font
                id = findFont((Font) style);
                if (id > 0) {
                    removeFont(id);
                }
                break;
            case 4: // symbol
                id = findSymbol((Symbol) style);
                if (id > 0) {
                    removeSymbol(id);
                }
                break;
            default:
                throw new RuntimeException("Unknown Style type: " + style.getType());
        }
    }

    /**
     * The returned id is dropped. Call getId afterwards to find the entry.
     */
    public void addStyle(Style style) {
        switch (style.getType()) {
            case 1: // pen
                addPen((Pen) style);
                break;
            case 2: // brush
                addBrush((Brush) style);
                break;
            case 3: // font
                addFont((Font) style);
                break;
            case 4: // symbol
                addSymbol((Symbol) style);
                break;
            default:
                throw new RuntimeException("Unknown Style type: " + style.getType());
        }
    }

    public void removeFont(int id) {
        if (id == 0) {
            return;
        }
        Font f = (Font) m_fontTable.get(id);
        f.removeUse();
        if (f.getUseCount() == 0) {
            m_fontTable.remove(id);
        }
    }

    public void removePen(int id) {
        if (id == 0) {
            return;
        }

        Pen p = (Pen) m_penTable.get(id);

        p.removeUse();
        if (p.getUseCount() == 0) {
            m_penTable.remove(id);
        }
    }

    public void removeSymbol(int id) {
        if (id == 0) {
            return;
        }
        Symbol s = (Symbol) m_symbolTable.get(id);
        s.removeUse();
        if (s.getUseCount() == 0) {
            m_symbolTable.remove(id);
        }

    }
}
