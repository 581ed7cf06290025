/*
 * Reads a text feature from two places: a fixed record with its placement, style bytes and
 * colours, and a separate data block that holds the string. read parses the record, loads and
 * decodes the text, and then builds one rendition from the justification and the two style bytes.
 * The font size in that rendition is the height of the unrotated bounds in destination units,
 * divided among the text's lines and spacing. getUnrotatedBounds and untwistDoubleRect turn the
 * stored integer bounds into destination sizes, coping with rotated text and with non-linear
 * transforms. read relies on the inherited coordinate transform and destination coordinate system,
 * since it builds the rendition itself.
 */
package com.zalberio.dp.tab.map;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.TextGeometry;
import com.zalberio.graphics.Rendition;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.tab.TABRendition;
import com.zalberio.tab.styles.Font;
import com.zalberio.tab.styles.Pen;
import com.zalberio.tab.styles.Style;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.IntPoint;
import com.zalberio.util.IntRect;
import com.zalberio.util.MathUtil;

import java.awt.Color;
import java.io.IOException;
import java.util.Arrays;

public class MapTextGeometry extends MapGeometry implements TextGeometry {

    private static final int ALIGNED_CENTER = 0x02;
    private static final int ALIGNED_RIGHT = 0x04;
    /**
     * Bit values in the high byte of the justification flag; they select line spacing 2.0 or 1.5,
     * and anything else gives 1.0.
     */
    private static final byte LINE_SPACE_15 = 8;
    private static final byte LINE_SPACE_20 = 16;
    private static final double DOUBLE_LINE_SPACE_20 = 2.0;
    private static final double MEDIUM_LINE_SPACE_15 = 1.5;
    private static final double SINGLE_LINE_SPACE_10 = 1.0;
    /**
     * Shrink factors that calculateFontHeight applies when the font height is above 10. They
     * multiply, so halo with bold gives 0.9025.
     */
    private static final double HALO_FACTOR = 0.95;
    private static final double BOLD_FACTOR = 0.95;
    private static final double SHADOW_FACTOR = 0.95;
    private static final double EXPANDEDMASK_FACTOR = 0.90;

    /**
    * The text associated with the text geometry.
    */
    private String m_text;

    /**
    * The arrow point associated with the text gometry.
    */
    private IntPoint m_arrowPoint;

    /**
     * Bounds in integer file units as read; getIntBounds returns them and getUnrotatedBounds
     * starts from them.
     */
    private IntRect m_bounds;

    /**
    * The justification flag bytes associated with the text geometry.
    */
    private short m_justificationFlag;

    /**
    * The rotation associated with the text geometry.
    */
    private double m_rotation;

    /**
    * The font style byte associated with the text geometry.
    */
    private byte m_fontStyle1;

    /**
    * The filter byte associated with the text geometry.
    */
    private byte m_fontStyle2;

    /**
    * The forground color of the text geometry.
    */
    private Color m_foreground;
    /**
    * The background color of the text geometry.
    */
    private Color m_background;
    /**
    * The height of the text geometry.
    */
    private int m_height;
    /**
    * The font associated with the text geometry.
    */
    private Font m_font;

    /**
    * The pen associated with the text geometry.
    */
    private Pen m_pen;

    /**
     * Block base point, set only for short records; the short bounds offsets are added to it.
     */
    private IntPoint m_basePoint;

    /**
     * Built once in read and returned unchanged by getRendition.
     */
    private Rendition m_textRendition;

    /**
     * Offset of the data block holding the text; rewind reloads that block from here.
     */
    private int m_rewindOffset;
    /**
     * A block reader of its own for the text data, kept apart from the record block passed to
     * read.
     */
    private MapFileBlock m_mapFileBlock;
    /**
     * One of the label alignment constants, set from the justification high byte.
     */
    private Integer m_hzAlign;
    /**
     * 0x40, 0x20 or 0, taken from the justification high byte and returned by getLineMaskType.
     */
    private int m_lineType = 0;
    /**
     * Font size in destination linear units, or in points when the destination system has none.
     */
    private double m_fontHeight = 0.0d;
    private double m_lineSpacing;
    /**
     * Set while the rendition is being built and read afterwards by calculateFontHeight, so those
     * steps must run before it.
     */
    private boolean m_bHasShadow = false;
    private boolean m_bExpandedMask = false;
    private boolean m_bHaloMask = false;
    private boolean m_bBold = false;

