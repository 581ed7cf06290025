package com.zalberio.tab.geom;

import com.zalberio.tab.TABRuntimeException;
import com.zalberio.tab.io.map.DataBlock;
import com.zalberio.tab.styles.Font;
import com.zalberio.tab.styles.FontPen;
import com.zalberio.tab.styles.Style;
import com.zalberio.tab.styles.StyleTable;
import com.zalberio.tab.styles.Symbol;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.IntPoint;
import com.zalberio.util.IntRect;
import com.zalberio.util.io.MIByteBuffer;

public class PointGeometry extends AbstractGeometry {

        // PointGeometry is stored in user coordinates until write is
        // called. It is then converted to system coordinates for
        // writing. This is done because since translation from
        // user to system units can be treated as (n*xcoord+d),
        // (n*ycoord+d) either the scaling or translation can cause
        // rounding errors. It is not possible to predict what the
        // positive and negative errors
        // will be thus it is not possible to allow for these errors.
        // However if the float point, user coordinate data is are
        // saved and used only if requested or for system coordinate
        // conversion then the errors will not come into play.
    private IntPoint    	m_point     = new IntPoint();
    private DoublePoint 	m_userPt    = null;
    private IntRect			m_bounds    = null;
    private FontPen     	m_fontPen   = null; 
    private Symbol      	m_symbol    = null; 
    private Font        	m_font      = null; 
    private int         	m_externalFileType;
    private int         	m_externalFileStyle;
    private byte        	m_internalType = 41;
    
    PointGeometry() {super(); }
    
    /**
     * Creates a point at the given location with the given font and font pen.
     * @throws IllegalArgumentException if pt is null.
     */
    public PointGeometry(DoublePoint pt, Font font, FontPen fontPen){
       // Only this constructor rejects a null point; the symbol constructor stores pt unchecked.
       if(pt == null) {
         throw new IllegalArgumentException("Point cannot be null");
       }
       m_userPt = pt;
       m_font = font;
       m_fontPen = fontPen;
       m_internalType = 41;
    }

    /** 
     * Creates a point at the given location with the given symbol.
     */
    public PointGeometry(DoublePoint pt, Symbol symbol){
       m_userPt = pt;
       m_symbol = symbol;
       m_internalType = 2;
    }

    /**
     * Copies go through the getters, so a source with null styles yields copies of the default
     * styles, and an unsaved source gives its user point while a read one gives the converted
     * point.
     */
    public PointGeometry(PointGeometry pt) {
        super(pt);
        m_userPt = new DoublePoint(pt.getPoint());
        m_font = new Font(pt.getFont());
        m_fontPen = new FontPen(pt.getFontPen());
        m_symbol = new Symbol(pt.getSymbol());
        m_internalType = pt.getInternalType();
        m_externalFileType = pt.m_externalFileType;
        m_externalFileStyle = pt.m_externalFileStyle;
    }

    public Object clone() {
        return new PointGeometry(this);
    }

    protected byte getInternalType(){
       return m_internalType;
    }

    protected void setInternalType(byte type){
       m_internalType = type;
    }

    /**
     * Byte sizes depend on adjustInternalType() having settled the type first; for example a type
     * 41 record is 26 bytes and type 1 is 10 bytes. Any type outside the six handled here throws
     * rather than returning a size.
     */
    public int getByteSize() {
        adjustInternalType();
        switch(getInternalType()) {
            case TYPE_SHORT_V3_POINT:
                return 10;
            case TYPE_LONG_V3_POINT:
                return 14;
            case TYPE_SHORT_POINT:
                return 22;
            case TYPE_LONG_POINT:
                return 26;
            case TYPE_SHORT_EFFPOINT:
                return 13;
            case TYPE_LONG_EFFPOINT:
                return 17;
            default:
                throw new TABRuntimeException("Invalid point feature type");
        }
    }

