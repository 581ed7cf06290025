/*
 * Base of the geometries read from a map file. It holds the type code, record index and deleted
 * flag from each record header, the transform from the map file's coordinate system to the
 * caller's, and a visible flag. Subclasses supply integer bounds, rendition, type and rewind. The
 * static helpers move a type code between the two members of a pair, chosen by how far the bounds
 * lie from a point.
 */
package com.zalberio.dp.tab.map;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Geometry;
import com.zalberio.graphics.Rendition;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.IntPoint;
import com.zalberio.util.IntRect;

import java.io.IOException;

abstract class MapGeometry implements Geometry {

    protected int type;
    protected int recordIndex;
    protected boolean deleted;
    /**
     * getBounds reuses this, so each call returns this same object with fresh values.
     */
    protected DoubleRect cachedBounds = new DoubleRect();
    protected MapFile mapFile;
    protected CoordSys coordSys;
    protected CoordTransform transform;
    protected boolean visible = true;


    static final short TYPE_0 = 0;

    static final short TYPE_1 = 1;

    static final short TYPE_2 = 2;

    static final short TYPE_3 = 3;

    static final short TYPE_4 = 4;

    static final short TYPE_5 = 5;

    static final short TYPE_6 = 6;

    static final short TYPE_7 = 7;

    static final short TYPE_8 = 8;

    static final short TYPE_9 = 9;

    static final short TYPE_10 = 10;

    static final short TYPE_11 = 11;

    static final short TYPE_12 = 12;

    static final short TYPE_13 = 13;

    static final short TYPE_14 = 14;

    static final short TYPE_15 = 15;

    static final short TYPE_16 = 16;

    static final short TYPE_17 = 17;

    static final short TYPE_18 = 18;

    static final short TYPE_19 = 19;

    static final short TYPE_20 = 20;

    static final short TYPE_21 = 21;

    static final short TYPE_22 = 22;

    static final short TYPE_23 = 23;

    static final short TYPE_24 = 24;

    static final short TYPE_25 = 25;

    static final short TYPE_26 = 26;

    static final short TYPE_27 = 27;

    static final short TYPE_28 = 28;

    static final short TYPE_29 = 29;

    static final short TYPE_30 = 30;


    static final short TYPE_37 = 37;

    static final short TYPE_38 = 38;

    static final short TYPE_39 = 39;

    static final short TYPE_POINT = 40;

    static final short TYPE_FULL_FLOAT_POINT = 41;

    static final short TYPE_42 = 42;

    static final short TYPE_PRECISE_POINT = 43;

    static final short TYPE_FULL_POINT = 44;

    static final short TYPE_45 = 45;

    static final short TYPE_REGION = 46;

    static final short TYPE_REGION_ALT = 47;

    static final short TYPE_48 = 48;

    static final short TYPE_POLYGON = 49;

    static final short TYPE_POLYGON_ALT = 50;

    static final short TYPE_MULTIPOLYGON = 51;

    static final short TYPE_MULTIPOLYGON_ALT = 51;


    static final byte[] TYPE_SIZES = {0, 10, 14, 21, 14, 22, 27, -94, -90, -85, 26, 42, 47, -91, -87, -75, -89, -75,
            -39, 15, 23, 35, 19, 31, 43, 15, 23, 35, 79, 87, 99, -100, -92, -87, -96, -88, -83, -92, -88, -83, 22, 26,
            57, 13, 17, 55, -91, -87, -75, -92, -88, -83};


    static final int MAX_COORD = 8388607;
    static final int MIN_COORD = -2147483648;


    MapGeometry(MapFile mapFile, CoordSys coordSys) {
        this.mapFile = mapFile;
        this.coordSys = coordSys;
        this.transform = new CoordTransform(mapFile.getCoordSys(), coordSys);
    }


    static boolean isMod3Equal1(int value) {
        return (value % 3) == 1;
    }


    static boolean isMod3Equal2(int value) {
        return (value % 3) == 2;
    }


    /**
     * For example, 8 gives 7, and 7 stays 7. Each code pair that GeometryReader groups, such as 4
     * and 5, 7 and 8, or 46 and 47, has its first code at remainder 1 and its second at remainder
     * 2.
     */
    static int toMod3Equal1(int typeCode) {
        return isMod3Equal1(typeCode) ? typeCode : typeCode - 1;
    }


    /**
     * For example, 7 gives 8, and 8 stays 8.
     */
    static int toMod3Equal2(int typeCode) {
        return isMod3Equal2(typeCode) ? typeCode : typeCode + 1;
    }


    static int readType(BlockReader reader) throws IOException {
        // The code is one unsigned byte, so it ranges from 0 to 255.
        return reader.readUnsignedByte();
    }


    void readRecord(int type, BlockReader reader) throws IOException {
        this.type = type;
        this.recordIndex = reader.readInt();
        // Bit 30 marks a deleted record and the low 30 bits hold the index; bit 31 is dropped. For
        // example, 0x40000005 reads as deleted record 5.
        this.deleted = (this.recordIndex & 0x40000000) != 0;
        this.recordIndex &= 0x3fffffff;
    }

    void writeRecord(BlockReader reader) throws IOException {
        reader.writeByte((byte) type);
        // Restores the deleted flag in bit 30, so the written int matches what readRecord decodes.
        reader.writeInt(deleted ? recordIndex | 0x40000000 : recordIndex);
    }


    int getTypeCode() {
        return type;
    }


    int getSize() {
        // the table holds signed bytes; only the low seven bits are used
        return TYPE_SIZES[type] & 0x7f;
    }


    void adjustPrecision(IntPoint p) {
        adjustPrecision(p.x, p.y);
    }


    void adjustPrecision(int x, int y) {
        IntRect bounds = getIntBounds();
        // The remainder-2 code is chosen when any bound lies more than 32767 from (x, y) along its
        // axis; otherwise the remainder-1 code is chosen. For example, a type-7 record whose xmax
        // is 40000 above x becomes 8, and an 8 whose four distances all fit becomes 7.
        if (Math.abs(bounds.xmin - x) > Short.MAX_VALUE ||
                Math.abs(bounds.xmax - x) > Short.MAX_VALUE ||
                Math.abs(bounds.ymin - y) > Short.MAX_VALUE ||
                Math.abs(bounds.ymax - y) > Short.MAX_VALUE) {
            type = toMod3Equal2(type);
        } else {
            type = toMod3Equal1(type);
        }
    }


    /**
     * These bounds are in the map file's integer coordinates; the feature sets test them against
     * searchRect, and getBounds converts them.
     */
    abstract IntRect getIntBounds();

    abstract Rendition getRendition();


    int getRecordIndex() {
        return recordIndex;
    }


    boolean isDeleted() {
        return deleted;
    }


    public DoubleRect getBounds() {

        // The integer bounds are converted into the output system through the transform built in
        // the constructor.
        cachedBounds.set(getIntBounds());
        transform.forward(cachedBounds);
        return cachedBounds;
    }

    @Override
    public abstract int getType();

    @Override
    public abstract void rewind() throws Exception;

    void setVisible(boolean visible) {
        this.visible = visible;
    }


    boolean isVisible() {
        return visible;
    }

    @Override
    public DoublePoint getLabelPoint(DoublePoint point) {
        // Base geometries supply no label point and return null.
        return null;
    }

    @Override
    public CoordSys getCoordSys() {
        return this.coordSys;
    }


}