    MapTextGeometry(MapFile mapFile, CoordSys coordSys) {
        super(mapFile, coordSys);
    }


    MapTextGeometry(MapTextGeometry geometry) throws Exception {
        super(geometry);
        m_justificationFlag = geometry.m_justificationFlag;
        m_rotation = geometry.m_rotation;
        m_fontStyle1 = geometry.m_fontStyle1;
        m_fontStyle2 = geometry.m_fontStyle2;
        m_foreground = geometry.m_foreground;
        m_background = geometry.m_background;
        // A new object starts with a null arrow point, so it gets its own IntPoint built from the
        // source's.
        if (m_arrowPoint == null) {
            m_arrowPoint = new IntPoint(geometry.m_arrowPoint);
        }
        m_height = geometry.m_height;
        m_font = geometry.m_font;
        m_pen = geometry.m_pen;
        m_text = geometry.m_text;
        m_bounds = new IntRect(geometry.m_bounds);
        // The base point and the rendition are shared with the source by reference, not rebuilt.
        m_basePoint = geometry.m_basePoint;
        m_textRendition = geometry.m_textRendition;
        m_rewindOffset = geometry.m_rewindOffset;
        m_hzAlign = geometry.m_hzAlign;
        m_lineType = geometry.m_lineType;
        m_fontHeight = geometry.m_fontHeight;
        m_lineSpacing = geometry.m_lineSpacing;
        m_bHasShadow = geometry.m_bHasShadow;
        m_bExpandedMask = geometry.m_bExpandedMask;
        m_bHaloMask = geometry.m_bHaloMask;
        m_bBold = geometry.m_bBold;
        // A block reader of its own lets the copy read on its own; rewind then reloads the text
        // block at the copied offset.
        m_mapFileBlock = new MapFileBlock(geometry.m_mapFileBlock);
        rewind();
    }

    /**
    * Reads the geometry data.
    * @param internalType the type number from the MapFile
    * @param mapFileBlock the buffered input stream.
    * @throws java.io.IOException
    */
    protected void read(int internalType, MapFileBlock mapFileBlock) throws IOException {
        super.read(internalType, mapFileBlock);
        if (m_bDeleted) {
            // If deleted skip to the next feature.
            mapFileBlock.skipBytes(this.m_MapFile.getGeometrySize(internalType) - 5);
            return;
        }
        switch (internalType) {
        case 16: // text
        case 17: {
            // The record opens with the data block offset and the text's byte length, then the
            // justification and rotation shorts. Rotation is stored in tenths of a degree, so 900
            // becomes 90.0.
            int dataBlockOffset = mapFileBlock.readInt();
            short textLength = mapFileBlock.readShort();
            m_justificationFlag = mapFileBlock.readShort();
            m_rotation = mapFileBlock.readShort() / 10.0d;
            m_fontStyle1 = mapFileBlock.readByte();
            m_fontStyle2 = mapFileBlock.readByte();
            m_foreground = generateColor(mapFileBlock);
            m_background = generateColor(mapFileBlock);
            m_arrowPoint = new IntPoint();
            // Short records store the arrow point as offsets from the block's base point; long
            // records store full integers.
            if (typeIsShort(internalType)) {
                if (m_basePoint == null) {
                    m_basePoint = new IntPoint();
                }
                final int baseX = mapFileBlock.getBasePointX();
                final int baseY = mapFileBlock.getBasePointY();
                m_arrowPoint.read(mapFileBlock, baseX, baseY);
            } else {
                m_arrowPoint.read(mapFileBlock);
            }
            // The height follows the same short or long rule and stays in file units.
            if (typeIsShort(internalType)) {
                m_height = mapFileBlock.readShort();
            } else {
                m_height = mapFileBlock.readInt();
            }
            byte fontIndex = mapFileBlock.readByte();
            m_font = m_MapFile.getFont(fontIndex);
            m_bounds = new IntRect();
            // Short bounds are offsets from the block's base point, which is also kept in
            // m_basePoint.
            if (typeIsShort(getInternalType())) {
                // hack in a basePoint if neccessary
                    final int baseX = mapFileBlock.getBasePointX();
                    final int baseY = mapFileBlock.getBasePointY();
                    if (m_basePoint == null) {
                            m_basePoint = new IntPoint();
                    }
                    m_basePoint.set(baseX, baseY);
                    m_bounds.read(mapFileBlock, m_basePoint);
            } else {
                    m_bounds.read(mapFileBlock);
            }
            // The style byte is an unsigned index into the file's pen table.
            m_pen = this.m_MapFile.getPen(mapFileBlock.readUnsignedByte());
            // The text is held in another block, which must have block type 3 or the feature is
            // rejected.
            m_mapFileBlock = new MapFileBlock(m_MapFile);
            m_mapFileBlock.readBlock(dataBlockOffset);
            if (m_mapFileBlock.getType() != 3) {
                throw new MapFileException("Invalid Data block");
            }
            // Exactly textLength bytes are read and decoded with the map file's charset; a length
            // of zero gives empty text.
            byte[] strBuf = new byte[textLength];
            m_mapFileBlock.readFully(strBuf);
            m_text = new String(strBuf, m_MapFile.getCharset());
            m_rewindOffset = dataBlockOffset;
            // The rendition is built last because it needs the text, font, pen, colours and bounds
            // read above.
            setTextRenditionProperties();
            rewind();
            break;
        }

        default:
            throw new MapFileException("Invalid Text geometry type");
        }
    }