    protected void readGeometry(MIByteBuffer buffer, DataBlock dataBlock){
        int x, y, iSymbol, isymbol, ifont ;

        switch(getInternalType()) {

            // symbol points
            case TYPE_SHORT_V3_POINT:
            case TYPE_LONG_V3_POINT:
                // Symbol points carry no font index in the record, so a fixed font name is used.
                m_font = new Font("MapInfo 3.0 Compatible");
                if (typeIsShort(getInternalType())) {
                    x = buffer.getShort();
                    y = buffer.getShort();
                    // Short types hold offsets that are added back to the geometry block's base
                    // point; long types hold absolute system coordinates.
                    m_point.set(x, y, getGeometryBlock().getBasePoint());
                }
                else{
                    x = buffer.getInt();
                    y = buffer.getInt();
                    m_point.set(x, y);
                }
                // unsignByte returns 0 to 255 here, so the index is never negative and the default
                // symbol branch does not run.
                iSymbol = buffer.unsignByte(buffer.get());
                m_symbol = iSymbol >= 0 ? getMAPFile().getStyleTable().getSymbol(iSymbol) : Symbol.DEFAULT_SYMBOL;
                break;
            // font points
            case TYPE_SHORT_POINT:
            case TYPE_LONG_POINT:
                // The font pen is read before the coordinates because it comes first in the
                // record; the symbol is then built from the pen's character, size, colour and
                // angle.
                m_fontPen = new FontPen();
                m_fontPen.read(buffer);
                m_symbol = new Symbol(m_fontPen.getChar(), m_fontPen.getPointSize(), m_fontPen.getForegroundColor(), m_fontPen.getAngle());
                if(typeIsShort(getInternalType())) {
                    x = buffer.getShort();
                    y = buffer.getShort();
                    m_point.set(x,y, getGeometryBlock().getBasePoint());
                }
                else {
                    x = buffer.getInt();
                    y = buffer.getInt();
                    m_point.set(x,y);
                }
                m_font = getMAPFile().getStyleTable().getFont(buffer.unsignByte(buffer.get()));
                break;

            // external file symbol points
            case TYPE_SHORT_EFFPOINT:
            case TYPE_LONG_EFFPOINT:
                // The two style bytes precede the coordinates in the record and must be read in
                // this order.
                m_externalFileType = buffer.get();
                m_externalFileStyle = buffer.get();
                if(typeIsShort(getInternalType())){
                    x = buffer.getShort();
                    y = buffer.getShort();
                    m_point.set(x, y, getGeometryBlock().getBasePoint());
                }
                else{
                    x = buffer.getInt();
                    y = buffer.getInt();
                    m_point.set(x, y);
                }

                StyleTable styles = getMAPFile().getStyleTable();
                isymbol = buffer.unsignByte(buffer.get());
                m_symbol = isymbol >= 0 ? getMAPFile().getStyleTable().getSymbol(isymbol) : Symbol.DEFAULT_SYMBOL;
                ifont = buffer.unsignByte(buffer.get());
                m_font = ifont >= 0 ? styles.getFont(ifont) : Font.DEFAULT_FONT;
                break;

            default:
                throw new UnsupportedGeometryException(getInternalType());
        }
        // Assume that a point feature's bounding rectangle coincides
        // with the point location itself.
        m_bounds = new IntRect(m_point.x, m_point.y, m_point.x, m_point.y);
    }