    /**
     * Reads three unsigned bytes as red, green and blue, each from 0 to 255.
     */
    private Color generateColor(MapFileBlock mapFileBlock) throws IOException {
        int[] colorBytes = new int[3];
        for (int i = 0; i < colorBytes.length; ++i) {
            colorBytes[i] = mapFileBlock.readUnsignedByte();
        }
        return new Color(colorBytes[0], colorBytes[1], colorBytes[2]);
    }


    /**
     * Order matters here. Justification sets the line spacing, and the rendition must exist before
     * the decoration and filter steps write to it. Those steps set the flags and may uppercase the
     * text, and only then can calculateFontHeight read them.
     */
    private void setTextRenditionProperties() {
        setTextJustificationDetails();
        m_textRendition = new TABRendition(new Style[] { m_font, m_pen });
        m_textRendition.setValue(Rendition.SYMBOL_MODE, Rendition.SymbolMode.FONT);
        m_textRendition.setValue(Rendition.SYMBOL_BACKGROUND, m_background);
        m_textRendition.setValue(Rendition.SYMBOL_FOREGROUND, m_foreground);
        // Normal weight by default; setDecorationStyleRendition replaces it with 2.0 for bold.
        m_textRendition.setValue(Rendition.FONT_WEIGHT, new Float(1.0f));
        setDecorationStyleRendition();
        setFilterEffectRendition();
        calculateFontHeight();
        // The height is in the units of the destination coordinates; a long/lat system has no
        // linear unit, and the height is then taken in points.
        LinearUnit unit = m_DestCoordSys.getLinearUnit();
        m_textRendition.setValue(Rendition.FONT_SIZE, new Distance(m_fontHeight, unit != null ? unit : LinearUnit.point));
    }

    public Rendition getRendition() {
        return m_textRendition;
    }

    private void setTextJustificationDetails() {
        // The bits sit in the flag's high byte, and the arithmetic shift keeps its sign. A
        // negative flag therefore fails every test below and gives mask 0, spacing 1.0 and left
        // alignment.
        int justification = m_justificationFlag >> 8;
        // Bits are taken from high to low by subtraction. For a high byte of 0x2A, 0x20 sets the
        // line type and leaves 10; 8 gives spacing 1.5 and leaves 2; 2 gives centre alignment.
        if (justification >= 0x40) { // mask
            m_lineType = 0x40;
            justification -= 0x40;
        } else if (justification >= 0x20) {
            m_lineType = 0x20;
            justification -= 0x20;
        }
        if (justification >= LINE_SPACE_20) {
            m_lineSpacing = DOUBLE_LINE_SPACE_20;
            justification -= LINE_SPACE_20;
        } else if (justification >= LINE_SPACE_15) {
            m_lineSpacing = MEDIUM_LINE_SPACE_15;
            justification -= LINE_SPACE_15;
        } else {
            m_lineSpacing = SINGLE_LINE_SPACE_10;
        }
        if (justification >= 4) {
            m_hzAlign = LabelProperties.HORIZ_ALIGN_RIGHT;
            justification -= 4;
        } else if (justification >= 2) {
            m_hzAlign = LabelProperties.HORIZ_ALIGN_CENTER;
            justification -= 2;
        } else {
            m_hzAlign = LabelProperties.HORIZ_ALIGN_LEFT;
        }
    }