    protected void writeGeometry(MIByteBuffer buffer) {

         // Converts the stored user point to system units once, just before writing, and drops it
         // afterwards. Reads after this go through the MAP file's conversion of m_point.
         if(m_userPt != null) {
            m_point = getMAPFile().toSystemCoordinates(m_userPt);
            m_bounds = new IntRect(m_point.x, m_point.y, m_point.x, m_point.y);
            m_userPt = null;
         }
        // The type must be settled before the switch, since it decides both the record layout and
        // whether coordinates are written as short offsets.
        adjustInternalType();
        StyleTable styles = getMAPFile().getStyleTable();
        int sym = 0;
        int fop = 0;
        switch(getInternalType()) {
           case TYPE_SHORT_POINT:
           case TYPE_LONG_POINT:
              getFontPen().write(buffer);
              if(typeIsShort(getInternalType())){
                IntPoint basept = getGeometryBlock().getBasePoint();
                // Short types store the offset from the geometry block's base point; the cast
                // keeps only 16 bits, so the point must lie within short range of the base point.
                buffer.putShort((short)(m_point.x - basept.x));
                buffer.putShort((short)(m_point.y - basept.y));
              }
              else {
                buffer.putInt(m_point.x);
                buffer.putInt(m_point.y);
              }
              // The style table id is written as one byte, so ids above 255 are truncated.
              buffer.put((byte)styles.getId(getFont()));
              break;
           case TYPE_SHORT_V3_POINT:
           case TYPE_LONG_V3_POINT:
              if(typeIsShort(getInternalType())) {
                IntPoint basepoint = getGeometryBlock().getBasePoint();
                buffer.putShort((short)(m_point.x - basepoint.x));
                buffer.putShort((short)(m_point.y - basepoint.y));
              }
              else{
                buffer.putInt(m_point.x);
                buffer.putInt(m_point.y);
              }
              sym = styles.getId(getSymbol());
              buffer.put((byte)sym);
              break;
           case TYPE_SHORT_EFFPOINT:
           case TYPE_LONG_EFFPOINT:
              buffer.put((byte)m_externalFileType);
              buffer.put((byte)m_externalFileStyle);
              if(typeIsShort(getInternalType())){
                 IntPoint basept = getGeometryBlock().getBasePoint();
                 buffer.putShort((short)(m_point.x - basept.x));
                 buffer.putShort((short)(m_point.y - basept.y));
              }else{
                 buffer.putInt(m_point.x);
                 buffer.putInt(m_point.y);
              }
              sym = styles.getId(getSymbol());
              fop = styles.getId(getFont());
              buffer.put((byte)sym);
              buffer.put((byte)fop);
              break;
           default:
              throw new UnsupportedGeometryException(getInternalType());
        }
    }

    public Style[] getStyles(){
        // Only TYPE_LONG_POINT reports the font pen; TYPE_SHORT_POINT falls into the symbol branch.
        if(m_internalType == TYPE_LONG_POINT) {
            return new Style[] {
                getFontPen(),
                getFont()
            };
        }
        else{
            return new Style[] {
                getSymbol(),
                getFont()
            };
        }

    }

    /**
     * Fills a missing style with the default on first access and keeps it, so later calls return
     * the same object.
     */
    public Symbol getSymbol(){
        if(m_symbol == null) {
            m_symbol = getDefaultSymbol();
        }
        return m_symbol;
    }

    public Font getFont(){
        if(m_font == null) {
            m_font = getDefaultFont();
        }
        return m_font;
    }

    public com.zalberio.tab.styles.FontPen getFontPen(){
        if(m_fontPen == null) {
            m_fontPen = getDefaultFontPen();
        }
        return m_fontPen;
    }

    /**
     * Geometry kind 1 for every point variant, regardless of internal type.
     */
    public int getType(){ return TYPE_POINT; }


    /**
     * Before the first write the stored user point is returned as is; after it the point is
     * converted back from system units.
     */
    public DoublePoint getPoint(){
        if( m_userPt != null) {
            return  m_userPt;
        }
        else {
            return getMAPFile().toUserCoordinates(m_point);
        }
    }

    /**
     * A point's bounds are a zero-size rectangle at the point itself.
     */
    public com.zalberio.util.DoubleRect getBounds(){
        if(m_userPt != null) {
            return new DoubleRect(m_userPt.x, m_userPt.y, m_userPt.x, m_userPt.y);
        }
        else {
            // Use the MAP file's conversion for the bounds
	        // to avoid obvious rounding errors.
            return getMAPFile().toUserCoordinates(m_bounds);
        }
    }

    // Computes the internal bounds directly from the user point, without
    // going through getPoint(), so that m_point does not become a source
    // of rounding errors when this point is saved (see: writeGeometry())
    public com.zalberio.util.IntRect getInternalBounds() {
        // Only fills m_bounds on first demand; once set, later changes are not picked up here, and
        // m_userPt is kept so that writeGeometry() still converts from the user point.
        if (m_bounds == null && m_userPt != null) {
           m_point = getMAPFile().toSystemCoordinates(m_userPt);
           m_bounds = new IntRect(m_point.x, m_point.y, m_point.x, m_point.y);
        }
        return m_bounds;
    }

    public com.zalberio.util.DoublePoint getCentroid(){ return getPoint();}

}