    private void calculateFontHeight() {
        //get the height of the text rendition.
        DoubleRect bounds = getUnrotatedBounds();
        // The height of the unrotated bounds in destination units. For rotated text this is the
        // transformed text height rather than the bounds' own height.
        double rendHeight = bounds.height();
        //get the no of lines.
        int numLines = Arrays.asList(m_text.split("\n")).size();
        // String.split drops trailing empty strings, so a trailing newline adds no line and empty
        // text counts as one line. The divisor reduces to lines times spacing, so bounds 60 high
        // with two lines at spacing 1.5 give 60 / 3 = 20.
        m_fontHeight = rendHeight / (numLines + (numLines * (m_lineSpacing - 1)));
        // Only heights above 10 are shrunk; with halo and bold set, 20 becomes 20 * 0.95 * 0.95 =
        // 18.05.
        if (m_fontHeight > 10) {
            if (m_bHaloMask) {
                m_fontHeight *= HALO_FACTOR;
            }
            if (m_bBold) {
                m_fontHeight *= BOLD_FACTOR;
            }
            if (m_bHasShadow) {
                m_fontHeight *= SHADOW_FACTOR;
            }
            if (m_bExpandedMask) {
                m_fontHeight *= EXPANDEDMASK_FACTOR;
            }

        }
    }

    public int getType() {
        return 4;
    }

    IntRect getIntBounds() {
        return m_bounds;
    }

    public void rewind() throws IOException {
        // Reloads the text data block from its stored offset, so a failed file read surfaces here
        // as an IOException.
        m_mapFileBlock.readBlock(m_rewindOffset);
    }

    public Geometry getCopy() throws Exception {
        return new MapTextGeometry(this);
    }

    public String getText() {
        return m_text;
    }

    public double getRotation() {
        // The stored angle is returned with its sign reversed.
        return -m_rotation;
    }

    private void setDecorationStyleRendition() {
        // Flags are taken from high to low: 0x20 shadow, 8 consumed with no effect, 4 text
        // decoration, 2 italic, 1 bold. The byte is signed, so values of 0x80 and up set none of
        // them.
        // The 0x10 and 0x40 flags have no effect here and are cleared before the cascade.
        int fontStyle = m_fontStyle1 & ~0x50;
        // For example, 0x27 sets the shadow and leaves 7, which gives decoration, italic and bold;
        // 0x10 is masked to 0 and sets nothing.
        if (fontStyle >= 0x20) {
            fontStyle -= 0x20;
            m_bHasShadow = true;
        }
        if (fontStyle >= 8) {
            fontStyle -= 8;
        }
        if (fontStyle >= 4) {
            m_textRendition.setValue(Rendition.TEXT_DECORATIONS, 1);
            fontStyle -= 4;
        }
        if (fontStyle >= 2) {
            m_textRendition.setValue(Rendition.FONT_STYLE, Rendition.FontStyle.ITALIC);
            fontStyle -= 2;
        }
        if (fontStyle >= 1) {
            // Replaces the weight of 1.0 set earlier and marks the text bold for the font height.
            m_textRendition.setValue(Rendition.FONT_WEIGHT, new Float(2.0f));
            m_bBold = true;
        }
    }

    private void setFilterEffectRendition() {
        // The signed byte is promoted as it is, so 0x80 and up is negative and sets no effect.
        // Bits are tested from high to low: 8 expanded mask, 4 uppercase, 2 halo, 1 box.
        int fontStyle = m_fontStyle2;

        if (fontStyle >= 8) {
            fontStyle -= 8;
            m_bExpandedMask = true;
        }

        if (fontStyle >= 4) {
            // This changes the text that getText returns and that copies take over.
            m_text = m_text.toUpperCase();
            fontStyle -= 4;
        }

        if (fontStyle >= 2) {

            m_textRendition.setValue(Rendition.FILTER_EFFECTS, Rendition.FilterEffects.HALO);
            m_textRendition.setValue(Rendition.SYMBOL_OPACITY, 1);
            m_textRendition.setValue(Rendition.SYMBOL_FOREGROUND, m_foreground);
            fontStyle -= 2;
            m_bHaloMask = true;

        }
        if (fontStyle >= 1) {
            // Box is written after halo on the same filter key, so with both bits set the last
            // value written is box.
            m_textRendition.setValue(Rendition.FILTER_EFFECTS, Rendition.FilterEffects.BOX);
            m_textRendition.setValue(Rendition.SYMBOL_OPACITY, 1);
            m_textRendition.setValue(Rendition.SYMBOL_BACKGROUND, m_background);
        }
    }

    public DoublePoint getArrowPoint() {
        // Works on a new point, so the stored integer point stays in file units while the result
        // is in destination coordinates.
        DoublePoint point = new DoublePoint(m_arrowPoint);
        m_CoordTransform.forward(point);
        return point;
    }

    public Integer getHorizontalAlignment() {
        return m_hzAlign;
    }

    public int getHeight() {
        // In file units, not transformed.
        return m_height;
    }

    public int getLineMaskType() {
        return m_lineType;
    }

    public double getLineSpacing() {
        return m_lineSpacing;
    }

    public short getJustificationFlag() {
        return m_justificationFlag;
    }

    public byte getFontStyle1() {
        return m_fontStyle1;
    }

    public byte getFontStyle2() {
        return m_fontStyle2;
    }

    public Pen getPen() {
        return m_pen;
    }

    public DoubleRect getUnrotatedBounds() {
        // Without rotation the result is just the bounds in destination coordinates.
        DoubleRect rect = untwistDoubleRect(m_bounds);
        double angle = m_rotation;
        if (angle != 0) {
            // A rectangle one text height tall, starting at the bounds' ymin and then transformed,
            // gives the text height in destination units.
            IntRect irect = new IntRect(m_bounds);
            irect.ymax = irect.ymin + m_height;
            DoubleRect twistedRect = untwistDoubleRect(irect);
            double geogHeight = Math.abs(twistedRect.ymax - twistedRect.ymin);
            DoubleRect earthInScreenRect = new DoubleRect(rect);
            // Each branch places a rectangle exactly geogHeight tall and takes its width from the
            // rotated envelope. At 90 degrees, cos is 0 and sin is 1, so an envelope 10 wide and
            // 50 high gives a width of 50, the text's length along the vertical.
            if (0.0d < angle && angle <= 90.0d) {
                double radAngNomVerticle = Math.toRadians(angle);
                double sinNomVerticle = Math.sin(radAngNomVerticle);
                double offsetX = Math.cos(radAngNomVerticle) * geogHeight;
                rect.xmin = earthInScreenRect.xmin;
                rect.ymin = earthInScreenRect.ymax - offsetX;
                rect.ymax = rect.ymin + geogHeight;
                double offsetverticle = verticleToHorizontal(Math.abs(rect.ymin - earthInScreenRect.ymin) / sinNomVerticle);
                rect.xmax = rect.xmin + offsetverticle;
            } else if (90.0 < angle && angle <= 180.0d) {
                double radAngClockQuadHoriz = Math.toRadians(angle - 90.0d);
                double sinClockQuadHoriz = Math.sin(radAngClockQuadHoriz);
                double offsetY = verticleToHorizontal(Math.cos(radAngClockQuadHoriz) * geogHeight);
                rect.xmin = earthInScreenRect.xmax - offsetY;
                rect.ymin = earthInScreenRect.ymax;
                rect.ymax = rect.ymin + geogHeight;

                double offsetHoriz = Math.abs((rect.xmin - earthInScreenRect.xmin)) / sinClockQuadHoriz;
                rect.xmax = rect.xmin + offsetHoriz;
            } else if (180.0 < angle && angle <= 270) {
                double radAngClockQuadVerticle = Math.toRadians(angle - 180.0d);
                double sinClockQuadVerticle = Math.sin(radAngClockQuadVerticle);
                double offsetY = Math.cos(radAngClockQuadVerticle) * geogHeight;
                rect.xmin = earthInScreenRect.xmax;
                rect.ymin = earthInScreenRect.ymin + offsetY;
                rect.ymax = rect.ymin + geogHeight;
                double offsetVerticle = verticleToHorizontal(Math.abs((earthInScreenRect.ymax - rect.ymin)) / sinClockQuadVerticle);
                rect.xmax = rect.xmin + offsetVerticle;

            } else {
                // Every angle above 270, and every negative angle, reaches this branch and is
                // measured from 270.
                double radAngVerticleClockQuadHoriz = Math.toRadians(angle - 270.0d);
                double sinVerticleClockQuadHoriz = Math.sin(radAngVerticleClockQuadHoriz);
                double offsetHoriz = verticleToHorizontal(Math.cos(radAngVerticleClockQuadHoriz) * geogHeight);
                rect.xmin = earthInScreenRect.xmin + offsetHoriz;
                rect.ymin = earthInScreenRect.ymin;
                rect.ymax = rect.ymin + geogHeight;
                double offsetVerticle = Math.abs(earthInScreenRect.xmax - rect.xmin) / sinVerticleClockQuadHoriz;
                rect.xmax = rect.xmin + offsetVerticle;
            }
        }
        return rect;
    }

    /**
     * Both axes of the output coordinates are in the same units, so a length is the same along
     * either of them, whatever screen there is (or none).
     */
    private double verticleToHorizontal(double horz) {
        return horz;
    }

    private DoubleRect untwistDoubleRect(IntRect rect) {
        DoubleRect doubleRect = new DoubleRect(rect);

        // A non-linear transform can bend the rectangle, so its corners and centre are transformed
        // one by one.
        if (!m_CoordTransform.isLinear()) { // non-linear transform; could be twisted
            DoublePoint[] corners = new DoublePoint[5];
            corners[0] = new DoublePoint(doubleRect.xmin, doubleRect.ymax); //xmin,ymax
            corners[1] = new DoublePoint(doubleRect.xmin, doubleRect.ymin); //xmin,ymin
            corners[2] = new DoublePoint(doubleRect.xmax, doubleRect.ymin); //xmax,ymin
            corners[3] = new DoublePoint(doubleRect.xmax, doubleRect.ymax); //xmax,ymax
            corners[4] = doubleRect.center();
            // transform the rectangle
            for (int i = 0; i < corners.length; i++) {
                m_CoordTransform.forward(corners[i]);
            }
            //if untwisted height and width must be calculated
            double width;
            double height;
            // If both side edges stay vertical, the width is their x distance. Otherwise it is the
            // mean of the top and bottom edge lengths, so edges of 10 and 12 give 11.
            if ((corners[0].x == corners[1].x) && (corners[2].x == corners[3].x)) {
                width = Math.abs(corners[0].x - corners[3].x);
            } else {
                width = ((MathUtil.cartesianDistance(corners[0], corners[3]) + MathUtil.cartesianDistance(corners[1], corners[2])) / 2.0d);
            }
            // The height follows the same rule, using the left and right edges.
            if ((corners[0].y == corners[3].y) && (corners[1].y == corners[2].y)) {
                height = Math.abs(corners[0].y - corners[1].y);
            } else {
                height = ((MathUtil.cartesianDistance(corners[0], corners[1]) + MathUtil.cartesianDistance(corners[2], corners[3])) / 2.0d);
            }
            // The rectangle is rebuilt from the transformed centre and these two sizes.
            doubleRect.set(corners[4], width, height);
        } else { // no twisting of the bounding rectangle that must be handled
            m_CoordTransform.forward(doubleRect);
        }
        return doubleRect;
    }

    public boolean hasShadow() {
            return m_bHasShadow;
    }

    public boolean isExpandedMask() {
            return m_bExpandedMask;
    }

    public DoubleRect getBounds() {
            return super.getBounds();
    }
}
